/*
 * Tracks every registered IPluginService, takes the IPlugin from each, wraps it in a
 * PluginContainer with its own PluginPlatform, initialises it and, if it is ISchedulable,
 * schedules its poll on one shared Timer. The tracker callbacks feed register and deregister,
 * which add to and remove from loadedPlugins, and every lookup method scans that list. The plugins
 * map only serves to refuse a second plugin service from the same bundle. activate needs the two
 * log references bound first, because it logs and opens the tracker, and opening can call
 * addingService at once for services already registered.
 */
package com.valbevan.fusionreactor.plugin.impl;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.core.TimeService;
import com.valbevan.fusionreactor.osgi.fwh.BundleWrapper;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.ISchedulable;
import com.valbevan.fusionreactor.plugin.osgi.IBundleWrapper;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;
import com.valbevan.fusionreactor.plugin.osgi.IPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class PluginManagerComponentImpl
        implements IPluginManager, ServiceTrackerCustomizer {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService logger;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService log;

    /**
     * A daemon thread does not keep the JVM alive, and because one thread runs every plugin's poll
     * task, a slow poll delays all the others.
     */
    private Timer pollTimer = new Timer("FusionReactor - Plugin scheduled task thread", true);

    /**
     * Copy-on-write lets the lookups and getAll iterate without locking while tracker callbacks
     * add or remove containers.
     */
    private final List<IPluginContainer> loadedPlugins = new CopyOnWriteArrayList<IPluginContainer>();

    @SuppressWarnings("unchecked")
    protected void activate(ComponentContext context) {
        bundleContext = context.getBundleContext();
        log.log(LogService.LOG_INFO, "Starting OSGi Plugin Manager");
        tracker = new ServiceTracker(bundleContext, IPluginService.class.getName(), this);

        // Cleared before opening, so a reactivated component starts with no bundle entries from an
        // earlier run.
        plugins.clear();
        // With true the tracker reports all IPluginService registrations, even ones whose class is
        // not the one visible to this bundle.
        tracker.open(true);
    }

    protected void deactivate(ComponentContext context) {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        log.log(LogService.LOG_INFO, "Stopping OSGi Plugin Manager");
        // Closing the tracker calls removedService for each tracked service, so every plugin is
        // stopped and deregistered here.
        tracker.close();
        plugins.clear();
    }

    /**
     * Maps each plugin to the bundle that supplied it; it is only touched inside the synchronized
     * tracker callbacks and activate/deactivate.
     */
    private Map<IPlugin, Bundle> plugins = new HashMap<IPlugin, Bundle>();
    private BundleContext bundleContext;
    private ServiceTracker tracker;

    /**
     * Returning null tells the tracker to ignore this reference, so removedService is never called
     * for it; the returned plugin is the object later handed to removedService.
     */
    public synchronized Object addingService(ServiceReference reference) {

        if (plugins.containsValue(reference.getBundle())) {
            log.log(LogService.LOG_ERROR, "The bundle '" + reference.getBundle()
                    + "' is providing more than one plugin service.  This is not allowed.  The second and subsequent registrations are being ignored.");
            return null;
        }

        IPluginService pluginService = (IPluginService) bundleContext.getService(reference);
        IPlugin plugin = pluginService.getPlugin();
        log.log(LogService.LOG_DEBUG, "New plugin: " + reference.getBundle().getSymbolicName());
        plugins.put(plugin, reference.getBundle());

        IBundleWrapper br = new BundleWrapper(reference.getBundle(), -1, plugin.getClass().getName(),
                reference.getBundle().getLocation());
        // register keys containers by the bundle's symbolic name, so a second bundle with the same
        // symbolic name gets the existing container back.
        register(plugin, plugin.getClass().getClassLoader(), reference.getBundle().getLocation(), br);

        return plugin;
    }

    public synchronized void modifiedService(ServiceReference reference, Object plugin) {
    }

    public synchronized void removedService(ServiceReference reference, Object plugin) {
        // Only IPlugin objects reach here, because addingService returns the plugin or nothing.
        if (plugin instanceof IPlugin) {
            plugins.remove(plugin);
            deregister((IPlugin) plugin, reference.getBundle().getSymbolicName());
            // Releases the reference count taken by getService in addingService.
            bundleContext.ungetService(reference);
        }
    }

    /**
     * Returns the plugin from the first container whose bundle symbolic name matches, or null.
     */
    public IPlugin findByBundleSymbolicName(String bundle) {
        for (IPluginContainer loadedPlugin : loadedPlugins) {
            if (loadedPlugin.getBundle().getSymbolicName().equals(bundle)) {
                return loadedPlugin.getPlugin();
            }
        }
        return null;
    }

    public IPluginContainer getContainerFor(IPlugin plugin) {
        for (IPluginContainer pc : loadedPlugins) {
            // Identity comparison, so only the exact plugin instance matches.
            if (pc.getPlugin() == plugin) {
                return pc;
            }
        }
        return null;
    }

    /** Deregister a Plugin from the registry.
     *
     * @param p The Plugin to remove from the registry
     * @param bundleName The symbolic name of the bundle providing the Plugin
     */
    public void deregister(IPlugin p, String bundleName) {
        // stopPlugin ignores null and removing null from the list does nothing, so an unknown
        // bundle name leaves everything unchanged.
        stopPlugin(findById(bundleName));
        loadedPlugins.remove(findById(bundleName));
    }

    public IPluginContainer register(IPlugin p, ClassLoader loader, String sourceFile, IBundleWrapper w) {
        //check if already loaded
        IPluginContainer found = findById(w.getSymbolicName());
        // An already loaded container is returned as is, and the new plugin is neither initialised
        // nor started.
        if (found != null) {
            return found;
        }

        try {
            IPluginContainer pc = new PluginContainer(p, loader, sourceFile, false, w);
            IPluginPlatform platform = new PluginPlatform(pc, logger);
            // If init throws, the error is logged, nothing is added to loadedPlugins and null is
            // returned.
            p.init(platform);
            pc.setPlatform(platform);
            // startPlugin records its own errors as the container's failure, so a plugin whose
            // scheduling fails is still added.
            startPlugin(pc);
            loadedPlugins.add(pc);
            return pc;
        } catch (Exception e) {
            logger.log("osgi", Level.SEVERE, "Error during plugin initialization: " + w.getSymbolicName(), e);
        }
        return null;
    }

    /** Gets all registered Plugins of a given type, sorted by bundle name.
     *
     * @param clazz The class of Plugin to return
     *
     * @return An array of Plugins
     */
    public IPlugin[] getAll(Class clazz) {
        List<IPlugin> pluginsList = new ArrayList<IPlugin>();

        // Sorting a copy leaves the shared list in load order; for bundles "b.x" and "a.y", "a.y"
        // comes first.
        List<IPluginContainer> plugins = new ArrayList<IPluginContainer>(loadedPlugins);

        Collections.sort(plugins, new Comparator<IPluginContainer>() {
            public int compare(IPluginContainer o1, IPluginContainer o2) {
                return o1.getBundle().getSymbolicName().compareTo(o2.getBundle().getSymbolicName());
            }
        });

        for (IPluginContainer plugin : plugins) {
            // check the interface
            if (clazz.isAssignableFrom(plugin.getPlugin().getClass())) {
                pluginsList.add(plugin.getPlugin());
            }
        }
        return pluginsList.toArray(new IPlugin[pluginsList.size()]);
    }

    /** Start (or re-start) a Plugin and get it running.
     *
     * @param pc A plugin Container holding the Plugin to run
     */
    public void startPlugin(IPluginContainer pc) {
        try {
            debug("Starting: " + pc.getPlugin());
            // Clearing the earlier failure lets a restart begin without the last error.
            pc.setFailure(null);

            // schedule poll task, if implemented
            if (pc.getPlugin() instanceof ISchedulable) {
                ISchedulable plugin = (ISchedulable) pc.getPlugin();
                long interval = plugin.getPollIntervalMilliseconds();
                PollTimerTask task = new PollTimerTask(pc);
                pc.setPollTimerTask(task);
                // The first run is at the date TimeService gives; after that the task repeats
                // every interval milliseconds.
                Date next = TimeService.getTimeOfNextInvocation(interval, 5000L);

                // strategy 0 is fixed rate, anything else fixed delay
                if (plugin.getScheduleStrategy() == 0) {
                    // Fixed rate runs late executions in quick succession to catch up, while fixed
                    // delay times each run from the end of the previous one; a non-positive
                    // interval or an already scheduled task throws, and that is stored as the
                    // failure.
                    pollTimer.scheduleAtFixedRate(pc.getPollTimerTask(), next, interval);
                } else {
                    pollTimer.schedule(pc.getPollTimerTask(), next, interval);
                }
            }

            debug("   ->  ok.");
        } catch (Exception e) {
            debug("   -> Failed: " + e.getClass().getName() + ", " + e.getMessage());
            pc.setFailure(e);
        }
    }

    /** Stop a Plugin running.
     *
     * @param pc A Plugin container holding the Plugin to stop
     */
    public void stopPlugin(IPluginContainer pc) {
        if (pc != null) {
            if (pc.getPollTimerTask() != null) {
                // Cancelling stops future runs but lets a run already in progress finish.
                pc.getPollTimerTask().cancel();
            }
            pc.zeroPollSerial();
        }
    }

    public IPluginContainer[] allPlugins() {
        // A snapshot array, so callers may iterate it while plugins come and go.
        return loadedPlugins.toArray(new IPluginContainer[loadedPlugins.size()]);
    }

    public IPlugin findByHashcode(int hashcode) {
        for (IPluginContainer pc : loadedPlugins) {
            // Returns the first match; distinct plugins can share a hash code.
            if (pc.getPlugin().hashCode() == hashcode) {
                return pc.getPlugin();
            }
        }
        return null;
    }

    public IPluginContainer findById(String id) {
        for (IPluginContainer loadedPlugin : loadedPlugins) {
            if (loadedPlugin.getBundle().getSymbolicName().equals(id)) {
                return loadedPlugin;
            }
        }
        return null;
    }

    public IPluginContainer findByClassName(String className) {
        for (IPluginContainer loadedPlugin : loadedPlugins) {
            if (loadedPlugin.getPlugin().getClass().getName().equals(className)) {
                return loadedPlugin;
            }
        }
        return null;
    }

    public final void log(String s) {
        logger.log("reactor", Level.INFO, "Plugin: " + s);
    }

    public final void debug(String s) {
        logger.log("reactor", Level.FINEST, "Plugin: " + s);
    }

    protected void bindLogger(IFusionLoggerService logger) {
        this.logger = logger;
    }

    protected void unbindLogger(IFusionLoggerService service) {
        // Clears the field only if the departing service is the one held, so a replacement bound
        // first is not wiped.
        if (this.logger == service) {
            this.logger = null;
        }
    }

    protected void bindLog(LogService log) {
        this.log = log;
    }

    protected void unbindLog(LogService service) {
        if (this.log == service) {
            this.log = null;
        }
    }

    /**
     * One task is created per start and held by its container, so stopPlugin can cancel it.
     */
    class PollTimerTask extends CheckableTimerTask {

        IPluginContainer pc;

        public PollTimerTask(IPluginContainer pc) {
            this.pc = pc;
        }

        public String toString() {
            return "Polled plugin: " + pc.getBundle().getSymbolicName();
        }

        /**
         * An exception from poll is kept as the plugin's failure: escaping run it would end the
         * Timer's thread, which stops every plugin's polls. poll receives the serial before this
         * run's increment. Returning false stops further polls.
         */
        public void run() {
            // Recorded before polling, so the time is kept even when poll throws.
            pc.setLastPoll();
            // Starts true so an exception from poll keeps the task scheduled.
            boolean cont = true;
            try {
                cont = ((ISchedulable) pc.getPlugin()).poll(pc.getPollSerial());
            } catch (Exception e) {
                pc.setFailure(e);
            }
            pc.incrementPollSerial();
            if (!cont) {
                cancel();
            }
        }
    }
}
