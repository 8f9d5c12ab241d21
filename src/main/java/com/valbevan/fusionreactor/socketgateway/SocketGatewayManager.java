/*
 * Starts port watcher threads, each pairing a local port with a remote address and port, and keeps
 * them in a shared Vector so that shutdown can stop every one. Run from main, it takes the local
 * port, remote host and remote port from the arguments, starts one watcher and then sleeps in a
 * loop so the process stays alive.
 */
package com.valbevan.fusionreactor.socketgateway;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

public class SocketGatewayManager {

	private static final String LOGPREFIX = "SocketGateway: ";

	/**
	 * Threads watching for incoming connections.
	 */
	private Vector portWatcherThreads = new Vector();

	public void startAllPorts() {
	}

	public static void main(String[] args) throws Exception {
		// A missing or non-numeric argument throws out of main before any thread starts.
		int localPort = Integer.parseInt(args[0]);
		InetAddress remoteAddress = InetAddress.getByName(args[1]);
		int remotePort = Integer.parseInt(args[2]);

		SocketGatewayManager sgm = new SocketGatewayManager();
		sgm.createNewPortWatcherThread(localPort, remoteAddress, remotePort);

		// Stay alive
		for (;;) {
			Thread.sleep(10*1000);
		}
	}

	public void createNewPortWatcherThread(int localPort, InetAddress remoteAddress, int remotePort)
			throws IOException {

		PortWatcherThread pwt = new PortWatcherThread(localPort, remotePort, remoteAddress);
		// Adding under the Vector's lock keeps this from interleaving with the iteration in
		// shutdown.
		synchronized (portWatcherThreads) {
			portWatcherThreads.add(pwt);
		}
		// The thread is registered before it starts, so a later shutdown includes it.
		pwt.start();
	}

	public void shutdown() {
		synchronized (portWatcherThreads) {
			Iterator i = portWatcherThreads.iterator();
			while (i.hasNext()) {
				PortWatcherThread pwt = (PortWatcherThread) i.next();
				pwt.shutdown(true);
			}
		}
	}

}
