/*
 * Tracks one monitored server's status, status and last-seen times, and notification history, and
 * decides whether a down or up notification or a script should fire. The constructor copies the id
 * and URL from an IServer. The should* checks and incrementUpNotifications lock on the instance,
 * while the plain setters and getters do not. isConnected asks the federated data manager for this
 * server's worker and reports that worker's connection.
 */
package com.valbevan.fusionreactor.monitor;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.FederatedDataManager;
import com.valbevan.fusionreactor.federated.FederatedDataWorker;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.federated.NoFederatedDataWorkerException;

public class ServerStatus {
	
	private int id;
	private String url;
	private int status;
	private long statusTime;
	private long lastSeenTime;
	private boolean notifiedDown = false;
	
	// Indicates whether we have notified up 0 times, once, or 2 or more times
	private long upNotifications = 0;
	
	static final long NEVER_SEEN = -1;
	
	ServerStatus(IServer server, int initialStatus, long startTime, boolean downAtInitialPoll) {
		id = server.getId();
		url = server.getUrl();
		status = initialStatus;
		statusTime = startTime;
		// A server that is down at the first poll gets NEVER_SEEN rather than the start time, so
		// the last-seen time records no sighting that never happened.
		if (!downAtInitialPoll) {
			lastSeenTime = startTime;
		}
		else {
			lastSeenTime = NEVER_SEEN;
		}
	}
	
	public void incrementUpNotifications() {
		synchronized (this) {
			// At Long.MAX_VALUE the count wraps to 1, not 0, so it stays positive and the down and
			// up checks still read it as "notified up before".
			if (upNotifications == Long.MAX_VALUE) {
				upNotifications = 1;
			}
			else {
				upNotifications++;
			}
		}
	}
	
	public boolean shouldRunScript() {
		synchronized (this) {
			return getStatus() == FederatedDataManager.WORKER_STATUS_FAILING;
		}
	}
	
	public boolean shouldNotifyDown() {
		synchronized (this) {
			// A down notification is due only if none has been sent yet and at least one up
			// notification was counted; with upNotifications at 0 this is false.
			return !notifiedDown && upNotifications > 0;
		}
	}
	
	public boolean shouldNotifyUp() {
		synchronized (this) {
			// True before any up notification has been counted, or once a down notification has
			// been sent.
			return notifiedDown || upNotifications == 0;	
		}
	}
	
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}
	public void setStatusTime(long statusTime) {
		this.statusTime = statusTime;
	}
	public long getStatusTime() {
		return statusTime;
	}
	public void setLastSeenTime(long lastSeenTime) {
		this.lastSeenTime = lastSeenTime;
	}
	public long getLastSeenTime() {
		return lastSeenTime;
	}
	public void setNotifiedDown(boolean notifiedDown) {
		this.notifiedDown = notifiedDown;
	}
	public boolean isNotifiedDown() {
		return notifiedDown;
	}
	
	public boolean isConnected() throws NoFederatedDataWorkerException {
		FederatedDataWorker fdw = FusionReactor.federatedDataManager.getWorker(this);
		if (fdw == null) {
			throw new NoFederatedDataWorkerException();
		} else {
			return fdw.isConnected();
		}
	}
}
