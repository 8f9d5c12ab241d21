package com.valbevan.fusionreactor.core.threadpool;

/**
 * Pool that takes Runnable jobs through addJob and reports its state as Stats.
 */
public interface ThreadPool {

    public void addJob(Runnable job);
    public Stats getStats();
}
