/*
 * Stand-in for the netty servlet bridge's HttpServletRequestImpl (outside code no registry serves): a
 * servlet-style view of a netty FullHttpRequest with the members the product calls, most of them by
 * name through reflection (HttpServletRequestProxy). There is no channel, so there is no remote address.
 */
package net.javaforge.netty.servlet.bridge.impl;

import io.netty.buffer.ByteBufInputStream;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Servlet request over a netty FullHttpRequest.
 */
public class HttpServletRequestImpl {

    private final FullHttpRequest request;
    private final QueryStringDecoder uri;
    private Charset charset = StandardCharsets.UTF_8;

    /** The chain is not kept: nothing reads it back. */
    public HttpServletRequestImpl(FullHttpRequest request, FilterChainImpl chain) {
        this.request = request;
        this.uri = new QueryStringDecoder(request.uri());
    }

    public FullHttpRequest getOriginalRequest() {
        return request;
    }

    public String getMethod() {
        return request.method().name();
    }

    /** The path without the query, as sent. */
    public String getRequestURI() {
        return uri.rawPath();
    }

    /** The query as sent, null without one. */
    public String getQueryString() {
        String query = uri.rawQuery();
        return query.isEmpty() ? null : query;
    }

    public StringBuffer getRequestURL() {
        String host = request.headers().get(HttpHeaderNames.HOST);
        return new StringBuffer("http://").append(host == null ? "localhost" : host).append(getRequestURI());
    }

    public String getHeader(String name) {
        return request.headers().get(name);
    }

    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(request.headers().names());
    }

    public String getContentType() {
        return getHeader(HttpHeaderNames.CONTENT_TYPE.toString());
    }

    /** The body; reading it leaves the original request's content in place. */
    public InputStream getInputStream() {
        return new ByteBufInputStream(request.content().duplicate());
    }

    /** No attributes are set on a bridged request. */
    public Object getAttribute(String name) {
        return null;
    }

    /** No channel: null, which callers read as the local host. */
    public String getRemoteAddr() {
        return null;
    }

    public void setCharacterEncoding(String encoding) {
        charset = Charset.forName(encoding);
    }

    public String getParameter(String name) {
        String[] values = getParameterMap().get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    /** Query parameters, then those of an url-encoded body. */
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> map = new LinkedHashMap<String, String[]>();
        add(map, new QueryStringDecoder(request.uri(), charset).parameters());
        String type = getContentType();
        if (type != null && type.toLowerCase().startsWith(HttpHeaderValues.APPLICATION_X_WWW_FORM_URLENCODED.toString())) {
            add(map, new QueryStringDecoder(request.content().toString(charset), charset, false).parameters());
        }
        return map;
    }

    private static void add(Map<String, String[]> map, Map<String, List<String>> params) {
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            String[] old = map.get(e.getKey());
            int n = old == null ? 0 : old.length;
            String[] values = new String[n + e.getValue().size()];
            for (int i = 0; i < n; i++) {
                values[i] = old[i];
            }
            for (String v : e.getValue()) {
                values[n++] = v;
            }
            map.put(e.getKey(), values);
        }
    }
}
