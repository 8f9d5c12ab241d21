/*
 * Checks the sampler that ProbiCallbackRegistrationImpl registers: a proxy BundleContext captures
 * it from the second argument of the call the constructor makes, and isTime is probed at several
 * times against a 1000 ms period.
 */
package com.valbevan.fusionreactor.core.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.probi.ISampler;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The sampler that a FRAPI callback registers is due once per period.
 */
public class ProbiCallbackRegistrationImplTest
{
    @Test
    public void samplerIsDueOncePerPeriod()
    {
        final ISampler[] sampler = new ISampler[1];
        BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class }, (proxy, method, args) -> {
                    // Each call on the proxy takes args[1] as the sampler and returns null.
                    sampler[0] = (ISampler) args[1];
                    return null;
                });
        new ProbiCallbackRegistrationImpl(store -> store.post("/example", 1), 1000, context);
        // 5000 is due; 5500 and 6500 fall within a period of the last due time and are not; 6000
        // is exactly one period later; 7200 is 1200 ms after 6000.
        assertTrue(sampler[0].isTime(5000));
        assertFalse(sampler[0].isTime(5500));
        assertTrue(sampler[0].isTime(6000));
        assertFalse(sampler[0].isTime(6500));
        assertTrue(sampler[0].isTime(7200));
    }
}
