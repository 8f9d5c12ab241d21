/*
 * Declares an OSGi component that serves one settings page. It renders a large form of
 * configuration values, saves that form back through IConfiguration, and runs a popup that sends
 * test emails. doCommand picks one path per request from marker keys in the inherited parameters
 * map: a save (optionally limited to the popup's To address), the test-email popup, or a plain
 * render. Saving first rewrites masked passwords, proxy credentials and the mail server address
 * inside that same map and checks the status-code exclusions. It then either applies the map or
 * handles an FR-REST password change, and rebuilds the page with a result banner. Rendering shows
 * stored passwords only as a fixed mask that the save and send paths recognise, and the injected
 * services arrive through the bind and unbind methods, with the mailer optional and replaceable at
 * runtime.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.mailer.IMailer;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ButtonField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.OptionsField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

/**
 * Settings page for FusionReactor.
 */
@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
public class FRSettings extends PageContributorImpl {

    /**
     * Help text shown under the Change FR-REST Password header. The other *_INFO constants below
     * are likewise the info text passed to the matching form fields in buildPage, and several
     * contain HTML markup such as <br>, <b> and lists that the page renders as written.
     */
    private static final String FORM_INFO =
            "This page allows you to change the FR-REST access password for FusionReactor." +
                "<br><br>If the setting 'Enable FR-REST API' is set to require authentication, a valid password " +
                "must be supplied by REST (HTTP) clients.";
    /**
     * Info texts for the three password fields; the old-password field is only added when a
     * password is already stored, the other two always.
     */
    private static final String OLD_INFO = "Enter the old FR-REST password.";
    private static final String NEW_INFO = "Enter the new FR-REST password.";
    private static final String CONFIRM_INFO = "Type the new FR-REST password again.";

    /**
     * Allowed values of the rest.enabled setting, used as option keys in the Enable FR-REST API
     * dropdown; buildPage offers only REST_LOCAL_NOAUTH and REST_DISABLED while no FR-REST
     * password is stored.
     */
    public static final String REST_DISABLED = "disabled";
    public static final String REST_LOCAL_NOAUTH = "localnoauth";
    public static final String REST_LOCAL_AUTH = "localauth";
    public static final String REST_AUTH = "auth";

    /**
     * Mandatory unary references must be present before the Declarative Services runtime activates
     * the component, and they are set through the bind methods at the end of the class.
     * ConfigurationPolicy.IGNORE lets the component start without configuration of its own, and
     * immediate = true activates it as soon as its references are satisfied.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IUserManager userManager;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService log;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService iodLicenseService;

    /**
     * Optional and dynamic, so the mailer can be bound or unbound while the page is live. The
     * field is volatile so that request threads see a rebind, and sendTestEmail checks it for null
     * before each send.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY ,policy = ReferencePolicy.DYNAMIC)
    private volatile IMailer mailer;

    /**
     * Consulted only to decide whether the Server.LUCEE-only error trace option appears in the
     * Error Settings section.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IServerLookup serverLookup;

    //Email Settings Info
    private static final String FROM_ADDRESS_INFO = "Notification emails will be sent from this email address.";
    private static final String TO_ADDRESS_INFO =
            "This email address will receive notification emails. Multiple recipients can be entered, separated by commas.";
    private static final String MAIL_DESTINATION_TYPE_INFO =
            "Select between FusionReactor and a custom SMTP server.";
    private static final String MAIL_SERVER_INFO =
            "Specify the server for sending SMTP mail messages. You can specify an Internet address (for example, mail.company.com) or the IP address of the mail server " +
                    "(for example, 127.0.0.1). If your SMTP server does not use port 25 (default), you can specify :portnumber after" +
                    " the server address/IP address (for example, mail.company.com:587). If your SMTP server requires " +
                    "authentication, you can specify a user name and password in the format user:password@mail.company.com. <br><br>This field must be filled correctly for FusionReactor to send mail." +
                    " A blank field does NOT use your default mail server.";
    /**
     * Matches EmailServerAddress: a port written after the last colon of the server value takes
     * precedence over this separate field.
     */
    private static final String MAIL_SERVER_PORT_INFO =
            "Specify the port to use when connecting to the mail server. If a port is specified in the email server above, this value is overridden.";
    private static final String MAIL_SERVER_USER_INFO =
            "If your SMTP server requires authentication, you can specify a username here.";
    private static final String MAIL_SERVER_PASSWORD_INFO =
            "If your SMTP server requires authentication, you can specify a password here.";
    private static final String SSL_ENABLE_INFO =
            "Enable if the SMTP server uses SSL Authentication.";
    private static final String TLS_ENABLE_INFO =
            "Enable If the SMTP server uses TLS Authentication.";
    private static final String EMAIL_FORM_INFO =
            "In order to verify your email settings, please save your changes above and then use the Send Test Email button below.";

    //Advanced Settings Info
    private static final String WEB_ROOT_INFO =
            "The prefix for FusionReactor requests.";
    /**
     * {{webroot}} is a placeholder that buildPage replaces with the configured web root minus one
     * trailing slash before setting the info text.
     */
    private static final String URI_INFO =
            "The rule for which FusionReactor will match URI filters." +
                    "<ul>" +
                    "    <li><b>StartsWith</b> This will match any URI filter used on the fusionreactor WebRoot</li>" +
                    "    <li><b>Complete</b> This will match only the WebRoot, this will result in FusionReactor not working over IIS or Apache for anything other than UEM.</li>" +
                    "    <li><b>.cfm</b> This will allow FusionReactor to be mapped to a ColdFusion server over IIS or Apache.</li>" +
                    "    <li><b>.jsp</b> This will allow FusionReactor to be mapped to a JSP server over IIS or Apache.</li>" +
                    "    <li><b>Custom</b> You can set your own filter here by typing into the field. This will map FusionReactor to that URI filter through IIS or Apache</li>" +
                    "</ul>" +
                    "<br/>If using .cfm/.jsp or similar FusionReactor will only answer requests to that url." +
                    "<br/><br/><b>Example:</b> If using .cfm FusionReactor will only answer to {{webroot}}.cfm";
    private static final String LOGGING_INFO =
            "When enabled, log messages will be written to the FusionReactor log file.";
    private static final String VIEW_SIZE_INFO =
            "The number of KB of log file which will be shown when you select the Log File option from the table of contents.";
    private static final String FILE_SIZE_INFO =
            "The size in KB of each of the rotated log files used by FusionReactor. You must restart the server after changing this value.";
    private static final String FILE_COUNT_INFO =
            "The number of rotated log files used by FusionReactor. You must restart the server after changing this value.";
    private static final String FRAPI_FILE_SIZE_INFO =
            "The size in KB of each of the rotated log files used by FRAPI log clients (including Plugins)."
                    + " You must restart the server after changing this value.";
    private static final String FRAPI_FILE_COUNT_INFO =
            "The number of rotated log files used by FRAPI log clients (including Plugins)."
                    + " You must restart the server after changing this value.";
    private static final String RESTRICTIONS_INFO =
            "Use this option to determine whether FusionReactor should ignore requests "
                    + "that match the processing rules, or whether it should Monitor requests that match the rules.";
    private static final String ENABLE_REST_INFO =
            "Selects whether the FR-REST API is available, and when authentication is required by clients.";
    private static final String REST_USER_INFO =
            "The user for FR-REST API access to the server.";
    private static final String REST_EXPLANATION =
			"<b>FR-REST</b> is an HTTP-based API, used to communicate commands and retrieve data from FusionReactor.<br> "
			+ "The FusionAnalytics Connector system uses this API to send logs to FusionReactor Administrator.";

    /**
     * Built once at class load, with a link back to this page that preselects the restpassword tab
     * through __selected; buildPage shows it only while the stored rest.password is empty.
     */
    private static final String REST_WARNING =
			"<b>Warning</b>: You have not yet set an initial FR-REST password.  The only available modes will be <b>Disabled</b> and <br> "
			+ "<b>Enabled locally, no authentication</b>.  To enable the authenticated modes, set a password "
			+ "on the <a href='"+ Link.reactorCommand("frSettings&__toc=fusionreactor&__selected=restpassword")+"' >Change FR-REST Password"
			+ "</a> page.";

    private static final String EMAIL_HOSTNAME_INFO =
            "Specify the DNS hostname of this instance to be used to generate URL links in email messages. " +
                    "If not specified, the canonical hostname will be used.<br/>Leave blank to calculate hostname.";

