package com.valbevan.fusionreactor.core.api;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.api.metrics.TransactionMetric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.api.IFusionRequestSurrogate;
import com.valbevan.fusionreactor.api.ILicenseState;
import com.valbevan.fusionreactor.api.IProbiCallback;
import com.valbevan.fusionreactor.api.ISignalState;
import com.valbevan.fusionreactor.api.ITransactionSurrogate;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.ConfigurationInvalidExceptionSurrogate;
import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.event.osgi.handlers.VMOptions;
import com.valbevan.fusionreactor.eventosgi.impl.OSGIHelper;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;
import com.valbevan.fusionreactor.guard.api_extra.IFusionReactorGuard;
import com.valbevan.fusionreactor.helpers.NotificationHelper;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.metrics.LocalMetricsFactory;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.metrics.MetricsGenerationException;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;
import com.valbevan.fusionreactor.plugin.observability.api.common.ISignalStateProvider;
import com.valbevan.fusionreactor.service.FusionReactorService;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Implementation of FRAPI class. The methods of this class are highly dependent on whether
 * the Metro, Transit and FR-Guard methods are present. They are found through OSGi if required.
 * Note that the OSGi service finding mechanism is lazy to avoid having to ensure all FRAPI
 * implementation dependencies start before FRAPI's activator.
 */
public class FRAPIImpl extends FRAPI {

    /**
     * The log filename that FRAPI will write to.
     */
    public static final String FRAPI_LOG_SOURCE = "frapi";

    /**
     * The configuration key for the maximum frapi log file size
     */
    public static final String CK_FRAPI_LOG_SIZE = "frapi.logfile.size";

    /**
     * The number of frapi log files to keep
     */
    public static final String CK_FRAPI_LOG_COUNT = "frapi.logfile.count";

    /**
     * Used as a marker to indicate not to process this operation
     */
    private static final String FR_FRAPI_ALREADY_PROCESSED = "/_FR/FRAPI/KILL/PROCESSED";

    /**
     * The flavor of web request transactions
     */
    public static final String FR_REQUEST_FLAVOR = "WebRequest";

    /**
     * Locks the synchronized kill method on
     */
    private static Object killLock = new Object();

    /**
     * Lock for unique ID counter for notifications
     */
    private static Map notifications = new HashMap();

    /**
     * Unquie ID counter for notifications
     */
    private static long nextNotificationId = 0;

    /**
     * The bundle context
     */
    private BundleContext context;

    /**
     * Initializes an Instrumentation Provider
     *
     * @param context the bundle context
     */
    private static void initInstrumentationProvider(BundleContext context) {
        // The lookup runs once per class load, not once per instance, because both the provider
        // and the flag are static. The flag is set in finally, so a failed lookup is never
        // retried. Any exception, such as no service being registered, leaves the provider null.
        if (!instrumentationProviderInitalised) {
            try {
                ServiceReference sr = context.getServiceReference(IInstrumentationProvider.class.getName());
                instrumentationProvider = (IInstrumentationProvider) context.getService(sr);
            } catch (Exception e) {
                // no instrumentation
            } finally {
                instrumentationProviderInitalised = true;
            }
        }
    }

    /**
     * Constructor
     *
     * @param context the bundle context
     */
    public FRAPIImpl(BundleContext context) {
        this.context = context;
        // Instrumentation is resolved eagerly here. The other services (Transit, Metro, guard,
        // configuration) are looked up lazily on first use.
        initInstrumentationProvider(context);
    }

    /**
     * Appends this string to the active page/service's artifacts
     */
    public void trace(String s) {
        trace((Object) s);
    }

    /**
     * Appends the object to the active page/service's artifacts
     */
    public void trace(Object obj) {
        ITransit transit = findTransit();
        if (transit != null) {
            BaseTransaction txn = transit.getActiveMasterTransaction();
            if (txn != null) {
                trace(obj, txn);
            } else {
                FusionReactorService.log("WARNING: Trace failed; this thread's master transaction could not be found.");
            }
        } else {
            FusionReactorService.log("WARNING: Trace failed; no Transit service is available.");
        }
    }

    /**
     * Appends the object to the artifacts of the given Transaction
     *
     * @param obj the object to be printed
     * @param txn the transaction
     */
    private void trace(Object obj, BaseTransaction txn) {
        Context traces = txn.getContext("FusionRequest.Traces");
        if (traces == null) {
            traces = new Context("FusionRequest.Traces", "Traces");
            txn.addContext(traces);
        }

        traces.getPayload().put(new UnequalDate(), obj);
    }

    /**
     * Returns whether FusionReactor has started; false if its core class cannot be loaded.
     */
    public boolean isFusionReactorRunning() {
        try {
            // Loading the class by name first turns its absence into a catchable
            // ClassNotFoundException. Without this, touching FusionReactor.started directly would
            // fail with a linkage error instead of returning false.
            Class.forName("com.valbevan.fusionreactor.core.FusionReactor");
            return FusionReactor.started;
        } catch (ClassNotFoundException cnfe) {
            return false;
        }
    }

    /**
     * Sets the timeout for the current thread's master transaction.
     *
     * @param seconds the timeout in seconds
     */
    public void setPageTimeout(int seconds) {
        ITransit transit = findTransit();
        if (transit != null) {
            BaseTransaction txn = transit.getActiveMasterTransaction();
            if (txn == null)
                return;
            // The timeout is stored in milliseconds; for example, 30 seconds becomes 30000. If
            // there is no transit service or no master transaction, nothing happens.
            txn.setPropertyUnsafe("/_Guard/APITimout", new Long(seconds * 1000));
        }
    }

