package com.valbevan.fusionreactor.falsemustache;

/**
 * A template could not be read or filled.
 */
public class TemplateException extends Exception {
    public TemplateException(String message) {
        super(message);
    }

    public TemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}
