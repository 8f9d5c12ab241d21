package com.valbevan.fusionreactor.metrics;

/**
 * A remote instance answered 410 Gone; the message is the body it sent.
 */
public class DataGoneException extends Exception {
    public DataGoneException(String body) {
        super(body);
    }
}
