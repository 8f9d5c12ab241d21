package com.valbevan.fusionreactor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * Starts the launcher's framework on a free port: the core bundle is active, the HTTP port answers.
 */
public class LauncherTest
{
    @Test
    public void startsCoreBundleAndHttp() throws Exception
    {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("org.osgi.service.http.port", String.valueOf(port));
        File home = Files.createTempDirectory("fr-home").toFile();
        Framework fw = Launcher.launch(new File(System.getProperty(Launcher.BUNDLES)), home, settings);
        try {
            Bundle core = null;
            for (Bundle b : fw.getBundleContext().getBundles()) {
                if ("core-bundle".equals(b.getSymbolicName())) {
                    core = b;
                }
            }
            assertNotNull(core);
            assertEquals(Bundle.ACTIVE, core.getState());
            assertEquals(home.getAbsolutePath(), fw.getBundleContext().getProperty(Launcher.HOME));
            assertTrue(status(port) > 0);
        }
        finally {
            Launcher.stop(fw);
            delete(home);
        }
    }

    private static void delete(File f)
    {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** The HTTP status of GET /, retried while Jetty starts. */
    private static int status(int port) throws Exception
    {
        for (int i = 0;; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
                c.setConnectTimeout(1000);
                c.setReadTimeout(10000);
                return c.getResponseCode();
            }
            catch (java.net.ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
