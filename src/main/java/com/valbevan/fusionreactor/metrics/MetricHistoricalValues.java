package com.valbevan.fusionreactor.metrics;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The recent history of an instance's metrics: per key a comma list of values, oldest first
 * (runningRequestCount, recentFinishedRequestCount, runningRequestMean, their jdbc... forms,
 * allocatedMemory and usedMemory in MB).
 */
public class MetricHistoricalValues {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    /** No history. */
    public MetricHistoricalValues() {
    }

    /** The history of a series of snapshots, oldest first. */
    public MetricHistoricalValues(Metrics[] history) {
        for (Metrics m : history) {
            MetricsImpl mi = (MetricsImpl) m;
            int[] jdbcMeans = mi.getJDBCAveragingValues();
            add("runningRequestCount", mi.getCurrentRequestCount());
            add("recentFinishedRequestCount", mi.getRecentRequestMeanRuntimeMillisSamples());
            add("runningRequestMean", Math.round(mi.getRecentRequestMeanRuntimeMillis()));
            // The snapshot has one JDBC count: those finished in the last minute.
            add("jdbcRunningRequestCount", mi.getJDBCLoad());
            add("jdbcRecentFinishedRequestCount", mi.getJDBCLoad());
            add("jdbcRunningRequestMean", jdbcMeans == null || jdbcMeans.length == 0 ? 0 : jdbcMeans[0]);
            add("allocatedMemory", mi.getTotalMemory() / 1048576);
            add("usedMemory", mi.getUsedMemory() / 1048576);
        }
    }

    /** The history in a transfer body of type "xml" or "json". */
    public MetricHistoricalValues(String body, String type) throws IOException {
        values.putAll("xml".equals(type) ? MetricsSerializer.readHistory(body) : MetricsJsonSerializer.readHistory(body));
    }

    private void add(String key, long value) {
        String csv = values.get(key);
        values.put(key, csv == null ? String.valueOf(value) : csv + "," + value);
    }

    public Map<String, String> getAsMap() {
        return values;
    }

    /**
     * @return the dashboard graphs: memory (series1 allocated, series2 used, in MB, max = maximum
     *         heap), req_count (requests finished per sample; running ones for a version 4
     *         instance) and jdbc_activity, each with series, max and unit
     */
    public Map<String, Object> getAsMapForED(Metrics metrics, boolean isPre5) {
        Map<String, Object> graphs = new LinkedHashMap<String, Object>();
        graphs.put("memory", graph(get("allocatedMemory"), get("usedMemory"),
                String.valueOf(metrics == null ? 0 : metrics.getMaxMemory() / 1048576), "MB"));
        String requests = get(isPre5 ? "runningRequestCount" : "recentFinishedRequestCount");
        graphs.put("req_count", graph(requests, null, max(requests), ""));
        String jdbc = get("jdbcRunningRequestCount");
        graphs.put("jdbc_activity", graph(jdbc, null, max(jdbc), ""));
        return graphs;
    }

    private String get(String key) {
        String csv = values.get(key);
        return csv == null ? "" : csv;
    }

    private static Map<String, String> graph(String series1, String series2, String max, String unit) {
        Map<String, String> graph = new LinkedHashMap<String, String>();
        graph.put("series1", series1);
        graph.put("series2", series2);
        graph.put("max", max);
        graph.put("unit", unit);
        return graph;
    }

    private static String max(String csv) {
        long max = 0;
        for (String v : csv.split(",")) {
            if (!v.isEmpty()) {
                max = Math.max(max, Long.parseLong(v.trim()));
            }
        }
        return String.valueOf(max);
    }
}
