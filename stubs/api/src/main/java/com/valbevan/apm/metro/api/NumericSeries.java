/* Stand-in for the agent host's numeric series (Metro): values and aggregates in memory; its
   roll-up aggregators keep nothing (see SeriesAggregator). */
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of numbers.
 */
public class NumericSeries extends ValueSeries<Number> {

    public NumericSeries(String id, String name, String shortName, String description, String unit) {
        this(id, name, shortName, description, unit, DEFAULT_CAPACITY);
    }

    public NumericSeries(String id, String name, String shortName, String description, String unit, int capacity) {
        super(id, name, shortName, description, unit, capacity);
    }

    /** A roll-up of this series; it keeps nothing here. */
    public void addAggregator(SeriesAggregator aggregator) {
    }

    /** @return the values posted at or after the given time, newest first */
    public synchronized List<Metric<? extends Number>> getDiscreteValues(long sinceMillis) {
        List<Metric<? extends Number>> result = new ArrayList<Metric<? extends Number>>();
        for (Metric<Number> m : values) {
            if (m.getTimestamp() < sinceMillis)
                break;
            result.add(m);
        }
        return result;
    }

    /** A graph scale hint; this stand-in draws no graphs. */
    public void setScaleMinimum(int scaleMinimum) {
    }

    /** A graph scale hint; this stand-in draws no graphs. */
    public void setScaleDynamic(boolean scaleDynamic) {
    }
}
