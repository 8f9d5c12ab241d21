package com.valbevan.fusionreactor.metrics;

import com.valbevan.fusionreactor.notifications.INotification;

import java.util.Arrays;
import java.util.List;

/**
 * A health snapshot of one instance. Statuses are OK, WARNING or CRITICAL; thresholds are
 * "okToWarning,warningToCritical".
 */
public interface Metrics {
    /** Status levels, from best to worst; anything else (OFFLINE, unknown, null) is below OK. */
    List<String> LEVELS = Arrays.asList("OK", "WARNING", "CRITICAL");

    /** @return true if candidate is a worse status than current */
    static boolean isWorse(String current, String candidate) {
        return LEVELS.indexOf(candidate) > LEVELS.indexOf(current);
    }

    /**
     * Would keep the XML form for later readers; nothing in the bundle reads one back (the SERVICE
     * command serializes the whole history), so the implementation keeps nothing.
     */
    void cacheSerializedFormNow(boolean refresh);

    /** As cacheSerializedFormNow, for the JSON form. */
    void cacheSerializedJsonFormNow();

    long getPid();

    String getVersion();

    String getSourceSystemId();

    String getLicense();

    boolean isActivated();

    long getServerStartTimeMillis();

    /** @return the time since the server started, e.g. "2d 03h 04m 05s" */
    String getServerUptimeText();

    int getCurrentRequestCount();

    int getCurrentRequestCountScalingValue();

    long getTotalRequestCount();

    float getAverageRequestTimeMillis();

    float getRecentRequestMeanRuntimeMillis();

    float getRecentRequestMeanRuntimeMillisScalingValue();

    String getRecentRequestMeanRuntimeMillisThresholds();

    int getRecentSlowPages();

    long getMaxMemory();

    long getFreeMemory();

    /** @return the allocated heap */
    long getTotalMemory();

    long getUsedMemory();

    /** @return used memory as a percentage of the maximum */
    double getUsedMemoryPercentage();

    float getProcessCPUUsage();

    float getSystemCPUUsage();

    long getJDBCScalingValue();

    String getJDBCThresholds();

    long getQueueSize();

    CrashProtectionMetric getRequestQuantityCrashProtectionMetric();

    CrashProtectionMetric getRuntimeTimeoutCrashProtectionMetric();

    CrashProtectionMetric getLowMemoryCrashProtectionMetric();

    INotification[] getNotifications();
}
