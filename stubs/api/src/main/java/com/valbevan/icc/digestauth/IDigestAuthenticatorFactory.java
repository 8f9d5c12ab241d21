/* Stand-in for the digest library's authenticator factory service (com.valbevan.icc.digestauth). */
package com.valbevan.icc.digestauth;

/**
 * Creates authenticators for a realm; the secret signs the nonces.
 */
public interface IDigestAuthenticatorFactory
{
    IDigestAuthenticator getDigestAuthenticator(IPrincipalSupplier principals, String realm, String secret);
}
