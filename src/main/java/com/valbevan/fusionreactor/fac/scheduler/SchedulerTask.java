package com.valbevan.fusionreactor.fac.scheduler;

import com.valbevan.fusionreactor.capi.archiver.ArchiveException;
import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.TimeService;
import com.valbevan.fusionreactor.fac.FRAMMode;
import com.valbevan.fusionreactor.fac.Target;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.processor.ProcessorQueueEntry;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.caps.ILogRotator;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;
import com.valbevan.fusionreactor.plugin.osgi.IPluginManager;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This thread scheduler manages calling the rotate method on all Plugins (this
 * is done as part of doRotation()) and then monitors the resultant disposal
 * hashtable so that the files can be put into archives.
 */
public class SchedulerTask extends Thread {

	public static final short POLL_INTERVAL = 0;
	public static final short POLL_FIXED = 1;

	private File folder;
	private final String prefix = "FACScheduler-" + "Task";

	private static long baseTime = -1;

	private Thread thread; // this thread
	private boolean running = true;
	private final long sleepTime = 400;

	long nextRun = 0; // ms cycles
	private boolean active; // active when rotating event

	// POLL vars
	private short pollType = -1;
	private int pollHours;
	private int pollMinutes;
	private int pollInterval;

	private boolean immediate = false;
	private boolean reconfigure = false;

	/**
	 * The values are POLL_INTERVAL and POLL_FIXED.
	 */
	private short mode; // 0 = period, 1 = fixed time
	private int period; // change if period
	private int hours; // change if FIXED
	private int minutes; // change if FIXED

	SchedulerTask(File folder) {
		this.folder = folder;
		setName("FusionReactor Scheduler Task");
		// Reading the configuration here seeds the old* fields, so a later reconfigure() reports
		// only real changes.
		configure();
	}

	public long getNextRun() {
		return nextRun;
	}

	public boolean active() {
		return active;
	}

	@Override
	public void run() {
		try {
			// Give the rest of the system 2 s to start before the first schedule is computed.
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		while (running) {
			// Each pass recomputes the target time, so a changed mode or period takes effect on
			// the next pass without a rotation in between.
			try {
				active = false;
				nextRun = schedule(); // ms time
				// The wait ends at the scheduled time, on runNow(), or on a configuration change.
				// halt() is noticed within one 0.4 s sleep and returns straight away, so "Exiting"
				// is not logged on that path.
				while ((System.currentTimeMillis() < nextRun) && (!immediate) && (!reconfigure)) {
					// doze somewhere around here ... check for stop in there
					// somewhere!

					try {
						Thread.sleep(sleepTime); // sleep for 0.4 s
						if (!running) {
							return; // halt requested
						}
					} catch (InterruptedException e) {
						// skip to the next one
					}
				}
				// doze ends at specified interval or NOW
				// actually rotate ...
				if (reconfigure) {
					// means that the poll interval has changed. Short cycle
					reconfigure = false;
				} else {
					active = true;
					try {
						doRotation();
					} catch (SchedulerException | RuntimeException se) {
						se.printStackTrace();
						// TODO need to report the errors to administrator in a
						// sane way - perhaps create an error file somewhere?
						// Should use FusionReactor exception handling?
						log("WARNING: SchedulerException >> See standard error log.");
					} finally {
						immediate = false; // needs to be reset even if an
											// exception happens
					}
				}

			} catch (OutOfMemoryError oome) {
				// After running out of memory, back off for 2 s and try the loop again rather than
				// letting the thread die.
				active = false;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ex) {
					// skip to the next pass
					interrupt();
				}
			}
		}
		active = false;
		log("Exiting");
	}

