package com.valbevan.fusionreactor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;
import java.util.stream.Stream;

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
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        home = Files.createTempDirectory("fr-config").toFile();
        fw = Launcher.launch(new File(System.getProperty(Launcher.BUNDLES)), home,
                Collections.singletonMap("org.osgi.service.http.port", String.valueOf(port)));
        base = "http://127.0.0.1:" + port;
        awaitLoginPage("/fusionreactor");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Launcher.stop(fw);
        try (Stream<Path> files = Files.walk(home.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    @Test
    public void theWebRootAnswersAndMovesWithoutARestart() throws Exception
    {
        assertTrue(redirect("/").endsWith("/fusionreactor/findex.htm"));

        ServiceReference<?> ref = fw.getBundleContext().getAllServiceReferences("com.valbevan.fusionreactor.config.osgi.IConfiguration", null)[0];
        Object configuration = fw.getBundleContext().getService(ref);
        configuration.getClass().getMethod("setValue", String.class, String.class).invoke(configuration, "j2ee.path", "/console");

        awaitLoginPage("/console");
        assertTrue(redirect("/").endsWith("/console/findex.htm"));
        assertTrue(redirect("/fusionreactor/reactor.htm?p=login").endsWith("/console/findex.htm"));
    }

    /** Waits (while the framework starts or the servlets move) until the login page answers at the root. */
    private static void awaitLoginPage(String root) throws Exception
    {
        for (int i = 0;; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + root + "/reactor.htm?p=login").openConnection();
                c.setInstanceFollowRedirects(false);
                if (c.getResponseCode() == 200) {
                    try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                        if (s.useDelimiter("\\A").next().contains("\"id\":\"login\"")) {
                            return;
                        }
                    }
                }
            }
            catch (java.io.IOException e) {
                // not listening yet
            }
            assertTrue("no login page at " + root, i < 100);
            Thread.sleep(200);
        }
    }

    private static String redirect(String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }
}
