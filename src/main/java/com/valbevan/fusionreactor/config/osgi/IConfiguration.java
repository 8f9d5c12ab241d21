package com.valbevan.fusionreactor.config.osgi;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;

import java.util.Map;
import java.util.Properties;

/**
 * The instance's configuration: dotted keys with string values, read typed, changed and saved.
 */
public interface IConfiguration {

    /**
     * @return the value, or null if the key is not set
     */
    String getStringValue(String key);

    String getStringValue(String key, String defaultValue);

    boolean getBooleanValue(String key);

    boolean getBooleanValue(String key, boolean defaultValue);

    int getIntValue(String key);

    int getIntValue(String key, int defaultValue);

    long getLongValue(String key);

    long getLongValue(String key, long defaultValue);

    /**
     * @return the DES-decoded secret stored under the key (null or "" as stored)
     * @throws IllegalArgumentException if the stored value cannot be decoded
     */
    String getEncodedValue(String key);

    /**
     * @return a copy of every key and value
     */
    Properties getAsProperties();

    /**
     * Stores and saves one value, then posts the change events; a null value removes the key.
     */
    void setValue(String key, String value) throws ConfigurationInvalidException;

    /**
     * Stores and saves a set of form changes, then posts the change events: "__" in a key stands
     * for ".", the value "__DELETE__" removes the key, "********" keeps the stored secret, the keys
     * listed in "ignore_encrypt_des" are DES-encrypted, and "ignore_*" and request keys are
     * skipped.
     */
    void applyChanges(Map<String, ?> changes) throws ConfigurationInvalidException;

    /**
     * Removes the key ("__" standing for ".") and saves.
     */
    void removeKey(String key);
}