	/**
	 * parse poll property and return as code
	 * 
	 * @return POLL_INTERVAL or POLL_FIXED
	 */
	public short getPollType() {
		String strPollTime = FusionReactor.configuration.getStringValue("poll");

		if (strPollTime == null) {
			// With no "poll" setting, rotate every 60 minutes.
			strPollTime = "60";
		}

		// A value with a colon is a fixed daily time, e.g. "02:30" gives hours 2 and minutes 30.
		// Anything else is an interval in minutes, e.g. "60". A malformed value throws
		// NumberFormatException to the caller.
		if (strPollTime.indexOf(':') > -1) {
			// hmm - set pollTime and hope the user is doing this right
			pollHours = Integer.parseInt(strPollTime.split(":")[0]);
			pollMinutes = Integer.parseInt(strPollTime.split(":")[1]);
			pollType = POLL_FIXED;
		} else {
			pollInterval = Integer.valueOf(strPollTime);
			pollType = POLL_INTERVAL;
		}
		return pollType;
	}

	/**
	 * Re-reads the poll setting.
	 * 
	 * @return the poll interval in minutes, meaningful in periodic mode
	 */
	synchronized public int getPollInterval() {
		getPollType();
		return pollInterval;
	}

	/**
	 * Re-reads the poll setting.
	 * 
	 * @return the hour of the fixed poll time, meaningful in fixed mode
	 */
	synchronized public int getPollHours() {
		getPollType();
		return pollHours;
	}

	/**
	 * Re-reads the poll setting.
	 * 
	 * @return the minute of the fixed poll time, meaningful in fixed mode
	 */
	synchronized public int getPollMinutes() {
		getPollType();
		return pollMinutes;
	}

	/**
	 * Reloads the schedule settings and, if they changed, breaks out of the
	 * current wait.
	 */
	public void reconfigure() {
		boolean change = configure();
		if (change) { // something happened!
			// The interrupt cuts short the current 0.4 s sleep. The loop then sees the flag and
			// reschedules.
			reconfigure = true;
			// force it to break out of current schedule
			interrupt();
		}
	}

	private short oldMode = -1;
	private int oldPeriod = -1;
	private int oldHours = -1;
	private int oldMinutes = -1;

	/**
	 * Reconfigure
	 * 
	 * @return true if the scheduler configuration changed
	 */
	private boolean configure() {
		mode = getPollType(); // read from config
		switch (mode) {
			case POLL_INTERVAL : {
				// period is in MINUTES
				period = getPollInterval();
				log("Configuring: mode PERIODIC: " + period + " minutes.");
			}
			break;
			case POLL_FIXED : {
				hours = getPollHours();
				minutes = getPollMinutes();
				log("Configuring: mode FIXED at time " + hours + ":" + minutes);
				// todo if duration is > 24 hours -- force a rotate
			}
			break;
			default :
				break;
		}
		boolean change = false;
		// The old values start at -1, so the call from the constructor always reports a change.
		// Later calls compare against the previous configure().
		if ((mode != oldMode) || (period != oldPeriod) || (hours != oldHours) || (minutes != oldMinutes)) {
			change = true;
		}
		// Keep the current values for comparison on the next reconfigure().
		oldMode = mode;
		oldPeriod = period;
		oldHours = hours;
		oldMinutes = minutes;
		return change;
	}

	public void halt() {
		running = false;
	}

	/**
	 * Forces an immediate rotation of the logs
	 */
	public void runNow() {
		immediate = true;
	}

	/**
	 * Schedule the next rotation, returning the time at which this should
	 * happen on the system real-time clock.
	 * 
	 * The "mode" variable is the scheduler mode - either periodic or fixed time
	 * 
	 * @return time value (long)
	 */
	public long schedule() {
		switch (mode) {
			case POLL_INTERVAL :
				// period is in MINUTES
				return schedulePeriod();
			case POLL_FIXED :
				return scheduleFixed();
			default :
				log("Warning: mode is unknown!");
				// With an unknown mode the wait never times out, so only runNow(), reconfigure()
				// or halt() end it.
				return Long.MAX_VALUE;
		}
	}

