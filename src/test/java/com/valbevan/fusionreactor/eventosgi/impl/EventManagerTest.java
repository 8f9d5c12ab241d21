package com.valbevan.fusionreactor.eventosgi.impl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * A synchronous send whose reply topic cannot be subscribed fails with that reason.
 */
public class EventManagerTest
{
    @Test
    public void wildcardReplyTopicIsRefusedAsSuch()
    {
        EventManager events = new EventManager(proxy(BundleContext.class));
        try {
            events.sendOsgiEventSync(null, "example/*", 10);
            fail();
        }
        catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("wildcard"));
        }
    }

    /** Answers null, except registerService: a registration doing nothing. */
    private static <T> T proxy(Class<T> type)
    {
        return type.cast(Proxy.newProxyInstance(EventManagerTest.class.getClassLoader(), new Class<?>[] { type },
                (p, m, a) -> m.getName().equals("registerService") ? proxy(ServiceRegistration.class) : null));
    }
}
