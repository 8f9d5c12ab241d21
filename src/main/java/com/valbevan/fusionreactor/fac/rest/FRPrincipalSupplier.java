package com.valbevan.fusionreactor.fac.rest;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.icc.digestauth.IPrincipal;
import com.valbevan.icc.digestauth.IPrincipalSupplier;

/**
 * Supplies the configured REST principal.
 *
 */
public class FRPrincipalSupplier implements IPrincipalSupplier
{

        /**
         * Returning null denies the user; username must be non-null because equals is called on
         * it.
         */
        public IPrincipal getPrincipal(String username)
        {
                // Falls back to restuser when no user name is configured.
                String expectedUsername = FusionReactor.configuration.getStringValue("rest.username", "restuser");
                String password = FusionReactor.configuration.getEncodedValue("rest.password");
                //no principal unless a password is configured and the user name matches
                if (password!=null&&!password.isEmpty()&&username.equals(expectedUsername))return new FRPrincipal(username,password);
                else return null;
        }

}
