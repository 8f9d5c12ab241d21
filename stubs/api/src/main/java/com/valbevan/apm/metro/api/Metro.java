/* Stand-in for the agent host's metric engine (Metro): the in-memory series registry, also its
   IMetroService. */
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.TransactionMetric;
import com.valbevan.apm.metro.api.osgi.IMetroService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one in-memory metric engine; every series registers itself here when built.
 */
public class Metro implements IMetro, IMetroService {
    private static final Metro INSTANCE = new Metro();

    private final Map<String, Series<?>> series = new ConcurrentHashMap<String, Series<?>>();

    public static Metro instance() {
        return INSTANCE;
    }

    public IMetro service() {
        return this;
    }

    void register(ValueSeries<?> s) {
        series.put(s.getId(), s);
    }

    public Series<?> getSeries(String seriesId) {
        return series.get(seriesId);
    }

    /**
     * A new series takes its kind from the first value: transactions, numbers or other objects.
     */
    public boolean post(String seriesId, Metric metric) {
        Series s;
        boolean created = false;
        synchronized (this) {
            s = series.get(seriesId);
            if (s == null) {
                if (metric instanceof TransactionMetric)
                    s = new TransactionSeries(seriesId);
                else if (metric.getValue() instanceof Number)
                    s = new NumericSeries(seriesId, seriesId, seriesId, seriesId, "");
                else
                    s = new ValueSeries<Object>(seriesId, seriesId, seriesId, seriesId, "", ValueSeries.DEFAULT_CAPACITY);
                created = true;
            }
        }
        s.post(metric);
        return created;
    }
}
