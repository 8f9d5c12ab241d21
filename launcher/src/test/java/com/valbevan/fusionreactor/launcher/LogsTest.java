/*
 * Starts one reactor instance in a temporary home whose config turns on CPU logging and the
 * transfer processor with zero workers, and points target 0 at a local port. The tests then drive
 * it through console pages, reflective calls into the core bundle and its files. The tests share
 * that running framework and home folder and run in name order. So the notification check runs
 * first, then the Logs page reads and truncates reactor.log, then a rotation zips the logs. Last,
 * the restart test stops the framework, switches to one worker and relaunches it against a
 * throwaway HTTP receiver.
 */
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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
 * The running program's logs: the Logs page, a rotation through the API into the archive store and the
 * transfer queue (no workers until a restart), and a notification raised through the notification service
 * shown by the TOC.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the rotation takes the log the Logs test reads
public class LogsTest
{
    /**
     * Reassigned by the restart test's relaunch, so stop() stops whichever instance is current.
     */
    private static Framework fw;
    private static File home;
    /**
     * Page URL prefix ending in "p=": get() appends the page name and any further query
     * parameters.
     */
    private static String base;
    /**
     * Session cookie from the login at start-up, sent with every get().
     */
    private static String cookie;
    private static int port;
    /**
     * Written into target.0 at start-up; nothing listens on it until the restart test binds its
     * receiver there.
     */
    private static int receiverPort;

    @BeforeClass
    public static void start() throws Exception
    {
        port = freePort();
        receiverPort = freePort();
        home = Files.createTempDirectory("fr-logs").toFile();
        // Files.write does not create parent folders, so conf must exist before reactor.conf is
        // written.
        new File(home, "conf").mkdirs();
        // CPU/thread logging on: the notifications handler raises its warning through the service
        Files.write(new File(home, "conf/reactor.conf").toPath(), ("mbean.cpu=true\nfac.processor.enable=true\nfac.processor.workers=0\n"
                + "target.0=http://127.0.0.1:" + receiverPort + "/collector\n").getBytes(StandardCharsets.UTF_8));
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
        // Any status of 400 or more makes getInputStream throw, so a refused page fails the test
        // with that exception.
        HttpURLConnection c = (HttpURLConnection) new URL(base + page).openConnection();
        c.setRequestProperty("Cookie", cookie);
        return read(c.getInputStream());
    }

    @Test
    public void logsPageListsTheLogsShowsATailAndAnAdministratorTruncatesOne() throws Exception
    {
        File log = new File(home, "log/reactor.log");
        // Captured before truncation; get(0) needs the launch to have already written at least one
        // line to reactor.log.
        String written = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).get(0);
        String page = get("logs&log=reactor");
        // The page's JSON maps each log id to its title, for example "reactor" to "Reactor Log".
        assertTrue(page, page.contains("\"reactor\":\"Reactor Log\"") && page.contains("\"frRequests\":\"Request Log\""));
        assertTrue(page, page.contains(written));

