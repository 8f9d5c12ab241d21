/*
 * Shares one framework for the class, started on a free port with a temporary home. The setup runs
 * ApiExample once on a second thread while polling the console's notification list, so the tests
 * check both what the example printed and what was shown during its run. Core types are reached by
 * name: services are looked up through bundle contexts, and interfaces are proxied with the core
 * bundle's loader. The failed-init test launches its own framework and home and restores stderr
 * and its system property afterwards.
 */
package com.valbevan.fusionreactor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.valbevan.fusionreactor.launcher.LauncherTest.call;
import static com.valbevan.fusionreactor.launcher.LauncherTest.core;
import static com.valbevan.fusionreactor.launcher.LauncherTest.delete;
import static com.valbevan.fusionreactor.launcher.LauncherTest.freePort;
import static com.valbevan.fusionreactor.launcher.LauncherTest.launch;
import static com.valbevan.fusionreactor.launcher.LauncherTest.read;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * The core start in the launcher's framework, the application API as {@link ApiExample} uses it
 * (with the host's sampler driver), synchronous events sharing a reply topic, local metrics, and
 * end-user monitoring (UEM) over HTTP; a start whose init fails.
 */
public class CoreTest
{
    private static Framework fw;
    private static File home;
    /**
     * Used by open to build every HTTP URL of the tests.
     */
    private static int port;
    /** What the example printed. */
    private static String example;
    /** The notification titles shown while the example ran. */
    private static String shown;

    @BeforeClass
    public static void start() throws Exception
    {
        port = freePort();
        home = Files.createTempDirectory("fr-home").toFile();
        fw = launch(home, port);
        // The example runs on its own thread so this one can sample notifications while the
        // example's callback loop keeps its notification up.
        FutureTask<String> run = new FutureTask<String>(() -> runExample());
        new Thread(run).start();
        // Polls up to 100 times at 50 ms, about five seconds; shown keeps the last list read
        // whether or not the title appeared.
        for (int i = 0; i < 100 && !(shown = notifications()).contains("Example: orders waiting"); i++) {
            Thread.sleep(50); // the example shows it while its callback samples
        }
        // Waits at most 60 seconds; a failure inside the example surfaces here as
        // ExecutionException and a slow run as TimeoutException.
        example = run.get(60, TimeUnit.SECONDS);
    }

    @AfterClass
    public static void stop()
    {
        Launcher.stop(fw);
        delete(home);
    }

    @Test
    public void coreStartsAndTheExampleGetsItsTransactionMetricAndEventBack() throws Exception
    {
        // The launch registry map holds the factory under FRAPIImplFactory, and the API it gives
        // must report running.
        assertEquals(true, call(call(launchMap(fw).get("FRAPIImplFactory"), "getFRAPIImpl"), "isFusionReactorRunning"));
        assertTrue(new String(Files.readAllBytes(new File(home, "log/reactor.log").toPath())).contains("Core component activated."));
        // (?s) lets .* span the earlier lines, and the trailing \n pins the line end so
        // example.customer must be exactly ACME.
        assertTrue(example, example.matches("(?s).*transaction: request \\d+ \\(id \\d+\\) WebRequest FINISHED \\d+ ms, example.customer=ACME\n.*"));
        assertTrue(example, example.contains("metric: /example/orders count 2.0 average 4.0\n"));
        assertTrue(example, example.contains("event: example/pong 42\n"));
        assertTrue(example, example.matches("(?s).*memory: \\d+ of \\d+ MB used; uptime \\d+ ms\n.*"));
    }

    @Test
    public void exampleCallbackIsCalledUntilCancelledAndItsNotificationShownUntilRemoved() throws Exception
    {
        // Five calls before cancel and none after; the sampled series counts those five posts and
        // the backlog series its single post.
        assertTrue(example, example.contains("callback: called 5 times, 0 after cancel; /example/sampled count 5.0, /example/backlog count 1.0\n"));
        assertTrue(shown, shown.contains("Example: orders waiting\n"));
        // Read after the example deregistered its notification, so the title must be gone.
        assertFalse(notifications().contains("Example: orders waiting"));
    }

    @Test
    public void uemScriptIsServedAndItsCaptureAddsTheTimingsToTheTransaction() throws Exception
    {
        HttpURLConnection js = open("/fusionreactor/UEMJS.cfm");
        assertEquals("gzip", js.getHeaderField("Content-Encoding"));
        assertEquals("application/x-javascript", js.getContentType());
        assertTrue(read(new GZIPInputStream(js.getInputStream())).contains("totalloadtime-start"));

        // The capture URL comes from the UEM script the example printed, and the request id from
        // its transaction line.
        Matcher url = Pattern.compile("anUrl = \"([^\"]+)\"").matcher(example);
        Matcher request = Pattern.compile("request (\\d+)").matcher(example);
        assertTrue(example, url.find() && url.group(1).startsWith("/fusionreactor/UEM.cfm?db=0&") && request.find());
        // Load times span 1000 to 2000 and frontend 1600 to 2000; the web rendering child later
        // shows 2000 - 1600 = 400 ms.
        String capture = url.group(1) + "&totalloadtime-start=1000&totalloadtime-end=2000&frontend-start=1600&frontend-end=2000";
        // Prefixing 0 to the s value gives a capture that still answers none, yet the run below
        // shows it added nothing to the request.
        assertEquals("none", read(open(capture.replace("&s=", "&s=0")).getInputStream()));
        // A non-numeric db value is refused with 400.
        assertEquals(400, open(capture.replace("db=0", "db=x")).getResponseCode());
        // Runs the example with the request id, so it prints that request's children and the UEM
        // hold counts; before any accepted capture it has no children and each count is -1.0.
        String before = runExample(request.group(1));
        assertFalse(before, before.contains("child"));
        assertTrue(before, before.contains("/net/metric/hold count -1.0"));

        // The unchanged capture is the one that takes effect.
        assertEquals("none", read(open(capture).getInputStream()));
        String after = runExample(request.group(1));
        assertTrue(after, after.contains("child uem-net") && after.contains("User Experience Management:  Network Transfer"));
        assertTrue(after, after.contains("child uem-web 400 ms, User Experience Management:  Web Rendering"));
        // Each of the four UEM hold series got exactly one sample from the capture.
        for (String series : new String[] { "net", "web", "wr", "db" }) {
            assertTrue(after, after.contains("/" + series + "/metric/hold count 1.0"));
        }
    }

    @Test
    public void localMetricsCountRecentRequestsApartFromTheirMean() throws Exception
    {
        Object api = call(launchMap(fw).get("FRAPIImplFactory"), "getFRAPIImpl");
        Object txn = call(api, "createBlankWebRequestTransaction", true);
        // The 50 ms pause gives the request a runtime larger than the request count, so the two
        // figures can be told apart.
        Thread.sleep(50);
        call(txn, "close");
        Object metrics = call(call(core(fw).loadClass("com.valbevan.fusionreactor.metrics.LocalMetricsFactory"), "getInstance"),
                "generate", false);
        double count = (Double) call(api, "getSeriesCount", "/transit/txntracker/WebRequest/active/activity");
        assertTrue((Float) call(metrics, "getRecentRequestMeanRuntimeMillis") > count);
        // The mean's sample count must equal the active-activity count cut to long, while the mean
        // itself exceeds it.
        assertEquals((long) count, call(metrics, "getRecentRequestMeanRuntimeMillisSamples"));
    }

    @Test
    public void syncSendGetsItsReplyAfterASecondSendOnItsReplyTopicIsRefused() throws Exception
    {
        Object api = call(launchMap(fw).get("FRAPIImplFactory"), "getFRAPIImpl");
        CountDownLatch asked = new CountDownLatch(1);
        // hashCode and equals answer by identity, matching the same object later passed to
        // unsubscribe; other methods return null.
        Object handler = proxy("IEventHandler", (p, m, a) -> {
            switch (m.getName()) {
                case "handleEvent":
                    asked.countDown();
                    return null;
                case "hashCode":
                    return System.identityHashCode(p);
                case "equals":
                    return p == a[0];
                default:
                    return null;
            }
        });
        call(api, "subscribeOsgiEvent", "example/ask", handler);
        try {
            // The first synchronous send waits up to 10 s for an event on example/answer, on a
            // thread of its own.
            FutureTask<Object> first = new FutureTask<Object>(() -> call(api, "sendOsgiEventSync", event("example/ask"), "example/answer", 10000L));
            new Thread(first).start();
            // Waiting until the handler sees the ask ensures the first send is already holding the
            // reply topic before the second is tried.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            try {
                // A second send on the same reply topic while the first waits must fail; its
                // exception arrives wrapped in InvocationTargetException.
                call(api, "sendOsgiEventSync", event("example/ask"), "example/answer", 10000L);
                fail();
            }
            catch (InvocationTargetException e) {
                assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("already subscribed"));
            }
            // An asynchronous event on the reply topic releases the first send, which must then
            // return a non-null event within 5 s.
            call(api, "sendOsgiEventAsync", event("example/answer"));
            assertNotNull(first.get(5, TimeUnit.SECONDS));
        }
        finally {
            // Unsubscribed in finally so a failed assertion does not leave the handler registered
            // in the shared framework.
            call(api, "unsubscribeOsgiEvent", handler);
        }
    }

    @Test
    public void failedInitPrintsTheBannerAndStillPublishesTheFactory() throws Exception
    {
        File failingHome = Files.createTempDirectory("fr-home").toFile();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        Framework failing = null;
        // Set before the launch and cleared in finally; with it set the core must report not
        // running and print the halt banner to stderr.
        System.setProperty("__FR_BRK_TST_INITFAIL_1", "");
        // stderr is captured with autoflush so the banner can be checked after the failing
        // framework has been stopped.
        System.setErr(new PrintStream(err, true));
        try {
            failing = launch(failingHome, freePort());
            // Waits up to about ten seconds for the factory to appear in the failing framework's
            // launch map.
            for (int i = 0; i < 100 && launchMap(failing).get("FRAPIImplFactory") == null; i++) {
                Thread.sleep(100);
            }
            assertEquals(false, call(call(launchMap(failing).get("FRAPIImplFactory"), "getFRAPIImpl"), "isFusionReactorRunning"));
        }
        finally {
            System.setErr(stderr);
            System.clearProperty("__FR_BRK_TST_INITFAIL_1");
            if (failing != null) {
                Launcher.stop(failing);
            }
            delete(failingHome);
        }
        // Checked after stderr is restored, so a failure of this assertion prints normally.
        assertTrue(err.toString(), err.toString().contains("FusionReactor - Abnormal Halt"));
    }

    /** Runs the example inside the framework; @return what it printed */
    private static String runExample(String... args) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for the run because both Launcher.runExample and the example print
        // there; it is restored in finally.
        System.setOut(new PrintStream(out, true));
        try {
            // The folder of the example's classes is taken from the code source it was loaded
            // from.
            Launcher.runExample(fw, ApiExample.class.getProtectionDomain().getCodeSource().getLocation(),
                    ApiExample.class.getName(), args);
        }
        finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    /** An instance of the core bundle's interface of this name in capi.event. */
    private static Object proxy(String name, java.lang.reflect.InvocationHandler h) throws Exception
    {
        // Loading through the core bundle's loader gives the same interface the core uses, so the
        // proxy is accepted by its API.
        Class<?> type = core(fw).loadClass("com.valbevan.fusionreactor.capi.event." + name);
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h);
    }

    /** An event of this topic with an empty payload. */
    private static Object event(String topic) throws Exception
    {
        return proxy("IEvent", (p, m, a) -> m.getName().equals("getTopic") ? topic : Collections.emptyMap());
    }

    private static Map<?, ?> launchMap(Framework f) throws Exception
    {
        BundleContext ctx = f.getBundleContext();
        // Takes the first Map service with LaunchRegistry=true, the one Launcher.launch registers
        // before installing bundles.
        return (Map<?, ?>) ctx.getService(ctx.getServiceReferences(Map.class.getName(), "(LaunchRegistry=true)")[0]);
    }

    /** The titles of the notifications the console shows, one a line. */
    private static String notifications() throws Exception
    {
        BundleContext ctx = core(fw).getBundleContext();
        // The notification service is looked up through the core bundle's own context, and its
        // manager holds the shown list.
        Object manager = call(ctx.getService(ctx.getServiceReference("com.valbevan.fusionreactor.notifications.INotificationService")),
                "getManagerInstance");
        StringBuilder titles = new StringBuilder();
        for (Object n : (List<?>) call(manager, "getNotificationList")) {
            titles.append(call(n, "getTitle")).append('\n');
        }
        return titles.toString();
    }

    private static HttpURLConnection open(String path) throws Exception
    {
        // Every request goes to the loopback address, where the launcher binds HTTP.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }
}
