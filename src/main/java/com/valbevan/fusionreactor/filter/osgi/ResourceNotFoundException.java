package com.valbevan.fusionreactor.filter.osgi;

/**
 * A plugin web resource that does not exist or may not be served.
 */
public class ResourceNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException( String message ) {
		super( message );
	}
}
