/*
 * Fetches metrics from another instance over HTTP with a Basic Authorization header, checks the
 * response and turns it into Metrics from either XML or JSON. getInstance fixes the target URL,
 * password and timeout at construction; the URL can have the remoting transfer query appended.
 * generate and generateWithHistory both go through getDataFromUrl and pick a deserializer from the
 * format tag it returns, but they differ in which failures become a null result and which are
 * thrown. testConnection runs the same fetch and hands back any exception instead of throwing it.
 * injectedAuth may be set at any time and replaces the password-based credential for every later
 * fetch.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.pages.commands.ServiceCommand;
import com.valbevan.fusionreactor.plugin.template.json.JsonValidator;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.logging.Level;

/**
 * generate the metrics from a remote fr instance
 */
public class RemoteMetricsFactory extends MetricsFactory {
	/**
	 * Asked for the HTTP service on every getDataFromUrl call, so the default OSGi lookup happens
	 * per request rather than once at construction.
	 */
	private IHttpFetcherServiceFetcher fetcher;
	private URL url = null;
	private String password = null;
	/**
	 * Narrowed to int when the request is built, so the value must fit in an int.
	 */
	private long timeout = 10;
	/**
	 * When non-null this value replaces the "NoUser:" plus password credential.
	 */
	private String injectedAuth;
	private RemoteMetricsFactory() throws IllegalArgumentException {}
	
	private RemoteMetricsFactory(String url, String suffix, String password, long timeout, boolean appendParams, IHttpFetcherServiceFetcher fetcher) throws MalformedURLException {
		this.fetcher = fetcher;
		
		// A null suffix becomes ".cfm", so a base ending in "/fr" turns into
		// ".../fr/fService.cfm?command=remoting&subcommand=transfer&data=metrics&json".
		String urlSuffix = "fService" + (suffix == null ? ".cfm" : suffix) + "?command=remoting&subcommand=transfer&data=metrics&json";
		// With appendParams false the URL is used verbatim and the suffix is ignored.
		if (appendParams) {
			if (!url.endsWith("/")) url += "/";
			url += urlSuffix;
		}
		
		// A bad URL throws MalformedURLException here, which propagates out of every getInstance
		// overload.
		this.url = new URL(url);
		this.password = password;
		this.timeout = timeout;
	}

	/**
	 * Inject an authentication string of the format "base64encoded(user:password)" rather than the default probe of "NoUser:&lt;password&gt;"
	 * Allows access to the metrics with base auth.
	 * 
	 * @param injectedAuth the encoded authorization value
	 */
	public void injectAuthorization(String injectedAuth) {
		this.injectedAuth = injectedAuth;
	}

	/**
	 * get an instance of the factory
	 * 
	 * @throws MalformedURLException
	 */
	static public MetricsFactory getInstance(String url, String suffix,
			String password, long timeout) throws MalformedURLException {
		// The default fetcher repeats the OSGi lookup each time getService is called.
		return getInstance(url, suffix, password, timeout, new IHttpFetcherServiceFetcher() {
			@Override
			public IHttpFetcherService getService() {
				return OsgiServiceFinder.find(IHttpFetcherService.class);
			}
		});
	}

	/**
	 * Get an instance of the factory
	 *
	 * @throws MalformedURLException
	 */
	static public MetricsFactory getInstance(String url, String suffix, String password, long timeout, IHttpFetcherServiceFetcher fetcher) throws MalformedURLException {
		// This overload always appends the query parameters.
		return new RemoteMetricsFactory(url, suffix, password, timeout, true, fetcher);
	}

	/**
	 * Get an instance of the factory, with an optional parameter string to be
	 * appended.
	 * 
	 * @throws MalformedURLException
	 */
	static public MetricsFactory getInstance(String url, String suffix,
			String password, long timeout, boolean appendParams) throws MalformedURLException {
		return getInstance(url, suffix, password, timeout, appendParams, new IHttpFetcherServiceFetcher() {
			@Override
			public IHttpFetcherService getService() {
				return OsgiServiceFinder.find(IHttpFetcherService.class);
			}
		});
	}

