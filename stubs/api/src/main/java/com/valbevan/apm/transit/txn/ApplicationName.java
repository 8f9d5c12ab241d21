/* Stand-in for the agent host's application name of a transaction (Transit). */
package com.valbevan.apm.transit.txn;

/**
 * The application a transaction belongs to; who named it is not kept (nothing here reads it).
 */
public class ApplicationName {
    /** Who set the name. */
    public enum Source {
        DEFAULT, API
    }

    private final String name;

    public ApplicationName(String name, Source source) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
