package com.valbevan.fusionreactor.capi.log;

import java.io.File;
import java.util.logging.Level;

/**
 * The product's named logs (reactor, osgi, frapi, frRequests, ...), each a file in the log folder.
 */
public interface IFusionLoggerService {

	/**
	 * Logs to the reactor log at INFO.
	 */
	public void log(String message);

	/**
	 * Logs at INFO.
	 */
	public void log(String log, String message);

	public void log(String log, Level level, String message);

	/**
	 * @param level null logs unconditionally
	 * @param t may be null
	 */
	public void log(String log, Level level, String message, Throwable t);

	/**
	 * Logs to the reactor log.
	 */
	public void log(Level level, Throwable t);

	/**
	 * Logs to the reactor log.
	 */
	public void log(Level level, String message, Throwable t);

	public boolean isLoggable(String log, Level level);

	public void setLevel(String log, Level level);

	/**
	 * Logs an entry that an application gives (FRAPI).
	 *
	 * @param level a level name, e.g. "INFO"
	 */
	public void logFromSource(String source, String level, String message, String log);

	/**
	 * @param millis the entry's time, or null for now
	 */
	public void logFromSource(String source, String level, String message, String log, String app, Long millis);

	/**
	 * @return the current file of a log
	 */
	public File getLogfile(String log);

	/**
	 * Deletes the current file of a log.
	 */
	public boolean deleteLog(String log);

	/**
	 * Empties the current file of a log.
	 */
	public void truncateLogFile(String log);

	/**
	 * Appends the last <tt>logfile.dumpsize</tt> KB of a log to <tt>out</tt>.
	 *
	 * @param wholeLines whether to drop the partial line at the start of the tail
	 */
	public void getLogTail(String log, StringBuffer out, boolean wholeLines);

	/**
	 * @return whether the archiving log system (<tt>loggers.new</tt>) is in use
	 */
	public boolean useNewLoggers();
}
