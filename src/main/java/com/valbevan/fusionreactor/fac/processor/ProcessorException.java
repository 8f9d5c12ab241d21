package com.valbevan.fusionreactor.fac.processor;

/**
 * The processor could not start.
 */
public class ProcessorException extends Exception {

    public ProcessorException(Exception cause) {
        super(cause);
    }
}