	private long scheduleFixed() {
		Calendar taskTime = Calendar.getInstance();
		taskTime.set(Calendar.HOUR_OF_DAY, hours);
		taskTime.set(Calendar.MINUTE, minutes);
		taskTime.set(Calendar.SECOND, 0); // truncate
		taskTime.set(Calendar.MILLISECOND, 0); // truncate
		// check if the time is in the past
		if (taskTime.getTimeInMillis() < System.currentTimeMillis()) {
			// A time already passed today moves to tomorrow. For example, 02:30 requested at 03:00
			// runs at 02:30 the next day.
			taskTime.add(Calendar.DAY_OF_YEAR, 1);
		}
		debug("Scheduling fixed for " + taskTime.toString());
		return taskTime.getTimeInMillis();
	}

	private static long bufferTime = 5000;

	private long schedulePeriod() {
		// Minutes to milliseconds, e.g. 60 minutes gives 3,600,000 ms.
		Date nextRun = TimeService.getTimeOfNextInvocation(period * 1000L * 60L, 0L);
		return nextRun.getTime();
	}

	public void doRotation() throws SchedulerException {
		System.currentTimeMillis();

		IPluginManager manager = (IPluginManager) OsgiServiceFinder.find(IPluginManager.class);
		manager.allPlugins();

		// Keys are the rotating plugins and values are their lists of LogDisposal.
		Hashtable disposals = callPlugins();

		Date datum = new Date();
		// Disposal code 2 zips the files marked for archive.
		IArchive ar = zipAllDisposals(folder, datum, disposals, false, (short) 2);

		IFRAMDescriptor fd = FRAMDescriptor.instance();

		// When the local connector processes the data, the disposals go to the Processor instead.
		// Plugins are not told here that rotation completed, and no transmission zip is built.
		if (!FusionReactor.isEnterpriseMonitor() && FusionReactor.configuration.getBooleanValue("fac.processor.enable")) {
			ProcessorQueueEntry qe = new ProcessorQueueEntry(FusionReactor.configuration.getStringValue("name"), disposals, FRAMMode.getCurrentMode(), datum);
			// Send mode 2 also delivers to the locally configured analytics targets.
			if (FusionReactor.configuration.getIntValue("fram.sendmode") == FRAMMode.FRAM_SEND_SINGLE) {
				addLocalTargets(qe, fd);
			}
			Processor.instance().enqueue(qe);
		} else {
			// on the Processor, it is up to the Processor to manage the
			// archive purge - the important
			// thing is to let the Processor have the dispos
			if (ar != null)
				ar.setInhibitPurge(false); // turn it back on
			// Disposal code 4 zips the files marked for transmission into a separate "tx-"
			// archive.
			IArchive tx = zipAllDisposals(folder, datum, disposals, false, (short) 4);
			if (tx != null)
				tx.setInhibitPurge(false);
			// When rotation completes, the Disposal symbols are used to
			// determine the fate of the item.
			signalPlugins(disposals);
		}
	}

	public void doRotation(File fileToRotate, boolean crashRecovery) throws SchedulerException {
		System.currentTimeMillis();

		IPluginManager manager = (IPluginManager) OsgiServiceFinder.find(IPluginManager.class);
		manager.allPlugins();

		Hashtable disposals = callPlugins(fileToRotate);

		Date datum = new Date();
		IArchive ar = zipAllDisposals(folder, datum, disposals, crashRecovery, (short) 2);

		IFRAMDescriptor fd = FRAMDescriptor.instance();

		if (!FusionReactor.isEnterpriseMonitor() && FusionReactor.configuration.getBooleanValue("fac.processor.enable")) {
			ProcessorQueueEntry qe = new ProcessorQueueEntry(FusionReactor.configuration.getStringValue("name"), disposals, FRAMMode.getCurrentMode(), datum);
			qe.setCrashRecovery(crashRecovery);
			if (FusionReactor.configuration.getIntValue("fram.sendmode") == FRAMMode.FRAM_SEND_SINGLE) {
				addLocalTargets(qe, fd);
			}
			Processor.instance().enqueue(qe);
		} else {
			// on the Processor, it is up to the Processor to manage the
			// archive purge - the important
			// thing is to let the Processor have the dispos
			if (ar != null)
				ar.setInhibitPurge(false); // turn it back on
			IArchive tx = zipAllDisposals(folder, datum, disposals, crashRecovery, (short) 4);
			if (tx != null)
				tx.setInhibitPurge(false);
			// When rotation completes, the Disposal symbols are used to
			// determine the fate of the item.
			signalPlugins(disposals);
		}
	}