	/**
	 * Get an instance of the factory, with an optional parameter string to be appended.
	 *
	 * @param url The url to parse
	 * @param suffix The suffix to append
	 * @param password The password to use
	 * @return the metrics factory
	 * @throws MalformedURLException if the url is malformed
	 */
	static public MetricsFactory getInstance(String url, String suffix, String password, long timeout, boolean appendParams, IHttpFetcherServiceFetcher fetcher) throws MalformedURLException {
		return new RemoteMetricsFactory(url, suffix, password, timeout, appendParams, fetcher);
	}

	/**
	 * The Metrics object and the MetricHistoricalValues are both built from the same raw body and
	 * format tag. A license problem is logged and wrapped, and a connection failure is wrapped
	 * without logging. A timeout is logged and yields null. Anything else is logged and wrapped
	 * again, including a MetricsGenerationException thrown by the fetch itself.
	 */
	@Override
	public MetricPackage generateWithHistory(boolean preCacheSerializedForm) throws MetricsGenerationException {
		try {
			// call the remote url
			BodyWrapper body = getDataFromUrl();

			// now deserialise it
			Metrics metrics;
			// The tag is "xml" only when the body holds the federated transfer element; otherwise
			// the body already passed JSON validation.
			if (body.type.equals("xml")) {
				metrics = MetricsSerializer.deserialize(body.body, null);
			} else {
				metrics = MetricsJsonSerializer.deserialize(body.body);
			}
			if (preCacheSerializedForm) {
				// Fills both serialized caches straight away when the caller asks for it.
				metrics.cacheSerializedFormNow(false);
				metrics.cacheSerializedJsonFormNow();
			}
			
			MetricHistoricalValues history = new MetricHistoricalValues(body.body, body.type);
			return new MetricPackage(metrics, history);
		} catch (LicenseException le) {
			FusionReactorService.logService.log("reactor", Level.WARNING, le.getMessage());
			throw new MetricsGenerationException("Exception while deserializing remote metrics from " + url.toString() + ", " + le.getMessage(), le);
		} catch (ConnectException ce) {
			throw new MetricsGenerationException("Retrieving metrics from " + url + ": "  + ce.getMessage(), ce);
		} catch (SocketTimeoutException ce) {
			FusionReactorService.logService.log("reactor", Level.WARNING, "Retrieving metrics from " + url + ": "  + ce.getMessage());
			return null; 
		} catch(Exception e) {
			FusionReactorService.logService.log("reactor", Level.WARNING, "Retrieving metrics from " + url + ": "  + e.getMessage());
			throw new MetricsGenerationException("Exception while deserializing remote metrics from " + url.toString() + ", " + e.getMessage(), e);
		}
	}
	/**
	 * Returns null on success; the fetched data is thrown away, so only the checks in
	 * getDataFromUrl are exercised.
	 */
	public Exception testConnection() {
		try {
			getDataFromUrl();
		} catch (Exception e) {
			return e;
		}
		return null;
	}

	/**
	 * Unlike generateWithHistory, license, connection and timeout failures are all logged and
	 * return null, so callers must handle a null result; only other exceptions are thrown,
	 * wrapped.
	 */
	@Override
	public Metrics generate(boolean preCacheSerializedForm) throws MetricsGenerationException {


		try {
			// call the remote url
			BodyWrapper body = getDataFromUrl();

			// now deserialise it
			Metrics metrics;
			if (body.type.equals("xml")) {
				metrics = MetricsSerializer.deserialize(body.body, null);
			} else {
				metrics = MetricsJsonSerializer.deserialize(body.body);
			}
			if (preCacheSerializedForm) {
				metrics.cacheSerializedFormNow(false);
				metrics.cacheSerializedJsonFormNow();
			}
			
			return metrics;
		} catch (LicenseException le) {
			FusionReactorService.logService.log("reactor", Level.WARNING, le.getMessage());
			return null;
		} catch (ConnectException ce) {
			FusionReactorService.logService.log("reactor", Level.WARNING, "Retrieving metrics from " + url + ": "  + ce.getMessage());
			return null; 
		} catch (SocketTimeoutException ce) {
			FusionReactorService.logService.log("reactor", Level.WARNING, "Retrieving metrics from " + url + ": "  + ce.getMessage());
			return null; 
		} catch(Exception e) {
			throw new MetricsGenerationException("Exception while deserializing remote metrics from " + url.toString() + ", " + e.getMessage(), e);
		}
	}

