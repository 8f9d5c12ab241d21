/*
 * Logging contract: debug text, typed log entries with an optional throwable, and a prefix for
 * output.
 */
package com.valbevan.fusionreactor.pages.enterprise.edds;

public interface IEDEphemeralLogger {
	void debug(String message);
	void log(int logType, String message);
	void log(int logType, String message, Throwable throwable);
	String getLogPrefix();
}
