/*
 * Runs as a thread that polls one remote server. The constructor works out the poll interval and
 * timeout and builds a remote metrics factory; start() must follow before any polling happens. On
 * each pass, run() asks the factory for a MetricPackage. A successful pass stores the newest
 * FederatedData and clears the failure count; a failed pass sorts the cause into a WORKER_STATUS
 * code. Each pass then dispatches a poll-complete event and sleeps. halt() clears the running flag
 * that the loop checks, and an interrupt cuts the sleep short. Other threads read the status,
 * failure count and latest data through the getters.
 */
package com.valbevan.fusionreactor.federated;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.event.federation.FederationPollCompleteEvent;
import com.valbevan.fusionreactor.event.federation.FederationPollCompleteEventPayload;
import com.valbevan.fusionreactor.metrics.MetricPackage;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.metrics.MetricsFactory;
import com.valbevan.fusionreactor.metrics.MetricsGenerationException;
import com.valbevan.fusionreactor.metrics.RemoteMetricsFactory;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.logging.Level;

public class FederatedDataWorker extends Thread {

    /**
     * These flags are true only when a per-server poll_interval or poll_timeout key exists in the
     * configuration.
     */
    private final boolean privateTimeout, privateInterval;
	private String serverSuffix;
    private String serverUrl;
    private String serverPassword;
    private String serverName;
	private int serverId;

	private FederatedData mostRecentFederatedData = null;

    private MetricsFactory metricsFactory;
    private boolean running = true;

    private long pollInterval;
    private long pollTimeout;
    /**
     * The configuration lookup returns this sentinel when a key is absent.
     */
    private static final int UNSPECIFIED = -1;

    private int status = FederatedDataManager.WORKER_STATUS_INSTANTIATED;

    private long cpuUsage = -1;

    private FederatedDataManager fdm;
    private boolean firstPollComplete = false;
    private long failures = 0;

    protected FederatedDataWorker(IServer server, FederatedDataManager fdm) throws Exception {
        this.fdm = fdm;
        pollInterval = FusionReactor.configuration.getIntValue("remoting.server."+ server.getId() +".poll_interval", UNSPECIFIED);
        pollTimeout = FusionReactor.configuration.getIntValue("remoting.server."+ server.getId() +".poll_timeout", UNSPECIFIED);

        privateInterval = pollInterval != UNSPECIFIED;
        privateTimeout = pollTimeout != UNSPECIFIED;
        // The configured values are in seconds, so 30 becomes 30000 ms. Values still at -1 fall
        // back to the shared setting, also multiplied by 1000L.
        pollInterval = pollInterval != UNSPECIFIED ? pollInterval*1000 : UNSPECIFIED;
        pollTimeout = pollTimeout != UNSPECIFIED ? pollTimeout*1000 : UNSPECIFIED;
        pollInterval = pollInterval == UNSPECIFIED ? EDSharedConfig.instance().getInterval()*1000L : pollInterval;
        pollTimeout = pollTimeout == UNSPECIFIED ? EDSharedConfig.instance().getTimeOut()*1000L : pollTimeout;
        serverSuffix = FusionReactor.configuration.getStringValue("remoting.server."+ server.getId() +".suffix");
        setServerUrl(server.getUrl());
        serverPassword = server.getPassword();
        serverName = server.getName();
		serverId = server.getId();

        try {
			// The timeout passed here is already in milliseconds. A malformed URL is logged and
			// rethrown, so the manager's per-server catch skips this server and goes on to the
			// next one.
			metricsFactory = RemoteMetricsFactory.getInstance(getServerUrl(), null, FusionReactor.dashboardCredential(serverPassword), pollTimeout);
			metricsFactory.setPrivateFlags(privateTimeout);
		} catch(MalformedURLException murle) {
			// This runs on the creating thread before setName, so the log prefix carries that
			// thread's name.
			log("While creating RemoteMetricsFactory: "+murle.getMessage());
            FusionReactorService.log(murle);
            throw murle;
        }
        // log() and debug() prefix each message with the current thread's name, so messages from
        // run() carry this label.
        setName("FusionReactor FD/R Remote DataCollector for "+toShortString());
    }

    public boolean firstPollComplete() {
    	return firstPollComplete;
    }
    
    public long getFailures() {
    	return failures;
    }
    
    /**
     * Up to the threshold, failures still count as connected. With the threshold at 3, three
     * failures report true and four report false.
     */
    public boolean isConnected() {
    	return failures <= FederatedDataManager.serverMonitoringFailureThreshold;
    }

    /**
     * Reports true until the first poll finishes. After that, it is true only for 1 to threshold
     * consecutive failures.
     */
    public boolean isConnecting() {
    	if(firstPollComplete) {
    		return (failures > 0 && failures <= FederatedDataManager.serverMonitoringFailureThreshold);
    	} else {
    		return true;
    	}
    }
    
