/* Stand-in for the agent host's query filter (Transit). */
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Decides which transactions a query returns.
 */
public interface IVisitorCustomizer {
    boolean allow(BaseTransaction txn);
}
