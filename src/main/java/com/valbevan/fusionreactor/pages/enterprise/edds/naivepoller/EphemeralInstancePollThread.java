package com.valbevan.fusionreactor.pages.enterprise.edds.naivepoller;

import com.valbevan.fusionreactor.pages.enterprise.edds.IEDEphemeralLogger;
import com.valbevan.fusionreactor.pages.enterprise.edds.RemoteInstanceInboundHandler;

import java.util.Map;

/**
 * Polls every handshaken {@link RemoteInstanceInboundHandler} in turn, sleeping for the given interval between runs.
 */
public class EphemeralInstancePollThread extends Thread {
    /**
     * The name of this thread.
     */
    public static final String NAME = "FusionReactor - Enterprise Dashboard - Ephemeral Instance Poller";
    /**
     * The {@link RemoteInstanceInboundHandler}s to poll.
     */
    public final Map<String, RemoteInstanceInboundHandler> ephemerals;
    private final int interval;
    private final IEDEphemeralLogger logger;

    /**
     * -1 means no pass has completed yet; dbgGetPollSystemState shows it as "Incomplete".
     */
    private long lastDuration = -1;

    /**
     * @param ephemerals The instance map to poll.
     * @param interval   The interval to delay between run loops.
     * @param logger     A logger instance.
     */
    public EphemeralInstancePollThread(Map<String, RemoteInstanceInboundHandler> ephemerals, int interval,
                                       IEDEphemeralLogger logger) {
        super(NAME);
        this.ephemerals = ephemerals;
        this.interval = interval;
        this.logger = logger;
    }

    private volatile boolean halt = false;
    /**
     * Set only once run starts, so calling halt before that only sets the flag and skips the
     * interrupt and join.
     */
    private Thread us;

    /**
     * Stops the poll loop, waiting up to five seconds for the thread to finish.
     */
    public void halt() {
        // We can't rely on the stop to fully mark us dead, so we'll interrupt
        // us for good measure.
        // We also use halt to determine whether we've just been interrupted by
        // halt or not.
        halt = true;
        if (us != null) {
            try {
                us.interrupt();
                us.join(5000);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * @return The duration of the last completed poll run in milliseconds, or -1 if none has completed.
     */
    public long lastDuration() {
        return this.lastDuration;
    }

    /**
     * This method must _never_ lock. It's only meant to act as a pressure gauge when something else has failed, locking up the entire stack.
     *
     * @return A debugging bit of state to help diagnose issues with this class.
     */
    public String dbgGetPollSystemState() {
        // Reads the fields directly without locking, as the rule above requires.
        String threadState = us != null && us.isAlive() ? "Alive" : "Dead";
        return String.format("Poll thread: [%s]<br>Last duration: [%s]",
            threadState,
            lastDuration == -1 ? "Incomplete" : lastDuration);
    }

    @Override
    public void run() {
        // Recorded so halt can interrupt and join this thread.
        us = Thread.currentThread();
        logger.debug("[Poller] Starting.");

        while (!halt) {
            try {
                // The sleep comes before the poll, so the first pass runs one interval after
                // start.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // An interrupt that did not come from halt just cuts the sleep short and polls at
                // once.
                if (halt) {
                    // We've been stopped, so just bail.
                    return;
                }
                // Otherwise we can just continue processing.
            }

            try {
                long start = System.currentTimeMillis();
                for (RemoteInstanceInboundHandler value : ephemerals.values()) {
                    // Handlers that have not handshaken are skipped until a later pass.
                    if (value.handshaken()) {
                        value.poll();
                    }
                }
                // Only set when a whole pass finishes; if a poll throws, the previous value stays.
                lastDuration = System.currentTimeMillis() - start;

            } catch (Throwable t) {
                // Makes debugging stuff far more obvious.
                t.printStackTrace();
            }
        }

        logger.debug("[Poller] Stopping.");
    }

}
