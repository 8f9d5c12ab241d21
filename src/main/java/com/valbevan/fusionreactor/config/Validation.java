/*
 * Maps configuration keys to rules and rejects a value that breaks its key's rule, with a message
 * shown to the user. The static block fills one shared map from key to rule string. validate looks
 * up the key, trims the value, and then either applies one of seven named numeric checks or treats
 * the rule as a regular expression the whole value must match. Keys with no rule pass unchecked.
 */
package com.valbevan.fusionreactor.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks configuration values that the code parses, before they are stored.
 */
public final class Validation {

    /**
     * A configuration value the code cannot take; the message is shown to the user.
     */
    @SuppressWarnings("serial")
    public static class ConfigurationInvalidException extends Exception {
        public ConfigurationInvalidException(String message) {
            super(message);
        }
    }

    /** Key to rule: a regular expression the value must match, or one of the numeric rules below. */
    private static final Map<String, String> RULES = new HashMap<String, String>();

    /**
     * The numeric rule names are compared with equals before any regex is tried, so they never act
     * as patterns; a regex rule must not spell one of these strings.
     */
    private static final String PORT = "port", PORT_OR_EMPTY = "port?", POSITIVE = "int>0", NOT_NEGATIVE = "int>=0",
            INTEGER = "int", NUMBER = "number", RATIO = "ratio";

    static {
        rule(PORT, "org.osgi.service.http.port", "org.osgi.service.http.port.secure");
        rule(PORT_OR_EMPTY, "fr.http.proxyPort");
        rule(POSITIVE, "logfile.dumpsize", "request.customtransaction.ses.offset", "remoting.server.poll_interval",
                "remoting.server.poll_timeout");
        rule(NOT_NEGATIVE, "logfile.size", "logfile.count", "frapi.logfile.size", "frapi.logfile.count",
                "fac.scheduler.mailjob.thresholdk", "fac.archive.retention.value", "monitoring.poll_failure_threshold",
                "probe.interval", "metrics.slow_threshold", "metric.running_requests.scaling", "metric.jdbc.scaling",
                "metric.historical.datapoints", "metric.memoryprobe.freemem.statusthreshold.ok2w",
                "metric.memoryprobe.freemem.statusthreshold.w2c", "metric.recent_request_mean_runtime_millis.statusthreshold.ok2w",
                "metric.recent_request_mean_runtime_millis.statusthreshold.w2c", "metric.recent_slow_pages.statusthreshold.ok2w",
                "metric.recent_slow_pages.statusthreshold.w2c", "metric.jdbc.statusthreshold.ok2w",
                "metric.jdbc.statusthreshold.w2c", "metric.crashprotection.statusthreshold.ok2w",
                "metric.crashprotection.statusthreshold.w2c");
        rule(INTEGER, "org.apache.felix.https.sts.maxage");
        rule(NUMBER, "metric.recent_request_mean_runtime_millis.scaling");
        rule(RATIO, "observability.trace.sampling.ratio");
        // One or more slashes, then a character that is neither a slash nor a space, then no
        // spaces: "/fr" passes, while "/" and "fr" fail.
        rule("/+[^/\\s]\\S*", "j2ee.path");
        rule("\\S+", "j2ee.command_suffix", "org.apache.felix.http.host", "rest.username");
        rule("[A-Za-z0-9_.-]{1,200}", "name");
        rule("disabled|localnoauth|localauth|auth", "rest.enabled");
        rule("(?i)OFF|DOWN_ONLY|ALL", "monitoring.active");
        rule("AGE|SIZE", "fac.archive.retention.strategy");
        rule("(?i)none|basic|digest|ntlm", "fr.http.proxyAuthType");
        rule("[0-3]", "fram.sendmode");
        rule("([01]?[0-9]|2[0-3]):[0-5][0-9]", "fac.scheduler.mailjob.time");
        // Either a time of day from 0:00 to 23:59, or a whole number from 1 up with no leading
        // zero: "7:30" and "15" pass, while "0" and "24:00" fail.
        rule("([01]?[0-9]|2[0-3]):[0-5][0-9]|[1-9][0-9]*", "poll");
    }

    private Validation() {
    }

    /**
     * The map keeps one rule per key, so a later call for the same key replaces its earlier rule.
     */
    private static void rule(String rule, String... keys) {
        for (String key : keys) {
            RULES.put(key, rule);
        }
    }

    /**
     * @param key dotted key
     * @throws ConfigurationInvalidException if the value does not fit the key's rule
     */
    public static void validate(String key, String value) throws ConfigurationInvalidException {
        String rule = RULES.get(key);
        if (rule == null) {
            return;
        }
        // A null value is checked as empty, and surrounding spaces are ignored, though the message
        // quotes the value as given.
        String v = value == null ? "" : value.trim();
        boolean valid;
        try {
            if (PORT.equals(rule) || PORT_OR_EMPTY.equals(rule)) {
                // Empty passes only for port?; for port, empty reaches parseInt and fails through
                // the caught NumberFormatException. For example, "8088" passes, while "0" and
                // "65536" fail.
                valid = (v.isEmpty() && PORT_OR_EMPTY.equals(rule)) || (Integer.parseInt(v) > 0 && Integer.parseInt(v) < 65536);
            } else if (POSITIVE.equals(rule)) {
                valid = Long.parseLong(v) > 0;
            } else if (NOT_NEGATIVE.equals(rule)) {
                valid = Long.parseLong(v) >= 0;
            } else if (INTEGER.equals(rule)) {
                Long.parseLong(v);
                valid = true;
            } else if (NUMBER.equals(rule)) {
                // parseDouble also takes forms such as "1e3" and "Infinity", which pass; only NaN
                // is refused here.
                valid = !Double.isNaN(Double.parseDouble(v));
            } else if (RATIO.equals(rule)) {
                valid = Double.parseDouble(v) >= 0 && Double.parseDouble(v) <= 1;
            } else {
                // String.matches needs the whole value to match, so "AGE" passes for the retention
                // strategy but "AGES" does not.
                valid = v.matches(rule);
            }
        } catch (NumberFormatException e) {
            // Every numeric parse failure, including empty text and numbers too large for a long,
            // becomes a rejection rather than an exception.
            valid = false;
        }
        if (!valid) {
            throw new ConfigurationInvalidException("Invalid value '" + value + "' for " + key + ": " + describe(rule));
        }
    }

    private static String describe(String rule) {
        if (PORT.equals(rule)) return "a port number from 1 to 65535 is required.";
        if (PORT_OR_EMPTY.equals(rule)) return "a port number from 1 to 65535, or nothing, is required.";
        if (POSITIVE.equals(rule)) return "a whole number greater than 0 is required.";
        if (NOT_NEGATIVE.equals(rule)) return "a whole number of 0 or more is required.";
        if (INTEGER.equals(rule)) return "a whole number is required.";
        if (NUMBER.equals(rule)) return "a number is required.";
        if (RATIO.equals(rule)) return "a number from 0 to 1 is required.";
        return "the value must match " + rule + ".";
    }
}
