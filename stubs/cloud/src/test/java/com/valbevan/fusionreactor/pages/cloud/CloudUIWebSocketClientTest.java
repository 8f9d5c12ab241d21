/*
 * Drives the Cloud UI tunnel client and the chat page against a loopback CloudServer. The OSGi and
 * licence objects they are bound to are dynamic proxies and fixed objects that answer far less
 * than the real ones. Any proxy method not handled here returns null, or false or 0 for the
 * licence. That includes methods such as BundleContext.registerService, which an OSGi framework
 * answers with a registration, never null.
 */
package com.valbevan.fusionreactor.pages.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.cloudstandin.CloudServer;
import com.valbevan.fusionreactor.config.osgi.ConfigurationService;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.filter.osgi.PageTracker;
import com.valbevan.fusionreactor.pages.toc.Chat;
import com.valbevan.fusionreactor.plugin.api.IODLServerMeta;
import com.valbevan.fusionreactor.plugin.toolkit.http.HttpFetcherServiceComponent;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.security.UserManager;
import com.valbevan.proto.tunnel.TunnelProto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * The Cloud UI tunnel client, started behind the licence check, against the stand-in cloud server;
 * and the chat page, called behind the licence check, against the stand-in's chat route.
 */
public class CloudUIWebSocketClientTest {

    static {
        System.setProperty("fr.ui.ws.startup_delay_ms", "0");
    }

    private static ComponentContext context;
    private static ConfigurationService config;
    private static UserManager users;
    /** The licence stand-in: unlicensed, no key. */
    private static final ILicense UNLICENSED = (ILicense) Proxy.newProxyInstance(ILicense.class.getClassLoader(),
        new Class<?>[] { ILicense.class }, (p, m, a) -> m.getReturnType() == boolean.class ? false : m.getReturnType() == long.class ? 0L : null);
    /**
     * Gives fixed ids instead of a licence session's. Each CloudServer here is built with
     * "client-1", so the tunnel's Basic credentials match only for that id, and the chat script
     * must name "session-1".
     */
    private static final ISessionProvider SESSION = new ISessionProvider() {
        public String getSessionId() {
            return "session-1";
        }

        public String getClientId() {
            return "client-1";
        }
    };
    private CloudServer cloud;
    private CloudUIWebSocketClient client;

