/*
 * Builds and runs HTTP GET or POST requests for other services. A caller gets a Request from
 * builder, sets options through its chained methods, and passes the result of build to execute.
 * execute casts that result back to Request, so a request of any other IHttpRequest type fails the
 * cast. Each execute makes a new client and applies the credentials, proxy, compression and
 * timeout. It then copies the headers, reads the whole body and returns it with the status, the
 * lower-cased headers and the elapsed time. The bound configuration is read only by enableProxy
 * without arguments.
 */
package com.valbevan.fusionreactor.plugin.toolkit.http;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.toolkit.Base64Coder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * The IHttpFetcherService over Apache HttpClient; each execute is one exchange whose body is read
 * in full before execute returns.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IHttpFetcherService.class)
public class HttpFetcherServiceComponent implements IHttpFetcherService {

    /**
     * A mandatory reference, set and cleared through bindConfiguration and unbindConfiguration;
     * the no-argument enableProxy reads the proxy settings from it.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    public IHttpRequestBuilder builder(URL url) {
        return new Request(url);
    }

    public IHttpRequestBuilder builder(String url) throws MalformedURLException {
        return new Request(new URL(url));
    }

    public IHttpResponse execute(IHttpRequest request) throws HttpException, IOException {
        Request r = (Request) request;
        // The start time is taken before the client is built, so the duration covers setup,
        // connecting and reading the full body.
        long start = System.currentTimeMillis();
        // One provider holds both server and proxy credentials. It stays empty unless enableAuth
        // used a scheme other than basic or none, or a proxy was given a user.
        HttpClientBuilder client = HttpClientBuilder.create().setDefaultCredentialsProvider(r.credentials);
        // Without withCompression, the client neither asks for compressed content nor decodes it.
        if (!r.compression) {
            client.disableContentCompression();
        }
        // A null proxy, the default, means a direct connection.
        RequestConfig.Builder config = RequestConfig.custom().setProxy(r.proxy);
        // A timeout of zero or less leaves the library defaults in place; withTimeout(5000) sets
        // the connect, socket and pool waits each to 5000 ms.
        if (r.timeout > 0) {
            config.setConnectTimeout(r.timeout).setSocketTimeout(r.timeout).setConnectionRequestTimeout(r.timeout);
        }
        client.setDefaultRequestConfig(config.build());
        HttpRequestBase method;
        // Any method other than POST is sent as GET.
        if (r.method == IHttpRequestBuilder.Method.POST) {
            HttpPost post = new HttpPost(r.url.toString());
            // A POST without an entity is sent with no body; the content type and encoding apply
            // only when there is an entity.
            if (r.entity != null) {
                ByteArrayEntity entity = new ByteArrayEntity(r.entity);
                entity.setContentType(r.contentType);
                entity.setContentEncoding(r.encoding);
                post.setEntity(entity);
            }
            method = post;
        } else {
            method = new HttpGet(r.url.toString());
        }
        // Headers are applied in insertion order, including the Authorization header that Basic
        // auth puts in the same map, so a later withHeader of that name replaces it.
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            method.setHeader(h.getKey(), h.getValue());
        }
        // The client and the response are both closed when this block ends, so the body must be
        // read inside it; this is why Response holds a string and its close does nothing.
        try (CloseableHttpClient c = client.build(); CloseableHttpResponse response = c.execute(method)) {
            // A response without an entity yields an empty body; UTF-8 is used only when the
            // response names no charset.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            return new Response(response.getStatusLine().getStatusCode(), HTTPFetcher.headersOf(response), body,
                    System.currentTimeMillis() - start);
        } catch (ClientProtocolException e) {
            // Protocol errors are wrapped in the service's HttpException; other IOExceptions pass
            // through unchanged.
            throw new HttpException(e);
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Clears the field only when it holds the service being unbound, so an unbind that follows
        // a newer bind keeps the newer one.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    /** A request being built, and then the built request. */
    private class Request implements IHttpRequestBuilder, IHttpRequest {
        final URL url;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        /**
         * Holds server and proxy credentials, each keyed by its scope, and is handed as is to the
         * client.
         */
        final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        Method method = Method.GET;
        HttpHost proxy;
        boolean compression;
        String contentType;
        String encoding;
        byte[] entity;
        /**
         * Zero by default, which execute treats as no timeout override.
         */
        int timeout;

