/* Stand-in for the agent host's transaction aggregate (Metro): counts and durations of finished
   transactions. */
package com.valbevan.apm.metro.api;

/**
 * Aggregate of the durations of finished transactions. getCountInhibitMetrics counts all of them,
 * including those with extended metrics inhibited; here no transaction has them inhibited.
 */
public class TransactionAggregate extends AggregatePackage {

    public long getCountInhibitMetrics() {
        return getCount();
    }
}