    private static final String AUTO_APPLICATION_NAMING_INFO =
            "When enabled, the Application Name will be set by searching the following sources in order:<br><ol>" +
                    "<li>FRAPI.setTransactionApplicationName</li>" +
                    "<li>Request&nbsp;attribute&nbsp;(fr.application.name)</li>" +
                    "<li>Middleware&nbsp;server&nbsp;(e.g.CFAPPLICATION)</li>" +
                    "<li>Servlet&nbsp;init&nbsp;parameter&nbsp;(fr.application.name)</li>" +
                    "<li>Filter&nbsp;init&nbsp;parameter&nbsp;(fr.application.name)</li>" +
                    "<li>Web&nbsp;app&nbsp;context&nbsp;parameter&nbsp;(fr.application.name)</li>" +
                    "<li>Web&nbsp;app&nbsp;context&nbsp;name&nbsp;(display-name)</li>" +
                    "<li>Web app servlet context path</li>" +
                    "<li>The Default Application Name</li></ol>";
    private static final String APPLICATION_NAME_INFO =
            "The Default Application Name. If Auto Application Naming is disabled, this name will be used for all transactions.";

    private static final String AUTO_TRANSACTION_NAMING_INFO =
            "When enabled, the Transaction Name will be set by searching the following sources in order:<br><ol>" +
                    "<li>FRAPI.setTransactionName</li>" +
                    "<li>Request&nbsp;attribute&nbsp;(fr.transaction.name)</li>" +
                    "<li>Supported Framework</li>" +
                    "<li>ColdFusion Page Name</li>" +
                    "<li>JSP Class Name</li>" +
                    "<li>Servlet&nbsp;init&nbsp;parameter&nbsp;(fr.transaction.name)</li>" +
                    "<li>Servlet Name</li>" +
                    "<li>Filter&nbsp;init&nbsp;parameter&nbsp;(fr.transaction.name)</li>" +
                    "<li>Filter Name</li>" +
                    "<li>The Transaction Flavor</li></ol>";
    private static final String TRANSACTION_NAME_INFO =
            "The Default Transaction Name. If Auto Transaction Naming is disabled, this name will be used for all transactions.";

    private static final String PROXY_HOST_INFO =
        "The hostname or IP address of your configured proxy.";
    private static final String PROXY_PORT_INFO =
        "The port for your configured proxy. <b>Optional</b>, if left blank, 1080 will be used";
    private static final String PROXY_USER_INFO =
        "The username required for your configured proxy. <b>Optional</b>"
            + "<br/>This should just be the user name, and should not contain the domain name.";
    private static final String PROXY_PASSWORD_INFO =
        "The password required for your configured proxy. <b>Optional</b>";
    private static final String PROXY_AUTH_TYPE_INFO =
        "The authentication scheme being used by your proxy, if applicable. <b>Optional</b>";
    private static final String PROXY_WORKSTATION_INFO =
        "The workstation name of the client that <b>NTLM</b> authentication will be attempted with."
            + "<br/>This only applies to <b>NTLM</b> authentication <b>Optional</b>";
    private static final String PROXY_DOMAIN_INFO =
        "The domain name that will be sent with the <b>NTLM</b> authentication."
            + "<br/>This only applies to <b>NTLM</b> authentication";
    /**
     * The default range and the example show the accepted format, which processExclusions also
     * checks on save: single integers or lo-hi pairs, separated by commas.
     */
    private static final String STATUS_CODE_ERROR_INFO = "A comma-separated list of integer ranges of which status codes " +
        "to accept as errors.<br/>The default is: 500-599";
    private static final String STATUS_CODE_EXCLUSIONS_INFO = "A comma-separated list of integer ranges of which status codes " +
        "within the allowed range to exclude as errors.<br/><br/>Example usage: 501-505,510";
    private static final String ERROR_EXCLUSIONS_INFO = "A comma-separated list of exceptions you would like excluded from being " +
        "captured in FusionReactor.<br/><br/>Example of usage:<br/>'java.lang.ArithmeticException,java.lang.NullPointerException'";
    private static final String UNWRAP_EXCEPTIONS_INFO = "A comma-separated list of exceptions you would like to be unwrapped when " +
        "filtering exception error exclusions.<br/><br/>Example of usage:<br/>'org.apache.jasper.JasperException,java.lang.reflect.InvocationTargetException'";
    private static final String LUCEE_ERROR_TRACE_ENABLED_INFO =
        "Enables capturing of extra Lucee error trace information in the transaction's error details tab. " +
        "Requires FusionReactor Lucee Plugin.";

    private static final String USER_TRANSACTION_OPTION_INFO =
        "Enables manual page identification of transactions based specific URL parameters.";
    private static final String USER_TRANSACTION_NAME_INFO =
        "Set this to the parameter name that your framework uses to determine what page is being requested." +
            "<br><br>" +
            "For example in \"example.com?page=about\" the requested page parameter name is \"page\", this may be different for your application framework." +
            "<br/><br/>" +
            "Alternatively with \"Enable SES Parameter\" enabled you can determine the requested page via SES parameters e.g. \"example.com/page/about\"";
    private static final String USER_TRANSACTION_NAME_SES_INFO =
        "Enable this if you need to look for the name of the page in an SES style URL." +
            "<br/><br/>"+
            " When <b>disabled</b> the transaction name will be extracted from the first parameter that matches the name like this: \n" +
            "www.example.com/?page=about" +
            "<br/><br/>" +
            "When <b>enabled</b> the transaction name is extracted based on \"\\\" based separation like this: \n" +
            "www.example.com/page/about" +
            "<br/><br/>" +
            " In both of the examples above \"Parameter Name\" is set to \"page\"";
    private static final String USER_TRANSACTION_SES_URL_OFFSET_INFO =
        "Determines the element in the URL which represents the page." +
            "<br><br>" +
            "For example \"www.vendor.example/info\" the page is set by the first parameter \"info\" in this case so this would be set to \"1\".";

    /**
     * Public no-argument constructor so the component runtime can instantiate the class; every
     * dependency arrives afterwards through the bind methods.
     */
    public FRSettings() {
    }


    /**
     * Page id used to build every link and form action back to this page, including the popup
     * buttons and the submit button; REST_WARNING repeats the same id as a literal.
     */
    @Override
    protected String getPageId() {
        return "frSettings";
    }


    /**
     * Declares the user level this page requires; the string is handed to the inherited page
     * handling.
     */
    @Override
    protected String getRequiredUserLevel() {
        return "manager";
    }


    @Override
    public void doCommand() throws Exception {
        // Dispatch order matters. The popup's Save Setting button posts to &submitTest while its
        // form also carries test.email, so submitTest must be tested before test.email or the save
        // would only redraw the popup. Each marker key is removed before doSubmit, so it is not
        // passed on to configuration.applyChanges as a setting.
        if (parameters.containsKey("submitTest")) {
            parameters.remove("submitTest");
            doSubmit(true);
        } else if (parameters.containsKey("test.email")) {
            // Requests carrying test.email render the popup; when test.email.submitted is also
            // present, buildEmailPopup sends the test message before rendering.
            buildEmailPopup();
        } else if (parameters.containsKey("submit")) {
            parameters.remove("submit");
            doSubmit(false);
        } else {
            // Anything else, including a first visit, renders the form with no response banner.
            buildPage(null);
        }
    }

