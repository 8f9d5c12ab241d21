/*
 * Runs the ephemeral data service's polling as an OSGi service. start registers the poller with
 * the container, then builds a fixed pool of daemon worker threads and a driver thread that
 * submits poll tasks to that pool. stop unregisters, shuts the pool down and then halts the
 * driver. A rejection handler clears a handler's enqueued flag whenever its task is dropped, so
 * the driver can queue that handler again on a later cycle. dbgInfo reads the pool counters and
 * the driver's last runtime, so it needs start to have run first, because executor and driver stay
 * null until then.
 */
package com.valbevan.fusionreactor.pages.enterprise.edds.poller;

import com.valbevan.fusionreactor.pages.enterprise.edds.IEDEphemeralLogger;
import com.valbevan.fusionreactor.pages.enterprise.edds.IEphemeralDataService;

import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class EphemeralPoller implements IEphemeralPoller {
    private final IEphemeralDataService edds;
    private final IEDEphemeralLogger logger;

    private EState state = EState.STOPPED;

    private ServiceRegistration registration;
    private final BundleContext context;
    private ThreadPoolExecutor executor;
    private EphemeralPollerDriver driver;

    public static final String LOG_PREFIX = "[EDS Poller]";

    public static final long DRIVER_MIN_RUNTIME = 1000L;

    public EphemeralPoller(BundleContext context, IEphemeralDataService edds, IEDEphemeralLogger logger) {
        this.context = context;
        this.edds = edds;
        this.logger = logger;
    }

    @Override
    public EState getState() {
        return state;
    }

    @Override
    public synchronized void stop() {
        unregisterService();
        stopExecutors();
        // The state changes only after the service and thread steps have returned, so any reader
        // sees RUNNING or STOPPED once the work is done.
        state = EState.STOPPED;
    }

    @Override
    public synchronized void start() {
        registerService();
        startExecutors();
        state = EState.RUNNING;
    }

    /**
     * Uses the default locale's grouping, so a count of 12345 shows as "12,345" in an English
     * locale.
     */
    private final NumberFormat fmt = NumberFormat.getInstance();

    @Override
    public Map<String, String> dbgInfo() {
        Map<String, String> debugMap = new LinkedHashMap<>();

        debugMap.put("State",
            getState().toString());

        // Max is the fixed pool size, HWM is the most threads the pool has ever held, and Current
        // is the live thread count, for example "30 / 12 / 12".
        debugMap.put("Executor Size (Max/HWM/Current)",
            String.format("%d / %d / %d",
                executor.getMaximumPoolSize(),
                executor.getLargestPoolSize(),
                executor.getPoolSize()));

        debugMap.put("Executor Active/Queued/Completed",
            String.format("%d / %s / %s",
                executor.getActiveCount(),
                fmt.format(executor.getQueue().size()),
                fmt.format(executor.getCompletedTaskCount())));

        debugMap.put("Poll Driver Last Runtime",
            String.valueOf(driver.getLastRuntime()));

        return debugMap;
    }

    /**
     * Register this service instance with the OSGi container.
     */
    private synchronized void registerService() {
        // The handle is kept so that unregisterService can withdraw this exact registration.
        registration = context.registerService(IEphemeralPoller.class, this, new Hashtable());
        debug("Service registered.");
    }

    /**
     * Remove this service from the OSGi container.
     */
    private synchronized void unregisterService() {
        // The null check makes a second stop, or a stop without a registration, do nothing.
        if (registration != null) {
            registration.unregister();
            registration = null;
            debug("Service unregistered.");
        }
    }

    void debug(String text) {
        logger.debug(LOG_PREFIX + " " + text);
    }

    /**
     * The cast holds because newFixedThreadPool returns a ThreadPoolExecutor. With the property
     * unset, the pool runs 30 workers.
     */
    private void startExecutors() {
        // Pool size can be overridden with the fr.ed.ds.executorcount system property.
        executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(Integer.getInteger("fr.ed.ds.executorcount", 30), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("FusionReactor - Ephemeral Data Service - Poll Worker");
                // Daemon workers do not keep the JVM alive on exit.
                t.setDaemon(true);
                return t;
            }
        });

        // A rejected poll task is dropped, and its handler may be queued again.
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                ((EphemeralPollerDriver.PollTask) r).handler.unsetEnqueued();
            }
        });

        debug("Executor created and ready with " + executor.getMaximumPoolSize() + " maximum threads.");

        // The driver is built after the executor because every task it creates goes into this
        // pool.
        driver = new EphemeralPollerDriver(edds, executor);
        driver.start();
        debug("Driver started.");
    }

    private void stopExecutors() {
        // shutdownNow interrupts running polls and drops queued tasks. The dropped tasks, and
        // anything the driver submits before it halts, go to the handler above.
        for (Runnable dropped : executor.shutdownNow()) {
            // Queued tasks never run, so their finally block never clears the flag. Passing each
            // one to the handler clears it here instead.
            executor.getRejectedExecutionHandler().rejectedExecution(dropped, executor);
        }
        // This call blocks for up to five seconds while the driver thread ends.
        driver.halt();
        debug("Executor and driver halted.");
    }
}
