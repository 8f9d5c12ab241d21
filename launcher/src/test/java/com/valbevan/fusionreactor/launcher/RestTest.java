/*
 * Runs one framework in a temporary home whose reactor.conf enables REST with local auth and a
 * DES-encoded password. The config also turns the processor on with zero workers and points target
 * 0 at a port nobody listens on yet. Tests call frest.cfm over HTTP: digest() answers the 401
 * challenge before sending the real request, and conf() rereads reactor.conf to see what
 * registration wrote. The restart test stops the framework and binds a receiver on the target
 * port. It then drops the worker override and relaunches with start-up rotation off, expecting the
 * queued zip to be posted. stop() cleans up whichever framework, receiver and system property are
 * current.
 */
package com.valbevan.fusionreactor.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valbevan.fusionreactor.launcher.LauncherTest.delete;
import static com.valbevan.fusionreactor.launcher.LauncherTest.freePort;
import static com.valbevan.fusionreactor.launcher.LauncherTest.status;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * The REST interface (digest auth, ENT, DEREG, FACT) and the transfer queue with a local receiver
 * named as analytics target 0. The first start runs no workers, so the entry of the old log folder
 * rotation waits in the queue while the receiver is down.
 */
public class RestTest
{
    /**
     * Replaced by the restart test's relaunch; stop() stops the latest instance.
     */
    private static Framework fw;
    private static File home;
    private static int port;
    /**
     * One string per POSTed zip, its entry names joined by commas; written by the receiver thread,
     * read by the test.
     */
    private static final List<String> received = new CopyOnWriteArrayList<String>();
    /**
     * Null until the restart test creates it, hence the check in stop().
     */
    private static HttpServer receiver;
    private static int receiverPort;

    @BeforeClass
    public static void start() throws Exception
    {
        port = freePort();
        receiverPort = freePort();
        home = Files.createTempDirectory("fr-home").toFile();
        new File(home, "conf").mkdirs();
        // The old log folder whose rotation entry waits in the queue, since no worker runs on the
        // first start.
        new File(home, "log/old1").mkdirs();
        Files.write(new File(home, "log/old1/a.log").toPath(), "old line\n".getBytes(StandardCharsets.UTF_8));
        Properties conf = new Properties();
        conf.setProperty("rest.enabled", "localauth");
        // The config holds the encoded form; digest() authenticates with the plain "restpw".
        conf.setProperty("rest.password", Des.enc("restpw"));
        conf.setProperty("fac.processor.enable", "true");
        conf.setProperty("fac.processor.workers", "0");
        conf.setProperty("fram.sendmode", "3");
        conf.setProperty("target.0", "http://127.0.0.1:" + receiverPort + "/collector");
        // Properties.store writes the same escaped format that conf() loads back.
        try (OutputStream out = new FileOutputStream(new File(home, "conf/reactor.conf"))) {
            conf.store(out, null);
        }
        fw = launch();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Launcher.stop(fw);
        if (receiver != null) {
            receiver.stop(0);
        }
        // Clears the flag set by the restart test so it does not leak into later test classes in
        // the same JVM.
        System.clearProperty("frnorotateonstartup");
        delete(home);
    }

    /** HELLO with the REST user's password; 401 and a new challenge with a wrong one. */
    @Test
    public void digestAuthentication() throws Exception
    {
        HttpURLConnection ok = digest("/", "restpw", null);
        assertEquals(200, ok.getResponseCode());
        // The body is FRREST/1.0/, then an id of hex digits and dashes, then "/ HELLO".
        assertTrue(body(ok).matches("FRREST/1.0/[-0-9a-f]+/ HELLO"));
        HttpURLConnection wrong = digest("/", "wrong", null);
        assertEquals(401, wrong.getResponseCode());
        assertTrue(wrong.getHeaderField("WWW-Authenticate").startsWith("Digest "));
    }

