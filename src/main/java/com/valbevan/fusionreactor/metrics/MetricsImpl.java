/*
 * Holds one snapshot of instance health as plain fields with setters, and turns it to and from a
 * flat name-to-text map by reflection. serializedFields picks every non-static, non-transient
 * declared field. toMap writes each non-null value as text, and fromMap parses text back through
 * fromText by the field's declared type. A new field therefore joins both transfers with no
 * further code, as long as fromText handles its type. The transient result code counts and
 * notifications stay out of that map; notifications travel separately through notificationsToList
 * and notificationsFromList. Used memory, its percentage and uptime are computed on each read
 * rather than stored.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mutable metrics snapshot, filled by LocalMetricsFactory or read back by the serializers, which
 * use toMap/fromMap: every non-transient field as text (arrays and crash protection metrics as
 * comma lists).
 */
public class MetricsImpl implements Metrics {
    /**
     * Written by the constructor and carried in the map like any other field, so fromMap
     * overwrites the 0 it starts with when the map has a formatVersion entry.
     */
    private int formatVersion;
    /**
     * Stays -1 when never set, and after fromMap when the map has no pid entry.
     */
    private long pid = -1;
    private String version;
    private String sourceSystemId;
    private String license;
    private boolean activated;
    /**
     * Has a setter but no getter; like every such field here it still reaches both transfers,
     * because toMap reads fields by reflection and not through getters.
     */
    private long activationExpiryTime;
    private long serverStartTimeMillis;
    private int currentRequestCount;
    private int currentRequestCountScalingValue;
    private long totalRequestCount;
    private float averageRequestTimeMillis;
    private int requestLoad;
    private float recentRequestMeanRuntimeMillis;
    private long recentRequestMeanRuntimeMillisSamples;
    private float recentRequestMeanRuntimeMillisScalingValue;
    private String recentRequestMeanRuntimeMillisStatus;
    private String recentRequestMeanRuntimeMillisThresholds;
    private int recentSlowPages;
    private String recentSlowPagesStatus;
    private String recentSlowPagesThresholds;
    private long maxMemory;
    private long freeMemory;
    private long totalMemory;
    private long memoryTime;
    private String memoryThresholds;
    private String memoryStatus;
    private long cpuTime;
    private long cpuPeriod;
    private float processCPUUsage;
    private float systemCPUUsage;
    private int jdbcLoad;
    private long jdbcScalingValue;
    private int jdbcStatusPeriod;
    private String jdbcThresholds;
    /**
     * The int arrays are written as comma lists; toMap writes nothing for a null array, so fromMap
     * then leaves the target's array as it was.
     */
    private int[] jdbcAveragingAvailablePeriods;
    private int[] jdbcAveragingValues;
    /**
     * Joined with commas in toMap and split on every comma in fromText, so an entry must hold no
     * comma to come back unchanged.
     */
    private String[] jdbcStatuses;
    private long queueSize;
    /**
     * The four crash protection metrics are written with their toString and read back by fromText
     * as a JsonCrashProtectionMetric built from the first two comma-separated parts.
     */
    private CrashProtectionMetric requestQuantityCrashProtectionMetric;
    private CrashProtectionMetric runtimeTimeoutCrashProtectionMetric;
    private CrashProtectionMetric lowMemoryCrashProtectionMetric;
    private CrashProtectionMetric cpuUsageCrashProtectionMetric;
    /**
     * Transient, so serializedFields skips it and neither transfer carries it.
     */
    private transient HashMap<Object, Object> resultCodeCounts;
    /**
     * Transient as well; the serializers carry notifications in a section of their own.
     */
    private transient INotification[] notifications;

