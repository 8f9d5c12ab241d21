/*
 * Models one monitored server on the enterprise dashboard: its identity, connection settings and
 * health. When the server is online and the global federated data manager exists, init pulls the
 * latest federated data and worker state and derives a status. It then fills three maps of
 * pre-serialized JSON: graph values, gauge values and summary metrics for memory, CPU, requests,
 * JDBC, notifications and uptime. getSerializedObject recalculates alerts and packs all of this
 * into one JSON string. Those maps are only filled after init has run on an online server.
 */
package com.valbevan.fusionreactor.pages.enterprise.dashboard;

import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.FederatedData;
import com.valbevan.fusionreactor.federated.FederatedDataManager;
import com.valbevan.fusionreactor.federated.FederatedDataWorker;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.metrics.MetricHistoricalValues;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.metrics.MetricsImpl;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.helper.EDConstants;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.helper.EDHelper;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unchecked suppression covers the raw Map read back from graphValues in populateGaugeValues.
 */
@SuppressWarnings("unchecked")
public class Server implements IServer {

    /**
     * Ordinal passed in by the creator, separate from id; it is never changed and is returned by
     * getCount.
     */
    private final int countId;
    private int id;
    private String name;
    private String version;
    private String url;
    private String password;
    private boolean online = false;
    private String script;
    private List<Integer> groups;
    private String hostname;
    private String ip;

    private String pid;
    private String activated;
    private String licence;
    private long createdAt;
    private String fruid;
    private String pollStatusString;

    /**
     * Starts as OFFLINE and stays so until init finds the server online; setStatus and
     * checkServerStatus only move it to a worse state.
     */
    private String status = "OFFLINE";
    /*
     * Alerting state per metric name
     */
    private Map<String, String> alertingStatus;

    /**
     * Filled by populateGraphValues; populateGaugeValues reads its "jdbc_activity" entry, so graph
     * values must be built first.
     */
    private Map<String, Object> graphValues;
    private Map<String, Object> gaugeValues;
    private Map<String, Object> serializedMetrics;
    private Metrics metrics;
    private MetricHistoricalValues metricHistoricalValues;
    /**
     * Defaults to worker OK; init replaces it with the worker's status, or with NO_WORKER when the
     * server is offline.
     */
    private int pollStatus = FederatedDataManager.WORKER_STATUS_OK;
    /**
     * Name of the metric, or "pollStatus", that last drove the status; getSerializedObject uses it
     * to tell a connection failure from a metric alert.
     */
    private String statusSourceMetric;

    /**
     * Needs three dot-separated digit groups plus an optional dash suffix: "4.2.1" and
     * "5.0.0-beta" match, "4.2" does not, and group 1 is the major number.
     */
    private final Pattern VERSION_REGEX = Pattern.compile("(\\d*)\\.(\\d*)\\.(\\d*)(-[\\S]*)?");

    /*
        Flag to indicate if it is an Ephemeral server
     */
    private boolean ephemeral;

    /**
     * Set by setEmbeddedFederatedData, which reruns init; init itself fetches data from the
     * manager and does not read this field.
     */
    FederatedData embeddedData;

    /**
     * Light constructor: the metric maps, groups and createdAt are not set here, and init is not
     * run.
     */
    public Server(int count, int id, String name, String url, String password,
                  String script, boolean online) {
        this.countId = count;
        this.id = id;
        this.name = name;
        this.url = url;
        this.password = password;
        this.online = online;
        this.script = script;
    }

    public Server(int count, int id, String fruid, String name, String url,
                  boolean online, String password, String script, List<Integer> groups,
                  boolean init) {
        this.countId = count;
        this.id = id;
        this.name = name;
        this.url = url;
        this.password = password;
        this.online = online;
        this.script = script;
        this.fruid = fruid;
        this.groups = groups;
        // Creation time in epoch milliseconds, serialized as createdAt.
        this.createdAt = System.currentTimeMillis();
        this.pollStatusString = FederatedDataManager.decodeWorkerStatus(pollStatus);
        // The maps are created before init runs, because the metric steps write into them.
        this.serializedMetrics = new HashMap<String, Object>();
        this.graphValues = new HashMap<String, Object>();
        this.gaugeValues = new HashMap<String, Object>();
        this.alertingStatus = new HashMap<String, String>();
        if(init){
            init();
        }
    }

