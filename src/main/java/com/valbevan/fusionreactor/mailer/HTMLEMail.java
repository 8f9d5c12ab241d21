package com.valbevan.fusionreactor.mailer;

import com.valbevan.fusionreactor.osgi.IHTMLProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTML mail with its plain-text alternative and inline images.
 */
public class HTMLEMail {

	/**
	 * An image shown inline; the HTML refers to it as <tt>cid:&lt;id&gt;</tt>.
	 */
	public static class InlineImage {
		final String id;
		final String fileName;
		final byte[] data;
		final String mime;

		InlineImage(String id, String fileName, byte[] data, String mime) {
			this.id = id;
			this.fileName = fileName;
			this.data = data;
			this.mime = mime;
		}
	}

	final String subject;
	final String[] to;
	final String from;
	final String server;
	final String plainText;
	final String html;
	final List<InlineImage> images;
	final List<File> attachments;

	/**
	 * @param server <tt>[user:password@]host[:port]</tt>
	 * @param images from {@link #getFilesAsEmailAttachments}, or null
	 * @param attachments files to attach, or null
	 */
	public HTMLEMail(String subject, String[] to, String from, String server, String plainText, String html, List<InlineImage> images,
			List<File> attachments) {
		this.subject = subject;
		this.to = to;
		this.from = from;
		this.server = server;
		this.plainText = plainText;
		this.html = html;
		this.images = images;
		this.attachments = attachments;
	}

	/**
	 * Formats a date for mail text, e.g. "Tue, 4 Mar 2025 14:05:09 GMT".
	 */
	public static String formatDate(Date date) {
		return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z").format(date);
	}

	/**
	 * Loads UI files as inline images.
	 *
	 * @param files content id to UI file path, e.g. "logo" to "img/email/frlogo.png"
	 */
	public static List<InlineImage> getFilesAsEmailAttachments(IHTMLProvider provider, HashMap<String, String> files, String mime)
			throws IOException {
		List<InlineImage> images = new ArrayList<InlineImage>();
		for (Map.Entry<String, String> e : files.entrySet()) {
			images.add(new InlineImage(e.getKey(), new File(e.getValue()).getName(), provider.getFile(e.getValue()), mime));
		}
		return images;
	}

	public static String getPngMime() {
		return "image/png";
	}

	/**
	 * Splits a list of addresses on ',' and ';', dropping blanks.
	 */
	public static String[] splitEmailAddresses(String addresses) {
		List<String> ret = new ArrayList<String>();
		if (addresses != null) {
			for (String a : addresses.split("[,;]")) {
				if (!a.trim().isEmpty()) {
					ret.add(a.trim());
				}
			}
		}
		return ret.toArray(new String[ret.size()]);
	}
}
