/*
 * Starts one framework on a free port with a fresh temporary home and logs in under the default
 * web root. The single test then changes the root through the configuration service and checks
 * that the redirects follow it. The framework and home are shared by the class and removed once it
 * has run.
 */
package com.valbevan.fusionreactor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valbevan.fusionreactor.launcher.LauncherTest.delete;
import static com.valbevan.fusionreactor.launcher.LauncherTest.freePort;
import static com.valbevan.fusionreactor.launcher.LauncherTest.launch;
import static com.valbevan.fusionreactor.launcher.LauncherTest.login;
import static com.valbevan.fusionreactor.launcher.LauncherTest.read;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The configured web root over HTTP, and its change without a restart.
 */
public class ConfigTest
{
    private static Framework fw;
    private static File home;
    private static String base;

    @BeforeClass
    public static void start() throws Exception
    {
        int port = freePort();
        home = Files.createTempDirectory("fr-config").toFile();
        fw = launch(home, port);
        base = "http://127.0.0.1:" + port;
        login(base + "/fusionreactor");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Launcher.stop(fw);
        delete(home);
    }

    @Test
    public void theWebRootAnswersAndMovesWithoutARestart() throws Exception
    {
        assertTrue(redirect("/").endsWith("/fusionreactor/findex.htm"));
        // The root with a trailing slash answers 301 and its body refers to the index page by a
        // url= target.
        HttpURLConnection slash = (HttpURLConnection) new URL(base + "/fusionreactor/").openConnection();
        assertEquals(301, slash.getResponseCode());
        assertTrue(read(slash.getInputStream()).contains("url=/fusionreactor/findex.htm"));

        // The configuration interface is not on the test's class path, so the first registered
        // service is taken by name and setValue is called through reflection.
        ServiceReference<?> ref = fw.getBundleContext().getAllServiceReferences("com.valbevan.fusionreactor.config.osgi.IConfiguration", null)[0];
        Object configuration = fw.getBundleContext().getService(ref);
        configuration.getClass().getMethod("setValue", String.class, String.class).invoke(configuration, "j2ee.path", "/console");

        // Logs in again under the new root before its redirects are checked.
        login(base + "/console");
        assertTrue(redirect("/").endsWith("/console/findex.htm"));
        // Even a page under the old root now redirects to the new root's index.
        assertTrue(redirect("/fusionreactor/reactor.htm?p=login").endsWith("/console/findex.htm"));
    }

    private static String redirect(String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed so the 302 status and its Location header can be checked.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }
}
