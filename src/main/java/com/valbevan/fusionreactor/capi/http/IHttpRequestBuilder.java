package com.valbevan.fusionreactor.capi.http;

/**
 * Fluent builder of an {@link IHttpRequest}; every call returns the builder.
 */
public interface IHttpRequestBuilder {

    enum Auth {
        NONE, BASIC, DIGEST, NTLM
    }

    enum Method {
        GET, POST
    }

    /**
     * BASIC is sent with the first request; DIGEST and NTLM answer the server's challenge.
     */
    IHttpRequestBuilder enableAuth(Auth auth, String user, String password);

    /**
     * Uses the proxy of the fr.http.proxy* settings.
     */
    IHttpRequestBuilder enableProxy();

    IHttpRequestBuilder enableProxy(String host, int port, Auth auth, String user, String password, String workstation,
            String domain);

    /**
     * Accepts a compressed (gzip, deflate) response and inflates it.
     */
    IHttpRequestBuilder withCompression();

    IHttpRequestBuilder withContentType(String contentType);

    /**
     * The Content-Encoding of the entity, which the caller has already encoded.
     */
    IHttpRequestBuilder withEncoding(String encoding);

    IHttpRequestBuilder withEntity(byte[] entity);

    IHttpRequestBuilder withHeader(String name, String value);

    IHttpRequestBuilder withMethod(Method method);

    /**
     * Connect and read timeout in milliseconds.
     */
    IHttpRequestBuilder withTimeout(int millis);

    IHttpRequest build();
}