    /** ENT adds the server and its groups, an update joins only the new group, DEREG stop marks it offline. */
    @Test
    public void registerUpdateAndDeregister() throws Exception
    {
        // The same server registers twice: first with groups g1,g2, then with g1,g3, so only g3 is
        // new on the update.
        String reg = "name=peer&url=http://127.0.0.1:1/fusionreactor&hash=h1&fruid=peer-1&groups=";
        assertTrue(body(post("/ENT", reg + "g1,g2")).contains("SUCCESS: Added peer"));
        assertTrue(body(post("/ENT", reg + "g1,g3")).contains("SUCCESS"));
        Properties conf = conf();
        String index = null;
        for (String key : conf.stringPropertyNames()) {
            if (key.matches("remoting\\.server\\.\\d+\\.fruid") && conf.getProperty(key).equals("peer-1")) {
                // For a key such as "remoting.server.5.fruid" the split gives remoting, server, 5,
                // fruid, so the index is "5".
                index = key.split("\\.")[2];
            }
        }
        assertNotNull(index);
        String server = conf.getProperty("remoting.server." + index);
        // The server entry is comma-separated with the name inside, ending with the online flag
        // and the hash.
        assertTrue(server, server.contains(",peer,") && server.endsWith(",true,h1"));
        String id = server.split(",")[0];
        assertNull("no group -1", conf.getProperty("remoting.group.-1.servers"));
        // Every group's server list must be exactly this server's id, so the update added none of
        // its groups twice.
        for (String key : conf.stringPropertyNames()) {
            if (key.matches("remoting\\.group\\.\\d+\\.name")) {
                String servers = conf.getProperty(key.replace(".name", ".servers"));
                assertEquals(conf.getProperty(key), id, servers);
            }
        }
        // g1, g2 and g3 give three groups.
        assertEquals("3", conf.getProperty("remoting.group.count"));

        // DEREG is posted without an Authorization header.
        assertTrue(body(post("/DEREG", "fruid=peer-1&mode=stop")).contains("\"error\":false"));
        // mode=stop flips the online flag before the hash to false.
        assertTrue(conf().getProperty("remoting.server." + index).endsWith(",false,h1"));
    }

    /** FACT: an offload entry with nothing to zip fails cleanly; a single-mode entry is enqueued with the FRAM marker header. */
    @Test
    public void factAnswers() throws Exception
    {
        // QE carries a URL-encoded block of properties; FramMode is appended per request, 1 for
        // the offload and 2 for the single-mode entry.
        String qe = "QE=" + URLEncoder.encode("CrashRecovery=false\nDatum=1\nFramMode=", "UTF-8");
        HttpURLConnection offload = digest("/FACT", "restpw", qe + "1");
        assertEquals(200, offload.getResponseCode());
        assertTrue(body(offload).contains("FAILED: Could not zip"));
        HttpURLConnection single = digest("/FACT", "restpw", qe + "2");
        assertTrue(body(single).contains("SUCCESS: Enqueued"));
        assertEquals("0", single.getHeaderField("X-Archive-Time"));
    }

