package com.valbevan.fusionreactor.federated;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

/**
 * Shared configuration for Ephemeral Data Service
 */
public class EDSharedConfig {


	/**
	 * A single shared instance, so every reader sees the values set by the last update() call.
	 */
	private static final EDSharedConfig instance = new EDSharedConfig();

	/* Default of 25 unless changed by update().
	 * */
	private  volatile long timeout = 25;

	/* Default of 5 unless changed by update().
	 * */
	private  volatile long interval = 5;

	public static EDSharedConfig instance() {
		return instance;
	}
	

	public long getTimeOut(){
		return timeout;
	}

	public long getInterval() {
		return interval;
	}
	
	/**
	 * A null configuration keeps the current values. Both fields are volatile, so other threads
	 * see new values without locking.
	 */
	public void update(IConfiguration configuration){
		if(configuration == null) {
			return;
		}
		interval = configuration.getLongValue("remoting.server.poll_interval");
		timeout = configuration.getLongValue("remoting.server.poll_timeout");
	}
	
}
