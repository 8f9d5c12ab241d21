package com.valbevan.fusionreactor.federated;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.monitor.ServerStatus;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

 /**
  * Keeps one polling worker per monitored server, keyed by server id. Collection is rebuilt when
  * an OSGi "RemotingServersChangeEvent" arrives.
  */
 public class FederatedDataManager implements EventHandler {
    private final Map<Integer, FederatedDataWorker> workerThreads = new ConcurrentHashMap<Integer, FederatedDataWorker>();

    public static final int WORKER_STATUS_INSTANTIATED = 0;
    public static final int WORKER_STATUS_OK = 1;
    public static final int WORKER_STATUS_UNAUTHORIZED = 2; // we got a poll and the response said that our password was incorrect
    public static final int WORKER_STATUS_STOP_PENDING = 3; // our thread has been told to stop but it hasn't yet
    public static final int WORKER_STATUS_STOPPED = 4; // our thread has stopped
    public static final int WORKER_STATUS_FAILING = 5; // our thread failed to get a result last time
    public static final int WORKER_STATUS_NO_WORKER = 6; // no thread exists for this server
    public static final int WORKER_STATUS_EXPIRED = 7;
    public static final int WORKER_STATUS_CONNECTING = 8;
    public static final int WORKER_STATUS_NOT_ENTERPRISE = 9;
    public static final int WORKER_STATUS_LICENSE_ERR = 10;
    public static final int WORKER_STATUS_EPHEMERAL_NOPOLL_NASCENT = 11;
    
    // defines the number of failed polls that is considered a failed connection
    protected static int serverMonitoringFailureThreshold = 3;
    
	/**
	 * Registers this instance as an OSGi EventHandler for the servers-change topic, so
	 * FusionReactor.bundleContext must already be set. Every construction registers another
	 * handler.
	 */
	public FederatedDataManager() {
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put(EventConstants.EVENT_TOPIC, "RemotingServersChangeEvent");
		props.put("Service Name", FederatedData.class.getName());
		FusionReactor.bundleContext.registerService(
				EventHandler.class.getName(), this, props);
	}

	/**
	 * Works on FusionReactor.federatedDataManager, not necessarily on this instance. An existing
	 * manager has its workers stopped first. A missing one is this instance.
	 */
	public void init() {
		if(FusionReactor.federatedDataManager != null) {
			FusionReactor.federatedDataManager.stopCollecting();
		} else {
	        FusionReactor.federatedDataManager = this;
	    }
		
		String serverMonitoringPollThresholdString = FusionReactor.configuration.getStringValue("monitoring.poll_failure_threshold");
	     if(FusionReactor.isEnterpriseEdition() && serverMonitoringPollThresholdString != null) {
	    	 // Only read on Enterprise Edition. A non-numeric value makes Integer.parseInt throw
	    	 // NumberFormatException.
	    	 serverMonitoringFailureThreshold = Integer.parseInt(serverMonitoringPollThresholdString);
	     }
	     FusionReactor.log("FusionReactor will consider " + serverMonitoringFailureThreshold + " failed poll(s) to be a failed connection.");
	     if(FusionReactor.isEnterpriseEdition()) {
	    	 FusionReactor.federatedDataManager.startCollecting(); // This thread only need run on EE.
	     }
	}

    /**
     * Creates a thread for each of the monitored servers which have a status of online = true.
     * If a thread already exists for a given configured server then the existing thread is
     * reused (and started if it isn't alive).
     */
    public synchronized void startCollecting() {
        // Locking the map serializes this loop with the URL lookup in getWorker(String).
        synchronized(workerThreads) {
			for (IServer server : ServersHelper.getServers()) {
                try {
					// A failure for one server is logged and skipped, so the remaining servers
					// still get workers.
					startOneWorkerThread(server);
				} catch(Exception e) {
                    log("While creating a FederatedDataWorker " + e.getMessage());
                    FusionReactorService.log(e);
				}
			}
        }
    }

    /**
     * Starts a periodic poll on a specific server.
	 * @param server The server to poll.
     * @throws Exception
     */
	private FederatedDataWorker startOneWorkerThread(IServer server) throws Exception {
		int serverId = server.getId();
		
		// Offline servers get no worker, and null is returned.
		if(server.isOnline()) {
			// Check if there's already a FederatedDataWorker for this server.
			FederatedDataWorker fdw = null;
			// Matches by URL, not id. A worker already polling this URL is reused and stored under
			// this server's id, in addition to any key it already has.
			for(FederatedDataWorker federatedDataWorker : workerThreads.values()) {
				if(federatedDataWorker.getServerUrl().equals(server.getUrl())) {
					fdw = federatedDataWorker;
					break;
				}
			}
			if(fdw == null) fdw = new FederatedDataWorker(server, this);
	
			// The isAlive check keeps an already running worker from being started a second time.
			if (!fdw.isAlive()) fdw.start();
			workerThreads.put(serverId, fdw);
			return fdw;
		}
		
		return null; 

	}

	/**
	 * Looks up by id first and falls back to matching the URL.
	 */
	public FederatedDataWorker getWorker(ServerStatus serverStatus) {
		FederatedDataWorker fdw = getWorker(serverStatus.getId());
		if(fdw == null) {
			// Try and get it based on URL
			fdw = getWorker(serverStatus.getUrl());
		}
		return fdw;
	}

	public FederatedDataWorker getWorker(IServer server) {
		FederatedDataWorker fdw = getWorker(server.getId());
		if(fdw == null) {
			// Try and get it based on URL
			fdw = getWorker(server.getUrl());
		}
		return fdw;
	}

	private FederatedDataWorker getWorker(int id) {
		return workerThreads.get(new Integer(id));
	}

	private FederatedDataWorker getWorker(String url) {
		// A null URL returns null without scanning.
		if(url == null) return null;
		synchronized(workerThreads) {
			for(FederatedDataWorker curFdw : workerThreads.values()) {
				if (curFdw.getServerUrl().equals(url)) {
					return curFdw;
				}
			}
			return null;
		}
	}

    /**
     * Signals the thread for each monitored server to stop and cleans out the
     * thread table. Not a conventional stop() - the stop is asynchronous i.e.
     * this method returns immediately.
     *  
     */
	public void stopCollecting() {
        log("Signalling stop to all workers.");
        // halt clears the running flag, and interrupt wakes the worker from its sleep so it exits
        // promptly. A worker may still be mid-poll after this returns.
        for (FederatedDataWorker fdw : workerThreads.values()) {
            fdw.halt();
            fdw.interrupt();
        }
        // Clearing the map means the next startCollecting builds new workers instead of reusing
        // halted ones.
        workerThreads.clear();
        log("Signal complete");
    }

    /**
     * Signals the thread for the specified serverId to stop, or stops them all
     * if the id is not specified.
	 * @param serverId The id of the monitored server to stop collection for, or NULL to stop for all servers.
     */
	public void stopCollecting(Integer serverId) {
        if (serverId == null) {
            stopCollecting();
            return;
        }
        FederatedDataWorker fdw = getWorker(serverId.intValue());
        // An id with no worker falls back to stopping every worker.
        if (fdw == null) {
            log("Could not locate thread for server ID: " + serverId + ", stopping all.");
            stopCollecting();
            return;
        }
        log("Signalling stop to: " + fdw.getServerUrl());
        fdw.halt();
        fdw.interrupt();
        // Removes every id's key for this worker, as servers sharing its URL share it too.
        workerThreads.values().removeAll(Collections.singleton(fdw));
        log("Worker has stopped.");
    }
    

	public FederatedData getLatestFederatedData(IServer server) throws NullPointerException {
		// Ephemeral servers are not polled. Their data comes from the server object itself.
		if(server.isEphemeral()) {
			return server.getEmbeddedFederatedData();
		}
		FederatedDataWorker fdw = getWorker(server);
		if (fdw == null) {
			FusionReactor.log("No FederatedWorkerThread is servicing Server ID " + server.getId() + " (" + server.getUrl() + ")");
			return null;
        }
        // Null until this worker has completed at least one successful poll.
        return fdw.getLatestFederatedData();
    }
    
    /**
     * Gets the last recorded status of the specified server's polling thread.
	 * @param serverId The Id of the server to check
	 * @return One of the WORKER_STATUS_* values defined in this class.
     */
    public int getPollStatus(int serverId) throws NullPointerException {
        FederatedDataWorker fdw = workerThreads.get(serverId);
        if (fdw == null)
            return WORKER_STATUS_NO_WORKER;
        return fdw.getStatus();
    }

    static void log(String message) {
        FusionReactor.log(FederatedDataManager.class.getSimpleName()+": "+message);
    }

    static void debug(String message) {
        FusionReactor.debug(FederatedDataManager.class.getSimpleName()+": "+message);
	}

    /**
     * Unlisted codes map to "UNKNOWN". Note that FAILING reads as "FAILED" and NO_WORKER reads as
     * "NOT POLLED".
     */
    public static String decodeWorkerStatus(int status) {
    	switch(status) {
    	case WORKER_STATUS_INSTANTIATED:
    		return "INSTANTIATED";
    	case WORKER_STATUS_OK:
    		return "OK";
    	case WORKER_STATUS_UNAUTHORIZED:
    		return "UNAUTHORIZED";
    	case WORKER_STATUS_STOP_PENDING:
    		return "STOP PENDING";
    	case WORKER_STATUS_STOPPED:
    		return "STOPPED";
    	case WORKER_STATUS_FAILING:
    		return "FAILED";
    	case WORKER_STATUS_NO_WORKER:
    		return "NOT POLLED";
    	case WORKER_STATUS_EXPIRED:
    		return"EXPIRED";
    	case WORKER_STATUS_CONNECTING:
    		return"CONNECTING";
    	case WORKER_STATUS_NOT_ENTERPRISE:
    		return"NOT_ENTERPRISE";
    	case WORKER_STATUS_LICENSE_ERR:
    		return"LIC_ERROR";
    	case WORKER_STATUS_EPHEMERAL_NOPOLL_NASCENT:
    		return "NASCENT";
    	default:
    		return "UNKNOWN";
    	}
    }

	public void handleEvent(Event event) {
		Object modifiedId = event.getProperty("remoting.server.modified.id");

		// The modified server's worker is stopped first, so startCollecting recreates it with its
		// new settings. A non-numeric id throws NumberFormatException. An id with no worker stops
		// all workers.
		if(modifiedId != null)
			stopCollecting(Integer.parseInt(modifiedId.toString()));
		startCollecting();
		updateSharedConfigurations();
	}

	private void updateSharedConfigurations() {
		EDSharedConfig.instance().update(FusionReactor.configuration);
	}
}
