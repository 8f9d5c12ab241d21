/* Stand-in for the agent host's series aggregator (Metro): rolls a numeric series up into a
   bounded list of fixed-interval buckets. */
package com.valbevan.apm.metro.api;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Roll-up into at most count buckets of intervalSeconds each. The owning series feeds it every
 * value itself, which gives the same buckets as rolling up from the source.
 */
public class SeriesAggregator {
    private final int count;
    private final long intervalMillis;
    /** Newest first, with their start times. */
    private final LinkedList<AggregatePackage> buckets = new LinkedList<AggregatePackage>();
    private final LinkedList<Long> starts = new LinkedList<Long>();

    public SeriesAggregator(String name, String shortName, int count, int intervalSeconds, NumericSeries source, Series owner) {
        this(count, intervalSeconds);
    }

    public SeriesAggregator(String name, String shortName, int count, int intervalSeconds, SeriesAggregator source, Series owner) {
        this(count, intervalSeconds);
    }

    private SeriesAggregator(int count, int intervalSeconds) {
        this.count = count;
        this.intervalMillis = intervalSeconds * 1000L;
    }

    synchronized void add(long timestamp, double value) {
        long start = timestamp - timestamp % intervalMillis;
        if (starts.isEmpty() || starts.getFirst() < start) {
            starts.addFirst(start);
            buckets.addFirst(new AggregatePackage());
            if (buckets.size() > count) {
                starts.removeLast();
                buckets.removeLast();
            }
        }
        buckets.getFirst().add(value);
    }

    /** @return the buckets, newest first */
    public synchronized List<AggregatePackage> getBuckets() {
        return new ArrayList<AggregatePackage>(buckets);
    }
}
