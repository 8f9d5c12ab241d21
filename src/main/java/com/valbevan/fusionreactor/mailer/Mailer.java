/*
 * Builds MIME messages with JavaMail and sends them over SMTP. Both public send paths first
 * resolve a Server (host, port, credentials, SSL and TLS flags), then build the message with
 * newMessage, assemble the body parts and pass them to send. Requests for the vendor relay are
 * logged as warnings and refused with MailException before any message is built. HTML mail nests
 * multipart/alternative inside multipart/related inside multipart/mixed, so clients choose text or
 * HTML, resolve cid: images and list attachments separately.
 */
package com.valbevan.fusionreactor.mailer;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * The {@link IMailer} service: SMTP through JavaMail. The vendor's relay is not reachable from here,
 * so mail for it is logged and refused.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IMailer.class)
public class Mailer implements IMailer {

	/**
	 * Connect and read timeouts in milliseconds, kept as a string because JavaMail properties are
	 * strings.
	 */
	private static final String TIMEOUT_MS = "30000";

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IFusionLoggerService logger;

	@Override
	public void sendEmail(HTMLEMail email) throws MailException {
		// Throws before building anything when the configuration selects the relay or no server is
		// set.
		Server s = configuredServer(email.server);
		try {
			MimeMessage message = newMessage(s, email.from, email.to, email.subject);
			MimeMultipart alternative = new MimeMultipart("alternative");
			MimeBodyPart text = new MimeBodyPart();
			// Plain text goes first because in multipart/alternative readers prefer the last part
			// they can show, here the HTML.
			text.setText(email.plainText, "UTF-8");
			alternative.addBodyPart(text);
			MimeBodyPart html = new MimeBodyPart();
			html.setText(email.html, "UTF-8", "html");
			alternative.addBodyPart(html);

			MimeMultipart related = new MimeMultipart("related");
			// The alternative is wrapped as one part so the images sit beside it in the related
			// multipart.
			related.addBodyPart(wrap(alternative));
			if (email.images != null) {
				for (HTMLEMail.InlineImage image : email.images) {
					MimeBodyPart part = new MimeBodyPart();
					part.setDataHandler(new DataHandler(new ByteArrayDataSource(image.data, image.mime)));
					// The Content-ID is bracketed, so the HTML's cid:logo matches <logo>.
					part.setContentID("<" + image.id + ">");
					part.setDisposition(Part.INLINE);
					part.setFileName(image.fileName);
					related.addBodyPart(part);
				}
			}
			send(s, message, withAttachments(wrap(related), email.attachments));
		} catch (MessagingException | IOException e) {
			// Attachment read errors and JavaMail errors both become MailException, keeping the
			// cause.
			throw new MailException("Could not send mail '" + email.subject + "': " + e.getMessage(), e);
		}
	}

	@Override
	public void sendPlainText(String server, String to, String from, String subject, String body, List<File> attachments)
			throws MailException {
		sendText(configuredServer(server), to, from, subject, body, attachments);
	}

	@Override
	public void sendPlainText(boolean useFusionReactorService, String server, String to, String from, String subject, String body,
			String user, String password, Boolean ssl, Boolean tls, List<File> attachments) throws MailException {
		// refuseRelay always throws, so no SMTP send follows.
		if (useFusionReactorService) {
			refuseRelay(to, subject);
		}
		// A null ssl or tls counts as false.
		sendText(new Server(server, user, password, Boolean.TRUE.equals(ssl), Boolean.TRUE.equals(tls)), to, from, subject, body, attachments);
	}