    public Server(int count, int id, String fruid, String name, String url, boolean online,
                  String password, String script, List<Integer> groups, boolean init, boolean ephemeral) {
        // Passes init=false so the ephemeral flag is set before init runs, since init reads
        // isEphemeral to pick the poll status. This constructor runs init whatever its own init
        // argument is.
        this(count, id, fruid, name, url, online, password, script, groups, false);
        setEphemeral(ephemeral);
        init();
    }

    public void init() {
        // The online path runs a fixed sequence. It loads data, sets the version, computes status,
        // builds the metric maps and then computes alerts, because isPre5Version and
        // calculateAlerts depend on the steps before them.
        if (online && FusionReactor.federatedDataManager != null) {
            FederatedData fd = FusionReactor.federatedDataManager.getLatestFederatedData(this);
            FederatedDataWorker fdw = FusionReactor.federatedDataManager.getWorker(this);
            this.metrics = fd != null ? fd.getMetrics() : null;
            this.metricHistoricalValues = fd != null ? fd.getMetricHistoricalValues() : null;
            // An ephemeral server is always given poll status OK, whatever its worker reports.
            this.pollStatus = isEphemeral() ? FederatedDataManager.WORKER_STATUS_OK : EDHelper.getStatus(fdw, id);
            this.pollStatusString = FederatedDataManager.decodeWorkerStatus(pollStatus);
            if (metrics != null) {
                this.version = metrics.getVersion();
            }
            computeStatus();
            processMetrics();
            EDHelper.calculateAlerts(this);
        } else {
            // The offline path resets status, poll status and metrics. Historical values and the
            // three maps keep whatever they held before.
            this.status = "OFFLINE";
            this.pollStatus = FederatedDataManager.WORKER_STATUS_NO_WORKER;
            this.pollStatusString = FederatedDataManager.decodeWorkerStatus(pollStatus);
            this.metrics = null;
        }
    }

    public void setPollStatus(int ps) {
        this.pollStatus = ps;
        // Keeps the readable poll status in step with the numeric code.
        this.pollStatusString = FederatedDataManager.decodeWorkerStatus(ps);
    }

    private void computeStatus() {
        // With metrics present, status is set to OK outright. Without metrics, the poll status
        // decides. An offline server keeps its current status.
        if (online) {
            if (metrics == null) {
                checkLastPollStatus();
            } else {
                status = "OK";
            }
        }
    }

    private void processMetrics() {
        if (metrics != null) {
            // pid, licence and activated are copied whenever metrics exist. The maps are only
            // rebuilt while online.
            this.pid = String.valueOf(metrics.getPid());
            this.licence = metrics.getLicense();
            this.activated = String.valueOf(metrics.isActivated());
            if (isOnline()) {
                // Graph values must come before gauge values, because the JDBC gauge reads its
                // maximum from graphValues.
                populateGraphValues();
                populateGaugeValues();
                populateMetrics();
            }

        }
    }

    /**
     * Each step adds one JSON string to serializedMetrics under a fixed key (memory, cpu,
     * requests, jdbc, notifications, queueSize, serverUpTime); each step reads metrics and
     * historical values directly.
     */
    private void populateMetrics() {
        calculateMemoryMetrics();
        calculateCpuMetrics();
        calculateRequestMetrics();
        calculateJDBCMetrics();
        countNotifications();
        serializedMetrics.put("queueSize", String.valueOf(metrics.getQueueSize()));
        calculateUpTime();
    }

