/* Stand-in for the digest library's view of an HTTP request (com.valbevan.icc.digestauth). */
package com.valbevan.icc.digestauth;

import java.net.InetAddress;
import java.util.Map;

/**
 * The parts of a request that digest authentication reads; the path carries no query.
 */
public interface IRequest
{
    String getPath();

    Map getHeaders();

    String getMethod();

    InetAddress getClientAddress();
}
