package com.valbevan.fusionreactor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valbevan.fusionreactor.launcher.LauncherTest.delete;
import static com.valbevan.fusionreactor.launcher.LauncherTest.freePort;
import static com.valbevan.fusionreactor.launcher.LauncherTest.launch;
import static com.valbevan.fusionreactor.launcher.LauncherTest.login;
import static com.valbevan.fusionreactor.launcher.LauncherTest.read;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * Log in, a page with the cookie, log out, over HTTP.
 */
public class UsersTest
{
    private static Framework fw;
    private static File home;
    private static String base;

    @BeforeClass
    public static void start() throws Exception
    {
        int port = freePort();
        home = Files.createTempDirectory("fr-users").toFile();
        fw = launch(home, port);
        base = "http://127.0.0.1:" + port + "/fusionreactor/reactor.htm?p=";
        login("http://127.0.0.1:" + port + "/fusionreactor");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Launcher.stop(fw);
        delete(home);
    }

    @Test
    public void aWrongPasswordIsRefusedWithThePagesMessage() throws Exception
    {
        HttpURLConnection c = request("login", "username=Administrator&password=nimda", null);
        assertTrue(body(c).contains("\"message\":\"Wrong user name or password.\""));
        assertNull(c.getHeaderField("Set-Cookie"));
    }

    @Test
    public void theCookieOpensAPageForItsUserUntilLogout() throws Exception
    {
        String cookie = request("login", "username=Administrator&password=admin", null).getHeaderField("Set-Cookie").split(";")[0];
        assertTrue(cookie, cookie.matches("FRAUTH_\\w+=Administrator\\.\\w+"));

        assertTrue(body(request("logs", null, cookie)).contains("\"id\":\"logs\""));
        assertTrue(body(request("logs", null, null)).contains("\"id\":\"login\""));

        HttpURLConnection c = request("logout", null, cookie);
        assertEquals(cookie.split("=")[0] + "=UNAUTH;Path=/;Max-Age=0", c.getHeaderField("Set-Cookie"));
        assertTrue(body(c).contains("\"url\":\"?p=login\""));
    }

    private static HttpURLConnection request(String page, String form, String cookie) throws Exception
    {
        return LauncherTest.request(base + page, form, cookie);
    }

    private static String body(HttpURLConnection c) throws Exception
    {
        return read(c.getInputStream());
    }
}
