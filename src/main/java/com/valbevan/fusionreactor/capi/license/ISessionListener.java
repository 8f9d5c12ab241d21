package com.valbevan.fusionreactor.capi.license;

/**
 * Whiteboard service: the session provider calls every one when the session or client id changes.
 */
public interface ISessionListener {
    void newSessionReceived(String sessionId, String clientId);
}
