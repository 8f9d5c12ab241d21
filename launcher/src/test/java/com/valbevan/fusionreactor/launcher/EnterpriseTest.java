package com.valbevan.fusionreactor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valbevan.fusionreactor.launcher.LauncherTest.call;
import static com.valbevan.fusionreactor.launcher.LauncherTest.core;
import static com.valbevan.fusionreactor.launcher.LauncherTest.delete;
import static com.valbevan.fusionreactor.launcher.LauncherTest.freePort;
import static com.valbevan.fusionreactor.launcher.LauncherTest.launch;
import static com.valbevan.fusionreactor.launcher.LauncherTest.read;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Two instances in one JVM: the dashboard (A) polls the second (B) and reaches it through the
 * ephemeral tunnel. The licence stand-in refuses, so each job starts behind the licence check:
 * pages through their own doCommand, B's fService through a loopback HTTP bridge to its page, the
 * data service and provider through their own start code.
 */
public class EnterpriseTest
{
    private static final String P = "com.valbevan.fusionreactor.";
    /** The services the components used here are registered as. */
    private static final String SERVICES = "(|(objectClass=" + P + "plugin.ux.IPageContributor)(objectClass=" + P
            + "pages.enterprise.edds.IEphemeralDataService)(objectClass=" + P + "osgi.fwh.IFrameworkLicenseCallback)(objectClass="
            + P + "config.osgi.IConfiguration)(objectClass=" + P + "security.IUserManager))";
    private static Framework a, b;
    private static File homeA, homeB;
    private static int httpA;
    private static GreenMail smtp;

    @BeforeClass
    public static void start() throws Exception
    {
        int edds = freePort();
        smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        homeA = home("ed.ds.enable=true\ned.ds.listen=127.0.0.1:" + edds + "\nhostname=127.0.0.1\nname=dashboard\n"
                + "remoting.server.poll_interval=1\nremoting.server.poll_timeout=5\ncrashprotection.email.server=127.0.0.1:"
                + smtp.getSmtp().getPort() + "\ncrashprotection.email.address.from=fr@localhost\ncrashprotection.email.address.to=ops@localhost\n");
        homeB = home("ed.ds.target=127.0.0.1:" + edds + "\ned.ds.groups=demo2\nname=monitored\n");
        httpA = freePort();
        a = launch(homeA, httpA);
        b = launch(homeB, freePort());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        call(service(b, "pages.enterprise.eddp.DataProviderComponent"), "doStop");
        call(service(a, "pages.enterprise.edds.DataServiceComponent"), "stopServer");
        Launcher.stop(b);
        Launcher.stop(a);
        smtp.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        delete(homeA);
        delete(homeB);
    }

