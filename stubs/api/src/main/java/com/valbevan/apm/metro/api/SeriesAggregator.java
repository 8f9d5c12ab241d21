/* Stand-in for the agent host's series aggregator (Metro): the roll-up of a numeric series into
   fixed-interval buckets. Only the host's own graphs read roll-ups, so this one keeps none. */
package com.valbevan.apm.metro.api;

/**
 * Roll-up into at most count buckets of intervalSeconds each, from a series or a finer roll-up.
 */
public class SeriesAggregator {

    public SeriesAggregator(String name, String shortName, int count, int intervalSeconds, NumericSeries source, Series owner) {
    }

    public SeriesAggregator(String name, String shortName, int count, int intervalSeconds, SeriesAggregator source, Series owner) {
    }
}
