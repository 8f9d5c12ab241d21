package com.valbevan.fusionreactor.core;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.IAnalyticsTargets;
import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.event.EventLogger;
import com.valbevan.fusionreactor.event.FusionEvent;
import com.valbevan.fusionreactor.event.FusionEventListener;
import com.valbevan.fusionreactor.fac.OldLogFolderRotater;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.archiver.ArchiverMXBean;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;
import com.valbevan.fusionreactor.federated.FederatedDataManager;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.monitor.Monitor;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EPlatformType;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.rest.EnterpriseAutoRegister;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The core: shared state, start-up of the subsystems, logging helpers and the in-process event bus.
 */
public final class FusionReactor {
    /** Format version of the space-separated log lines (e.g. the crashprotection log). */
    public static String logFileVersion = "1";
    /** Process id, -1 until known. */
    public static long PID = -1L;
    public static boolean started = false;
    public static boolean startupFailed = false;
    public static BundleContext bundleContext;
    public static IConfiguration configuration;
    public static IUserManager userManager;
    public static IAnalyticsTargets analyticsTargets;
    public static FederatedDataManager federatedDataManager;

    private static long startedAt = System.currentTimeMillis();
    private static ArchiverMXBean archiverMXBean;
    private static final List<FusionEventListener> listeners = new CopyOnWriteArrayList<FusionEventListener>();

    private FusionReactor() {
    }

    /**
     * Keeps the services and starts the subsystems, in order: archive store, connector processor,
     * rotation scheduler, federated data, monitor, event logger, old log folder rotation, archive
     * MBean and sizes, and with -Dfrregisterwith the Enterprise Dashboard registration.
     */
    public static void init(BundleContext context, IConfiguration config, IUserManager users, IAnalyticsTargets targets) throws Exception {
        bundleContext = context;
        configuration = config;
        userManager = users;
        analyticsTargets = targets;
        startedAt = System.currentTimeMillis();
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        if (jvmName.indexOf('@') > 0) {
            PID = Long.parseLong(jvmName.substring(0, jvmName.indexOf('@')));
        }

        Archiver.instance().startup();
        Processor.instance().startup(checkAndCreateFolder("processor"));
        Scheduler.instance().startup(checkAndCreateFolder("scheduler"));
        federatedDataManager = new FederatedDataManager();
        federatedDataManager.init();
        Monitor.instance().init();
        addEventListener(Monitor.instance());
        addEventListener(EventLogger.instance());
        startThread(new OldLogFolderRotater(), "Old Log Folder Rotater");
        if (archiverMXBean == null) {
            archiverMXBean = new ArchiverMXBean((Archiver) Archiver.instance());
        }
        Archiver.instance().computeArchiveSizes();
        if (System.getProperty("frregisterwith") != null) {
            startThread(new EnterpriseAutoRegister(userManager), "Enterprise Auto Register");
        }
        log("Monitoring console " + getVersionString() + " started.");
        started = true;
    }

    /**
     * Stops what init started and nothing stops elsewhere: the processor and the event listeners;
     * the next activation initialises again.
     */
    public static void shutdown() {
        try {
            Monitor.instance().shutdown();
            listeners.clear();
            Processor.instance().shutdown();
        } finally {
            started = false;
            FusionReactorService.initialized = false;
        }
    }

