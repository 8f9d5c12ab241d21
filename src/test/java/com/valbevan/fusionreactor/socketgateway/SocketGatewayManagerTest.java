/*
 * Checks that SocketGatewayManager relays a local port to a target address and port over loopback,
 * using an echo server on a free port as the target. Each test opens a watcher with
 * createNewPortWatcherThread and checks the bytes that come back. tearDown shuts the gateway down
 * and closes the echo server. The tests cover clients served one after another, a refused target
 * that drops only the current client, and shutdown closing a client that is still connected.
 */
package com.valbevan.fusionreactor.socketgateway;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class SocketGatewayManagerTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own gateway.
     */
    private final SocketGatewayManager gateway = new SocketGatewayManager();
    private ServerSocket echo;

    @After
    public void tearDown() throws IOException {
        gateway.shutdown();
        // Closing the echo socket makes its accept loop fail and end.
        if (echo != null) echo.close();
    }

    @Test(timeout = 20000)
    public void relaysClientsInTurnToTheTarget() throws Exception {
        startEcho(freePort());
        int local = freePort();
        gateway.createNewPortWatcherThread(local, InetAddress.getLoopbackAddress(), echo.getLocalPort());
        assertEquals("first", roundTrip(local, "first"));
        assertEquals("second", roundTrip(local, "second"));
    }

    @Test(timeout = 20000)
    public void aRefusedTargetDropsOnlyThatClient() throws Exception {
        int target = freePort();
        int local = freePort();
        gateway.createNewPortWatcherThread(local, InetAddress.getLoopbackAddress(), target);
        // No server listens on the target yet, so the gateway closes this client and the read
        // returns -1 for end of stream.
        try (Socket refused = new Socket(InetAddress.getLoopbackAddress(), local)) {
            assertEquals(-1, refused.getInputStream().read());
        }
        // The echo server now starts on the same target port. The next client gets through, which
        // shows the watcher kept listening after the refusal.
        startEcho(target);
        assertEquals("after", roundTrip(local, "after"));
    }

    @Test(timeout = 20000)
    public void shutdownClosesAnOpenClient() throws Exception {
        startEcho(freePort());
        int local = freePort();
        gateway.createNewPortWatcherThread(local, InetAddress.getLoopbackAddress(), echo.getLocalPort());
        try (Socket open = new Socket(InetAddress.getLoopbackAddress(), local)) {
            open.getOutputStream().write('x');
            // One byte echoed back shows the client is relayed before shutdown.
            assertEquals('x', open.getInputStream().read());
            gateway.shutdown();
            // After shutdown the open client reads end of stream.
            assertEquals(-1, open.getInputStream().read());
        }
    }

    private String roundTrip(int port, String text) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.getOutputStream().write(text.getBytes("UTF-8"));
            // The buffer is sized in characters, which matches the byte count only for ASCII text.
            // readFully waits until every byte has arrived, even if TCP splits the reply.
            byte[] back = new byte[text.length()];
            new DataInputStream(s.getInputStream()).readFully(back);
            return new String(back, "UTF-8");
        }
    }

    private void startEcho(int port) throws IOException {
        echo = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Runs until the socket is closed. accept then throws, the exception is caught, and
            // the loop exits.
            while (!echo.isClosed()) {
                try (Socket c = echo.accept()) {
                    InputStream in = c.getInputStream();
                    OutputStream out = c.getOutputStream();
                    byte[] buf = new byte[256];
                    // Echoes until the client ends its stream and read returns -1.
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive after the tests finish.
        t.setDaemon(true);
        t.start();
    }

    private static int freePort() throws IOException {
        // Port 0 picks a free port. The socket closes before the port is returned, so the caller
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
