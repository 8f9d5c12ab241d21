/*
 * A daemon thread that keeps calling client.connect until the client reports connected or halt is
 * called, optionally after a randomised start-up delay. Failed attempts are followed by a wait
 * that starts at 10 s, grows 1.2 times per failure and is capped at 60 s. Waits are made of 200 ms
 * sleeps that check halted, so halt takes effect within about 200 ms.
 */
package com.valbevan.fusionreactor.pages.cloud;

import com.valbevan.fusionreactor.toolkit.thread.FusionReactorThreadGroup;

import org.osgi.service.log.LogService;

public class CloudUIWebSocketConnectingThread extends Thread {

    private static final String THREAD_NAME = "FusionReactor - Cloud UI - WebSocket Startup Thread";

    /**
     * Successive waits run 10000, 12000, 14400, 17280 ms and so on, reaching this 60000 ms cap
     * after about ten failures.
     */
    private static final float MAX_RETRY_INTERVAL = 1000 * 60;
    protected static final float MIN_RETRY_INTERVAL = 1000 * 10;
    private static final float RETRY_MULTIPLIER = 1.2f;

    /**
     * Defaults to a random value between 10000 and 20000 ms, picked once when the class loads; the
     * fr.ui.ws.startup_delay_ms system property overrides it.
     */
    protected static final long STARTUP_DELAY = Long.getLong("fr.ui.ws.startup_delay_ms", (long) (1000 * 10 + (Math.random() * (1000 * 10))));

    private final CloudUIWebSocketClient client;
    private final boolean delayStartUp;
    private final LogService log;

    /**
     * run resets this to false on start, so a halt made before run begins has no effect.
     */
    private boolean halted = false;
    private float retryInterval = MIN_RETRY_INTERVAL;

    public CloudUIWebSocketConnectingThread(CloudUIWebSocketClient client, boolean delayStartUp, LogService log) {
        super(FusionReactorThreadGroup.getThreadGroup(), THREAD_NAME);
        setDaemon(true);

        this.client = client;
        this.delayStartUp = delayStartUp;
        this.log = log;
    }

    @Override
    public void run() {

        log.log(LogService.LOG_INFO, "running CloudUIWebSocketConnectingThread");
        halted = false;

        if (delayStartUp) {
            log.log(LogService.LOG_DEBUG, "CloudUIWebSocketConnectingThread - delaying start up by " + STARTUP_DELAY + "ms.");
            waitFor(STARTUP_DELAY);
        }

        // An exception from connect is logged and counted as a failed attempt, so the loop keeps
        // retrying.
        while (!client.isConnected() && !halted) {
            log.log(LogService.LOG_INFO, "CloudUIWebSocketConnectingThread - attempting connection");
            try {
                client.connect();
            } catch (Throwable t) {
                log.log(LogService.LOG_ERROR, "CloudUIWebSocketConnectingThread - error whilst attempting websocket connection", t);
            }
            if (!client.isConnected()) {
                log.log(LogService.LOG_DEBUG, "CloudUIWebSocketConnectingThread - websocket not connected - sleeping for " + retryInterval + "ms.");
                waitFor((int) retryInterval);
                // The interval grows only after a failure and is never reset within one thread
                // instance.
                retryInterval = Math.min(retryInterval * RETRY_MULTIPLIER, MAX_RETRY_INTERVAL);
            }
        }
        log.log(LogService.LOG_INFO, "CloudUIWebSocketConnectingThread - exiting - halted: " + halted + ", connected: " + client.isConnected());
    }

    private void waitFor(long durationMillis) {
        long finishTime = System.currentTimeMillis() + durationMillis;
        // Interrupts are swallowed; only the deadline or halt ends the wait.
        while (System.currentTimeMillis() < finishTime && !halted) {
            try {
                Thread.sleep(200);
            } catch (Throwable ignored) {

            }
        }
    }

    public void halt() {
        log.log(LogService.LOG_DEBUG, "CloudUIWebSocketConnectingThread - halted");
        halted = true;
    }

    public boolean halted() {
        return halted;
    }

}
