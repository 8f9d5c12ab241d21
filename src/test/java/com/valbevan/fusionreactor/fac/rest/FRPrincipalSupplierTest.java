/*
 * Checks that the REST principal supplier answers only for the configured REST user, and only once
 * a password is stored. The password is kept DES-encrypted under rest.password.
 */
package com.valbevan.fusionreactor.fac.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valbevan.fusionreactor.config.osgi.TestConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The REST principal: the configured user with the password FRSettings stores (DES), none without one.
 */
public class FRPrincipalSupplierTest {

    /**
     * Clears the configuration static so it does not carry over into other test classes.
     */
    @After
    public void clear() {
        FusionReactor.configuration = null;
    }

    @Test
    public void principalOnlyForTheUserWithAStoredPassword() throws Exception {
        FusionReactor.configuration = TestConfiguration.start(Files.createTempDirectory("fr-home").toFile());
        FRPrincipalSupplier supplier = new FRPrincipalSupplier();
        // There is no rest.password yet, so even the REST user gets no principal.
        assertNull("no password set", supplier.getPrincipal("restuser"));

        // Stored encrypted, the same way the settings page stores it.
        FusionReactor.configuration.setValue("rest.password", Des.enc("restpw"));
        assertEquals("restpw", ((FRPrincipal) supplier.getPrincipal("restuser")).getPassword());
        // Any other user name gets no principal, even while a password is set.
        assertNull(supplier.getPrincipal("someone"));
    }
}
