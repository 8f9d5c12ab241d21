/*
 * Copies a Response onto a wrapped response object through reflective calls, by method name and
 * exact parameter types. pushResponse is the main path: it sets the content type, status and each
 * header, then streams the body and closes the output stream. The other methods pass straight
 * through to the same-named target method, silently ignoring failures. getOutputStream is the
 * exception and surfaces failures as IOException.
 */
package com.valbevan.fusionreactor.http;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.SocketException;

public class HttpServletResponseProxy {

    /**
     * The wrapped response; every invoke call is directed at it.
     */
    private Object target;

    private HttpServletResponseProxy() {
    }

    public HttpServletResponseProxy(Object response) {
        target = response;
    }

    /**
     * Status and headers are set before any body byte is written, because the first flush of the
     * output stream commits them.
     */
    public void pushResponse(Response nanoResponse) {
        setContentType(nanoResponse.getMimeType());
        // Only the leading numeric token of the status text is used, e.g. "404 Not Found" gives
        // 404.
        setStatus(Integer.parseInt(nanoResponse.getStatus().split(" ")[0]));
        // setHeader is used rather than addHeader, so each name carries the one value held in the
        // Response's headers.
        for (Object o : nanoResponse.getHeaders().keySet()) {
            String name = (String) o;
            setHeader(name, nanoResponse.getHeaders().getProperty(name));
        }
        try {
            //write the response body
            OutputStream bos = getOutputStream();
            int j = 0;
            byte[] buff = new byte[1024];
            InputStream stream = nanoResponse.getData();
            // A Response without data still gets an empty body, so the stream is flushed and
            // closed in every case.
            if (stream == null)
                stream = new ByteArrayInputStream("".getBytes());
            while ((j = stream.read(buff)) > 0) {
                bos.write(buff, 0, j);
                bos.flush();
            }
            bos.flush();
            getOutputStream().flush();
            getOutputStream().close();
        } catch (SocketException | EOFException ignored) {
        } catch (IOException e) {
        }
    }

    public Object invoke(Object target, String methodName, Object[] args, Class[] signature) throws Throwable {
        Method method = target.getClass().getMethod(methodName, signature);
        return invoke(target, method, args);
    }

    public Object invoke(Object target, Method method, Object[] args) throws Throwable {
        if (!method.isAccessible()) {
            method.setAccessible(true);
        }
        return method.invoke(target, args);
    }

    public void addHeader(String name, String value) {
        try {
            invoke(target, "addHeader", new Object[]{name, value}, new Class[]{String.class, String.class});
        } catch (Throwable e) {}
    }

    public void flushBuffer() throws IOException {
        try {
            invoke(target, "flushBuffer", null, new Class[]{});
        } catch (Throwable e) {}
    }

    public void setHeader(String name, String value) {
        try {
            invoke(target, "setHeader", new Object[]{name, value}, new Class[]{String.class, String.class});
        } catch (Throwable e) {}
    }

    public OutputStream getOutputStream() throws IOException {
        try {
            return (OutputStream) invoke(target, "getOutputStream", null, new Class[]{});
        } catch (IOException ioe) {
            throw ioe;
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    public void setContentType(String mimeType) {
        try {
            invoke(target, "setContentType", new Object[]{mimeType}, new Class[]{String.class});
        } catch (Throwable e) {
        }
    }

    public void setStatus(int status) {
        try {
            // Integer.TYPE matches a primitive int parameter; Integer.class would not find
            // setStatus(int).
            invoke(target, "setStatus", new Object[]{Integer.valueOf(status)}, new Class[]{Integer.TYPE});
        } catch (Throwable e) {
        }
    }
}