    public void run() {
        log("Started polling thread; poll interval "+pollInterval+"ms, data timeout "+pollTimeout+"ms.");
        Metrics metrics = null;
        boolean connectex = false;
        while (running) {
            long start = -1;
        	try {
                start = System.currentTimeMillis();
                MetricPackage mp = metricsFactory.generateWithHistory(false);
                // A null package is turned into the same exception type as other failures, so it
                // raises the failure count and sets FAILING.
                if (mp == null) {
                    throw new MetricsGenerationException("MetricsFactory - null return data.");
                }
                // Clearing this flag after a reply means the next connection failure is logged
                // again.
                connectex = false;
				long stop = System.currentTimeMillis();
				metrics = mp.getMetrics();
                // A package with null metrics leaves the status, failure count and stored data
                // exactly as they were.
                if(metrics != null) {
                	// The cast drops any fractional part of the CPU figure.
                	cpuUsage = (long) metrics.getProcessCPUUsage();
                	status = FederatedDataManager.WORKER_STATUS_OK;
                	failures = 0;
                    // This replaces the previous result, and it is the value
                    // getLatestFederatedData returns.
                    mostRecentFederatedData = new FederatedData(metrics.getSourceSystemId(), getServerUrl(), mp, start, stop);	                   
                } 
            } catch (MetricsGenerationException mge) {
                // FAILING is the default. The checks below refine it by looking at both the cause
                // and the cause's cause. The failure count rises whatever status is chosen.
                status = FederatedDataManager.WORKER_STATUS_FAILING;
                failures++;
                if(mge.getCause() != null) {
                	if(mge.getCause() instanceof RemoteMetricsFactory.UnauthorizedException) {
                		status = FederatedDataManager.WORKER_STATUS_UNAUTHORIZED;
                	} else if (mge.getCause().getCause() instanceof RemoteMetricsFactory.UnauthorizedException) {
                    		status = FederatedDataManager.WORKER_STATUS_UNAUTHORIZED;
                	} else if (mge.getCause() instanceof RemoteMetricsFactory.LicenseException) {
                		// An expired license takes priority. If it is not expired, only the two
                		// status strings map to a code, and any other string leaves FAILING.
                		String licenseStatus = ((RemoteMetricsFactory.LicenseException) mge.getCause()).getStatus();
                		if (((RemoteMetricsFactory.LicenseException) mge.getCause()).isExpired()) {
                			// This is a special case to enable us to show something is actually amiss
                			// as opposed to saying that the server doesn't exist.
                			status = FederatedDataManager.WORKER_STATUS_EXPIRED;
                		} else if (licenseStatus.equals("[NOT_ENT]")) {
                			status = FederatedDataManager.WORKER_STATUS_NOT_ENTERPRISE;
                		} else if (licenseStatus.equals("[GEN]")) {
                			status = FederatedDataManager.WORKER_STATUS_LICENSE_ERR;
                		}
                	} else if (mge.getCause().getCause() instanceof RemoteMetricsFactory.LicenseException) {
                		String licenseStatus = ((RemoteMetricsFactory.LicenseException) mge.getCause().getCause()).getStatus();
                		if (((RemoteMetricsFactory.LicenseException) mge.getCause().getCause()).isExpired()) {
                			// This is a special case to enable us to show something is actually amiss
                			// as opposed to saying that the server doesn't exist.
                			status = FederatedDataManager.WORKER_STATUS_EXPIRED;
                		} else if (licenseStatus.equals("[NOT_ENT]")) {
                			status = FederatedDataManager.WORKER_STATUS_NOT_ENTERPRISE;
                		} else if (licenseStatus.equals("[GEN]")) {
                			status = FederatedDataManager.WORKER_STATUS_LICENSE_ERR;
                		}                		
                	} else if (mge.getCause() instanceof ConnectException && !connectex) {
                		connectex = true;
                		FusionReactorService.logService.log("reactor", Level.WARNING, mge.getMessage());
                	} else if (mge.getCause().getCause() instanceof ConnectException && !connectex) {
                		connectex = true;
                		FusionReactorService.logService.log("reactor", Level.WARNING, mge.getMessage());
                	}
                }
            }
            // A worker halted during the poll exits here without dispatching an event.
            if (!running)
                return;
            // Dispatch the poll-complete event even if the poll failed.
			if (!running) return;
			// This is set after any completed poll, failed or not, so isConnecting then depends
			// only on the failure count.
			firstPollComplete = true;
			// The payload carries the URL, the poll start time, the resulting status and the
			// server id.
			FusionReactor.dispatch(new FederationPollCompleteEvent(Thread.currentThread().getName(), new FederationPollCompleteEventPayload(getServerUrl(), start, status, serverId)));
			if (!running)
                return;
            try {
                // The shared interval is read again on every pass, so a change to it takes effect
                // without restarting the worker. An interrupt from the manager ends the sleep, and
                // the loop condition then sees running false.
                sleep(privateInterval ? pollInterval : EDSharedConfig.instance().getInterval()*1000L);
            } catch (InterruptedException ie) {
                // ignore this, we'll exit more or less straightaway above.
            }
        }
        log("Halted.");
    }

    long getCPUUsage() {
    	return cpuUsage;
    }
    
    void log(String message) {
        FederatedDataManager.log(Thread.currentThread().getName() + " - " + message);
    }

    void debug(String message) {
        FederatedDataManager.debug(Thread.currentThread().getName() + " - " + message);
	}

    public String toString() {
        return
                "Polling Data "+
                "{"+getServerUrl()+ ", "+
                serverName+", "+
                getServerUrl()+", "+
                serverSuffix+", "+
                serverPassword+"}";
    }

    public String toShortString() {
        return
                "{"+serverName+"}";
    }

    /**
     * Only OK changes to STOPPED; a failure status is kept so it stays visible. This method does
     * not interrupt the thread, so callers follow it with interrupt() to end the sleep.
     */
    public void halt() {
        debug("Halting "+toShortString());
        running = false;
        if (status == FederatedDataManager.WORKER_STATUS_OK)
            status = FederatedDataManager.WORKER_STATUS_STOPPED;
    }

    /**
	 * @return The most recently retrieved FederatedData from this thread
	 */
	FederatedData getLatestFederatedData() {
        // Returns null until a poll returns metrics, and then the newest successful result even if
        // later polls fail.
        return mostRecentFederatedData;
    }
    
    /**
	 * @return The current status of this thread. One of the FederatedDataManager.WORKER_STATUS_* values.
	 */
	int getStatus() {
    	return status;
    }

	private void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
