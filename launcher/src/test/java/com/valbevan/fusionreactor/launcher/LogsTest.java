package com.valbevan.fusionreactor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The running program's logs: the Logs page, a rotation through the API into the archive store, and a
 * notification raised through the notification service shown by the TOC.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the rotation takes the log the Logs test reads
public class LogsTest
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
        home = Files.createTempDirectory("fr-logs").toFile();
        new File(home, "conf").mkdirs();
        // CPU/thread logging on: the notifications handler raises its warning through the service
        Files.write(new File(home, "conf/reactor.conf").toPath(), "mbean.cpu=true\n".getBytes(StandardCharsets.UTF_8));
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("org.osgi.service.http.port", String.valueOf(port));
        fw = Launcher.launch(new File(System.getProperty(Launcher.BUNDLES)), home, settings);
        base = "http://127.0.0.1:" + port + "/fusionreactor/reactor.htm?p=";
        for (int i = 0; cookie == null; i++) { // retried while Jetty and the pages start
            try {
                cookie = request("login", "username=Administrator&password=admin").getHeaderField("Set-Cookie");
            }
            catch (java.io.IOException e) {
                assertTrue(e.toString(), i < 100);
            }
            if (cookie == null) {
                Thread.sleep(200);
            }
        }
        cookie = cookie.split(";")[0];
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Launcher.stop(fw);
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(home.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    private static HttpURLConnection request(String page, String form) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base + page).openConnection();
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

    private static String get(String page) throws Exception
    {
        try (InputStream in = request(page, null).getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static Object call(Object target, String method) throws Exception
    {
        java.lang.reflect.Method m = target.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static Bundle core()
    {
        for (Bundle b : fw.getBundleContext().getBundles()) {
            if ("core-bundle".equals(b.getSymbolicName())) {
                return b;
            }
        }
        throw new IllegalStateException("no core bundle");
    }

    @Test
    public void logsPageListsTheLogsShowsATailAndAnAdministratorTruncatesOne() throws Exception
    {
        File log = new File(home, "log/reactor.log");
        String written = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).get(0);
        String page = get("logs&log=reactor");
        assertTrue(page, page.contains("\"reactor\":\"Reactor Log\"") && page.contains("\"frRequests\":\"Request Log\""));
        assertTrue(page, page.contains(written));

        get("logs&log=reactor&cmd=delete");
        assertEquals(0, log.length());
    }

    @Test
    public void rotateCallOfTheApiZipsTheLogsIntoAnArchiveWithItsSidecar() throws Exception
    {
        Class<?> api = core().loadClass("com.valbevan.fusionreactor.api.FRAPI");
        call(api.getMethod("getInstance").invoke(null), "rotateLogs");
        File day = new File(home, "archive/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        File[] sidecars = null;
        for (int i = 0; i < 100 && (sidecars == null || sidecars.length == 0); i++) {
            Thread.sleep(100);
            sidecars = day.listFiles((d, n) -> n.endsWith(".zip.__PROPS"));
        }
        assertTrue(day.getPath(), sidecars != null && sidecars.length > 0);
        String props = new String(Files.readAllBytes(sidecars[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(props, props.contains("comment=Log Archive Scheduler"));
        try (ZipFile zip = new ZipFile(sidecars[0].getPath().replace(".__PROPS", ""))) {
            assertTrue(zip.getEntry("fr-logrotator-plugin/reactor.log") != null);
        }
    }

    @Test
    public void aNotificationRaisedThroughTheServiceIsListedByItAndShownInTheToc() throws Exception
    {
        BundleContext ctx = core().getBundleContext();
        ServiceReference<?> ref = ctx.getServiceReference("com.valbevan.fusionreactor.notifications.INotificationService");
        List<?> listed = (List<?>) call(call(ctx.getService(ref), "getManagerInstance"), "getNotificationList");
        assertEquals(1, listed.size());
        assertEquals("Warning - CPU/Thread Status Logging is Enabled", call(listed.get(0), "getTitle"));

        String toc = get("toc");
        assertTrue(toc, toc.contains("\"bannerTitle\":\"Warning - CPU/Thread Status Logging is Enabled\"")
                && toc.contains("\"bannerPriority\":\"warning\"") && toc.contains("\"warning\":1"));
    }
}
