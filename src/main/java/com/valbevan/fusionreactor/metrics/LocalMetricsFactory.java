/*
 * Builds a one-off snapshot of server health for the local process. It looks up OSGi services
 * (transit, metro, license, configuration, request queue), reads named metro series, live
 * transactions, heap figures and configuration, and copies the results into a new MetricsImpl.
 * Several figures come with a status string, found by comparing the value to an "ok2w,w2c" pair of
 * configured thresholds. Every generate method goes through the synchronized generateInternal. The
 * lazily created singleton holds a Sigar handle that is used only to look up the process id.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.TransactionAggregate;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.helpers.NotificationHelper;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hyperic.sigar.Sigar;

import static java.util.concurrent.TimeUnit.MINUTES;

public class LocalMetricsFactory extends MetricsFactory {

    /**
     * Stays null if constructing Sigar threw anything, including an Error; getPid then just
     * returns FusionReactor.PID.
     */
    private Object sigar = null;
    private static MetricsFactory singleton = null;

    private LocalMetricsFactory() {
        try {
            sigar = new Sigar();
        } catch (Throwable t) {
            sigar = null;
        }
    }

    public static MetricsFactory getInstance() {
        // Created on the first call and reused after that.
        return singleton == null ? singleton = new LocalMetricsFactory() : singleton;
    }

    @Override
    public Metrics generate(boolean cacheSerializedForm) {
        return generateInternal(cacheSerializedForm, 1);
    }

    @Override
    public MetricPackage generateWithHistory(boolean cacheSerializedForm) {
        // Pairs a fresh snapshot with a new, empty MetricHistoricalValues.
        return new MetricPackage(generateInternal(cacheSerializedForm, 1), new MetricHistoricalValues());
    }

    @Override
    public synchronized Metrics generate(boolean preCacheSerializedForm, int immediateHistoryValue) throws NoSuchMethodException, MetricsGenerationException {
        return generateInternal(preCacheSerializedForm, immediateHistoryValue);
    }

    private synchronized Metrics generateInternal(boolean cacheSerializedForm, int historyValueSeconds) {
        MetricsImpl metrics = new MetricsImpl(0);

        metrics.setPid(getPid());
        metrics.setVersion(FusionReactor.getVersionString());

        ITransit transit = OsgiServiceFinder.find(ITransit.class);
        IMetroService metroService = OsgiServiceFinder.find(IMetroService.class);

        IMetro metro = null;
        if (metroService != null) {
            metro = metroService.service();
        }

        metrics.setServerStartTimeMillis(FusionReactor.getStartedAt());
        metrics.setCurrentRequestCountScalingValue(FusionReactor.configuration.getIntValue("metric.running_requests.scaling"));

        if (metro != null) {

            Series series;

            TransactionAggregate metricSeries = null;
            series = metro.getSeries("/transit/txntracker/WebRequest/history");
            // Only a TransactionSeries supplies the history aggregate; any other series type, or
            // none, gives a total request count of 0.
            if (series != null && series instanceof TransactionSeries) {
                metricSeries = ((TransactionSeries) series).getMetrics();
            }
            metrics.setTotalRequestCount(metricSeries == null ? 0 : metricSeries.getCountInhibitMetrics());

            float avgRuntime;
            series = metro.getSeries("/transit/txntracker/WebRequest/active/activity");
            if (series != null) {
                AggregatePackage currentAggregate = series.getCurrentAggregate();
                metrics.setRecentRequestMeanRuntimeMillisSamples(currentAggregate.getCount());
                // Averages the activity series values from the last 60000 ms.
                avgRuntime = getCurrentAverage(((NumericSeries) series), MINUTES.toMillis(1));
            } else {
                avgRuntime = 0;
                metrics.setRecentRequestMeanRuntimeMillisSamples(0);
            }

            // Starts as an empty list so the loop below runs zero times when transit is absent.
            List<BaseTransaction> query = new ArrayList<>();
            if (transit != null) {
                query = transit.query("WebRequest", (short) 5);
            }

            long count = 0;
            double sum = 0;
            // The average starts from the history aggregate and then adds the live transactions.
            // For example, a history count of 10 with sum 5000, plus running durations 300 and
            // 700, gives 6000 / 12 = 500 ms.
            if (metricSeries != null) {
                count = metricSeries.getCount();
                sum = metricSeries.getSum();
            }

            int notQueuedRunnignCount = 0;
            for (BaseTransaction transaction : query) {
                // Transactions with inhibited extended metrics or NASCENT status are left out of
                // both the average and the running count.
                if (!transaction._getInhibitExtendedMetrics() && !transaction.getStatus().equals(ETransactionStatus.NASCENT)) {
                    sum = sum + transaction.getDuration();
                    count++;
                    notQueuedRunnignCount++;
                }
            }
            metrics.setCurrentRequestCount(notQueuedRunnignCount);

            // A count of 0 gives an average of 0 rather than dividing by zero.
            metrics.setAverageRequestTimeMillis(count == 0 ? 0 : (float) (sum / count));
            metrics.setRecentRequestMeanRuntimeMillis(avgRuntime);
        } else {
            // Without metro, the current, total and average request figures are all reported as
            // zero.
            metrics.setCurrentRequestCount(0);
            metrics.setTotalRequestCount(0L);
            metrics.setAverageRequestTimeMillis(0f);
        }

        metrics.setRecentRequestMeanRuntimeMillisScalingValue(Float.parseFloat(FusionReactor.configuration.getStringValue("metric.recent_request_mean_runtime_millis.scaling")));
        int mrtm_ok2w = FusionReactor.configuration.getIntValue("metric.recent_request_mean_runtime_millis.statusthreshold.ok2w", 4000);
        int mrtm_w2c = FusionReactor.configuration.getIntValue("metric.recent_request_mean_runtime_millis.statusthreshold.w2c", 8000);
        // Stored as "ok2w,w2c" (default "4000,8000") so generateStatus can split it; a mean of
        // 5000 gives WARNING and 9000 gives CRITICAL.
        metrics.setRecentRequestMeanRuntimeMillisThresholds(mrtm_ok2w + "," + mrtm_w2c);
        metrics.setRecentRequestMeanRuntimeMillisStatus(this.generateStatus(metrics.getRecentRequestMeanRuntimeMillis(), metrics.getRecentRequestMeanRuntimeMillisThresholds()));

        // heap size
        HeapCollector hc = new HeapCollector();
        String status = "OK";
        int mem_ok2w = FusionReactor.configuration.getIntValue("metric.memoryprobe.freemem.statusthreshold.ok2w", 70);
        int mem_w2c = FusionReactor.configuration.getIntValue("metric.memoryprobe.freemem.statusthreshold.w2c", 90);
        // The two checks are independent and the second overrides the first: with the defaults 70
        // and 90, 75% used gives WARNING and 95% gives CRITICAL.
        if (hc.getUsedPercentageDisplay() >= mem_ok2w) {
            status = "WARNING";
        }
        if (hc.getUsedPercentageDisplay() >= mem_w2c) {
            status = "CRITICAL";
        }
        metrics.setMemory(hc.getMaxBytes(), hc.getFreeBytes(), hc.getAllocatedBytes(), System.currentTimeMillis(), mem_ok2w + "," + mem_w2c, status);

        // slow pages
        metrics.setRecentSlowPages(FusionReactor.getNumberOfLongRunningRequests(FusionReactor.configuration.getIntValue("metrics.slow_threshold") * 1000));
        int rsp_ok2w = FusionReactor.configuration.getIntValue("metric.recent_slow_pages.statusthreshold.ok2w");
        int rsp_w2c = FusionReactor.configuration.getIntValue("metric.recent_slow_pages.statusthreshold.w2c");
        metrics.setRecentSlowPagesThresholds(rsp_ok2w + "," + rsp_w2c);
        metrics.setRecentSlowPagesStatus(this.generateStatus(metrics.getRecentSlowPages(), metrics.getRecentSlowPagesThresholds()));

        metrics.setResultCodeCounts(new HashMap<>());

        ILicense licensing = OsgiServiceFinder.find(ILicense.class);
        metrics.setLicense(licensing.getLicenseName());
        metrics.setActivation(licensing.getState() == LicenseState.ACTIVE);
        long expiry = licensing.getLeaseExpiry();
        metrics.setActivationExpiryTime(expiry);

        IConfiguration config = OsgiServiceFinder.find(IConfiguration.class);
        // These two thresholds are shared by all four crash-protection metrics built below.
        int cpok2w = config.getIntValue("metric.crashprotection.statusthreshold.ok2w");
        int cpw2c = config.getIntValue("metric.crashprotection.statusthreshold.w2c");

        if (metro == null) {
            // Without metro, a single zeroed metric object is shared by all four protection types.
            CrashProtectionMetric metric = new JsonCrashProtectionMetric(0, 0L);
            metrics.setRequestQuantityCrashProtectionMetric(metric);
            metrics.setRuntimeTimeoutCrashProtectionMetric(metric);
            metrics.setLowMemoryCrashProtectionMetric(metric);
            metrics.setCPUUsageCrashProtectionMetric(metric);
        } else {
            Series<?> series;
            CrashProtectionMetric metric;

            series = metro.getSeries("/com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtection/Rejection");

            metric = new JsonCrashProtectionMetric(series, cpok2w, cpw2c);
            metrics.setRequestQuantityCrashProtectionMetric(metric);

            series = metro.getSeries("/com/valbevan/fusionreactor/apm/Guard/Counter/RequestTimeoutProtection");
            metric = new JsonCrashProtectionMetric(series, cpok2w, cpw2c);
            metrics.setRuntimeTimeoutCrashProtectionMetric(metric);

            series = metro.getSeries("/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/Rejection");
            metric = new JsonCrashProtectionMetric(series, cpok2w, cpw2c);
            metrics.setLowMemoryCrashProtectionMetric(metric);

            series = metro.getSeries("/com/valbevan/fusionreactor/apm/Guard/Counter/CPUProtection/Rejection");
            metric = new JsonCrashProtectionMetric(series, cpok2w, cpw2c);
            metrics.setCPUUsageCrashProtectionMetric(metric);
        }

        metrics.setSourceSystemId(FusionReactor.configuration.getStringValue("name"));

        // Processor Load
        if (metro != null) {

            Series cpuInstance = metro.getSeries("/com/valbevan/fusionreactor/apm/cpu/all/instance");
            if (cpuInstance != null) {
                List cpuMetrics = cpuInstance.getDiscreteValues(1);
                if (cpuMetrics.size() != 0) {
                    Metric instanceMetric = (Metric) cpuMetrics.get(0);
                    cpuInstance = metro.getSeries("/com/valbevan/fusionreactor/apm/cpu/all/instance");
                    cpuMetrics = cpuInstance.getDiscreteValues(1);
                    // The system CPU figure is the total series value minus the instance value: a
                    // total of 60 and an instance of 25 gives 35.
                    float system = ((NumericMetric) metro.getSeries("/com/valbevan/fusionreactor/apm/cpu/all/total").getDiscreteValues(1).get(0)).getValue().floatValue() -
                                   ((NumericMetric) cpuMetrics.get(0)).getValue().floatValue();

                    metrics.setCPU(
                            instanceMetric.getTimestamp(),
                            0L,
                            Float.valueOf(instanceMetric.getValue().toString()),
                            system
                    );
                } else {
                    // An empty instance series, a missing series and a missing metro all report
                    // zeroed CPU figures.
                    metrics.setCPU(
                            0L,
                            0L,
                            0.0f,
                            0.0f
                    );
                }
            } else {
                metrics.setCPU(
                        0L,
                        0L,
                        0.0f,
                        0.0f
                );
            }
        } else {
            metrics.setCPU(
                    0L,
                    0L,
                    0.0f,
                    0.0f
            );
        }

        // JDBC metrics
        int jdbc_ok2w = FusionReactor.configuration.getIntValue("metric.jdbc.statusthreshold.ok2w");
        int jdbc_w2c = FusionReactor.configuration.getIntValue("metric.jdbc.statusthreshold.w2c");
        metrics.setJDBCThresholds(jdbc_ok2w + "," + jdbc_w2c);
        // Only one averaging period, 0, is reported, with a single matching status entry.
        metrics.setJDBCStatusPeriod(0);
        metrics.setJDBCScalingValue(FusionReactor.configuration.getLongValue("metric.jdbc.scaling"));
        if (metro != null) {
            Series<?> series = metro.getSeries("/transit/txntracker/JDBCRequest/active/activity");
            metrics.setJDBCAveragingAvailablePeriods(new int[]{0});
            metrics.setJDBCStatuses(new String[]{"OK"});
            if (series == null) {
                metrics.setJDBCLoad(0);
                metrics.setJDBCAveragingValues(new int[]{0});
            } else {
                AggregatePackage currentAggregate = series.getCurrentAggregate();

                // The load is the current aggregate count, and the averaging value is its mean
                // truncated to an int.
                metrics.setJDBCLoad((int) currentAggregate.getCount());
                metrics.setJDBCAveragingValues(new int[]{(int) currentAggregate.getMean()});
            }
        } else {
            metrics.setJDBCAveragingAvailablePeriods(new int[]{0});
            metrics.setJDBCLoad(0);
            metrics.setJDBCAveragingValues(new int[]{0});
            // An "Error" status marks that metro was unavailable, in contrast to "OK" when it is
            // present.
            metrics.setJDBCStatuses(new String[]{"Error"});
        }

        // Defaults to 0 and is replaced only when the activity series has a latest value; that
        // value is parsed from its string form.
        metrics.setRequestLoad(0);
        if (metro != null) {
            Series<?> history = metro.getSeries("/transit/txntracker/WebRequest/active/activity");
            if (history != null) {
                List<? extends Metric<?>> metricsList = history.getDiscreteValues(1);
                if (metricsList != null && metricsList.size() != 0) {
                    metrics.setRequestLoad(Integer.valueOf(metricsList.get(0).getValue().toString()));
                }
            }
        }


        IFRRequestQueue queue = OsgiServiceFinder.find(IFRRequestQueue.class);
        // A missing queue service is reported as a queue size of 0.
        metrics.setQueueSize(queue == null ? 0L : queue.getSize());

        metrics.setNotifications(NotificationHelper.getNotificationManager().getNotifications());

        // cache serialized form
        if (cacheSerializedForm)
            metrics.cacheSerializedFormNow(false);

        return metrics;
    }

    /**
     * Attempt to fetch the PID using Sigar
     *
     * @return PID or -1 (should always return proper pid but if all else fails)
     */
    private long getPid() {
        // Sigar is asked only while FusionReactor.PID is still -1; a failed lookup leaves -1, so
        // the next call tries again.
        if (sigar != null && FusionReactor.PID == -1L) {
            try {
                FusionReactor.PID = ((Sigar) sigar).getPid();
            } catch (Throwable t) {
            }
        }
        return FusionReactor.PID;
    }

    /**
     * Returns the average value of the series for the last period passed.
     *
     * @param forLast The period to work out for
     * @return The average for the period
     */
    private long getCurrentAverage(NumericSeries series, long forLast) {
        // The series is read from a start time of now minus forLast.
        List<Metric<? extends Number>> metrics = series.getDiscreteValues(System.currentTimeMillis() - forLast);

        float sum = 0f;
        long count = 0;
        for (Metric<? extends Number> metric : metrics) {
            sum += metric.getValue().floatValue();
            count++;
        }

        if (count == 0)
            return 0;

        // The float mean is truncated toward zero: values 100 and 101 give 100.5, which is
        // returned as 100. An empty window returns 0.
        return ((long) (sum / count));
    }

    /**
     * Return the status based on a given average response time and the thresholds
     *
     * @param artm       The average response time
     * @param thresholds The threshold values for levels
     * @return The string status (OK, WARNING, CRITICAL)
     */
    private String generateStatus(float artm, String thresholds) {
        // Expects two numeric parts separated by a comma. A value equal to a threshold moves up a
        // level: with "4000,8000", 4000 gives WARNING and 8000 gives CRITICAL.
        String[] values = thresholds.split(",");
        float normalToWarning = Float.parseFloat(values[0]);
        float warningToCritical = Float.parseFloat(values[1]);
        String returnStatus;
        if (artm < normalToWarning) {
            returnStatus = "OK";
        } else if (artm < warningToCritical) {
            returnStatus = "WARNING";
        } else {
            returnStatus = "CRITICAL";
        }

        return returnStatus;
    }
}