    /**
     * Sends one plain-text test message per recipient using the mail settings posted from the
     * popup's hidden fields rather than the saved configuration, then appends a single result
     * banner to fsb. Success and failure are counted across recipients so the banner can report
     * partial success. A MailException is logged and counted; other exceptions are not caught
     * here.
     */
    private void sendTestEmail(String email, FormSectionBuilder fsb) {
        int success = 0;
        int error = 0;
        // A blank or whitespace-only address adds an error banner and returns before any lookup or
        // send.
        if (email == null || email.trim().isEmpty()) {
            fsb.addDescriptionField("Please enter an email address", "alert alert-error center");
            return;
        }
        // String.valueOf turns a missing parameter into the text "null", and that text is what the
        // IMailer routing check receives in that case.
        String emailDestinationType = String.valueOf(parameters.get("email.destination.type"));
        String mailServer = String.valueOf(parameters.get("email.server"));
        // Decided once for all recipients: whether mail goes through the built-in service or the
        // custom server.
        boolean shouldUseFRService = IMailer.shouldUseFusionReactorService(emailDestinationType, mailServer);

        // Host name for the message body: the posted email.hostname when present, else the
        // configured instance name; the check below also falls back when the posted value is
        // empty.
        String hostName = parameters.get("email.hostname") == null ?
            configuration.getStringValue("name") :
            String.valueOf(parameters.get("email.hostname"));

        if (hostName == null || hostName.isEmpty()) {
            hostName = configuration.getStringValue("name");
        }

        // The same body is sent to every recipient; only the host name varies between
        // installations.
        String defaultText = "Hello, this is FusionReactor at " + hostName + ".  " +
            "This is a test email to check the configuration of FusionReactor.\n\n" +
            "FusionReactor";
        // Recipients may be separated by commas or semicolons, so "a,b;c" yields three separate
        // sends, each counted on its own.
        String[] toSplit = email.split("(,|;)");
        for (String to : toSplit) {
            // Checked inside the loop because the mailer reference is dynamic and may be unbound
            // between sends.
            if (mailer != null) {
                try {
                    // The popup echoes "********" when the user left the stored password
                    // untouched, and a missing value is treated the same; both fall back to the
                    // encoded password held in configuration.
                    Object password = parameters.get("email.pass");
                    if("********".equals(password) || password == null) {
                        password = configuration.getEncodedValue("crashprotection.email.server.password");
                    }
                    // Recombines the posted server and port the same way a save does, so a port
                    // written inside the server string wins over email.port.
                    FRSettings.EmailServerAddress emailServerAddress = new FRSettings.EmailServerAddress(mailServer, parameters.get("email.port"), log);
                    // Arguments are the routing flag, host[:port], one recipient, from address,
                    // subject, body, user, password and the SSL and TLS flags. Boolean.valueOf
                    // yields false for anything but a case-insensitive "true", including a missing
                    // value rendered as "null".
                    mailer
                        .sendPlainText(shouldUseFRService, emailServerAddress.getFullAddress(), to,
                            String.valueOf(parameters.get("email.from")), "FusionReactor Test Email", defaultText,
                            String.valueOf(parameters.get("email.user")),
                            String.valueOf(password),
                            Boolean.valueOf(String.valueOf(parameters.get("email.ssl"))),
                            Boolean.valueOf(String.valueOf(parameters.get("email.tls"))), null);
                    // Counted only after sendPlainText returns without throwing.
                    success++;
                } catch (MailException e) {
                    error++;
                    log.log(Level.SEVERE, "Failed to send test email", e);
                }
            }
        }

        // Failure banners link to the reactor log, where each MailException was logged above with
        // its stack trace.
        String errorMessageSuffix = " Check <a href='" + Link.reactorCommand("logs", "&log=reactor") + "'>reactor.log</a> for more details.";
        // The banner is chosen from the two counts: no errors gives success, singular when exactly
        // one was sent; one error with none sent, one error with some sent, several errors with
        // none sent, and several errors with some sent each get their own wording. Example: three
        // recipients with one failure give error 1 and success 2, so the banner reads "Failed to
        // send an email, 2 sent successfully." with the log link.
        if (error == 0) {
            if (success == 1) {
                fsb.addDescriptionField("Email sent successfully", "alert alert-success center");
            } else {
                fsb.addDescriptionField("Sent " + success + " emails successfully", "alert alert-success center");
            }
        } else if ((error == 1) && (success == 0)) {
            fsb.addDescriptionField("Failed to send email." + errorMessageSuffix, "alert alert-error center");
        } else if ((error == 1) && (success > 0)) {
            fsb.addDescriptionField("Failed to send an email, " + success + " sent successfully." + errorMessageSuffix,
                "alert alert-error center");
        } else if ((error > 1) && (success == 0)) {
            fsb.addDescriptionField("Failed to send " + error + " emails." + errorMessageSuffix,
                "alert alert-error center");
        } else {
            fsb.addDescriptionField(
                "Failed to send " + error + " emails, " + success + " sent successfully." + errorMessageSuffix,
                "alert alert-error center");
        }
    }

    /**
     * Builds the test-email popup as JSON. It copies the main form's current, possibly unsaved,
     * email settings into hidden fields so that both the send and the save buttons post them back.
     * The address field starts from test.email, or from email.to when the popup is first opened
     * from the main form's button.
     */
    private void buildEmailPopup() {

        String email = parameters.get("test.email");
        // A blank test.email falls back to email.to.
        if (email == null || email.trim().length() == 0) {
            email = parameters.get("email.to");
        }
        // A still-missing address becomes "" so the text field is never given null.
        if (email == null) {
            email = "";
        }
        PopUpPageBuilder popupBuilder = new PopUpPageBuilder(getPageId(), "Test Email");
        FormSectionBuilder fsb = popupBuilder.addFormSection("testEmail", "Send Test Email");
        fsb.setShowHeader(false);
        TextField field = fsb.addTextField("test.email", "Email Address", "Enter the email address to send the " +
            "test email to.", email);
        // Client-side email validation; on the server, sendTestEmail only rejects blank input.
        field.addKnownValidation(IControl.Validation.isEmail);
        // Each hidden value goes through String.valueOf, so a parameter absent from the request is
        // carried as the text "null" into the next post.
        fsb.addHiddenTextField("email.destination.type", String.valueOf(parameters.get("email.destination.type")));
        fsb.addHiddenTextField("email.server", String.valueOf(parameters.get("email.server")));
        fsb.addHiddenTextField("email.port", String.valueOf(parameters.get("email.port")));
        fsb.addHiddenTextField("email.from", String.valueOf(parameters.get("email.from")));
        fsb.addHiddenTextField("email.user", String.valueOf(parameters.get("email.user")));
        fsb.addHiddenTextField("email.pass", String.valueOf(parameters.get("email.pass")));
        fsb.addHiddenTextField("email.ssl", String.valueOf(parameters.get("email.ssl")));
        fsb.addHiddenTextField("email.tls", String.valueOf(parameters.get("email.tls")));
        fsb.addHiddenTextField("email.hostname", String.valueOf(parameters.get("email.hostname")));
        // Hidden dummy text field named x; doSubmit removes the x key before applying settings.
        fsb.addTextField("x", "", "", "", "", "", null, "popup hide");
        // Send Email posts the popup back with test.email.submitted=true; on that request the
        // check below sends before the popup is returned again with the result banner.
        IControl control = popupBuilder.addBottomButton("send.test.email", "Send Email", "");
        control.setEventFunction("submitFormStatic", new String[]{Link.reactorCommand(getPageId(), "&" +
            "test.email.submitted=true")});
        // Save Setting posts to &submitTest, which doCommand routes to doSubmit(true) so that only
        // the To address is stored.
        ButtonControl saveAndClose = new ButtonControl("save.and.close", "Save Setting", Link.reactorCommand
            (getPageId(), "&submitTest"), "submitForm");
        saveAndClose.setBefore("doTestBeforeSubmit");
        saveAndClose.setAfter("doAfter", new String[]{"test"});
        popupBuilder.addBottomControl(saveAndClose);
        // The result banner is added before the help text, so it appears above it in the section.
        if (parameters.containsKey("test.email.submitted")) {
            sendTestEmail(email, fsb);
        }
        fsb.addDescriptionField("Send a test email to this email address using the current email settings. (To specify multiple email addresses " +
            "use , or ; as the separator.)");

        // The finished popup replaces the page output through the inherited setPageString.
        setPageString(popupBuilder.toJSONString());

    }

    /**
     * Saves the main form or the popup's To address. The three process* calls rewrite the
     * inherited parameters map in place and must run before it is handed to applyChanges; the
     * exclusions check then aborts without saving. The password fields decide between a plain save
     * and an FR-REST password change, and every path except mismatched new passwords ends by
     * rebuilding the full page with a response banner.
     */
    private void doSubmit(boolean isTestSave) {
        processSSLParameters();
        processProxyParameters();
        processEmailParameters();
        // A non-null result is the validation error; nothing is saved and the form is rebuilt
        // showing it.
        ResponsePage statusCodeResponse = processExclusions();
        if (statusCodeResponse != null) {
            buildPage(statusCodeResponse);
            return;
        }
        String newPass = parameters.get("rest__password");
        String newPassConf = parameters.get("ignore_password");
        ResponsePage responsePage;
        // Both new-password fields empty means no password change was requested, so the ordinary
        // settings save runs.
        if ((newPass == null || newPass.isEmpty()) &&
            (newPassConf == null || newPassConf.isEmpty())) {

            try {
                // The password helper fields and the dummy x field are not settings, so they are
                // stripped before the map goes to applyChanges.
                parameters.remove("rest__password");
                parameters.remove("ignore_password");
                parameters.remove("rest_old_password");
                parameters.remove("x");
                // if this is a test save the only setting to change should be the email address
                if(isTestSave && parameters.get("test.email") != null) {
                    // The popup's test.email value is stored under the main form's To address key;
                    // every other posted value is left out of this change set.
                    Map<String, Object> changes = new HashMap<>();
                    changes.put("crashprotection__email__address__to", parameters.get("test.email"));
                    configuration.applyChanges(changes);
                    responsePage = ResponsePage.successResponse("To Address Saved");
                }else {
                    // Any ConfigurationInvalidException from applyChanges becomes an error banner
                    // carrying its message, and the form is still rebuilt.
                    configuration.applyChanges(parameters);
                    responsePage = ResponsePage.successResponse("Settings Saved");
                }
            } catch (ConfigurationInvalidException e) {
                responsePage = ResponsePage.errorResponse("Validation Error", e.getMessage());
            }
        } else {
            // A password change is requested: rest.password holds the stored value in Des-encoded
            // form, and an empty value means no password has been set yet.
            String restPass = configuration.getStringValue("rest.password");

            boolean pass = true;
            // The old password is only checked when one is stored, and the old-password field is
            // likewise only rendered then, so a first-time set needs just the new value twice.
            if (!restPass.isEmpty()) {
                String oldPass = parameters.get("rest_old_password");
                restPass = Des.dec(restPass);
                // Compared with the decoded stored value; a missing rest_old_password never equals
                // it and so fails the check.
                if (!restPass.equals(oldPass)) {
                    pass = false;
                }
            }

            // On success the new value is encoded and put under the dotted rest.password key next
            // to the rest of the posted settings, which are all saved in the same applyChanges
            // call.
            if (pass && newPass.equals(newPassConf)) {
                restPass = Des.enc(newPass);
                parameters.put("rest.password", restPass);
                parameters.remove("rest__password");
                parameters.remove("ignore_password");
                parameters.remove("rest_old_password");

                try {
                    configuration.applyChanges(parameters);
                    responsePage = ResponsePage.successResponse("Rest password has been updated.");
                } catch (ConfigurationInvalidException e) {
                    responsePage = ResponsePage.errorResponse("Validation Error", e.getMessage());
                }
            } else if ( !newPass.equals(newPassConf) ) {
                setPageString(ResponsePage.errorResponse("The new passwords do not match").toJSONString());
                return;
            } else {
                // Reached only when the new passwords match but the old one was wrong.
                responsePage = ResponsePage.errorResponse("The Old password is incorrect.");
            }
        }

        // The page is rebuilt from configuration, carrying the banner for whichever branch ran.
        buildPage(responsePage);
    }

