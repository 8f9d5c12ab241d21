package com.valbevan.fusionreactor.osgi;

import java.io.IOException;

/**
 * Serves the UI's static files. A missing file throws FileNotFoundException, a refused path
 * java.security.AccessControlException.
 */
public interface IHTMLProvider {
	byte[] getFile( String path ) throws IOException;

	IHTMLResource getFileStream( String path ) throws IOException;
}
