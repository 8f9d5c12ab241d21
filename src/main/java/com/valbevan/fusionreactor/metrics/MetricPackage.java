/*
 * Pairs a metrics snapshot with its historical values, in the form generateWithHistory returns
 * them; the constructor stores both references as given, and the final fields never point
 * elsewhere afterwards.
 */
package com.valbevan.fusionreactor.metrics;

/**
 * A metrics snapshot with the history that came with it.
 */
public class MetricPackage {
    private final Metrics metrics;
    private final MetricHistoricalValues metricHistoricalValues;

    public MetricPackage(Metrics metrics, MetricHistoricalValues metricHistoricalValues) {
        this.metrics = metrics;
        this.metricHistoricalValues = metricHistoricalValues;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public MetricHistoricalValues getMetricHistoricalValues() {
        return metricHistoricalValues;
    }
}
