package com.valbevan.fusionreactor.osgi;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlException;

import com.valbevan.fusionreactor.toolkit.FileUtils;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Serves the bundle's own web resources from the classpath folder html/. A file found only as its
 * ".gz" sibling is served gzip-compressed; a path with a ".." segment is refused.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IHTMLProvider.class)
public class HTMLProvider implements IHTMLProvider {
	private static final String ROOT = "html/";

	@Override
	public byte[] getFile( String path ) throws IOException {
		URL url = find( path );
		if ( url == null ) {
			throw new FileNotFoundException( path );
		}
		return FileUtils.readAll( url.openStream() );
	}

	@Override
	public IHTMLResource getFileStream( String path ) throws IOException {
		URL url = find( path );
		final boolean gzip = url == null;
		if ( gzip ) {
			url = find( path + ".gz" );
		}
		if ( url == null ) {
			throw new FileNotFoundException( path );
		}
		final InputStream in = url.openStream();
		return new IHTMLResource() {
			@Override
			public InputStream getInputStream() {
				return in;
			}

			@Override
			public boolean isGzipCompressed() {
				return gzip;
			}
		};
	}

	/**
	 * The resource under html/ for a path relative to it (leading slashes ignored), or null.
	 */
	private static URL find( String path ) {
		for ( String segment : path.split( "[/\\\\]" ) ) {
			if ( segment.trim().equals( ".." ) ) {
				throw new AccessControlException( "Refused path " + path );
			}
		}
		String relative = path.replaceFirst( "^[/\\\\]+", "" );
		if ( relative.isEmpty() || relative.endsWith( "/" ) ) {
			return null;
		}
		return HTMLProvider.class.getClassLoader().getResource( ROOT + relative );
	}
}
