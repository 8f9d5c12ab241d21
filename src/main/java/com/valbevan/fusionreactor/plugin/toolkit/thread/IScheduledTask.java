package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * Handle of a task scheduled through {@link IScheduler}.
 */
public interface IScheduledTask {

	/**
	 * Stops further runs; a run in progress completes.
	 */
	public void cancel();
}
