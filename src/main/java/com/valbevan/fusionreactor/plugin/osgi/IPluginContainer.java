package com.valbevan.fusionreactor.plugin.osgi;

import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;

import java.util.TimerTask;

/**
 * A loaded plugin with its bundle, platform, failure and poll state.
 */
public interface IPluginContainer {

    IBundleWrapper getBundle();

    IPlugin getPlugin();

    void setPlatform(IPluginPlatform platform);

    /**
     * @param failure null clears an earlier failure
     */
    void setFailure(Throwable failure);

    long getPollSerial();

    void incrementPollSerial();

    void zeroPollSerial();

    void setLastPoll();

    TimerTask getPollTimerTask();

    void setPollTimerTask(TimerTask timerTask);
}
