/* Stand-in for the agent host's transaction name (Transit). */
package com.valbevan.apm.transit.txn;

/**
 * The name of a transaction; who named it is not kept (nothing here reads it).
 */
public class TransactionName {
    /** Who set the name. */
    public enum Source {
        DEFAULT, API
    }

    private final String name;

    public TransactionName(String name, Source source) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