    private void calculateJDBCMetrics() {
        Map<String, String> probe = new HashMap<String, String>();
        // Load is the latest sample of the recent finished JDBC request count.
        probe.put("load", Formatter.round(String.valueOf(EDHelper.getLastValue(metricHistoricalValues.getAsMap().get("jdbcRecentFinishedRequestCount")))));
        probe.put("scale", String.valueOf(metrics.getJDBCScalingValue()));
        float runtimeAv = getDBTime();
        // The verdict is written back into the metrics object as a one-element array, which needs
        // metrics to be a MetricsImpl.
        String status = checkStatus(runtimeAv, metrics.getJDBCThresholds());
        ((MetricsImpl) metrics).setJDBCStatuses(new String[]{status});
        probe.put("avg", String.valueOf(runtimeAv));
        // Mean JDBC time is cut to a whole number before scaling. For example, 250.7 ms against a
        // scale of 1000 gives 250/1000, which is a quarter of BAR_MAX.
        probe.put("barVal", calculateBarValue((int) runtimeAv, metrics.getJDBCScalingValue()));
        serializedMetrics.put("jdbc", SerializeJson.serialize(probe));
    }

    private String checkStatus(float value, String thresholds) {
        // Thresholds must be "warn,crit" with at least two integer parts, or parsing throws. With
        // "500,1000", 499 gives OK, 750 gives WARNING, and 1000 gives CRITICAL because the
        // critical check runs last.
        String[] split = thresholds.split(",");
        long warn = Long.parseLong(split[0]);
        long crit = Long.parseLong(split[1]);

        String status = "OK";
        if (value >= warn) {
            status = "WARNING";
        }
        if (value >= crit) {
            status = "CRITICAL";
        }
        return status;
    }

    private String calculateBarValue(int numerator, float denominator) {
        // Only the top is clamped. A zero denominator gives infinity, which is clamped to BAR_MAX,
        // while 0/0 gives NaN, which casts to 0.
        int bar = (int) (((double) numerator / denominator) * EDConstants.BAR_MAX);
        if (bar > EDConstants.BAR_MAX) {
            bar = EDConstants.BAR_MAX;
        }
        return String.valueOf(bar);
    }

    private void calculateUpTime() {
        // Uptime is now minus the server's reported start time; an empty formatted string is shown
        // as "Unknown".
        String upTime = Formatter.formatLongAsUpTimeString(System.currentTimeMillis() - metrics.getServerStartTimeMillis());
        if (upTime.equals("")) {
            upTime = "Unknown";
        }
        serializedMetrics.put("serverUpTime", upTime);
    }

    private void calculateRequestMetrics() {
        Map<String, String> probe = new HashMap<String, String>();
        // Current requests fall back to 0 through getReqCount when metrics are missing.
        probe.put("current", String.valueOf(getReqCount()));
        probe.put("load", Formatter.round(String.valueOf(EDHelper.getLastValue(metricHistoricalValues.getAsMap().get("recentFinishedRequestCount")))));
        float runtimeAv = getReqTime();
        // This assigns the server-wide status field, so the request-time verdict replaces the
        // value computeStatus set just before.
        status = checkStatus(runtimeAv, metrics.getRecentRequestMeanRuntimeMillisThresholds());
        ((MetricsImpl) metrics).setRecentRequestMeanRuntimeMillisStatus(status);
        probe.put("meanRuntime", String.valueOf(runtimeAv));
        probe.put("averageRequestTime", Formatter.round(String.valueOf(metrics.getAverageRequestTimeMillis())));
        probe.put("total", String.valueOf(metrics.getTotalRequestCount()));
        probe.put("slowcount", String.valueOf(getSlowPages()));
        // The bar shows the current request count against its scaling value, not the mean runtime.
        probe.put("barVal", calculateBarValue(metrics.getCurrentRequestCount(), metrics.getCurrentRequestCountScalingValue()));
        serializedMetrics.put("requests", SerializeJson.serialize(probe));
    }

