package com.valbevan.fusionreactor.fac.rest;

/**
 * A REST command failed; the client gets 404 NOT FOUND.
 */
public class RestException extends Exception {

    public RestException(String message) {
        super(message);
    }
}
