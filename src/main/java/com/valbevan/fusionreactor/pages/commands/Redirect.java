/*
 * Serves the redirect page command in two flows, chosen by whether a throw parameter is present.
 * Without throw, it checks an MD5 hash of the Administrator password hash, the decoded location
 * and the optional role. On a match it sets an authentication cookie and meta-refreshes the
 * browser to the location; otherwise it redirects to login. With throw, it looks up a federated
 * server by ssid and redirects to that server's redirect command, signing the path with the
 * server's password and the current user's role.
 */
package com.valbevan.fusionreactor.pages.commands;

import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.security.IUserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Redirect extends PageContributorImpl {
    /**
     * Public and mutable; used as the prefix of the message passed on a hash mismatch.
     */
    public static String ERROR_BADHASH = "ERR_BADHASH";
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IUserManager    userManager;

    @Override
    protected String getPageId() {
        return "redirect";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    private String decodeURL(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void doCommand() throws Exception {
        // Only the presence of the key matters; its value is never read.
        boolean throwMode = parameters.containsKey("throw");

        if (!throwMode) {
            String hash = parameters.get("hash");
            String location = parameters.get("location");
            String role = parameters.get("role");

            if (hash == null || hash.equals("")) {
                doError("Blank or missing MD5 hash");
                return;
            }
            if (location == null || location.equals("")) {
                doError("Blank or missing location");
                return;
            }

            // A disabled Administrator account sends the request to login before any hash is
            // checked.
            boolean disabled = userManager.getUser("Administrator").isDisabled();
            if (disabled) {
                setPageString(Link.redirectCommand(Link.reactorCommand("login")));
                return;
            }

            // Decoding failure yields null, which testHash concatenates as the text null.
            String decodedURL = decodeURL(location);

            if (testHash(hash, decodedURL, role)) {
                // The role defaults only after the hash passes, so a hash built without a role
                // grants an Administrator cookie.
                if (role == null) role = "Administrator";
                issueCookie(decodedURL, role);
            } else {
                doUnauthorized(ERROR_BADHASH + ": Bad hashed value - either the redirection location or the secure password is incorrect.");
            }
        } else {
            String serverId = parameters.get("ssid");
            String page = parameters.get("page");
            // Parameters other than the removed keys are carried over, including ssid and throw.
            // Map.toString gives e.g. {ssid=3, throw=}, which becomes &ssid=3&throw=, in HashMap
            // iteration order.
            Map<String, String> passParamMap = new HashMap<>();
            passParamMap.putAll(parameters);
            passParamMap.remove("page");
            passParamMap.remove("p");
            passParamMap.remove("arg");
            passParamMap.remove("mode");
            passParamMap.remove("sid");
            passParamMap.remove("callback");
            passParamMap.remove("_");

            String passParams = passParamMap.toString();
            passParams = passParams.substring(1, passParams.length() - 1);
            if (passParams.length() > 0) {
                passParams = passParams.replaceAll(", ", "&");
                passParams = "&" + passParams;
            }

            if (serverId == null || serverId.equals("")) {
                doError("Blank or missing serverId");
                return;
            }
            // A non-numeric ssid makes Integer.valueOf throw NumberFormatException out of
            // doCommand.
            IServer server = ServersHelper.getServer(Integer.valueOf(serverId));
            if (server == null) {
                doError("Server not found!");
                return;
            }

            String location = server.getUrl();
            String redirectLocation = "";

            // Normalises the base URL so findex.htm can be appended, e.g. srv/fr becomes srv/fr/.
            if (!location.endsWith("/") && !location.endsWith("\\")) location += "/";
            // With page=metrics and the extras above, this builds ?p=metrics&ssid=3&throw=.
            if (page != null && !page.equals("")) {
                redirectLocation += "?p=" + page;
            }
            redirectLocation += passParams;

            String hash = server.getPassword();

            // A missing session user ends with a 400 error page rather than a login redirect.
            if (currentUser == null) {
                doError("No currently logged in user.");
                return;
            }

            // Hashes the unencoded path so the receiving testHash, which decodes location first,
            // recomputes the same value.
            String doubleHash = Encoder.md5(hash + redirectLocation + currentUser.getRole().getFriendlyName());

            String encoded;
            try {
                encoded = URLEncoder.encode(redirectLocation, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
                encoded = URLEncoder.encode(redirectLocation);
            }
            String finalLocation = location + "findex.htm" + Link.reactorCommand("redirect") + "&location=" + encoded
                    + "&role="
                    + currentUser.getRole().getFriendlyName()
                    + "&hash=" + doubleHash;

            throwRedirect(finalLocation);
        }
    }

    private void doError(String message) {
        setPageString(message, "text/html", "400 Bad Request");
    }

    private void doUnauthorized(String message) {
        setPageString(Link.redirectCommand(Link.reactorCommand("login")));
    }

    /**
     * Stripping and then re-adding findex.htm makes both findex.htm?p=x and ?p=x become
     * findex.htm?p=x. The headers map is replaced, and the cookie is scoped to Path=/.
     */
    private void issueCookie(String location, String user) {
        if (location.startsWith("findex.htm")) {
            location = location.substring("findex.htm".length());
        }
        String loc = "findex.htm" + location;
        String tag = "<meta http-equiv=\"refresh\" content=\"0;url=" + escapeAttribute(loc) + "\">";
        setPageString(tag, "text/html");

        headers = new HashMap<>();

        headers.put("Cache-Control", "no-cache=\"set-cookie\"");
        headers.put("Set-Cookie", userManager.getCookieName() + "=" + userManager.generateAuthenticationCookie(user) + ";" + "Path=/");
    }

    /**
     * Escapes the five characters that could break a double-quoted attribute, e.g. < becomes &lt;.
     */
    private static String escapeAttribute(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void throwRedirect(String location) {
        setPageString(Link.redirectCommand(location));
    }

    /**
     * Accepts either md5(passwordHash + location + role) or md5(passwordHash + location); a null
     * role is hashed as the text null.
     */
    private boolean testHash(String hash, String location, String role) {
        String localPasswordHash = userManager.getUser("Administrator").getPasswordHash();

        if (Encoder.md5(localPasswordHash + location + role).equals(hash)) return true;
        if (Encoder.md5(localPasswordHash + location).equals(hash)) return true;

        return false;
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Clears the field only when it still holds the departing instance, so a newer binding is
     * kept.
     */
    protected void unbindConfiguration(IConfiguration configuration) {
        if(this.configuration == configuration){
            this.configuration = null;
        }
    }

    protected void bindUserManager(IUserManager userManager) {
        this.userManager = userManager;
    }

    protected void unbindUserManager(IUserManager manager) {
        if(this.userManager == manager){
            this.userManager = null;
        }
    }
}
