package com.valbevan.fusionreactor.osgi;

import java.io.InputStream;

/**
 * A UI file's content, possibly gzip-compressed.
 */
public interface IHTMLResource {
	InputStream getInputStream();

	boolean isGzipCompressed();
}
