package com.valbevan.fusionreactor.metrics;

import com.valbevan.apm.metro.api.Series;

/**
 * A crash protection metric from known counts or from a guard counter series (the sum of all its
 * values, and of the last minute's as the status period); a missing series counts 0.
 */
public class JsonCrashProtectionMetric extends CrashProtectionMetric {
    private final String status;

    public JsonCrashProtectionMetric(int firingCount, long firingCountsForStatusPeriod) {
        super(firingCount, (int) firingCountsForStatusPeriod);
        status = "OK";
    }

    /**
     * @param ok2w period count from which the status is WARNING
     * @param w2c period count from which the status is CRITICAL
     */
    public JsonCrashProtectionMetric(Series<?> series, int ok2w, int w2c) {
        super(series == null ? 0 : (int) series.getMetrics().getSum(), series == null ? 0 : (int) series.getCurrentAggregate().getSum());
        int period = getFiringCountsForStatusPeriod();
        status = period >= w2c ? "CRITICAL" : period >= ok2w ? "WARNING" : "OK";
    }

    /** @return OK, WARNING or CRITICAL */
    public String getStatus() {
        return status;
    }
}
