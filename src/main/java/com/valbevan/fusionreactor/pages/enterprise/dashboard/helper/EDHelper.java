package com.valbevan.fusionreactor.pages.enterprise.dashboard.helper;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.FederatedDataManager;
import com.valbevan.fusionreactor.federated.FederatedDataWorker;
import com.valbevan.fusionreactor.metrics.CrashProtectionMetric;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Server;

import java.util.HashMap;
import java.util.Map;

/**
 * Dashboard arithmetic: CSV series values, graph wrappers, poll status and alert levels.
 */
public final class EDHelper implements EDConstants {

    private EDHelper() {
    }

    /**
     * @return the last number of a CSV series, 0 for a null or empty one
     */
    public static float getLastValue(String csv) {
        if (csv == null || csv.trim().isEmpty()) {
            return 0;
        }
        String last = csv.substring(csv.lastIndexOf(',') + 1).trim();
        return last.isEmpty() ? 0 : Float.parseFloat(last);
    }

    /**
     * @return the largest number of a CSV series, 0 for a null or empty one
     */
    public static double getMaxValue(String csv) {
        double max = 0;
        if (csv != null) {
            for (String value : csv.split(",")) {
                if (!value.trim().isEmpty()) {
                    max = Math.max(max, Double.parseDouble(value.trim()));
                }
            }
        }
        return max;
    }

    /**
     * A graph without unit: the maximum is left to the client (DEFAULT_GRAPH_MAX).
     */
    public static Map<String, Object> wrapEDGraphSeries(String series1, String series2, String unit) {
        return wrapEDGraphSeries(series1, series2, String.valueOf(DEFAULT_GRAPH_MAX), unit);
    }

    /**
     * @return {series1, series2 (when given), max, unit}
     */
    public static Map<String, Object> wrapEDGraphSeries(String series1, String series2, String max, String unit) {
        Map<String, Object> graph = new HashMap<String, Object>();
        graph.put(SERIES_ONE, series1);
        if (series2 != null) {
            graph.put(SERIES_TWO, series2);
        }
        graph.put(SERIES_MAX, max);
        graph.put(SERIES_UNIT, unit);
        return graph;
    }

    /**
     * @return NO_WORKER without a worker, CONNECTING before its first poll, else its poll status
     */
    public static int getStatus(FederatedDataWorker worker, int serverId) {
        if (worker == null) {
            return FederatedDataManager.WORKER_STATUS_NO_WORKER;
        }
        if (!worker.firstPollComplete()) {
            return FederatedDataManager.WORKER_STATUS_CONNECTING;
        }
        return FusionReactor.federatedDataManager.getPollStatus(serverId);
    }

    /**
     * Sets the server's alerting metrics (WARNING or CRITICAL levels against this dashboard's
     * metric.*.statusthreshold.ok2w|w2c settings) and raises its status to the worst of them.
     */
    public static void calculateAlerts(Server server) {
        if (server == null) {
            return;
        }
        Map<String, String> alerts = new HashMap<String, String>();
        server.setAlertingMetrics(alerts);
        Metrics metrics = server.getMetrics();
        if (metrics == null) {
            return;
        }
        float max = server.getMaxMemory();
        alert(server, alerts, MEMORY_KEY, max > 0 ? server.getUsedMemory() / max * PERCENTAGE_MAX : 0, "metric.memoryprobe.freemem", 70, 90);
        alert(server, alerts, REQUEST_KEY, server.getReqTime(), "metric.recent_request_mean_runtime_millis", 4000, 8000);
        alert(server, alerts, JDBC_KEY, server.getDBTime(), "metric.jdbc", Integer.MAX_VALUE, Integer.MAX_VALUE);
        alert(server, alerts, SLOW_PAGES_KEY, server.getSlowPages(), "metric.recent_slow_pages", Integer.MAX_VALUE, Integer.MAX_VALUE);
        int firings = firings(metrics.getRequestQuantityCrashProtectionMetric()) + firings(metrics.getRuntimeTimeoutCrashProtectionMetric())
                + firings(metrics.getLowMemoryCrashProtectionMetric());
        alert(server, alerts, CRASH_PROTECTION_KEY, firings, "metric.crashprotection", 1, 2);
    }

    private static int firings(CrashProtectionMetric metric) {
        return metric == null ? 0 : metric.getFiringCountsForStatusPeriod();
    }

    private static void alert(Server server, Map<String, String> alerts, String name, float value, String key, int ok2w, int w2c) {
        String level = "OK";
        if (value >= FusionReactor.configuration.getIntValue(key + ".statusthreshold.w2c", w2c)) {
            level = "CRITICAL";
        } else if (value >= FusionReactor.configuration.getIntValue(key + ".statusthreshold.ok2w", ok2w)) {
            level = "WARNING";
        }
        if (!level.equals("OK")) {
            alerts.put(name, level);
            server.checkServerStatus(name, level);
        }
    }
}
