package com.valbevan.fusionreactor.fac.rest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A Rest Command encapsulates a single command of the REST interface.
 *
 * The content type can be set dynamically per command.
 *
 */
public abstract class RestCommand
{
    //additional headers for output
    private final Map additionalHeaders = new HashMap();
    /**
     * -1 until a non-null result has been processed.
     */
    private long contentLength = -1;
    private InputStream stream = null;

    public final Map getAdditionalHeaders()
    {
        return additionalHeaders;
    }

    public final void addAdditionalHeader(String key, String value)
    {
        additionalHeaders.put(key, value);
    }

    /**
     * Sets the mime type.
     */
    public final void setContentType(String content)
    {

        // Kept as an ordinary header, so addAdditionalHeader with the same key overwrites it, and
        // the reverse.
        additionalHeaders.put("Content-Type", content);
    }

    /**
     * Processes this command for a result.
     * Automatically updates the content length.
     */
    public final byte[] processInternal(Map headersIn, String pathComponents[], Map params, String method)
            throws RestException
    {
        // Content-Length is set only for a non-null result; a null result leaves any earlier value
        // in place.
        byte[] result = process(headersIn, pathComponents, params, method);
        if (result != null)
        {
            contentLength = result.length;
            additionalHeaders.put("Content-Length", String.valueOf(result.length));
        }
        return result;
    }

    /**
     * The core of a REST request implementation.
     *
     * @param httpHeaders List of headers sent by client.
     * @param arguments   List of tokens in path.
     * @param params      GET or POST data sent by client.
     * @param method      The request method.
     * @return Array of bytes representing the result
     */
    public abstract byte[] process(Map httpHeaders, String arguments[], Map params, String method)
            throws RestException;

    //a generic helper method for array-based searches
    public final static boolean contains(String[] array, String key)
    {
        // The array and its elements must be non-null; a null key simply never matches.
        for (int i = 0; i < array.length; i++)
        {
            if (array[i].equals(key))
            {
                return true;
            }
        }
        return false;
    }
}
