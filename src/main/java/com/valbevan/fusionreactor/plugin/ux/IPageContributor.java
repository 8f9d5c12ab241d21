package com.valbevan.fusionreactor.plugin.ux;

import com.valbevan.fusionreactor.plugin.security.IUser;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;

/**
 * A UI page, registered as a service whose "__srv_guid" filter matches its page id.
 */
public interface IPageContributor {

	/** A page's answer. */
	interface IResponse {
		/** Response headers; the caller may add to them. */
		Map<String, String> getHeaders();

		String getMime();

		/** Status line, e.g. "200 OK". */
		String getStatus();

		InputStream getInputStream();
	}

	IResponse doCommand( Map parameters, Map headers, IUser user, InetAddress clientAddress, String url, String method ) throws Exception;
}
