package com.valbevan.fusionreactor.pages.enterprise.edds.poller;

import java.util.Map;

/**
 * <p>
 * Defines the interface for accessing the EDS poller.  The poller is responsible for polling
 * the EDS at a regular schedule and retrieving the latest data for all known servers.
 * </p>
 */
public interface IEphemeralPoller {

    /**
     * <p>
     * Returns the current state of the poller, showing if it is running or stopped.
     * </p>
     *
     * @return The current execution state of the poller.
     */
    EState getState();

    /**
     * <p>
     * Stops the poller.  This will cause the poller to cease polling the remote
     * FusionReactor instances for updates.
     * </p>
     */
    void stop();

    /**
     * <p>
     * Starts the poller.
     * </p>
     */
    void start();

    /**
     * <p>
     * Returns some useful debugging information about the state of the poller.
     * </p>
     *
     * @return A map of key name values.
     */
    Map<String, String> dbgInfo();

    /**
     * <p>
     * The state of the poller.
     * </p>
     */
    public static enum EState {
        /**
         * <p>
         * Poller is running.
         * </p>
         */
        RUNNING,

        /**
         * <p>
         * The poller is stopped and not available.
         * </p>
         */
        STOPPED,
    }
}
