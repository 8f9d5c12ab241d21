/*
 * Wraps one page response as a status string, a MIME type, a body stream, a header table and an
 * optional numeric status code. The constructors fill in defaults for whatever they are not given.
 * addHeader and setRealStatusCode return the same object so calls can be chained after
 * construction. toString can show the body without using it up.
 */
package com.valbevan.fusionreactor.http;

import com.valbevan.fusionreactor.plugin.ux.IPageResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Scanner;

public class Response implements IPageResponse {

    /**
     * Public and mutable: addHeader writes into this table and getHeaders returns this same
     * object, so every caller shares one set of headers.
     */
    public final Properties header = new Properties();
    private final InputStream data;
    private final String mimeType;
    private final String status;
    /**
     * Stays -1 until setRealStatusCode is called.
     */
    private int realStatusCode = -1;

    /**
     * Default constructor: response = 200 OK, data = empty, mime = 'text/plain'
     */
    public Response() {
        this.status = "200 OK";
        this.data = new ByteArrayInputStream("".getBytes());
        this.mimeType = "text/plain";
    }

    /**
     * Basic constructor.
     */
    public Response(String status) {
        this.status = status;
        this.data = new ByteArrayInputStream("".getBytes());
        this.mimeType = "text/plain";
    }

    /**
     * Basic constructor.
     */
    public Response(String status, String mimeType, InputStream data) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
    }

    /**
     * Convenience constructor that makes an InputStream out of given text.
     */
    public Response(String status, String mimeType, String txt) {
        this.status = status;
        this.mimeType = mimeType;
        // Null text becomes an empty body, so this constructor never stores a null stream; the
        // InputStream constructor stores whatever it is given.
        if (txt == null) {
            txt = "";
        }
        this.data = new ByteArrayInputStream(txt.getBytes());
    }

    /**
     * Adds given line to the header.
     */
    public Response addHeader(String name, String value) {
        // Properties keeps one value per name, so adding an existing name replaces the earlier
        // value.
        this.header.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        // A markable body is read and reset, so getData afterwards still yields it whole.
        return "Response{" + "mimeType='" + mimeType + '\'' + ", status='" + status + '\'' + ", data='" + streamToString(data)
                + '\'' + '}';
    }

    private static String streamToString(InputStream stream) {
        // Null or non-markable streams get a placeholder instead of being read, since reading them
        // could not be undone.
        if (stream == null || !stream.markSupported())
            return "<stream>";
        stream.mark(Integer.MAX_VALUE);
        // The "\A" delimiter makes the Scanner return all remaining input as a single token; an
        // empty body yields "Unknown".
        Scanner scanner = new Scanner(stream).useDelimiter("\\A");
        String str = scanner.hasNext() ? scanner.next() : "Unknown";
        try {
            // Rewinds to the mark; if reset fails, the error is ignored and the stream stays
            // consumed.
            stream.reset();
        } catch (java.io.IOException ignored) {
        }
        return str;
    }

    public InputStream getData() {
        return data;
    }

    @Override
    public Properties getHeaders() {
        return this.header;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getStatus() {
        return status;
    }

    public Response setRealStatusCode(int realStatusCode) {
        this.realStatusCode = realStatusCode;
        return this;
    }

    @Override
    public int getRealStatusCode() {
        return this.realStatusCode;
    }

}