    /**
     * Checks that each comma-separated entry of the posted status-code exclusions is an integer or
     * a lo-hi pair of integers. It returns an error response naming the first part that fails, or
     * null when all parse or the value is missing or empty. Example: "501-505,510" parses 501, 505
     * and 510 and returns null, while "501-5o5" returns "Cannot convert 5o5 into int." Entries are
     * not trimmed, so "501, 510" fails on " 510".
     */
    private ResponsePage processExclusions() {
        Object exclusionsCsvObj = parameters.get("request.statuscode.exclusions");
        if (exclusionsCsvObj == null) {
            return null;
        }

        String exclusionsCsv = String.valueOf(exclusionsCsvObj);
        if (exclusionsCsv.isEmpty()) {
            return null;
        }

        String[] split = exclusionsCsv.split(",");

        for (String statusCode : split) {
            // A hyphen marks a range; the two ends are parsed in separate try blocks so the
            // message names the end that failed.
            if (statusCode.contains("-")) {
                String[] rangeParts = statusCode.split("-");
                try {
                    Integer.parseInt(rangeParts[0]);
                } catch (NumberFormatException nfe) {
                    return ResponsePage.errorResponse("Cannot convert " + rangeParts[0] + " into int.");
                }
                try {
                    Integer.parseInt(rangeParts[1]);
                } catch (NumberFormatException nfe) {
                    return ResponsePage.errorResponse("Cannot convert " + rangeParts[1] + " into int.");
                }
            } else {
                try {
                    Integer.parseInt(statusCode);
                } catch (NumberFormatException nfe) {
                    return ResponsePage.errorResponse("Cannot convert " + statusCode + " into int.");
                }
            }
        }

        return null;
    }

    /**
     * Clears credentials that the chosen proxy authentication type does not use by putting the
     * "__DELETE__" marker in their place. None clears user, password, workstation and domain;
     * Basic and Digest clear only workstation and domain, which the info texts tie to NTLM. NTLM,
     * any other value, or a missing type leaves the map unchanged.
     */
    private void processProxyParameters() {
        Object frHttpProxyAuthType = parameters.get("fr__http__proxyAuthType");
        if (frHttpProxyAuthType != null) {
            if (frHttpProxyAuthType.equals("None")) {
                parameters.put("fr__http__proxyUser", "__DELETE__");
                parameters.put("fr__http__proxyWorkstation", "__DELETE__");
                parameters.put("fr__http__proxyDomain", "__DELETE__");
                parameters.put("fr__http__proxyPassword", "__DELETE__");

            } else if (frHttpProxyAuthType.equals("Digest") || frHttpProxyAuthType.equals("Basic")) {
                parameters.put("fr__http__proxyWorkstation", "__DELETE__");
                parameters.put("fr__http__proxyDomain", "__DELETE__");
            }
        }
    }

    /**
     * Handles the keystore, key and truststore password fields, which buildPage fills with
     * "********" whenever a password is stored. An unchanged mask is removed so the mask text
     * itself never reaches applyChanges; an emptied field becomes the "__DELETE__" marker; any
     * other value passes through as the new password. A key absent from the request is left alone.
     */
    private void processSSLParameters() {
        Object password = parameters.get("org__apache__felix__https__keystore__password");
        if("********".equals(password)) {
            parameters.remove("org__apache__felix__https__keystore__password");
        } else if("".equals(password)) {
            parameters.put("org__apache__felix__https__keystore__password", "__DELETE__");
        }

        password = parameters.get("org__apache__felix__https__keystore__key__password");
        if("********".equals(password)) {
            parameters.remove("org__apache__felix__https__keystore__key__password");
        } else if("".equals(password)) {
            parameters.put("org__apache__felix__https__keystore__key__password", "__DELETE__");
        }

        password = parameters.get("org__apache__felix__https__truststore__password");
        if("********".equals(password)) {
            parameters.remove("org__apache__felix__https__truststore__password");
        } else if("".equals(password)) {
            parameters.put("org__apache__felix__https__truststore__password", "__DELETE__");
        }
    }

    /**
     * Folds the separate Mail Server Port field into the server value and tidies the host name
     * before saving. The port key is always removed, so it is never passed on by itself; when the
     * server key is present, the trimmed server and that port become host:port through
     * EmailServerAddress. Example: server " mailhost " with port "587" is stored as
     * "mailhost:587", while "mailhost:2525" keeps 2525 whatever the port field says.
     */
    private void processEmailParameters() {
        Object mailServerPort = parameters.remove("crashprotection__email__server__port");
        if (parameters.get("crashprotection__email__server") != null) {
            String newMailServer = parameters.get("crashprotection__email__server").toString().trim();
            EmailServerAddress emailServerAddress = new EmailServerAddress(newMailServer, mailServerPort, log);
            parameters.put("crashprotection__email__server", emailServerAddress.getFullAddress());
        }

        // A host name that trims to empty is removed from configuration directly and dropped from
        // the map; otherwise the trimmed value replaces the posted one.
        if (parameters.get("email__hostname") != null) {
            String newHostname = parameters.get("email__hostname");
            newHostname = newHostname.trim();
            if(newHostname.isEmpty()) {
                configuration.removeKey("email__hostname");
                parameters.remove("email__hostname");
            } else {
                parameters.put("email__hostname", newHostname);
            }
        }
    }

    /**
     * Splits a mail server string into host and port, taking the port from after the last colon or
     * else from a separate port value. Used when saving, to join the two fields, when sending a
     * test, and when rendering, to split the stored value back into the Host and Port fields. Host
     * and port are fixed once constructed.
     */
    protected static class EmailServerAddress{
        private String host;
        private String port;

        public EmailServerAddress(String server, Object port, IFusionLoggerService log){
            try{
                // A null port is treated as empty; String.valueOf then keeps any non-String port
                // object as its text.
                if (port == null){
                    port = "";
                }
                //Locate user details, if any
                int potentialUserPasswordIndex = server.indexOf('@');

                //Set the port
                int potentialPortIndex = server.lastIndexOf(':');
                // A colon counts as a port separator only when it comes after any '@', so the
                // colon in user:password@host is not taken for one. Example: "user:pw@mailhost"
                // has its last colon before '@', so the whole string is the host and the port
                // comes from the parameter; "user:pw@mailhost:2525" splits into "user:pw@mailhost"
                // and "2525".
                if ((potentialPortIndex != -1) && (potentialUserPasswordIndex == -1 || potentialPortIndex>=potentialUserPasswordIndex)){
                    //Server contains port

                    //Split on port
                    host = server.substring(0, potentialPortIndex);
                    // A trailing colon with nothing after it, as in "mailhost:", keeps the host
                    // without the colon and falls back to the port parameter.
                    this.port = server.length() > potentialPortIndex+1 ? server.substring(potentialPortIndex + 1) : String.valueOf(port).trim();

                }else {
                    //Server does not contain port, set from port parameter
                    host = server;
                    this.port = String.valueOf(port).trim();
                }

                // The parse result is discarded; the call only makes a non-numeric port throw into
                // the catch below. An empty port is allowed.
                if(!this.port.isEmpty()) {
                    Integer.parseInt(this.port);
                }
            }catch (Throwable t){
                host = server == null ? "": server;
                this.port = "";
                log.log(Level.SEVERE, String.format("Failed to parse email server strings - server:%s port:%s - falling back to server:%s port:%s", server, port, host, this.port), t);
            }

        }

        public String getHost() {
            return host;
        }

        public String getPort() {
            return port;
        }

         /**
          * Joins host and port with a colon only when a port is set: "mailhost" with port "" stays
          * "mailhost", and with "587" becomes "mailhost:587".
          */
         public String getFullAddress(){
            return (getPort() != null && !"".equals(getPort()) ? host +":"+ port : host);
        }
    }

