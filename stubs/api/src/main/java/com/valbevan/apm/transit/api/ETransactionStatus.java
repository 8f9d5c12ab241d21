/* Stand-in for the agent host's transaction status (Transit). */
package com.valbevan.apm.transit.api;

/**
 * Life-cycle of a transaction: created but not started, running, finished.
 */
public enum ETransactionStatus {
    NASCENT, RUNNING, FINISHED
}
