package com.valbevan.fusionreactor.plugin.caps;

/**
 * Plugin capability: polled by the plugin manager on a timer.
 */
public interface ISchedulable {

    long getPollIntervalMilliseconds();

    /**
     * @return 0 for a fixed rate, anything else for a fixed delay between polls
     */
    int getScheduleStrategy();

    /**
     * @param serial 0 on the first poll, then counting up
     * @return false to stop further polls
     */
    boolean poll(long serial);
}