	private void addLocalTargets(ProcessorQueueEntry qe, IFRAMDescriptor descriptor) {
		List targets = FusionReactor.analyticsTargets.getTargets();
		for (Object target1 : targets) {
			Target target = (Target) target1;
			URL url = target.getURL();
			qe.addTarget(url);
		}
	}

	/**
	 * Take the names file's and zip them up together
	 * 
	 * @param datum
	 * @param disposals
	 * @param crashRecovery
	 * @return the archive created, or null
	 */
	synchronized public static IArchive zipAllDisposals(File folder, Date datum, Hashtable disposals, boolean crashRecovery, short disposal) throws SchedulerException {
		String fileSuffix = generateFileName(datum);

		// Returns null when no file matched the disposal code, and then no archive is made.
		File archiveFile = zipDisposals(folder, fileSuffix, disposals, disposal);
		try {
			if (archiveFile == null) {
				// nothing to archive
				return null;
			}
			IArchive a = sendToArchive(archiveFile, true, datum, crashRecovery);
			stampArchive(a, disposals);
			a.setSource(FusionReactor.configuration.getStringValue("name"));
			a.setMode("standalone");

			// A transmission archive cannot be sent while the connector is off. With the default
			// "always" marking it may be purged, otherwise it is kept.
			if (disposal == 4) {
				if (!FusionReactor.configuration.getBooleanValue("fac.processor.enable")) {
					// marked for transmission while the connector is inactive
					a.addHistoryEntry("FA Log Scheduler", "WARNING: Archive is marked for transmission but the FusionAnalytics Connector is inactive.");
					if (FusionReactor.configuration.getStringValue("fac.archive.retention.purge.marking", "always").equalsIgnoreCase("ALWAYS")) {
						a.setInhibitPurge(false); // turns off
					} else {
						a.setInhibitPurge(true);
					}
				}
			}

			if (disposal == 2) {
				a.setInhibitPurge(false);
			}

			return a; // archive
				
		} catch (Exception e) {
			// the plugins keep their files when the archive could not be made
			throw new SchedulerException("Could not archive " + archiveFile, e);
		} finally {
			// The zip is a temporary file. It is removed whether or not the archiver accepted it.
			if (archiveFile != null) {
				boolean del = archiveFile.delete();
				if (!del) {
					FusionReactorService.logService.log("reactor", Level.WARNING, "Warning:  could not delete temporary file " + archiveFile.getPath());
				}

			}
		}
	}

	/*
	 * Utility heplers to stamp the archive
	 */
	private static void stampArchive(IArchive a, Hashtable disposals) {
		a.addHistoryEntry("FA Log Scheduler", "[" + Thread.currentThread().getName() + "] Archive created.");
	}

	/**
	 * Take logsuffix as a unique representation (date-stamped) an create a
	 * working File object to store the entry
	 */
	public static final DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	public static String generateFileName(Date date) {
		String s;
		// SimpleDateFormat is not thread-safe, so all callers share this lock. The name is 17
		// digits down to milliseconds plus ".zip".
		synchronized (sdf) {
			s = sdf.format(date) + ".zip";
		}
		return s;
	}

	private Hashtable callPlugins() {
		Hashtable disposalsByPlugin = new Hashtable();
		IPluginManager manager = (IPluginManager) OsgiServiceFinder.find(IPluginManager.class);
		IPluginContainer[] plugins = manager.allPlugins();

		for (IPluginContainer plugin : plugins) {
			if (plugin.getPlugin() instanceof ILogRotator) {
				IPlugin rotator = plugin.getPlugin();
				List disposals = ((ILogRotator) rotator).rotate();
				disposalsByPlugin.put(rotator, disposals);
			}
		}
		return disposalsByPlugin;
	}

