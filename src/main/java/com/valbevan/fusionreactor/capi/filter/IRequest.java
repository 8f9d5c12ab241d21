package com.valbevan.fusionreactor.capi.filter;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Map;

/**
 * A UI request as given to pages and page listeners.
 */
public interface IRequest {
	Object getAttribute( String name );

	String getContentType();

	InputStream getInputStream() throws IOException;

	String getParameter( String name );

	String getHeader( String name );

	Enumeration getHeaderNames();

	String getMethod();

	Map getParameterMap();

	String getRemoteAddr();

	String getRequestURI();

	void setCharacterEncoding( String encoding );

	String[] getQueryParam( String name );

	Map<String, String> getHeaders();

	InetAddress getRemoteAddress();

	Map<String, String> getParams();

	String getPathParam( String name );

	Map<String, String[]> getQueryParams();
}
