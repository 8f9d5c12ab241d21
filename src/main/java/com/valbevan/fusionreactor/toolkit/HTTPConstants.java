/*
 * Maps file extensions to MIME types through a fixed table built once when the class loads;
 * lookups ignore letter case.
 */
package com.valbevan.fusionreactor.toolkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types of the UI's file extensions.
 */
public final class HTTPConstants {
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		// Extension and type alternate, so the array must keep an even length or the loop reads
		// past its end; every extension is lower case, matching the lookup.
		String[] pairs = { "htm", "text/html", "html", "text/html", "js", "application/javascript", "css", "text/css",
				"json", "application/json", "txt", "text/plain", "log", "text/plain", "xml", "text/xml", "png", "image/png",
				"gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "svg", "image/svg+xml", "ico", "image/x-icon",
				"woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf", "eot", "application/vnd.ms-fontobject",
				"map", "application/json", "pdf", "application/pdf", "zip", "application/zip" };
		for ( int i = 0; i < pairs.length; i += 2 ) {
			MIME_TYPES.put( pairs[i], pairs[i + 1] );
		}
	}

	private HTTPConstants() {
	}

	/** The MIME type of an extension (without the dot), or null if unknown. */
	public static String getMimiType( String extension ) {
		// Locale.ROOT makes "PNG" find image/png under any default locale, including ones whose
		// lowercase rules for 'I' differ.
		return extension == null ? null : MIME_TYPES.get( extension.toLowerCase( Locale.ROOT ) );
	}
}
