/*
 * Holds the details of one poll of a server: its URL, numeric id, poll time in epoch milliseconds
 * and an integer worker status code. The values are set once by the constructor and read through
 * getters or toString.
 */
package com.valbevan.fusionreactor.event.federation;

import com.valbevan.fusionreactor.federated.FederatedDataManager;

import java.util.Date;

public class FederationPollCompleteEventPayload
{

	long pollTime;
	int workerStatus;
	String serverUrl;
	int serverId;
	
	public FederationPollCompleteEventPayload(String serverUrl, long timeMillis, int status, int serverId)
	{
		this.serverUrl = serverUrl;
		this.pollTime=timeMillis;
		this.workerStatus = status;
		this.serverId = serverId;
	}
	public long getPollTime()
	{
		return pollTime;
	}

	public int getWorkerStatus()
	{
		return workerStatus;
	}
	public String getServerUrl()
	{
		return serverUrl;
	}
	public int getServerId()
	{
		return serverId;
	}
	public String toString()
	{
		// Shows the raw millisecond value followed by its Date form in the JVM's default time
		// zone; the status code is turned into text by FederatedDataManager.decodeWorkerStatus.
		return "[Server "+this.serverUrl+"] Polled at: " + this.pollTime + " ("+(new Date(pollTime))+"), Status: "+ FederatedDataManager.decodeWorkerStatus(workerStatus);
	}
	
}