    /**
     * Renders the whole settings form as JSON and sets it as the page output, with responsePage
     * shown as a banner when non-null. Email values prefer request parameters with dotted names
     * over configuration, so values posted from the popup survive a rebuild; every other section
     * reads configuration only. Most field names mirror configuration keys with each dot written
     * as a double underscore, and doSubmit hands those names to applyChanges as they are.
     */
    private void buildPage(ResponsePage responsePage) {
        // The newer logging mode hides the rotation size and count fields and the FRAPI log
        // section further down.
        boolean useNewLogging = configuration.getBooleanValue("loggers.new");

        //Get email Address Values
        String fromAddress = String.valueOf(parameters.get("email.from") == null ?
                                                configuration.getStringValue("crashprotection.email.address.from", "") :
                                                parameters.get("email.from"));
        String toAddress =
                String.valueOf(parameters.get("email.to") == null ? configuration.getStringValue("crashprotection.email.address.to", "") :
                                   parameters.get("email.to"));
        String mailServer = String.valueOf(parameters.get("email.server") == null ? configuration.getStringValue("crashprotection.email.server", "") :
                                               parameters.get("email.server"));

        // Splits a stored host:port back into separate Host and Port fields; a posted email.port
        // is used only when the server string carries no port.
        EmailServerAddress mailServerAddress = new EmailServerAddress(mailServer, parameters.get("email.port"), log);

        String mailServerUser = String.valueOf(parameters.get("email.user") == null ?
                                                   configuration.getStringValue("crashprotection.email.server.user", "") :
                                                   parameters.get("email.user"));
        String sslEnable = String.valueOf(parameters.get("email.ssl") == null ?
                                              configuration.getStringValue("email.enable.ssl", "") :
                                              parameters.get("email.ssl"));
        String tlsEnable = String.valueOf(parameters.get("email.tls") == null ?
                                              configuration.getStringValue("email.enable.tls", "") :
                                              parameters.get("email.tls"));
        String emailHost = String.valueOf(parameters.get("email.hostname") == null ?
                                              configuration.getStringValue("email.hostname", "") :
                                              parameters.get("email.hostname"));

        // A stored mail password is never sent to the browser: the field shows "********" when one
        // exists and "" otherwise, and sendTestEmail maps that mask back to the stored password.
        String mailServerPassword = String.valueOf(parameters.get("email.pass") == null ?
                                                       (configuration.getStringValue("crashprotection.email.server.password", "").isEmpty() ? "" : "********") :
                                                       parameters.get("email.pass"));

        // Routing decision from the destination type and the mail server; the result picks which
        // of the two option keys the Email Server dropdown shows as current.
        boolean useFRService = IMailer.shouldUseFusionReactorService(String.valueOf(parameters.get("email.destination.type") == null ?
                                                                        configuration.getStringValue(
                                                                            "email.destination.type", "") :
                                                                        parameters.get("email.destination.type")), mailServer);
        String emailDestinationType = useFRService ? "FusionReactor" : "Custom";

        // The remaining settings come from configuration alone.
        String webRoot = configuration.getStringValue("j2ee.path");
        String j2eeSuffix = configuration.getStringValue("j2ee.command_suffix");
        String logging = configuration.getStringValue("reactor.logfile.active");
        String viewSize = configuration.getStringValue("logfile.dumpsize");
        String logSize = configuration.getStringValue("logfile.size");
        String logCount = configuration.getStringValue("logfile.count");
        String restrictions = configuration.getStringValue("reactor.watchlist.meaning");
        String frapiLogSize = configuration.getStringValue("frapi.logfile.size");
        String frapiLogCount = configuration.getStringValue("frapi.logfile.count");
        String restEnabled = configuration.getStringValue("rest.enabled");
        String restUser = configuration.getStringValue("rest.username");
        String applicationAutoNamingEnabled = configuration.getStringValue("application.auto_naming");
        String applicationName = configuration.getStringValue("application.name");
        String transactionAutoNamingEnabled = configuration.getStringValue("transaction.auto_naming");
        String transactionName = configuration.getStringValue("transaction.name");
        String name = configuration.getStringValue("name");

        String felixHost = configuration.getStringValue("org.apache.felix.http.host");
        String httpPort = configuration.getStringValue("org.osgi.service.http.port");
        String httpsPort = configuration.getStringValue("org.osgi.service.http.port.secure");
        String felixKeystore = configuration.getStringValue("org.apache.felix.https.keystore");
        // The keystore, key and truststore passwords are reduced to "********" or "" right away,
        // so their values never reach the page.
        String felixKeystorePassword = configuration.getStringValue("org.apache.felix.https.keystore.password").isEmpty() ? "" : "********";
        String felixKeystoreKeyPassword = configuration.getStringValue("org.apache.felix.https.keystore.key.password").isEmpty() ? "" : "********";
        boolean felixHttpsEnable = configuration.getBooleanValue("org.apache.felix.https.enable");
        boolean felixHttpEnable = configuration.getBooleanValue("org.apache.felix.http.enable");
        String felixTruststore = configuration.getStringValue("org.apache.felix.https.truststore");
        String felixTruststorePassword = configuration.getStringValue("org.apache.felix.https.truststore.password").isEmpty() ? "" : "********";
        boolean felixSniCertRequired = configuration.getBooleanValue("org.apache.felix.https.sni.certrequired");
        boolean felixSniHostCheck = configuration.getBooleanValue("org.apache.felix.https.sni.hostcheck");
        String felixStsMaxAge = configuration.getStringValue("org.apache.felix.https.sts.maxage");
        boolean felixStsIncludeSubdomains = configuration.getBooleanValue("org.apache.felix.https.sts.includesubdomains");

        String proxyHost = configuration.getStringValue("fr.http.proxyHost");
        String proxyPort = configuration.getStringValue("fr.http.proxyPort");
        String proxyUsername = configuration.getStringValue("fr.http.proxyUser");
        String proxyPassword = configuration.getStringValue("fr.http.proxyPassword");
        String proxyAuthType = configuration.getStringValue("fr.http.proxyAuthType");
        String proxyWorkstation = configuration.getStringValue("fr.http.proxyWorkstation");
        String proxyDomain = configuration.getStringValue("fr.http.proxyDomain");

        String statusCodeInclusions =
            configuration.getStringValue("request.statuscode.inclusions");
        String statusCodeExclusions =
            configuration.getStringValue("request.statuscode.exclusions");
        String exceptionExclusions =
            configuration.getStringValue("transaction.exception.exclusions");
        String unwrapExceptions =
            configuration.getStringValue("transaction.unwrap.exceptions");

        boolean luceeErrorTraceEnabled =
            configuration.getBooleanValue("transaction.lucee.error.trace.enabled");

        String transactionOptions = configuration.getStringValue("request.customtransaction.option");
        String userTransactionName = configuration.getStringValue("request.customtransaction.name");
        Boolean userTransactionNameSes = configuration.getBooleanValue("request.customtransaction.ses.url");
        String userTransactionSesOffset = configuration.getStringValue("request.customtransaction.ses.offset");

        String tracingSamplingRatio = configuration.getStringValue("observability.trace.sampling.ratio");
        String tracingMessagingPropagationType = configuration.getStringValue("observability.trace.propagation.messaging.type");

        // Option map for the SSL and TLS Enabled/Disabled dropdowns; later sections replace it
        // with new maps rather than changing this one.
        Map<String, String> values = new HashMap<>();

        PageBuilder pageBuilder = new PageBuilder("fusionreactorsettings", "FusionReactor Settings");
        if (responsePage != null) {
            pageBuilder.setResponse(responsePage);
        }
        pageBuilder.addJsSource("js/functions.js");

        FormSectionBuilder fsb = pageBuilder.addFormSection("fusionreactorsettings", "FusionReactor Settings");

        //Show header is false because we define our headings in code below
        if (parameters.containsKey("__selected")) {
            // __selected preselects a tab by header id, such as "restpassword" from the link in
            // REST_WARNING or "proxy".
            fsb.setSelectedTab(parameters.get("__selected"));
        }
        fsb.setShowHeader(false);

        // The single submit button posts to &submit, which doCommand routes to doSubmit(false).
        fsb.setSubmitButton("Save FusionReactor Settings", Link.reactorCommand(getPageId(), "&submit"),
            "doBeforeSubmit", "doAfter",
            FormSectionBuilder.Position.Bottom);


        /**
         *    Email Settings
         */
        fsb.addHeader("Email Settings");
        // LinkedHashMap keeps the option order, and setSort(false) below stops the selector
        // re-sorting it; the two keys are the values that useFRService maps to.
        Map<String, String> emailDestinationValues = new LinkedHashMap<>();
        emailDestinationValues.put("FusionReactor", "FusionReactor Email Service");
        emailDestinationValues.put("Custom", "Custom");

        SelectField emailDestinationTypeSelector =
            fsb.addDropDownSelector("email__destination__type",
                "Email Server", MAIL_DESTINATION_TYPE_INFO,
                emailDestinationValues, emailDestinationType);

        emailDestinationTypeSelector.setSort(false);
        emailDestinationTypeSelector.setEventFunction("emailDestinationTypeChange");

        TextField tf = fsb.addTextField("crashprotection__email__address__from", "From Address", FROM_ADDRESS_INFO,
            fromAddress);
        // The From address is validated as an email only when a custom server is selected.
        if ("Custom".equals(emailDestinationType)) {
            tf.addKnownValidation(IControl.Validation.isEmail);
        }
        tf = fsb.addTextField("crashprotection__email__address__to", "To Address", TO_ADDRESS_INFO,
            toAddress);
        tf.addKnownValidation(IControl.Validation.isEmail);
        // Only the host part is shown here; the port goes into its own field, and
        // processEmailParameters joins them again on save.
        fsb.addTextField("crashprotection__email__server", "Mail Server", MAIL_SERVER_INFO,
            mailServerAddress.getHost());
        // The port field may be left empty, as isPortOptional allows, in which case the saved
        // server has no port suffix.
        fsb.addTextField("crashprotection__email__server__port", "Mail Server Port", MAIL_SERVER_PORT_INFO,
            mailServerAddress.getPort()).addKnownValidation(IControl.Validation.isPortOptional);
        fsb.addTextField("crashprotection__email__server__user", "Mail Server Username", MAIL_SERVER_USER_INFO,
            mailServerUser);
        PasswordField password =
            fsb.addPasswordTextField("crashprotection__email__server__password", "Mail Server Password", MAIL_SERVER_PASSWORD_INFO);
        password.setValue(mailServerPassword != null && !mailServerPassword.isEmpty() ? mailServerPassword : "");
        // Hidden ignore_encrypt_des field naming this password field; the same hidden name is
        // added once for each password field in the form.
        fsb.addHiddenTextField("ignore_encrypt_des", "crashprotection__email__server__password");
        // Option keys are the strings "true" and "false", matching the text values read into
        // sslEnable and tlsEnable.
        values.put("true", "Enabled");
        values.put("false", "Disabled");
        fsb.addDropDownSelector("email__enable__ssl", "SSL Authentication", SSL_ENABLE_INFO,
            values, sslEnable);
        fsb.addDropDownSelector("email__enable__tls", "TLS Authentication", TLS_ENABLE_INFO,
            values, tlsEnable);
        // A blank host name is removed from configuration on save, as processEmailParameters
        // shows.
        fsb.addTextField("email__hostname", "Host Name", EMAIL_HOSTNAME_INFO, emailHost);
        fsb.addDescriptionField(EMAIL_FORM_INFO, "center");
        // Button named email.to whose event targets this page with &email.to; buildEmailPopup
        // falls back to an email.to parameter for the initial address.
        ButtonField emailTestButton = fsb.addButtonField("email.to", "Send Test Email",
                                                         "", getPageId());
        emailTestButton.setEventFunction("sendTestEmail",
                                         Link.reactorCommand(getPageId()) + "&email.to");
        emailTestButton.setHideButtonLabel(true);

        /**
         *    Web Root
         */
        fsb.addHeader("Web Root");
        tf = fsb.addTextField("j2ee__path", "Web Root", WEB_ROOT_INFO, webRoot);
        tf.addKnownValidation(IControl.Validation.isRequired);

        // HashMap, so the built-in choices have no set order.
        Map<String, String> options = new HashMap<>();
        options.put("StartsWith","StartsWith");
        options.put("Complete","Complete");
        options.put(".cfm",".cfm");
        options.put(".jsp",".jsp");
        // A custom suffix stored in configuration is added as an extra option so the current value
        // appears among the choices; a stored "/api" gives five options.
        if(options.get(j2eeSuffix) != null) {
            // options already includes the value
        } else {
            options.put(j2eeSuffix,j2eeSuffix);
        }
        OptionsField optionsField = new OptionsField("j2ee__command_suffix",
                "URI Matching",
                options,
                j2eeSuffix);

        // The trailing slash is dropped only for the help text, after the field already took the
        // original value: web root "/fr/" makes the example read "/fr.cfm".
        if(webRoot.endsWith("/")) {
            webRoot = webRoot.substring(0,webRoot.length()-1);
        }
        optionsField.setInfo(URI_INFO.replace("{{webroot}}",webRoot));
        optionsField.addKnownValidation(IControl.Validation.isRequired);
        // OptionsField is built directly rather than through a builder helper, so it is added to
        // the underlying section by hand.
        fsb.getSection().addField(optionsField);


        /**
         * HTTP Config
         */
        fsb.addHeader("Internal HTTP");
        fsb.addDescriptionField(
                "Please ensure that these settings are correct before you save. If these settings are not correct you can make FusionReactor inaccessible!",
                " alert alert-warn");
        fsb.addBooleanSelector("org__apache__felix__http__enable", "Enabled", "HTTP server is active.", "Enabled", "Disabled", felixHttpEnable);
        // The HTTP port is a required positive integer validated as a port; the HTTPS port below
        // is a plain text field.
        fsb.addNumberField("org__osgi__service__http__port", "HTTP Port", "The port for the HTTP server to use.", httpPort, true,
            NumberField.NumberFieldType.POSITIVE_INTEGER).addKnownValidation(IControl.Validation.isPort);
        TextField textField = fsb
                .addTextField("org__apache__felix__http__host", "Listen Address", "The address for the HTTP/HTTPS servers to listen on. Use 0.0.0.0 to listen on all addresses.",
                        felixHost);
        textField.addKnownValidation(IControl.Validation.isRequired);


        /**
         * HTTPS Config
         */
        fsb.addHeader("Internal HTTPS");
        fsb.addDescriptionField("Please ensure that these settings are correct before you save. If these settings are not correct you can make FusionReactor inaccessible!", " alert alert-warn");
        fsb.addBooleanSelector("org__apache__felix__https__enable", "Enabled", "HTTPS server is active.", "Enabled", "Disabled", felixHttpsEnable);
        fsb.addTextField("org__osgi__service__http__port__secure", "HTTPS Port", "The port for the HTTPS server to use.", httpsPort);
        fsb.addTextField("org__apache__felix__https__keystore", "Key Store", "The path to the keystore to use for the SSL certificate.", felixKeystore);
        // Each store password field shows only the mask or "" and is followed by its
        // ignore_encrypt_des marker; processSSLParameters maps the mask and "" back on save.
        PasswordField passwordField = fsb.addPasswordTextField("org__apache__felix__https__keystore__password", "Key Store Password", "The password for the key store.");
        fsb.addHiddenTextField("ignore_encrypt_des", "org__apache__felix__https__keystore__password");
        passwordField.setValue(felixKeystorePassword.isEmpty() ? "" : "********");
        passwordField = fsb.addPasswordTextField("org__apache__felix__https__keystore__key__password", "Key Store Key password", "The password for the key within the keystore.");
        fsb.addHiddenTextField("ignore_encrypt_des", "org__apache__felix__https__keystore__key__password");
        passwordField.setValue(felixKeystoreKeyPassword.isEmpty() ? "" : "********");
        fsb.addTextField("org__apache__felix__https__truststore", "Trust Store", "The path to the trust store to use.", felixTruststore);
        passwordField = fsb.addPasswordTextField("org__apache__felix__https__truststore__password", "Trust Store password", "The password for the trust store to use.");
        fsb.addHiddenTextField("ignore_encrypt_des", "org__apache__felix__https__truststore__password");
        passwordField.setValue(felixTruststorePassword.isEmpty() ? "" : "********");
        fsb.addBooleanSelector("org__apache__felix__https__sni__certrequired", "Server Name Indication (SNI) Certificate Required", "True if an SNI certificate is required.", "True", "False", felixSniCertRequired);
        fsb.addBooleanSelector("org__apache__felix__https__sni__hostcheck", "Server name Indication (SNI) Check Host", "True if the SNI Host name must match when there is an SNI certificate.", "True", "False", felixSniHostCheck);
        // Plain INTEGER type because a negative max age is meaningful here: the info text says no
        // header is sent then.
        fsb.addNumberField("org__apache__felix__https__sts__maxage", "HTTP Strict-Transport-Security (HSTS) Max Age", "The max age in seconds for a Strict-Transport-Security response header. If set less than zero then no header is sent.", felixStsMaxAge, false, NumberField.NumberFieldType.INTEGER);
        fsb.addBooleanSelector("org__apache__felix__https__sts__includesubdomains", "HTTP Strict-Transport-Security (HSTS) Include Subdomains", "If true, an include subdomain property is sent with any Strict-Transport-Security header.", "True", "False", felixStsIncludeSubdomains);

        // The Instance Name section is skipped when the configured name is exactly "FRAM", and the
        // isNotFRAM validation keeps the field from being set to that value here.
        if (!name.equals("FRAM")) {
            /**
             * Instance Name
             */
            fsb.addHeader("Instance Name");
            TextField instanceNameField = fsb.addTextField("name", "Instance Name",
                    "This is the name of this FusionReactor instance, as it appears in the UI and Cloud." + "<br/>Can only contain the following characters A-Za-z0-9_.-",
                    name);
            fsb.addTextField("x", "", "", "", "", "", null, "popup hide"); // Hidden extra field, removed again on submit
            instanceNameField.addKnownValidation(IControl.Validation.isBasicString);
            instanceNameField.addKnownValidation(IControl.Validation.isNotFRAM);
            instanceNameField.addKnownValidation(IControl.Validation.isBetween1and200);
            instanceNameField.addKnownValidation(IControl.Validation.isRequired);
        }
        /**
         *    Log File Settings
         */
        fsb.addHeader("Log File");

        values = new HashMap<>();
        values.put("true", "Enabled");
        values.put("false", "Disabled");

        fsb.addDropDownSelector("reactor__logfile__active", "Reactor Log", LOGGING_INFO,
            values, logging);

        // View size must be a positive, non-zero number of KB.
        TextField settingField =
            fsb.addNumberField("logfile__dumpsize", "View Size", VIEW_SIZE_INFO, viewSize,
                               "(KB)", true, NumberField.NumberFieldType.POSITIVE_INTEGER);
        settingField.addKnownValidation(IControl.Validation.isNotZero);

        if (!useNewLogging) {
            fsb.addNumberField("logfile__size", "File Size", FILE_SIZE_INFO, logSize, "(KB)",
                               false, NumberField.NumberFieldType.POSITIVE_INTEGER);
            fsb.addNumberField("logfile__count", "File Count", FILE_COUNT_INFO, logCount, "",
                               false, NumberField.NumberFieldType.POSITIVE_INTEGER);

            /**
             * FusionReactor API (FRAPI) Log Clients
             */
            fsb.addHeader("FusionReactor API (FRAPI) Log Clients - Log File Settings");
            // These FRAPI fields exist only in the older logging mode, like the main rotation
            // fields above.
            fsb.addNumberField("frapi__logfile__size", "File Size", FRAPI_FILE_SIZE_INFO, frapiLogSize,
                    "(KB)", false, NumberField.NumberFieldType.POSITIVE_INTEGER);
            fsb.addNumberField("frapi__logfile__count", "File Count", FRAPI_FILE_COUNT_INFO, frapiLogCount,
                    false, NumberField.NumberFieldType.POSITIVE_INTEGER);
        }

        fsb.addHeader("Application Naming");

        values = new HashMap<>();
        values.put("true", "Enabled");
        values.put("false", "Disabled");

        // Dotted field names are used here and in the default-name fields, unlike most other
        // settings fields.
        fsb.addDropDownSelector("application.auto_naming", "Auto Application Naming", AUTO_APPLICATION_NAMING_INFO,
                values, applicationAutoNamingEnabled);

        settingField =
                fsb.addTextField("application.name", "Default Application Name", APPLICATION_NAME_INFO,
                        applicationName);
        // Default names may not start with whitespace; the same rule applies to the transaction
        // name below.
        settingField.addKnownValidation(IControl.Validation.doesNotBeginWithWhiteSpace);

        fsb.addHeader("Transaction Naming");

        values = new HashMap<>();
        values.put("true", "Enabled");
        values.put("false", "Disabled");

        fsb.addDropDownSelector("transaction.auto_naming", "Auto Transaction Naming", AUTO_TRANSACTION_NAMING_INFO,
                values, transactionAutoNamingEnabled);

        settingField =
                fsb.addTextField("transaction.name", "Default Transaction Name", TRANSACTION_NAME_INFO,
                        transactionName);
        settingField.addKnownValidation(IControl.Validation.doesNotBeginWithWhiteSpace);

        // Ordered option keys for the page identifier type, shown unsorted like the email
        // selector.
        Map<String, String> namingValues = new LinkedHashMap<>();
        namingValues.put("Disabled", "Disabled");
        namingValues.put("Parameter", "Parameter");
        namingValues.put("URL element", "URL element");

        SelectField transactionNamingSelector =
            fsb.addDropDownSelector("request__customtransaction__option",
                "Transaction Page Identifier Type",
                USER_TRANSACTION_OPTION_INFO, namingValues, transactionOptions);
        transactionNamingSelector.setSort(false);
        transactionNamingSelector.setEventFunction("transOptionChange");

        fsb.addTextField("request__customtransaction__name", "Parameter Name", USER_TRANSACTION_NAME_INFO, userTransactionName);
        fsb.addBooleanSelector("request__customtransaction__ses__url", "Enable SES Parameter", USER_TRANSACTION_NAME_SES_INFO, "Enabled", "Disabled", userTransactionNameSes);
        // The SES offset must be a positive integer and not zero, so the first URL element is 1,
        // as in the info text example.
        TextField transactionNumber = fsb.addNumberField("request__customtransaction__ses__offset", "SES Element Offset",
            USER_TRANSACTION_SES_URL_OFFSET_INFO, userTransactionSesOffset, false, NumberField.NumberFieldType.POSITIVE_INTEGER);
        transactionNumber.addKnownValidation(IControl.Validation.isPositiveInteger);
        transactionNumber.addKnownValidation(IControl.Validation.isNotZero);

        /**
         *    Watchlist Settings
         */
        fsb.addHeader("Restrictions");

        values = new HashMap<>();
        values.put("INCLUDE","Monitor requests that match the rules");
        values.put("EXCLUDE","Ignore requests that match the rules");

        // Option keys are the stored reactor.watchlist.meaning values INCLUDE and EXCLUDE.
        fsb.addDropDownSelector("reactor__watchlist__meaning", "Restrictions", RESTRICTIONS_INFO, values, restrictions);

        /**
         * REST Access
         */
        fsb.addHeader("FR-REST API Access");
        fsb.addDescriptionField(REST_EXPLANATION);
        values = new HashMap<>();
		// With no stored FR-REST password only the unauthenticated local mode and Disabled are
		// offered, matching REST_WARNING; with one, all four modes are listed.
		if (configuration.getStringValue("rest.password").equals("")) {
			fsb.addDescriptionField(REST_WARNING, "center");
		 	values.put(REST_LOCAL_NOAUTH,"Enabled locally, no authentication.");
		}
		else {
			values.put(REST_LOCAL_NOAUTH,"Enabled locally, no authentication.");
			values.put(REST_LOCAL_AUTH,"Enabled locally, with authentication.");
			values.put(REST_AUTH,"Enabled globally, with authentication.");
		}
        values.put(REST_DISABLED,"Disabled");
        settingField = fsb.addTextField("rest__username", "FR-REST User", REST_USER_INFO, restUser);
        settingField.addKnownValidation(IControl.Validation.isRequired);
        // If the stored rest.enabled value is an authenticated mode while no password is stored,
        // it is not among the offered keys.
        fsb.addDropDownSelector("rest__enabled", "Enable FR-REST API", ENABLE_REST_INFO, values, restEnabled);

        fsb.addHeader("restpassword", "Change FR-REST Password");
        fsb.addDescriptionField(FORM_INFO);

        // The old-password field appears only when a password is stored, mirroring the check in
        // doSubmit; all three fields start empty so no password is echoed.
        String restPass = configuration.getStringValue("rest.password");
        if (!restPass.equals("")) {
            passwordField = fsb.addPasswordTextField("rest_old_password", "Old FR-REST Password", OLD_INFO);
            passwordField.setValue("");
        }
        passwordField = fsb.addPasswordTextField("rest__password", "New FR-REST password", NEW_INFO);
        passwordField.setValue("");
        passwordField = fsb.addPasswordTextField("ignore_password", "Confirm new FR-REST password", CONFIRM_INFO);
        passwordField.setValue("");

        /**
         * HTTP Proxy Config
         */
        fsb.addHeader("proxy", "Proxy Settings");
        // Set when any proxy setting is also given as a JVM system property; each such field is
        // disabled and one note is added after the fields.
        boolean isOverridden = false;

        fsb.addDescriptionField("By default FusionReactor will use any system properties that are set for HTTP/S connections. " +
                "So if any of the java system properties for proxies are set then they are used even if the 'Proxy Enabled' setting is set to 'Disabled'." +
                "<br/><br/>To enable the use of proxy for " + Link.reactorCommandHref("edSettings", "&__selected=proxy", "Enterprise Dashboard")
                + " or " + Link.reactorCommandHref("analyticsSettings", "&__selected=proxy", "FusionAnalytics Settings") + " please see their settings pages.");

        boolean proxyEnabled = configuration.getBooleanValue("fr.http.proxy.enabled");
        SelectField proxyEnabledField = fsb.addBooleanSelector("fr__http__proxy__enabled", "Enable Proxy", "Use this setting to Enable/Disable the use of the proxy server, when enabled all license activations will use these settings to communicate with our license services.", "Enabled", "Disabled", proxyEnabled);
        // Only the presence of the system property matters, not its value.
        if(System.getProperty("fr.http.proxy.enabled") != null) {
            isOverridden = true;
            proxyEnabledField.setDisabled(true);
        }

        TextField proxyHostField = fsb.addTextField("fr__http__proxyHost", "Proxy HostName/IP Address", PROXY_HOST_INFO, proxyHost);
        proxyHostField.addKnownValidation(IControl.Validation.isComputerNameOrIp);
        if(System.getProperty("fr.http.proxyHost") != null) {
            isOverridden = true;
            proxyHostField.setDisabled(true);
        }
        TextField proxyPortField = fsb.addTextField("fr__http__proxyPort", "Proxy Port", PROXY_PORT_INFO, proxyPort);
        proxyPortField.addKnownValidation(IControl.Validation.isPort);
        if(System.getProperty("fr.http.proxyPort") != null) {
            isOverridden = true;
            proxyPortField.setDisabled(true);
        }
        Map<String, String> proxyValues = new LinkedHashMap<>();
        proxyValues.put("None", "None");
        proxyValues.put("Basic", "Basic");
        proxyValues.put("Digest", "Digest");
        proxyValues.put("NTLM", "NTLM");
        // Ordered, unsorted options; proxyAuthChange reacts on the page, and
        // processProxyParameters clears the unused credentials on save.
        SelectField proxyAuthSelector = fsb.addDropDownSelector("fr__http__proxyAuthType", "Proxy Authentication Type", PROXY_AUTH_TYPE_INFO, proxyValues, proxyAuthType);
        proxyAuthSelector.setSort(false);
        proxyAuthSelector.setEventFunction("proxyAuthChange");
        if(System.getProperty("fr.http.proxyAuthType") != null) {
            isOverridden = true;
            proxyAuthSelector.setDisabled(true);
        }
        TextField proxyUsernameField = fsb.addTextField("fr__http__proxyUser", "Proxy Username", PROXY_USER_INFO, proxyUsername);
        if(System.getProperty("fr.http.proxyUser") != null) {
            isOverridden = true;
            proxyUsernameField.setDisabled(true);
        }
        PasswordField proxyPasswordField = fsb.addPasswordTextField("fr__http__proxyPassword", "Proxy Password", PROXY_PASSWORD_INFO);
        // Proxy password shown only as the mask or "", like the other password fields.
        proxyPasswordField.setValue(proxyPassword != null && !proxyPassword.isEmpty() ? "********" : "");
        fsb.addHiddenTextField("ignore_encrypt_des", "fr__http__proxyPassword");
        if(System.getProperty("fr.http.proxyPassword") != null) {
            isOverridden = true;
            proxyPasswordField.setDisabled(true);
        }
        TextField proxyDomainField = fsb.addTextField("fr__http__proxyDomain", "Proxy Domain", PROXY_DOMAIN_INFO, proxyDomain);
        if(System.getProperty("fr.http.proxyDomain") != null) {
            isOverridden = true;
            proxyDomainField.setDisabled(true);
        }
        TextField proxyWorkStationfield = fsb.addTextField("fr__http__proxyWorkstation", "Proxy Workstation", PROXY_WORKSTATION_INFO, proxyWorkstation);
        if(System.getProperty("fr.http.proxyWorkstation") != null) {
            isOverridden = true;
            proxyWorkStationfield.setDisabled(true);
        }
        if(isOverridden){
            fsb.addDescriptionField("One or more of the proxy settings above are being overridden via system properties. "
                    + "If you want to change these settings, Please <b>remove</b> them from your system properties");
        }
        fsb.addDescriptionField("Use this button to perform a test connection to our license services.");
        ButtonField buttonField = fsb.addButtonField("fr__http__proxy__test", "Test Proxy", "", "testProxyConnection");
        buttonField.setHideButtonLabel(true);

        /**
         * Error Settings
         */
        fsb.addHeader("Error Settings");
        // Both status-code lists get isIntegerRangeList validation on the page; processExclusions
        // repeats the check on the server for the exclusions list before saving.
        fsb.addTextField("request.statuscode.inclusions",
            "Status Code Inclusions", STATUS_CODE_ERROR_INFO,
            statusCodeInclusions).addKnownValidation(IControl.Validation.isIntegerRangeList);
        fsb.addTextField("request.statuscode.exclusions",
            "Status Code Exclusions", STATUS_CODE_EXCLUSIONS_INFO,
            statusCodeExclusions).addKnownValidation(IControl.Validation.isIntegerRangeList);
        // Exception lists are validated as package-style names separated by commas.
        fsb.addTextField("transaction.exception.exclusions",
            "Exception Exclusions", ERROR_EXCLUSIONS_INFO,
            exceptionExclusions).addKnownValidation(IControl.Validation.isPackageList);
        fsb.addTextField("transaction.unwrap.exceptions",
                "Unwrap Exceptions", UNWRAP_EXCEPTIONS_INFO,
                unwrapExceptions).addKnownValidation(IControl.Validation.isPackageList);

        // Shown only on a Server.LUCEE server. The system property defaults to "true", so the
        // option is disabled only when the property is set to something other than a
        // case-insensitive "true"; it then shows Disabled and cannot be changed.
        if (serverLookup.getServer().getServer() == Server.LUCEE) {
            boolean disabledViaSysProp = !Boolean.parseBoolean(System.getProperty("fr.lucee.exception.request.extra.enabled", "true"));
            fsb.addBooleanSelector("transaction__lucee__error__trace__enabled",
                "Capture Lucee Error Trace", LUCEE_ERROR_TRACE_ENABLED_INFO,
                "Enabled", "Disabled", luceeErrorTraceEnabled && !disabledViaSysProp)
                .setDisabled(disabledViaSysProp);
        }

        /**
         * Tracing
         */
        fsb.addHeader("Tracing");

        // The ratio field takes positive numbers and is further limited to 0 through 1 by
        // validation.
        TextField samplingRatioInputBox = fsb.addNumberField("observability.trace.sampling.ratio",
            "Span Sampling Ratio",
            "The ratio, from 0 (none) to 1 (all), of spans to sample. Sampled spans will be sent via traces."
                + " Increasing this ratio will increase the amount of span data sent.",
            tracingSamplingRatio, false,
            NumberField.NumberFieldType.POSITIVE_NUMBER);
        samplingRatioInputBox.addKnownValidation(IControl.Validation.isNumberBetween0and1);

        Map<String, String> messagingPropagationSetting = new LinkedHashMap<>();
        messagingPropagationSetting.put("parent", "Parent");
        messagingPropagationSetting.put("link", "Link");
        messagingPropagationSetting.put("none", "None");
        // Ordered options parent, link and none, shown unsorted, for the messaging propagation
        // type.
        SelectField messagingPropagationSelector = fsb.addDropDownSelector("observability.trace.propagation.messaging.type",
            "Messaging Propagation Type for Kafka, RabbitMQ and JMS",
            "Whilst processing messages, propagation allows you to pass trace information "
                + "from where the message is produced to where it is consumed.<br>"
                + "Set the propagation type to one of the following:<br><b>Parent</b> - Producer span will be set as the parent of the consumer span"
                + ".<br><b>Link</b> - A link to the producer "
                + "span will be set on the consumer span; Both the producer and consumer will be on different traces.<br><b>None</b> - No propagation will "
                + "take place. This should be set if your infrastructure "
                + "contains versions of Kafka which do not support record headers.<br>"
                + "<a href=\"https://docs.vendor.example/Distributed-Tracing/Transaction-Flavours/Kafka/#example-span\">"
                + "<b>Examples</b></a>",
            messagingPropagationSetting, tracingMessagingPropagationType);
        messagingPropagationSelector.setSort(false);

        // The page JSON becomes the response; any banner set at the top travels inside it.
        setPageString(pageBuilder.toJSONString());
    }

