/*
 * Answers the fService page in three stages: a probe that returns the salt part of the
 * Administrator hash, a Basic credential check, and a licence check before the metrics transfer.
 * The reserved user NoUser is compared with FusionReactor.dashboardCredential of the
 * Administrator's stored hash, so that credential changes whenever the hash does. Any other user
 * name is checked by the user manager. The tunnel adapter builds the same NoUser credential with
 * encode.
 */
package com.valbevan.fusionreactor.pages.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.universalProcessor.ServiceCommandMetricsCache;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.metrics.MetricsJsonSerializer;
import com.valbevan.fusionreactor.metrics.MetricsSerializer;
import com.valbevan.fusionreactor.metrics.RemoteMetricsFactory.LicenseException;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.pages.enterprise.Servers;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.toolkit.Base64Coder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * The remoting endpoint (page fService) an Enterprise Dashboard polls for this instance's metrics,
 * and the Base64 codec of its Basic credential "NoUser:&lt;dashboardCredential(admin hash)&gt;".
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ServiceCommand extends PageContributorImpl {
    private static final String NO_USER = "NoUser";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IUserManager userManager;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ServiceCommandMetricsCache metricsCache;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService licenseService;

    public static String encode(String plain) {
        return Base64Coder.encodeString(plain);
    }

    /**
     * Uses the JDK Base64 decoder and reads the bytes as UTF-8. Malformed Base64 throws
     * IllegalArgumentException, which isAuthorized turns into a refusal.
     */
    public static char[] decode(char[] encoded) {
        return new String(Base64.getDecoder().decode(new String(encoded)), StandardCharsets.UTF_8).toCharArray();
    }

    @Override
    protected String getPageId() {
        return "fService";
    }

    /** The dashboard reads this instance's licence state from the answer, so the tracker does not gate it. */
    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    @Override
    protected void doCommand() throws Exception {
        // Read before the probe branch because both the probe and the NoUser check need it. A null
        // hash makes the probe report isMD5 true with an empty body, and it fails every NoUser
        // login.
        String adminHash = userManager.getUser("Administrator").getPasswordHash();
        if ("true".equals(requestHeaders.get(Servers.AUTH_INFO_REQUEST_HEADER_KEY))) {
            // The salt and rounds of a PBKDF2 hash (all but its last ':' part), so a dashboard can
            // hash the password it is given the same way; a hash without ':' is an MD5 one.
            int cut = adminHash == null ? -1 : adminHash.lastIndexOf(':');
            // For a hash "s:1000:abc", lastIndexOf gives 6, so isMD5 is "false" and the body is
            // the Base64 of "s:1000".
            headers.put("isMD5", String.valueOf(cut < 0));
            setPageString(cut < 0 ? "" : encode(adminHash.substring(0, cut)), "text/plain");
            return;
        }
        // Reached only when the probe header is absent or not exactly "true". A failed check
        // answers 401 before the licence test runs, so an unauthenticated caller learns nothing
        // about the licence.
        if (!isAuthorized(requestHeaders.get("Authorization"), adminHash)) {
            setPageString("Unauthorized", "text/plain", "401 Unauthorized");
            return;
        }
        // An active licence that is not Enterprise reports NOT_ENTERPRISE, and no licence reports
        // NOT_ACTIVE. Both are sent as text without an explicit status.
        if (!licenseService.isLicensed() || !licenseService.getPlatformType().isEnterprise()) {
            setPageString("License Exception " + (licenseService.isLicensed() ? LicenseException.NOT_ENTERPRISE : LicenseException.NOT_ACTIVE), "text/plain");
            return;
        }
        transfer();
    }

    /** The metrics transfer, once the caller and the licence are checked. */
    private void transfer() throws Exception {
        // All three parameters must match exactly (command=remoting, subcommand=transfer,
        // data=metrics). Anything else gets 404.
        if (!"remoting".equals(parameters.get("command")) || !"transfer".equals(parameters.get("subcommand"))
                || !"metrics".equals(parameters.get("data"))) {
            setPageString("Unknown service command", "text/plain", "404 Not Found");
            return;
        }
        Metrics[] history = metricsCache.toArray();
        // An empty cache snapshot is answered with the <!NOTREADY> marker and 503. Otherwise the
        // presence of the json parameter, not its value, picks JSON over XML.
        if (history.length == 0) {
            setPageString("<!NOTREADY>", "text/plain", "503 Service Unavailable");
        } else if (parameters.containsKey("json")) {
            setPageString(MetricsJsonSerializer.serialize(history), "application/json");
        } else {
            setPageString(MetricsSerializer.serialize(history), "text/xml");
        }
    }

    /**
     * Basic "NoUser:&lt;dashboardCredential(admin hash)&gt;", or the name and password of a user.
     */
    private boolean isAuthorized(String authorization, String adminHash) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String pair;
        try {
            // Drops the 6-character "Basic " prefix and any surrounding spaces before decoding.
            pair = new String(decode(authorization.substring(6).trim().toCharArray()));
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Splits at the first colon, so the password may contain colons: "NoUser:a:b" gives user
        // NoUser and password "a:b".
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return false;
        }
        String user = pair.substring(0, colon);
        String password = pair.substring(colon + 1);
        // NoUser never reaches the user manager. It passes only when an Administrator hash exists
        // and the password equals the credential derived from it.
        if (NO_USER.equals(user)) {
            return adminHash != null && password.equals(FusionReactor.dashboardCredential(adminHash));
        }
        return userManager.validateCredentials(user, password);
    }
}
