package com.valbevan.fusionreactor.plugin.impl;

/**
 * Runs a job on a thread of its own, so a slow job does not hold up the Timer. A run that fires
 * more than a minute after its scheduled time (the catch-up of a fixed-rate timer after the
 * machine slept or the clock jumped) is skipped, as is a run while the previous one is still busy.
 */
public class ThreadedDriftAwareTimerTask extends CheckableTimerTask {
    private static final long MAX_LATENESS = 60000L;

    private final CheckableTimerTask task;
    private final Runnable job;
    private final boolean daemon;
    private Thread running;

    /**
     * @param task   the task whose cancellation also stops this one
     * @param job    what each run executes
     * @param daemon whether the job's threads are daemons
     */
    public ThreadedDriftAwareTimerTask(CheckableTimerTask task, Runnable job, boolean daemon) {
        this.task = task;
        this.job = job;
        this.daemon = daemon;
    }

    @Override
    public synchronized void run() {
        if (task.isCancelled()) {
            cancel();
            return;
        }
        if (System.currentTimeMillis() - scheduledExecutionTime() > MAX_LATENESS
                || (running != null && running.isAlive())) {
            return;
        }
        running = new Thread(job, String.valueOf(job));
        running.setDaemon(daemon);
        running.start();
    }
}
