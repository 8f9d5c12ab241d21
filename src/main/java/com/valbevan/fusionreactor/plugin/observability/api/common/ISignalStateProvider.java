package com.valbevan.fusionreactor.plugin.observability.api.common;

/**
 * Optional service: which telemetry signals are being shipped.
 */
public interface ISignalStateProvider {

    boolean metricsEnabled();

    boolean logsEnabled();

    boolean tracesEnabled();
}
