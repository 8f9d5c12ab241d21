package com.valbevan.fusionreactor.osgi.configuration;

/**
 * Whether the user opted in to sending a kind of usage data (e.g. "usage").
 */
public interface IUsageData {

    boolean isEnabled(String kind);
}
