/* Stand-in for the agent host's single-value series (Metro), used by UEM: holds the latest value
   and the aggregate of all. */
package com.valbevan.apm.metro.api;

/**
 * A series that keeps only its latest value (plus the aggregate of every value posted).
 */
public class SingleMetricSeries extends ValueSeries<Object> {

    public SingleMetricSeries(String id, String name, String group, String description, String unit) {
        super(id, name, group, description, unit, 1);
    }
}
