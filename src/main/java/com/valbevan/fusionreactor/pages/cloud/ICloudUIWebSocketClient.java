/*
 * Read-only view of a cloud UI websocket client's configuration and connection state.
 */
package com.valbevan.fusionreactor.pages.cloud;

import java.util.Date;

public interface ICloudUIWebSocketClient {

    boolean isEnabled();

    String getEndpoint();

    Date getConnectionTimestamp();

    boolean isConnected();

    boolean isConnecting();

}
