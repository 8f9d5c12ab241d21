package com.valbevan.fusionreactor.capi.license;

/**
 * State of the host's licence.
 */
public enum LicenseState {
    INACTIVE, ACTIVE
}
