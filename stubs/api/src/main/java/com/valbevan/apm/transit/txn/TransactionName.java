/* Stand-in for the agent host's transaction name (Transit). */
package com.valbevan.apm.transit.txn;

/**
 * The name of a transaction, and who named it.
 */
public class TransactionName {
    /** Who set the name. */
    public enum Source {
        DEFAULT, API
    }

    private final String name;
    private final Source source;

    public TransactionName(String name, Source source) {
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
