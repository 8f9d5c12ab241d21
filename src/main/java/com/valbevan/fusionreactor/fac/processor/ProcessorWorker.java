/*
 * Runs a background worker that repeatedly takes ProcessorQueueEntry items from the Processor's
 * queue and moves their log disposals to FusionAnalytics targets, either through a FRAM service or
 * directly. run polls the queue, and processWorkItem picks a path from whether the entry was
 * locally injected and from its FRAM mode. Each path ends in postQueueEntry to the FRAM target, in
 * sendFallback, or in a direct send, and all direct sends use postBinary for the HTTP post. The
 * current entry is kept in the qe field, set by run and cleared after each item, and every helper
 * reads it from there. Two static notification fields are shared by all workers, so the
 * FRAM-unavailable and 503 notices are not registered again while one is held.
 */
package com.valbevan.fusionreactor.fac.processor;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.capi.archiver.ArchiveException;
import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.core.BaseReactorLogger;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.DetectionResult;
import com.valbevan.fusionreactor.fac.FACDetector;
import com.valbevan.fusionreactor.fac.FRAMMode;
import com.valbevan.fusionreactor.fac.archiver.Archive;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;
import com.valbevan.fusionreactor.fac.scheduler.SchedulerException;
import com.valbevan.fusionreactor.fac.scheduler.SchedulerTask;
import com.valbevan.fusionreactor.helpers.NotificationHelper;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.pages.logging.ArchiveStatus;
import com.valbevan.fusionreactor.plugin.caps.ILogRotator;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.toolkit.http.HTTPFetcher;
import com.valbevan.fusionreactor.plugin.toolkit.http.exceptions.AuthSchemeNotFoundException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ProcessorWorker extends BaseReactorLogger implements Runnable, INotificationSource {

	/**
	 * Fallback timeout handed to getIntValue alongside the httpclient.timeout key when
	 * postQueueEntry calls fetchData.
	 */
	private static final int HTTPCLIENT_DEFAULT_TIMEOUT = 240000;

	private static final String HTTPCLIENT_TIMEOUT = "httpclient.timeout";
	/**
	 * How long to sleep between iterations of the run loop.
	 */
	private final long sleepInterval = 250;
	/**
	 * Worker ID, also given to the logger base class and used as the thread name once run starts.
	 */
	private final String id;
	/**
	 * Read once per loop iteration in run, before the next queue poll.
	 */
	private boolean halt = false;
	/**
	 * Set at the top of run and null before that, so thread() and genHistoryString depend on run
	 * having started.
	 */
	private Thread workerThread;

	/**
	 * Shared by all workers: non-null while the FRAM-unavailable notice is registered, so it is
	 * raised once and removed once.
	 */
	private static INotification framUnavailableNotification = null;

	/**
	 * Modes for postQueueEntry: with RESPONSE_JSON it returns the reply's text field, and with
	 * RESPONSE_ARCHIVE it registers the archive that FRAM returns.
	 */
	private static final short RESPONSE_JSON = 0;
	private static final short RESPONSE_ARCHIVE = 1;

	/**
	 * Response headers read by postQueueEntry: X-Archive-Time must be present for any FRAM reply
	 * to be accepted, and X-Archive-Returned, when present, holds the returned archive's path.
	 */
	public static final String ARCHIVE_RETURNED = "X-Archive-Returned";
	public static final String ARCHIVE_DELAY = "X-Archive-Delay";
	public static final String ARCHIVE_SOURCE_NAME = "X-Archive-Source";
	public static final String ARCHIVE_TIME = "X-Archive-Time";
	public static final String ARCHIVE_ZIPPER = "X-Archive-Zipper";
	public static final String ARCHIVE_PROPERTIES = "X-Archive-Properties";
	public static final String ARCHIVE_SPAN_START = "X-Archive-Span-Start";
	public static final String ARCHIVE_SPAN_END = "X-Archive-Span-End";

	/**
	 * Added to the failure history entry when the exception message contains 503.
	 */
	private static final String NO_DISK_503_EXTRA = "Ensure the target data collector is ready, and is not out of disk capacity.";
	private static final String NO_DISK_503_NOT_TEXT = "One or more archives or single files could not be sent to FADC targets, because the target returned a 503 Service Unavailable code.  This might indicate the FADC target has run out of disk capacity. Please rectify the problem and retry the transfer manually.  Click 'Remove' to remove this notification.";
	private static final String NO_DISK_503_NOT_TITLE = "FusionAnalytics Transfers Failing";

	private static final String FRAM_UNAVAILABLE_TITLE = "FRAM Unavailable";
	private static final String FRAM_UNAVAILABLE_TEXT = "Logging is configured to use FRAM to archive and (optionally) send archives to FusionAnalytics, but it is unavailable.  Archives are being created and transferred locally. To clear this error, ensure the FRAM service is running. This notification will not recur.";

	/**
	 * Shared by all workers; replaced and registered again only when it is absent or reports
	 * dismissed, so repeated 503 failures do not stack notices.
	 */
	private static DefaultNotification transferExceptionNotification = null;

	// Current work item, or null
	private ProcessorQueueEntry qe;

	/**
	 * Create worker
	 *
	 * @param id the ID of the worker
	 */
	public ProcessorWorker(String id) {
		super(id);
		this.id = id;
	}

	/**
	 * Force the thread to stop running
	 */
	public void halt() {
		// Takes effect at the next loop check in run; an item already in progress is finished
		// first.
		this.halt = true;
	}

	/**
	 * Get the thread
	 *
	 * @return thread
	 */
	public Thread thread() {
		return workerThread;
	}

	/**
	 * Returns the current working queue entry
	 *
	 * @return current working queue entry or null if nothing to work with
	 */
	public ProcessorQueueEntry getCurrentWorkItem() {
		return qe;
	}

	/**
	 * Loops and get the {@link ProcessorQueueEntry} to process
	 */
	public void run() {

		// Captured here so thread() and genHistoryString can reach it; the rename puts the worker
		// ID on this thread.
		workerThread = Thread.currentThread();
		workerThread.setName(id);

		while (!halt) {
			try {
				// Takes the next entry; when get returns null nothing is processed and the loop
				// just sleeps.
				qe = (ProcessorQueueEntry) Processor.instance().getQueue().get();

				if (qe != null) {
					processWorkItem();
					// Called only after an item was processed, never after an empty poll.
					Archiver.updateSerial();
				}
			} catch (Exception e1) {
				// Any exception from the queue or from processing ends up here, so one bad entry
				// does not stop the loop.
				log("WARNING: - Couldn't get next entry from queue - see stderr.");
				e1.printStackTrace();
			} finally {
				// Always cleared, even after a failure, so getCurrentWorkItem returns null between
				// items.
				qe = null;
			}
			try {
				// Fixed 250 ms pause after every poll, whether or not an item was processed.
				Thread.sleep(sleepInterval);
			} catch (InterruptedException e) {
				// An interrupt is only printed, and the loop keeps running until halt is set.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Processor the {@link #qe}
	 */
	private void processWorkItem() {
		// Passes this worker to the entry's claim before any processing begins.
		qe.claim(this);

		// Locally injected entries may still need zipping and may go through FRAM; other entries
		// go straight to the FADC send methods.
		if (qe.isLocallyInjected()) {
			// No default case: a mode that matches none of these constants leaves the entry
			// untouched.
			switch (qe.getFramMode()) {
				case FRAMMode.FRAM_STANDARD:
				case FRAMMode.FRAM_DISABLED: // sent by this instance
					processStandard();
					break;
				case FRAMMode.FRAM_REMOTE_ZIP:
					processOffload();
					break;
				case FRAMMode.FRAM_SEND_SINGLE:
					processSingle();
					break;
			}
		} else {
			// Not locally injected - skip FRAM
			switch (qe.getFramMode()) {
				case FRAMMode.FRAM_STANDARD:
				case FRAMMode.FRAM_DISABLED:
					sendToFADC_Standard();
					break;
				// Remote-zip entries from elsewhere take the same binary archive send as standard
				// ones.
				case FRAMMode.FRAM_REMOTE_ZIP:
					sendToFADC_Standard();
					break;
				case FRAMMode.FRAM_SEND_SINGLE:
					sendToFADC_Single();
					break;
			}
		}
	}

	/**
	 * Builds the archive when the entry has none yet, tells each plugin whether an archive was
	 * made, then sends through sendFallback. If zipping throws, it returns without signalling
	 * plugins or sending anything.
	 */
	private void processStandard() {
		IArchive archive = null;

		if (qe.getArchive() == null) { // Just in case..
			try {
				// The same call with the same arguments is used in processOffload.
				archive = SchedulerTask.zipAllDisposals(Scheduler.instance().getSchedulerFolder(), qe.getDatum(), qe.getDisposals(), qe.getCrashRecovery(),
						(short) 4);
			} catch (SchedulerException e) {
				e.printStackTrace();
				return;
			}
			// Stored even when null, which makes sendFallback choose the single-file path.
			qe.setArchive(archive);
			if (archive != null) {
				archive.setTargets(qe.getTargets());
				qe.setArchiveFileName(ArchiveStatus.getArchiveWithDatePlain(archive.getArchive()));

				// Signal all plugins affected here - this is because they MUST know that their files
				// have moved from temp location to archive
				signalPlugins(true);
			} else {
				// Plugins need to be told that their files are no longer in their transit folders
				signalPlugins(false);
			}
		}

		// Now fallback
		sendFallback();
	}

	/**
	 * Posts the entry to FRAM as JSON when a FRAM target is set and FRAM reports available, and
	 * falls back to a direct send if that post throws. On the FRAM path plugins are always
	 * signalled with false.
	 */
	private void processSingle() {
		if (qe.getFramTarget() != null && FRAMDescriptor.instance().isFramAvailable()) {
			try {
				// The returned text is discarded; only whether the post throws matters here.
				postQueueEntry(RESPONSE_JSON);
			} catch (Exception e) {
				e.printStackTrace();
				sendFallback();
			}
			signalPlugins(false);
			return;
		}
		// sendFallback takes the single-file path when the entry has no archive.
		sendFallback();
		if (qe.isLocallyInjected()) {
			signalPlugins(false);
		}
	}

	/**
	 * Calls rotationComplete on every plugin key of the disposal map, passing that plugin's
	 * disposal list and the canDel flag unchanged. Errors are logged per plugin, so one failing
	 * plugin does not keep the rest from being signalled.
	 */
	private void signalPlugins(boolean canDel) {
		Set plugins = qe.getDisposals().keySet();

		for (Iterator iterator = plugins.iterator(); iterator.hasNext(); ) {
			try {
				ILogRotator plugin = (ILogRotator) iterator.next();
				plugin.rotationComplete((List) qe.getDisposals().get(plugin), canDel);
			} catch (ClassCastException cce) {
				log("Error - A plugin could not be cast to a ILogRotator while trying to signal log rotation complete" + cce.getMessage());
			} catch (Exception e) {
				log("Error - A problem occurred while trying to signal log rotation complete to a plugin : " + e.getMessage());
			}
		}
	}

	/**
	 * Asks FRAM to zip the disposals and return an archive; when the post completes without
	 * throwing, plugins are signalled with true. If it throws, processStandard runs and plugins
	 * are then signalled with false, which can follow a signal already sent by processStandard.
	 */
	private void processOffload() {
		if (qe.getFramTarget() != null && FRAMDescriptor.instance().isFramAvailable()) {
			try {
				postQueueEntry(RESPONSE_ARCHIVE);
				signalPlugins(true);
			} catch (Exception e) {
				log("Warning - Falling back: " + e.getClass().getName() + ": " + e.getMessage());
				processStandard();
				signalPlugins(false);
			}
			return;
		}
		// FRAM Offload was selected, but FRAM is not available - go to standard
		// push here
		if (qe.getArchive() == null) {
			IArchive archive = null;
			try {
				archive = SchedulerTask.zipAllDisposals(Scheduler.instance().getSchedulerFolder(), qe.getDatum(), qe.getDisposals(), qe.getCrashRecovery(),
						(short) 4);
			} catch (SchedulerException e) {
				e.printStackTrace();
				return;
			}
			qe.setArchive(archive);
			if (archive != null) {
				archive.setTargets(qe.getTargets());
				qe.setArchiveFileName(ArchiveStatus.getArchiveWithDatePlain(archive.getArchive()));
			}
		}

		sendFallback();
		if (qe.isLocallyInjected()) {
			signalPlugins(true);
		}
	}

	/**
	 * Clearing the static field lets fireFramUnavailableNotification register a fresh notice
	 * later.
	 */
	private void removeFramUnavailableNotification() {
		if (framUnavailableNotification != null) {
			NotificationHelper.getNotificationManager().deregisterNotification(framUnavailableNotification);
			framUnavailableNotification = null;
		}
	}

	private void fireFramUnavailableNotification() {
		// If not already fired, do so now
		if (framUnavailableNotification == null) {
			// This worker is passed as the notification source, identified by getID and getName.
			framUnavailableNotification = new DefaultNotification(FRAM_UNAVAILABLE_TITLE, FRAM_UNAVAILABLE_TEXT, (short) 1, true,
					this);
			NotificationHelper.getNotificationManager().registerNotification(framUnavailableNotification);
		}
	}

	/**
	 * Gathers the File of every disposal in all plugin lists whose disposal value has bit 4 set;
	 * for example 6 (binary 110) is included and 3 (binary 011) is not.
	 */
	private static List getFilesForTransmission(ProcessorQueueEntry qe) {
		List transmitList = new ArrayList();

		Iterator disposalLists = qe.getDisposals().values().iterator();

		while (disposalLists.hasNext()) {
			List disposals = (List) disposalLists.next();
			for (int i = 0; i < disposals.size(); i++) {
				ILogRotator.LogDisposal ld = (ILogRotator.LogDisposal) disposals.get(i);

				if ((ld.getDisposal() & 4) == 4) {
					// Only files whose disposal has the send flag (4) set
					// are collected here
					transmitList.add(ld.getFile());
				}
			}
		}
		return transmitList;
	}

	/**
	 * Sends the archive in binary when the entry has one, otherwise each file on its own. In any
	 * mode other than standard, and with at least one target, a history warning first records
	 * whether FRAM was unavailable or no FRAM target was set.
	 */
	private void sendFallback() {
		if (qe.getArchive() != null) {
			// Not sent via FRAM - record why in the archive history
			if (qe.getFramMode() != FRAMMode.FRAM_STANDARD && qe.getTargets().size() > 0) {
				if (qe.getFramTarget() != null) {
					qe.getArchive().addHistoryEntry("FAC-Processor", "WARNING: FRAM is not available. Archive is being sent directly to targets.");
				} else {
					qe.getArchive().addHistoryEntry("FAC-Processor", "WARNING: No FRAM Target is defined. Archive is being sent directly to targets.");
				}
			}
			sendToFADC_Standard();
		} else {
			sendToFADC_Single();
		}
	}

	private final int bufLen = 1024000;

	/**
	 * Posts every transfer file to every target, removing the credentials from the URL and passing
	 * them separately. A failed file is logged and the next file is still tried. The lifecycle
	 * record gets a start time per target once all its files are done, and no end time is set on
	 * this path.
	 */
	private void sendToFADC_Single() {
		List sendList = qe.getTransferDisposalsAsFiles();
		Iterator targets = qe.getTargets().iterator();
		URL target;

		for (; targets.hasNext(); ) {
			target = (URL) targets.next();
			// This credential-free URL is also the key used to look up the lifecycle record.
			String url = URLUtils.getURLWithoutAuthority(target).toString();
			String username = URLUtils.getUsername(target);
			String password = URLUtils.getPassword(target);

			ProcessorLifecycleRecord plr = qe.getLcr(url);

			FACDetector facDetector = new FACDetector(target);
			// Detection runs once per target, and its result is passed to every file post for that
			// target.
			DetectionResult dr = facDetector.detect();

			for (int i = 0; i < sendList.size(); i++) {
				File file = (File) sendList.get(i);

				try {
					postBinary(url, file, Archiver.getTimezoneString(), qe, username, password, dr);
				} catch (Exception e) {
					System.err.println("Error sending single file to FA Target: " + e.getClass().getName() + ", " + e.getMessage());
					log(e.getMessage());
				}
			}
			plr.setLcStartTx(new Date());
		}
	}

	/**
	 * Sends the one archive file to every target in turn. With zero targets the purge inhibit is
	 * cleared at once; otherwise it is cleared only by a successful post. A failure adds a history
	 * entry with a random log ID, sets the transfer exception flag and moves on to the next
	 * target, and a later success clears that flag again.
	 */
	private void sendToFADC_Standard() {
		File toSend = Archiver.instance().getArchiveFile(qe.getArchiveFileName());
		List targetList = qe.getTargets();
		Iterator targets = targetList.iterator();
		URL target;

		// If there are no targets, allow the archive to be purged
		int targetCount = targetList.size();
		if (targetCount == 0) {
			try {
				IArchive a = Archiver.instance().getArchive(qe.getArchiveFileName());
				// A missing archive is ignored here.
				a.setInhibitPurge(false);
			} catch (ArchiveException e1) {
			}
		}

		for (; targets.hasNext(); ) {
			target = (URL) targets.next();
			// Unlike the single-file path, this path uses the display form of the URL both for the
			// post and as the lifecycle-record key.
			String url = URLUtils.getUrlForDisplay(target).toString();
			String username = URLUtils.getUsername(target);
			String password = URLUtils.getPassword(target);

			ProcessorLifecycleRecord plr = qe.getLcr(url);

			FACDetector facDetector = new FACDetector(target);
			DetectionResult dr = facDetector.detect();

			try {
				IArchive a = Archiver.instance().getArchive(qe.getArchiveFileName());

				// The start time is set before the post; a success then sets the end time, and a
				// failure sets it to null.
				plr.setLcStartTx(new Date());
				a.addHistoryEntry("FAC-Processor", genHistoryString("FADC transmission start (Binary mode), target " + url));

				postBinary(url, toSend, a.getTimezone(), qe, username, password, dr);

				a.setInhibitPurge(false);
				a.addHistoryEntry("FAC-Processor", genHistoryString("SUCCESS - FADC transmission complete (Binary mode), target " + url));
				plr.setLcEndTx(new Date());
				a.setTransferException(false);
			} catch (Exception e) {
				try {
					String extraInfo = ", ";

					// A 503 is found in the message text: postBinary has already fired the notice
					// on a 503 status and throws "Error code 503", so this second call finds the
					// notice present and registers nothing.
					if (e.getMessage() != null && e.getMessage().contains("503")) {
						extraInfo = NO_DISK_503_EXTRA + ", ";
						fire503TransferNotification();
					}

					IArchive archive = Archiver.instance().getArchive(qe.getArchiveFileName());
					plr.setLcEndTx(null); // Retry needed
					UUID id = UUID.randomUUID(); // add this ID to message, so user can find in log

					String exception = "EXCEPTION [" + new Date().toString() + "], " + "sending to target: " + url + ",  " + e.getClass().getName() + ": "
							+ e.getMessage() + " " + extraInfo + " log ID: " + id.toString();
					archive.addHistoryEntry("FAC-Processor", genHistoryString(exception));
					archive.setTransferException(true);

					FusionReactor.log("FAC-Processor: " + exception);
				} catch (ArchiveException e1) {
					// Should never get here - if a transfer was being done, the archive must exist
				}
			}
		}
	}

	/**
	 * Registers a new notice only when none is held or the held one reports dismissed.
	 */
	private void fire503TransferNotification() {
		if (transferExceptionNotification == null || transferExceptionNotification.isDismissed()) {
			transferExceptionNotification = new DefaultNotification(NO_DISK_503_NOT_TITLE, NO_DISK_503_NOT_TEXT, (short) 1, true, this);
			NotificationHelper.getNotificationManager().registerNotification(transferExceptionNotification);

		}
	}

	/**
	 * Posts the queue entry, and the serialized archive when there is one, as form parameters to
	 * FACT/inject under the FRAM target; for example a base of .../fram becomes
	 * .../fram/FACT/inject. A reply without X-Archive-Time, or a status other than 200, throws
	 * IOException. RESPONSE_JSON returns the reply's text field, and RESPONSE_ARCHIVE registers
	 * the returned archive and returns a summary, or null when no archive came back or the URL is
	 * malformed.
	 */
	private String postQueueEntry(short mode) throws IOException {
		IArchive ar = qe.getArchive();

		String url = URLUtils.getURLWithoutAuthority(qe.getFramTarget()).toString();

		FACDetector facDetector = new FACDetector(qe.getFramTarget());
		DetectionResult dr = facDetector.detect();

		File remoteArchive;
		String delay;
		String zipTime;
		String sourceName;
		String fram;
		String reporting = "";
		String framArchiveProps = null;

		// The slash keeps FACT/inject from being joined onto the last path segment.
		if (!url.endsWith("/")) {
			url += "/";
		}

		String targetString = url + "FACT/inject";

		try {
			HTTPFetcher fetcher = new HTTPFetcher(targetString);

			updateProxySettings(fetcher);

			// Credentials are added only when detection reports a realm, whereas postBinary always
			// adds them.
			if (dr.getRealm() != null) {
				fetcher.addAuthentication(URLUtils.getUsername(qe.getFramTarget()), URLUtils.getPassword(qe.getFramTarget()));
			}

			String filename = ar != null ? ar.getSourceFile().getName() : "None";

			// Post the queue entry directly, plus the archive if there is one

			fetcher.putHeader("X-Original-Filename", filename);
			fetcher.putHeader("X-Originating-TimeZone", ar != null ? ar.getTimezone() : Archiver.getTimezoneString());
			fetcher.putHeader("X-Originating-System", FusionReactor.configuration.getStringValue("name"));

			if (ar != null) {

				fetcher.setPostParameter("VERSION", FusionReactor.getVersionString() + "/" + FusionReactor.getBuildString());
				fetcher.setPostParameter("QE", qe.serialize());
				fetcher.setPostParameter("AR", ar.serialize());
				fetcher.setPostParameter("SOURCEFILE", ar.getSourceFile().getName());
			} else {
				fetcher.setPostParameter("VERSION", FusionReactor.getVersionString() + "/" + FusionReactor.getBuildString());
				fetcher.setPostParameter("QE", qe.serialize());
			}

			// The timeout comes from the httpclient.timeout setting, with 240000 passed as the
			// fallback.
			String text = fetcher.fetchData(FusionReactor.configuration.getIntValue(HTTPCLIENT_TIMEOUT, HTTPCLIENT_DEFAULT_TIMEOUT));
			// does this have the FRAM related header..
			if (null == fetcher.getResponseHeader(ARCHIVE_TIME)) {
				throw new IOException("Response from FRAM was invalid.");
			}

			if (fetcher.getStatusCode() == 200) {
				if (mode == RESPONSE_JSON) {
					try {
						Map json = (Map) SerializeJson.deSerialize(text);
						// A missing text key makes toString throw, and that is returned as an
						// unparseable-info string rather than thrown.
						return json.get("text").toString();
					} catch (Exception e) {
						return "(Server Info Unparseable:  " + e.getMessage() + ")";
					}
				}

				// In RESPONSE_ARCHIVE mode, a reply with no returned archive ends here with
				// nothing registered.
				if (null == fetcher.getResponseHeader(ARCHIVE_RETURNED)) {
					// No archive was returned
					return null;
				}

				// We're good - it's all in the response
				remoteArchive = new File((String) fetcher.getResponseHeader(ARCHIVE_RETURNED).get(0));

				// These headers are read without the presence check applied to X-Archive-Returned
				// and X-Archive-Time.
				delay = (String) fetcher.getResponseHeader(ARCHIVE_DELAY).get(0);
				zipTime = (String) fetcher.getResponseHeader(ARCHIVE_TIME).get(0);
				sourceName = (String) fetcher.getResponseHeader(ARCHIVE_SOURCE_NAME).get(0);
				fram = (String) fetcher.getResponseHeader(ARCHIVE_ZIPPER).get(0);
				framArchiveProps = (String) fetcher.getResponseHeader(ARCHIVE_PROPERTIES).get(0);

				IArchive archive;
				try {
					// The span bounds fall back to Archive.UNASSIGNED_SPAN_VAL through
					// getLongHeader when a header is absent or not numeric.
					archive = Archiver.instance().put(remoteArchive, FusionReactor.getInstanceName(), "Processed by " + fram, qe.getDatum(), false,
							getLongHeader(fetcher.getResponseHeader(ARCHIVE_SPAN_START), Archive.UNASSIGNED_SPAN_VAL), getLongHeader(fetcher.getResponseHeader(ARCHIVE_SPAN_END), Archive.UNASSIGNED_SPAN_VAL));
					// The mode string marks the archive as zipped remotely by FRAM.
					archive.setMode("standalone-remote-zipped");
					archive.setSourceFile(new File((String) fetcher.getResponseHeader(ARCHIVE_SOURCE_NAME).get(0)));
					// Carry over targets from original archive, so we can transmit later if needed
					archive.setTargets(qe.getTargets());
					archive.setCrashRecovery(qe.getCrashRecovery());
					reporting = "Remotely zipped by " + fram + ", delay: " + delay + "ms, zip time: " + zipTime + "ms";
					archive.addHistoryEntry("FAC-Processor", "SUCCESS: " + reporting);
					archive.setFramProperties(framArchiveProps);
				} catch (ArchiveException e) {
					e.printStackTrace();
					// A registration failure returns null without throwing, so processOffload
					// still signals plugins with true.
					return null;
				}
			} else {
				// Any status other than 200 becomes an IOException, which sends callers down their
				// fallback path.
				throw new IOException(fetcher.getStatusCodeString());
			}
		} catch (MalformedURLException ex) {
			log("WARNING: url string can not be converted to URL");
			return null;
		}
		// Reached only in RESPONSE_ARCHIVE mode after registration succeeds, and returns the same
		// summary written to the archive history.
		return reporting;
	}

	/**
	 * Parses the first value of a header as a long and returns def when the list is null or empty
	 * or the value is not numeric; for example ["1500"] gives 1500 and ["abc"] gives def.
	 */
	private static long getLongHeader(List values, long def) {
		if (values == null || values.size() == 0) {
			return def;
		}
		long value = 0;
		try {
			value = Long.parseLong((String) values.get(0));
		} catch (NumberFormatException nfe) {
			return def;
		}
		return value;
	}

	/**
	 * Posts the file as a raw octet-stream body with name, timezone and system headers. Status -1
	 * becomes a ConnectException, and any other status except 200 becomes an IOException, with 503
	 * also firing the shared notice. Only a 200 records the fetcher's progress on the entry under
	 * this URL. A malformed URL is logged and the method returns without throwing, so callers
	 * count it as sent.
	 */
	private void postBinary(String url, File toSend, String tz, ProcessorQueueEntry qe, String username, String password, DetectionResult dr) throws IOException,
			FileNotFoundException, IllegalAccessError {

		try {
			HTTPFetcher fetcher = new HTTPFetcher(url);

			updateProxySettings(fetcher);

			fetcher.addAuthentication(username, password);

			fetcher.putHeader("X-Original-Filename", toSend.getName());
			fetcher.putHeader("X-Originating-TimeZone", tz);
			fetcher.putHeader("X-Originating-System", FusionReactor.configuration.getStringValue("name"));
			fetcher.putHeader("Content-type", "application/octet-stream");

			fetcher.setFilePostEntity(toSend);

			fetcher.fetchData();

			if (fetcher.getStatusCode() == -1) {
				throw new ConnectException("Connection refused");
			} else if (fetcher.getStatusCode() != 200) {
				if (fetcher.getStatusCode() == 503) {
					fire503TransferNotification();
				}
				throw new IOException("HTTP transfer failed:  Error code " + fetcher.getStatusCode());
			}

			qe.setProgress(url, fetcher.getProgress());

		} catch (MalformedURLException e) {
			log("WARNING: url string can not be converted to URL");
			return;
		}
	}

	/**
	 * Update proxy settings
	 *
	 * @param fetcher - fetcher to use
	 */
	public void updateProxySettings(HTTPFetcher fetcher) {
		// Proxy settings are applied only when both switches are on; otherwise the fetcher is left
		// as it is.
		boolean proxyDefined = FusionReactor.configuration.getBooleanValue("fr.http.proxy.enabled");
		boolean proxyEnabled = FusionReactor.configuration.getBooleanValue("fr.http.proxy.enabled.fa"); // The
		// FusionAnalytics
		// checkbox

		if (proxyDefined && proxyEnabled) {
			try {
				// The password is read with getEncodedValue, while the other proxy fields are read
				// with getStringValue.
				fetcher.configureProxy(FusionReactor.configuration.getStringValue("fr.http.proxyHost"),
						FusionReactor.configuration.getStringValue("fr.http.proxyPort"), FusionReactor.configuration.getStringValue("fr.http.proxyUser"),
						FusionReactor.configuration.getEncodedValue("fr.http.proxyPassword"),
						FusionReactor.configuration.getStringValue("fr.http.proxyAuthType"), FusionReactor.configuration.getStringValue("fr.http.proxyWorkstation"),
						FusionReactor.configuration.getStringValue("fr.http.proxyDomain"));
			} catch (AuthSchemeNotFoundException ex) {
				// The error is logged and not rethrown, so the caller goes on with the request.
				log("Auth Scheme could not be determined when attempting to add proxy authentication to HTTPFetcher");
			}

		}
	}

	/**
	 * Prefixes the worker thread name, so run must already have set workerThread.
	 */
	private String genHistoryString(String string) {
		return "[" + workerThread.getName() + "] " + string;
	}

	// INotificationSource implementation

	@Override
	public String getID() {
		// Fixed ID of this notification source
		return "da111030-906a-11e1-b0c4-0800200c9a66";
	}

	/**
	 * Display name reported for this notification source.
	 */
	@Override
	public String getName() {
		return "FusionAnalytics Connector";
	}
}
