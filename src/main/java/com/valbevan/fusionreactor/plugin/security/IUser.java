package com.valbevan.fusionreactor.plugin.security;

/**
 * A UI account.
 */
public interface IUser {

    String getUserName();

    Role getRole();

    /**
     * @return the stored password hash ("rounds:salt:hash"), "" when the login is disabled
     */
    String getPasswordHash();

    /**
     * A disabled login has no password.
     */
    boolean isDisabled();

    /**
     * @return the saved home page ("?p=..."), or null
     */
    String getHomeUrl();
}
