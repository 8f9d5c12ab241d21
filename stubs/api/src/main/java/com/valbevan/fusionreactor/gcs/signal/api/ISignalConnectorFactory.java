/* Stand-in for the agent host's cloud control-channel (signal) API; optional service, registered
   by nothing here (absent: the cloud status shows disabled). */
package com.valbevan.fusionreactor.gcs.signal.api;

import java.util.Date;
import java.util.Map;

/**
 * Status of the host's cloud control channel.
 */
public interface ISignalConnectorFactory
{
    enum ESignalConnectionState
    {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    boolean isEnabled();

    boolean isConnected();

    ESignalConnectionState getConnectionState();

    /** @return when the channel connected, or disconnected when not connected */
    Date getConnectionTime();

    String getEndpoint();

    Throwable getLastException();

    /** @return channel metrics by name, e.g. "Connection Retry Thread Alive" (a String value) */
    Map<String, Object> getMetrics();
}
