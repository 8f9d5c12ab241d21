/*
 * Routes every HTTP request for the monitoring UI to its handler and registers itself as the
 * fallback page contributor. Requests enter through getResponse. That method tells page listeners
 * the request has started, runs _getResponse and then tells them it has finished. _getResponse
 * picks a handler by matching substrings of the URI: a proxy tunnel, UEM script or capture, plugin
 * resources, command IDs answered by tracked IPageContributor services, or static files from the
 * configured HTML directory. The service references are held in static fields, so the static
 * routing methods depend on the declarative-services runtime having bound them and on activate
 * having created the tracker.
 */
package com.valbevan.fusionreactor.filter.osgi;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.filter.IRequest;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.universalProcessor.CaseInsensitiveProperties;
import com.valbevan.fusionreactor.http.HTTP;
import com.valbevan.fusionreactor.http.HttpServletRequestProxy;
import com.valbevan.fusionreactor.http.Response;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.pages.UEMServe;
import com.valbevan.fusionreactor.pages.enterprise.edds.IEphemeralDataService;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.toolkit.services.OSGIServiceFinder;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.plugin.ux.IPageListener;
import com.valbevan.fusionreactor.plugin.ux.IPageResponse;
import com.valbevan.fusionreactor.security.IUserManager;

import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.javaforge.netty.servlet.bridge.impl.HttpServletRequestImpl;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Reference(
		name = "pageListeners",
		referenceInterface = IPageListener.class,
		cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
		policy = ReferencePolicy.DYNAMIC,
		bind = "bindPageListener",
		unbind = "unbindPageListener")
@Service(IPageTracker.class)
public final class PageTracker extends PageContributorImpl implements IPageTracker {

	public static final String NOT_READY_RESPONSE = "<!NOTREADY>" + "<div style=\"display: block; border: 1px solid #D8000C; margin: 10px auto; padding: 15px 10px 15px 50px; background-color: #FFBABA; width: 90%; position: relative;\">\n" + " <h1>Fusion Reactor</h1>\n" + " <p>Fusion Reactor is not ready please try again in a few seconds.</p>\n" + "</div>";
	private static final String REACTOR = "reactor";
	/**
	 * Set to true only at the end of activate and set to false first in deactivate, so isReady
	 * reports false while the tracker and registration are being built or torn down.
	 */
	private static boolean ready = false;
	/**
	 * Created in activate and used by getResponseFromPageContributor to find the contributor whose
	 * __page_guid matches a command ID for the requesting user.
	 */
	private static FilteredServiceTracker<IPageContributor> tracker;
	/** The component context for this component */
	private static ComponentContext componentContext;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static IUserManager userManager;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static IVersion version;

	/**
	 * The mandatory references are stored in static fields, so the static request-handling methods
	 * can use them without an instance.
	 */
	protected void bindUserManager(IUserManager usermanager) {
		userManager = usermanager;
	}

	protected void unbindUserManager(IUserManager userManager) {
		PageTracker.userManager = null;
	}

	protected void bindVersion(IVersion version) {
		PageTracker.version = version;
	}

