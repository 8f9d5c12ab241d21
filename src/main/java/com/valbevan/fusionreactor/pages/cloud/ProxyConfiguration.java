package com.valbevan.fusionreactor.pages.cloud;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.osgi.service.event.Event;
import org.osgi.service.log.LogService;

public class ProxyConfiguration {
    private final IConfiguration configuration;
    private final LogService     log;
    private final Map<String, String> runningConfig = new LinkedHashMap<>();

    public ProxyConfiguration(IConfiguration configuration, LogService log) {
        this.configuration = configuration;
        this.log = log;

        initializeRunningConfig();
    }

    // A non-empty system property overrides the stored configuration
    public String get(String configurationName) {
        if (System.getProperties().containsKey(configurationName) && !System.getProperty(configurationName).isEmpty()) {
            return System.getProperty(configurationName);
        }
        return configuration.getStringValue(configurationName);
    }

    public String getEncoded(String configurationName) {
        if (System.getProperties().containsKey(configurationName) && !System.getProperty(configurationName).isEmpty()) {
            return System.getProperty(configurationName);
        }
        return configuration.getEncodedValue(configurationName);
    }

    public String getHost() {
        return get("fr.http.proxyHost");
    }

    public int getPort() {
        String portString = get("fr.http.proxyPort");
        if(portString != null && !portString.isEmpty()) {
            return Integer.parseInt(portString);
        }
        return 1080;
    }

    public String getUsername() {
        return get("fr.http.proxyUser");
    }

    public String getPassword() {
        try {
            return getEncoded("fr.http.proxyPassword");
        } catch(IllegalArgumentException iae) {
            String warning = "Warning:  Could not obtain an encoded password from configuration.  "
                    + "You should delete, save, set and re-save the Proxy password again in FusionReactor > Settings.";
            log.log(LogService.LOG_WARNING, warning);
        }
        return null;
    }

    public String getAuthType() {
        return get("fr.http.proxyAuthType");
    }

    public String getWorkstation() {
        return get("fr.http.proxyWorkstation");
    }

    public String getDomain() {
        return get("fr.http.proxyDomain");
    }

    public boolean isEnabled() {
        return Boolean.parseBoolean(get("fr.http.proxy.enabled"));
    }

    private void initializeRunningConfig() {
        Properties props = configuration.getAsProperties();
        runningConfig.clear();

        for(String key : props.stringPropertyNames()) {
            // It's proxy-related, we care about it
            if(key.toLowerCase(Locale.ENGLISH).startsWith("fr.http.proxy")) {
                String value = props.getProperty(key);
                runningConfig.put(key, value);
            }
        }
    }

    /**
     *  Compares a running configuration with an incoming configuration, returns true if the incoming one differs.  This
     *  is to know if FR needs to reboot or not to apply changes.
     *
     * @param event The configuration change event.
     * @return true if the difference between incoming and running configuration requires a reboot.
     */
    public boolean shouldRestart(Event event) {
        try {
            Map<String, String> incomingConfig = new LinkedHashMap<>();

            // We build a Map representing the incoming configuration
            for(String key : event.getPropertyNames()) {
                if("event.topics".equals(key)) {
                    continue;
                }
                String value = (String) event.getProperty(key);

                // Don't let inconsequential deletions count against us
                if(value.equals("__DELETE__")) {
                    continue;
                }

                // We only care about proxy settings
                if(!key.toLowerCase(Locale.ENGLISH).startsWith("fr.http.proxy")) {
                    continue;
                }
                incomingConfig.put(key, value);
            }

            if(incomingConfig.isEmpty()) {
                // If there's no change to known running configuration, don't restart.
                log.log(LogService.LOG_DEBUG, "Restart false (no config changes)");
                return false;
            }

            // Special case - the enablement setting is part of the incoming config
            if(incomingConfig.containsKey("fr.http.proxy.enabled")) {

                // If it differs from the running config restart
                if(!incomingConfig.get("fr.http.proxy.enabled").equals(runningConfig.get("fr.http.proxy.enabled"))) {
                    log.log(LogService.LOG_DEBUG, "Restart true (proxy enablement change)");
                    return true;
                }
            }

            // No restart while the proxy stays disabled
            if(!Boolean.parseBoolean(runningConfig.get("fr.http.proxy.enabled"))) {
                log.log(LogService.LOG_DEBUG, "Restart false (proxy remains disabled)");
                return false;
            }

            // Otherwise we need to know if at least one setting is different.
            // Any difference warrants a restart.
            for(Map.Entry<String, String> entry : incomingConfig.entrySet()) {
                if(!entry.getValue().equals(runningConfig.get(entry.getKey()))) {
                    log.log(LogService.LOG_DEBUG, "Restart true (changed attribute: " + entry.getKey() + ", was " + runningConfig.get(entry.getKey()) + ", now " + entry.getValue());
                    return true;
                }
            }
            log.log(LogService.LOG_DEBUG, "Restart false");
            return false;
        } finally {
            // Update stored config
            initializeRunningConfig();
        }
    }

}
