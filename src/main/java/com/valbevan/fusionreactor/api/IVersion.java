package com.valbevan.fusionreactor.api;

/**
 * The product version, an OSGi service.
 */
public interface IVersion {
    /** @return the version, as "major.minor.micro" with "-qualifier" when the version has one */
    String getVersion();
}
