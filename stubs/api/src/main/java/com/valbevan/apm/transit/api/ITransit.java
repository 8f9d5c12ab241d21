/* Stand-in for the agent host's transaction tracker service (Transit); Transit implements it. */
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Comparator;
import java.util.List;

/**
 * The transaction tracker: running and recent transactions, per thread and by id.
 */
public interface ITransit {
    /** Query type bit: running transactions. */
    short RUNNING = 1;
    /** Query type bit: recently finished transactions. */
    short RECENT = 2;

    /** @return the innermost running transaction of this thread, or null */
    BaseTransaction getActiveTransaction();

    /** @return the master of this thread's active transaction (itself if it is a master), or null */
    BaseTransaction getActiveMasterTransaction();

    /** @return the running or recent transaction with this transaction id, or null */
    BaseTransaction getTransaction(long transactionId);

    /** Adds a child to the running or recent transaction with this id. */
    void txnAddChild(long parentTransactionId, BaseTransaction child);

    /** @return the transactions of a flavour (null: all) per the type bits, e.g. 5 running, 6 recent, 15 both */
    List<BaseTransaction> query(String flavour, short type);

    /** As query(flavour, type), sorted by order when given and filtered by the customizer when given. */
    List<BaseTransaction> query(String flavour, short type, Comparator<BaseTransaction> order, IVisitorCustomizer customizer);

    Object getDomainId();

    Object getSessionId();
}
