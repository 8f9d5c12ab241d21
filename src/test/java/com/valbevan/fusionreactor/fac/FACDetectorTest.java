/*
 * Checks REST peer detection against one loopback HTTP server that all tests in the class share.
 * Any path answers with a greeting line, except that a path under /secured with no Authorization
 * header gets a 401 carrying a Basic challenge. The configuration static is set before any test
 * and cleared afterwards. The url helper builds each peer address from the server's actual port,
 * so the tests run against whatever port the system gave.
 */
package com.valbevan.fusionreactor.fac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.config.osgi.TestConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Detection of a REST peer: the realm of a peer that asks for credentials is kept, so that posts to it
 * authenticate; a malformed address is a failed detection.
 */
public class FACDetectorTest {

    /**
     * Created and started once for the whole class in start, and stopped in stop.
     */
    private static HttpServer peer;

    @BeforeClass
    public static void start() throws Exception {
        // A static shared by every class in the run, so stop sets it back to null to keep it from
        // leaking into other tests.
        FusionReactor.configuration = TestConfiguration.start(Files.createTempDirectory("fr-home").toFile());
        // Port 0 has the system pick a free port, which url() later reads back through
        // getAddress().
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/", ex -> {
            boolean secured = ex.getRequestURI().getPath().startsWith("/secured");
            byte[] hello = "FRREST/1.0/abc/ HELLO".getBytes(StandardCharsets.UTF_8);
            // A client that retries with credentials after this challenge gets the greeting on its
            // second request.
            if (secured && ex.getRequestHeaders().getFirst("Authorization") == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"fram\"");
                // A length of -1 sends the 401 with no body at all.
                ex.sendResponseHeaders(401, -1);
            } else {
                ex.sendResponseHeaders(200, hello.length);
                ex.getResponseBody().write(hello);
            }
            // Each exchange is closed whichever branch was taken.
            ex.close();
        });
        peer.start();
    }

    @AfterClass
    public static void stop() {
        peer.stop(0);
        FusionReactor.configuration = null;
    }

    @Test
    public void realmOfAChallengingPeerIsKept() throws Exception {
        // The user info "u:p@" gives the detector the credentials it needs to get past the
        // challenge on /secured.
        DetectionResult secured = new FACDetector(url("u:p@", "/secured")).detect();
        assertTrue(secured.isOk());
        assertEquals(DetectionResult.TYPE_FRREST, secured.getTypeOfSystem());
        assertEquals("fram", secured.getRealm());
        // /open never challenges, so no realm is recorded.
        assertNull(new FACDetector(url("", "/open")).detect().getRealm());
    }

    @Test
    public void aMalformedAddressIsAFailedDetection() {
        // Without a scheme the address cannot be parsed as a URL; the test expects this failure in
        // the result rather than as a thrown exception.
        DetectionResult result = new FACDetector("127.0.0.1/frest.cfm", null, null).detect();
        assertFalse(result.isOk());
        assertTrue(result.getThrowable() instanceof MalformedURLException);
    }

    private static URL url(String userInfo, String path) throws Exception {
        // userInfo is either empty or ends in "@", so both forms give a valid authority.
        return new URL("http://" + userInfo + "127.0.0.1:" + peer.getAddress().getPort() + path);
    }
}
