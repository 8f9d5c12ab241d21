package com.valbevan.fusionreactor.plugin.probi;

/**
 * Service: a periodic sampler that posts values into metric series.
 */
public interface ISampler {

    /**
     * Where a sample posts its values.
     */
    interface IMetricStore {
        void post(String id, Number value);
    }

    /**
     * The driver's log, handed to each sample.
     */
    interface ILogger {
    }

    /**
     * @return whether a sample is due at now (ms)
     */
    boolean isTime(long now);

    void sample(IMetricStore store, ILogger logger) throws Throwable;

    void unregisterService();
}
