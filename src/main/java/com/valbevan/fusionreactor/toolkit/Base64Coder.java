/*
 * Encodes a string as standard Base64 of its UTF-8 bytes, padded and on one line.
 */
package com.valbevan.fusionreactor.toolkit;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of a string's UTF-8 bytes.
 */
public final class Base64Coder {

	private Base64Coder() {
	}

	public static String encodeString( String s ) {
		return Base64.getEncoder().encodeToString( s.getBytes( StandardCharsets.UTF_8 ) );
	}
}
