package com.valbevan.fusionreactor.capi;

/**
 * Read-only view of the running configuration handed out by FRAPI.
 */
public interface ConfigurationSurrogate {

    /**
     * @return the value of the dotted key, or null if it is not set
     */
    String getValue(String key);
}
