/* Stand-in for the agent's log-rotator plugin: offers the instance's log files to the rotation
   scheduler, deletes them once archived, and logs the plugin manager's plugins on each poll. */
package com.valbevan.fusionreactor.logrotatorstandin;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.ILogRotator;
import com.valbevan.fusionreactor.plugin.caps.ISchedulable;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;
import com.valbevan.fusionreactor.plugin.osgi.IPluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The log-rotator plugin: rotate() moves the files of the log folder into a new
 * <tt>rotation-&lt;millis&gt;</tt> folder beside it (not in it, where old log folders are looked for)
 * and offers them for archive and transmission (2|4).
 */
public class LogRotatorPlugin implements IPlugin, ILogRotator, ISchedulable {

    static final String ID = "fr-logrotator-plugin";

    private final BundleContext context;
    private IFusionLoggerService logger;

    LogRotatorPlugin(BundleContext context) {
        this.context = context;
    }

    public void init(IPluginPlatform platform) {
        logger = platform.getLogger();
        logger.log("reactor", Level.INFO, ID + ": initialised, log folder " + logFolder());
    }

    private File logFolder() {
        return logger.getLogfile("reactor").getParentFile();
    }

    public List rotate() {
        File transit = new File(logFolder().getParentFile(), "rotation-" + System.currentTimeMillis());
        File[] files = logFolder().listFiles();
        transit.mkdirs();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].renameTo(new File(transit, files[i].getName()));
            }
        }
        transit.delete(); // only when nothing was moved
        return rotate(transit);
    }

    public List rotate(File folder) {
        List<LogDisposal> disposals = new ArrayList<LogDisposal>();
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                disposals.add(new LogDisposal((short) 6, files[i], ID));
            }
        }
        return disposals;
    }

    /**
     * Deletes the rotated files when allowed, and their folder once it is empty.
     */
    public void rotationComplete(List disposals, boolean canDelete) {
        for (int i = 0; canDelete && i < disposals.size(); i++) {
            File file = ((LogDisposal) disposals.get(i)).getFile();
            file.delete();
            if (!file.getParentFile().equals(logFolder())) {
                file.getParentFile().delete();
            }
        }
    }

    public long getPollIntervalMilliseconds() {
        return 10000;
    }

    public int getScheduleStrategy() {
        return 0;
    }

    /**
     * Logs the plugins the manager holds (bundle symbolic name = id, plugin class).
     */
    public boolean poll(long serial) {
        StringBuilder plugins = new StringBuilder();
        ServiceReference ref = context.getServiceReference(IPluginManager.class.getName());
        IPluginManager manager = ref == null ? null : (IPluginManager) context.getService(ref);
        if (manager != null) {
            for (IPluginContainer pc : manager.allPlugins()) {
                plugins.append(' ').append(pc.getBundle().getSymbolicName()).append('=').append(pc.getPlugin().getClass().getName());
            }
            context.ungetService(ref);
        }
        logger.log("reactor", Level.INFO, ID + ": poll " + serial + ", plugins:" + plugins);
        return true;
    }
}