        Request(URL url) {
            this.url = url;
        }

        /**
         * Basic auth is sent up front as an Authorization header built from the encoded
         * "user:password". The other schemes wait for the server's challenge and are scoped to the
         * URL's host and port; NTLM is given no workstation or domain.
         */
        public IHttpRequestBuilder enableAuth(Auth auth, String user, String password) {
            if (auth == Auth.BASIC) {
                headers.put("Authorization", "Basic " + Base64Coder.encodeString(user + ":" + password));
            } else if (auth != Auth.NONE) {
                credentials.setCredentials(HTTPFetcher.scopeOf(url),
                        auth == Auth.NTLM ? new NTCredentials(user, password, null, null) : new UsernamePasswordCredentials(user, password));
            }
            return this;
        }

        /**
         * Reads the proxy settings from the configuration, with -1 given as the port default. An
         * empty or missing auth type means NONE; otherwise the trimmed, upper-cased name must
         * match an Auth constant, or valueOf throws IllegalArgumentException.
         */
        public IHttpRequestBuilder enableProxy() {
            String type = configuration.getStringValue("fr.http.proxyAuthType");
            return enableProxy(configuration.getStringValue("fr.http.proxyHost"), configuration.getIntValue("fr.http.proxyPort", -1),
                    type == null || type.trim().isEmpty() ? Auth.NONE : Auth.valueOf(type.trim().toUpperCase()),
                    configuration.getStringValue("fr.http.proxyUser"), configuration.getEncodedValue("fr.http.proxyPassword"),
                    configuration.getStringValue("fr.http.proxyWorkstation"), configuration.getStringValue("fr.http.proxyDomain"));
        }

        public IHttpRequestBuilder enableProxy(String host, int port, Auth auth, String user, String password, String workstation,
                String domain) {
            proxy = new HttpHost(host, port);
            // Credentials exist only for a non-empty user, so with NONE or without a user the
            // proxy gets none.
            Credentials proxyCredentials = HTTPFetcher.proxyCredentials(auth == Auth.NTLM, user, password, workstation, domain);
            if (auth != Auth.NONE && proxyCredentials != null) {
                credentials.setCredentials(new AuthScope(proxy), proxyCredentials);
            }
            return this;
        }

        public IHttpRequestBuilder withCompression() {
            compression = true;
            return this;
        }

        public IHttpRequestBuilder withContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public IHttpRequestBuilder withEncoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public IHttpRequestBuilder withEntity(byte[] entity) {
            this.entity = entity;
            return this;
        }

        public IHttpRequestBuilder withHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public IHttpRequestBuilder withMethod(Method method) {
            this.method = method;
            return this;
        }

        public IHttpRequestBuilder withTimeout(int millis) {
            timeout = millis;
            return this;
        }

        /**
         * Returns the same object, so builder calls made after build still change the built
         * request.
         */
        public IHttpRequest build() {
            return this;
        }
    }

    /** A response whose body has been read. */
    private static class Response implements IHttpResponse {
        private final int status;
        private final Map<String, List<String>> headers;
        private final String body;
        private final long duration;

        Response(int status, Map<String, List<String>> headers, String body, long duration) {
            this.status = status;
            this.headers = headers;
            this.body = body;
            this.duration = duration;
        }

        public int statusCode() {
            return status;
        }

        /**
         * Looks the header up by its lower-cased name to match the keys headersOf builds, so
         * header("Content-Type") finds content-type; a missing header gives null.
         */
        public List<String> header(String name) {
            return headers.get(name.toLowerCase());
        }

        /**
         * Milliseconds from the start of execute to the end of the body read.
         */
        public long duration() {
            return duration;
        }

        public String entityToString() {
            return body;
        }

        /**
         * Nothing to release, since the connection was already closed inside execute.
         */
        public void close() {
        }
    }
}
