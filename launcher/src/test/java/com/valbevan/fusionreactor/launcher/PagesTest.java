package com.valbevan.fusionreactor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * The console over HTTP: landing redirect and template, pages as JSON behind the login, static files.
 */
public class PagesTest
{
    private static Framework fw;
    private static File home;
    private static String base;
    private static String cookie;

    @BeforeClass
    public static void start() throws Exception
    {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        home = Files.createTempDirectory("fr-pages").toFile();
        File sub = new File(home, "html/sub");
        sub.mkdirs();
        Files.write(new File(sub, "index.html").toPath(), "<p>sub index</p>".getBytes(StandardCharsets.UTF_8));
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("org.osgi.service.http.port", String.valueOf(port));
        settings.put("name", "R\u00e9acteur");
        fw = Launcher.launch(new File(System.getProperty(Launcher.BUNDLES)), home, settings);
        base = "http://127.0.0.1:" + port + "/fusionreactor";
        // retried while Jetty and the pages start
        for (int i = 0; cookie == null; i++) {
            try {
                cookie = request("/reactor.htm?p=login", "username=Administrator&password=admin").getHeaderField("Set-Cookie");
            }
            catch (java.io.IOException e) {
                if (i >= 100) {
                    throw e;
                }
            }
            if (cookie == null) {
                assertTrue("no login", i < 100);
                Thread.sleep(200);
            }
        }
        cookie = cookie.split(";")[0];
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Launcher.stop(fw);
        delete(home);
    }

    /** The bare path redirects to the landing template, served whole with its placeholders filled. */
    @Test
    public void landingPage() throws Exception
    {
        HttpURLConnection c = request("", null);
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertTrue(c.getHeaderField("Location").endsWith("/fusionreactor/findex.htm"));

        c = request("/findex.htm", null);
        String page = body(c);
        assertEquals(200, c.getResponseCode());
        assertTrue(page, page.contains("R\u00e9acteur") && page.contains("'.htm'") && !page.contains("{{"));
        // Content-Length counts bytes, not characters (the instance name has a two-byte letter)
        assertEquals(page.getBytes(StandardCharsets.UTF_8).length, c.getContentLength());
        assertTrue(page.trim().endsWith("</html>"));
    }

    /** Logged in: the TOC, the not-found page with a real 404, a licensed page falls back to About. */
    @Test
    public void pagesAsJson() throws Exception
    {
        HttpURLConnection c = request("/reactor.htm?p=toc", null);
        assertEquals(200, c.getResponseCode());
        assertTrue(body(c).contains("\"sidebar\":[{"));

        c = request("/reactor.htm?p=noSuchPage", null);
        assertEquals(404, c.getResponseCode());
        assertTrue(body(c).contains("\"id\":\"notfound\""));

        // unlicensed: a licensed page answers the about page (no endless lookup)
        c = request("/reactor.htm?p=home", null);
        assertEquals(200, c.getResponseCode());
        assertTrue(body(c).contains("\"id\":\"about\""));
    }

    /** Form values are decoded once ("%2B" stays "+"); a dumped request keeps its response body. */
    @Test
    public void requestParametersAndDump() throws Exception
    {
        assertTrue(body(request("/reactor.htm?p=login", "username=a%2Bb&password=x")).contains("\"value\":\"a+b\""));

        System.setProperty("frdumprequests", "true");
        try {
            assertTrue(body(request("/reactor.htm?p=about", null)).contains("\"id\":\"about\""));
        }
        finally {
            System.clearProperty("frdumprequests");
        }
    }

    /** Static files carry their mime type, a folder serves its index, a path with ".." is refused. */
    @Test
    public void staticFiles() throws Exception
    {
        HttpURLConnection c = request("/js/functions.js", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("application/javascript", c.getContentType());

        c = request("/sub/", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("<p>sub index</p>", body(c));

        for (String path : new String[] { "/sub/../sub/index.html", "/js/../findex.htm" }) {
            assertEquals(path, 403, request(path, null).getResponseCode());
        }
    }

    private static HttpURLConnection request(String path, String form) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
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

    private static String body(HttpURLConnection c) throws Exception
    {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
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
}