    @BeforeClass
    public static void services() throws Exception {
        final File home = Files.createTempDirectory("cloud-home").toFile();
        new File(home, "html").mkdirs();
        try (InputStream index = PageTracker.class.getResourceAsStream("/html/findex.htm")) {
            Files.copy(index, new File(home, "html/findex.htm").toPath());
        }
        // getProperty answers only fr.home and gives null for every other key, where an OSGi
        // framework falls back to its framework and system properties. createFilter goes to
        // FrameworkUtil.createFilter as a framework's would. All other methods give null.
        final BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
            new Class<?>[] { BundleContext.class }, (p, m, a) -> m.getName().equals("getProperty")
                ? ("fr.home".equals(a[0]) ? home.getPath() : null)
                : m.getName().equals("createFilter") ? FrameworkUtil.createFilter((String) a[0]) : null);
        // Only getBundleContext is answered. getProperties gives null here, where the OSGi
        // component runtime always passes a Dictionary.
        context = (ComponentContext) Proxy.newProxyInstance(ComponentContext.class.getClassLoader(),
            new Class<?>[] { ComponentContext.class }, (p, m, a) -> m.getName().equals("getBundleContext") ? bundleContext : null);
        config = new ConfigurationService();
        call(config, "activate", context);
        users = new UserManager();
        call(users, "bindConfiguration", config);
        call(users, "activate", context);
        PageTracker pages = new PageTracker();
        call(pages, "bindUserManager", users);
        call(pages, "bindConfiguration", config);
        call(pages, "bindLogger", LogTools.getLog(bundleContext, "PageTracker"));
        FusionReactor.configuration = config;
    }

    @After
    public void stop() {
        if (client != null) {
            client.shutdown();
        }
        cloud.stop();
    }

    @Test
    public void tunnelServesPagesOnlyToALoggedInUser() throws Exception {
        connect();
        cloud.send("GET", "/", Collections.singletonMap("Cookie",
            users.getCookieName() + "=" + users.generateAuthenticationCookie("Administrator")));
        TunnelProto.HttpResponse home = cloud.take(10000);
        assertEquals(200, home.getStatusCode());
        assertEquals("text/html", home.getHeadersOrThrow("Content-Type"));
        assertTrue(home.getBody().toStringUtf8().contains("instanceName: 'console'"));

        cloud.send("GET", "/", Collections.<String, String>emptyMap());
        TunnelProto.HttpResponse refused = cloud.take(10000);
        assertEquals(403, refused.getStatusCode());
        assertEquals("agent: forbidden", refused.getBody().toStringUtf8());
    }

    @Test
    public void reconnectsAfterTheCloudCloses() throws Exception {
        connect();
        cloud.closeTunnel();
        assertTrue(cloud.awaitTunnel(10000));
        waitUntil(client::isConnected);
    }

    @Test
    public void connectsThroughAProxyThatAsksForBasicAuth() throws Exception {
        Map<String, String> proxy = new HashMap<String, String>();
        proxy.put("fr.http.proxy.enabled", "true");
        proxy.put("fr.http.proxyHost", "127.0.0.1");
        proxy.put("fr.http.proxyPort", String.valueOf(startProxy("Basic " + base64("user:secret"))));
        proxy.put("fr.http.proxyUser", "user");
        proxy.put("fr.http.proxyPassword", "secret");
        proxy.put("fr.http.proxyAuthType", "basic");
        proxy.put("ignore_encrypt_des", "fr.http.proxyPassword");
        config.applyChanges(proxy);
        try {
            connect();
        } finally {
            config.setValue("fr.http.proxy.enabled", "false");
        }
    }

    @Test
    public void badEndpointDisablesTheClient() throws Exception {
        cloud = new CloudServer("client-1", null);
        client = newClient("ws://bad host/x");
        assertFalse(client.isEnabled());
        assertEquals("none", client.getEndpoint());
    }

    @Test
    public void refusedAttemptsLeaveNoEventLoopRunning() throws Exception {
        cloud = new CloudServer("another-client", null);
        client = newClient("ws://127.0.0.1:" + cloud.start(0) + CloudServer.PATH);
        enableBehindLicenceCheck();
        client.connect();
        client.connect();
        assertFalse(client.isConnected());
        Thread.sleep(500);
        assertEquals(1, eventLoops());
        client.shutdown();
        waitUntil(() -> eventLoops() == 0);
    }

    /** wss: a trusted certificate issued for another host is refused, one for the endpoint's host taken. */
    @Test
    public void wssTakesOnlyACertificateForTheEndpointHost() throws Exception {
        File store = new File(Files.createTempDirectory("tunnel-tls").toFile(), "tunnel.p12");
        for (String[] cert : new String[][] { { "cloud", "dns:localhost,ip:127.0.0.1" }, { "other", "dns:other.example" } }) {
            assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", cert[0],
                "-keyalg", "RSA", "-dname", "CN=" + cert[0], "-ext", "SAN=" + cert[1], "-validity", "2", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start().waitFor());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            cloud = new CloudServer("client-1", null);
            int plain = cloud.start(0);
            client = newClient("wss://127.0.0.1:" + startTls(store, "other", plain) + CloudServer.PATH);
            enableBehindLicenceCheck();
            client.connect();
            assertFalse(client.isConnected());
            client.shutdown();
            client = newClient("wss://127.0.0.1:" + startTls(store, "cloud", plain) + CloudServer.PATH);
            enableBehindLicenceCheck();
            client.connect();
            assertTrue(client.isConnected());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    /** The chat page fetches the stand-in's script, fills it, reuses it once, fetches again; stand-in gone: empty code, logged. */
    @Test
    public void chatPageInjectsTheStandInsScript() throws Exception {
        cloud = new CloudServer("client-1", null);
        System.setProperty("fr.cloud.endpoint", "http://127.0.0.1:" + cloud.start(0));
        Chat chat = new Chat();
        System.clearProperty("fr.cloud.endpoint");
        HttpFetcherServiceComponent http = new HttpFetcherServiceComponent();
        call(http, "bindConfiguration", config);
        final List<String> logged = new ArrayList<String>();
        // Keeps String.valueOf of the second argument, which is the message of log(int, String),
        // instead of writing a log entry. The level is dropped.
        call(chat, "bindLogService", Proxy.newProxyInstance(LogService.class.getClassLoader(), new Class<?>[] { LogService.class },
            (p, m, a) -> logged.add(String.valueOf(a[1]))));
        call(chat, "bindLicenseService", UNLICENSED);
        call(chat, "bindSessionProviderService", SESSION);
        call(chat, "bindHttpService", http);
        call(chat, "bindConfigService", config);
        call(chat, "bindMetaData", (IODLServerMeta) Collections::emptyList);
        String script = "chat.start({session: 'session-1', license: '', account: ''});";
        assertEquals(script, chatCode(chat));
        assertEquals(script, chatCode(chat));
        assertEquals(script, chatCode(chat));
        assertEquals(2, cloud.chatScripts());
        cloud.stop();
        assertEquals(script, chatCode(chat));
        assertEquals("", chatCode(chat));
        assertTrue(logged.toString(), logged.size() == 1 && logged.get(0).startsWith("Support chat code not fetched"));
    }

    /** Calls the page's own doCommand and answers its decoded code; the type must be inject. */
    private static String chatCode(Chat chat) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        relay(chat.doCommand(new HashMap<String, String>(), new HashMap<String, String>(), null, null, "/fusionreactor/reactor.htm", "GET")
            .getInputStream(), out);
        String json = out.toString("UTF-8");
        assertTrue(json, json.contains("\"type\":\"inject\""));
        return new String(Base64.getDecoder().decode(json.replaceAll(".*\"code\":\"([^\"]*)\".*", "$1").replace("\\/", "/")),
            StandardCharsets.UTF_8);
    }

    /** Starts the stand-in and the client, the client behind the licence check, and waits for the tunnel. */
    private void connect() throws Exception {
        cloud = new CloudServer("client-1", null);
        client = newClient("ws://127.0.0.1:" + cloud.start(0) + CloudServer.PATH);
        enableBehindLicenceCheck();
        client.restartAsync();
        assertTrue(cloud.awaitTunnel(10000));
        waitUntil(client::isConnected);
    }

    /** The licence stand-in refuses, so the test turns on what a cloud licence would. */
    private void enableBehindLicenceCheck() throws Exception {
        assertFalse(client.isEnabled());
        Field enabled = CloudUIWebSocketClient.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(client, true);
    }

    /** A client activated with an unlicensed licence and a session of client id "client-1". */
    private static CloudUIWebSocketClient newClient(String endpoint) {
        CloudUIWebSocketClient client = new CloudUIWebSocketClient();
        client.bindLicense(UNLICENSED);
        client.bindSessionProvider(SESSION);
        client.bindConfig(config);
        System.setProperty("fr.ui.ws.endpoint", endpoint);
        try {
            client.activate(context);
        } finally {
            System.clearProperty("fr.ui.ws.endpoint");
        }
        return client;
    }

    /**
     * A loopback HTTP CONNECT proxy: answers 407 (Basic) until the request carries the given
     * Proxy-Authorization, takes only a host:port target, then relays bytes. Returns its port.
     */
    private static int startProxy(final String authorization) throws Exception {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                final Socket agent = server.accept();
                daemon(() -> {
                    InputStream in = agent.getInputStream();
                    OutputStream out = agent.getOutputStream();
                    while (true) {
                        StringBuilder head = new StringBuilder();
                        for (int c; head.indexOf("\r\n\r\n") < 0; head.append((char) c)) {
                            if ((c = in.read()) < 0) {
                                return;
                            }
                        }
                        String target = head.toString().split(" ")[1];
                        if (!head.toString().contains("Proxy-Authorization: " + authorization)) {
                            out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"x\"\r\n"
                                + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        } else if (target.matches("[^/]+:\\d+")) {
                            Socket upstream = new Socket(target.split(":")[0], Integer.parseInt(target.split(":")[1]));
                            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                            daemon(() -> relay(upstream.getInputStream(), out));
                            relay(in, upstream.getOutputStream());
                            return;
                        } else {
                            agent.close();
                            return;
                        }
                    }
                });
            }
        });
        return server.getLocalPort();
    }

    /** A loopback TLS front with the store's certificate of the given alias, relaying to a plain port. Returns its port. */
    private static int startTls(File store, String alias, final int target) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        keys.deleteEntry(alias.equals("cloud") ? "other" : "cloud");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        final ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                final Socket agent = server.accept();
                final Socket upstream = new Socket(InetAddress.getLoopbackAddress(), target);
                daemon(() -> relay(upstream.getInputStream(), agent.getOutputStream()));
                daemon(() -> relay(agent.getInputStream(), upstream.getOutputStream()));
            }
        });
        return server.getLocalPort();
    }

    private static int eventLoops() {
        int eventLoops = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            eventLoops += t.getName().contains("Cloud UI - Netty Thread Group") ? 1 : 0;
        }
        return eventLoops;
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void daemon(final Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // connection gone
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void relay(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            out.flush();
        }
        out.close();
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
