/*
 * Builds the enterprise monitoring settings page as a JSON form description and publishes it
 * through setPageString. doCommand is the only entry point. It creates one page with one form
 * section whose submit goes to the configure command. It then reads every current value from the
 * injected configuration service and adds headers and fields in the order they should appear. The
 * configuration reference is set and cleared by the bind/unbind pair, and doCommand reads it, so
 * it must be bound before a command runs. The fixed getters hand the base class the page id, the
 * enterprise edition key and the manager user level.
 */
package com.valbevan.fusionreactor.pages.enterprise;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * <b>Action Code:</b> {@code edSettings}
 * <p/>
 * The page implementation for the enterprise monitoring settings.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class EDSettings extends PageContributorImpl {
    /**
     * Help text for the alert drop-down. Its link appends &__selected=FR-REST API Access so the
     * settings page opens on that tab, the same mechanism doCommand honours through its own
     * __selected parameter.
     */
    private static final String SEND_ALERT_INFO = "Specifies whether you wish to receive an email alert whenever a server instance monitored by this Enterprise "
            + "Dashboard shuts down or starts up. <br><br>You must configure an email server from the <a href='" +
            Link.reactorCommand("frSettings", "&__selected=FR-REST API Access") +
            "'>FusionReactor Settings</a> for this feature to work.";

    private static final String GEN_NOTI_INFO = "Specifies whether you wish a notification to be generated when an email is generated.";

    /**
     * Help for the fetch interval, whose value comes from remoting.server.poll_interval.
     * EnterpriseDashboard reads the same key and passes it to its dashboard section as the refresh
     * value, so this one setting feeds both pages.
     */
    private static final String HEART_BEAT_FETCH_INFO = "This interval tells FusionReactor how long to wait between each fetch of a monitored instance's metric data " +
            "(its heartbeat). The heartbeat contains the data that is shown on the Enterprise Dashboard. <br/><br/><b>Note:</b> " +
            "increasing this value will lower the refresh rate of the metric data shown on the Enterprise Dashboard. Decreasing this value may cause heartbeat " +
            "failures. <br><br>It is <b>NOT</b> recommended to set this value below 5 seconds.";

    private static final String HEART_BEAT_TIME_OUT_INFO = "This timeout governs how long FusionReactor will wait for a " +
            "heartbeat from a monitored server instance. If no heartbeat is received within this time or a network connection failure occurs, " +
            "FusionReactor will count it as a heartbeat failure.";

    private static final String HEART_BEAT_FAILURE_INFO = "This setting tells FusionReactor how many times the heartbeat may fail on a monitored " +
            "server instance before considering it to be DOWN. FusionReactor will then report the server instance " +
            "error [CONN, LIC, STD, PWD] on the Enterprise Dashboard and will run the self-healing script for the instance (if configured). " +
            "<br/><br/>If you are receiving monitoring emails and log messages for instances known to be available, try increasing this value. " +
            "A value of zero will cause the first missing heartbeat to signal the server instance is DOWN.";

    private static final String REQUEST_COUNT_Y_SCALE_INFO = "This value will be used as the maximum value on the Y axis when displaying " +
            "the number of currently running requests in a graph.";

    private static final String MEMORY_INFO = "If the amount of used memory for this server reaches the Warn value then " +
            "it flagged with a warning state. If it reaches the Critical value then the server will be flagged with a critical " +
            "state.";

    private static final String REQUEST_TIME_INFO = "If the average runtime for this server reaches the Warn value then " +
            "it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state.";

    private static final String REQUEST_Y_SCALE_INFO = "This value will be used as the maximum value on the Y axis when displaying " +
            "runtime in a graph.";

    private static final String JDBC_STATUS_INFO = "If the average JDBC execution time for this server reaches the Warn value then " +
            "it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state.";

    private static final String JDBC_Y_SCALE_INFO = "This value will be used as the maximum value on the Y axis when displaying " +
            "JDBC execution time in a graph.";

    private static final String CRASH_PROTECTION_INFO = "If the number of protections triggered within the last 60 seconds " +
            "on this server reaches the Warn value then it is flagged with a warning state. If it reaches the Critical value " +
            "then it is flagged with a critical state.";

    private static final String SLOW_PAGES_INFO = "If the number of recent slow pages on this server reaches the Warn value then " +
            "it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state.";

    private static final String SECURITY_AUTO_INFO = "If this is set to \"Enabled\" then the frregisterwith system property " +
            "will require the rest username and password.";

    /**
     * Security section help, added as a description after the auto-register selector. Its link
     * carries no __selected suffix, so it opens the settings page without choosing a tab.
     */
    private static final String SECURITY_SECTION_INFO = "A FusionReactor instance can be set up to auto register with an " +
            "Enterprise Dashboard on a remote server. These settings allow you to control the security options for " +
            "this functionality.<br/><br/>You can change the rest settings on the " +
            "<a href='" + Link.reactorCommand("frSettings") + "'>FusionReactor Settings</a> Page.";

    private static final String EMAIL_SETTINGS_INFO = "You must configure an email server from the <a href='" +
            Link.reactorCommand("frSettings") +
            "'>FusionReactor Settings</a> for alert emails to be sent.";

    /**
     * Form field ids, each paired with a configuration key read in doCommand. The two members of
     * each Warn/Critical pair share a prefix and differ only in the ok2w or w2c ending.
     */
    private static final String SEND_ALERT_EMAIL_ID = "monitoring__active";
    private static final String GEN_ALERT_NOTIFICATION_ID = "monitoring__noti__active";
    private static final String HEARTBEAT_METRICS_ID = "remoting__server__poll_interval";
    private static final String HEARTBEAT_TIMEOUT_ID = "remoting__server__poll_timeout";
    private static final String HEARTBEAT_FAILURE_ID = "monitoring__poll_failure_threshold";
    private static final String REQUEST_COUNT_Y_SCALE_ID = "metric__running_requests__scaling";
    private static final String MEMORY_WARN_ID = "metric__memoryprobe__freemem__statusthreshold__ok2w";
    private static final String MEMORY_CRITICAL_ID = "metric__memoryprobe__freemem__statusthreshold__w2c";
    private static final String REQUEST_TIME_WARN_ID = "metric__recent_request_mean_runtime_millis__statusthreshold__ok2w";
    private static final String REQUEST_TIME_CRITICAL_ID = "metric__recent_request_mean_runtime_millis__statusthreshold__w2c";
    private static final String REQUEST_TIME_Y_SCALE_ID = "metric__recent_request_mean_runtime_millis__scaling";
    private static final String JDBC_WARN_ID = "metric__jdbc__statusthreshold__ok2w";
    private static final String JDBC_CRITICAL_ID = "metric__jdbc__statusthreshold__w2c";
    private static final String JDBC_Y_SCALE_ID = "metric__jdbc__scaling";
    private static final String CP_WARN_ID = "metric__crashprotection__statusthreshold__ok2w";
    private static final String CP_CRITICAL_ID = "metric__crashprotection__statusthreshold__w2c";
    private static final String SLOW_WARN_ID = "metric__recent_slow_pages__statusthreshold__ok2w";
    private static final String SLOW_CRITICAL_ID = "metric__recent_slow_pages__statusthreshold__w2c";
    private static final String SECURE_AUTO_REGISTER = "ed__secure_auto_register";

    /**
     * A mandatory unary reference means the SCR runtime activates this component only once an
     * IConfiguration is available and injects it through bindConfiguration. doCommand relies on
     * that and reads from the field without checking for null.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    /**
     * Rebuilds the whole page on every call and caches nothing, so each request shows the values
     * currently stored in the configuration.
     */
    @Override
    public void doCommand() {
        PageBuilder pageBuilder = new PageBuilder("settings", "Settings");

        // The single form section. Every header and field below is added to it in call order, and
        // that order is the order the page lists them.
        FormSectionBuilder settingsForm = pageBuilder.addFormSection("settings_fomr", "Enterprise Settings");

        // Saving posts the form to the configure command rather than back to this page. This class
        // itself only reads configuration values and contains no write of them.
        settingsForm.setSubmitButton("Save Settings", Link.reactorCommand("configure"));

        // Optional tab pre-selection: a link to this page can append &__selected=<name>, the same
        // way this page's own links select tabs on the settings page. When the parameter is
        // absent, the form's selected tab is left unset.
        if (this.parameters.containsKey("__selected")) {
            settingsForm.setSelectedTab(this.parameters.get("__selected"));
        }

        // Configuration keys use dots, the form field ids use double underscores.
        String sendAlertEmailValue = configuration.getStringValue("monitoring.active");
        // The notification and security flags are read as booleans for the boolean selectors.
        // Every other value stays a String and is handed to the field builders unparsed, so a
        // missing key is passed on as whatever getStringValue returns for it.
        boolean genAlertNotiValue = configuration.getBooleanValue("monitoring.noti.active");
        String heartbeatMetricsValue = configuration.getStringValue("remoting.server.poll_interval");
        String heartbeatTimeoutValue = configuration.getStringValue("remoting.server.poll_timeout");
        String heartbeatFailureValue = configuration.getStringValue("monitoring.poll_failure_threshold");
        String requestCountYScaleValue = configuration.getStringValue("metric.running_requests.scaling");
        String memoryWarnValue = configuration.getStringValue("metric.memoryprobe.freemem.statusthreshold.ok2w");
        String memoryCriticalValue = configuration.getStringValue("metric.memoryprobe.freemem.statusthreshold.w2c");
        // Only the request-time and crash-protection thresholds are read with a fallback argument.
        // For example, with no stored values the request-time pair shows 4000 and 8000 ms and the
        // crash-protection pair shows 1 and 2.
        String requestTimeWarnValue = configuration.getStringValue("metric.recent_request_mean_runtime_millis.statusthreshold.ok2w", String.valueOf(4000));
        String requestTimeCriticalValue = configuration.getStringValue("metric.recent_request_mean_runtime_millis.statusthreshold.w2c", String.valueOf(8000));
        String requestTimeYScaleValue = configuration.getStringValue("metric.recent_request_mean_runtime_millis.scaling");
        String jdbcWarnValue = configuration.getStringValue("metric.jdbc.statusthreshold.ok2w");
        String jdbcCriticalValue = configuration.getStringValue("metric.jdbc.statusthreshold.w2c");
        String jdbcYScaleValue = configuration.getStringValue("metric.jdbc.scaling");
        String cpWarnValue = configuration.getStringValue("metric.crashprotection.statusthreshold.ok2w", String.valueOf(1));
        String cpCriticalValue = configuration.getStringValue("metric.crashprotection.statusthreshold.w2c", String.valueOf(2));
        String slowWarnValue = configuration.getStringValue("metric.recent_slow_pages.statusthreshold.ok2w");
        String slowCriticalValue = configuration.getStringValue("metric.recent_slow_pages.statusthreshold.w2c");
        boolean securityEnabled = configuration.getBooleanValue("ed.secure_auto_register");

        settingsForm.addHeader("Server Shutdown/Start Up Alerts");

        // Keys are the stored configuration values and the map values are the labels the user
        // sees. sendAlertEmailValue is passed alongside as the current value, so it should be one
        // of OFF, DOWN_ONLY or ALL. A HashMap keeps no insertion order, so these entries are not
        // held in the order they are put.
        Map<String, String> values = new HashMap<>();
        values.put("OFF", "Disabled");
        values.put("DOWN_ONLY", "On Shutdown");
        values.put("ALL", "On Shutdown or Start Up");

        settingsForm.addDropDownSelector(
                SEND_ALERT_EMAIL_ID,
                "Send Alert Email",
                SEND_ALERT_INFO,
                values,
                sendAlertEmailValue
        );

        settingsForm.addBooleanSelector(
                GEN_ALERT_NOTIFICATION_ID,
                "Generate Notification",
                GEN_NOTI_INFO,
                "Enabled",
                "Disabled",
                genAlertNotiValue
        );

        // Placed straight after the two alert controls so the email-server reminder stays within
        // the alert group rather than drifting into the heartbeat settings.
        settingsForm.addDescriptionField(EMAIL_SETTINGS_INFO);

        settingsForm.addHeader("Heartbeat Settings for Monitored Instance");

        // addNumberField returns the created field, kept here as a TextField so a validation can
        // be attached to it. The same variable is reassigned for the next two fields.
        TextField numberField = settingsForm.addNumberField(
                HEARTBEAT_METRICS_ID,
                "Heartbeat Metric Fetch Interval",
                HEART_BEAT_FETCH_INFO,
                heartbeatMetricsValue,
                "seconds",
                true,
                NumberField.NumberFieldType.POSITIVE_INTEGER
        );
        // Adds a not-zero rule on top of the POSITIVE_INTEGER type, so the saved fetch interval
        // must be at least 1 second.
        numberField.addKnownValidation( IControl.Validation.isNotZero );

        numberField = settingsForm.addNumberField(
                HEARTBEAT_TIMEOUT_ID,
                "Heartbeat Timeout",
                HEART_BEAT_TIME_OUT_INFO,
                heartbeatTimeoutValue,
                "seconds",
                true,
                NumberField.NumberFieldType.POSITIVE_INTEGER
        );
        // The same rule for the timeout: a zero-second wait is rejected, so the smallest accepted
        // value is 1.
        numberField.addKnownValidation( IControl.Validation.isNotZero );

        // This overload takes no unit argument, so no unit label is passed for the failure count.
        // Zero is a valid count (see its help), so this field gets no not-zero check.
        numberField = settingsForm.addNumberField(
                HEARTBEAT_FAILURE_ID,
                "Heartbeat Failure Threshold",
                HEART_BEAT_FAILURE_INFO,
                heartbeatFailureValue,
                true,
                NumberField.NumberFieldType.POSITIVE_INTEGER
        );

        // Unlike the other headers, this one is given an id, proxy, besides its title. That is the
        // same name the link below selects as a tab on the settings page.
        settingsForm.addHeader("proxy", "Proxy Configuration");

        // Read here rather than with the other values at the top of the method. The matching field
        // id below is written inline and follows the same dot-to-underscore pattern as the
        // constants.
        boolean proxyEnabledED = configuration.getBooleanValue("fr.http.proxy.enabled.ed");

        settingsForm.addDescriptionField("This setting is dependent on the proxy server configuration within the " +
                Link.reactorCommandHref("frSettings", "&__selected=proxy", "FusionReactor Settings") +
                " page.");

        settingsForm.addBooleanSelector("fr__http__proxy__enabled__ed",
                "Use Proxy For Enterprise Dashboard",
                "Use this setting to Enable/Disable the use of the proxy server with the Enterprise Dashboard connections.",
                "Use proxy",
                "Do not use proxy",
                proxyEnabledED);

        settingsForm.addHeader("Request Count");

        settingsForm.addNumberField(
                REQUEST_COUNT_Y_SCALE_ID,
                "Graph y Scale",
                REQUEST_COUNT_Y_SCALE_INFO,
                requestCountYScaleValue,
                "seconds",
                true,
                NumberField.NumberFieldType.POSITIVE_INTEGER
        );

        settingsForm.addHeader("Memory");

        // Each double field takes two ids, two labels, two current values and two number types,
        // one set for the Warn input and one for the Critical input, plus a single unit label
        // shared by both.
        settingsForm.addDoubleNumberField(
                MEMORY_WARN_ID,
                MEMORY_CRITICAL_ID,
                "Memory Status",
                "Warn",
                "Critical",
                MEMORY_INFO,
                memoryWarnValue,
                memoryCriticalValue,
                NumberField.NumberFieldType.POSITIVE_INTEGER,
                NumberField.NumberFieldType.POSITIVE_INTEGER,
                "percent"
        );

        settingsForm.addHeader("Average Request Time");

        settingsForm.addDoubleNumberField(
                REQUEST_TIME_WARN_ID,
                REQUEST_TIME_CRITICAL_ID,
                "Average Request Time",
                "Warn",
                "Critical",
                REQUEST_TIME_INFO,
                requestTimeWarnValue,
                requestTimeCriticalValue, NumberField.NumberFieldType.POSITIVE_INTEGER,
                NumberField.NumberFieldType.POSITIVE_INTEGER,
                "ms"
        );

        settingsForm.addNumberField(
                REQUEST_TIME_Y_SCALE_ID,
                "Graph Y Scale",
                REQUEST_Y_SCALE_INFO,
                requestTimeYScaleValue,
                "ms",
                true,
                NumberField.NumberFieldType.POSITIVE_INTEGER
        );

        settingsForm.addHeader("JDBC");

        settingsForm.addDoubleNumberField(
                JDBC_WARN_ID,
                JDBC_CRITICAL_ID,
                "JDBC Status",
                "Warn",
                "Critical",
                JDBC_STATUS_INFO,
                jdbcWarnValue,
                jdbcCriticalValue,
                NumberField.NumberFieldType.POSITIVE_INTEGER,
                NumberField.NumberFieldType.POSITIVE_INTEGER,
                "ms"
        );

        // An empty unit string leaves this field without a unit label. The crash-protection and
        // slow-page pairs below pass an empty unit as well, since they count events rather than
        // measure time.
        settingsForm.addNumberField(
                JDBC_Y_SCALE_ID,
                "Graph Y Scale",
                JDBC_Y_SCALE_INFO,
                jdbcYScaleValue,
                "",
                true,
                NumberField.NumberFieldType.POSITIVE_INTEGER
        );

        settingsForm.addHeader("Crash Protection");

        settingsForm.addDoubleNumberField(
                CP_WARN_ID,
                CP_CRITICAL_ID,
                "CP Status",
                "Warn",
                "Critical",
                CRASH_PROTECTION_INFO,
                cpWarnValue,
                cpCriticalValue,
                NumberField.NumberFieldType.POSITIVE_INTEGER,
                NumberField.NumberFieldType.POSITIVE_INTEGER,
                ""
        );

        settingsForm.addHeader("Slow Requests");

        settingsForm.addDoubleNumberField(
                SLOW_WARN_ID,
                SLOW_CRITICAL_ID,
                "Slow Pages Status",
                "Warn",
                "Critical",
                SLOW_PAGES_INFO,
                slowWarnValue,
                slowCriticalValue,
                NumberField.NumberFieldType.POSITIVE_INTEGER,
                NumberField.NumberFieldType.POSITIVE_INTEGER,
                ""
        );

        settingsForm.addHeader("Security");

        settingsForm.addBooleanSelector(
                SECURE_AUTO_REGISTER,
                "Auto register security",
                SECURITY_AUTO_INFO,
                "Enabled",
                "Disabled",
                securityEnabled
        );
        // Added after the selector, so the section-level help follows the auto-register control
        // within the Security group.
        settingsForm.addDescriptionField(SECURITY_SECTION_INFO);

        // Serialises the page once every section and field has been added. Anything added to the
        // builder after this call would not reach the published page string.
        setPageString(pageBuilder.toJSONString());
    }

    @Override
    protected String getPageId() {
        // Matches the edSettings action code given in the class documentation.
        return "edSettings";
    }

    @Override
    protected String getEditionRequiredKey() {
        // Returns the same edition key as EnterpriseDashboard, so both enterprise pages report one
        // shared requirement to the base class.
        return "enterprise_edition";
    }

    @Override
    protected String getRequiredUserLevel() {
        // Of the two enterprise pages, only this one overrides the user level. EnterpriseDashboard
        // keeps whatever the base class returns.
        return "manager";
    }

    /**
     * Called by the SCR runtime with the service to inject. A plain assignment is enough because a
     * unary reference holds exactly one service at a time.
     */
    protected void bindConfiguration(final IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(final IConfiguration configuration) {
        // Identity check: if a replacement service was bound before the old one is unbound, the
        // old service's unbind leaves the new reference in place instead of setting it to null.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
