/*
 * Serves the edRedirect page command in two flows, chosen by whether a throw parameter is present.
 * Without throw, it checks an MD5 hash built from the Administrator password hash (or its
 * dashboard credential when ephemeral=true), the decoded location and the role. On a match it
 * either sets an authentication cookie and meta-refreshes to the location, or, for cloud tunnel
 * requests, redirects home. With throw, it builds a signed redirect to another server: a tunnel
 * proxy path when ssid is negative and the ephemeral data service is bound, otherwise a federated
 * server looked up by id. The static link table turns page keys into target paths, and the
 * declarative services runtime injects the service fields through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.pages.commands;

import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.pages.enterprise.edds.IEphemeralDataService;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.security.IUserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class EDRedirect extends PageContributorImpl {

    /**
     * Assigned in the static initializer below and used as the prefix of the message passed on a
     * hash mismatch.
     */
    public static String ERROR_BADHASH;
    /**
     * Maps page keys from the page parameter to an EDLink whose first argument is the pre-5 path
     * and whose second is the 5+ path. For a pre-5 server an empty old path leaves only the
     * server's base URL, e.g. home resolves to just the server root.
     */
    private static Map<String, EDLink> links = new HashMap<>();

    static {
        links.put("home", new EDLink("", "findex.htm?p=home"));
        links.put("frInstanceLink", new EDLink("", "findex.htm?p=home"));
        links.put("currReqCountLink", new EDLink("fstatus.cfm", "findex.htm?p=running&static&flavor=WebRequest"));
        links.put("avReqTimeLink", new EDLink("fmetrics.cfm?mode=count", "findex.htm?p=transGraph&gtype=time&static=true&name=WebRequest"));
        links.put("recSlowPagesLink", new EDLink("fmetrics.cfm?mode=slow", "findex.htm?p=slowLong&mode=slow&static&flavor=WebRequest"));
        links.put("notificationsLink", new EDLink("fhtml.cfm?mode=notifications", "findex.htm?p=notifications"));

        links.put("metroReqAct", new EDLink("frequestload.cfm", "findex.htm?p=transGraph&gtype=activity&static=true&name=WebRequest"));
        links.put("metroAvgRequestTime", new EDLink("frequesttime.cfm", "findex.htm?p=transGraph&gtype=time&static=true&name=WebRequest"));
        links.put("mertroReqcount", new EDLink("fstatus.cfm", "findex.htm?p=running&static&flavor=WebRequest"));
        links.put("metroJDBCAct", new EDLink("fjdbcload.cfm", "findex.htm?p=transGraph&gtype=activity&static=true&name=JDBCRequest"));
        links.put("metroJDBCTime", new EDLink("fjdbctime.cfm", "findex.htm?p=transGraph&gtype=time&static=true&name=JDBCRequest"));
        links.put("metroUsedMem", new EDLink("fmemory.cfm", "findex.htm?p=heapGraph"));
        links.put("metroCPU", new EDLink("fcpu.cfm", "findex.htm?p=cpuGraph"));

        ERROR_BADHASH = "ERR_BADHASH";
    }

    /**
     * Read only in the tunnel branch, where its j2ee.path value prefixes the absolute proxy
     * location.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IUserManager    userManager;
    /**
     * Optional and dynamic, so the runtime may bind or unbind it while requests run; volatile
     * makes the change visible to request threads, and the tunnel branch checks it for null.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IEphemeralDataService edds;

    public EDRedirect() {
        super();
    }

    @Override
    protected String getPageId() {
        return "edRedirect";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    /**
     * Returns null on any decoding failure; testHash then concatenates the literal text null in
     * place of the location.
     */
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
            String ephemeral = parameters.get("ephemeral");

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

            // The hash is verified against the decoded location because the sender hashes the
            // location before URL-encoding it.
            String decodedURL = decodeURL(location);

            // Only the exact value true selects the dashboard credential in testHash; any other
            // value or absence uses the plain password hash.
            if (testHash(hash, decodedURL, role, ephemeral != null && ephemeral.equals("true"))) {
                // Because testHash also accepts a hash that omits the role, a request without a
                // role is still accepted and is issued a cookie for Administrator.
                if (role == null) role = "Administrator";

                // Tunnel requests get no cookie and are simply redirected to the home command.
                if (!isCloudTunnelRequest()) {
                    issueCookie(decodedURL, role);
                } else {
                    setPageString(Link.redirectCommand(Link.reactorCommand("home")));
                }

            } else {
                doUnauthorized(ERROR_BADHASH + ": Bad hashed value - either the redirection location or the secure password is incorrect.");
            }
        } else {
            String serverId = parameters.get("ssid");
            String page = parameters.get("page");
            // The copied parameters are flattened through Map.toString: {a=1, b=2} loses its
            // braces and has ", " replaced by &, giving &a=1&b=2; an empty map gives the empty
            // string, and the order follows HashMap iteration.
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

            // A negative id selects the tunnel path, e.g. ssid -42 looks up tunnel id 42 via
            // Math.abs. A non-numeric ssid makes Integer.valueOf throw NumberFormatException out
            // of doCommand.
            if (Integer.valueOf(serverId) < 0 && edds != null) {
                String fruid = edds.hashToTunnelId(Math.abs(Integer.valueOf(serverId)));
                String location;

                // We are not accessing it through the tunnel, so we can use absolute paths
                if (!isCloudTunnelRequest()) {
                    location =  String.format("%sproxy/%s/fusionreactor/", configuration.getStringValue("j2ee.path"), fruid);
                } else { // We are accessing through the tunnel so we should use relative path
                    // Through the tunnel the location must stay relative to what the browser sees,
                    // so it is built from the referer's directory.
                    String referer = requestHeaders.get("referer");
                    // Without a referer, use a path relative to the current page
                    if (referer == null) {
                        location = String.format("proxy/%s/fusionreactor/", fruid);
                    } else {
                        // For a referer of x/y/page.htm this yields
                        // x/y/proxy/<fruid>/fusionreactor/.
                        location = String.format("%sproxy/%s/fusionreactor/", getCloudTunnelURL(referer), fruid);
                    }
                }

                // The tunnel handler's password is the secret mixed into the hash below.
                String hash = edds.getHandlerPassword(fruid);

                if (currentUser == null) {
                    doUnauthorized("");
                    return;
                }

                // Always uses the 5+ path; unknown or missing page keys resolve to home.
                String redirectLocation = getLink(page, false);
                String encoded;
                try {
                    encoded = URLEncoder.encode(redirectLocation, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                    encoded = URLEncoder.encode(redirectLocation);
                }

                // Hashes the unencoded redirect path with the role's friendly name in its original
                // case. The ephemeral=true appended below makes the receiving edRedirect compare
                // against the dashboard credential.
                String doubleHash = Encoder.md5(hash + redirectLocation + currentUser.getRole().getFriendlyName());

                String finalLocation = location + "findex.htm" + Link.reactorCommand("edRedirect") + "&location=" + encoded
                        + "&role="
                        + currentUser.getRole().getFriendlyName()
                        + "&hash=" + doubleHash
                        + "&ephemeral=true";

                setPageString(Link.edRedirectCommand(finalLocation));
            } else {
                // The federated-server branch; it also runs for a negative ssid when no ephemeral
                // data service is bound.
                IServer server = ServersHelper.getServer(Integer.valueOf(serverId), true);
                if (server == null) {
                    doError("Server not found!");
                    return;
                }

                String location = server.getUrl();
                String redirectLocation = "";

                // Normalises the base URL so paths can be appended, e.g. srv/fr becomes srv/fr/.
                if (!location.endsWith("/") && !location.endsWith("\\")) {
                    location += "/";
                }

                boolean pre5Version = server.isPre5Version();

                if (page != null && !page.equals("")) {
                    redirectLocation += getLink(page, pre5Version);
                }

                // Pre-5 servers get an absolute location such as srv/fr/fstatus.cfm; 5+ servers
                // get only the relative path, such as findex.htm?p=home.
                if (pre5Version) {
                    redirectLocation = location + redirectLocation;
                }

                String hash = server.getPassword();

                IUser user = currentUser;

                // An auth parameter replaces the session user with the one decoded from that
                // cookie string; if it cannot be decoded to a user, the request goes to login.
                if (parameters.containsKey("auth")) {
                    String cookieValue = parameters.get("auth");
                    user = userManager.extractUserFromCookieString(cookieValue);
                }

                if (user == null) {
                    doUnauthorized("");
                    return;
                }

                String encoded;
                try {
                    encoded = URLEncoder.encode(redirectLocation, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                    encoded = URLEncoder.encode(redirectLocation);
                }

                String finalLocation;
                // Pre-5 servers expect fredirect.cfm and a role lowercased with Locale.UK in both
                // the hash and the query; 5+ servers take the redirect command with the role as it
                // is.
                if (pre5Version) {
                    String doubleHash = Encoder.md5(hash + redirectLocation + user.getRole().getFriendlyName().toLowerCase(Locale.UK));

                    finalLocation = location + "fredirect.cfm?"
                            + "location=" + encoded + "&role="
                            + user.getRole().getFriendlyName().toLowerCase(Locale.UK)
                            + "&hash=" + doubleHash;
                } else {
                    String doubleHash = Encoder.md5(hash + redirectLocation + user.getRole().getFriendlyName());

                    finalLocation = location + "findex.htm" + Link.reactorCommand("redirect") + "&location=" + encoded + "&role="
                            + user.getRole().getFriendlyName()
                            + "&hash=" + doubleHash;
                }
                throwRedirect(finalLocation);
            }
        }
    }

    /**
     * A null or unknown page fails containsKey and falls back to the home entry.
     */
    private String getLink(String page, boolean pre5Version) {
        EDLink edLink = links.containsKey(page) ? links.get(page) : links.get("home");

        if (pre5Version) {
            return edLink.getPreVersion5Link();
        } else {
            return edLink.getVersion5Link();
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
     * findex.htm?p=x. The headers map is replaced, so earlier headers are dropped.
     * no-cache="set-cookie" keeps caches from storing the cookie header, and Path=/ scopes the
     * cookie to the whole server.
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
     * Escapes the five characters that could end or break a quoted HTML attribute, e.g. a&b"c
     * becomes a&amp;b&quot;c.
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
     * Accepts either md5(passwordHash + location + role) or md5(passwordHash + location). When
     * role is null, the first form hashes the text null.
     */
    private boolean testHash(String hash, String location, String role, boolean isEphemeral) {
        String localPasswordHash = isEphemeral ? FusionReactor.dashboardCredential(userManager.getUser(
                "Administrator").getPasswordHash()) : userManager.getUser("Administrator").getPasswordHash();

        if (Encoder.md5(localPasswordHash + location + role).equals(hash)) return true;
        if (Encoder.md5(localPasswordHash + location).equals(hash)) return true;

        return false;
    }

    /**
     * Return a string that gives the URL up to the last "/" character in a URL.
     *
     * @param refererURL the referring URL
     * @return String
     */
    protected static String getCloudTunnelURL(String refererURL) {
        // For x/y/page.htm this returns x/y/; with no slash it returns the empty string.
        int index = refererURL.lastIndexOf('/');

        return index == -1 ? "" : refererURL.substring(0, index + 1);
    }

    /**
     * The runtime calls these around service changes; each unbind clears the field only when it
     * still holds the departing instance.
     */
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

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

    protected void bindEdds(IEphemeralDataService edds) {
        this.edds = edds;
    }

    protected void unbindEdds(IEphemeralDataService service) {
        if(edds == service){
            edds =null;
        }
    }

    /**
     * The constructor takes the pre-5 link first and the 5+ link second, in the reverse order of
     * the fields.
     */
    private static class EDLink {
        private final String version5Link;
        private final String preVersion5Link;

        private EDLink(String oldLink, String newLink) {
            this.preVersion5Link = oldLink;
            this.version5Link = newLink;
        }

        public String getVersion5Link() {
            return version5Link;
        }

        public String getPreVersion5Link() {
            return preVersion5Link;
        }
    }
}