    /**
     * Bind and unbind pairs for the component runtime. Each unbind clears its field only if it
     * still holds the instance being removed, so a replacement bound before the old one is unbound
     * is kept.
     */
    protected void bindUserManager(IUserManager userManager) {
        this.userManager = userManager;
    }


    protected void unbindUserManager(IUserManager manager) {
        if (userManager == manager) {
            this.userManager = null;
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }


    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }


    protected void bindLog(IFusionLoggerService log) {
        this.log = log;
    }


    protected void unbindLog(IFusionLoggerService service) {
        if (log == service) {
            log = null;
        }
    }

    protected void bindIodLicenseService(IODLicenseService iodLicenseService) {
        this.iodLicenseService = iodLicenseService;
    }


    protected void unbindIodLicenseService(IODLicenseService service) {
        if (iodLicenseService == service) {
            iodLicenseService = null;
        }
    }

    /**
     * The mailer's bind and unbind can run while requests are served, because its reference is
     * dynamic; the volatile field publishes each change to request threads.
     */
    protected void bindMailer(IMailer mailer) {
        this.mailer = mailer;
    }
    protected void unbindMailer(IMailer mailer) {
        if (this.mailer == mailer) {
            this.mailer = null;
        }
    }

    protected void bindServerLookup(IServerLookup serverLookup) {
        this.serverLookup = serverLookup;
    }

    protected void unbindServerLookup(IServerLookup lookup) {
        if (this.serverLookup == lookup) {
            this.serverLookup = null;
        }
    }
}
