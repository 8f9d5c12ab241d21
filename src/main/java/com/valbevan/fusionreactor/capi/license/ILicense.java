package com.valbevan.fusionreactor.capi.license;

/**
 * The host's current licence state (a host service).
 */
public interface ILicense {
    boolean isLicensed();

    boolean isCloud();

    boolean isShippingOtelData();

    LicenseState getState();

    String getLicenseKey();

    String getLicenseName();

    /** Lease expiry time in ms, 0 when there is none. */
    long getLeaseExpiry();
}
