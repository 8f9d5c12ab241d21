package com.valbevan.fusionreactor.pages.enterprise.edds.poller;

import com.valbevan.fusionreactor.pages.enterprise.edds.IEphemeralDataService;
import com.valbevan.fusionreactor.pages.enterprise.edds.RemoteInstanceInboundHandler;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The driver thread for polling ephemerals out of the EDS. This runs periodically and queues polling work to be
 * performed as a result.
 */
class EphemeralPollerDriver extends Thread {
    /**
     * Time to sleep between driver runs, in milliseconds.
     */
    private static final long SLEEP_TIME = 200L;

    /**
     * The last runtime we had.
     */
    private long lastRuntime;

    private final IEphemeralDataService edds;
    private final ThreadPoolExecutor executor;

    /**
     * Set when run starts, so halt before that only sets the flag.
     */
    private Thread us;

    /**
     * We won't rely on this solely to finish this thread. We need to send the actual thread an interrupt too.
     */
    public volatile boolean halt = false;

    public static final long FIVE_SECONDS_MS = 5000L;

    /**
     * @param edds     The data service.
     * @param executor The executor.
     */
    EphemeralPollerDriver(IEphemeralDataService edds, ThreadPoolExecutor executor) {
        super("FusionReactor - Ephemeral Data Service - Poll Driver");
        this.edds = edds;
        this.executor = executor;
        // A daemon driver never blocks JVM exit.
        setDaemon(true);

        // In this class the property only prints a warning.
        if (Boolean.getBoolean("fr.ed.ds.debug.continuous")) {
            System.err.println("FusionReactor - Ephemeral Poll Driver:  Warning, EPD is running in continuous mode." +
                " This is used for debugging only!");
        }
    }

    @Override
    public void run() {
        this.us = Thread.currentThread();

        // Default age of data is five seconds -- if the data is any older than that, we'll be querying this instance.
        long dataAge = Long.getLong("fr.ed.ds.pollinterval", FIVE_SECONDS_MS);
        // An interrupt during this delay is ignored, and the loop then checks halt.
        long initialDelay = Long.getLong("fr.ed.ds.debug.pollinitdelay", 0);
        if (initialDelay > 0) {
            System.err.println("FusionReactor - EPD - Warning!  Ephemeral Poll Driver is sleeping for an initial delay of " + initialDelay + "ms.");
            try {
                Thread.sleep(initialDelay);
            } catch (InterruptedException e) {
                // Ignored.
            }
            System.err.println("FusionReactor - EPD - Initial sleep complete.");
        }

        while (!halt) {
            long now = System.currentTimeMillis();

            for (RemoteInstanceInboundHandler handler : edds.getHandlers().values()) {
                // Because && short-circuits, testAndSetEnqueued is only called for handshaken
                // handlers with no data, or data older than dataAge. With the 5000 ms default, age
                // 5001 qualifies and 5000 does not. It marks the handler as enqueued, so each
                // handler has at most one pending PollTask.
                if (handler.handshaken() &&
                    (handler.getPollData() == null ||
                        handler.getPollData().age() > dataAge) &&
                    !handler.testAndSetEnqueued()) {
                    executor.execute(new PollTask(handler));
                }
            }

            // Measures only the scan and queueing, not the polls, which run on the pool.
            lastRuntime = System.currentTimeMillis() - now;

            // Finally, sleep.
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                // Ignored; if we've been halted the loop condition ends the thread.
            }
        }
    }

    /**
     * Will block for up to five seconds while the internal thread stops.
     */
    public void halt() {
        // Tell the thread we should be stopping.
        halt = true;

        // The join is skipped when the thread never started or has already ended.
        if (us != null && us.isAlive()) {
            // Interrupt it in case it's sleeping.
            us.interrupt();

            try {
                // Returns after 5000 ms even if the thread is still running.
                us.join(FIVE_SECONDS_MS);
            } catch (InterruptedException e) {
                // Ignored.
            }
        }
    }

    /**
     * How long did the driver take to run? If this method returns 0 then the driver may not have run yet.
     *
     * @return The last runtime, in milliseconds.
     */
    public long getLastRuntime() {
        return lastRuntime;
    }

    /**
     * A pollable task.
     */
    static class PollTask implements Runnable {
        final RemoteInstanceInboundHandler handler;

        public PollTask(RemoteInstanceInboundHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // The Throwable is caught here so it never reaches the executor, and the finally still
            // clears the flag.
            try {
                handler.poll();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // Make sure we're ready to be requeued when this finishes.
                handler.unsetEnqueued();
            }
        }
    }

}
