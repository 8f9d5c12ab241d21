package com.valbevan.fusionreactor.federated;

import com.valbevan.fusionreactor.metrics.Metrics;

/**
 * A monitored server as configured. A worker reads its id, URL, password and name once, at
 * construction.
 */
public interface IServer {

	int getId();
	String getFruid();
	String getUrl();
	String getPassword();
	void setOnlineStatus(boolean online);
	void setPasswordHash(String hash);
	String getName();
	/**
	 * Only servers reporting online get a polling worker.
	 */
	boolean isOnline();
	String getScript();
	Metrics getMetrics();
	String saveString();
	int getCount();
	/**
	 * Ephemeral servers skip polling, and getLatestFederatedData returns their embedded data
	 * instead.
	 */
	boolean isPre5Version();
	/**
	 * Define if the server originated from the local system (i.e. is this server auto-discovered ?)
	 * @param isLocal true if the server originated from the local system
	 */
	void setEphemeral(boolean isLocal);
	/**
	 * @return true if this server originated from the local system (i.e. is this server auto-discovered ?)
	 */
	boolean isEphemeral();

	/**
	 * Retrieve transient, or non-polled, server information.
	 * @return null if no data is available for this server.
	 */
	FederatedData getEmbeddedFederatedData();
	
	/**
	 * If this is a transient server, set an instance of
	 * FederatedData for the reading obtained from the Data Collector.
	 */
	void setEmbeddedFederatedData(FederatedData data);
}
