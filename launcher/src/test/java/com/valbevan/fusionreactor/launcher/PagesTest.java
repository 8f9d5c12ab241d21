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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        int port = freePort();
        home = Files.createTempDirectory("fr-pages").toFile();
        File sub = new File(home, "html/sub");
        sub.mkdirs();
        Files.write(new File(sub, "index.html").toPath(), "<p>sub index</p>".getBytes(StandardCharsets.UTF_8));
        fw = launch(home, port, "name", "R\u00e9acteur");
        base = "http://127.0.0.1:" + port + "/fusionreactor";
        cookie = login(base);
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
        // the rest of the path goes into the template's script string escaped
        assertTrue(body(request("/findex.it's", null)).contains("ajaxFile: '.it\\'s'"));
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
        return LauncherTest.request(base + path, form, cookie);
    }

    private static String body(HttpURLConnection c) throws Exception
    {
        return read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
    }
}
