package com.valbevan.fusionreactor.plugin.toolkit.http.exceptions;

/**
 * A proxy authentication type that is none of basic, digest and ntlm.
 */
public class AuthSchemeNotFoundException extends Exception {

    public AuthSchemeNotFoundException(String message) {
        super(message);
    }
}
