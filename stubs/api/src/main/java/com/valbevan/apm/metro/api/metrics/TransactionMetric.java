/* Stand-in for the agent host's finished-transaction metric value (Metro). */
package com.valbevan.apm.metro.api.metrics;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * A finished transaction, stamped with its end time.
 */
public class TransactionMetric extends Metric<BaseTransaction> {

    public TransactionMetric(BaseTransaction transaction) {
        super(transaction, transaction.getEndTime());
    }
}
