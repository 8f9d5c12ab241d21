/*
 * Checked exception for mail that could not be sent, with a message and optionally the cause.
 */
package com.valbevan.fusionreactor.mailer;

/**
 * Mail could not be sent.
 */
public class MailException extends Exception {

	private static final long serialVersionUID = 1L;

	public MailException(String message) {
		super(message);
	}

	public MailException(String message, Throwable cause) {
		super(message, cause);
	}
}
