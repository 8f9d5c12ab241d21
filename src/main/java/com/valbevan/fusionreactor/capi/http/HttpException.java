package com.valbevan.fusionreactor.capi.http;

/**
 * An HTTP exchange failed in the protocol (not in the transport, which gives an IOException).
 */
public class HttpException extends Exception {

    public HttpException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
