/* Stand-in for the digest library's principal (com.valbevan.icc.digestauth): a user and the
   password that Digest responses are checked against. */
package com.valbevan.icc.digestauth;

/**
 * A user known to a digest authenticator.
 */
public interface IPrincipal
{
    String getName();

    String getPassword();
}
