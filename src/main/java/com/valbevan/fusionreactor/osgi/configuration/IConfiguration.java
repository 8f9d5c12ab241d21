package com.valbevan.fusionreactor.osgi.configuration;

/**
 * Read access to the instance's configuration with a default for absent keys.
 */
public interface IConfiguration {

    String getStringValueOrDefault(String key, String defaultValue);

    boolean getBooleanValueOrDefault(String key, boolean defaultValue);
}
