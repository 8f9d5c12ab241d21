package com.valbevan.fusionreactor.plugin.impl;

import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.osgi.IBundleWrapper;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;

import java.util.TimerTask;

/**
 * Holds one loaded plugin with its class loader, source file, optional bundle, platform, failure
 * and polling state.
 */
public class PluginContainer implements IPluginContainer {

	/**
	 * optional bundle.
	 */
	private IBundleWrapper bundle;

	/**
	 * actual plugin.
	 */
	private IPlugin plugin;
	
	/**
	 * classloader used to load plugin.
	 */
	private ClassLoader classloader;
	
	/**
	 * name of source file plugin class was loaded from.
	 */
	private String sourceFile;

	/**
	 * stores failure.
	 */
	private Throwable failure;

	/**
	 * stores the platform.
	 */
	private IPluginPlatform platform;

	/**
	 * pollserial is 0 at initialization time and is incremented via <code>incrementPollSerial()</code>, wrapping
	 * back to 0 after Long.MAX_VALUE.
	 */
	private long pollSerial = 0;

	/**
	 * the timertask that is currently polling the plugin.
	 */
	private TimerTask timerTask = null;

	/**
	 * The bundle may be null.
	 */
	public PluginContainer(final IPlugin plugin, final ClassLoader loader, final String sourceFile, final boolean isDynamic, final IBundleWrapper bundle) {
		this.plugin = plugin;
		classloader = loader;
		this.sourceFile = sourceFile;
		this.bundle = bundle;
	}

	@Override
	public IBundleWrapper getBundle() {
		return bundle;
	}
	
	public void setBundle(final IBundleWrapper bundle) {
		this.bundle = bundle;
	}

	@Override
	public IPlugin getPlugin() {
		return plugin;
	}

	public void setPlugin(final IPlugin plugin) {
		this.plugin = plugin;
	}

	public ClassLoader getClassloader() {
		return classloader;
	}

	public void setClassloader(final ClassLoader classloader) {
		this.classloader = classloader;
	}

	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(final String sourceFile) {
		this.sourceFile = sourceFile;
	}

	@Override
	public String toString() {
		return "PluginContainer [plugin=" + plugin + ", sourceFile=" + sourceFile + "]";
	}

	@Override
	public void setFailure(final Throwable failure) {
		this.failure = failure;
	}

	public Throwable getFailure() {
		return failure;
	}

	/**
	 * Only a non-null failure counts, so setFailure(null) clears the failed state.
	 */
	public boolean hasFailed() {
		return failure != null;
	}

	public IPluginPlatform getPlatform() {
		return platform;
	}

	@Override
	public void setPlatform(final IPluginPlatform platform) {
		this.platform = platform;
	}

	@Override
	public void incrementPollSerial() {
		// Wraps to 0 instead of overflowing to Long.MIN_VALUE, so the serial is never negative.
		pollSerial = (pollSerial == Long.MAX_VALUE) ? 0 : (pollSerial + 1);
	}

	@Override
	public long getPollSerial() {
		return pollSerial;
	}

	/**
	 * the last time this plugin receieved a poll event.
	 */
	private long dtsLastPoll;

	/**
	 * Returns 0 until setLastPoll is first called. Otherwise it is wall-clock epoch milliseconds,
	 * which can jump if the system clock changes.
	 */
	public long getLastPoll() {
		return dtsLastPoll;
	}

	@Override
	public void setLastPoll() {
		dtsLastPoll = System.currentTimeMillis();
	}

	@Override
	public TimerTask getPollTimerTask() {
		return timerTask;
	}

	@Override
	public void setPollTimerTask(final TimerTask timerTask) {
		this.timerTask = timerTask;
	}

	/**
	 * set pollserial to zero.
	 */
	@Override
	public void zeroPollSerial() {
		pollSerial = 0;
	}
}
