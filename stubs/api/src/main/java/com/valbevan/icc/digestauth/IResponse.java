/* Stand-in for the digest library's authentication result (com.valbevan.icc.digestauth). */
package com.valbevan.icc.digestauth;

import java.util.Map;

/**
 * Outcome of one authentication; on failure the headers hold the challenge to send with a 401.
 */
public interface IResponse
{
    boolean isAuthenticated();

    Map<String, String> getHeaders();
}
