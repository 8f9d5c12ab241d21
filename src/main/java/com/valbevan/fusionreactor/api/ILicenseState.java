package com.valbevan.fusionreactor.api;

/**
 * Licence flags given to applications by FRAPI.
 */
public interface ILicenseState {
    boolean isLicensed();

    boolean isCloud();

    boolean isShippingOtelData();
}
