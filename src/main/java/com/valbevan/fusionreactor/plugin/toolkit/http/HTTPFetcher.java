package com.valbevan.fusionreactor.plugin.toolkit.http;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.plugin.toolkit.http.exceptions.AuthSchemeNotFoundException;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpClientConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.util.EntityUtils;

/**
 * A simple HTTP client over Apache HttpClient: a GET, or a POST of form parameters or of a file,
 * answering Basic or Digest challenges with the credentials given, optionally through a proxy.
 * The user-info of the URL is never sent. Each fetch is a new exchange with the same settings.
 */
public class HTTPFetcher {
    private static final int DEFAULT_TIMEOUT = 240000;

    private final URL url;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    private File postFile;
    private Credentials credentials;
    private HttpHost proxy;
    private Credentials proxyCredentials;
    private int statusCode = -1;
    private String statusCodeString;
    /** Lower-cased name → values, of every response of the last fetch; the last response wins. */
    private final Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
    private volatile long sent;

    public HTTPFetcher(URL url) {
        this.url = URLUtils.getURLWithoutAuthority(url);
    }

    public HTTPFetcher(String url) throws MalformedURLException {
        this(new URL(url));
    }

    /**
     * Credentials for the server's challenge; a null user sends none.
     */
    public void addAuthentication(String user, String password) {
        credentials = user == null ? null : new UsernamePasswordCredentials(user, password);
    }

    /**
     * @param authType none (or empty), basic, digest or ntlm; credentials are used only with a user
     */
    public void configureProxy(String host, String port, String user, String password, String authType, String workstation,
            String domain) throws AuthSchemeNotFoundException {
        int p;
        try {
            p = Integer.parseInt(port.trim());
        } catch (RuntimeException e) {
            p = -1;
        }
        proxy = host == null || host.trim().isEmpty() ? null : new HttpHost(host.trim(), p);
        String type = authType == null ? "" : authType.trim().toLowerCase();
        proxyCredentials = null;
        if (type.equals("basic") || type.equals("digest") || type.equals("ntlm")) {
            proxyCredentials = proxyCredentials(type.equals("ntlm"), user, password, workstation, domain);
        } else if (!type.isEmpty() && !type.equals("none")) {
            throw new AuthSchemeNotFoundException("Unknown proxy authentication scheme: " + authType);
        }
    }

    public void putHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * A parameter with a null value is left out. Parameters make the request a form POST.
     */
    public void setPostParameter(String name, String value) {
        if (value != null) {
            parameters.add(new BasicNameValuePair(name, value));
        }
    }

    /**
     * The file is POSTed as the body (application/octet-stream unless a Content-Type header is put).
     */
    public void setFilePostEntity(File file) {
        postFile = file;
    }

    public String fetchData() {
        return fetchData(DEFAULT_TIMEOUT);
    }

    /**
     * @param timeout connect and read timeout in milliseconds
     * @return the body, or null when the exchange failed (the status code is then -1)
     */
    public String fetchData(int timeout) {
        statusCode = -1;
        statusCodeString = null;
        responseHeaders.clear();
        sent = 0;
        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        if (credentials != null) {
            provider.setCredentials(scopeOf(url), credentials);
        }
        if (proxy != null && proxyCredentials != null) {
            provider.setCredentials(new AuthScope(proxy), proxyCredentials);
        }
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout).setProxy(proxy).build();
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(provider)
                .setDefaultRequestConfig(config).setRequestExecutor(new Recorder()).build()) {
            HttpRequestBase request;
            if (postFile != null || !parameters.isEmpty()) {
                HttpPost post = new HttpPost(url.toString());
                post.setEntity(postFile != null ? new Counting(new FileEntity(postFile, ContentType.APPLICATION_OCTET_STREAM))
                        : new UrlEncodedFormEntity(parameters, "UTF-8"));
                request = post;
            } else {
                request = new HttpGet(url.toString());
            }
            for (Map.Entry<String, String> h : headers.entrySet()) {
                request.setHeader(h.getKey(), h.getValue());
            }
            try (CloseableHttpResponse response = client.execute(request)) {
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                statusCodeString = response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
                statusCode = response.getStatusLine().getStatusCode();
                return body;
            }
        } catch (IOException | RuntimeException e) {
            statusCodeString = e.toString();
            return null;
        }
    }

    /**
     * @return the status of the last fetch, -1 if it got no response
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return e.g. "404 Not Found", or the error of a failed exchange
     */
    public String getStatusCodeString() {
        return statusCodeString;
    }

    /**
     * @return the values of the header (any case) in the responses of the last fetch, or null;
     *         a challenge answered during the fetch stays readable (WWW-Authenticate)
     */
    public List getResponseHeader(String name) {
        return responseHeaders.get(name.toLowerCase());
    }

    /**
     * @return percentage of the posted file sent so far
     */
    public int getProgress() {
        long length = postFile == null ? 0 : postFile.length();
        return length <= 0 ? 0 : (int) Math.min(100, sent * 100 / length);
    }

    /** The credentials for a proxy's challenge, or null without a user. */
    static Credentials proxyCredentials(boolean ntlm, String user, String password, String workstation, String domain) {
        if (user == null || user.isEmpty()) {
            return null;
        }
        return ntlm ? new NTCredentials(user, password, workstation, domain) : new UsernamePasswordCredentials(user, password);
    }

    /** The scope of credentials for the server of the URL. */
    static AuthScope scopeOf(URL url) {
        return new AuthScope(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    }

    /** The response's headers: lower-cased name → values. */
    static Map<String, List<String>> headersOf(HttpResponse response) {
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        for (Header h : response.getAllHeaders()) {
            String key = h.getName().toLowerCase();
            if (!headers.containsKey(key)) {
                headers.put(key, new ArrayList<String>());
            }
            headers.get(key).add(h.getValue());
        }
        return headers;
    }

    /** Records the headers of every response, those of auth challenges included. */
    private class Recorder extends HttpRequestExecutor {
        @Override
        public HttpResponse execute(HttpRequest request, HttpClientConnection conn, HttpContext context)
                throws IOException, HttpException {
            HttpResponse response = super.execute(request, conn, context);
            responseHeaders.putAll(headersOf(response));
            return response;
        }
    }

    /** Counts the bytes of the body sent. */
    private class Counting extends HttpEntityWrapper {
        Counting(HttpEntity entity) {
            super(entity);
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            sent = 0;
            super.writeTo(new FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    sent += len;
                }

                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                    sent++;
                }
            });
        }
    }
}
