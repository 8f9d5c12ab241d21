/*
 * Checks the log rotation scheduler. Each test starts the archiver through LogsHome on a temporary
 * home and always shuts the scheduler down in finally. The first test turns off the new logging
 * system and expects rotations to be skipped while the lock file stays. The second supplies a
 * plugin, through proxied OSGi services, whose every call fails, and expects the task to keep
 * running. The third makes today's archive folder impossible to create and expects zipAllDisposals
 * to throw.
 */
package com.valbevan.fusionreactor.fac.scheduler;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.archiver.LogsHome;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.caps.ILogRotator;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;
import com.valbevan.fusionreactor.plugin.osgi.IPluginManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The rotation scheduler: with the old logging system no task runs and rotations are skipped; a failed
 * rotation neither stops the task nor passes for an archived one.
 */
public class SchedulerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withTheOldLoggingSystemRotationsAreSkippedAndTheLockFileStays() throws Exception {
        // A value of "false" for loggers.new selects the old logging system.
        LogsHome.start(folder.getRoot(), "loggers.new", "false");
        // The scheduler works in its own folder.
        Scheduler.instance().startup(folder.newFolder("scheduler"));
        try {
            Scheduler.instance().rotateNow();
            Scheduler.instance().rotateOldFolders(Collections.singletonList(folder.newFolder("old")));
            // The lock file under conf is still there after the skipped rotations.
            assertTrue(new File(folder.getRoot(), "conf/fr-run.lck").exists());
        } finally {
            // Shut down in finally so the scheduler does not outlive a failing test.
            Scheduler.instance().shutdown();
        }
    }

    @Test
    public void theTaskRotatesAgainAfterAPluginsRotationFailed() throws Exception {
        LogsHome.start(folder.getRoot());
        final AtomicInteger rotations = new AtomicInteger();
        // Counts every call on the plugin, whatever the method, and fails each one, so no rotation
        // of this plugin can succeed.
        final Object plugin = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IPlugin.class, ILogRotator.class },
                (p, m, a) -> {
                    rotations.incrementAndGet();
                    throw new IllegalStateException("rotation failed");
                });
        // The container answers any method with the plugin.
        final Object container = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IPluginContainer.class },
                (p, m, a) -> plugin);
        // The manager answers any method with a one-element array holding the container.
        final Object manager = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IPluginManager.class },
                (p, m, a) -> new IPluginContainer[] { (IPluginContainer) container });
        // getServiceReference gets a dummy reference and getService gets the manager, so a service
        // lookup through this context ends at the failing plugin; any other method returns null.
        FusionReactor.bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BundleContext.class },
                (p, m, a) -> m.getName().equals("getServiceReference") ? Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] { ServiceReference.class }, (r, n, b) -> null) : m.getName().equals("getService") ? manager : null);
        Scheduler.instance().startup(folder.newFolder("scheduler"));
        try {
            // Up to 100 tries, 100 ms apart (about 10 seconds), stopping as soon as two calls have
            // reached the plugin.
            for (int i = 0; i < 100 && rotations.get() < 2; i++) {
                Scheduler.instance().rotateNow();
                Thread.sleep(100);
            }
            // A second call after the first one failed shows that the task kept running.
            assertTrue(rotations.get() >= 2);
            // The failure must not leave the task marked as broken.
            assertTrue(Scheduler.instance().isTaskOk());
        } finally {
            Scheduler.instance().shutdown();
        }
    }

    @Test
    public void aRotationWhoseArchiveCannotBeStoredFails() throws Exception {
        LogsHome.start(folder.getRoot());
        File log = folder.newFile("reactor.log");
        // a file stands where today's archive folder goes
        assertTrue(new File(Archiver.instance().getArchiveSystemFolder(), new SimpleDateFormat("yyyyMMdd").format(new Date())).createNewFile());
        // Disposals are keyed by plugin name, each with a list of the files to archive.
        Hashtable<Object, Object> disposals = new Hashtable<Object, Object>();
        disposals.put("plugin", Collections.singletonList(new ILogRotator.LogDisposal((short) 2, log, "plugin")));
        try {
            // Storing the archive fails, so this call has to throw instead of reporting a rotation
            // with nothing archived.
            SchedulerTask.zipAllDisposals(folder.newFolder("scheduler"), new Date(), disposals, false, (short) 2);
            fail("the failure passed for a rotation with nothing to archive");
        } catch (SchedulerException expected) {
            // the rotation fails, so the plugins keep their files
        }
    }
}
