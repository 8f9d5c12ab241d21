package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * Shared scheduler service for periodic background work.
 */
public interface IScheduler {

	/**
	 * Runs the task first after <tt>initialDelayMs</tt>, then <tt>delayMs</tt> after the end of each
	 * run.
	 */
	public IScheduledTask scheduleWithFixedDelay(Runnable task, long initialDelayMs, long delayMs);
}
