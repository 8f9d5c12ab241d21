/* Stand-in for the agent host's transaction history series (Metro). */
package com.valbevan.apm.metro.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * A series of finished transactions.
 */
public class TransactionSeries extends ValueSeries<BaseTransaction> {

    public TransactionSeries(String id) {
        super(id, id, id, id, "ms", DEFAULT_CAPACITY);
    }

    protected AggregatePackage newAggregate() {
        return new TransactionAggregate();
    }

    public TransactionAggregate getMetrics() {
        return (TransactionAggregate) super.getMetrics();
    }
}