    /**
     * Retrieves a list of Fusion Requests currently running through this service. If there are no
     * running requests, a 0-length array is returned.
     *
     * @return an array of all request surrogates
     */
    public IFusionRequestSurrogate[] getRunningRequests() {
        ITransit transit = findTransit();
        if (transit == null) {
            return null;
        }
        // Returns null, not an empty array, when no transit service is available. A transaction
        // whose surrogate cannot be built is skipped after printing the stack trace, so the array
        // can be shorter than the query result.
        List<BaseTransaction> results = transit.query(FR_REQUEST_FLAVOR, (short) 5, null, null);
        List<IFusionRequestSurrogate> surrogates = new ArrayList<IFusionRequestSurrogate>(results.size());
        Iterator<BaseTransaction> itx = results.iterator();
        while (itx.hasNext()) {
            BaseTransaction txn = itx.next();
            try {
                surrogates.add(new FusionRequestSurrogate(txn, transit));
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return surrogates.toArray(new IFusionRequestSurrogate[surrogates.size()]);
    }

    /**
     * Retrieves a list of all transactions currently running through this service. If there are no
     * running transactions, a 0-length array is returned.
     *
     * @return an array of all transaction surrogates
     */
    public ITransactionSurrogate[] getRunningTransactions() {
        ITransit transit = findTransit();
        if (transit == null) {
            return null;
        }
        // Passing null as the flavor queries every flavor, not just web requests.
        List<BaseTransaction> results = transit.query(null, (short) 5, null, null);
        List<ITransactionSurrogate> surrogates = new ArrayList<ITransactionSurrogate>(results.size());
        Iterator<BaseTransaction> itx = results.iterator();
        while (itx.hasNext()) {
            BaseTransaction txn = itx.next();
            try {
                surrogates.add(new TransactionSurrogate(txn));
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return surrogates.toArray(new ITransactionSurrogate[surrogates.size()]);
    }

    /**
     * Retrieves a list of all recent Fusion Requests that have run through this service. If there are
     * no running requests, a 0-length array is returned.
     *
     * @return an array of all request surrogates
     */
    public IFusionRequestSurrogate[] getRecentRequests() {
        ITransit transit = findTransit();
        if (transit == null) {
            return null;
        }
        // Same null and skip rules as getRunningRequests, but with the query type used for recent
        // items.
        List<BaseTransaction> query = transit.query(FR_REQUEST_FLAVOR, (short) 6, null, null);
        List<IFusionRequestSurrogate> surrogates = new ArrayList<IFusionRequestSurrogate>();
        Iterator<BaseTransaction> itx = query.iterator();
        while (itx.hasNext()) {
            BaseTransaction t = itx.next();
            try {
                surrogates.add(new FusionRequestSurrogate(t, transit));
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return surrogates.toArray(new IFusionRequestSurrogate[surrogates.size()]);
    }

    /**
     * Retrieves a list of all recent transactions that have run through this service. If there are
     * no recent transactions, a 0-length array is returned.
     *
     * @return an array of all transaction surrogates
     */
    public ITransactionSurrogate[] getRecentTransactions() {
        ITransit transit = findTransit();
        if (transit == null) {
            return null;
        }
        // Same null and skip rules as getRunningTransactions, for recent transactions of every
        // flavor.
        List<BaseTransaction> query = transit.query(null, (short) 6, null, null);
        List<ITransactionSurrogate> surrogates = new ArrayList<ITransactionSurrogate>(query.size());
        Iterator<BaseTransaction> itx = query.iterator();
        while (itx.hasNext()) {
            BaseTransaction t = itx.next();
            try {
                surrogates.add(new TransactionSurrogate(t));
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return surrogates.toArray(new ITransactionSurrogate[surrogates.size()]);
    }

    /**
     * Returns a surrogate for the currently running FR configuration.
     *
     * @return FR's current configuration.
     */
    public ConfigurationSurrogate getRunningConfiguration() {
        return new ConfigurationSurrogateImpl();
    }

    /**
     * Sets the directory to which serialized request files will be transferred
     *
     * @param fullPath the full path
     * @throws ConfigurationInvalidExceptionSurrogate if the value is not valid
     */
    public void setRequestCaptureFolder(String fullPath) throws ConfigurationInvalidExceptionSurrogate, FileNotFoundException, IOException {
        try {
            FusionReactor.configuration.setValue("serializer.path", fullPath);
        } catch (ConfigurationInvalidException e) {
            throw new ConfigurationInvalidExceptionSurrogate(e);
        }
    }

    /**
     * Attempts to kill the specified request.
     *
     * @param fusionRequestId   the Fusion request ID
     * @param userTraceMarker an object to trace immediately before killing the request
     * @return a status code; 0 - request does not exist; 1 - request is already being processed
     */
    public int kill(long fusionRequestId, String userTraceMarker) {
        // The whole check-and-kill sequence runs under one static lock shared by every instance,
        // so two callers racing on the same request cannot both get past the already-processed
        // check. Return codes: 0 means not found, already finished or no transit service, 1 means
        // already being killed, 3 means the guard service is absent, 2 means the guard killed it
        // and 4 means the guard tried and failed. explainKillStatus must stay in step with these
        // numbers.
        synchronized (killLock) {
            ITransit transit = findTransit();
            if (transit == null) {
                return 0;
            }
            List<BaseTransaction> results = findFusionRequest(fusionRequestId, transit);
            if (results.size() == 0) {
                return 0;
            }
            BaseTransaction txn = results.get(0);
            if (txn.isFinished()) {
                return 0;
            }
            if (txn.getPropertyUnsafe(FR_FRAPI_ALREADY_PROCESSED) != null) {
                return 1;
            }
            findFRGuard();
            if (frguard == null) {
                return 3;
            }
            // The user marker is traced before the kill so it appears in the transaction's traces
            // even if the thread dies. If the guard is missing, nothing is traced and no marker is
            // set.
            trace(userTraceMarker, txn);
            // The marker is set before the guard is asked to kill, so any later call for the same
            // request returns 1. This holds even while the guard call is still running or after it
            // has failed.
            txn.setPropertyUnsafe(FR_FRAPI_ALREADY_PROCESSED, true);
            return frguard.kill(txn) ? 2 : 4;
        }
    }

    /**
     * Retrieves a plain-English translation of the given kill-status integer
     *
     * @param killStatus the integer returned by a call to {@link #kill}
     * @return a message describing the outcome of a kill attempt
     * @pre killStatus is a returned value of the {@link #kill} method.
     */
    public String explainKillStatus(int killStatus) {
        switch (killStatus) {
            case 0:
                return "This request is not running; it has possibly already completed.";
            case 1:
                return "This request is already in the process of being killed.";
            case 2:
                return "This request has been killed.";
            case 3:
                return "This request could not be killed because either Crash Protection or the FusionReactor Crash Protection Component is unavailable.";
            case 4:
                return "Crash Protection attempted to kill this request but could not.  It is likely running native code.  The thread is flagged, and may abort when it returns from native code.";
        }
        return "Kill status " + killStatus + " is unknown.";
    }

    public long getUsedMemory() {
        return new HeapCollector().getUsedBytes();
    }

    public long getTotalMemory() {
        return new HeapCollector().getMaxBytes();
    }

    public long getFreeMemory() {
        return new HeapCollector().getFreeBytes();
    }

    public long getAllocatedMemory() {
        return new HeapCollector().getAllocatedBytes();
    }

    public short getCpuUsage() {
        try {
            Metrics metrics = LocalMetricsFactory.getInstance().generate(false);
            // The process CPU usage is truncated to a short. -1 signals that metrics could not be
            // generated.
            return (short) metrics.getProcessCPUUsage();
        } catch (MetricsGenerationException mge) {
            return -1;
        }
    }

    public long getStartTime() {
        return FusionReactor.getStartedAt();
    }

    public String getStartTimeString() {
        return FusionReactor.getStartedString();
    }

    public long getUptime() {
        // Both values are epoch milliseconds, so the result is milliseconds since FusionReactor
        // started.
        return System.currentTimeMillis() - FusionReactor.getStartedAt();
    }

    /**
     * @return true if request-based Crash Protection (request count, failure rate) is active
     */
    public boolean isRequestProtectionActive() {
        return isProtectionActive("crashprotection.requests");
    }

    /**
     * @return true if memory-based Crash Protection is active.
     */
    public boolean isMemoryProtectionActive() {
        return isProtectionActive("crashprotection.freemem");
    }

    /**
     * @return true if timeout-based Crash Protection is active.
     */
    public boolean isTimeoutProtectionActive() {
        return isProtectionActive("crashprotection.request_timeout");
    }

    /**
     * Checks a protection option in the config to see if it is active
     *
     * @param key the key to the protection option
     * @return true if active
     */
    private static boolean isProtectionActive(String key) {
        IConfiguration config = OsgiServiceFinder.find(IConfiguration.class);
        if (config == null) {
            return false;
        }
        // Any positive integer value counts as active. Zero, negative values or a missing
        // configuration service give false.
        return config.getIntValue(key) > 0;
    }

    /**
     * @return the Log File Version.
     */
    public int getLogFileVersion() {
        // Throws NumberFormatException if the stored version string is not a plain integer.
        return Integer.parseInt(FusionReactor.logFileVersion);
    }

    public IFusionRequestSurrogate getRequest(long id) {
        ITransit transit = findTransit();
        if (transit == null) {
            return null;
        }
        List<BaseTransaction> results = findFusionRequest(id, transit);
        try {
            // More than one match logs a warning to stderr and still returns the first match. A
            // surrogate construction failure is printed and yields null.
            switch (results.size()) {
                case 0:
                    return null;
                case 1:
                    return new FusionRequestSurrogate(results.get(0), transit);
                default:
                    System.err.println("Warning: query for per-flavor-ID " + id + " resulted in > 1 result.");
                    return new FusionRequestSurrogate(results.get(0), transit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Retrieves a Fusion Request from the given transit service by its per-flavor ID
     *
     * @param id      the id
     * @param transit the transit service
     * @return an object representing a matching Fusion Request
     */
    private List<BaseTransaction> findFusionRequest(long id, ITransit transit) {
        // Matches on the per-flavor transaction id, not the global transaction id. The id
        // parameter is captured by the anonymous visitor, so it must stay effectively final.
        return transit.query(FR_REQUEST_FLAVOR, (short) 15, null, new IVisitorCustomizer() {
            public boolean allow(BaseTransaction txn) {
                return txn.getPerFlavorTransactionId() == id;
            }
        });
    }

    /**
     * Writes an entry to the FusionReactor log.
     *
     * @param source the source of the entry
     * @param level  the level of importance of the entry
     * @param msg    the text to log
     */
    public void log(String source, String level, String msg) {
        // Entries are silently dropped when the log service has not been set. The frapi source
        // name routes them to the FRAPI log.
        if (FusionReactorService.logService != null)
            FusionReactorService.logService.logFromSource(source, level, msg, FRAPI_LOG_SOURCE);
    }

    /**
     * Writes an entry to the FusionReactor log.
     * Use this method when you know the application name and timestamp.
     *
     * @param source      the source of the entry
     * @param level       the level of importance of the entry
     * @param msg         the text to log
     * @param appName     the application name
     * @param millisSince the time since epoch
     */
    public void log(String source, String level, String msg, String appName, Long millisSince) {
        if (FusionReactorService.logService != null)
            FusionReactorService.logService.logFromSource(source, level, msg, FRAPI_LOG_SOURCE, appName, millisSince);
    }

    /**
     * Writes an entry to the FusionReactor log <em>without a level</em>.
     *
     * @param source the source of the entry
     * @param msg    the text to log
     */
    public void log(String source, String msg) {
        log(source, null, msg);
    }

    /**
     * Writes an entry to the FusionReactor log <em>without a level</em>.
     *
     * @param source      the source of the entry
     * @param msg         the text to log
     * @param appName     the application name
     * @param millisSince the time since epoch
     */
    public void log(String source, String msg, String appName, Long millisSince) {
        log(source, null, msg, appName, millisSince);
    }

    /**
     * Sets the given Virtual Machine option at runtime.
     *
     * @param key   the key of the VM option to set
     * @param value the new value of the VM option to set
     */
    public void setVMOption(String key, String value) {
        try {
            VMOptions.setVMOption(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the time, in milliseconds since January 1, 1970 00:00:00.0, at which FusionReactor initialized itself.
     *
     * @return the start time of FusionReactor
     */
    public long getStartedAt() {
        return FusionReactor.getStartedAt();
    }

    /**
     * Rotates the active FusionReactor log.
     */
    public void rotateLogs() {
        Scheduler.instance().rotateNow();
    }

    /**
     * Returns the configured probe interval.
     *
     * @return the probe interval
     */
    public long getProbeInterval() {
        return FusionReactor.configuration.getIntValue("probe.interval");
    }

    /**
     * Returns the log folder currently configured.
     *
     * @return the current log folder
     */
    public File getCurrentLogFolder() {
        return new File(FusionReactor.configuration.getStringValue("logpath"));
    }

    public File getCurrentLogDirectory() {
        return new File(FusionReactor.configuration.getStringValue("logdir"));
    }

    /**
     * Returns the time at which the next log rotation will occur, as a long integer.
     * The number is the number of milliseconds since Midnight, January, 1970 GMT.  You can
     * retrieve a {@link java.util.Date} object from this long by just calling {@link java.util.Date#Date(long)}:
     * <div class="FR">
     * <p>
     * <pre>
     * import java.util.Date;
     *
     * FRAPI frapi = FRAPIProvider.getFRAPI();
     * if (frapi != null) {
     * 	long rotTime = frapi.getNextRotationTime();
     * 	if (rotTime != -1) {
     * 		Date rotationDate = new Date(rotTime);
     *        ...
     *    }
     * }
     * </pre>
     * <p>
     * </div>
     *
     * @return the time in milliseconds at which the log will rotate, or -1 if the rotation task is not ok
     */
    public long getNextRotationTime() {
        // -1 is returned whenever the scheduler reports its rotation task is not ok. In that case
        // no date is read.
        if (Scheduler.instance().isTaskOk())
            return Scheduler.instance().getNextRotationDate().getTime();
        else
            return -1;
    }

    public String getUserCookieName() {
        return FusionReactor.getCookieName();
    }

    public String getUserCookieValue(String username, String password) {
        // Returns null for bad credentials. A cookie is generated only after validation succeeds.
        if (!FusionReactor.userManager.validateCredentials(username, password)) {
            return null;
        }
        return FusionReactor.userManager.generateAuthenticationCookie(username);
    }

    /**
     * The finders are called for their caching side effect. The result is true only when the
     * guard, Metro and Transit have all been found.
     */
    public boolean isInitialized() {
        findFRGuard();
        findMetro();
        findTransit();
        return frguard != null && metro != null && transit != null;
    }

    /**
     * Indicates if the last shutdown, whether at JVM level or FusionReactor level, was clean.
     * Ensure that {@link #isInitialized} returns true before calling this method.
     *
     * @return true if the JVM/FR shutdown was clean/complete, false otherwise
     */
    public boolean wasShutdownCleanly() {
        return Scheduler.instance().wasCleanShutdown();
    }

    /**
     * Returns a log file from the running FusionReactor log service.
     *
     * @param filename the path and name of the log file
     * @return a Log File
     */
    public File getLogfile(String filename) {
        return FusionReactorService.logService.getLogfile(filename);
    }

    /**
     * Deletes a log file from the running FusionReactor log service.
     *
     * @param filename the path and name of the log to delete
     */
    public boolean deleteLog(String filename) {
        return FusionReactorService.logService.deleteLog(filename);
    }

    /**
     * {@inheritDoc}
     */
    public boolean sendOsgiEventAsync(IEvent event) {
        return OSGIHelper.instance().sendOsgiEventAsync(event);
    }

    /**
     * {@inheritDoc}
     */
    public IEvent sendOsgiEventSync(IEvent event, String topic, long timeout) {
        return OSGIHelper.instance().sendOsgiEventSync(event, topic, timeout);
    }

    /**
     * {@inheritDoc}
     */
    public void subscribeOsgiEvent(String topic, IEventHandler handler) {
        OSGIHelper.instance().subscribeOsgiEvent(topic, handler);
    }

    /**
     * {@inheritDoc}
     */
    public void unsubscribeOsgiEvent(IEventHandler handler) {
        OSGIHelper.instance().unsubscribeOsgiEvent(handler);
    }

    /**
     * {@inheritDoc}
     */
    public long registerNotification(String title, String text, short severityLevel) {
        return registerNotification(title, text, severityLevel, "FRAPI");
    }

    public long registerNotification(String title, String text, short severityLevel, String notificationOrigin) {
        // The static map lock covers only id allocation and the registry map. The notification
        // manager is also called while the lock is held.
        synchronized (notifications) // synchronized only registers and deregisters
        {
            long id = nextNotificationId;
            // IDs count up from 0 and wrap back to 0 after Long.MAX_VALUE. Uniqueness holds only
            // while fewer than 2^63 notifications are outstanding.
            nextNotificationId = (nextNotificationId == Long.MAX_VALUE) ? 0 : nextNotificationId + 1;
            INotification notification = new DefaultNotification(
                    title, text, severityLevel, true, new INotificationSource() {
                public String getName() {
                    return notificationOrigin;
                }

                public String getID() {
                    return "30f318f0-3c4a-11e1-b86c-0800200c9a66";
                }
            }
            );
            // The map keeps the id-to-notification link so deregisterNotification can find the
            // same object by id.
            notifications.put(new Long(id), notification);
            NotificationHelper.getNotificationManager().registerNotification(notification);
            return id;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void deregisterNotification(long notificationId) {
        synchronized (notifications) {
            // An unknown id is ignored.
            INotification notification = (INotification) notifications.remove(new Long(notificationId));
            if (notification != null)
                NotificationHelper.getNotificationManager().deregisterNotification(notification);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void postMetric(String seriesId, Object payload) {
        findMetro();
        if (metro == null)
            return;
        boolean created = false;
        // A finished transaction is posted at once as a transaction metric. An unfinished one only
        // has the series id recorded on it, and nothing is posted now.
        if (payload instanceof BaseTransaction) {
            BaseTransaction trans = (BaseTransaction) payload;
            if (trans.isFinished()) {
                created = metro.post(seriesId, new TransactionMetric(trans));
            } else {
                trans.addCustomMetroSeries(seriesId);
            }
        } else
            created = metro.post(seriesId, new Metric(payload));
        // Aggregators are switched on only when the post reports that it created the series. An
        // existing series keeps its current aggregator setting.
        if (created) {
            Series<?> series = metro.getSeries(seriesId);
            series.enableNumericAggregators();
        }
    }

    public void enableCloudMetric(final String seriesId) {
        findMetro();
        if (metro == null)
            return;

        // check if the series is there
        Series<?> series = metro.getSeries(seriesId);
        // A missing series might be a transaction metric that has not resolved yet, so the
        // send-to-cloud event is fired anyway. An existing series is sent only if it is numeric
        // and its numerics are active. Otherwise nothing is sent.
        if (series == null) {
            // there is no series. this either means that this metric has never been tracked, or it is a transaction metric

            // there is no easy way to figure out what type of thing we are tracking so we need to send an event to see if the
            // series resolves

            sendCloudEnablementEvent(seriesId);
        } else if (series instanceof NumericSeries && series.areNumericsActive()) {
            // this is a numeric series and there is data already here so we can try shipping
            sendCloudEnablementEvent(seriesId);
        }
    }

    private void sendCloudEnablementEvent(final String seriesId) {
        final Map<String, Object> payload = new HashMap<>();
        // The event payload carries only the series id under SERIES_ID. The handler resolves the
        // series itself.
        payload.put("SERIES_ID", seriesId);
        OSGIHelper.instance().sendOsgiEventAsync(new IEvent() {

            public String getTopic() {
                return "SERIES_SEND_TO_CLOUD_EVENT_TOPIC";
            }

            public Map getPayload() {
                return payload;
            }

        });
    }

    /**
     * Post a numeric metric to Metro
     *
     * @param seriesId the series ID
     * @param value    the value of the metric
     */
    private void postNumericMetric(String seriesId, Number value) {
        findMetro();
        if (metro == null)
            return;
        // Unlike postMetric, a series created here has its numeric aggregators disabled.
        boolean created = metro.post(seriesId, new NumericMetric(value));
        if (created) {
            Series<?> series = metro.getSeries(seriesId);
            series.disableNumericAggregators();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void postNumericMetric(String seriesId, float value) {
        postNumericMetric(seriesId, new Float(value));
    }

    /**
     * {@inheritDoc}
     */
    public void postNumericMetric(String seriesId, long value) {
        postNumericMetric(seriesId, new Long(value));
    }

    /**
     * Post a metric to Metro
     *
     * @param seriesId the series ID
     * @param value    the value of the metric
     */
    private void postNumericAggregateMetric(String seriesId, Number value) {
        findMetro();
        if (metro == null)
            return;
        // The creation result is ignored, so a new series keeps whatever aggregator default Metro
        // gives it.
        metro.post(seriesId, new NumericMetric(value));
    }

    /**
     * {@inheritDoc}
     */
    public void postNumericAggregateMetric(String seriesId, float value) {
        postNumericAggregateMetric(seriesId, new Float(value));
    }

    /**
     * {@inheritDoc}
     */
    public void postNumericAggregateMetrics(Map<String, Number> metrics) {
        if (metrics == null)
            return;

        // One timestamp is taken for the whole batch, so every series posted in this call shares
        // the same sample time.
        long timestamp = System.currentTimeMillis();

        /*
         * Iterate the map and post to Metro
         */
        Iterator<Map.Entry<String, Number>> iterator = metrics.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Number> entry = iterator.next();

            String seriesId = entry.getKey();
            Number measurement = entry.getValue();

            NumericMetric metric = new NumericMetric(measurement, timestamp);

            IMetro metro = findMetro();
            if (metro == null)
                return;
            boolean created = metro.post(seriesId, metric);

            // Only series newly created by this post get aggregators enabled.
            if (created) {
                Series<?> series = metro.getSeries(seriesId);
                series.enableNumericAggregators();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void createNumericAggregateSeries(String seriesId, String seriesName, String shortName, String description, String unit) {
        /*
         * Find the metro instance and check if the series already exists, if so do nothing
         */
        IMetro metro = findMetro();
        if (metro == null)
            return;

        Series<?> series = metro.getSeries(seriesId);

        // An existing series with this id is left untouched. Its name, unit and aggregators are
        // not updated.
        if (series != null)
            return;

        /*
         * Create the series
         */
        series = new NumericSeries(seriesId, seriesName, shortName, description, unit);
        series.enableNumericAggregators();
    }

    /**
     * {@inheritDoc}
     */
    public void createNumericAggregateGraphSeries(String seriesId, String seriesName, String shortName, String description, String unit) {
        /*
         * Find the metro instance and check if the series already exists, if so do nothing
         */
        IMetro metro = findMetro();
        if (metro == null)
            return;

        Series<?> series = metro.getSeries(seriesId);

        if (series != null)
            return;

        /*
         * Series holding 720 data points
         */
        series = new NumericSeries(seriesId, seriesName, shortName, description, unit, 720);
        ((NumericSeries) series).setScaleMinimum(0);
        ((NumericSeries) series).setScaleDynamic(false);

        /* An aggregate at minute intervals covering one day */
        SeriesAggregator dayAggregator = new SeriesAggregator("1 Day", "1m", 1440, 60, (NumericSeries) series, series);
        /* An aggregate at hour intervals covering one week */
        SeriesAggregator weekAggregator = new SeriesAggregator("1 Week", "1h", 168, 3600, dayAggregator, series);

        ((NumericSeries) series).addAggregator(dayAggregator);
        ((NumericSeries) series).addAggregator(weekAggregator);
    }

    /**
     * {@inheritDoc}
     */
    public void postNumericAggregateMetric(String seriesId, long value) {
        postNumericAggregateMetric(seriesId, new Long(value));
    }

    /**
     * {@inheritDoc}
     */
    public void postNumericAggregateMetricFloat(String seriesId, float value) {
        // The float is boxed to Float, so this lands on the private Number overload.
        postNumericAggregateMetric(seriesId, value);
    }

    /**
     * {@inheritDoc}
     */
    public void postNumericAggregateMetricLong(String seriesId, long value) {
        // The long is boxed to Long, so this lands on the private Number overload.
        postNumericAggregateMetric(seriesId, value);
    }

    /**
     * {@inheritDoc}
     */
    public void postNumericMetricFloat(String seriesId, float value) {
        postNumericMetric(seriesId, value);
    }

    /**
     * {@inheritDoc}
     */
    public void postNumericMetricLong(String seriesId, long value) {
        postNumericMetric(seriesId, value);
    }

    /**
     * {@inheritDoc}
     */
    public double getSeriesCount(String seriesId) {
        // -1 means Metro, the series or its aggregate package is unavailable, not a real count.
        AggregatePackage pack = getAggregatePackage(seriesId);
        if (pack == null)
            return -1;
        return pack.getCount();
    }

    /**
     * {@inheritDoc}
     */
    public double getSeriesAverage(String seriesId) {
        AggregatePackage pack = getAggregatePackage(seriesId);
        if (pack == null)
            return -1;
        return pack.getMean();
    }

    public double getSeriesSum(String seriesId) {
        AggregatePackage pack = getAggregatePackage(seriesId);
        if (pack == null)
            return -1;
        return pack.getSum();
    }

    /**
     * Retrieves an AggregatePackage by series ID
     *
     * @param seriesId the series ID
     * @return the aggregate package
     */
    private AggregatePackage getAggregatePackage(String seriesId) {
        // Returns null when Metro is absent, the series id is unknown, or the series has no
        // metrics.
        findMetro();
        if (metro == null) {
            return null;
        }
        Series<?> series = metro.getSeries(seriesId);
        if (series == null) {
            return null;
        }
        return series.getMetrics();
    }

    private IFusionReactorGuard findFRGuard() {
        // Each finder caches the first non-null result in an instance field. A null result is
        // retried on the next call.
        if (frguard == null) {
            frguard = OsgiServiceFinder.find(IFusionReactorGuard.class);
        }
        return frguard;
    }

    private IMetro findMetro() {
        if (metro == null) {
            // The IMetro is taken from the IMetroService wrapper and cached. The wrapper itself is
            // not kept.
            IMetroService service = OsgiServiceFinder.find(IMetroService.class);
            if (service != null)
                metro = service.service();
        }
        return metro;
    }

    private ITransit findTransit() {
        // OSGi is tried first. If that fails, the agent bootstrap hook is used. Whichever succeeds
        // is cached for later calls.
        if (transit == null) {
            transit = OsgiServiceFinder.find(ITransit.class);
        }

        // If the OSGi lookup failed, fall back to the bootstrap hook.

        if (transit == null) {
            transit = AgentImplementationHook.getTransit();
        }

        return transit;
    }

    private ISessionProvider findSessionProvider() {
        if (sessionProvider == null)
            sessionProvider = OsgiServiceFinder.find(ISessionProvider.class);
        return sessionProvider;
    }

    private ISignalStateProvider findSignalStateProvider() {
        if (signalStateProvider == null)
            signalStateProvider = OsgiServiceFinder.find(ISignalStateProvider.class);
        return signalStateProvider;
    }

    private ILicense findLicense() {
        if (license == null)
            license = (ILicense) OsgiServiceFinder.find(ILicense.class);
        return license;
    }

    protected IConfiguration findConfig() {
        if (configuration == null) {
            configuration = OsgiServiceFinder.find(IConfiguration.class);
        }
        return configuration;
    }

    public BaseTransaction createTransaction(String flavor) throws GateException {
        // Null or empty flavors are rejected before any transaction object is built.
        if (flavor == null || flavor.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'flavor' must not be null or an empty string.");
        }
        return new BaseTransaction(flavor);
    }

    public TrackedTransaction createTrackedTransaction(String flavor) throws GateException {
        if (flavor == null || flavor.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'flavor' must not be null or an empty string.");
        }
        return new TrackedTransaction(flavor);
    }

    public BaseTransaction createBlankWebRequestTransaction(boolean trackAsAppTxn) throws GateException {
        // Tracked and plain variants differ only in the transaction class. Both use the
        // web-request flavor.
        return trackAsAppTxn ? createTrackedTransaction(FR_REQUEST_FLAVOR) : createTransaction(FR_REQUEST_FLAVOR);
    }

    public BaseTransaction createWebRequest(boolean trackAsAppTxn,
                                            String requestURL,
                                            Map<String, Object> requestAttributes,
                                            String requestAuthType,
                                            String requestCharacterEncoding,
                                            String requestCookies,
                                            String requestContentType,
                                            String requestContextPath,
                                            Integer requestContentLength,
                                            Map<String, String> requestHeaders,
                                            Locale requestLocale,
                                            String requestMethod,
                                            Map<String, String[]> requestParameterMap,
                                            String requestPathInfo,
                                            String requestPathTranslated,
                                            String requestProtocol,
                                            String requestQueryString,
                                            String requestRequestedSessionId,
                                            String requestURI,
                                            String requestScheme,
                                            String requestServletPath,
                                            Boolean requestIsSecure,
                                            String clientAddress,
                                            String clientHostName,
                                            Integer clientPort,
                                            Integer responseBufferSize,
                                            String responseCharacterEncoding,
                                            String responseContentType,
                                            Map<String, String> responseHeaders,
                                            Boolean responseIsCommitted,
                                            Integer responseStatusCode) throws GateException {
        BaseTransaction txn = trackAsAppTxn ? createTrackedTransaction(FR_REQUEST_FLAVOR) : createTransaction(FR_REQUEST_FLAVOR);

        // The URL is written under several keys and also becomes the description, so every reader
        // of each key sees it.
        if (requestURL != null) {
            txn.setDescription(requestURL);
            txn.setPropertyUnsafe("UrlOrScriptName", requestURL);
            txn.setPropertyUnsafe("Request/RequestURL", requestURL);
            txn.setPropertyUnsafe("Url", requestURL);
        }
        // Null-valued attributes are skipped and left out of the name list. The name list is
        // stored only if at least one attribute survives.
        if (requestAttributes != null && !requestAttributes.isEmpty()) {
            Vector<String> attributeNames = new Vector<String>(requestAttributes.size());
            for (Entry<String, Object> entry : requestAttributes.entrySet()) {
                Object v = entry.getValue();
                if (v == null) {
                    continue;
                }
                String k = entry.getKey();
                attributeNames.add(k);
                txn.setPropertyUnsafe("Request/Attribute/" + k, v);
            }
            if (!attributeNames.isEmpty()) {
                txn.setPropertyUnsafe("Request/AttributeNames", attributeNames);
            }
        }
        if (requestAuthType != null) {
            txn.setPropertyUnsafe("Request/AuthType", requestAuthType);
        }
        if (requestCharacterEncoding != null) {
            txn.setPropertyUnsafe("Request/CharacterEncoding", requestCharacterEncoding);
        }
        if (requestContentLength != null) {
            txn.setPropertyUnsafe("Request/ContentLength", requestContentLength);
        }
        if (requestContentType != null) {
            txn.setPropertyUnsafe("Request/ContentType", requestContentType);
        }
        if (requestContextPath != null) {
            txn.setPropertyUnsafe("Request/ContextPath", requestContextPath);
        }
        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            Vector<String> headerNames = new Vector<String>(requestHeaders.size());
            for (Entry<String, String> entry : requestHeaders.entrySet()) {
                String v = entry.getValue();
                if (v == null) {
                    continue;
                }
                String k = entry.getKey();
                // A cookie header fills Request/Cookies only when no explicit cookie string was
                // given. The explicit value is also written after the header loop, so it always
                // takes priority.
                if (requestCookies == null && "cookie".equalsIgnoreCase(k)) {
                    txn.setPropertyUnsafe("Request/Cookies", v);
                }
                headerNames.add(k);
                txn.setPropertyUnsafe("Request/Header/" + k, v);
            }
            if (!headerNames.isEmpty()) {
                txn.setPropertyUnsafe("Request/HeaderNames", headerNames);
            }
        }
        if (requestCookies != null) {
            txn.setPropertyUnsafe("Request/Cookies", requestCookies);
        }
        if (requestLocale != null) {
            txn.setPropertyUnsafe("Request/Locale", requestLocale);
        }
        if (requestMethod != null) {
            // The HTTP method also becomes the transaction's sub-flavour.
            txn.setSubFlavour(requestMethod);
            txn.setPropertyUnsafe("Request/Method", requestMethod);
        }
        if (requestParameterMap != null) {
            txn.setPropertyUnsafe("Request/ParameterMap", requestParameterMap);
        }
        if (requestPathInfo != null) {
            txn.setPropertyUnsafe("Request/PathInfo", requestPathInfo);
        }
        if (requestPathTranslated != null) {
            txn.setPropertyUnsafe("Request/PathTranslated", requestPathTranslated);
        }
        if (requestProtocol != null) {
            txn.setPropertyUnsafe("Request/Protocol", requestProtocol);
        }
        if (requestQueryString != null) {
            txn.setPropertyUnsafe("Request/QueryString", requestQueryString);
            txn.setPropertyUnsafe("QueryString", requestQueryString);
        }
        if (requestRequestedSessionId != null) {
            txn.setPropertyUnsafe("Request/RequestedSessionId", requestRequestedSessionId);
        }
        if (requestURI != null) {
            txn.setPropertyUnsafe("Request/RequestURI", requestURI);
        }
        if (requestScheme != null) {
            txn.setPropertyUnsafe("Request/Scheme", requestScheme);
        }
        if (requestServletPath != null) {
            txn.setPropertyUnsafe("ServletPath", requestServletPath);
            txn.setPropertyUnsafe("Request/ServletPath", requestServletPath);
            if (requestPathInfo != null) {
                // ScriptName joins the servlet path and the path info; for example, "/app" and
                // "/x" give "/app/x". Path info on its own, without a servlet path, sets no
                // ScriptName.
                txn.setPropertyUnsafe("ScriptName", requestServletPath + requestPathInfo);
            } else {
                txn.setPropertyUnsafe("ScriptName", requestServletPath);
            }
        }
        if (requestIsSecure != null) {
            txn.setPropertyUnsafe("Request/Secure", requestIsSecure);
        }
        if (clientAddress != null) {
            txn.setPropertyUnsafe("ClientAddress", clientAddress);
        }
        if (clientHostName != null) {
            txn.setPropertyUnsafe("ClientHostName", clientHostName);
        }
        if (clientPort != null) {
            txn.setPropertyUnsafe("ClientPort", clientPort);
        }
        if (responseBufferSize != null) {
            txn.setPropertyUnsafe("Response/BufferSize", responseBufferSize);
        }
        if (responseCharacterEncoding != null) {
            txn.setPropertyUnsafe("Response/CharacterEncoding", responseCharacterEncoding);
        }
        if (responseContentType != null) {
            // The response content type is stored under both ContentType and Response/ContentType.
            txn.setPropertyUnsafe("ContentType", responseContentType);
            txn.setPropertyUnsafe("Response/ContentType", responseContentType);
        }
        // Null-valued response headers are skipped the same way as request headers.
        if (responseHeaders != null && !responseHeaders.isEmpty()) {
            Vector<String> headerNames = new Vector<String>(responseHeaders.size());
            for (Entry<String, String> entry : responseHeaders.entrySet()) {
                String v = entry.getValue();
                if (v == null) {
                    continue;
                }
                String k = entry.getKey();
                headerNames.add(k);
                txn.setPropertyUnsafe("Response/Header/" + k, v);
            }
            if (!headerNames.isEmpty()) {
                txn.setPropertyUnsafe("Response/HeaderNames", headerNames);
            }
        }
        if (responseIsCommitted != null) {
            txn.setPropertyUnsafe("Response/Committed", responseIsCommitted);
        }
        if (responseStatusCode != null) {
            txn.setPropertyUnsafe("StatusCode", responseStatusCode);
        }
        return txn;
    }

    public void setTransactionProperty(BaseTransaction txn, String propertyKey, Object propertyValue) {
        if (txn == null) {
            throw new IllegalArgumentException("Parameter 'txn' must not be null.");
        }
        // Null or empty keys and null values throw here. The NoChecks variant passes them straight
        // through.
        if (propertyKey == null || propertyKey.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'propertyKey' must not be null or empty String.");
        }
        if (propertyValue == null) {
            throw new IllegalArgumentException("Parameter 'propertyValue' must not be null.");
        }
        txn.setPropertyUnsafe(propertyKey, propertyValue);
    }

    public void setTransactionPropertyNoChecks(BaseTransaction txn, String propertyKey, Object propertyValue) {
        txn.setPropertyUnsafe(propertyKey, propertyValue);
    }

    public void setTransactionProperties(BaseTransaction txn, Map<String, Object> properties) {
        if (txn == null) {
            throw new IllegalArgumentException("Parameter 'txn' must not be null.");
        }
        if (properties == null) {
            throw new IllegalArgumentException("Parameter 'properties' must not be null.");
        }
        for (Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Unlike the single-property setter, bad entries are skipped here instead of raising
            // an exception.
            if (key == null || value == null || key.isEmpty()) {
                continue;
            }
            txn.setPropertyUnsafe(key, value);
        }
    }

    /**
     * No null checks are made. A null txn or map fails inside the loop.
     */
    public void setTransactionPropertiesNoChecks(BaseTransaction txn, Map<String, Object> properties) {
        for (Entry<String, Object> entry : properties.entrySet()) {
            txn.setPropertyUnsafe(entry.getKey(), entry.getValue());
        }
    }

    public BaseTransaction getActiveTransaction() {
        // The bootstrap hook is used directly, not the cached OSGi lookup.
        ITransit transit = AgentImplementationHook.getTransit();
        if (transit != null) {
            return transit.getActiveTransaction();
        }
        return null;
    }

    public BaseTransaction getActiveMasterTransaction() {
        ITransit transit = AgentImplementationHook.getTransit();
        if (transit != null) {
            return transit.getActiveMasterTransaction();
        }
        return null;
    }

    public void setTransactionName(String name) throws IllegalStateException, IllegalArgumentException {

        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'name' must not be null or an empty string.");
        }

        IConfiguration configuration = findConfig();

        // When auto naming is off, the call returns silently before the transit or transaction
        // checks. No IllegalStateException is thrown in that case.
        boolean transAutoNamingEnabled = configuration.getBooleanValue("transaction.auto_naming");

        if (!transAutoNamingEnabled) {
            return;
        }

        ITransit transit = findTransit();
        if (transit == null) {
            throw new IllegalStateException("The transaction service cannot be found.");
        }
        BaseTransaction transaction = transit.getActiveTransaction();
        if (transaction == null) {
            throw new IllegalStateException("There is currently no transaction on this thread.");
        }
        transaction.setTransactionName(new TransactionName(name, TransactionName.Source.API));
    }

    public void setTransactionApplicationName(String name) throws IllegalStateException {

        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'name' must not be null or an empty string.");
        }

        IConfiguration configuration = findConfig();

        // Same rule as setTransactionName, using the application auto-naming key.
        boolean appAutoNamingEnabled = configuration.getBooleanValue("application.auto_naming");

        if (!appAutoNamingEnabled) {
            return;
        }

        ITransit transit = findTransit();
        if (transit == null) {
            throw new IllegalStateException("The transaction service cannot be found.");
        }
        BaseTransaction transaction = transit.getActiveTransaction();
        if (transaction == null) {
            throw new IllegalStateException("There is currently no transaction on this thread.");
        }
        transaction.setApplicationName(new ApplicationName(name, ApplicationName.Source.API));
    }

    private static IInstrumentationProvider instrumentationProvider = null;
    private static boolean instrumentationProviderInitalised = false;


    public long getObjectSize(Object object) throws IllegalStateException {
        // The availability check comes before the null check, so a null argument still throws when
        // instrumentation is missing.
        if (instrumentationProvider == null || instrumentationProvider.getInstrumentation() == null) {
            throw new IllegalStateException("Java Instrumentation is not available");
        }
        if (object == null) {
            return 0;
        }

        return instrumentationProvider.getInstrumentation().getObjectSize(object);
    }

    public long getDeepObjectSize(Object object) throws IllegalStateException {
        // Only the provider is checked here. Deep sizing is delegated to it, not to the
        // Instrumentation object.
        if (instrumentationProvider == null) {
            throw new IllegalStateException("Java Instrumentation is not available");
        }

        if (object == null) {
            return 0;
        }
        return instrumentationProvider.getDeepObjectSize(object);
    }

    /**
     * Template for the UEM script. The {{...}} tokens are filled by getUemTrackingScript.
     */
    private static String uemBlock = "var anUrl = \"{{path}}UEM{{suffix}}?db={{dbtime}}&wr={{wrtime}}&s={{s}}&t={{txnid}}\";" +
            "document.write(unescape(\"%3Cscript src='{{path}}UEMJS{{suffix}}' type='text/javascript'%3E%3C/script%3E\"));";
    private ITransit transit = null;
    private IConfiguration configuration;
    private IFusionReactorGuard frguard = null;
    private ISessionProvider sessionProvider;
    private ISignalStateProvider signalStateProvider;
    private ILicense license;
    private IMetro metro;

    /**
     * Returns an empty string when no transit service or no master transaction is on this thread.
     * Otherwise it returns the script with every placeholder filled in. String.replace swaps all
     * occurrences, which matters because {{path}} and {{suffix}} each appear twice in the
     * template.
     */
    public String getUemTrackingScript() {
        findMetro();
        findTransit();
        if (transit == null) {
            return "";
        }

        BaseTransaction transaction = this.transit.getActiveMasterTransaction();
        if (transaction == null) {
            return "";
        }

        String txid = String.valueOf(transaction.getTransactionId());

        String newBlock = uemBlock.replace("{{txnid}}", txid);
        // The s parameter is the hex digest of the transaction id, so it can be recomputed from
        // the same domain id, session id and txid.
        newBlock = newBlock.replace("{{s}}", String.valueOf(generateTransitAuth(txid)));

        String path = FusionReactor.configuration.getStringValue("j2ee.path");
        // Every trailing slash is stripped before one is added back. For example, "/fr//" becomes
        // "/fr" and ends as "/fr/".
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        String j2eesuffix = FusionReactor.configuration.getStringValue("j2ee.command_suffix");
        // The command suffix is appended only when it starts with a dot. For example, path "/fr"
        // with suffix ".cfm" gives "/fr.cfm/". A suffix without a leading dot is ignored.
        if (j2eesuffix.startsWith(".")) {
            path += j2eesuffix;
        }

        path += "/";

        long duration = transaction.getDuration();

        Aggregate dbAgg = transaction.getAggregate("jdbc.exec.time");
        long dbTime = dbAgg == null ? 0 : dbAgg.getSum();

        // wrtime is the transaction's duration minus the summed JDBC time. For example, 1200 ms
        // total with 300 ms in JDBC gives db=300 and wr=900. With no JDBC aggregate, dbTime is 0
        // and wr is the full duration.
        duration = duration - dbTime;

        String suffix = FusionReactor.configuration.getStringValue("uem.end_point");

        newBlock = newBlock.replace("{{path}}", path);
        newBlock = newBlock.replace("{{suffix}}", suffix);

        newBlock = newBlock.replace("{{dbtime}}", String.valueOf(dbTime));
        newBlock = newBlock.replace("{{wrtime}}", String.valueOf(duration));

        return newBlock;
    }

    /**
     * Builds an uppercase hex MD5 of the domain id, the session id and then the transaction id,
     * fed in that order. Changing the order or any input changes the result. A 16-byte digest
     * gives 32 hex characters. It returns null only if the runtime has no MD5 provider.
     */
    public String generateTransitAuth(String txid) {
        findTransit();
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // should not happen
            e.printStackTrace();
            return null;
        }

        String secret = transit.getDomainId().toString();
        String sessionId = transit.getSessionId().toString();

        // String.getBytes() uses the platform default charset. The same ids can therefore hash
        // differently on JVMs with different default encodings.
        md.update(secret.getBytes());
        md.update(sessionId.getBytes());
        md.update(txid.getBytes());
        return bytesToHex(md.digest());
    }

    private static IVersion version;

    public IVersion getFRVersion() {
        // The version service is cached statically and shared by all instances. It is looked up
        // again while it is null.
        if (FRAPIImpl.version == null) {
            FRAPIImpl.version = OsgiServiceFinder.find(IVersion.class);
        }
        return FRAPIImpl.version;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. For example, byte 0xAF gives
     * "AF", and byte -1 masked to 255 gives "FF".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255, so the shift and the table
            // index never go negative.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * A Date used as the key of trace payload entries. equals returns false for every argument,
     * including itself and null. Two traces stamped in the same millisecond are therefore never
     * equal, so one does not replace the other in an equals-based map.
     */
    private static class UnequalDate extends Date {
        private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");

        public UnequalDate() {
            super();
        }

        public String toString() {
            String s;
            // The formatter is one static instance shared by all threads. SimpleDateFormat is not
            // thread-safe, so every format call must hold its lock.
            synchronized (df) {
                s = df.format(this);
            }
            return s;
        }

        public boolean equals(Object other) {
            // When other is null this evaluates this == null, which is false. The method therefore
            // yields false in every case.
            return (other == null) ? this == other : false;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see FRAPI#registerCallback(IProbiCallback, long)
     */
    @Override
    public IProbiCallback.ICallbackRegistration registerCallback(IProbiCallback callback, long intervalMillis) {

        // A null callback is rejected. The interval is passed on unchecked.
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null.");
        }

        return new ProbiCallbackRegistrationImpl(callback, intervalMillis, context);
    }

    public String getClientId() {
        ISessionProvider sp = findSessionProvider();
        if (sp == null) {
            return null;
        }
        return sp.getClientId();
    }

    public ISignalState getSignalState() {
        final ISignalStateProvider provider = findSignalStateProvider();
        if (provider == null) {
            return null;
        }
        // The returned view reads the provider on every call, so it reflects live state, not a
        // snapshot. It is null when no provider is registered.
        return new ISignalState() {
            @Override
            public boolean metricsEnabled() {
                return provider.metricsEnabled();
            }

            @Override
            public boolean logsEnabled() {
                return provider.logsEnabled();
            }

            @Override
            public boolean tracesEnabled() {
                return provider.tracesEnabled();
            }
        };
    }


    public ILicenseState getLicenseState() {
        final ILicense provider = findLicense();
        if (provider == null) {
            return null;
        }
        // Like getSignalState, this delegates each query to the license service found at call
        // time.
        return new ILicenseState() {

            @Override
            public boolean isLicensed() {
                return provider.isLicensed();
            }

            @Override
            public boolean isCloud() {
                return provider.isCloud();
            }

            @Override
            public boolean isShippingOtelData() {
                return provider.isShippingOtelData();
            }
        };
    }
}
