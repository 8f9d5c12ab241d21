/* Stand-in for the agent host's start of its engines: registers the in-memory Transit and Metro
   stand-ins as the ITransit and IMetroService services, and the digest library's stand-in as the
   IDigestAuthenticatorFactory service. */
package com.valbevan.apm;

import com.valbevan.apm.metro.api.Metro;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.icc.digestauth.DigestAuthenticatorFactory;
import com.valbevan.icc.digestauth.IDigestAuthenticatorFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the stand-in bundle; the framework unregisters its services when it stops.
 */
public class StubsActivator implements BundleActivator {

    public void start(BundleContext context) {
        context.registerService(ITransit.class, AgentImplementationHook.getTransit(), null);
        context.registerService(IMetroService.class, Metro.instance(), null);
        context.registerService(IDigestAuthenticatorFactory.class, new DigestAuthenticatorFactory(), null);
    }

    public void stop(BundleContext context) {
    }
}
