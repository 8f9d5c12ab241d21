package com.valbevan.fusionreactor.toolkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Byte helpers.
 */
public final class FileUtils {

	private FileUtils() {
	}

	public static byte[] gzipCompress( byte[] data ) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try ( GZIPOutputStream gzip = new GZIPOutputStream( out ) ) {
			gzip.write( data );
		}
		return out.toByteArray();
	}
}
