package com.valbevan.fusionreactor.metrics;

/**
 * How often a crash protection fired: in all, and in the current status period.
 */
public class CrashProtectionMetric {
    private final int firingCount;
    private final int firingCountsForStatusPeriod;

    public CrashProtectionMetric(int firingCount, int firingCountsForStatusPeriod) {
        this.firingCount = firingCount;
        this.firingCountsForStatusPeriod = firingCountsForStatusPeriod;
    }

    public int getFiringCount() {
        return firingCount;
    }

    public int getFiringCountsForStatusPeriod() {
        return firingCountsForStatusPeriod;
    }

    /** @return "firingCount,firingCountsForStatusPeriod", the form the serializers use */
    public String toString() {
        return firingCount + "," + firingCountsForStatusPeriod;
    }
}
