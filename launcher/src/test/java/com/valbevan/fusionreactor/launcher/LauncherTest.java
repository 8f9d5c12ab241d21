package com.valbevan.fusionreactor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * Starts the launcher's framework on a free port: the core bundle is active, the HTTP port answers. Its
 * start, login and reading helpers serve the other launcher tests.
 */
public class LauncherTest
{
    /** The port saved in reactor.conf is used unless the start gives one. */
    @Test
    public void startsCoreBundleAndHttp() throws Exception
    {
        int port = freePort();
        int saved = freePort();
        File home = Files.createTempDirectory("fr-home").toFile();
        new File(home, "conf").mkdirs();
        Files.write(new File(home, "conf/reactor.conf").toPath(), ("org.osgi.service.http.port=" + saved).getBytes(StandardCharsets.ISO_8859_1));
        Framework fw = launch(home, port);
        try {
            assertEquals(Bundle.ACTIVE, core(fw).getState());
            assertEquals(home.getAbsolutePath(), fw.getBundleContext().getProperty(Launcher.HOME));
            assertTrue(status(port) > 0);
            Launcher.stop(fw);
            fw = Launcher.launch(new File(System.getProperty(Launcher.BUNDLES)), home, new HashMap<String, String>());
            assertTrue(status(saved) > 0);
        }
        finally {
            Launcher.stop(fw);
            delete(home);
        }
    }

    /** Launches the framework with this home on this HTTP port, with more settings (name, value, ...). */
    static Framework launch(File home, int port, String... settings) throws Exception
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("org.osgi.service.http.port", String.valueOf(port));
        for (int i = 0; i < settings.length; i += 2) {
            map.put(settings[i], settings[i + 1]);
        }
        return Launcher.launch(new File(System.getProperty(Launcher.BUNDLES)), home, map);
    }

    /** Logs in as Administrator at this console root (http://host:port/path), retried while Jetty and the pages start. @return the cookie */
    static String login(String root) throws Exception
    {
        for (int i = 0;; i++) {
            try {
                HttpURLConnection c = request(root + "/reactor.htm?p=login", "username=Administrator&password=admin", null);
                String cookie = c.getHeaderField("Set-Cookie");
                if (cookie != null) {
                    return cookie.split(";")[0];
                }
            }
            catch (java.io.IOException e) {
                // not listening yet
            }
            assertTrue("no login at " + root, i < 100);
            Thread.sleep(200);
        }
    }

    /** A request to this URL with the cookie, if any, posting the form, if any. */
    static HttpURLConnection request(String url, String form, String cookie) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(1000);
        c.setReadTimeout(10000);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    /** The project bundle. */
    static Bundle core(Framework fw)
    {
        for (Bundle b : fw.getBundleContext().getBundles()) {
            if ("core-bundle".equals(b.getSymbolicName())) {
                return b;
            }
        }
        throw new AssertionError("no core bundle");
    }

    static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void delete(File f)
    {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Reads the stream whole as UTF-8 and closes it. */
    static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Calls the (possibly private or static: target a Class) method of this name and arity. */
    static Object call(Object target, String name, Object... args) throws Exception
    {
        boolean isStatic = target instanceof Class;
        for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(isStatic ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The HTTP status of GET /, retried while Jetty starts. */
    static int status(int port) throws Exception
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
