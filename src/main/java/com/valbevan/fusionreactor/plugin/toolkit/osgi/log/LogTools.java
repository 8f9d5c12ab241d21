/*
 * Builds a LogService that adds the prefix and a space to every message. Each call looks up the
 * framework log service at that moment, so messages go to it once one is registered and to stderr
 * until then.
 */
package com.valbevan.fusionreactor.plugin.toolkit.osgi.log;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Gives a LogService that prefixes every message and writes to the framework LogService, or to
 * stderr while there is none.
 */
public class LogTools {

	private LogTools() {
	}

	public static LogService getLog(BundleContext context, String prefix) {
		final ServiceTracker<LogService, LogService> tracker = new ServiceTracker<LogService, LogService>(context, LogService.class, null);
		tracker.open();
		// A null prefix adds nothing; with the prefix "db", the message "started" becomes "db
		// started".
		final String p = prefix == null ? "" : prefix + " ";
		return new LogService() {
			@Override
			public void log(int level, String message) {
				// The three shorter overloads fill in a null reference and exception and pass on
				// to the four-argument form.
				log(null, level, message, null);
			}

			@Override
			public void log(int level, String message, Throwable exception) {
				log(null, level, message, exception);
			}

			@Override
			public void log(ServiceReference sr, int level, String message) {
				log(sr, level, message, null);
			}

			@Override
			public void log(ServiceReference sr, int level, String message, Throwable exception) {
				// Looked up on every call, so a log service that appears or goes away later is
				// picked up.
				LogService log = tracker.getService();
				if (log != null) {
					log.log(sr, level, p + message, exception);
				} else {
					// On stderr, the level and the service reference are dropped and only the
					// message and any stack trace are printed.
					System.err.println(p + message);
					if (exception != null) {
						exception.printStackTrace();
					}
				}
			}
		};
	}
}
