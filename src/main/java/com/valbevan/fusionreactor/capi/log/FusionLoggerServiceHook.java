package com.valbevan.fusionreactor.capi.log;

/**
 * Debug switch of the logging system (set with <tt>-Dfrdebug=true</tt>): extra traces on shutdown.
 */
public class FusionLoggerServiceHook {

	public static boolean FR_DEBUG = Boolean.getBoolean("frdebug");

	private FusionLoggerServiceHook() {
	}
}
