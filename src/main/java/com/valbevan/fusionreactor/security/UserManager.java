/*
 * Keeps the three UI accounts in the IConfiguration and checks logins against PBKDF2 hashes
 * through Encoder. NAMES and ROLES share an index, and indexOf maps an account name or a role
 * name, in any letter case, to that index, which also forms the user.N keys. activate must run
 * once the configuration is bound, because it creates the secret that sign reads for every cookie
 * it makes or checks. A User object reads its hash and home page only when built, so a later
 * change is seen only through a new getUser call. A password change posts an event when an
 * EventAdmin is bound.
 */
package com.valbevan.fusionreactor.security;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.convention.Encoder;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The three UI accounts, kept in the configuration: user.N holds the password hash of account N
 * (0 Administrator, 1 Manager, 2 Observer; "" = disabled) and user.N.home its home page. The
 * authentication cookie is "&lt;account&gt;.&lt;HMAC of the account name&gt;" keyed with user.cookie.secret.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IUserManager.class)
public class UserManager implements IUserManager {

    /**
     * Topic of the event posted after a password change; the event's "user" property holds the
     * account name.
     */
    public static final String PASSWORD_CHANGE_TOPIC = "passwordChange";
    /**
     * NAMES and ROLES are parallel arrays: 0 is Administrator with Role.Administrator, 1 is
     * Manager with Role.InstanceAdministrator, 2 is Observer with Role.Observer.
     */
    private static final String[] NAMES = { "Administrator", "Manager", "Observer" };
    private static final Role[] ROLES = { Role.Administrator, Role.InstanceAdministrator, Role.Observer };
    /**
     * Configuration key of the HMAC key that sign uses.
     */
    private static final String SECRET = "user.cookie.secret";

    /**
     * Mandatory, so SCR activates the component only after a configuration is bound.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    /**
     * Optional and dynamic, so it can be bound or unbound while the component runs; hence
     * volatile, and the local copy in updateUserPassword.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile EventAdmin eventAdmin;

    /**
     * Creates the secret only when none is stored, as the random UUID's 32 hex digits without
     * dashes; keeping an existing one lets cookies issued before a restart stay valid.
     */
    protected void activate(ComponentContext context) throws ConfigurationInvalidException {
        if (configuration.getStringValue(SECRET) == null) {
            configuration.setValue(SECRET, UUID.randomUUID().toString().replace("-", ""));
        }
    }

    public String[] getAllUsernames() {
        // A copy, so callers cannot change the names that indexOf relies on.
        return NAMES.clone();
    }

    public IUser getUser(String userName) {
        int index = indexOf(userName);
        // A new User on each call, holding the configuration values of that moment.
        return index < 0 ? null : new User(index);
    }

    /**
     * Either spelling finds the account, e.g. "manager" and "INSTANCEADMINISTRATOR" both give 1; a
     * null name gives -1, since equalsIgnoreCase returns false for null.
     */
    private static int indexOf(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name) || ROLES[i].name().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public boolean validateCredentials(String userName, String password) {
        IUser user = getUser(userName);
        // A disabled account never validates, whatever password is given.
        return user != null && !user.isDisabled() && Encoder.matchesPBKDF2Hash(user.getPasswordHash(), password);
    }

    public void updateUserPassword(String userName, String oldPassword, String newPassword) throws PrivilegeException, ConfigurationInvalidException {
        IUser user = getUser(userName);
        if (user == null) {
            throw new ConfigurationInvalidException("Unknown user " + userName);
        }
        // The old password is checked only for an enabled account, so a disabled one can be given
        // a new password without it.
        if (!user.isDisabled() && !Encoder.matchesPBKDF2Hash(user.getPasswordHash(), oldPassword)) {
            throw new PrivilegeException("The old password is incorrect.");
        }
        // "" is the disabled marker; it is what gets stored when a non-Administrator account gets
        // a null or empty password.
        String hash = "";
        if (newPassword == null || newPassword.isEmpty()) {
            if (user.getRole() == Role.Administrator) {
                throw new ConfigurationInvalidException("The Administrator password can't be set to nothing");
            }
        } else {
            try {
                hash = Encoder.generatePBKDF2HashString(newPassword);
            } catch (Exception e) {
                // Any failure while hashing becomes a configuration error that carries the cause's
                // text.
                throw new ConfigurationInvalidException("The password could not be hashed: " + e);
            }
        }
        // getUser succeeded for the same name, so the index here is 0 to 2, e.g. "manager" writes
        // user.1.
        configuration.setValue("user." + indexOf(userName), hash);
        // Read once into a local, so an unbind between the null check and the post cannot leave a
        // null reference.
        EventAdmin admin = eventAdmin;
        if (admin != null) {
            // postEvent delivers asynchronously; the property holds the canonical name, e.g.
            // "Manager" even when the caller passed "instanceadministrator".
            admin.postEvent(new Event(PASSWORD_CHANGE_TOPIC, Collections.singletonMap("user", user.getUserName())));
        }
    }

