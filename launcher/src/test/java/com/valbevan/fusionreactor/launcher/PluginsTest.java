/*
 * Launches one framework in a temporary home seeded with an old log folder. It then reaches the
 * core bundle's plugin manager service by reflection and checks the log-rotator plugin through it:
 * the plugin is found and polled, archives and removes that folder, and leaves and rejoins the
 * list with its bundle. Plugins and containers built here use classes loaded through the core
 * bundle, because the test's own copies of those interfaces are different types. The framework and
 * home are shared by all tests. The bundle test restarts the bundle in a finally block, so the
 * plugin is back for whatever test runs next.
 */
package com.valbevan.fusionreactor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valbevan.fusionreactor.launcher.LauncherTest.call;
import static com.valbevan.fusionreactor.launcher.LauncherTest.core;
import static com.valbevan.fusionreactor.launcher.LauncherTest.delete;
import static com.valbevan.fusionreactor.launcher.LauncherTest.freePort;
import static com.valbevan.fusionreactor.launcher.LauncherTest.launch;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The plugin manager with the log-rotator plugin bundle (fr-logrotator-plugin) of the launcher.
 */
public class PluginsTest
{
    /**
     * Serves as the plugin's id, its bundle's symbolic name and the prefix of its log lines.
     */
    private static final String ID = "fr-logrotator-plugin";
    private static Framework fw;
    private static File home;

    @BeforeClass
    public static void start() throws Exception
    {
        home = Files.createTempDirectory("fr-home").toFile();
        // An old log folder with one file, which the rotator is expected to archive into
        // archive/<day> and delete.
        File old = new File(home, "log/old1");
        old.mkdirs();
        Files.write(new File(old, "reactor.log").toPath(), "an old line\n".getBytes(StandardCharsets.UTF_8));
        fw = launch(home, freePort());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Launcher.stop(fw);
        delete(home);
    }

    /** Found, initialised, listed by id and symbolic name, polled on its schedule; the old log folder is archived and removed. */
    @Test
    public void pluginIsLoadedPolledAndCleansOldLogFolders() throws Exception
    {
        Object manager = manager();
        Object container = call(manager, "findById", ID);
        // findById answers null until the plugin is registered, so it is retried for up to about
        // 10 s.
        for (int i = 0; i < 100 && container == null; i++) {
            Thread.sleep(100);
            container = call(manager, "findById", ID);
        }
        assertNotNull(container);
        Object plugin = call(manager, "findByBundleSymbolicName", ID);
        // Both lookups must lead to the same plugin object.
        assertEquals(call(container, "getPlugin"), plugin);
        assertEquals(1, Array.getLength(call(manager, "allPlugins")));

        File reactorLog = new File(home, "log/reactor.log");
        // Waits up to 5 s for the initialisation line, then up to 20 s for the first poll's line,
        // which names each plugin as id=class name.
        assertTrue(waitForLog(reactorLog, ID + ": initialised", 5));
        assertTrue("no poll within 20 s", waitForLog(reactorLog, ID + ": poll 0, plugins: " + ID + "=" + plugin.getClass().getName(), 20));
        for (int i = 0; i < 100 && new File(home, "log/old1").exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse("old log folder left", new File(home, "log/old1").exists());
        String[] days = new File(home, "archive").list();
        // The old folder's archive makes exactly one day folder.
        assertTrue(days != null && days.length == 1);
    }

    /** Stopping the plugin's bundle takes it off the list; starting it again brings it back. */
    @Test
    public void stoppingTheBundleRemovesThePlugin() throws Exception
    {
        Bundle bundle = null;
        // Picks the bundle by symbolic name; if none matches, bundle stays null and stop() below
        // throws.
        for (Bundle b : fw.getBundleContext().getBundles()) {
            if (ID.equals(b.getSymbolicName())) {
                bundle = b;
            }
        }
        Object manager = manager();
        bundle.stop();
        try {
            // Checked at once, with no wait, so the plugin must leave the manager while
            // bundle.stop() runs.
            assertNull(call(manager, "findById", ID));
            assertEquals(0, Array.getLength(call(manager, "allPlugins")));
        }
        finally {
            // Restarted in finally so later tests still find the plugin.
            bundle.start();
        }
        assertNotNull(call(manager, "findByBundleSymbolicName", ID));
    }

    /** A plugin whose poll throws keeps that as its failure, and the other plugins are still polled. */
    @Test
    public void pollThatThrowsLeavesTheOtherPluginsPolled() throws Exception
    {
        Object manager = manager();
        AtomicInteger thrown = new AtomicInteger();
        AtomicInteger polled = new AtomicInteger();
        Object failing = container(thrown, true);
        Object counting = container(polled, false);
        // Both containers are started directly on the manager, outside any bundle.
        call(manager, "startPlugin", failing);
        call(manager, "startPlugin", counting);
        try {
            // Waits up to about 10 s for the failing plugin's first poll.
            for (int i = 0; i < 100 && thrown.get() == 0; i++) {
                Thread.sleep(100);
            }
            int before = polled.get();
            Thread.sleep(1000);
            // At a 100 ms interval, one second allows about ten polls; more than two shows the
            // counting plugin keeps running after the other's failure.
            assertTrue(before + " then " + polled.get(), polled.get() > before + 2);
            // getFailure keeps the exception the proxy threw from poll.
            assertEquals("example poll failure", ((Throwable) call(failing, "getFailure")).getMessage());
        }
        finally {
            // Both are stopped even when an assertion fails, so they do not stay on the manager.
            call(manager, "stopPlugin", failing);
            call(manager, "stopPlugin", counting);
        }
    }

    /** A container of the core bundle holding a plugin polled every 100 ms that counts its polls and throws or not. */
    private static Object container(AtomicInteger polls, boolean throwing) throws Exception
    {
        Bundle core = core(fw);
        Class<?>[] types = { core.loadClass("com.valbevan.fusionreactor.plugin.IPlugin"),
                core.loadClass("com.valbevan.fusionreactor.plugin.caps.ISchedulable") };
        // The proxy implements both interfaces through the core bundle's class loader: a 100 ms
        // interval, schedule strategy 0, a poll that counts and may throw; any other method
        // answers null.
        Object plugin = Proxy.newProxyInstance(types[0].getClassLoader(), types, (p, m, a) -> {
            switch (m.getName()) {
                case "getPollIntervalMilliseconds":
                    return 100L;
                case "getScheduleStrategy":
                    return 0;
                case "poll":
                    polls.incrementAndGet();
                    if (throwing) {
                        throw new IllegalStateException("example poll failure");
                    }
                    return true;
                default:
                    return null;
            }
        });
        // Passes the proxy as the first argument of the first public constructor, with the
        // remaining arguments null or false.
        return core.loadClass("com.valbevan.fusionreactor.plugin.impl.PluginContainer").getConstructors()[0]
                .newInstance(plugin, null, null, false, null);
    }

    private static Object manager() throws Exception
    {
        // Tries for about 10 s, 100 ms apart, before failing with an AssertionError.
        for (int i = 0; i < 100; i++) {
            // all references: the test's own copy of the interface is not the core bundle's
            ServiceReference<?>[] refs = fw.getBundleContext().getAllServiceReferences("com.valbevan.fusionreactor.plugin.osgi.IPluginManager", null);
            if (refs != null) {
                return fw.getBundleContext().getService(refs[0]);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no plugin manager");
    }

    private static boolean waitForLog(File log, String text, int seconds) throws Exception
    {
        // Rereads the whole file every 100 ms, seconds * 10 times, so 20 seconds means up to 200
        // reads.
        for (int i = 0; i < seconds * 10; i++) {
            if (log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
