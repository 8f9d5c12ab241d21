/* Stand-in for the agent host's licence value object. It lives in src because its type is the
   product's LicenseType. */
package com.valbevan.fusionreactor.osgi.fwh;

import com.valbevan.fusionreactor.capi.license.LicenseType;

/**
 * A licence: its key (may be null) and type; equal when both match.
 */
public class License {
    private final String licenseKey;
    private final LicenseType type;

    public License(String licenseKey, LicenseType type) {
        this.licenseKey = licenseKey;
        this.type = type;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public LicenseType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof License)) {
            return false;
        }
        License other = (License) o;
        return type == other.type && (licenseKey == null ? other.licenseKey == null : licenseKey.equals(other.licenseKey));
    }

    @Override
    public int hashCode() {
        return (licenseKey == null ? 0 : licenseKey.hashCode()) * 31 + (type == null ? 0 : type.hashCode());
    }
}
