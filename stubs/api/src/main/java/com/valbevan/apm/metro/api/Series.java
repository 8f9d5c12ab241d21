/* Stand-in for the agent host's metric series interface (Metro). */
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;

import java.util.List;

/**
 * A series of timestamped values with running aggregates.
 */
public interface Series<T> {
    /** Appends a value. */
    boolean post(Metric<T> metric);

    /** @return at most count of the latest values, newest first */
    List<Metric<T>> getDiscreteValues(int count);

    /** @return the aggregate of every value posted */
    AggregatePackage getMetrics();

    /** @return the aggregate of the values of the last minute */
    AggregatePackage getCurrentAggregate();

    boolean areNumericsActive();

    void enableNumericAggregators();

    void disableNumericAggregators();
}