    private void calculateCpuMetrics() {
        Map<String, String> probe = new HashMap<String, String>();
        probe.put("Usage", Formatter.round(String.valueOf(metrics.getProcessCPUUsage())));
        probe.put("SystemUsage", Formatter.round(String.valueOf(metrics.getSystemCPUUsage())));
        // Process CPU percent is mapped onto the bar, so 50.0 gives half of BAR_MAX, and readings
        // over 100 are clamped.
        int bar = (int) ((metrics.getProcessCPUUsage() / 100.0) * EDConstants.BAR_MAX);
        if (bar > EDConstants.BAR_MAX) {
            bar = EDConstants.BAR_MAX;
        }
        probe.put("barVal", String.valueOf(bar));
        serializedMetrics.put("cpu", SerializeJson.serialize(probe));
    }

    private void calculateMemoryMetrics() {
        Map<String, String> probe = new HashMap<String, String>();
        long totalMemory = metrics.getTotalMemory();
        long freeMemory = metrics.getFreeMemory();
        long usedMemory = metrics.getUsedMemory();
        long maxMemory = metrics.getMaxMemory();
        double usedPer = metrics.getUsedMemoryPercentage();
        // Version 4 servers have used memory recomputed as total minus free, and percentage as
        // used over max times PERCENTAGE_MAX. For example, 512 MB total, 128 MB free and 1024 MB
        // max give 384 MB, which is 0.375 of PERCENTAGE_MAX.
        if (isPre5Version()) {
            usedMemory = totalMemory - freeMemory;
            usedPer = ((double) usedMemory / maxMemory) * EDConstants.PERCENTAGE_MAX;
        }
        probe.put("percentage", Formatter.round(String.valueOf(usedPer)));
        // Byte counts become MB by integer division before rounding, so fractions of a MB are
        // dropped.
        probe.put("used", Formatter.round(String.valueOf(usedMemory / 1024 / 1024)));
        probe.put("max", Formatter.round(String.valueOf(maxMemory / 1024 / 1024)));
        probe.put("allocated", Formatter.round(String.valueOf(totalMemory / 1024 / 1024)));
        probe.put("free", Formatter.round(String.valueOf(freeMemory / 1024 / 1024)));
        // The bar always uses used over max, whatever the version.
        int bar = (int) (((double) usedMemory / maxMemory) * EDConstants.BAR_MAX);
        if (bar > EDConstants.BAR_MAX) {
            bar = EDConstants.BAR_MAX;
        }
        probe.put("barVal", String.valueOf(bar));
        serializedMetrics.put("memory", SerializeJson.serialize(probe));
    }

    private void countNotifications() {
        // Unread is total minus seen; both are 0 when metrics or the notification array are
        // missing.
        int total = getNotificationCount();
        int unread = getUnreadNotifications();
        Map<String, Integer> notificationMetrics = new HashMap<String, Integer>();
        notificationMetrics.put("total", total);
        notificationMetrics.put("unread", unread);
        serializedMetrics.put("notifications", SerializeJson.serialize(notificationMetrics));
    }

    private void populateGraphValues() {
        // Without history the previous graphValues are kept unchanged.
        if (metricHistoricalValues == null) {
            return;
        }
        graphValues = metricHistoricalValues.getAsMapForED(metrics, isPre5Version());
    }

