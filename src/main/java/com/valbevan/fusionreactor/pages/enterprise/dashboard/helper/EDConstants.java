/*
 * Gathers numeric limits and the string keys that name dashboard values into one interface, so
 * code that implements or references it shares a single spelling of each key. Every field is
 * implicitly public, static and final, and each is a compile-time constant, so its value is copied
 * into classes compiled against it. A change here therefore only takes effect in those classes
 * once they are rebuilt.
 */
package com.valbevan.fusionreactor.pages.enterprise.dashboard.helper;

public interface EDConstants {

    /**
     * These are plain int limits, so any ratio built from them in int arithmetic truncates: 50 *
     * ANGLE_MAX / PERCENTAGE_MAX gives 90, but 1 * BAR_MAX / PERCENTAGE_MAX gives 0.
     */
    public static final int ANGLE_MAX = 180;
    public static final int BAR_MAX = 30;
    public static final int PERCENTAGE_MAX = 100;
    public static final int DEFAULT_GRAPH_MAX = 0;

    /**
     * The trailing l makes this a long, so dividing an int byte count by it promotes the division
     * to long. One division turns 2048 into 2 and 1023 into 0, because the remainder is dropped.
     */
    public static final long MEMORY_DENOMINATOR = 1024l;

    public static final String STATUS_SOURCE_DEFAULT = "pollStatus";

    /**
     * Keys are distinct only as exact strings, and Java string equality is case-sensitive, so
     * "cpu" here and "CPUUsage" further down never match each other.
     */
    public static final String MEMORY_KEY = "memory";
    public static final String REQUEST_KEY = "requests";
    public static final String CPU_USAGE_KEY = "cpu";
    public static final String NOTIFICATIONS_KEY = "notifications";
    public static final String AVERAGE_REQUEST_TIME_KEY = "averageRequestTime";
    public static final String REQUEST_TIME_GUAGE_VALUE = "requestTimeGauge";

    public static final String USAGE_KEY = "Usage";
    public static final String SYSTEM_USAGE_KEY = "SystemUsage";

    public static final String CURRENT_KEY = "current";
    public static final String LOAD_KEY = "load";

    public static final String MEAN_RUNTIME_KEY = "meanRuntime";
    public static final String TOTAL_KEY = "total";
    public static final String SLOW_COUNT_KEY = "slowcount";
    public static final String BAR_VALUE_KEY = "barVal";
    public static final String PERCENTAGE_KEY = "percentage";
    public static final String USED_KEY = "used";
    public static final String FREE_KEY = "free";
    public static final String MAX_KEY = "max";
    public static final String ALLOCATED_KEY = "allocated";
    public static final String UNREAD_KEY = "unread";

    /**
     * REQ_COUNT_KEY and AVG_REQ_TIME_KEY hold the same text as REQ_COUNT and AVG_REQ_TIME further
     * down, so either name gives an equal key. Editing the text of only one of a pair would make
     * them differ.
     */
    public static final String REQ_ACTIVITY_KEY = "ReqActivity";
    public static final String AVG_REQ_TIME_KEY = "AvgReqTime";
    public static final String REQ_COUNT_KEY = "ReqCount";
    public static final String JDBC_ACTIVITY_KEY = "JDBCActivity";
    public static final String JDBC_TIME_KEY = "JDBCTime";
    public static final String MEMORY_FREE_KEY = "MemoryFree";
    public static final String CPU_USAGE = "CPUUsage";

    public static final String JDBC_KEY = "jdbc";
    public static final String SCALE_KEY = "scale";
    public static final String AVERAGE_KEY = "avg";
    public static final String GAUGE_AVERAGE = "gauge_avg";

    public static final String QUEUE_SIZE_KEY = "queueSize";
    public static final String SLOW_PAGES_KEY = "slowPages";
    public static final String LONG_REQUEST_KEY = "longRequest";

    public static final String ACTIVATION_KEY = "Activation";

    public static final String ID_KEY = "id";
    public static final String NAME_KEY = "name";
    public static final String HOSTNAME_KEY = "hostname";
    public static final String IP_KEY = "ip";
    public static final String VERSION = "version";
    public static final String URL_KEY = "url";
    public static final String ONLINE_KEY = "online";
    public static final String SCRIPT_KEY = "script";
    public static final String PID_KEY = "pid";
    public static final String ACTIVATED_KEY = "activated";
    public static final String LICENCE_KEY = "licence";
    public static final String CREATED_AT_KEY = "createdAt";
    public static final String FRUID_KEY = "fruid";

    public static final String POLL_STATUS_STRING_KEY = "pollStatusString";
    public static final String STATUS_KEY = "status";
    public static final String CRASH_PROTECTION_KEY = "crashProtection";
    public static final String ALERTING_STATUS_KEY = "alertingStatus";
    public static final String STATUS_SOURCE_METRIC_KEY = "statusSourceMetric";
    public static final String GRAPH_VALUES_KEY = "graphValues";
    public static final String GAUGE_VALUES_KEY = "gaugeValues";

    public static final String SERIALIZED_METRICS_KEY = "serializedMetrics";

    public static final String MEMBERS_KEY = "members";

    public static final String REQUEST_QUALITY_KEY = "requestQuality";
    public static final String RUNTIME_TIMEOUT_KEY = "runtimeTimeout";
    public static final String LOW_MEMORY_KEY = "lowMemory";
    public static final String CPU_HIGH_KEY = "highCPU";

    public static final String SERVER_UP_TIME = "serverUpTime";

    /**
     * This group repeats two strings from the capitalised group above, so a search for a key's
     * usages should cover both constant names.
     */
    public static final String RECENT_SLOW_PAGES = "RecentSlowPages";
    public static final String REQ_COUNT = "ReqCount";
    public static final String AVG_REQ_TIME = "AvgReqTime";
    public static final String AVG_TOTAL_REQ_TIME = "AvgTotalReqTime";
    public static final String AVG_DB_TIME = "AvgDBTime";
    public static final String AVG_MAX_MEMORY = "AvgMaxMemory";
    public static final String AVG_USED_MEMORY = "AvgUsedMemory";

    public static final String SERIES_ONE = "series1";
    public static final String SERIES_TWO = "series2";

    /**
     * SERIES_MAX has the same text, "max", as MAX_KEY, so the two constants are equal strings
     * wherever they are compared by value.
     */
    public static final String SERIES_UNIT = "unit";
    public static final String SERIES_MAX = "max";
    public static final String IS_EPHEMERAL = "ephemeral";
}
