package com.valbevan.fusionreactor.capi.license;

/**
 * Licence type, ordered: types after STD are the enterprise types.
 */
public enum LicenseType {
    NONE, STD, ENTERPRISE, ULTIMATE
}
