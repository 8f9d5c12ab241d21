/*
 * Resolves a plugin web resource URI of the form name/path to an open stream and a MIME type.
 * Callers construct the object, call getResource, and only then read getStream and getMime; every
 * failure surfaces as ResourceNotFoundException. The name before the first slash picks the source:
 * this component's own bundle goes through the HTML provider, and any other bundle is searched by
 * symbolic name for an entry under html/.
 */
package com.valbevan.fusionreactor.filter.osgi;

import com.valbevan.fusionreactor.http.HTTP;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;

/**
 * Serves "&lt;bundle symbolic name&gt;/&lt;path&gt;" from that bundle's html/ folder; this
 * bundle's own files come from the HTML provider.
 */
public class PluginResourceProvider {
	private final IHTMLProvider htmlProvider;
	private final String uri;
	private final ComponentContext context;
	private InputStream stream;
	private String mime;

	public PluginResourceProvider( IHTMLProvider htmlProvider, String uri, ComponentContext context ) {
		this.htmlProvider = htmlProvider;
		this.uri = uri;
		this.context = context;
	}

	/**
	 * Opens the resource; getStream and getMime are valid afterwards.
	 */
	public void getResource() throws ResourceNotFoundException {
		int slash = uri.indexOf( '/' );
		// No slash, or a slash at index 0 (an empty bundle name), is refused, as is '..' anywhere
		// in the URI, so a path cannot climb out of html/; e.g. "com.x/a.js" gives name "com.x"
		// and path "a.js".
		if ( slash <= 0 || uri.contains( ".." ) ) {
			throw new ResourceNotFoundException( "Resource not found: " + uri );
		}
		String name = uri.substring( 0, slash );
		String path = uri.substring( slash + 1 );
		Bundle own = context.getBundleContext().getBundle();
		try {
			if ( name.equals( own.getSymbolicName() ) ) {
				stream = htmlProvider.getFileStream( path ).getInputStream();
			} else {
				// Several bundles may share a symbolic name; the first whose html/ folder has the
				// entry wins, and bundles without it are skipped.
				for ( Bundle bundle : context.getBundleContext().getBundles() ) {
					URL url = name.equals( bundle.getSymbolicName() ) ? bundle.getEntry( "html/" + path ) : null;
					if ( url != null ) {
						stream = url.openStream();
						break;
					}
				}
			}
		} catch ( IOException | RuntimeException e ) {
			// Provider and stream failures, runtime ones included, are reported as not found with
			// the cause's text appended.
			throw new ResourceNotFoundException( "Resource not found: " + uri + " (" + e + ")" );
		}
		// Reached when no bundle of that name has the entry.
		if ( stream == null ) {
			throw new ResourceNotFoundException( "Resource not found: " + uri );
		}
		mime = HTTP.getMimeType( path );
		// Unknown extensions fall back to a generic binary type.
		if ( mime == null ) {
			mime = "application/octet-stream";
		}
	}

	public InputStream getStream() {
		return stream;
	}

	public String getMime() {
		return mime;
	}
}
