package com.valbevan.fusionreactor.fac;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.plugin.toolkit.http.HTTPFetcher;
import com.valbevan.fusionreactor.plugin.toolkit.http.exceptions.AuthSchemeNotFoundException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FACDetector
{

	private String pass;
	private String username;
	private String url;

	/**
	 * Argument order is url, pass, username.
	 */
	public FACDetector(String url, String pass, String username)
	{
		this.pass = pass;
		this.username = username;
		this.url = url;
	}
	public FACDetector(URL framTarget) {
		// Credentials are taken from the URL's user-info part.
		this(framTarget.toString(), URLUtils.getPassword(framTarget), URLUtils.getUsername(framTarget));
	}

	public DetectionResult detect()
	{
		DetectionResult dr = new DetectionResult();
		try
		{
			HTTPFetcher fetcher = new HTTPFetcher(url);

			// The proxy is set before authentication and fetching so both go through it.
			updateProxySettings(fetcher);

			try
			{
				fetcher.addAuthentication(username, pass);

				String text = fetcher.fetchData();
				// a target that challenged for credentials has a realm: later posts then authenticate
				List challenge = fetcher.getResponseHeader("WWW-Authenticate");
				if (challenge != null) dr.setRealm(getRealm((String) challenge.get(0)));

				/*
				 * Ok no exception, lets do something with the text
				 */
				if (text.contains("<html") || text.contains("<meta"))
				{
					throw new Exception("Response contained HTML markup - check the URL is correct.");
				}
				dr.setHello(text);

			}
			catch (Throwable t)
			{
				// Catches the HTML check too, so any failure ends up in the result, not thrown.
				dr.setOk(false);
				dr.setThrowable(t);
			}

		}
		catch (MalformedURLException e)
		{
			dr.setOk(false);
			dr.setThrowable(e);
		}

		/*
		 * A malformed URL ends up in the result too.
		 */
		return dr;
	}

	private void updateProxySettings(HTTPFetcher fetcher)
	{
		// Both the global proxy flag and its "fa" flag must be on.
		if (FusionReactor.configuration.getBooleanValue("fr.http.proxy.enabled")
				&& FusionReactor.configuration.getBooleanValue("fr.http.proxy.enabled.fa"))
		{
			try
			{
				fetcher.configureProxy(FusionReactor.configuration.getStringValue("fr.http.proxyHost"),
						FusionReactor.configuration
								.getStringValue("fr.http.proxyPort"), FusionReactor.configuration
								.getStringValue("fr.http.proxyUser"), FusionReactor.configuration
								.getEncodedValue("fr.http.proxyPassword"), FusionReactor.configuration
								.getStringValue("fr.http.proxyAuthType"), FusionReactor.configuration
								.getStringValue("fr.http.proxyWorkstation"), FusionReactor.configuration
								.getStringValue("fr.http.proxyDomain"));
			}
			catch (AuthSchemeNotFoundException e)
			{
				// The scheme error is only logged, and the fetch still proceeds.
				FusionReactor.log("Auth Scheme could not be identifed successfully from configuration", e);
			}
		}

	}

	/**
	 * This method is used to extract the realm value out of the WWW-Authenticate
	 * header value.
	 *
	 * @param hdr the header value
	 * @return the realm, or null if none was found
	 */
	public static final String getRealm(String hdr) {
		// The lazy group stops at the first closing quote, e.g. Basic realm="Secure Area" gives
		// Secure Area; without realm= the result is null.
		String regex = ".*realm=\"(.+?)\"";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(hdr);
		if (matcher.find())
			return matcher.group(1);
		else
			return null;
	}

}
