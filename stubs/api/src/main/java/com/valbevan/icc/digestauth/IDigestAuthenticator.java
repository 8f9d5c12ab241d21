/* Stand-in for the digest library's server-side HTTP Digest authenticator
   (com.valbevan.icc.digestauth). */
package com.valbevan.icc.digestauth;

/**
 * Checks the Digest credentials of a request, or gives the challenge to answer.
 */
public interface IDigestAuthenticator
{
    IResponse process(IRequest request);
}
