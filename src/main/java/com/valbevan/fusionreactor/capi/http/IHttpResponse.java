package com.valbevan.fusionreactor.capi.http;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * The answer to an {@link IHttpRequest}; its headers stay readable after close.
 */
public interface IHttpResponse extends Closeable {

    int statusCode();

    /**
     * @return the values of the header, or null if the response has none
     */
    List<String> header(String name);

    /**
     * @return milliseconds from sending the request to reading the whole body
     */
    long duration();

    String entityToString() throws IOException;
}
