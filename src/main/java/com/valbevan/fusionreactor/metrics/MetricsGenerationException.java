/*
 * Checked exception that MetricsFactory's generate methods declare; the second constructor keeps
 * the underlying failure as its cause.
 */
package com.valbevan.fusionreactor.metrics;

/**
 * Metrics could not be produced.
 */
public class MetricsGenerationException extends Exception {
    public MetricsGenerationException(String message) {
        super(message);
    }

    public MetricsGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
