/*
 * Listens on a local port and, for each accepted client, creates a ConnectionHandlerThread that
 * opens its own socket to the remote address and port and relays bytes both ways. Handlers are
 * tracked in a Vector guarded by its own monitor; each handler removes itself through
 * connectionHandlerThreadExitCallback as it exits. shutdown stops accepting by closing the server
 * socket and can also shut down every tracked handler.
 */
package com.valbevan.fusionreactor.socketgateway;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

class PortWatcherThread extends Thread {

	private int localPort;
	private int remotePort;
	private InetAddress remoteAddress;
	private ServerSocket socket;
	private boolean running = false;
	private Thread runningThread;

	private Vector activeConnectionHandlerThreads;

	PortWatcherThread(int localPort, int remotePort, InetAddress remoteAddress) throws IOException {
		this.localPort = localPort;
		this.remotePort = remotePort;
		// A null remote address forwards to the local host.
		this.remoteAddress = remoteAddress != null ? remoteAddress : InetAddress.getLocalHost();
		activeConnectionHandlerThreads = new Vector();
		// Binding here means an in-use port fails in the constructor, before the thread is
		// started.
		socket = new ServerSocket(localPort);
	}

	public void run() {
		Thread.currentThread().setName("FusionReactor Socket Gateway: Port Watcher (port " + localPort + ")");
		running = true;
		runningThread = Thread.currentThread();
		try {
			while (running) {
				// An IOException from accept, such as closing the socket in shutdown, ends the loop.
				Socket clientSocket = socket.accept();
				ConnectionHandlerThread cht;
				try {
					cht = new ConnectionHandlerThread(clientSocket, remotePort, remoteAddress, this);
				} catch (IOException e) {
					// An unreachable forward target drops this client only.
					clientSocket.close();
					continue;
				}

				// Added before start, because the handler's run ends by calling the exit callback,
				// which removes it from this list.
				synchronized (activeConnectionHandlerThreads) {
					activeConnectionHandlerThreads.add(cht);
				}
				cht.start();
			}
		} catch (IOException e) {

		}
	}

	public void shutdown(boolean shutdownClients) {
		this.running = false;
		runningThread.interrupt();
		try {
			socket.close();
		} catch (IOException e) {
		}

		if (shutdownClients) {
			// Holds the list lock while iterating, so exit callbacks from handlers finishing
			// meanwhile wait until the loop is done.
			synchronized (activeConnectionHandlerThreads) {
				Iterator i = activeConnectionHandlerThreads.iterator();
				while (i.hasNext()) {
					ConnectionHandlerThread cht = (ConnectionHandlerThread) i.next();
					cht.shutdown();
				}
			}
		}
	}

	/**
	 * Called from each handler's run as it ends; prints that connection's byte counts in both
	 * directions.
	 */
	public void connectionHandlerThreadExitCallback(ConnectionHandlerThread cht) {
		synchronized (activeConnectionHandlerThreads) {
			activeConnectionHandlerThreads.remove(cht);
			System.out.println("Bytes From Client: " + cht.bytesFromClient);
			System.out.println("Bytes To Client: " + cht.bytesToClient);
		}
	}
}
