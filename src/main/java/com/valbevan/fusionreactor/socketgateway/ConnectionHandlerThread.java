package com.valbevan.fusionreactor.socketgateway;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Relays one client connection to remoteAddress:remotePort. The two readers wake this thread by
 * notifying on this object, and this thread performs every write in both directions.
 */
public class ConnectionHandlerThread extends Thread {
	private Socket clientSocket;

	private Socket forwardedSocket;

	long bytesFromClient = 0;

	long bytesToClient = 0;

	private int remotePort;

	private InetAddress remoteAddress;

	private PortWatcherThread parentWatcher;

	private DataInputStream clientDataInputStream;
	private DataOutputStream clientDataOutputStream;
	private DataInputStream serverDataInputStream;
	private DataOutputStream serverDataOutputStream;

	private AsynchronousDataReader adrFromClient;
	private AsynchronousDataReader adrFromServer;

	boolean running = false;

	private Thread currentThread;

	public ConnectionHandlerThread(Socket clientSocket, int remotePort, InetAddress remoteAddress, PortWatcherThread thread) throws IOException {
		this.clientSocket = clientSocket;
		this.remotePort = remotePort;
		this.remoteAddress = remoteAddress;
		this.parentWatcher = thread;

		clientDataInputStream = new DataInputStream(clientSocket.getInputStream());
		clientDataOutputStream = new DataOutputStream(clientSocket.getOutputStream());
		// The forward connection opens here. If it fails, the IOException escapes the constructor
		// before any reader thread starts.
		forwardedSocket = new Socket(remoteAddress, remotePort);
		serverDataInputStream = new DataInputStream(forwardedSocket.getInputStream());
		serverDataOutputStream = new DataOutputStream(forwardedSocket.getOutputStream());

		adrFromClient = new AsynchronousDataReader(clientDataInputStream, "FusionReactor Socket Gateway: Asynchronous Data Reader [client] (" + clientSocket.getRemoteSocketAddress().toString() + " -> " + forwardedSocket.getRemoteSocketAddress().toString() + ")", this);
		adrFromServer = new AsynchronousDataReader(serverDataInputStream, "FusionReactor Socket Gateway: Asynchronous Data Reader [server] (" + forwardedSocket.getRemoteSocketAddress().toString() + " -> " + clientSocket.getRemoteSocketAddress().toString() + ")", this);

		adrFromClient.start();
		adrFromServer.start();
	}

	public void run() {
		running = true;
		currentThread = Thread.currentThread();
		Thread.currentThread().setName("FusionReactor Socket Gateway: Connection Handler (remote client " + clientSocket.getRemoteSocketAddress().toString() + " forwarding to " + forwardedSocket.getRemoteSocketAddress().toString());
		/*
		 * This is the loop which monitors the two asynchronous threads and
		 * copies stuff around.
		 */
		try {
			while (running) {
				synchronized (this) {
					// wait() releases this monitor, and the readers must take the same monitor to
					// notify. It waits only while there is nothing to poll, so a notify sent before
					// the wait is not lost. Polling happens under the lock after each wake-up.
					if (adrFromClient.running && adrFromServer.running && !adrFromClient.hasDataReady() && !adrFromServer.hasDataReady()) {
						wait();
					}
					pollAsynchronousReaders();
				}
			}
		} catch (Exception e) {
			try {
				pollAsynchronousReaders();
			} catch (Exception e1) {
			} finally {
				running = false;
				parentWatcher.connectionHandlerThreadExitCallback(this);
				adrFromClient.shutdown();
				adrFromServer.shutdown();
			}
			return;
		} catch (Throwable e) {
			try {
				pollAsynchronousReaders();
			} catch (Exception e1) {
			} finally {
				running = false;
				parentWatcher.connectionHandlerThreadExitCallback(this);
				adrFromClient.shutdown();
				adrFromServer.shutdown();
			}
			throw e;
		}
		try {
			pollAsynchronousReaders();
		} catch (Exception e) {
		} finally {
			running = false;
			parentWatcher.connectionHandlerThreadExitCallback(this);
			adrFromClient.shutdown();
			adrFromServer.shutdown();
		}
	}

	private void pollAsynchronousReaders() throws IOException {
		// Forward any pending data in both directions, then stop once
		// either reader has finished.
		pollClient();
		pollServer();
		boolean close = false;
		// When either side stops, the other reader is shut down so its blocked read ends; the loop
		// then exits.
		if (!adrFromClient.running) {
			adrFromServer.shutdown();
			close = true;
		}
		if (!adrFromServer.running) {
			adrFromClient.shutdown();
			close = true;
		}
		if (close) {
			running = false;
		}
	}

	/**
	 * Forwards any data read from the server to the client.
	 * 
	 * @throws IOException
	 */
	private void pollServer() throws IOException {
		if (adrFromServer.hasDataReady()) {
			byte[] data = adrFromServer.readData();
			// The byte counters total what was forwarded and are printed by the watcher when this
			// handler exits.
			bytesToClient += data.length;
			clientDataOutputStream.write(data, 0, data.length);
			clientDataOutputStream.flush();
		}
	}

	private void pollClient() throws IOException {
		if (adrFromClient.hasDataReady()) {
			byte[] data = adrFromClient.readData();
			bytesFromClient += data.length;
			serverDataOutputStream.write(data, 0, data.length);
			serverDataOutputStream.flush();
		}
	}

	public void shutdown() {
		try {
			// Closing the readers' streams ends their blocked reads; their exit notify wakes the loop.
			running = false;
			adrFromClient.shutdown();
			adrFromServer.shutdown();
		} catch (Exception e) {
			// Oh well, try.
		}
	}
}
