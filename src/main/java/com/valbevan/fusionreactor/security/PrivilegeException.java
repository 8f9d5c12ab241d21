package com.valbevan.fusionreactor.security;

/**
 * A user change that is not allowed; the message is shown to the user.
 */
@SuppressWarnings("serial")
public class PrivilegeException extends Exception {

    public PrivilegeException(String message) {
        super(message);
    }
}