    public void disableUser(String userName) throws PrivilegeException, ConfigurationInvalidException {
        int index = indexOf(userName);
        if (index < 0) {
            throw new ConfigurationInvalidException("Unknown user " + userName);
        }
        if (ROLES[index] == Role.Administrator) {
            throw new PrivilegeException("The Administrator login cannot be disabled.");
        }
        // Stores the disabled marker without checking any password, and leaves user.N.home as it
        // is.
        configuration.setValue("user." + index, "");
    }

    public void updateUserHomeUrl(IUser user, String homeUrl) throws ConfigurationInvalidException {
        configuration.setValue("user." + indexOf(user.getUserName()) + ".home", homeUrl);
    }

    public String getCookieName() {
        // The cookie name follows the configured fruid with its dashes removed, e.g. "ab-cd" gives
        // "FRAUTH_abcd".
        return "FRAUTH_" + configuration.getStringValue("fruid", "").replace("-", "");
    }

    public String generateAuthenticationCookie(String userName) {
        int index = indexOf(userName);
        // Always signs the canonical name, so "observer" and "OBSERVER" give the same cookie
        // value, "Observer." followed by the hex HMAC.
        return index < 0 ? null : NAMES[index] + "." + sign(NAMES[index]);
    }

    public IUser extractUserFromCookieString(String cookieValue) {
        // The value is split at its first dot; account names contain none, so everything after it
        // is the signature. A null value or one with no dot gives null.
        int dot = cookieValue == null ? -1 : cookieValue.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String name = cookieValue.substring(0, dot);
        int index = indexOf(name);
        // The expected signature is recomputed for the canonical name of the matched index, so a
        // prefix written in another letter case or as a role name still checks against what
        // generateAuthenticationCookie signed.
        byte[] expected = (index < 0 ? "" : sign(NAMES[index])).getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual takes time that does not depend on where the bytes first differ;
        // index >= 0 rejects unknown names whatever the compare returns.
        boolean valid = index >= 0 && MessageDigest.isEqual(expected, cookieValue.substring(dot + 1).getBytes(StandardCharsets.UTF_8));
        return valid ? new User(index) : null;
    }

    public IUser extractUserFromRequest(Map headers, boolean isCloudTunnel) {
        String name = getCookieName();
        // Header names match "cookie" in any letter case; every such header is searched in turn,
        // and null values are skipped.
        for (Object header : headers.keySet()) {
            if (!"cookie".equalsIgnoreCase(String.valueOf(header)) || headers.get(header) == null) {
                continue;
            }
            // Pairs are split at ';' and trimmed, e.g. "a=1; FRAUTH_x=Manager.ab" yields "
            // FRAUTH_x=Manager.ab", whose trimmed name is FRAUTH_x.
            for (String cookie : String.valueOf(headers.get(header)).split(";")) {
                int eq = cookie.indexOf('=');
                // eq > 0 skips pairs that have no name before '='; only an exact match of the
                // cookie name counts.
                if (eq > 0 && cookie.substring(0, eq).trim().equals(name)) {
                    IUser user = extractUserFromCookieString(cookie.substring(eq + 1).trim());
                    // A value that fails the check does not end the search; a later cookie with
                    // the same name can still match.
                    if (user != null) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    private String sign(String userName) {
        try {
            // A new Mac is made and keyed on each call, so no Mac is shared between threads, and
            // the secret is read anew every time.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(configuration.getStringValue(SECRET, "").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Encoder.hex(mac.doFinal(userName.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is a standard JCA algorithm, so failures here are reported unchecked
            // rather than added to every caller's signature.
            throw new IllegalStateException(e);
        }
    }

    /**
     * An account as the configuration holds it when the object is made.
     */
    private final class User implements IUser {
        private final int index;
        private final String hash;
        private final String homeUrl;

        User(int index) {
            this.index = index;
            // A missing password key reads as "", which isDisabled treats as a disabled account.
            this.hash = configuration.getStringValue("user." + index, "");
            // The one-argument getStringValue can give null, as activate's null check relies on,
            // so a missing home page comes back as null.
            this.homeUrl = configuration.getStringValue("user." + index + ".home");
        }

        public String getUserName() {
            return NAMES[index];
        }

        public Role getRole() {
            return ROLES[index];
        }

        public String getPasswordHash() {
            return hash;
        }

        public boolean isDisabled() {
            return hash.isEmpty();
        }

        public String getHomeUrl() {
            return homeUrl;
        }
    }

    /**
     * SCR bind and unbind methods; unbind clears the field only when the departing service is the
     * one held, so an unbind arriving after a replacement bind keeps the new service.
     */
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Same rule as unbindConfiguration, for the dynamic EventAdmin reference.
     */
    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
