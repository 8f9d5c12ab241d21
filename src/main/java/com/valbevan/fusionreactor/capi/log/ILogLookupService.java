package com.valbevan.fusionreactor.capi.log;

import java.util.Collection;

/**
 * Names and display names of the available logs.
 */
public interface ILogLookupService {

	/**
	 * @return the display name of a log, e.g. "Reactor Log" for "reactor"
	 */
	public String getNiceName(String log);

	/**
	 * @return the names of the available logs, sorted
	 */
	public Collection<String> sortedList();
}
