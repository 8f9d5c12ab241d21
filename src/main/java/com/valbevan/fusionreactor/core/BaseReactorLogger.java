package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.service.FusionReactorService;

/**
 * Base of the subsystems that log to the reactor log with their name as prefix.
 */
public class BaseReactorLogger {
    private final String subsystem;

    public BaseReactorLogger(String subsystem) {
        this.subsystem = subsystem;
    }

    /** Logs "subsystem: message". */
    protected void log(String message) {
        FusionReactorService.log(subsystem + ": " + message);
    }
}
