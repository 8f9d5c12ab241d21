/*
 * Base class for page contributors. It registers each page as an OSGi IPageContributor service
 * with license, user and edition properties, and turns one request into an IResponse. The public
 * doCommand stores the request in fields, returns a directCommand response if one is given, and
 * otherwise runs the subclass doCommand, which fills content, mime and status through
 * setPageString or setResponse. These fields are shared between calls, so the call is synchronized
 * and headers and content are read out and cleared after each request.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

public abstract class PageContributorImpl implements IPageContributor {
	private String mime = "application/json";
	private String status = "200 OK";
	protected Map<String, String> headers = null;
	private InputStream content;
	protected Map<String, String> requestHeaders = null;
	protected Map<String, String> parameters = null;
	protected IUser currentUser;
	protected InetAddress clientAddress;
	protected ComponentContext context;
	protected ServiceRegistration myRegistration;
	protected String url;
	protected String method;

	/**
	 * The context must be stored before getDictionary runs, since getDictionary builds its filter
	 * from this context's bundle context.
	 */
	protected void activate( ComponentContext context ) {
		this.context = context;

		Dictionary<String, Object> dictionary = getDictionary();

		this.myRegistration = context.getBundleContext().registerService( IPageContributor.class.getName(), this, dictionary );
	}

	/**
	 * Unregistering a registration that is already unregistered throws IllegalStateException,
	 * which is ignored here.
	 */
	protected void deactivate( ComponentContext context ) {
		try {
			if ( this.myRegistration != null ) {
				this.myRegistration.unregister();
			}
		} catch ( IllegalStateException e ) {
			//ignore.
		}
	}

	/**
	 * The page id goes into the __page_guid filter. If that filter does not parse, no entry has
	 * been added yet, so an empty dictionary is returned.
	 */
	public final Dictionary<String, Object> getDictionary() {
		Dictionary dictionary = new Hashtable();
		try {
			dictionary.put( "__srv_guid", this.context.getBundleContext().createFilter( "(__page_guid=" + getPageId() + ")" ) );
			dictionary.put( "license", getRequiredLicenceLevel() );
			dictionary.put( "user", getRequiredUserLevel() );
			dictionary.put( "enterprise_edition", getEditionRequiredKey() );
		} catch ( InvalidSyntaxException e ) {
			//ignore
		}
		return dictionary;
	}

	/**
	 * Logs overrides this with "noLicense".
	 */
	protected String getRequiredLicenceLevel() {
		return "activeLicense";
	}

	protected String getRequiredUserLevel() {
		return "observer";
	}

	protected String getEditionRequiredKey() {
		return "universal_edition";
	}

	/**
	 * The request is kept in the fields below while it runs, so one page handles one request at a time.
	 */
	@Override
	public final synchronized IResponse doCommand( Map parameters, Map headers, IUser currentUser, InetAddress clientAddress, String url, String method ) throws Exception {
		this.parameters = parameters;
		this.requestHeaders = headers;
		this.currentUser = currentUser;
		this.clientAddress = clientAddress;
		this.url = url;
		this.method = method;
		// A subclass can override directCommand to return its own response and skip doCommand; the
		// default returns null.
		IResponse wrappedResponse = directCommand();
		if ( wrappedResponse != null ) {
			return wrappedResponse;
		}

		// A new headers map for each request, which the subclass doCommand may fill.
		this.headers = new HashMap<>();
		this.doCommand();

		// The values are copied into finals first because getResponseHeaders and
		// getResponseInputStream clear their fields, so the returned response keeps this request's
		// data.
		final Map<String, String> responseHeaders = getResponseHeaders();
		final String mime = getResponseMime();
		final String status = getResponseStatus();
		final InputStream stream = getResponseInputStream();


		return new IResponse() {

			@Override
			public Map<String, String> getHeaders() {
				return responseHeaders;
			}

			@Override
			public String getMime() {
				return mime;
			}

			@Override
			public String getStatus() {
				return status;
			}

			@Override
			public InputStream getInputStream() {
				return stream;
			}
		};
	}

	/**
	 * Example: {a=1, b=""} gives "&a=1&b". The trailing '&' is dropped, and an empty map gives "".
	 * Entry order follows the map's iteration order.
	 */
	protected String parametersAsString( Map parameters ) {
		StringBuilder builder = new StringBuilder( "&" );
		for ( Object obj : parameters.entrySet() ) {
			Map.Entry entry = (Map.Entry) obj;
			builder.append( entry.getKey() );
			if ( entry.getValue() != null && !entry.getValue().equals( "" ) ) {
				builder.append( '=' );
				builder.append( entry.getValue() );
			}
			builder.append( '&' );
		}
		builder.deleteCharAt( builder.length() - 1 );
		return builder.toString();
	}

	protected String parametersAsString() {
		return this.parametersAsString( this.parameters );
	}

	abstract protected void doCommand() throws Exception;

	protected IResponse directCommand() throws Exception {
		return null;
	}

	abstract protected String getPageId();

	/**
	 * Clearing the field means headers from one request are not handed out again.
	 */
	protected final Map<String, String> getResponseHeaders() {
		Map<String, String> heads = this.headers;
		this.headers = null;
		return heads;
	}

	protected final String getResponseMime() {
		return this.mime;
	}

	protected final String getResponseStatus() {
		return this.status;
	}

	protected final InputStream getResponseInputStream() {
		InputStream cont = this.content;
		this.content = null;
		return cont;
	}

	protected final void setPageString( String content ) {
		setPageString( content, "application/json" );
	}

	protected final void setPageString( String content, String mime ) {
		setPageString( content, mime, "200 OK" );
	}

	/**
	 * When the mime is JSON and a callback parameter is present, the content is wrapped as
	 * callback(content).
	 */
	protected final void setPageString( String content, String mime, String status ) {
		String cont = content;
		if ( mime.equals( "application/json" ) && this.parameters.containsKey( "callback" ) ) {
			String callback = this.parameters.get( "callback" );
			if ( callback != null ) {
				// only allow identifier characters in the callback name
				callback = callback.replaceAll( "[^\\w$.]", "" );
			}
			cont = callback + "(" + cont + ")";
		}
		this.mime = mime;
		this.status = status;
		try {
			// If UTF-8 is not available, the platform default charset is used.
			this.content = new ByteArrayInputStream( cont.getBytes( "UTF-8" ) );
		} catch ( UnsupportedEncodingException e ) {
			this.content = new ByteArrayInputStream( cont.getBytes() );
		}
	}

	protected final void setResponse( InputStream inputStream ) {
		setResponse( inputStream, "application/json" );
	}

	protected final void setResponse( InputStream inputStream, String mime ) {
		setResponse( inputStream, mime, "200 OK" );
	}

	protected final void setResponse( InputStream inputStream, String mime, String status ) {
		this.content = inputStream;
		this.mime = mime;
		this.status = status;
	}

	/*  Security   */
	protected boolean isUserSufficient( Role role ) {
		// A missing user or a missing role counts as insufficient.
		if ( currentUser != null && currentUser.getRole() != null ) {
			return currentUser.getRole().isSufficientToAccess( role );
		} else {
			return false;
		}
	}

	/**
	 * This relies on requestHeaders, which is only set once doCommand has been called.
	 */
	public boolean isCloudTunnelRequest() {
		return this.requestHeaders.containsKey( "x-fusionreactor-cloud-tunnel" );
	}
}