	protected void unbindVersion(IVersion version) {
		PageTracker.version = null;
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static LogService logger;

	protected void bindLogger(LogService logService) {
		logger = logService;

	}

	/**
	 * After an unbind, any logger call in the routing or listener code would fail until a new
	 * LogService is bound.
	 */
	protected void unbindLogger(LogService logService) {
		logger = null;
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static IHTMLProvider htmlProvider;

	protected void bindHtmlProvider(IHTMLProvider htmlProvider) {
		PageTracker.htmlProvider = htmlProvider;
	}

	protected void unbindHtmlProvider(IHTMLProvider htmlProvider) {
		PageTracker.htmlProvider = null;
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static IFusionLoggerService frLogger;

	protected void bindFrLogger(IFusionLoggerService logService) {
		PageTracker.frLogger = logService;
	}

	protected void unbindFrLogger(IFusionLoggerService logService) {
		PageTracker.frLogger = null;
	}

	/**
	 * A copy-on-write list lets requests iterate the listeners while bind and unbind calls add or
	 * remove them on other threads.
	 */
	private static final List<IPageListener> PAGE_LISTENERS = new CopyOnWriteArrayList<>();

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IODLicenseService iODLicenseService;

	/**
	 * Supplies j2ee.path, j2ee.command_suffix, html_path and list.directories, which the
	 * URI-parsing and file-serving methods read on every request.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static IConfiguration configuration;
	private static IEphemeralDataService cachedEds;

	/**
	 * Called by the R.A to bind the page listeners
	 * 
	 * @param listener - the listener to bind
	 */
	protected void bindPageListener(IPageListener listener) {
		PAGE_LISTENERS.add(listener);
	}

	/**
	 * Called by the R.A to un-bind the page listeners
	 * 
	 * @param listener - the listener to un-bind
	 */
	protected void unbindPageListener(IPageListener listener) {
		PAGE_LISTENERS.remove(listener);
	}

	protected void bindConfiguration(IConfiguration configuration) {
		PageTracker.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		PageTracker.configuration = null;
	}

	/**
	 * The mandatory references are bound before this runs, and the tracker needs logger,
	 * iODLicenseService and userManager. The context is kept in a static field so the static
	 * plugin-resource code can reach it. The component registers itself as an IPageContributor,
	 * then builds the tracker, and marks itself ready last.
	 */
	@Override
	protected void activate(ComponentContext context) {
		componentContext = context;
		this.context = context;
		Dictionary<String, Object> dictionary = getDictionary();
		myRegistration = context.getBundleContext().registerService(IPageContributor.class.getName(), this, dictionary);
		tracker = new FilteredServiceTracker<IPageContributor>(context.getBundleContext(), logger, IPageContributor.class, iODLicenseService, userManager);
		ready = true;
	}

	/**
	 * Ready is cleared before anything else, so callers checking isReady stop routing before the
	 * registration and tracker are closed. Clearing the listeners drops references that later
	 * binds would otherwise duplicate.
	 */
	@Override
	protected void deactivate(ComponentContext context) {
		ready = false;
		myRegistration.unregister();
		tracker.close();
		PAGE_LISTENERS.clear();
	}

	public static boolean isReady() {
		return ready;
	}

	public static Response getResponse(HttpServletRequestProxy request) {
		return getResponse(request, false);
	}

	/**
	 * Every listener sees pageStarted, then pageFinished. pageFinished gets the response on
	 * success, or null when routing throws, and the throwable is then rethrown to the caller.
	 */
	public static Response getResponse(HttpServletRequestProxy request, boolean isCloudTunnelRequest) {
		firePageStarted(request);
		try {
			Response response = _getResponse(request, isCloudTunnelRequest);
			firePageFinished(request, response);
			return response;
		} catch (Throwable t) {
			firePageFinished(request, null);
			throw t;
		}
	}

	/**
	 * Checks run in a fixed order, and each check matches a substring anywhere in the URI, so
	 * order decides ties. UEMJS must be tested before UEM, because any URI containing UEMJS also
	 * contains UEM. Proxy requests are routed before parameters are parsed or a user is extracted.
	 * Cloud-tunnel requests without a resolved user get 403 before any other handler. Requests
	 * that match nothing, and have no p parameter on a reactor URI, fall through to serveFile.
	 */
	private static Response _getResponse(HttpServletRequestProxy request, boolean isCloudTunnelRequest) {
		Map headers = buildHeaders(request);
		// Records whether the request carried the __fusionreactor_external attribute, as a Boolean
		// in the headers map that contributors receive.
		headers.put("__fusionreactor_external", request.getAttribute("__fusionreactor_external") != null);

		if(isProxyCommand(request)) {
			return runProxy(request, isCloudTunnelRequest);
		}

		Map parameters = buildParameters(request);
		if(request.unwrap() instanceof HttpServletRequestImpl) {
			// this might be a multipart, get the attributes and add these as parameters.
			extractAdditionalBodyParameters(request, parameters);
		}
		InetAddress clientAddress = getClientAddress(request.getRemoteAddr());
		IUser user = userManager.extractUserFromRequest(headers, isCloudTunnelRequest);
		// Full request dumps are written only when the frdumprequests system property is set to
		// any value.
		if(System.getProperty("frdumprequests") != null)
			frLogger.log("frRequests", Level.INFO, requestToLog(request, headers, parameters, clientAddress, user));
		if(isCloudTunnelRequest && user == null) {
			// this is a cloudtunnel request but we are not allowing anything without a valid user
			return new Response("403 Forbidden", "text/plain", "agent: forbidden");
		}
		if(isUEMFileRequest(request)) {
			return UEMServe.response();
		}
		if(isUEMCapture(request)) {
			return getResponseFromPageContributor(headers, parameters, user, clientAddress, request.getMethod(), request.getRequestURI(), "uemCapture");
		}
		if(isPluginResourceRequest(request)) {
			String uri = request.getRequestURI();
			// For example, with j2ee.path "/fr/" and URI "/frabc/plugin/img.png", the path becomes
			// "/fr" and the URI becomes "abc/plugin/img.png". The loop drops "abc" to give
			// "/plugin/img.png", the leading slash is removed, and stripping "plugin/" leaves
			// "img.png".
			String path = configuration.getStringValue("j2ee.path");
			if(path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			String suffix = configuration.getStringValue("j2ee.command_suffix");
			uri = uri.substring(path.length());
			if(uri.startsWith(suffix)) {
				uri = uri.substring(suffix.length());
			}
			if(!uri.startsWith("/") && uri.contains("/")) {
				while(!(uri.startsWith("/"))) {// get rid of the first command 
					uri = uri.substring(1);
				}
			}
			if(uri.startsWith("/")) {
				uri = uri.substring(1);
			}
			uri = uri.substring("plugin/".length());

			// The resource path is rejected with 404 if any segment is "..", before it reaches the
			// resource provider.
			if(hasParentSegment(uri)) {
				logger.log(LogService.LOG_ERROR, "Failed to retrieve resource. " + request.getRequestURI());
				return new Response("404 Not Found", "text/plain", "Resource not found");
			}

			PluginResourceProvider prp = new PluginResourceProvider(htmlProvider, uri, componentContext);
			try {
				prp.getResource();
			} catch(ResourceNotFoundException rnfe) {
				logger.log(LogService.LOG_ERROR, "Failed to retrieve resource. " + request.getRequestURI());
				logger.log(LogService.LOG_ERROR, rnfe.toString());
				return new Response("404 Not Found", "text/plain", rnfe.toString());
			}

			Response response = new Response("200 OK", prp.getMime(), prp.getStream());
			// Plugin resources may be cached privately for one minute. Their Last-Modified value
			// is the server start time.
			response.addHeader("Last-Modified", HTTP.getStartTime());
			response.addHeader("Expires", HTTP.dateFormat(new Date(System.currentTimeMillis() + 60000)));
			response.addHeader("Cache-Control", "private");
			String versionString = getVersion();
			if(versionString != null)
				response.addHeader("FusionReactor-Version", versionString);
			return response;
		}
		if(isEdDataRequest(request)) {
			return getResponseFromPageContributor(headers, parameters, user, clientAddress, request.getMethod(), request.getRequestURI(), "fService");
		}
		// Incident Recorder requests
		if(isIrCommand(request)) {
			return getResponseFromPageContributor(headers, parameters, user, clientAddress, request.getMethod(), request.getRequestURI(), "ir");
		}
		if(isOldCommand(request)) {
			// Old-style fhtml URIs are redirected to the home index command. The request's
			// extension is carried over: for j2ee.path "/fr/" and URI "/fr/x.cfm", the base
			// becomes "/fr.cfm/".
			String uri = request.getRequestURI().trim();
			String path = configuration.getStringValue("j2ee.path");

			if(path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			if(uri.contains(".")) {
				String extension = uri.substring(uri.lastIndexOf("."));
				path = path + extension;
			}
			if(!path.endsWith("/")) {
				path = path + "/";
			}
			return new Response("301 Moved Permanently", "text/html", "<meta http-equiv=\"refresh\" content=\"0;url=" + path + Link.indexCommand("home") + "\">");
		} else if(isRestCommand(request)) {
			return getResponseFromPageContributor(headers, parameters, user, clientAddress, request.getMethod(), request.getRequestURI(), "rest");
		}
		// The p parameter is the page ID. It is used only when the URI is the configured path
		// itself or ends in a segment named reactor.
		String id = (String) parameters.get("p");
		if(id != null && isReactorCommand(request.getRequestURI())) {
			Response response = getResponseFromPageContributor(headers, parameters, user, clientAddress, request.getMethod(), request.getRequestURI(), id);
			if(System.getProperty("frdumprequests") != null)
				frLogger.log("frRequests", Level.INFO, response.toString());
			return response;
		} else {
			return serveFile(request.getRequestURI().trim(), headers);
		}

	}

	/**
	 * Only form-field attributes from the Netty-decoded body are copied; file uploads are skipped.
	 * Because put overwrites, a body field replaces a same-named query parameter. destroy releases
	 * the decoder's buffered body data.
	 */
	private static void extractAdditionalBodyParameters(HttpServletRequestProxy request, Map parameters) {
		HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(((HttpServletRequestImpl) request.unwrap()).getOriginalRequest());
		List<InterfaceHttpData> data = decoder.getBodyHttpDatas();
		for(InterfaceHttpData datum : data) {
			if(datum.getHttpDataType() == InterfaceHttpData.HttpDataType.Attribute) {
				Attribute attribute = (Attribute) datum;
				try {
					parameters.put(attribute.getName(), attribute.getValue());
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		decoder.destroy();
	}

	private static boolean isProxyCommand(HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "/proxy/");
	}

	/**
	 * The ephemeral data service is looked up once and then cached. If it cannot be found, the
	 * method returns null. For ".../proxy/abc/x/y", the lazy group captures "abc" and the second
	 * group captures "/x/y". A URL with no slash after the proxy ID gets 404.
	 */
	private static Response runProxy(HttpServletRequestProxy request, boolean isCloudTunnelRequest) {
		if(cachedEds == null)
			cachedEds = (IEphemeralDataService) OSGIServiceFinder.findService(IEphemeralDataService.class);

		if(cachedEds != null) {
			String requestURI = !isCloudTunnelRequest ? request.recreateUrl() : request.recreateUrlForCloudTunnel();
			Pattern extractor = Pattern.compile("proxy/(.*?)(/.*)$");
			Matcher matcher = extractor.matcher(requestURI);
			if(!matcher.find())
				return new Response("404 Not Found", "text/plain", "Not found");
			return cachedEds.tunnelRequest(matcher.group(1), request, matcher.group(2));
		}
		return null;
	}

	private static boolean isUEMFileRequest(HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "UEMJS");
	}

	private static boolean isUEMCapture(HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "UEM");
	}

	/**
	 * Builds a JSON string of URL, client address, user role name (or --none--), headers and
	 * parameters for the frRequests log.
	 */
	private static String requestToLog(HttpServletRequestProxy request, Map headers, Map parameters, InetAddress clientAddress, IUser user) {
		String url = request.getRequestURI();
		Map<String, String> map = new HashMap<String, String>();
		map.put("URL", url);
		map.put("ClientAddress", clientAddress.toString());
		map.put("User", user == null ? "--none--" : user.getRole().getFriendlyName());
		map.put("Headers", SerializeJson.serialize(headers).toString());
		map.put("Parameters", SerializeJson.serialize(parameters).toString());
		return SerializeJson.serialize(map).toString();
	}

	private static boolean isEdDataRequest(HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "fService");
	}

	//plugin/ is the indicator
	private static boolean isPluginResourceRequest(HttpServletRequestProxy request) {
		// Uses the same prefix, suffix and first-command stripping as the plugin branch of
		// _getResponse. The two must stay in step, or a URI could be classified as a plugin
		// request but parsed differently.
		String uri = request.getRequestURI();
		String path = configuration.getStringValue("j2ee.path");
		if(path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String suffix = configuration.getStringValue("j2ee.command_suffix");
		uri = uri.substring(path.length());
		if(uri.startsWith(suffix)) {
			uri = uri.substring(suffix.length());
		}
		if(!uri.startsWith("/") && uri.contains("/")) {
			while(!(uri.startsWith("/"))) {// get rid of the first command 
				uri = uri.substring(1);
			}
		}
		if(uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		return uri.startsWith("plugin/");
	}
	
	/**
	 * Both the raw and the URL-decoded forms are checked, split on forward or back slashes. For
	 * example, "a/%2e%2e/b" decodes to "a/../b" and is caught. If decoding fails, the raw string
	 * is checked twice.
	 */
	private static boolean hasParentSegment(String uri) {
		String decoded;
		try {
			decoded = URLDecoder.decode(uri, "UTF-8");
		} catch(Exception e) {
			decoded = uri;
		}
		for(String candidate : new String[] { uri, decoded }) {
			for(String segment : candidate.split("[/\\\\]")) {
				if(segment.trim().equals("..")) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isOldCommand(HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "fhtml");
	}

	private static boolean isRestCommand(HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "frest");
	}
	
	private static boolean isIrCommand(HttpServletRequestProxy request) {
		return isFusionCommand(request.getRequestURI(), "ir/");
	}

	/**
	 * Plain substring containment anywhere in the URI, not a path-segment match.
	 */
	private static boolean isFusionCommand(String uri, String command) {
		return uri.contains(command);
	}

	/**
	 * The contributor is found by __page_guid. An unknown ID gives a JSON not-found page sent as
	 * 200 with a real status of 404. doCommand calls are serialized per contributor class. An
	 * exception becomes a JSON exception body with a real status of 503. A null content stream is
	 * replaced by a redirect to the login command. The no-cache and version headers are put last,
	 * so they override any same-named headers the contributor returned.
	 */
	private static Response getResponseFromPageContributor(Map headers, Map parameters, IUser user, InetAddress clientAddress, String method, String url, String id) {
		Map<String, String> props = new HashMap<String, String>();
		props.put("__page_guid", id);
		IPageContributor pageContributor = tracker.find(new DictionaryWrapper(props), user);

		if(pageContributor == null) {
			return new Response("200 OK", "application/json", errorResponse(id)).setRealStatusCode(404);
		}

		InputStream content;
		IPageContributor.IResponse response;
		try {
			synchronized(pageContributor.getClass()) {
				response = pageContributor.doCommand(parameters, headers, user, clientAddress, url, method);
			}
			content = response.getInputStream();
		} catch(Exception e) {
			content = new ByteArrayInputStream(ResponsePage.exceptionResponse(e).toJSONString().getBytes());

			return new Response("200 OK", "application/json", content).setRealStatusCode(503);
		}
		if(content == null) {
			content = new ByteArrayInputStream(Link.redirectCommand(Link.reactorCommand("login")).getBytes());
		}

		Response retResponse = new Response(response.getStatus(), response.getMime(), content);
		Map responseHeaders = response.getHeaders();
		if(responseHeaders == null) {
			responseHeaders = new HashMap();
		}
		responseHeaders.put("Cache-Control", "no-cache, no-store, must-revalidate");
		responseHeaders.put("Pragma", "no-cache");
		responseHeaders.put("Expires", "0");
		String versionString = getVersion();
		if(versionString != null)
			responseHeaders.put("FusionReactor-Version", versionString);

		Set set = responseHeaders.keySet();
		for(Object key : set) {
			retResponse.addHeader((String) key, (String) responseHeaders.get(key));
		}

		return retResponse;
	}

	/**
	 * Get the {@link InetAddress} of a remote address
	 *
	 * @return The {@link InetAddress} of the client, or null if it cannot be resolved
	 */
	private static InetAddress getClientAddress(String remoteAddr) {
		try {
			return InetAddress.getByName(remoteAddr);
		} catch(UnknownHostException e) {
			return null;
		}
	}

	private static boolean isReactorCommand(String requestURI) {
		if(requestURI == null)
			return false;

		// For example, "/fr/Reactor.cfm" gives the last segment "Reactor.cfm". The extension after
		// the last dot is stripped, leaving "Reactor", which matches case-insensitively.
		if(requestURI.equals(configuration.getStringValue("j2ee.path")))
			return true;
		String command = requestURI.substring(requestURI.lastIndexOf('/') + 1);
		command = command.substring(0, command.lastIndexOf('.') == -1 ? command.length() : command.lastIndexOf('.'));
		return command.equalsIgnoreCase(REACTOR);
	}

	/**
	 * The exact configured path redirects to the home index. Otherwise the path prefix is
	 * stripped; when the path ends in "/", that slash is kept. For example, path "/fr/" and URL
	 * "/fr/css/a.css" give "/css/a.css". Leading characters are then dropped until a slash, so
	 * "x/a" becomes "/a". An input with no slash becomes empty.
	 */
	private static Response serveFile(String url, Map headers) {
		String uri;
		String path = configuration.getStringValue("j2ee.path");

		if(url.equals(path)) {
			return new Response("301 Moved Permanently", "text/html", "<meta http-equiv=\"refresh\" content=\"0;url=" + path + Link.indexCommand("home") + "\">");
		}

		if(path.endsWith("/")) {

			uri = url.substring(path.length() - 1);
		} else {

			uri = url.substring(path.length());
		}

		while(!uri.startsWith("/") && uri.length() > 0) {
			uri = uri.substring(1);
		}

		File file = new File(configuration.getStringValue("html_path"));

		return HTTP.serveFile(uri, headers, file, configuration.getBooleanValue("list.directories"));
	}

	/**
	 * Multiple values for a key are joined with commas: ["a","b"] builds "a,b," and the trailing
	 * comma is trimmed to "a,b". Any Throwable stops parsing and returns the entries gathered so
	 * far.
	 */
	private static Map buildParameters(HttpServletRequestProxy request) {
		Map parameter = new HashMap();

		try {
			Set keys = request.getParameterMap().keySet();

			for(Object key : keys) {
				Object valObject = request.getParameterMap().get(key);
				String[] values;

				if(valObject instanceof ArrayList) {
					values = (String[]) ((ArrayList) valObject).toArray(new String[((ArrayList) valObject).size()]);
				} else {
					values = (String[]) valObject;
				}
				String value = "";

				for(String s : values) {
					value = value + s + ',';
				}
				value = value.substring(0, value.length() - 1);
				try {
					parameter.put(key.toString(), value);
				} catch(Exception e) {
					parameter.put(key.toString(), Formatter.urlUnEscape(value));
				}
			}

			checkForLicenceUpload(request, parameter);

			return parameter;
		} catch(Throwable e) {
			return parameter;
		}
	}

	/**
	 * Only multipart requests with a licenseform parameter are read. The license extracted from
	 * the body is stored under "license", and any failure leaves params unchanged.
	 */
	private static void checkForLicenceUpload(HttpServletRequestProxy request, Map params) {
		String ct = request.getContentType();

		if(ct != null && ct.startsWith("multipart/form-data")) {
			if(request.getParameter("licenseform") != null) {
				try {
					BufferedInputStream bin = new BufferedInputStream(request.getInputStream());

					params.put("license", HTTP.retrieveLicense(bin));
				} catch(Exception e) {

				}
			}
		}
	}

	/**
	 * Header names are case-insensitive. Content-Type is overwritten with application/json after
	 * copying, so handlers never see the client's original value.
	 */
	private static Map buildHeaders(HttpServletRequestProxy request) {
		Properties head = new CaseInsensitiveProperties();
		Enumeration e = request.getHeaderNames();

		while(e.hasMoreElements()) {
			String header = (String) e.nextElement();
			String value = request.getHeader(header);

			head.put(header, value);
		}
		head.put("Content-Type", "application/json");
		return head;
	}

	/**
	 * These overrides define this component's own registered page, which answers unknown page IDs
	 * with a 404 JSON page.
	 */
	@Override
	protected String getPageId() {
		return "referenceNotFound";
	}

	@Override
	protected String getRequiredLicenceLevel() {
		return "noLicense";
	}

	// Answers any user, so a missing login page ends in this page rather than in endless recursion.
	@Override
	protected String getRequiredUserLevel() {
		return "none";
	}

	/**
	 * The missing p value is reported when present; otherwise the request URL is reported.
	 */
	@Override
	public void doCommand() throws Exception {
		String pageKey = parameters.get("p");

		if(pageKey != null) {
			setPageString(errorResponse(String.valueOf(pageKey)), "application/json", "404 Not Found");
		} else {
			setPageString(errorResponse(url), "application/json", "404 Not Found");
		}
	}

	/**
	 * Logs the missing command when a logger is bound, then returns a "notfound" page as JSON with
	 * its heading hidden and a 404 custom section.
	 */
	public static String errorResponse(String page) {
		if(frLogger != null)
			frLogger.log("The given command was not found: " + page);
		PageBuilder builder = new PageBuilder("notfound", "System not ready.");
		builder.setShowHeading(false);
		builder.addCustomSection("_404", "404full");
		return builder.toJSONString();
	}

	private static String getVersion() {
		// Reading the field once into a local means a concurrent unbind between the null check and
		// the call cannot cause a null dereference.
		final IVersion v = version;
		if(v != null)
			return v.getVersion();
		return null;
	}

	/**
	 * Each listener is isolated: an exception from one is logged and the remaining listeners are
	 * still called.
	 */
	@SuppressWarnings ("unchecked")
	private static void firePageStarted(IRequest request) {
		for(IPageListener listener : PAGE_LISTENERS) {
			try {
				listener.pageStarted(request);
			} catch(Exception e) {
				logger.log(LogService.LOG_ERROR, "firePageStarted failed", e);
			}
		}
	}

	@SuppressWarnings ("unchecked")
	private static void firePageFinished(IRequest request, IPageResponse response) {
		for(IPageListener listener : PAGE_LISTENERS) {
			try {
				listener.pageFinished(request, response);
			} catch(Exception e) {
				logger.log(LogService.LOG_ERROR, "firePageFinished failed", e);
			}
		}
	}

	protected void bindIODLicenseService(IODLicenseService iODLicenseService) {
		this.iODLicenseService = iODLicenseService;
	}

	/**
	 * The field is cleared only when the departing service is the one held, so a replacement bound
	 * before the old one is unbound is kept.
	 */
	protected void unbindIODLicenseService(IODLicenseService service) {
		if(this.iODLicenseService == service) {
			this.iODLicenseService = null;
		}
	}
}
