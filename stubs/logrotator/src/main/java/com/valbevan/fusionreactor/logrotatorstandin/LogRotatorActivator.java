/* Stand-in for the agent's log-rotator plugin bundle (fr-logrotator-plugin): hands its plugin to the
   core bundle's plugin manager as an IPluginService. */
package com.valbevan.fusionreactor.logrotatorstandin;

import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the log-rotator plugin; stopping the bundle withdraws it.
 */
public class LogRotatorActivator implements BundleActivator, IPluginService {

    private LogRotatorPlugin plugin;

    public void start(BundleContext context) {
        plugin = new LogRotatorPlugin(context);
        context.registerService(IPluginService.class.getName(), this, null);
    }

    public void stop(BundleContext context) {
        plugin = null;
    }

    public IPlugin getPlugin() {
        return plugin;
    }
}