	private void sendText(Server s, String to, String from, String subject, String body, List<File> attachments) throws MailException {
		try {
			MimeMessage message = newMessage(s, from, HTMLEMail.splitEmailAddresses(to), subject);
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body, "UTF-8");
			send(s, message, withAttachments(text, attachments));
		} catch (MessagingException | IOException e) {
			throw new MailException("Could not send mail '" + subject + "': " + e.getMessage(), e);
		}
	}

	/**
	 * The server with the user, password, SSL and TLS of the configuration.
	 */
	private Server configuredServer(String server) throws MailException {
		// An unset destination type with an unset server also counts as the relay.
		if (IMailer.shouldUseFusionReactorService(configuration.getStringValue("email.destination.type"), server)) {
			refuseRelay(null, null);
		}
		String password;
		try {
			// The password is stored encoded; a value that cannot be decoded is treated as no
			// password.
			password = configuration.getEncodedValue("crashprotection.email.server.password");
		} catch (IllegalArgumentException e) {
			password = null;
		}
		return new Server(server, configuration.getStringValue("crashprotection.email.server.user"), password,
				configuration.getBooleanValue("email.enable.ssl", false), configuration.getBooleanValue("email.enable.tls", false));
	}

	private void refuseRelay(String to, String subject) throws MailException {
		String message = "The built-in mail service is not available here; choose a custom mail server. Mail not sent"
				+ (subject == null ? "." : ": '" + subject + "' to " + to);
		// Logged before throwing so the refusal appears in the reactor log even if the caller
		// ignores the exception.
		logger.log("reactor", Level.WARNING, message);
		throw new MailException(message);
	}

	private MimeMessage newMessage(Server s, String from, String[] to, String subject) throws MessagingException, MailException {
		// Checked before any JavaMail work; a missing sender is reported before missing
		// recipients.
		if (to == null || to.length == 0 || from == null) {
			throw new MailException(from == null ? "No sender address." : "No recipient address.");
		}
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", s.host);
		if (s.port != null) {
			props.setProperty("mail.smtp.port", s.port);
		}
		// Authentication is on exactly when a user is known, matching the credentialed
		// Transport.send below.
		props.setProperty("mail.smtp.auth", String.valueOf(s.user != null));
		props.setProperty("mail.smtp.ssl.enable", String.valueOf(s.ssl));
		props.setProperty("mail.smtp.starttls.enable", String.valueOf(s.tls));
		// With TLS on, STARTTLS is required, so the connection fails instead of continuing
		// unencrypted.
		props.setProperty("mail.smtp.starttls.required", String.valueOf(s.tls));
		props.setProperty("mail.smtp.connectiontimeout", TIMEOUT_MS);
		props.setProperty("mail.smtp.timeout", TIMEOUT_MS);
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		// Strict parsing rejects malformed addresses with an AddressException, which is a
		// MessagingException.
		message.setFrom(new InternetAddress(from, true));
		for (String address : to) {
			message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(address, true));
		}
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());
		return message;
	}

	private static Multipart withAttachments(MimeBodyPart body, List<File> attachments) throws MessagingException, IOException {
		MimeMultipart mixed = new MimeMultipart("mixed");
		mixed.addBodyPart(body);
		if (attachments != null) {
			for (File file : attachments) {
				MimeBodyPart part = new MimeBodyPart();
				part.attachFile(file);
				mixed.addBodyPart(part);
			}
		}
		return mixed;
	}

	/**
	 * Lets a multipart be nested as a body part of another multipart.
	 */
	private static MimeBodyPart wrap(Multipart multipart) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		part.setContent(multipart);
		return part;
	}

	private static void send(Server s, MimeMessage message, Multipart content) throws MessagingException {
		// JavaMail finds its providers and content handlers through the context class loader; in
		// OSGi that must be the loader of the javax.mail bundle.
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(Session.class.getClassLoader());
		try {
			message.setContent(content);
			message.saveChanges();
			// A user without a password authenticates with an empty one.
			if (s.user != null) {
				Transport.send(message, s.user, s.password == null ? "" : s.password);
			} else {
				Transport.send(message);
			}
		} finally {
			// Restored even on failure so the calling thread keeps its own loader.
			thread.setContextClassLoader(previous);
		}
	}

	/**
	 * An SMTP server from <tt>[user:password@]host[:port]</tt>; a user in the string wins over the
	 * one given.
	 */
	private static class Server {
		String host;
		String port;
		String user;
		String password;
		final boolean ssl;
		final boolean tls;

		Server(String server, String user, String password, boolean ssl, boolean tls) throws MailException {
			if (blank(server)) {
				throw new MailException("No mail server is set.");
			}
			String hostPort = server.trim();
			int at = hostPort.lastIndexOf('@');
			if (at > -1) {
				String userInfo = hostPort.substring(0, at);
				hostPort = hostPort.substring(at + 1);
				int colon = userInfo.indexOf(':');
				user = colon > -1 ? userInfo.substring(0, colon) : userInfo;
				// A user with no ':' keeps the password passed in.
				password = colon > -1 ? userInfo.substring(colon + 1) : password;
			}
			int colon = hostPort.lastIndexOf(':');
			if (colon > -1) {
				// A trailing colon with nothing after it leaves the port unset, so JavaMail uses
				// its default.
				port = blank(hostPort.substring(colon + 1)) ? null : hostPort.substring(colon + 1);
				hostPort = hostPort.substring(0, colon);
			}
			this.host = hostPort;
			// Blank values, the text "null" included, become null, so later code only tests for
			// null.
			this.user = blank(user) ? null : user;
			this.password = blank(password) ? null : password;
			this.ssl = ssl;
			this.tls = tls;
		}

		/**
		 * Blank also covers the text "null" of an absent request parameter.
		 */
		private static boolean blank(String s) {
			return s == null || s.trim().isEmpty() || s.equals("null");
		}
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * An unbind of a service other than the current one is ignored.
	 */
	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

	protected void bindLogger(IFusionLoggerService logger) {
		this.logger = logger;
	}

	/**
	 * Same guard as for the configuration.
	 */
	protected void unbindLogger(IFusionLoggerService logger) {
		if (this.logger == logger) {
			this.logger = null;
		}
	}
}
