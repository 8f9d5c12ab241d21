/* Stand-in for the agent host's numeric series (Metro): values, aggregates and roll-up
   aggregators in memory. */
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of numbers; while its numerics are active each value also feeds its aggregators.
 */
public class NumericSeries extends ValueSeries<Number> {
    private final List<SeriesAggregator> aggregators = new ArrayList<SeriesAggregator>();

    public NumericSeries(String id, String name, String shortName, String description, String unit) {
        this(id, name, shortName, description, unit, DEFAULT_CAPACITY);
    }

    public NumericSeries(String id, String name, String shortName, String description, String unit, int capacity) {
        super(id, name, shortName, description, unit, capacity);
    }

    public synchronized void addAggregator(SeriesAggregator aggregator) {
        aggregators.add(aggregator);
    }

    public synchronized boolean post(Metric<Number> metric) {
        super.post(metric);
        if (areNumericsActive()) {
            for (SeriesAggregator a : aggregators)
                a.add(metric.getTimestamp(), metric.getValue().doubleValue());
        }
        return true;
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
