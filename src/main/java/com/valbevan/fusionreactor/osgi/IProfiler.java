package com.valbevan.fusionreactor.osgi;

/**
 * The host's profiler status (optional host service).
 */
public interface IProfiler {
    int getNumberOfActiveProfileContexts();
}
