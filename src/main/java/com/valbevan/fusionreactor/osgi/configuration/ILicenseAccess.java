package com.valbevan.fusionreactor.osgi.configuration;

/**
 * The host's licence key and activation mode (a host service).
 */
public interface ILicenseAccess {
    /** @return the licence key, null when there is none. */
    String getLicenseKey();

    boolean isManualActivation();
}
