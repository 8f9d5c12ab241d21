/*
 * Takes the core configuration's Properties once, at construction, and getValue looks keys up
 * there.
 */
package com.valbevan.fusionreactor.core.api;

import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.util.Properties;

/**
 * Snapshot of the configuration taken when it is created.
 */
public class ConfigurationSurrogateImpl implements ConfigurationSurrogate {

    private final Properties values;

    public ConfigurationSurrogateImpl() {
        // Before the core has a configuration, the snapshot is empty and every lookup returns
        // null.
        values = FusionReactor.configuration == null ? new Properties() : FusionReactor.configuration.getAsProperties();
    }

    public String getValue(String key) {
        return values.getProperty(key);
    }
}
