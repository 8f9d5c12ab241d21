/* Stand-in for the agent host's per-transaction aggregate (Transit), e.g. jdbc.exec.time. */
package com.valbevan.apm.transit.api;

/**
 * Count, sum and maximum of values recorded on one transaction.
 */
public class Aggregate {
    private long count;
    private long sum;
    private long max;

    public synchronized void update(long value) {
        max = count == 0 ? value : Math.max(max, value);
        count++;
        sum += value;
    }

    public synchronized long getSum() {
        return sum;
    }

    public synchronized long getMax() {
        return max;
    }
}