    /** The rotation's entry, queued while the receiver was down, is posted by a worker after a restart. */
    @Test
    public void queuedEntryIsSentAfterRestart() throws Exception
    {
        File queue = new File(home, "processor/faconnect-queue.pq");
        // Waits up to 15 s until both the queue file and the archive folder have content, then 500
        // ms more.
        for (int i = 0; i < 150 && !(queue.length() > 0 && new File(home, "archive").list().length > 0); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        assertTrue("entry not queued", queue.length() > 0);
        // The old log file is still there because no worker has sent its entry yet.
        assertTrue(new File(home, "log/old1/a.log").exists());
        // Stopped first so the receiver can be bound before the relaunch.
        Launcher.stop(fw);

        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", receiverPort), 0);
        receiver.createContext("/", ex -> {
            byte[] data = readAll(ex.getRequestBody());
            if ("POST".equals(ex.getRequestMethod())) {
                received.add(zipEntries(data));
            }
            byte[] answer = "receiver".getBytes(StandardCharsets.UTF_8);
            // Sends the exact body length rather than chunked encoding.
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        receiver.start();
        Properties conf = conf();
        // Without the override the worker count falls back to the core's own value instead of
        // zero.
        conf.remove("fac.processor.workers");
        try (OutputStream out = new FileOutputStream(new File(home, "conf/reactor.conf"))) {
            conf.store(out, null);
        }
        // Skips the start-up rotation, so the only thing posted is the queued entry from the first
        // run.
        System.setProperty("frnorotateonstartup", "true");
        fw = launch();
        for (int i = 0; i < 150 && received.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Exactly one post, whose zip holds the old folder's file under the plugin folder.
        assertEquals("[fr-logrotator-plugin/a.log]", received.toString());
        // Waits up to 5 s for the sent folder to be deleted.
        for (int i = 0; i < 50 && new File(home, "log/old1").exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse("sent files are deleted", new File(home, "log/old1").exists());
    }

    private static Framework launch() throws Exception
    {
        // Calls LauncherTest.status on the port after the launch, so callers continue only once
        // that call returns.
        Framework f = LauncherTest.launch(home, port);
        status(port);
        return f;
    }

    private static Properties conf() throws Exception
    {
        // Loaded fresh each time so it shows what the running server last wrote.
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf/reactor.conf"))) {
            p.load(in);
        }
        return p;
    }

    private static HttpURLConnection post(String path, String form) throws Exception
    {
        // Sent without any Authorization header.
        return open(path, form, null);
    }

    /** A request answered with HTTP Digest (MD5, qop=auth) as user restuser. */
    private static HttpURLConnection digest(String path, String password, String form) throws Exception
    {
        // The same form goes with both requests. The regex needs realm to come before nonce in the
        // challenge.
        HttpURLConnection first = open(path, form, null);
        assertEquals(401, first.getResponseCode());
        Matcher m = Pattern.compile("realm=\"([^\"]*)\".*nonce=\"([^\"]*)\"").matcher(first.getHeaderField("WWW-Authenticate"));
        assertTrue(m.find());
        String uri = "/fusionreactor/frest.cfm" + path;
        // HA1 is MD5 of user:realm:password, HA2 is MD5 of method:uri, and the response is MD5 of
        // HA1:nonce:nc:cnonce:qop:HA2, with nc and cnonce fixed.
        String ha1 = md5("restuser:" + m.group(1) + ":" + password);
        // A form makes the request a POST, so HA2 must name POST to match.
        String ha2 = md5((form == null ? "GET" : "POST") + ":" + uri);
        String response = md5(ha1 + ":" + m.group(2) + ":00000001:c0ffee:auth:" + ha2);
        return open(path, form, "Digest username=\"restuser\", realm=\"" + m.group(1) + "\", nonce=\"" + m.group(2) + "\", uri=\"" + uri
                + "\", qop=auth, nc=00000001, cnonce=\"c0ffee\", response=\"" + response + "\"");
    }

    private static HttpURLConnection open(String path, String form, String authorization) throws Exception
    {
        // The request is not sent until the caller asks for the response code or a stream.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/fusionreactor/frest.cfm" + path).openConnection();
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        if (form != null) {
            // setDoOutput turns the request into a POST; writing the form sends the body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception
    {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // An error response can have no error stream, which reads as an empty body.
        return in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
    }

    private static String md5(String s) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving a 32-character string.
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String zipEntries(byte[] zip)
    {
        StringBuilder names = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Commas go only between names, so one entry gives just its name.
                names.append(names.length() > 0 ? "," : "").append(e.getName());
            }
        }
        catch (java.io.IOException e) {
            // Any read error in the zip stream is reported as "not a zip".
            return "not a zip";
        }
        return names.toString();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads in 8 KB chunks until end of stream, then closes the stream itself.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