	/**
	 * Pairs the raw response text with its format tag; the constructor always overwrites the "xml"
	 * default.
	 */
	public class BodyWrapper {
		private String type = "xml";
		private String body;
		
		public BodyWrapper(String type, String body) {
			this.body = body;
			this.type = type;
		}

		public String getBody() {
			return body;
		}
	}
	
	/**
	 * Each check below depends on the one before it, so keep the order. A null body (no response,
	 * or HttpException/IOException other than a rethrown timeout) becomes a ConnectException before any status check. 401 is
	 * tested before 503 or "!NOTREADY". 410 raises DataGoneException carrying the body. Any other
	 * non-200 status becomes a ConnectException naming the code.
	 */
	public BodyWrapper getDataFromUrl() throws MetricsGenerationException, LicenseException, ConnectException, SocketTimeoutException, DataGoneException {
		// call the remote url
				String body = null;
				
				// The service comes from the fetcher on each call, so a different instance may be
				// used from one fetch to the next.
				IHttpFetcherService httpFetcherService = fetcher.getService();
				
				// This value gets "Basic " prefixed when the header is set below.
				String userPass = injectedAuth == null ? ServiceCommand.encode("NoUser:" + password) : injectedAuth;

				int statusCode = 0;
				
				IHttpRequestBuilder builder = httpFetcherService.builder(url);
				
				// The proxy is used only when both flags are true. The auth type string is
				// upper-cased and passed to Enum.valueOf, which throws IllegalArgumentException
				// for an unknown name before the request is even sent.
				if(FusionReactor.configuration.getBooleanValue("fr.http.proxy.enabled") == true && FusionReactor.configuration.getBooleanValue("fr.http.proxy.enabled.ed") == true){
					builder.enableProxy(FusionReactor.configuration.getStringValue("fr.http.proxyHost"), 
										FusionReactor.configuration.getIntValue("fr.http.proxyPort"), 
										IHttpRequestBuilder.Auth.valueOf(FusionReactor.configuration.getStringValue("fr.http.proxyAuthType").toUpperCase()), 
										FusionReactor.configuration.getStringValue("fr.http.proxyUser"),
										FusionReactor.configuration.getEncodedValue("fr.http.proxyPassword"), 
										FusionReactor.configuration.getStringValue("fr.http.proxyWorkstation"), 
										FusionReactor.configuration.getStringValue("fr.http.proxyDomain"));
				}
				
				builder.withHeader("Authorization", "Basic " + userPass);
				builder.withTimeout((int) timeout);
				IHttpRequest req = builder.build();
				IHttpResponse response = null;
				// If entityToString throws, body stays null and statusCode stays 0, so the
				// null-body check below reports it as a connection problem.
				try {
					response = httpFetcherService.execute(req);
					body = response.entityToString();
					statusCode = response.statusCode();
				} catch (HttpException e) {
					// a missing body is reported below
				} catch (SocketTimeoutException e) {
					// Rethrown so callers can tell a timeout from a connection failure. This catch
					// must come before IOException, because SocketTimeoutException is a subclass
					// of it and Java rejects an unreachable catch.
					throw e;
				} catch (IOException e) {
					// a missing body is reported below
				} finally {
					// Closes the response on every path; a failure while closing is swallowed so
					// it cannot replace the real result or exception.
					try {
						if(response != null) {
							response.close();
						}
					} catch (IOException e) {
						// ignore close failures
					}
				}
				
				   if (body == null) {
						throw new ConnectException("Invalid FR URL: No data retrieved");
				   } 
				   if (statusCode == 401) {
					   throw new MetricsGenerationException("Unauthorized - bad password for " + url.toString(), new UnauthorizedException());
				   } 

		           // The "!NOTREADY" marker is tested regardless of status, so even a 200 response
		           // containing it is treated as not ready.
		           if (statusCode == 503 || body.contains("!NOTREADY")) {
		           	   throw new MetricsGenerationException("Remote FR instance is not ready at " + url.toString(), new NotFoundException("FR not ready"));  
		           }
		           // Must stay ahead of the generic non-200 check, or a 410 would surface as a
		           // ConnectException instead of DataGoneException.
		           if (statusCode == 410) {
		        	   throw new DataGoneException(body);
		        	   
		           }
		           if (statusCode != 200) {
		        	   	throw new ConnectException("Invalid FR URL: " + String.valueOf(statusCode));
		           } 
		           // Catches markup such as an HTML page that starts with "<" but lacks the
		           // transfer element; a JSON body starting with "{" skips this check.
		           if (body.startsWith("<") && body.contains("<FusionReactorFederatedDataTransfer") == false) {
		           		throw new ConnectException("Invalid FR URL: No FR Data retrieved");
		           }
		           // Every body that enters this block throws. A body containing "[EXP]" gives an
		           // expired, NOT_ACTIVE exception. A body exactly "License Exception" gives
		           // NOT_ENTERPRISE. Other text containing "License Exception", or an empty 200
		           // body, gives GENERAL_LICENSE_ERROR.
		           if (body.contains("License Exception") || body.contains(LicenseException.EXPIRED) || body.equals("")) {
		               // we have a license problem
		               if (body.contains(LicenseException.NOT_ACTIVE) || body.contains(LicenseException.EXPIRED))
		                    throw new LicenseException("Instance license has expired (" + url + ")", true, LicenseException.NOT_ACTIVE);
		               else if (body.contains(LicenseException.NOT_ENTERPRISE) ||  body.equals("License Exception"))
		                   throw new LicenseException("Instance license not Enterprise (" + url + ")", false, LicenseException.NOT_ENTERPRISE);
		               else if (body.contains("License Exception") || body.equals(""))
		                    throw new LicenseException("Instance has a license problem (" + url + ")", false, LicenseException.GENERAL_LICENSE_ERROR);
		           } 

		           // XML is tested first; any "<" body that reached this point contains the
		           // element and returns here.
		           if (body.contains("<FusionReactorFederatedDataTransfer")) {
		               return new BodyWrapper("xml", body);
		           } else if(JsonValidator.validateJson(body)) {
		               return new BodyWrapper("json", body);
		           } else {
		        	   throw new MetricsGenerationException("Couldn't find a FusionReactor Enterprise service or the FusionReactor Enterprise service is not ready at " + url.toString(), new NotFoundException(body));
		           }
	}

