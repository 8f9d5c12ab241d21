package com.valbevan.fusionreactor.api;

/**
 * Which signals are shipped, given to applications by FRAPI.
 */
public interface ISignalState {
    boolean metricsEnabled();

    boolean logsEnabled();

    boolean tracesEnabled();
}
