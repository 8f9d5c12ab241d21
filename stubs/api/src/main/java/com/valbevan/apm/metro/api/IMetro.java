/* Stand-in for the agent host's metric engine (Metro): a registry of series by id. */
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;

/**
 * The metric engine: series by id.
 */
public interface IMetro {
    /** @return the series, or null if none has this id */
    Series<?> getSeries(String seriesId);

    /** Appends a value to the series, creating the series first if needed; @return true if it was created */
    boolean post(String seriesId, Metric metric);
}