    @Override
    public boolean isPre5Version() {
        if (version != null) {
            Matcher matcher = VERSION_REGEX.matcher(version);
            if (matcher.matches()) {
                int instanceMajor = Integer.parseInt(matcher.group(1));
                // Only major version 4 counts, so "3.9.0", a null version and a string that does
                // not match all return false.
                if (instanceMajor == 4) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private void populateGaugeValues() {
        if (metricHistoricalValues == null) {
            return;
        }
        Map<String, String> values = metricHistoricalValues.getAsMap();
        gaugeValues = new HashMap<String, Object>();
        // One gauge map is reused for every gauge. Each one is serialized straight after its puts,
        // so every entry keeps its own angle and label.
        Map<String, Object> gauge = new HashMap<String, Object>();
        double used, max;
        used = EDHelper.getLastValue(values.get("runningRequestCount"));
        // On version 4 the sources of ReqActivity and ReqCount are swapped, between the running
        // request count and the recent finished count.
        if (isPre5Version()) {
            used = EDHelper.getLastValue(values.get("recentFinishedRequestCount"));
        }
        max = metrics.getCurrentRequestCountScalingValue();
        gauge.put("angle", getAngleFor(used, max));
        gauge.put("label", Formatter.round(String.valueOf(used)));
        gaugeValues.put("ReqActivity", SerializeJson.serialize(gauge));

        used = EDHelper.getLastValue(values.get("runningRequestMean"));
        // The scaling value is cast to long, so any fraction is dropped before the angle is
        // computed.
        max = (long) metrics.getRecentRequestMeanRuntimeMillisScalingValue();
        gauge.put("angle", getAngleFor(used, max));
        gauge.put("label", Formatter.round(used) + " ms");
        gaugeValues.put("AvgReqTime", SerializeJson.serialize(gauge));

        used = EDHelper.getLastValue(values.get("recentFinishedRequestCount"));
        if (isPre5Version()) {
            used = EDHelper.getLastValue(values.get("runningRequestCount"));
        }
        max = metrics.getCurrentRequestCountScalingValue();
        gauge.put("angle", getAngleFor(used, max));
        gauge.put("label", Formatter.round(used));
        gaugeValues.put("ReqCount", SerializeJson.serialize(gauge));

        used = EDHelper.getLastValue(values.get("jdbcRunningRequestCount"));
        // Needs graphValues to hold a "jdbc_activity" map. A missing "max" gives 0, so a nonzero
        // reading is clamped to ANGLE_MAX and a zero reading gives angle 0.
        Map map = (Map) graphValues.get("jdbc_activity");
        String jdbcMax = (String) map.get("max");
        max = jdbcMax == null ? 0 : Double.valueOf(jdbcMax);
        gauge.put("angle", getAngleFor(used, max));
        gauge.put("label", Formatter.round(used));
        gaugeValues.put("JDBCActivity", SerializeJson.serialize(gauge));

        used = EDHelper.getLastValue(values.get("jdbcRunningRequestMean"));
        max = metrics.getJDBCScalingValue();
        gauge.put("angle", getAngleFor(used, max));
        gauge.put("label", Formatter.round(used) + " ms");
        gaugeValues.put("JDBCTime", SerializeJson.serialize(gauge));

        // The MemoryFree gauge shows the used percentage and used MB; version 4 applies the same
        // total-minus-free recalculation as calculateMemoryMetrics.
        used = metrics.getUsedMemoryPercentage();
        String label = Formatter.round(String.valueOf(metrics.getUsedMemory() / 1024 / 1024)) + " MB";
        if (isPre5Version()) {
            long usedMemory = metrics.getTotalMemory() - metrics.getFreeMemory();
            used = ((double) usedMemory / metrics.getMaxMemory()) * EDConstants.PERCENTAGE_MAX;
            label = Formatter.round(String.valueOf(usedMemory / 1024 / 1024)) + " MB";
        }
        max = EDConstants.PERCENTAGE_MAX;
        gauge.put("angle", getAngleFor(used, max));
        gauge.put("label", label);
        gaugeValues.put("MemoryFree", SerializeJson.serialize(gauge));

        // CPU is rounded to a whole percent before the angle and label are built.
        used = Math.round(metrics.getProcessCPUUsage());
        max = EDConstants.PERCENTAGE_MAX;
        gauge.put("angle", getAngleFor(used, max));
        gauge.put("label", Formatter.round(used) + " %");
        gaugeValues.put("CPUUsage", SerializeJson.serialize(gauge));
    }

    private Map<String, Object> getCrashProtectionValues() {
        Map<String, Object> crashProtection = new HashMap<String, Object>();
        // Returns an empty map without metrics; otherwise each entry is "fired in status
        // period/total fired" for one protection metric.
        if (metrics == null) {
            return crashProtection;
        }
        crashProtection.put("requestQuality", metrics.getRequestQuantityCrashProtectionMetric().getFiringCountsForStatusPeriod() + "/" + metrics.getRequestQuantityCrashProtectionMetric().getFiringCount());
        crashProtection.put("runtimeTimeout", metrics.getRuntimeTimeoutCrashProtectionMetric().getFiringCountsForStatusPeriod() + "/" + metrics.getRuntimeTimeoutCrashProtectionMetric().getFiringCount());
        crashProtection.put("lowMemory", metrics.getLowMemoryCrashProtectionMetric().getFiringCountsForStatusPeriod() + "/" + metrics.getLowMemoryCrashProtectionMetric().getFiringCount());
        return crashProtection;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getFruid() {
        return fruid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setOnlineStatus(boolean status) {
        this.online = status;
    }

    @Override
    public void setEphemeral(boolean ephemeral) {
        this.ephemeral = ephemeral;
    }

    @Override
    public boolean isEphemeral() {
        return ephemeral;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public String getScript() {
        return script;
    }

    public void setStatus(String status) {
        // Only a worse status is accepted, so a later OK cannot clear a WARNING set earlier.
        if (Metrics.isWorse(this.status, status)) {
            this.status = status;
        }
    }

    @Override
    public Metrics getMetrics() {
        return metrics;
    }

    public void setAlertingMetrics(Map<String, String> alertingMetrics) {
        this.alertingStatus = alertingMetrics;
    }

    public MetricHistoricalValues getMetricHistoricalValues() {
        return metricHistoricalValues;
    }

    public void checkLastPollStatus() {
        // An instantiated or stopped worker is not an error: if the current status is worse than
        // OK it becomes OK. Any poll code besides OK, INSTANTIATED and STOPPED forces CRITICAL
        // with source "pollStatus", while OK leaves the status untouched.
        if ((pollStatus == FederatedDataManager.WORKER_STATUS_INSTANTIATED || pollStatus == FederatedDataManager.WORKER_STATUS_STOPPED) && Metrics.isWorse(status, "OK")) {
            status = "OK";
        }
        if (pollStatus != FederatedDataManager.WORKER_STATUS_OK && pollStatus != FederatedDataManager.WORKER_STATUS_INSTANTIATED && pollStatus != FederatedDataManager.WORKER_STATUS_STOPPED) {
            status = "CRITICAL";
            this.statusSourceMetric = "pollStatus";
        }
    }

    public void checkServerStatus(String metricName, String metricStatus) {
        // Moves to the metric's status only if it is worse, and records which metric caused it.
        if (Metrics.isWorse(status, metricStatus)) {
            status = metricStatus;
            this.statusSourceMetric = metricName;
        }
    }

    public int getAngleFor(double used, double max) {
        // For example, used 30 and max 120 give a quarter of ANGLE_MAX. Only the top is clamped,
        // so a negative reading gives a negative angle.
        int value = (int) ((used / max) * EDConstants.ANGLE_MAX);
        return value > EDConstants.ANGLE_MAX ? EDConstants.ANGLE_MAX : value;
    }

    public int getReqCount() {
        if (metrics == null) {
            return 0;
        }
        return metrics.getCurrentRequestCount();
    }

    public int getSlowPages() {
        if (metrics == null) {
            return 0;
        }
        return metrics.getRecentSlowPages();
    }

    public List<INotification> getNotifications() {
        // A missing array gives a new empty list; otherwise the list is a fixed-size view over the
        // metrics array.
        if (metrics == null || metrics.getNotifications() == null) {
            return new ArrayList<INotification>();
        }
        return Arrays.asList(metrics.getNotifications());
    }

    public int getNotificationCount() {
        if (metrics == null) {
            return 0;
        }
        INotification[] notifications = metrics.getNotifications();
        if (notifications == null) {
            return 0;
        }
        return notifications.length;
    }

    public Map<String, String> getAlerts() {
        return this.alertingStatus;
    }

    public String getStatus() {
        return this.status;
    }

    public float getTotalRequestTime() {
        if (metrics == null) {
            return 0;
        }
        return metrics.getAverageRequestTimeMillis();
    }

    public float getReqTime() {
        // Latest sample of the running request mean, or 0 without history.
        if (metricHistoricalValues == null) {
            return 0;
        }
        return EDHelper.getLastValue(metricHistoricalValues.getAsMap().get("runningRequestMean"));
    }

    public float getDBTime() {
        if (metricHistoricalValues == null) {
            return 0;
        }
        return EDHelper.getLastValue(metricHistoricalValues.getAsMap().get("jdbcRunningRequestMean"));
    }

    public float getUsedMemory() {
        if (metrics == null) {
            return 0;
        }
        // Version 4 derives used memory as total minus free, the same as the memory card and gauge
        // do.
        if (isPre5Version()) {
            return (metrics.getTotalMemory() - metrics.getFreeMemory());
        }
        return metrics.getUsedMemory();
    }

    public float getMaxMemory() {
        if (metrics == null) {
            return 0;
        }
        return metrics.getMaxMemory();
    }

    public int getUnreadNotifications() {
        if (metrics == null) {
            return 0;
        }
        INotification[] notifications = metrics.getNotifications();
        if (notifications == null) {
            return 0;
        }
        int count = 0;
        for (INotification notification : notifications) {
            if (notification.isSeen()) {
                count++;
            }
        }
        return notifications.length - count;
    }

    @Override
    public String saveString() {
        // Joins id, name, url, online and the stored password with commas, in that order; fruid,
        // script and groups are not included.
        return id + "," + name + "," + url + "," + online + "," + password;
    }

    @Override
    public int getCount() {
        return countId;
    }

    public Object getSerializedObject() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("name", name);
        map.put("hostname", hostname);
        map.put("ip", ip);
        map.put("version", version);
        map.put("url", url);
        map.put("online", online);
        map.put("script", script);
        map.put("pid", pid);
        map.put("activated", activated);
        map.put("licence", licence);
        map.put("createdAt", createdAt);
        map.put("pollStatusString", pollStatusString);
        // Alerts are recalculated on every call while online, before the connection check and
        // serialization read alertingStatus.
        if (isOnline()) {
            EDHelper.calculateAlerts(this);
        }

        // A CRITICAL status caused by a failing poll adds "connection"="failed" to alertingStatus
        // itself, so the entry remains until clearAlerting or setAlertingMetrics.
        if (status.equalsIgnoreCase("CRITICAL") && pollStatus == FederatedDataManager.WORKER_STATUS_FAILING && "pollStatus".equals(statusSourceMetric)) {
            this.alertingStatus.put("connection", "failed");
        }
        map.put("status", status);
        map.put("crashProtection", SerializeJson.serialize(getCrashProtectionValues()));
        map.put("alertingStatus", SerializeJson.serialize(alertingStatus));
        map.put("statusSourceMetric", statusSourceMetric);
        map.put("graphValues", SerializeJson.serialize(graphValues));
        map.put("gaugeValues", SerializeJson.serialize(gaugeValues));
        map.put("serializedMetrics", SerializeJson.serialize(serializedMetrics));
        map.put("ephemeral", isEphemeral());
        return SerializeJson.serialize(map);
    }

    public void clearAlerting() {
        // Replaces the map rather than clearing it, so a map passed to setAlertingMetrics earlier
        // or returned by getAlerts is left unchanged.
        this.alertingStatus = new HashMap<String, String>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Server)) {
            return false;
        }
        Server server = (Server) o;
        // Equality rests on id alone, matching hashCode, so two servers with the same id but
        // different names or urls are equal.
        return id == server.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /*-------------------------------------------------------------------------------------------*\
     *  Setters
    \*-------------------------------------------------------------------------------------------*/

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPassword(String password) {
        // Stores the result of Encoder.md5, not the given text; setPasswordHash stores its
        // argument as is, and getPassword and saveString return the stored form.
        this.password = Encoder.md5(password);
    }

    @Override
    public void setPasswordHash(String password) {
        this.password = password;
    }

    public void setScript(String script) {
        this.script = script;
    }

    @Override
    public void setEmbeddedFederatedData(FederatedData data) {
        this.embeddedData = data;
        // Reruns init, so status, metrics and maps are refreshed from the federated data manager.
        init();
    }

    @Override
    public FederatedData getEmbeddedFederatedData() {
        return embeddedData;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
