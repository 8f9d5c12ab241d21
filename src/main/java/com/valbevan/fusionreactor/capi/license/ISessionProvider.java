package com.valbevan.fusionreactor.capi.license;

/**
 * The host's cloud session and client ids (a host service).
 */
public interface ISessionProvider {
    String getSessionId();

    String getClientId();
}
