/* Stand-in for the agent host's numeric metric value (Metro). */
package com.valbevan.apm.metro.api.metrics;

/**
 * A timestamped number.
 */
public class NumericMetric extends Metric<Number> {

    public NumericMetric(Number value) {
        super(value);
    }

    public NumericMetric(Number value, long timestamp) {
        super(value, timestamp);
    }
}
