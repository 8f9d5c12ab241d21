/*
 * String keys are folded to lower case on put, get, getProperty, containsKey and remove, so
 * "Content-Type" and "content-type" name one entry. A later put under a different case replaces
 * the earlier value.
 */
package com.valbevan.fusionreactor.core.universalProcessor;

import java.util.Locale;
import java.util.Properties;

/**
 * Properties whose keys match regardless of case (e.g. HTTP headers); keys are stored lower-cased.
 */
public class CaseInsensitiveProperties extends Properties {

    public synchronized Object put(Object key, Object value) {
        return super.put(fold(key), value);
    }

    public synchronized Object get(Object key) {
        return super.get(fold(key));
    }

    public String getProperty(String key) {
        return super.getProperty(fold(key).toString());
    }

    public synchronized boolean containsKey(Object key) {
        return super.containsKey(fold(key));
    }

    public synchronized Object remove(Object key) {
        return super.remove(fold(key));
    }

    /**
     * Locale.ENGLISH keeps folding independent of the default locale, such as Turkish dotted I.
     * Non-String keys pass unchanged.
     */
    private static Object fold(Object key) {
        return key instanceof String ? ((String) key).toLowerCase(Locale.ENGLISH) : key;
    }
}