        get("logs&log=reactor&cmd=delete");
        // Truncation is checked through the file's length rather than its content.
        assertEquals(0, log.length());
    }

    @Test
    public void rotateCallOfTheApiZipsTheLogsIntoAnArchiveWithItsSidecar() throws Exception
    {
        // Makes sure heartbeat.log exists, so the archive check below can expect an entry for it.
        Files.write(new File(home, "log/heartbeat.log").toPath(), new byte[0]); // an empty log has no last heartbeat
        // Loaded through the core bundle's class loader so the call reaches the running instance's
        // API class rather than a copy on the test classpath.
        Class<?> api = core(fw).loadClass("com.valbevan.fusionreactor.api.FRAPI");
        call(api.getMethod("getInstance").invoke(null), "rotateLogs");
        // The archive folder for today is named by the date as eight digits, year then month then
        // day.
        File day = new File(home, "archive/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        File[] sidecars = null;
        String props = "";
        // the sidecar is written, then rewritten with the spans: read it until it is whole
        for (int i = 0; i < 100 && !props.contains("comment=Log Archive Scheduler"); i++) {
            Thread.sleep(100);
            // listFiles answers null while the day folder does not exist yet, which the next line
            // treats as no sidecar.
            sidecars = day.listFiles((d, n) -> n.endsWith(".zip.__PROPS"));
            props = sidecars == null || sidecars.length == 0 ? "" : new String(Files.readAllBytes(sidecars[0].toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(day.getPath() + " " + props, props.contains("comment=Log Archive Scheduler"));
        // The archive is the sidecar's path without its suffix: "x.zip.__PROPS" becomes "x.zip".
        try (ZipFile zip = new ZipFile(sidecars[0].getPath().replace(".__PROPS", ""))) {
            // Entries sit under a folder named after the log-rotator plugin.
            assertTrue(zip.getEntry("fr-logrotator-plugin/reactor.log") != null && zip.getEntry("fr-logrotator-plugin/heartbeat.log") != null);
        }
    }

    /** The rotation's entry, queued with no worker, is posted once after a restart: no folder of it is an old log folder. */
    @Test
    public void theQueuedRotationIsSentOnceAfterARestart() throws Exception
    {
        File queue = new File(home, "processor/faconnect-queue.pq");
        // Waits up to about 10 s for the queue file to hold the rotation's entry.
        for (int i = 0; i < 100 && queue.length() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue("entry not queued", queue.length() > 0);
        assertEquals(0, new File(home, "log").listFiles(File::isDirectory).length);
        // Stopped before the config is edited so the relaunch reads the new worker count.
        Launcher.stop(fw);
        File conf = new File(home, "conf/reactor.conf");
        // An ISO-8859-1 round trip maps each byte to one char and back, so the rest of the file is
        // rewritten byte for byte; "workers=0" matches the fac.processor.workers line.
        Files.write(conf.toPath(), new String(Files.readAllBytes(conf.toPath()), StandardCharsets.ISO_8859_1)
                .replace("workers=0", "workers=1").getBytes(StandardCharsets.ISO_8859_1));
        // Written on the server's handler thread and read on the test thread.
        List<Integer> received = new CopyOnWriteArrayList<Integer>();
        // Bound before the relaunch so the first delivery attempt finds a listener.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", receiverPort), 0);
        receiver.createContext("/", ex -> {
            int n = 0;
            // Counts the request body's bytes; only POSTs record that count.
            while (ex.getRequestBody().read() >= 0) {
                n++;
            }
            if ("POST".equals(ex.getRequestMethod())) {
                received.add(n);
            }
            // A length of 0 selects chunked encoding, so the body below needs no declared size.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("receiver".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        receiver.start();
        try {
            fw = launch(home, port);
            // Waits up to 15 s for the first post, then another 3 s so a second post of the same
            // entry would show up as a size of 2.
            for (int i = 0; i < 150 && received.isEmpty(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(3000);
            assertEquals(1, received.size());
            assertTrue(received.get(0) > 0);
        } finally {
            // Stops the receiver even on failure; the relaunched framework is left for stop().
            receiver.stop(0);
        }
    }

    @Test
    public void aNotificationRaisedThroughTheServiceIsListedByItAndShownInTheToc() throws Exception
    {
        BundleContext ctx = core(fw).getBundleContext();
        ServiceReference<?> ref = ctx.getServiceReference("com.valbevan.fusionreactor.notifications.INotificationService");
        // getManagerInstance and getNotificationList are reached by reflection because the test
        // does not share the core bundle's types.
        List<?> listed = (List<?>) call(call(ctx.getService(ref), "getManagerInstance"), "getNotificationList");
        // Exactly one notification: the CPU/thread warning caused by mbean.cpu=true in the config.
        assertEquals(1, listed.size());
        assertEquals("Warning - CPU/Thread Status Logging is Enabled", call(listed.get(0), "getTitle"));

        String toc = get("toc");
        // The TOC reports the same notification as a banner with warning priority and a warning
        // count of 1.
        assertTrue(toc, toc.contains("\"bannerTitle\":\"Warning - CPU/Thread Status Logging is Enabled\"")
                && toc.contains("\"bannerPriority\":\"warning\"") && toc.contains("\"warning\":1"));
    }
}