    /**
     * formatVersion is the only value a new snapshot gets; every other field keeps its default,
     * pid -1 and zero, false or null otherwise, until a setter or fromMap fills it.
     */
    public MetricsImpl(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    /** @return every non-transient field that has a value, as text */
    public Map<String, String> toMap() {
        // LinkedHashMap keeps the order in which serializedFields returned the fields, so both
        // transfers list them in that order.
        Map<String, String> map = new LinkedHashMap<String, String>();
        try {
            for (Field f : serializedFields()) {
                // Primitive fields come back boxed and never null, so they always appear in the
                // map; null strings, arrays and metrics are left out.
                Object v = f.get(this);
                if (v instanceof int[]) {
                    StringBuilder sb = new StringBuilder();
                    for (int i : (int[]) v) {
                        // Puts a comma before every element but the first: {3, 10, 60} gives
                        // "3,10,60", and an empty array gives the empty string.
                        sb.append(sb.length() == 0 ? "" : ",").append(i);
                    }
                    map.put(f.getName(), sb.toString());
                } else if (v instanceof String[]) {
                    // String.join writes a null element as the text "null".
                    map.put(f.getName(), String.join(",", (String[]) v));
                } else if (v != null) {
                    // Everything else uses toString, so numbers and booleans appear as Java prints
                    // them, for example 37.5 or true, which fromText parses back.
                    map.put(f.getName(), v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            // The reflection failure becomes unchecked, so callers of toMap declare nothing.
            throw new IllegalStateException(e);
        }
        return map;
    }

    /**
     * Fills target (a new snapshot when null) from toMap's form; fields missing from the map keep
     * their values.
     */
    public static MetricsImpl fromMap(Map<?, ?> map, MetricsImpl target) {
        // With no target, the new snapshot starts at formatVersion 0, which the map's
        // formatVersion entry replaces when present.
        MetricsImpl m = target == null ? new MetricsImpl(0) : target;
        try {
            for (Field f : serializedFields()) {
                // Keys are looked up by field name. Entries under other names are ignored, and
                // absent ones leave the field as it was, so reading into an existing target merges
                // rather than resets.
                Object v = map.get(f.getName());
                if (v != null) {
                    // Each value is turned into text first, so a JSON number and an XML string
                    // parse alike. Malformed text throws NumberFormatException out of fromMap, and
                    // fields set earlier in the loop stay changed.
                    f.set(m, fromText(f.getType(), v.toString()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    /** @return title, message and severity of each notification */
    static List<Map<String, String>> notificationsToList(INotification[] notifications) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // A null array gives an empty list, because the loop condition checks for null before
        // reading the length.
        for (int i = 0; notifications != null && i < notifications.length; i++) {
            Map<String, String> n = new LinkedHashMap<String, String>();
            n.put("title", notifications[i].getTitle());
            n.put("message", notifications[i].getMessage());
            // Severity becomes decimal text, e.g. 2 gives "2", which notificationsFromList parses
            // back with Short.parseShort.
            n.put("severity", String.valueOf(notifications[i].getSeverity()));
            list.add(n);
        }
        return list;
    }

    /** @return notifications of a remote instance from notificationsToList's form */
    static INotification[] notificationsFromList(List<? extends Map<?, ?>> list) {
        // Expects a non-null list and makes one notification per map, in list order.
        INotification[] notifications = new INotification[list.size()];
        for (int i = 0; i < notifications.length; i++) {
            Map<?, ?> n = list.get(i);
            // A missing title or message becomes the text "null" through String.valueOf, and a
            // missing or non-numeric severity throws NumberFormatException. Each copy cannot be
            // marked as read and has no source, so isPermanent is true for it.
            notifications[i] = new DefaultNotification(String.valueOf(n.get("title")), String.valueOf(n.get("message")),
                    Short.parseShort(String.valueOf(n.get("severity"))), false, null);
        }
        return notifications;
    }

    /**
     * Rebuilt by reflection on each toMap or fromMap call; setAccessible lets get and set reach
     * the private fields.
     */
    private static Field[] serializedFields() {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : MetricsImpl.class.getDeclaredFields()) {
            // Static and transient fields are skipped, which keeps resultCodeCounts and
            // notifications out of the map.
            if (!Modifier.isTransient(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields.toArray(new Field[fields.size()]);
    }

    /**
     * Parses text by the field's declared type. A type not listed here gets the text itself, so a
     * field of another non-String type would make Field.set throw IllegalArgumentException.
     */
    private static Object fromText(Class<?> type, String s) {
        if (type == int.class) {
            return Integer.valueOf(s);
        } else if (type == long.class) {
            return Long.valueOf(s);
        } else if (type == float.class) {
            return Float.valueOf(s);
        } else if (type == boolean.class) {
            // Boolean.valueOf gives true only for "true", in any letter case; any other text, even
            // "yes", gives false.
            return Boolean.valueOf(s);
        } else if (type == String[].class) {
            // Limit -1 keeps trailing empty entries, so "OK,," gives the three entries "OK", ""
            // and ""; empty text gives no entries.
            return s.isEmpty() ? new String[0] : s.split(",", -1);
        } else if (type == int[].class) {
            // Without a limit, trailing empty parts are dropped, and each part is trimmed, so "3,
            // 10,60" gives {3, 10, 60}; a part that is not a number throws NumberFormatException.
            String[] parts = s.isEmpty() ? new String[0] : s.split(",");
            int[] values = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
            return values;
        } else if (type == CrashProtectionMetric.class) {
            // Needs at least two parts, an int then a long, e.g. "2,5000". Fewer parts throw
            // ArrayIndexOutOfBoundsException or NumberFormatException, and parts after the second
            // are ignored.
            String[] parts = s.split(",");
            return new JsonCrashProtectionMetric(Integer.parseInt(parts[0].trim()), Long.parseLong(parts[1].trim()));
        }
        // Strings, and any type not matched above, keep the text unchanged.
        return s;
    }

    public void cacheSerializedFormNow(boolean refresh) {
    }

    public void cacheSerializedJsonFormNow() {
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSourceSystemId() {
        return sourceSystemId;
    }

    public void setSourceSystemId(String sourceSystemId) {
        this.sourceSystemId = sourceSystemId;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivation(boolean activated) {
        this.activated = activated;
    }

    public void setActivationExpiryTime(long activationExpiryTime) {
        this.activationExpiryTime = activationExpiryTime;
    }

    public long getServerStartTimeMillis() {
        return serverStartTimeMillis;
    }

    public void setServerStartTimeMillis(long serverStartTimeMillis) {
        this.serverStartTimeMillis = serverStartTimeMillis;
    }

    public String getServerUptimeText() {
        // Measured against the reader's clock on each call, so a deserialized snapshot's uptime
        // keeps growing. A start time ahead of the clock clamps to zero, and the result is cut to
        // whole seconds.
        long s = Math.max(0, System.currentTimeMillis() - serverStartTimeMillis) / 1000;
        // Splits the seconds into days, hours, minutes and seconds. For example, 90061 s gives 1
        // day, 25 h % 24 = 1, 1501 min % 60 = 1 and 1 s, so "1d 01h 01m 01s"; days are not padded.
        return String.format("%dd %02dh %02dm %02ds", s / 86400, s / 3600 % 24, s / 60 % 60, s % 60);
    }

    public int getCurrentRequestCount() {
        return currentRequestCount;
    }

    public void setCurrentRequestCount(int currentRequestCount) {
        this.currentRequestCount = currentRequestCount;
    }

    public int getCurrentRequestCountScalingValue() {
        return currentRequestCountScalingValue;
    }

    public void setCurrentRequestCountScalingValue(int currentRequestCountScalingValue) {
        this.currentRequestCountScalingValue = currentRequestCountScalingValue;
    }

    public long getTotalRequestCount() {
        return totalRequestCount;
    }

    public void setTotalRequestCount(long totalRequestCount) {
        this.totalRequestCount = totalRequestCount;
    }

    public float getAverageRequestTimeMillis() {
        return averageRequestTimeMillis;
    }

    public void setAverageRequestTimeMillis(float averageRequestTimeMillis) {
        this.averageRequestTimeMillis = averageRequestTimeMillis;
    }

    public void setRequestLoad(int requestLoad) {
        this.requestLoad = requestLoad;
    }

    public float getRecentRequestMeanRuntimeMillis() {
        return recentRequestMeanRuntimeMillis;
    }

    public void setRecentRequestMeanRuntimeMillis(float recentRequestMeanRuntimeMillis) {
        this.recentRequestMeanRuntimeMillis = recentRequestMeanRuntimeMillis;
    }

    /** @return how many requests finished in the last minute */
    public long getRecentRequestMeanRuntimeMillisSamples() {
        return recentRequestMeanRuntimeMillisSamples;
    }

    public void setRecentRequestMeanRuntimeMillisSamples(long recentRequestMeanRuntimeMillisSamples) {
        this.recentRequestMeanRuntimeMillisSamples = recentRequestMeanRuntimeMillisSamples;
    }

    public float getRecentRequestMeanRuntimeMillisScalingValue() {
        return recentRequestMeanRuntimeMillisScalingValue;
    }

    public void setRecentRequestMeanRuntimeMillisScalingValue(float recentRequestMeanRuntimeMillisScalingValue) {
        this.recentRequestMeanRuntimeMillisScalingValue = recentRequestMeanRuntimeMillisScalingValue;
    }

    public void setRecentRequestMeanRuntimeMillisStatus(String recentRequestMeanRuntimeMillisStatus) {
        this.recentRequestMeanRuntimeMillisStatus = recentRequestMeanRuntimeMillisStatus;
    }

    public String getRecentRequestMeanRuntimeMillisThresholds() {
        return recentRequestMeanRuntimeMillisThresholds;
    }

    public void setRecentRequestMeanRuntimeMillisThresholds(String recentRequestMeanRuntimeMillisThresholds) {
        this.recentRequestMeanRuntimeMillisThresholds = recentRequestMeanRuntimeMillisThresholds;
    }

    public int getRecentSlowPages() {
        return recentSlowPages;
    }

    public void setRecentSlowPages(int recentSlowPages) {
        this.recentSlowPages = recentSlowPages;
    }

    public void setRecentSlowPagesStatus(String recentSlowPagesStatus) {
        this.recentSlowPagesStatus = recentSlowPagesStatus;
    }

    public String getRecentSlowPagesThresholds() {
        return recentSlowPagesThresholds;
    }

    public void setRecentSlowPagesThresholds(String recentSlowPagesThresholds) {
        this.recentSlowPagesThresholds = recentSlowPagesThresholds;
    }

    /**
     * @param max maximum heap
     * @param free allocated heap not in use
     * @param allocated allocated heap
     * @param time when measured
     */
    public void setMemory(long max, long free, long allocated, long time, String thresholds, String status) {
        // The six memory values can only be set together, through this one call.
        this.maxMemory = max;
        this.freeMemory = free;
        this.totalMemory = allocated;
        this.memoryTime = time;
        this.memoryThresholds = thresholds;
        this.memoryStatus = status;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public long getFreeMemory() {
        return freeMemory;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    /**
     * Allocated minus free heap, computed on each call rather than stored, so it is no field of
     * the transfer; e.g. 512 MB allocated with 128 MB free gives 384 MB.
     */
    public long getUsedMemory() {
        return totalMemory - freeMemory;
    }

    public double getUsedMemoryPercentage() {
        // A zero maximum returns 0 instead of dividing. Otherwise used memory is measured against
        // the maximum, not the allocated heap: 384 MB used of a 1024 MB maximum gives 37.5.
        return maxMemory == 0 ? 0 : getUsedMemory() * 100.0 / maxMemory;
    }

    /**
     * @param time when the CPU figures were taken
     * @param period the sampling period they cover (0 unknown)
     */
    public void setCPU(long time, long period, float processUsage, float systemUsage) {
        this.cpuTime = time;
        this.cpuPeriod = period;
        this.processCPUUsage = processUsage;
        this.systemCPUUsage = systemUsage;
    }

    public float getProcessCPUUsage() {
        return processCPUUsage;
    }

    public float getSystemCPUUsage() {
        return systemCPUUsage;
    }

    /** @return how many JDBC requests finished in the last minute */
    public int getJDBCLoad() {
        return jdbcLoad;
    }

    public void setJDBCLoad(int jdbcLoad) {
        this.jdbcLoad = jdbcLoad;
    }

    public long getJDBCScalingValue() {
        return jdbcScalingValue;
    }

    public void setJDBCScalingValue(long jdbcScalingValue) {
        this.jdbcScalingValue = jdbcScalingValue;
    }

    public void setJDBCStatusPeriod(int jdbcStatusPeriod) {
        this.jdbcStatusPeriod = jdbcStatusPeriod;
    }

    public String getJDBCThresholds() {
        return jdbcThresholds;
    }

    public void setJDBCThresholds(String jdbcThresholds) {
        this.jdbcThresholds = jdbcThresholds;
    }

    /**
     * Stores the array reference without copying; toMap later writes whatever the array then
     * holds.
     */
    public void setJDBCAveragingAvailablePeriods(int[] jdbcAveragingAvailablePeriods) {
        this.jdbcAveragingAvailablePeriods = jdbcAveragingAvailablePeriods;
    }

    /** @return the mean JDBC time of each averaging period */
    public int[] getJDBCAveragingValues() {
        return jdbcAveragingValues;
    }

    public void setJDBCAveragingValues(int[] jdbcAveragingValues) {
        this.jdbcAveragingValues = jdbcAveragingValues;
    }

    public void setJDBCStatuses(String[] jdbcStatuses) {
        this.jdbcStatuses = jdbcStatuses;
    }

    public long getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(long queueSize) {
        this.queueSize = queueSize;
    }

    public CrashProtectionMetric getRequestQuantityCrashProtectionMetric() {
        return requestQuantityCrashProtectionMetric;
    }

    public void setRequestQuantityCrashProtectionMetric(CrashProtectionMetric metric) {
        this.requestQuantityCrashProtectionMetric = metric;
    }

    public CrashProtectionMetric getRuntimeTimeoutCrashProtectionMetric() {
        return runtimeTimeoutCrashProtectionMetric;
    }

    public void setRuntimeTimeoutCrashProtectionMetric(CrashProtectionMetric metric) {
        this.runtimeTimeoutCrashProtectionMetric = metric;
    }

    public CrashProtectionMetric getLowMemoryCrashProtectionMetric() {
        return lowMemoryCrashProtectionMetric;
    }

    public void setLowMemoryCrashProtectionMetric(CrashProtectionMetric metric) {
        this.lowMemoryCrashProtectionMetric = metric;
    }

    /**
     * No getter exists for this metric; it leaves the snapshot only through toMap.
     */
    public void setCPUUsageCrashProtectionMetric(CrashProtectionMetric metric) {
        this.cpuUsageCrashProtectionMetric = metric;
    }

    /** Counts per HTTP result code (kept locally, not serialized). */
    public void setResultCodeCounts(HashMap<Object, Object> resultCodeCounts) {
        this.resultCodeCounts = resultCodeCounts;
    }

    public INotification[] getNotifications() {
        return notifications;
    }

    /**
     * Not part of toMap. MetricsSerializer.deserialize always replaces it, while the JSON reader
     * replaces it only when the transfer has a notifications list.
     */
    public void setNotifications(INotification[] notifications) {
        this.notifications = notifications;
    }

    public String toString() {
        // Prints the toMap form inside braces after "Metrics", so it lists the same fields as the
        // transfers and leaves out notifications.
        return "Metrics" + toMap();
    }
}