	/**
	 * The marker constants are substrings searched for in response bodies. expired is true only
	 * for the "[EXP]" or "[INACTIVE]" case.
	 */
	public class LicenseException extends Exception {
		
		public static final String EXPIRED = "[EXP]";
		public static final String NOT_ACTIVE = "[INACTIVE]";
		public static final String NOT_ENTERPRISE = "[NOT_ENT]";
		public static final String GENERAL_LICENSE_ERROR = "[GEN]";
		
		boolean expired = false;
		String licenseStatus = null;
		
		public LicenseException(String message, boolean indicatesExpiry, String status) {
			super(message);
			expired = indicatesExpiry;
			licenseStatus = status;
		}
		
		public boolean isExpired() {
			return expired;
		}
		
		public String getStatus() {
			return licenseStatus;
		}
	}
	public class UnauthorizedException extends Exception {
	}
	/**
	 * Carries the response text, for example the whole body when it was neither transfer XML nor
	 * valid JSON.
	 */
	public class NotFoundException extends Exception {
		String body;
		public NotFoundException(String body) {
			this.body = body;
		}
		public String getBody() {
			return body;
		}
	}
	
	/**
	 * Lets a caller supply the HTTP service source in place of the OSGi lookup that getInstance
	 * uses by default.
	 */
	public interface IHttpFetcherServiceFetcher {
		public IHttpFetcherService getService();
	}
}
