/*
 * Writes and reads the JSON metrics transfer through SerializeJson, building the root from nested
 * maps and lists made by MetricsImpl.toMap, notificationsToList and
 * MetricHistoricalValues.getAsMap. Reading goes through parse, which demands a JSON object at the
 * top, and then MetricsImpl.fromMap. readHistory returns only the history section, as text.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON metrics transfer: {"metrics": {field: text}, "notifications": [...], "history": {key: csv}}.
 */
public final class MetricsJsonSerializer {
    private MetricsJsonSerializer() {
    }

    /** @return the transfer of the newest snapshot (the last) with the history of them all */
    public static String serialize(Metrics[] history) {
        // Needs at least one snapshot, with the newest last, and the newest must be a MetricsImpl
        // or the cast throws ClassCastException; only its notifications are written.
        Metrics latest = history[history.length - 1];
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("metrics", ((MetricsImpl) latest).toMap());
        root.put("notifications", MetricsImpl.notificationsToList(latest.getNotifications()));
        root.put("history", new MetricHistoricalValues(history).getAsMap());
        return SerializeJson.toJSONString(root);
    }

    public static Metrics deserialize(String json) throws IOException {
        Map<?, ?> root = parse(json);
        // The metrics object is required; notifications are optional, and history is not read
        // here.
        if (!(root.get("metrics") instanceof Map)) {
            throw new IOException("No metrics in the transfer.");
        }
        MetricsImpl metrics = MetricsImpl.fromMap((Map<?, ?>) root.get("metrics"), null);
        if (root.get("notifications") instanceof List) {
            metrics.setNotifications(MetricsImpl.notificationsFromList((List<Map<?, ?>>) root.get("notifications")));
        }
        return metrics;
    }

    static Map<String, String> readHistory(String json) throws IOException {
        Map<String, String> history = new LinkedHashMap<String, String>();
        Object h = parse(json).get("history");
        if (h instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) h).entrySet()) {
                // Each history value becomes text through String.valueOf; a missing or non-object
                // history gives an empty map.
                history.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return history;
    }

    private static Map<?, ?> parse(String json) throws IOException {
        Object root = SerializeJson.deSerializeJson(json);
        if (!(root instanceof Map)) {
            throw new IOException("Not a JSON metrics transfer.");
        }
        return (Map<?, ?>) root;
    }
}
