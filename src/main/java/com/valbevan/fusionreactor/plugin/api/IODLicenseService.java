package com.valbevan.fusionreactor.plugin.api;

import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;

/**
 * The host's licence: whether it is licensed, and its platform, edition and instance type (a host
 * service).
 */
public interface IODLicenseService {
    boolean isLicensed();

    boolean isCloudLicensed();

    boolean isUltimate();

    IBundlePlatformTypes.EPlatformType getPlatformType();

    IBundlePlatformTypes.EBundleEditions getEdition();

    IBundlePlatformTypes.EInstanceType getInstanceType();
}
