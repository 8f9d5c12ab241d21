package com.valbevan.fusionreactor.mailer;

import java.io.File;
import java.util.List;

/**
 * Sends mail through the SMTP server the settings name.
 * <p>
 * A server is given as <tt>[user:password@]host[:port]</tt>.
 */
public interface IMailer {

	/**
	 * Whether mail goes through the vendor's relay: the <tt>email.destination.type</tt> is
	 * "FusionReactor", or neither a type nor a server is set (an absent request parameter arrives as
	 * the text "null").
	 */
	public static boolean shouldUseFusionReactorService(String destinationType, String server) {
		return "FusionReactor".equals(destinationType)
				|| ((destinationType == null || destinationType.trim().matches("(null)?")) && (server == null || server.trim().matches("(null)?")));
	}

	/**
	 * Sends an HTML mail (with its plain-text part and inline images).
	 */
	public void sendEmail(HTMLEMail email) throws MailException;

	/**
	 * Sends plain text with the user, password, SSL and TLS settings of the configuration.
	 *
	 * @param attachments files to attach, or null
	 */
	public void sendPlainText(String server, String to, String from, String subject, String body, List<File> attachments)
			throws MailException;

	/**
	 * Sends plain text with the given settings.
	 *
	 * @param useFusionReactorService whether to use the vendor's relay
	 * @param user empty or "null" for none (a user in the server string wins)
	 * @param attachments files to attach, or null
	 */
	public void sendPlainText(boolean useFusionReactorService, String server, String to, String from, String subject, String body,
			String user, String password, Boolean ssl, Boolean tls, List<File> attachments) throws MailException;
}