	private Hashtable callPlugins(File fileToRotate) {
		Hashtable disposalsByPlugin = new Hashtable();
		IPluginManager manager = (IPluginManager) OsgiServiceFinder.find(IPluginManager.class);
		IPluginContainer[] plugins = manager.allPlugins();

		for (int i = 0; i < plugins.length; i++) {
			if (plugins[i].getPlugin() instanceof ILogRotator) {
				try {
					IPlugin rotator = plugins[i].getPlugin();
					// A failing plugin is skipped so the others still rotate. The no-argument
					// callPlugins() does not catch this.
					List disposals = ((ILogRotator) rotator).rotate(fileToRotate);
					disposalsByPlugin.put(rotator, disposals);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return disposalsByPlugin;
	}

	// mode is either ARCHIVE or TRANSMISSION
	private static File zipDisposals(File folder, String suffix, Hashtable disposals, short disposal) throws SchedulerException {
		// The prefix depends only on bit 4, so the archive and transmission zips of one rotation
		// get distinct names with the same timestamp.
		final String prefix = ((disposal & 4) == 4) ? "tx-" : "ar-";
		final File dsf = new File(folder, prefix + suffix);
		// ZIP ITEM PRODUCTION
		ZipOutputStream out = null;
		byte[] buf = new byte[1024 * 1024]; // 1MB temporary buffer
		try {
			int nEntries = 0;
			Enumeration plugins = disposals.keys();
			while (plugins.hasMoreElements()) {
				Object plugin = plugins.nextElement();
				List disposalList = (List) disposals.get(plugin);
				for (int i = 0; i < disposalList.size(); i++) {
					ILogRotator.LogDisposal disp = (ILogRotator.LogDisposal) disposalList.get(i);
					// A disposal is included when it has every bit of the requested code.
					if ((disp.getDisposal() & disposal) == disposal) {
						// Files that no longer exist are skipped.
						if (disp.getFile().exists()) {
							FileInputStream in = new FileInputStream(disp.getFile());
							if (out == null) {
								// The zip is opened lazily, so no file is written when nothing
								// matches. nEntries > 0 guarantees that out was opened.
								out = new ZipOutputStream(new FileOutputStream(dsf));
							}
							// Entries are grouped by plugin id, so equal file names from different
							// plugins do not collide.
							out.putNextEntry(new ZipEntry(disp.getPluginId() + "/" + disp.getFile().getName()));
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
							out.closeEntry();
							in.close();
							nEntries++;
						}
					}
				}
			}
			if (nEntries > 0) {
				out.close();
				return dsf;
			} else {
				dsf.delete();
				return null;
			}
		} catch (IOException e) {
			throw new SchedulerException("Could not process " + suffix + ", mode " + disposal, e);
		}
	}

	private static IArchive sendToArchive(File file, boolean purgeInhibit, Date datum, boolean crashRecoveryMode) throws SchedulerException {
		try {
			String comment = "Log Archive Scheduler";
			// spans[0] is the logspan start and spans[1] the last heartbeat. Either may be -1.
			long[] spans = getSpans(file);
			IArchive a = Archiver.instance().put(file, FusionReactor.configuration.getStringValue("name"), comment, datum, purgeInhibit, spans[0], spans[1]);
			a.setMode("standalone");
			if (crashRecoveryMode) {
				a.customProperties().put("recovery", "true");
				a.updateProperties();
			}
			return a;
		} catch (ArchiveException e) {
			throw new SchedulerException("While attempting to send to archiver " + file, e);
		}
	}

	/**
	 * Logspan file and heartbeat log contains timestamps to help group stuff
	 * 
	 * @param file the zip file to read
	 * @return the span start from the logspan entry, or -1
	 */
	private static long getSpanStart(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry = null;
			int bufsize = 2048;
			while ((entry = zin.getNextEntry()) != null) {
				// LOOKING FOR LOGSPAN
				if (entry.getName().endsWith("logspan")) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedOutputStream dest = new BufferedOutputStream(baos, bufsize);
					byte data[] = new byte[bufsize];
					int count;
					while ((count = zin.read(data, 0, bufsize)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
					String startSpan = new String(baos.toByteArray(), "UTF-8");
					String spanStartSplits[] = startSpan.split(" ");
					long spanStart = Long.parseLong(spanStartSplits[0]);
					zin.closeEntry();
					fis.close();
					return spanStart;
				} else {
					zin.closeEntry();
				}
			}
			fis.close();
			// No logspan entry is not an error. It gives -1.
			return -1; // not found

		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

	}

	// timestamp at the start of heartbeat.log lines
	private static SimpleDateFormat rlogDTS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Logspan file and heartbeat log contains timestamps to help group stuff
	 * 
	 * @param file the zip file to read
	 * @return the time of the last heartbeat, the current time if there is no
	 *         heartbeat.log, or -1 on error
	 */
	private static long getSpanEnd(File file) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			Enumeration entries = zipFile.entries();
			ZipEntry entry;
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				// LOOKING FOR HEARTBEAT.LOG
				if (entry.getName().endsWith("heartbeat.log")) {
					InputStream stream = zipFile.getInputStream(entry);
					BufferedReader br = new BufferedReader(new InputStreamReader((stream)));
					String line = ""; // an empty log parses as no date, below
					String currentLine = null;
					while ((currentLine = br.readLine()) != null) {
						// Only the last line matters. It holds the newest heartbeat timestamp.
						line = currentLine; // pick up the last line from the
											// heartbeat

					}
					Date d; // format
					try {
						// parse() reads only the leading "yyyy-MM-dd HH:mm:ss.SSS", so text after
						// the timestamp is allowed.
						d = rlogDTS.parse(line);
					} catch (ParseException pe) {
						// TODO remove STDERR
						System.err.println("Parse exception: " + pe.getMessage() + ", for line: " + line);
						br.close();
						stream.close();
						return -1; // tell everyone to avoid this file in
						// the Processor
					}

					try {
						br.close();
						stream.close();
					} catch (Throwable e) {
						// ignore
					}
					return d.getTime();
				}

			}
			// With no heartbeat.log the span ends now. Only an I/O error or an unparsable line
			// gives -1.
			return System.currentTimeMillis(); // no heartbeat.log - fall back
												// to now
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return -1; // found nothing
	}

	private static long[] getSpans(File file) {
		long[] spans = new long[2];
		spans[0] = getSpanStart(file);
		spans[1] = getSpanEnd(file);
		return spans;
	}

	/**
	 * Tells each plugin that its rotation is complete.
	 * 
	 * @param disposalHash
	 */
	private void signalPlugins(Hashtable disposalHash) {
		Enumeration plugins = disposalHash.keys();
		while (plugins.hasMoreElements()) {
			IPlugin plugin = (IPlugin) plugins.nextElement();
			List disposalList = (List) disposalHash.get(plugin);
			// callPlugins only stores ILogRotator plugins as keys, so this cast holds for the hash
			// built there.
			ILogRotator ilr = (ILogRotator) plugin;
			ilr.rotationComplete(disposalList, true); // TODO check for
			// success
		}
	}

	private final void log(String message) {
		FusionReactorService.logService.log("reactor", Level.INFO, prefix + ": " + message);
	}

	private final void debug(String message) {
		FusionReactorService.logService.log("reactor", Level.FINEST, prefix + ": " + message);
	}

	public String getStringRotationMode() {
		String pollValue;
		switch (mode) {
			case POLL_INTERVAL :
				// Singular for 1, e.g. "every 1 minute", otherwise "every 60 minutes".
				pollValue = "every " + period + ((period == 1) ? " minute" : " minutes");
				break;
			case POLL_FIXED : {
				// string format HH:mm
				{
					// Pads to two digits, e.g. hours 9 and minutes 5 give "at 09:05".
					String hourPart = ((hours < 10) ? "0" + hours : "" + hours);
					String minutePart = ((minutes < 10) ? "0" + minutes : "" + minutes);
					pollValue = hourPart + ":" + minutePart;
				}
				return "at " + pollValue;
			}
			default :
				pollValue = "Unknown Mode";
				break;
		}
		return pollValue;
	}
}
