/* Stand-in for the agent host's metric value (Metro): a value and its timestamp. */
package com.valbevan.apm.metro.api.metrics;

/**
 * A timestamped value.
 */
public class Metric<T> {
    private final T value;
    private final long timestamp;

    /** A value stamped now. */
    public Metric(T value) {
        this(value, System.currentTimeMillis());
    }

    public Metric(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public T getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String toString() {
        return timestamp + "=" + value;
    }
}
