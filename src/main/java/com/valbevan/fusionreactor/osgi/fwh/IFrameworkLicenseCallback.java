/* Stand-in for the agent host's licence-change callback API. It lives in src, beside License,
   whose type is the product's LicenseType. */
package com.valbevan.fusionreactor.osgi.fwh;

/**
 * Whiteboard service: the host's licence service calls every one when the licence changes.
 */
public interface IFrameworkLicenseCallback {
    /** @param newLicense the new licence, may be null */
    void licenseChanged(License oldLicense, License newLicense);
}
