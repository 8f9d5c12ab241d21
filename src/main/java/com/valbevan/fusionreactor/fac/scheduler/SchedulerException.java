/*
 * Checked exception carrying a message and the underlying cause of a failed rotation.
 */
package com.valbevan.fusionreactor.fac.scheduler;

/**
 * Failure of a log rotation.
 */
public class SchedulerException extends Exception {

	private static final long serialVersionUID = 1L;

	public SchedulerException(String message, Throwable cause) {
		super(message, cause);
	}
}