    private static void startThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** @return the work folder of this name under instance_location, created if needed */
    public static File checkAndCreateFolder(String name) {
        String home = configuration == null ? null : configuration.getStringValue("instance_location");
        File folder = new File(home == null ? "." : home, name);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            log("Could not create folder " + folder.getAbsolutePath());
        }
        return folder;
    }

    /** Rotates the folders in logdir other than the current log folder (logpath). */
    public static void cleanOldLogFolders() {
        String logdir = configuration.getStringValue("logdir");
        String logpath = configuration.getStringValue("logpath");
        File[] folders = logdir == null ? null : new File(logdir).listFiles();
        if (folders == null) {
            return;
        }
        File current = logpath == null ? null : new File(logpath).getAbsoluteFile();
        List<File> old = new ArrayList<File>();
        for (File f : folders) {
            if (f.isDirectory() && !f.getAbsoluteFile().equals(current)) {
                old.add(f);
            }
        }
        if (!old.isEmpty()) {
            log("Rotating " + old.size() + " old log folder(s).");
            Scheduler.instance().rotateOldFolders(old);
        }
    }

    /** Adds a listener of the in-process event bus; a listener is held once. */
    public static void addEventListener(FusionEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeEventListener(FusionEventListener listener) {
        listeners.remove(listener);
    }

    /** Hands the event to every listener in turn; a failing listener is logged and skipped. */
    public static void dispatch(FusionEvent event) {
        for (FusionEventListener listener : listeners) {
            try {
                listener.handle(event);
            } catch (RuntimeException e) {
                log("Event listener " + listener + " failed", e);
            }
        }
    }

    public static void log(String message) {
        FusionReactorService.log(message);
    }

    public static void log(String message, Exception e) {
        FusionReactorService.log(message, e);
    }

    /** Logs to the reactor log at FINE. */
    public static void debug(String message) {
        if (FusionReactorService.logService != null) {
            FusionReactorService.logService.log("reactor", Level.FINE, message);
        }
    }

    /** @return a field of a space-separated log line: "-" for null or empty, spaces as "_" */
    public static String toLogString(Object value) {
        String s = value == null ? "" : value.toString();
        return s.isEmpty() ? "-" : s.replace(' ', '_');
    }

    /** @return a double-quoted field of a space-separated log line, "-" for null */
    public static String toLogQuotedString(String value) {
        return value == null ? "-" : "\"" + value.replace("\"", "\\\"") + "\"";
    }

    public static String md5(String s) {
        return Encoder.md5(s);
    }

    /** @return the credential the Enterprise Dashboard sends for a stored administrator hash */
    public static String dashboardCredential(String hash) {
        return md5(hash);
    }

    public static long getStartedAt() {
        return startedAt;
    }

    public static String getStartedString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(startedAt));
    }

    /** @return the bundle version as "major.minor.micro", with "-qualifier" when it has one */
    public static String getVersionString() {
        return ProductVersion.format(bundleContext == null ? Version.emptyVersion : bundleContext.getBundle().getVersion());
    }

    /** @return the build: the bundle's last-modified stamp, else its version qualifier */
    public static String getBuildString() {
        if (bundleContext == null) {
            return "";
        }
        String stamp = bundleContext.getBundle().getHeaders().get("Bnd-LastModified");
        return stamp != null ? stamp : bundleContext.getBundle().getVersion().getQualifier();
    }

    public static String getInstanceName() {
        return configuration.getStringValue("name");
    }

    public static String getCookieName() {
        return userManager.getCookieName();
    }

    /** Platform Enterprise or above. */
    public static boolean isEnterpriseEdition() {
        IODLicenseService odl = OsgiServiceFinder.find(IODLicenseService.class);
        return odl != null && odl.getPlatformType() != null && odl.getPlatformType().compareTo(EPlatformType.Enterprise) >= 0;
    }

    /** Configured as an Enterprise Monitor (enterprise.monitor). */
    public static boolean isEnterpriseMonitor() {
        return configuration.getBooleanValue("enterprise.monitor");
    }

    /** @return how many web requests have been running for at least the given time */
    public static int getNumberOfLongRunningRequests(int millis) {
        ITransit transit = OsgiServiceFinder.find(ITransit.class);
        if (transit == null) {
            return 0;
        }
        int count = 0;
        for (BaseTransaction txn : transit.query("WebRequest", (short) 5)) {
            if (txn.getDuration() >= millis) {
                count++;
            }
        }
        return count;
    }
}
