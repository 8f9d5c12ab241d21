package com.valbevan.fusionreactor.metrics;

import com.valbevan.apm.metro.api.Series;

/**
 * A crash protection metric from known counts or from a guard counter series (the sum of all its
 * values, and of the last minute's as the status period); a missing series counts 0.
 */
public class JsonCrashProtectionMetric extends CrashProtectionMetric {

    public JsonCrashProtectionMetric(int firingCount, long firingCountsForStatusPeriod) {
        super(firingCount, (int) firingCountsForStatusPeriod);
    }

    /**
     * The thresholds ok2w and w2c are not kept: the dashboard rates the period counts itself
     * (EDHelper.calculateAlerts).
     */
    public JsonCrashProtectionMetric(Series<?> series, int ok2w, int w2c) {
        super(series == null ? 0 : (int) series.getMetrics().getSum(), series == null ? 0 : (int) series.getCurrentAggregate().getSum());
    }
}