    /** Adding B on the Servers page starts a worker; p=json shows it UP with figures, then DOWN, the alert logged and mailed. */
    @Test
    public void addedServerIsPolledUpThenDownWithAlert() throws Exception
    {
        HttpServer fService = fServiceOfB(true);
        String url = "http://127.0.0.1:" + fService.getAddress().getPort() + "/fusionreactor";
        String saved = addServer("second", url, "admin");
        assertTrue(saved, saved.contains("Saved"));
        assertEquals("checkid is not stored", null, call(service(a, "config.osgi.ConfigurationService"), "getStringValue", "checkid"));
        final int id = serverId(url);
        final Object fdm = coreClass(a, "core.FusionReactor").getField("federatedDataManager").get(null);
        waitFor(() -> (Integer) call(fdm, "getPollStatus", id) == 1);
        // the monitor alerts DOWN only after an UP poll beyond the first one it takes as its baseline
        final Object monitor = call(coreClass(a, "monitor.Monitor"), "instance");
        waitFor(() -> {
            Object status = call(monitor, "getServerStatus", url);
            return status != null && (Boolean) call(status, "shouldNotifyDown");
        });
        String json = dashboardJson();
        assertTrue(json, json.matches("(?s).*\"name\":\"second\".*") && json.contains("\"pollStatusString\":\"OK\"")
                && json.contains("\"status\":\"OK\"") && json.contains("\"pid\":\"" + ManagementFactory.getRuntimeMXBean().getName().split("@")[0] + "\""));
        assertTrue(servers("&checkid=" + id).contains("\"value\":\"OK\""));

        fService.stop(0);
        File log = new File(homeA, "log/crashprotection.log");
        waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath())).contains("ServerDOWN NOTIFY"));
        json = dashboardJson();
        assertTrue(json, json.contains("\"pollStatusString\":\"FAILED\""));
        waitForDownAlert("second");
    }

    /** A wrong password, B's refusing licence, or an unreachable or malformed URL shows the Servers page's error. */
    @Test
    public void wrongPasswordLicenceOrUrlShowsPageError() throws Exception
    {
        HttpServer fService = fServiceOfB(false);
        try {
            String url = "http://127.0.0.1:" + fService.getAddress().getPort() + "/fusionreactor/";
            addServer("wrongpw", url, "not-the-password");
            assertTrue(servers("&checkid=" + serverId(url)).contains("\"value\":\"Incorrect Password\""));
            String unlicensed = "http://127.0.0.1:" + fService.getAddress().getPort() + "/fusionreactor";
            addServer("unlicensed", unlicensed, "admin");
            assertTrue(servers("&checkid=" + serverId(unlicensed)).contains("\"value\":\"No License/License Inactive\""));
            final int id = serverId(unlicensed);
            final Object fdm = coreClass(a, "core.FusionReactor").getField("federatedDataManager").get(null);
            waitFor(() -> "EXPIRED".equals(call(fdm, "decodeWorkerStatus", call(fdm, "getPollStatus", id))));
            String dead = "http://127.0.0.1:" + freePort() + "/fusionreactor";
            addServer("nobody", dead, "admin");
            assertTrue(servers("&checkid=" + serverId(dead)).contains("\"value\":\"Invalid FR URL: No data retrieved\""));
            assertTrue(addServer("bad", "not a url", "admin").contains("The given URL is not valid."));
            // a delete whose settings cannot be saved shows why
            File blocker = new File(homeA, "conf/reactor.conf.tmp");
            assertTrue(blocker.mkdir());
            try {
                String deleted = servers("&cmd=delete&id=" + serverId(dead));
                assertTrue(deleted, deleted.contains("could not be saved"));
                serverId(dead); // still listed
            }
            finally {
                blocker.delete();
            }
        }
        finally {
            fService.stop(0);
        }
    }

    /** An instance slower than its poll timeout times out (logged as such), it is not taken for a refused connection. */
    @Test
    public void slowInstanceTimesOut() throws Exception
    {
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", (HttpExchange ex) -> {
            try {
                Thread.sleep(ex.getRequestURI().getQuery() == null ? 0 : 2000);
            }
            catch (InterruptedException e) {
                // answer at once
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        slow.start();
        try {
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/fusionreactor";
            Map<String, String> timeout = new HashMap<String, String>();
            timeout.put("remoting.server." + call(service(a, "pages.enterprise.Servers"), "getNewItemId") + ".poll_timeout", "1");
            call(service(a, "config.osgi.ConfigurationService"), "applyChanges", timeout);
            addServer("slow", url, "admin");
            File log = new File(homeA, "log/reactor.log");
            waitFor(() -> new String(Files.readAllBytes(log.toPath())).contains(url + "/fService.cfm?command=remoting&subcommand=transfer&data=metrics&json: Read timed out"));
        }
        finally {
            slow.stop(0);
        }
    }

    /** A group made on the Groups page holds a server; the Servers form offers its "None" choice as -9999. */
    @Test
    public void groupHoldsServer() throws Exception
    {
        String url = "http://127.0.0.1:" + freePort() + "/grouped";
        addServer("grouped", url, "admin");
        int id = serverId(url);
        Map<String, String> p = new HashMap<String, String>();
        p.put("cmd", "submit");
        p.put("remoting__group__{id}__name", "demo");
        p.put("remoting__group__{id}__id", "7");
        p.put("remoting__group__{id}__servers", "9999," + id);
        assertTrue(page(a, "pages.enterprise.Groups", p).contains("Saved"));
        Object config = service(a, "config.osgi.ConfigurationService");
        int index = (Integer) call(config, "getIntValue", "remoting.group.count", 0) - 1;
        assertEquals(String.valueOf(id), call(config, "getStringValue", "remoting.group." + index + ".servers"));
        assertTrue(dashboardJson().contains("\"members\":[" + id + "],\"name\":\"demo\""));
        assertTrue(servers("&id=" + id).contains("\"-9999\":\"None\""));
    }

    /**
     * Two servers on one URL share a worker; editing one while its instance is down gives both a new
     * worker, which alerts DOWN though it never got figures.
     */
    @Test
    public void editedServerIsPolledAgainAndAlerted() throws Exception
    {
        HttpServer fService = fServiceOfB(true);
        String url = "http://127.0.0.1:" + fService.getAddress().getPort() + "/fusionreactor";
        addServer("twin", url, "admin");
        final int id = serverId(url);
        final int id2 = Integer.parseInt((String) call(service(a, "pages.enterprise.Servers"), "getNewItemId"));
        addServer("twin2", url, "admin");
        Object fdm = coreClass(a, "core.FusionReactor").getField("federatedDataManager").get(null);
        Field field = fdm.getClass().getDeclaredField("workerThreads");
        field.setAccessible(true);
        final Map<?, ?> workers = (Map<?, ?>) field.get(fdm);
        final Object monitor = call(coreClass(a, "monitor.Monitor"), "instance");
        waitFor(() -> workers.get(id) != null && workers.get(id) == workers.get(id2) && call(monitor, "getServerStatus", url) != null
                && (Boolean) call(call(monitor, "getServerStatus", url), "shouldNotifyDown"));
        final Object before = workers.get(id);

        fService.stop(0);
        Map<String, String> p = new HashMap<String, String>();
        p.put("cmd", "submit");
        p.put("id", String.valueOf(id));
        p.put("remoting__server____id", String.valueOf(id));
        p.put("remoting__server____name", "twin-renamed");
        p.put("remoting__server____url", url);
        p.put("remoting__server____password", "********");
        p.put("remoting__server____script", "");
        p.put("remoting__server____online", "true");
        assertTrue(page(a, "pages.enterprise.Servers", p).contains("Saved"));
        waitFor(() -> {
            Object worker = workers.get(id);
            return worker != null && worker != before && worker == workers.get(id2) && ((Thread) worker).isAlive();
        });
        waitForDownAlert("twin-renamed");
    }

    /** The settings page takes zero heartbeat failures, as its help says. */
    @Test
    public void settingsAllowZeroFailureThreshold() throws Exception
    {
        String json = page(a, "pages.enterprise.EDSettings", new HashMap<String, String>());
        String field = json.replaceAll("(?s).*\"id\":\"monitoring__poll_failure_threshold\"(.*?)\\{\"kind\".*", "$1");
        assertTrue(field, field.contains("\"numberType\":\"POSITIVE_INTEGER\"") && !field.contains("isNotZero"));
    }

    /** B, started as an ephemeral provider, handshakes with A's data service; A's /proxy/<fruid>/ answers through the tunnel. */
    @Test
    public void ephemeralTunnelHandshakesAndProxies() throws Exception
    {
        File trust = new File(homeB, "edds-trust.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = core(a).getEntry("edds-tunnel.jks").openStream()) {
            ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("edds", ks.getCertificate("edds"));
        try (FileOutputStream out = new FileOutputStream(trust)) {
            ts.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        final Object eds = service(a, "pages.enterprise.edds.DataServiceComponent");
        call(eds, "setup");
        call(eds, "startServer");
        call(service(b, "pages.enterprise.eddp.DataProviderComponent"), "doStart");
        final String fruid = (String) call(service(b, "config.osgi.ConfigurationService"), "getStringValue", "fruid");
        waitFor(() -> {
            Object h = ((Map<?, ?>) call(eds, "getHandlers")).get(fruid);
            return h != null && (Boolean) call(h, "handshaken");
        });
        HttpURLConnection c = get("/fusionreactor/proxy/" + fruid + "/fusionreactor/reactor.htm?p=about");
        assertEquals(200, c.getResponseCode());
        assertEquals("true", c.getHeaderField("__fr__edds_proxy"));
        assertTrue(read(c.getInputStream()).contains("\"id\":\"about\""));
        assertEquals(502, get("/fusionreactor/proxy/no-such-instance/fusionreactor/reactor.htm?p=about").getResponseCode());
        String json = dashboardJson();
        assertTrue(json, json.matches("(?s).*\"members\":\\[-\\d+\\],\"name\":\"demo2\".*"));
        // the dashboard's link to the ephemeral server goes through the proxy
        Map<String, String> p = new HashMap<String, String>();
        p.put("ssid", json.replaceAll("(?s).*\"members\":\\[(-\\d+)\\],\"name\":\"demo2\".*", "$1"));
        p.put("page", "home");
        p.put("throw", "");
        Object admin = call(service(a, "security.UserManager"), "getUser", "Administrator");
        Object r = call(service(a, "pages.commands.EDRedirect"), "doCommand", p, new HashMap<String, String>(), admin,
                InetAddress.getLoopbackAddress(), "/fusionreactor/reactor.htm", "GET");
        String link = read((InputStream) call(r, "getInputStream")).replaceAll(".*\"(/fusionreactor/proxy/[^\"]*)\".*", "$1");
        assertTrue(link, link.startsWith("/fusionreactor/proxy/" + fruid + "/fusionreactor/findex.htm"));
        assertEquals("true", get(link).getHeaderField("__fr__edds_proxy"));

        // a posted body longer than one read reaches B whole
        HttpURLConnection post = get("/fusionreactor/proxy/" + fruid + "/fusionreactor/reactor.htm?p=about");
        post.setReadTimeout(30000);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/octet-stream");
        String field = "&a=" + String.join("", Collections.nCopies(1000, "x"));
        post.getOutputStream().write(String.join("", Collections.nCopies(64, field)).getBytes(StandardCharsets.UTF_8));
        assertTrue(read(post.getInputStream()).contains("\"id\":\"about\""));
        // the late reply to a request that timed out is not taken for the next request's
        Object handler = ((Map<?, ?>) call(eds, "getHandlers")).get(fruid);
        Field timeout = handler.getClass().getDeclaredField("synchronousResponseTimeoutSeconds");
        timeout.setAccessible(true);
        timeout.set(handler, 0);
        get("/fusionreactor/proxy/" + fruid + "/fusionreactor/reactor.htm?p=about").getResponseCode();
        timeout.set(handler, 20);
        assertEquals(404, get("/fusionreactor/proxy/" + fruid + "/fusionreactor/no-such-file").getResponseCode());
    }

    // ---- the Servers page and the dashboard data, behind the licence check

    private static String addServer(String name, String url, String password) throws Exception
    {
        Map<String, String> p = new HashMap<String, String>();
        p.put("cmd", "submit");
        p.put("remoting__server____id", (String) call(service(a, "pages.enterprise.Servers"), "getNewItemId"));
        p.put("remoting__server____name", name);
        p.put("remoting__server____url", url);
        p.put("remoting__server____password", password);
        p.put("remoting__server____script", "");
        p.put("remoting__server____online", "true");
        return page(a, "pages.enterprise.Servers", p);
    }

    private static String servers(String query) throws Exception
    {
        Map<String, String> p = new HashMap<String, String>();
        for (String kv : query.substring(1).split("&")) {
            p.put(kv.split("=")[0], kv.split("=")[1]);
        }
        return page(a, "pages.enterprise.Servers", p);
    }

    private static int serverId(String url) throws Exception
    {
        for (Object s : (List<?>) call(coreClass(a, "pages.enterprise.helper.ServersHelper"), "getServers")) {
            if (url.equals(call(s, "getUrl"))) {
                return (Integer) call(s, "getId");
            }
        }
        throw new AssertionError("no server " + url);
    }

    /** What p=json builds after its licence check: servers, groups, the ephemeral ones, unfocused. */
    private static String dashboardJson() throws Exception
    {
        Object ejp = service(a, "pages.enterprise.dashboard.EnterpriseJsonProvider");
        Object eds = service(a, "pages.enterprise.edds.DataServiceComponent");
        Object servers = call(ejp, "getAllServers");
        Object groups = call(ejp, "getAllGroups", servers);
        if ((Boolean) call(eds, "isStarted")) {
            call(eds, "augmentServers", servers);
            call(eds, "augmentGroups", groups);
        }
        Object filtered = call(ejp, "filterForUnfocused", call(ejp, "constructGidMap", groups, servers), call(ejp, "constructSidMap", servers));
        Class<?> data = coreClass(a, "pages.enterprise.dashboard.DashboardData");
        Class<?> focus = coreClass(a, "pages.enterprise.dashboard.DashboardData$EFocusType");
        Object d = data.getConstructor(List.class, List.class, focus, String.class)
                .newInstance(filtered, groups, focus.getField("UNFOCUSSED").get(null), null);
        return (String) call(d, "getJsonData");
    }

    private static String page(Framework fw, String type, Map<String, String> parameters) throws Exception
    {
        Object response = call(service(fw, type), "doCommand", parameters, new HashMap<String, String>(), null,
                InetAddress.getLoopbackAddress(), "/fusionreactor/reactor.htm", "GET");
        return read((InputStream) call(response, "getInputStream"));
    }

    /** B's fService page on a loopback port: its own doCommand, as B's page tracker calls it; behind the check, past its licence refusal. */
    private static HttpServer fServiceOfB(boolean behindCheck) throws Exception
    {
        final Object page = service(b, "pages.commands.ServiceCommand");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fusionreactor/fService.cfm", (HttpExchange ex) -> {
            try {
                Map<String, String> params = new HashMap<String, String>();
                for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                    String[] pair = kv.split("=", 2);
                    params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
                }
                Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    headers.put(h.getKey(), h.getValue().get(0));
                }
                byte[] body;
                String status;
                synchronized (page) {
                    Object r = call(page, "doCommand", params, headers, null, InetAddress.getLoopbackAddress(),
                            ex.getRequestURI().getPath(), ex.getRequestMethod());
                    for (Map.Entry<?, ?> h : ((Map<?, ?>) call(r, "getHeaders")).entrySet()) {
                        ex.getResponseHeaders().add((String) h.getKey(), (String) h.getValue());
                    }
                    ex.getResponseHeaders().add("Content-Type", (String) call(r, "getMime"));
                    status = (String) call(r, "getStatus");
                    body = read((InputStream) call(r, "getInputStream")).getBytes(StandardCharsets.UTF_8);
                    if (behindCheck && new String(body, StandardCharsets.UTF_8).startsWith("License Exception")) {
                        call(page, "transfer");
                        ex.getResponseHeaders().set("Content-Type", (String) call(page, "getResponseMime"));
                        status = (String) call(page, "getResponseStatus");
                        body = read((InputStream) call(page, "getResponseInputStream")).getBytes(StandardCharsets.UTF_8);
                    }
                }
                ex.sendResponseHeaders(Integer.parseInt(status.substring(0, 3)), body.length);
                ex.getResponseBody().write(body);
            }
            catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        server.start();
        return server;
    }

    // ---- framework plumbing

    private static File home(String conf) throws Exception
    {
        File home = Files.createTempDirectory("fr-home").toFile();
        new File(home, "conf").mkdirs();
        Files.write(new File(home, "conf/reactor.conf").toPath(), conf.getBytes(StandardCharsets.ISO_8859_1));
        return home;
    }

    private static Class<?> coreClass(Framework fw, String name) throws Exception
    {
        return core(fw).loadClass(P + name);
    }

    /** The registered service object of this component class, once it is there. */
    private static Object service(Framework fw, String type) throws Exception
    {
        BundleContext ctx = fw.getBundleContext();
        for (int i = 0; i < 100; i++) {
            for (ServiceReference<?> ref : ctx.getAllServiceReferences(null, SERVICES)) {
                Object s = ctx.getService(ref);
                if (s != null && s.getClass().getName().equals(P + type)) {
                    return s;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no service " + type);
    }

    private static void waitForDownAlert(final String server) throws Exception
    {
        waitFor(() -> {
            for (MimeMessage m : smtp.getReceivedMessages()) {
                if (m.getSubject().startsWith("FusionReactor Alert [UNAVAILABLE: " + server + "/")) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 150; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.call());
    }

    private static HttpURLConnection get(String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpA + path).openConnection();
        c.setReadTimeout(20000);
        return c;
    }
}
