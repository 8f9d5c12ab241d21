/*
 * Wraps a request object and reaches its servlet-style methods (getRequestURL, getHeader,
 * getParameterMap and so on) by reflection, looked up by name and exact parameter types. The
 * wrapper implements IRequest without depending on the object's class at compile time. Each
 * accessor passes its arguments to the same-named method on the wrapped object and casts the
 * result. Most accessors turn any failure into a null return. getInputStream instead rethrows
 * failures as IOException. The query-parameter methods reuse getParameterMap, and getHeaders is
 * built from getHeaderNames and getHeader.
 */
package com.valbevan.fusionreactor.http;

import com.valbevan.fusionreactor.capi.filter.IRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class HttpServletRequestProxy implements IRequest {

    /**
     * The wrapped request, set only by the public constructor, and the object that every
     * reflective call below is made on.
     */
    private Object target;
    private HttpServletRequestProxy(){}

    public HttpServletRequestProxy(Object request) {
        target = request;
    }

    /**
     * getMethod finds only public methods, including inherited ones, and needs an exact
     * parameter-type match. A NoSuchMethodException reaches the caller as a Throwable, and each
     * accessor decides whether to swallow or rethrow it. A null args array is accepted for
     * no-argument methods.
     */
    public Object invoke(Object target, String methodName, Object[] args, Class[] signature) throws Throwable {
        Method method = target.getClass().getMethod(methodName, signature);
        return invoke(target, method, args);
    }

    public Object invoke(Object target, Method method, Object[] args) throws Throwable {
        // A public method declared on a non-public implementation class can fail with
        // IllegalAccessException when invoked reflectively, so access checks are switched off
        // first.
        if (!method.isAccessible()) {
            method.setAccessible(true);
        }
        // Any exception thrown by the target method arrives wrapped in an
        // InvocationTargetException rather than as itself.
        return method.invoke(target, args);
    }

    /**
     * Reconstructs the URL the client used to make the request, followed by '?' and the query string.
     */
    public String recreateUrl(){
        try {
            // The '?' is added only before a query string. Any reflective failure prints the
            // stack trace and returns null.
            StringBuffer lhs = (StringBuffer) invoke(target, "getRequestURL", null, new Class[]{});
            String rhs = (String) invoke(target, "getQueryString", null, new Class[]{});
            return rhs == null ? lhs.toString() : lhs.append('?').append(rhs).toString();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
    }

    /**
     * Construct a URL as it would visible in the browser (for use with the Cloud Tunnel), i.e. without the host or
     * port.
     */
    public String recreateUrlForCloudTunnel() {
        try {
            StringBuilder sb = new StringBuilder();
            String query = (String) invoke(target, "getQueryString", null, new Class[]{});
            // Host and port are left out because getRequestURI is used: a URI of /app/x with query
            // a=1 gives /app/x?a=1.
            sb.append((String) invoke(target, "getRequestURI", null, new Class[]{}))
            .append(query == null ? "" : "?" + query);
            return sb.toString();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the same object given to the constructor, for callers that need the native request.
     */
    public Object unwrap(){
        return target;
    }

    @Override
    public Object getAttribute(String name) {
        try {
            return invoke(target, "getAttribute", new Object[]{name}, new Class[] {String.class});
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getContentType() {
        try {
            return (String) invoke(target, "getContentType", null, new Class[]{});
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Unlike the other accessors, failures here are not turned into null. Non-IO failures are
        // rethrown as IOException carrying only their message.
        try {
            return (InputStream) invoke(target, "getInputStream", null, new Class[]{});
        } catch (IOException ioe) {
            throw ioe;
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    @Override
    public String getParameter(String name) {
        try {
            return (String) invoke(target, "getParameter", new Object[]{name}, new Class[]{String.class});
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getHeader(String name) {
        try {
            return (String) invoke(target, "getHeader", new Object[]{name}, new Class[]{String.class});
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public Enumeration getHeaderNames() {
        try {
            return (Enumeration) invoke(target, "getHeaderNames", null, new Class[]{});
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getMethod() {
        try {
            return (String) invoke(target, "getMethod", null, new Class[]{});
        } catch (Throwable t) {
            return null;
        }

    }

    @Override
    public Map getParameterMap() {
        try {
            return (Map) invoke(target, "getParameterMap", null, new Class[]{});
        } catch (Throwable t) {
            return null;
        }
    }


    @Override
    public String getRemoteAddr() {
        try {
            return (String) invoke(target, "getRemoteAddr", null, new Class[]{});
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String getRequestURI() {
        try {
            return (String) invoke(target, "getRequestURI", null, new Class[]{});
        } catch (Throwable t) {
            return null;
        }
    }

    private Class[] classArgs(Object[] args) {
        Class[] classArguments = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            classArguments[i] = args[i].getClass();
        }
        return classArguments;
    }

    @Override
    public void setCharacterEncoding(String encoding) {
        try {
            // A missing method or a failure inside it is silently ignored.
            invoke(target, "setCharacterEncoding", new Object[]{encoding}, new Class[]{String.class});
        } catch (Throwable t) {

        }

    }

    @Override
    public String[] getQueryParam(String value) {
        // Gives every value recorded for the name in the parameter map, or null when the name is
        // absent.
        final Map<String, String[]> queryParams = getQueryParams();
        return queryParams.get(value);
    }

    @Override
    public Map<String, String> getHeaders() {
        final Map<String, String> map = new HashMap<String, String>();
        // Only the single value that getHeader returns is kept for each name, so further values of
        // a repeated header are not in the map.
        final Enumeration headerNames = getHeaderNames();
        while (headerNames.hasMoreElements()) {
            final Object key = headerNames.nextElement();
            map.put((String) key,getHeader((String)key));
        }
        return map;
    }

    @Override
    public InetAddress getRemoteAddress() {
        try {
            // A literal IP string is parsed without a DNS lookup. A name that cannot be resolved
            // gives null.
            return InetAddress.getByName(getRemoteAddr());
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public String getPathParam(final String value) {
        return null;
    }

    @Override
    public Map<String, String[]> getQueryParams() {
        // Whatever the wrapped object's getParameterMap holds is passed through unchanged.
        return getParameterMap();
    }
}
