/* Stand-in for the agent host's transaction gate refusal (Transit). */
package com.valbevan.apm.transit.api.gate;

/**
 * A transaction could not be created.
 */
public class GateException extends Exception {
    public GateException(String message) {
        super(message);
    }
}
