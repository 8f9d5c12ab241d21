package com.valbevan.fusionreactor.plugin.observability.api.common.shipper;

/**
 * Optional service: the state of one telemetry shipper, shown on the status page. Numeric settings
 * a shipper does not have are -1.
 */
public interface ITelemetryShipper {

    enum EnabledState {
        ENABLED, DISABLED
    }

    enum ExporterFormat {
        JSON, PROTOBUF
    }

    boolean isEnabled();

    EnabledState getEnabledState();

    String getEndpoint();

    String getExporterProtocol();

    ExporterFormat getExporterFormat();

    String getCompression();

    long getShipRate();

    long getCollectRate();

    long getTimeoutMillis();

    long getInitialBackoffMillis();

    long getMaxBackoffMillis();

    double getBackoffMultiplier();

    int getMaxRetryAttempts();

    boolean hasRetryPredicate();

    boolean hasRetryModeInfo();

    int getRequestQueueSize();

    boolean isInRetryMode();

    /**
     * @return the last shipment, or null before the first
     */
    RequestResultHolder getRequestResultHolder();

    /**
     * Lower values are listed first.
     */
    int getStatusPagePriority();
}
