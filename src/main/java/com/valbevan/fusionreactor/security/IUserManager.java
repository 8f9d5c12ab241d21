package com.valbevan.fusionreactor.security;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.plugin.security.IUser;

import java.util.Map;

/**
 * The UI accounts (Administrator, Manager, Observer): passwords, home pages and the
 * authentication cookie.
 */
public interface IUserManager {

    String[] getAllUsernames();

    /**
     * @return the account of that name (any letter case), or null
     */
    IUser getUser(String userName);

    /**
     * @return true if the account exists, is enabled and the password is its own
     */
    boolean validateCredentials(String userName, String password);

    /**
     * @param oldPassword ignored for a disabled account
     * @param newPassword "" disables the account
     * @throws PrivilegeException if the old password is wrong
     * @throws ConfigurationInvalidException if the account is unknown, or the Administrator's new password is empty
     */
    void updateUserPassword(String userName, String oldPassword, String newPassword) throws PrivilegeException, ConfigurationInvalidException;

    /**
     * @throws PrivilegeException for Administrator
     * @throws ConfigurationInvalidException if the account is unknown
     */
    void disableUser(String userName) throws PrivilegeException, ConfigurationInvalidException;

    void updateUserHomeUrl(IUser user, String homeUrl) throws ConfigurationInvalidException;

    String getCookieName();

    /**
     * @param userName an account name or role name
     * @return the value of the authentication cookie of the account, or null if there is none
     */
    String generateAuthenticationCookie(String userName);

    /**
     * @return the user of a cookie value made by generateAuthenticationCookie, or null
     */
    IUser extractUserFromCookieString(String cookieValue);

    /**
     * @param headers request headers, names in any letter case
     * @param isCloudTunnel a request that came through the cloud tunnel (it carries the same cookie)
     * @return the user of the request's authentication cookie, or null
     */
    IUser extractUserFromRequest(Map headers, boolean isCloudTunnel);
}
