package com.valbevan.fusionreactor.plugin.impl;

import java.util.TimerTask;

/**
 * A TimerTask that can be asked whether it has been cancelled.
 */
public abstract class CheckableTimerTask extends TimerTask {
    private volatile boolean cancelled;

    @Override
    public boolean cancel() {
        cancelled = true;
        return super.cancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
