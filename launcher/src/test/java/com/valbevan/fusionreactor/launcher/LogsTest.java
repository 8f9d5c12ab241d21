package com.valbevan.fusionreactor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valbevan.fusionreactor.launcher.LauncherTest.call;
import static com.valbevan.fusionreactor.launcher.LauncherTest.core;
import static com.valbevan.fusionreactor.launcher.LauncherTest.delete;
import static com.valbevan.fusionreactor.launcher.LauncherTest.freePort;
import static com.valbevan.fusionreactor.launcher.LauncherTest.launch;
import static com.valbevan.fusionreactor.launcher.LauncherTest.login;
import static com.valbevan.fusionreactor.launcher.LauncherTest.read;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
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
        int port = freePort();
        home = Files.createTempDirectory("fr-logs").toFile();
        new File(home, "conf").mkdirs();
        // CPU/thread logging on: the notifications handler raises its warning through the service
        Files.write(new File(home, "conf/reactor.conf").toPath(), "mbean.cpu=true\n".getBytes(StandardCharsets.UTF_8));
        fw = launch(home, port);
        base = "http://127.0.0.1:" + port + "/fusionreactor/reactor.htm?p=";
        cookie = login("http://127.0.0.1:" + port + "/fusionreactor");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Launcher.stop(fw);
        delete(home);
    }

    private static String get(String page) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base + page).openConnection();
        c.setRequestProperty("Cookie", cookie);
        return read(c.getInputStream());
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
        Class<?> api = core(fw).loadClass("com.valbevan.fusionreactor.api.FRAPI");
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
        BundleContext ctx = core(fw).getBundleContext();
        ServiceReference<?> ref = ctx.getServiceReference("com.valbevan.fusionreactor.notifications.INotificationService");
        List<?> listed = (List<?>) call(call(ctx.getService(ref), "getManagerInstance"), "getNotificationList");
        assertEquals(1, listed.size());
        assertEquals("Warning - CPU/Thread Status Logging is Enabled", call(listed.get(0), "getTitle"));

        String toc = get("toc");
        assertTrue(toc, toc.contains("\"bannerTitle\":\"Warning - CPU/Thread Status Logging is Enabled\"")
                && toc.contains("\"bannerPriority\":\"warning\"") && toc.contains("\"warning\":1"));
    }
}
