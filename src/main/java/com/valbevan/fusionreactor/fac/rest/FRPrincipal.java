package com.valbevan.fusionreactor.fac.rest;

import com.valbevan.icc.digestauth.IPrincipal;

/**
 * The REST user and its password, as the digest authenticator checks them.
 */
public class FRPrincipal implements IPrincipal {
    private final String name;
    private final String password;

    public FRPrincipal(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
