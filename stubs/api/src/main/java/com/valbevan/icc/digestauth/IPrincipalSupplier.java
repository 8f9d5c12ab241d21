/* Stand-in for the digest library's principal lookup (com.valbevan.icc.digestauth). */
package com.valbevan.icc.digestauth;

/**
 * Looks up the principal of a user name; null denies the user.
 */
public interface IPrincipalSupplier
{
    IPrincipal getPrincipal(String username);
}
