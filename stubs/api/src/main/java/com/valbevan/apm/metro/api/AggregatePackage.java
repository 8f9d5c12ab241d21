/* Stand-in for the agent host's aggregate package (Metro): count, sum, min, max, mean and sum of
   squares of a series' values. */
package com.valbevan.apm.metro.api;

/**
 * Aggregate statistics of a set of values.
 */
public class AggregatePackage {
    private long count;
    private double sum;
    private double min;
    private double max;
    private double sumOfSquares;

    AggregatePackage() {
    }

    /**
     * Builds a package from known figures; the sum of squares is taken as count times mean squared,
     * exact for a single value.
     */
    public AggregatePackage(long min, long max, int count, long sum, long mean) {
        this.min = min;
        this.max = max;
        this.count = count;
        this.sum = sum;
        this.sumOfSquares = (double) count * mean * mean;
    }

    public void update(long value) {
        add(value);
    }

    synchronized void add(double value) {
        min = count == 0 ? value : Math.min(min, value);
        max = count == 0 ? value : Math.max(max, value);
        count++;
        sum += value;
        sumOfSquares += value * value;
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized double getSum() {
        return sum;
    }

    public synchronized double getMin() {
        return min;
    }

    public synchronized double getMax() {
        return max;
    }

    public synchronized double getMean() {
        return count == 0 ? 0 : sum / count;
    }

    public synchronized double getSumOfSquares() {
        return sumOfSquares;
    }
}
