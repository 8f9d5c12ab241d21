/* Stand-in for the agent host's application name of a transaction (Transit). */
package com.valbevan.apm.transit.txn;

/**
 * The application a transaction belongs to, and who named it.
 */
public class ApplicationName {
    /** Who set the name. */
    public enum Source {
        DEFAULT, API
    }

    private final String name;
    private final Source source;

    public ApplicationName(String name, Source source) {
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public Source getSource() {
        return source;
    }
}
