/* Stand-in for the agent host's transaction aggregate (Metro): counts and durations of finished
   transactions. */
package com.valbevan.apm.metro.api;

/**
 * Aggregate of finished transactions: count, sum, etc. cover those with extended metrics;
 * getCountInhibitMetrics counts all of them, including those with extended metrics inhibited.
 */
public class TransactionAggregate extends AggregatePackage {
    private long countInhibitMetrics;

    synchronized void addTransaction(long duration, boolean inhibitExtendedMetrics) {
        countInhibitMetrics++;
        if (!inhibitExtendedMetrics)
            add(duration);
    }

    public synchronized long getCountInhibitMetrics() {
        return countInhibitMetrics;
    }
}
