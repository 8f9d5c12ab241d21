/* Stand-in for the agent host's part that hands services to the core bundle: registers the host
   stand-ins of this package and starts the sampler driver. */
package com.valbevan.fusionreactor.hoststandin;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityManager;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkHost;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;
import com.valbevan.fusionreactor.plugin.api.IODLServerMeta;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.help.linked.ILinkedHelpProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the host stand-in services and starts the sampler driver; they go away when the bundle stops.
 */
public class HostActivator implements BundleActivator
{
    private Unlicensed licence;
    private Session session;
    private IdentityManager identities;
    private Samplers samplers;

    public void start(BundleContext context)
    {
        ILog log = new ConsoleLog();
        context.registerService(ILog.class, log, null);
        context.registerService(IFrameworkHost.class, new FrameworkHost(context), null);
        context.registerService(ILinkedHelpProvider.class, new LinkedHelp(), null);
        context.registerService(IServerLookup.class, new ServerLookup(), null);
        licence = new Unlicensed(context, log);
        context.registerService(new String[] { IODLicenseService.class.getName(), ILicense.class.getName(),
                ILicenseAccess.class.getName(), IODLServerMeta.class.getName() }, licence, null);
        session = new Session(context, log);
        context.registerService(ISessionProvider.class, session, null);
        identities = new IdentityManager(context);
        context.registerService(IFederatedIdentityManager.class, identities, null);
        samplers = new Samplers(context, log);
    }

    public void stop(BundleContext context)
    {
        licence.close();
        session.close();
        identities.close();
        samplers.close();
    }
}
