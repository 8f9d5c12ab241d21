/* Stand-in for the agent host's application-tracked transaction (Transit). */
package com.valbevan.apm.transit.txn;

/**
 * A transaction the application tracks itself.
 */
public class TrackedTransaction extends BaseTransaction {

    /** Starts at once on this thread. */
    public TrackedTransaction(String flavour) {
        super(flavour, true);
    }

    /** With start false it stays NASCENT, on no thread, until it is timed with _setTiming. */
    public TrackedTransaction(String flavour, boolean start) {
        super(flavour, start);
    }
}
