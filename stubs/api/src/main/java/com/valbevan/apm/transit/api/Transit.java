/* Stand-in for the agent host's transaction tracker (Transit): keeps running and recent
   transactions in memory, the per-thread stack of active ones, and posts each finished one to
   Metro (/transit/txntracker/<flavour>/history and .../active/activity). */
package com.valbevan.apm.transit.api;

import com.valbevan.apm.metro.api.Metro;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.api.metrics.TransactionMetric;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The one in-memory transaction tracker.
 */
public class Transit implements ITransit {
    /** How many finished transactions are kept. */
    public static final int RECENT_MAX = 100;

    private static final Transit INSTANCE = new Transit();

    private final String domainId = UUID.randomUUID().toString();
    private final String sessionId = UUID.randomUUID().toString();
    private final List<BaseTransaction> running = new ArrayList<BaseTransaction>();
    /** Newest first. */
    private final LinkedList<BaseTransaction> recent = new LinkedList<BaseTransaction>();
    private final ThreadLocal<LinkedList<BaseTransaction>> active = new ThreadLocal<LinkedList<BaseTransaction>>() {
        protected LinkedList<BaseTransaction> initialValue() {
            return new LinkedList<BaseTransaction>();
        }
    };

    public static Transit instance() {
        return INSTANCE;
    }

    /** A transaction started on this thread: it becomes the thread's active one. */
    public synchronized void started(BaseTransaction txn) {
        running.add(txn);
        active.get().push(txn);
    }

    /** A transaction finished: kept as recent, posted to Metro, JDBC time added to its master. */
    public void finished(BaseTransaction txn) {
        synchronized (this) {
            running.remove(txn);
            active.get().remove(txn);
            addRecent(txn);
        }
        if ("JDBCRequest".equals(txn.getFlavor()) && txn.getMasterTransaction() != null)
            txn.getMasterTransaction().updateAggregate("jdbc.exec.time", txn.getDuration());
        String base = "/transit/txntracker/" + txn.getFlavor();
        Metro.instance().post(base + "/history", new TransactionMetric(txn));
        Metro.instance().post(base + "/active/activity", new NumericMetric(txn.getDuration(), txn.getEndTime()));
        for (String seriesId : txn.getCustomMetroSeries())
            Metro.instance().post(seriesId, new TransactionMetric(txn));
    }

    private void addRecent(BaseTransaction txn) {
        recent.addFirst(txn);
        if (recent.size() > RECENT_MAX)
            recent.removeLast();
    }

    public BaseTransaction getActiveTransaction() {
        return active.get().peek();
    }

    public BaseTransaction getActiveMasterTransaction() {
        BaseTransaction txn = getActiveTransaction();
        return txn == null || txn.getMasterTransaction() == null ? txn : txn.getMasterTransaction();
    }

    public synchronized BaseTransaction getTransaction(long transactionId) {
        for (BaseTransaction txn : query(null, (short) (RUNNING | RECENT)))
            if (txn.getTransactionId() == transactionId)
                return txn;
        return null;
    }

    public void txnAddChild(long parentTransactionId, BaseTransaction child) {
        BaseTransaction parent = getTransaction(parentTransactionId);
        if (parent == null)
            return;
        parent.addChild(child);
        if (child.isFinished()) {
            synchronized (this) {
                addRecent(child);
            }
        }
    }

    public List<BaseTransaction> query(String flavour, short type) {
        return query(flavour, type, null, null);
    }

    public synchronized List<BaseTransaction> query(String flavour, short type, Comparator<BaseTransaction> order, IVisitorCustomizer customizer) {
        List<BaseTransaction> result = new ArrayList<BaseTransaction>();
        List<BaseTransaction> all = new ArrayList<BaseTransaction>();
        if ((type & RUNNING) != 0)
            all.addAll(running);
        if ((type & RECENT) != 0)
            all.addAll(recent);
        for (BaseTransaction txn : all) {
            if ((flavour == null || flavour.equals(txn.getFlavor())) && (customizer == null || customizer.allow(txn)))
                result.add(txn);
        }
        if (order != null)
            Collections.sort(result, order);
        return result;
    }

    public Object getDomainId() {
        return domainId;
    }

    public Object getSessionId() {
        return sessionId;
    }
}
