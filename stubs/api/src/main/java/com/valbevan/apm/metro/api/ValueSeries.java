/* Stand-in for the agent host's series base (Metro): keeps the latest values and the running
   aggregate in memory and registers itself with Metro. */
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A series of any values; numbers count with their value, transactions with their duration.
 */
public class ValueSeries<T> implements Series<T> {
    public static final int DEFAULT_CAPACITY = 300;
    /** The span of getCurrentAggregate, in ms. */
    public static final long CURRENT_SPAN = 60000L;

    private final String id;
    private final int capacity;
    /** Newest first. */
    protected final LinkedList<Metric<T>> values = new LinkedList<Metric<T>>();
    private final AggregatePackage total = newAggregate();
    private boolean numericsActive = true;

    /** Names, description and unit are display texts, which this stand-in does not keep. */
    public ValueSeries(String id, String name, String shortName, String description, String unit, int capacity) {
        this.id = id;
        this.capacity = capacity;
        Metro.instance().register(this);
    }

    protected AggregatePackage newAggregate() {
        return new AggregatePackage();
    }

    /** Adds a value to an aggregate; values that are neither numbers nor transactions are not counted. */
    protected void aggregate(AggregatePackage aggregate, Object value) {
        if (value instanceof Number)
            aggregate.add(((Number) value).doubleValue());
        else if (value instanceof BaseTransaction)
            aggregate.add(((BaseTransaction) value).getDuration());
    }

    public String getId() {
        return id;
    }

    public synchronized boolean post(Metric<T> metric) {
        values.addFirst(metric);
        while (values.size() > capacity)
            values.removeLast();
        aggregate(total, metric.getValue());
        return true;
    }

    public synchronized List<Metric<T>> getDiscreteValues(int count) {
        return new ArrayList<Metric<T>>(values.subList(0, Math.min(count, values.size())));
    }

    public AggregatePackage getMetrics() {
        return total;
    }

    public synchronized AggregatePackage getCurrentAggregate() {
        AggregatePackage current = newAggregate();
        long since = System.currentTimeMillis() - CURRENT_SPAN;
        for (Metric<T> m : values) {
            if (m.getTimestamp() < since)
                break;
            aggregate(current, m.getValue());
        }
        return current;
    }

    public synchronized boolean areNumericsActive() {
        return numericsActive;
    }

    public synchronized void enableNumericAggregators() {
        numericsActive = true;
    }

    public synchronized void disableNumericAggregators() {
        numericsActive = false;
    }
}
