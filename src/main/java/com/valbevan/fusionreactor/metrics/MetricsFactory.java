package com.valbevan.fusionreactor.metrics;

/**
 * Produces metrics snapshots of one instance, local or remote.
 */
public abstract class MetricsFactory {
    /** Whether the factory's server has its own poll settings. */
    protected boolean privateFlags;

    public abstract Metrics generate(boolean preCacheSerializedForm) throws MetricsGenerationException;

    public abstract MetricPackage generateWithHistory(boolean preCacheSerializedForm) throws MetricsGenerationException;

    /**
     * A snapshot for a history sampled every immediateHistoryValue seconds; only factories that
     * keep such a history implement it.
     */
    public Metrics generate(boolean preCacheSerializedForm, int immediateHistoryValue) throws NoSuchMethodException, MetricsGenerationException {
        throw new NoSuchMethodException(getClass().getSimpleName() + " keeps no history.");
    }

    public void setPrivateFlags(boolean privateFlags) {
        this.privateFlags = privateFlags;
    }
}
