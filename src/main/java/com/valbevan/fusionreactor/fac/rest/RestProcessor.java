/*
 * Handles requests to the REST page. It first picks an access policy from the "rest.enabled"
 * setting. "disabled" refuses every request. Modes starting with "local" turn away remote clients.
 * "localnoauth" lets local clients in without a password, and every other case goes through HTTP
 * digest authentication. The first path component, or the "cmd" parameter, then names a class in
 * the commands package, which is loaded once, cached, created and run. Its bytes are sent back as
 * the JSON body. All request and response state lives in fields inherited from PageContributorImpl
 * (url, method, parameters, requestHeaders, clientAddress, headers).
 */
package com.valbevan.fusionreactor.fac.rest;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.icc.digestauth.IDigestAuthenticator;
import com.valbevan.icc.digestauth.IDigestAuthenticatorFactory;
import com.valbevan.icc.digestauth.IRequest;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class RestProcessor extends PageContributorImpl {
    public static final String PREFIX = "frest";
    public static final String ID = "FRREST";
    public static final String VER = "1.0";
    public static final String CK_REST_USER = "rest.username";
    public static final String CK_REST_PASSWORD = "rest.password";
    public static final String CK_REST_ENABLED = "rest.enabled";
    public static final String REST_DISABLED = "disabled";
    public static final String REST_LOCAL_NOAUTH = "localnoauth";

    /**
     * Cache from command name to loaded command class, filled on first use of each name; names
     * whose class is not found are not cached and are looked up again on every request.
     */
    private Map<String, Class<? extends RestCommand>> commanders = new HashMap<String, Class<? extends RestCommand>>();

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IDigestAuthenticatorFactory digestAuthenticatorFactory;

    @Override
    protected String getPageId() {
        return "rest";
    }

    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    @Override
    public void doCommand() throws Exception {
        // The mode decides every later branch: "disabled", "localnoauth", any other value starting
        // with "local", or anything else, which means authenticate everyone.
        String authMode = configuration.getStringValue(CK_REST_ENABLED);
        if (authMode.equals(REST_DISABLED)) {
            doUnauthorizedResponse();
            return;
        }

        // ENT and DEREG run before the local-only check and without authentication when
        // "ed.secure_auto_register" is false, so remote servers can register or deregister freely
        // in that setup.
        if (isRegisterCommand(getCommand()) && !registerSecurityEnabled()) {
            doRestCommand();
            return;
        }

        // localnoauth and localauth serve local clients only
        if (authMode.startsWith("local") && !isLocal()) {
            sendDisabledMessage();
            return;
        }


        // Reached only by clients that may use this mode; see isAuthenticationRequired for which
        // of them skip the password check.
        if (!isAuthenticationRequired(authMode)) {
            doRestCommand();
            return;
        }

        // A fresh authenticator is made per request, using this realm text and the "secret"
        // configuration value.
        IDigestAuthenticator auth = digestAuthenticatorFactory.getDigestAuthenticator(new FRPrincipalSupplier(), "FusionReactor REST Interface (Administrative Role)", configuration.getStringValue("secret"));

        // Adapts this page's inherited request fields to the authenticator's IRequest view without
        // copying them.
        com.valbevan.icc.digestauth.IResponse response = auth.process(new IRequest() {
            @Override
            public String getPath() {
                return RestProcessor.this.url;
            }

            @Override
            public Map getHeaders() {
                return RestProcessor.this.requestHeaders;
            }

            @Override
            public String getMethod() {
                return RestProcessor.this.method;
            }

            @Override
            public InetAddress getClientAddress() {
                return RestProcessor.this.clientAddress;
            }
        });

        // On failure the authenticator's response headers are copied in, so the client gets its
        // challenge along with the 401.
        if (!response.isAuthenticated()) {
            doUnauthorizedResponse(response);
            return;
        }

        doRestCommand();
    }

    private boolean isAuthenticationRequired(String authMode) {
        // Trace: local client in "localnoauth" gives false; local client in "localauth" gives
        // true; a remote client gives true in any mode.
        return !isLocal() || !authMode.equals(REST_LOCAL_NOAUTH);

    }

    private boolean isRegisterCommand(String command) {
        // Null-safe, so a request with no command component is never treated as a registration
        // command.
        return command != null && (command.equals("ENT") || command.equals("DEREG"));
    }

    private boolean registerSecurityEnabled() {
        return configuration.getBooleanValue("ed.secure_auto_register");
    }

    private void doUnauthorizedResponse() {
        setPageString("UNAUTH", "text/plain", "401 Unauthorized");
    }

    private void doUnauthorizedResponse(com.valbevan.icc.digestauth.IResponse response) {
        headers.putAll(response.getHeaders());
        doUnauthorizedResponse();
    }

    private boolean isLocal() {
        // Counts the wildcard address, loopback, and any address bound to one of this host's
        // network interfaces as local; a SocketException during the interface lookup counts as
        // remote.
        if (clientAddress.isAnyLocalAddress() || clientAddress.isLoopbackAddress()) {
            return true;
        }

        try {
            return NetworkInterface.getByInetAddress(clientAddress) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    private void doRestCommand() {
        // With no command, the response is the HELLO identification string instead of an error.
        String[] pathComponents = getPathComponents();
        if (pathComponents == null || pathComponents.length == 0) {
            doHello();
            return;
        }

        String command = pathComponents[0];

        if (command == null || command.equals("")) {
            doHello();
            return;
        }

        Class clazz = null;
        try {
            if (commanders.containsKey(command)) {
                clazz = commanders.get(command);
            } else {
                // The command text is used directly as the simple class name, e.g. "ENT" loads
                // com.valbevan.fusionreactor.fac.rest.commands.ENT.
                String clazzName = "com.valbevan.fusionreactor.fac.rest.commands." + command;
                try {
                    clazz = Class.forName(clazzName);
                    commanders.put(command, clazz);
                } catch (ClassNotFoundException e) {
                    doError("Command '" + command + "' could not be located.");
                }
            }

            if (clazz == null) {
                doError("Command '" + command + "' could not be located.");
                return;
            }

            // A command class needs a public no-argument constructor; a new instance is made for
            // every request, so per-request state in a command is not shared.
            RestCommand restCommand = (RestCommand) clazz.getConstructor().newInstance();
            // Headers a command adds while processing are merged into the response; a null result
            // gives a 200 with no body stream.
            byte[] data = restCommand.processInternal(requestHeaders, pathComponents, parameters, method);
            headers.putAll(restCommand.getAdditionalHeaders());
            setResponse(data != null ? new ByteArrayInputStream(data) : null, "application/json", "200 OK");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            doError("Command '" + command + "' could not be created.");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            doError("Command '" + command + "' could not be created.");
        } catch (InstantiationException e) {
            e.printStackTrace();
            doError("Command '" + command + "' could not be created.");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            doError("Command '" + command + "' could not be created.");
        } catch (RestException re) {
            doNotFound();
        }
    }

    /**
     * Same selection as doRestCommand, used earlier so the access checks can tell whether the
     * request is ENT or DEREG.
     */
    private String getCommand() {
        String[] pathComponents = getPathComponents();
        if (pathComponents == null || pathComponents.length == 0) {
            return null;
        }

        String command = pathComponents[0];

        if (command == null || command.equals("")) {
            return null;
        }
        return command;
    }

    private String[] getPathComponents() {
        // A "cmd" parameter overrides the path and yields a single component, so extra path parts
        // are ignored in that case.
        if (!parameters.containsKey("cmd")) {
            // Example: "/a/b/ENT/x" splits to ["", "a", "b", "ENT", "x"]; dropping the first three
            // gives ["ENT", "x"]. A url of "/a/b" has three parts and yields null.
            String[] uri = url.split("\\/");
            if (uri.length <= 3) {
                return null;
            }
            String[] pathComponents = new String[uri.length - 3];
            System.arraycopy(uri, 3, pathComponents, 0, uri.length - 3);
            return pathComponents;
        }
        return new String[] { parameters.get("cmd") };
    }

    private void doNotFound() {
        setPageString(ID + "/" + VER + " NOT FOUND" + "\n\n", "text/plain", "404 Not Found");
    }

    private void doError(String message) {
        setPageString(message, "text/plain", "500 Internal Server Error");
    }

    private void doHello() {
        String fruid = configuration.getStringValue("fruid");
        // Example body: "FRREST/1.0/<fruid>/ HELLO", where the fruid comes from configuration.
        setPageString(ID + "/" + VER + "/" + fruid + "/" + " HELLO", "text/plain", "200 OK");
    }

    private void sendDisabledMessage() {
        // Explicit text content type and connection close go with the 503 for remote clients in
        // local-only modes.
        headers.put("Content-Type", "text/plain; charset=utf-8");
        headers.put("Connection", "close");

        setPageString(ID + "/" + VER + " DISABLED", "text/plain", "503 Service Unavailable");
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Clears only when the departing service is the one bound, so a late unbind of a replaced
        // service does not drop its successor.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindDigestAuthenticatorFactory(IDigestAuthenticatorFactory digestAuthenticatorFactory) {
        this.digestAuthenticatorFactory = digestAuthenticatorFactory;
    }

    protected void unbindDigestAuthenticatorFactory(IDigestAuthenticatorFactory factory) {
        // Same identity check as unbindConfiguration.
        if (digestAuthenticatorFactory == factory) {
            digestAuthenticatorFactory = null;
        }
    }
}
