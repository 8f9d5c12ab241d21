/*
 * Reads a stream fully into memory, and gzips a byte array, both through in-memory
 * ByteArrayOutputStreams.
 */
package com.valbevan.fusionreactor.toolkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Byte helpers.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] readAll( InputStream in ) throws IOException {
		// The try-with-resources closes the caller's stream even when a read throws.
		try ( InputStream input = in ) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for ( int n; (n = input.read( buffer )) != -1; ) {
				out.write( buffer, 0, n );
			}
			return out.toByteArray();
		}
	}

	public static byte[] gzipCompress( byte[] data ) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The gzip stream must be closed before toByteArray, since closing writes the gzip
		// trailer; reading the bytes inside the try would give a truncated archive.
		try ( GZIPOutputStream gzip = new GZIPOutputStream( out ) ) {
			gzip.write( data );
		}
		return out.toByteArray();
	}
}
