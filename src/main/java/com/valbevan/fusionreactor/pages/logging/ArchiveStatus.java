/*
 * Builds the log-archive status page as a JSON page string, or a connector-status variant when the
 * request carries a facStatus parameter. doCommand sets the archive-command link and then calls
 * buildPage. buildPage adds the top buttons, the footer, the rotation text, a date picker and the
 * table sections, then fills the tables while holding the archiver's monitor. Archive rows come
 * from the archiver for the selected day, sorted newest first, and each row adds to a totals
 * holder that becomes the table footer. The connector variant adds per-archive lifecycle and
 * exception columns plus worker and transfer-queue tables read from the processor singleton.
 */
package com.valbevan.fusionreactor.pages.logging;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.capi.archiver.ArchiveException;
import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.capi.archiver.IArchiver;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.processor.ProcessorQueueEntry;
import com.valbevan.fusionreactor.fac.processor.ProcessorWorker;
import com.valbevan.fusionreactor.fac.processor.pq.PersistentQueue;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Page to display the status of log archives.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ArchiveStatus extends PageContributorImpl {

	public static final String SYSTEM = "UI-FArchiveStatus";

	/**
	 * Bytes per megabyte (1048576). It is a float, so dividing a long length by it gives a
	 * fractional MB; for example, 3145728 bytes gives 3.0.
	 */
	private static final float FILE_SIZE_DENOMINATOR = 1024 * 1024;

	/**
	 * Ten headers matching the connector variant's row: seven common cells, the lifecycle and
	 * exception cells from generateFacColumns, and a last column for the action buttons.
	 * FAC_LOG_STATUS_WIDTHS pairs with it index for index.
	 */
	private static final String[] FAC_LOG_STATUS_HEADERS = new String[]{
			"Archive File",
			"Size",
			"Created",
			"Spanning",
			"Source",
			"Archive Comment",
			"Keep",
			"FusionAnalytics Connector Lifecycle",
			"FusionAnalytics Connector Status",
			" "
	};

	private static final double[] FAC_LOG_STATUS_WIDTHS = new double[]{
			15,
			5,
			8,
			14,
			10,
			10,
			8,
			15,
			15,
			10
	};

	/**
	 * Eight headers for the plain variant: the seven cells genArchiveRow always adds plus the
	 * action column. LOG_STATUS_WIDTHS pairs with it index for index.
	 */
	private static final String[] LOG_STATUS_HEADERS = new String[]{
			"Archive File",
			"Size",
			"Created",
			"Spanning",
			"Source",
			"Archive Comment",
			"Keep",
			""
	};

	private static final double[] LOG_STATUS_WIDTHS = new double[]{
			25,
			7,
			13,
			17,
			12,
			20,
			8,
			10
	};

	/**
	 * Four columns, matching the four cells generateFacWorkersTable adds for every worker, busy or
	 * idle.
	 */
	private static final String[] WORKER_STATUS_HEADERS = new String[]{
			"Worker",
			"Status",
			"Current Archive",
			"Targets",
	};

	private static final double[] WORKER_STATUS_WIDTHS = new double[]{
			20,
			5,
			20,
			55,
	};

	/**
	 * Two columns, matching the archive and targets cells of each transfer-queue row.
	 */
	private static final String[] TRANSFER_QUEUE_HEADERS = new String[]{
			"Archive",
			"Targets",
	};

	private static final double[] TRANSFER_QUEUE_WIDTHS = new double[]{
			30,
			70,
	};

	/**
	 * Three columns, one for each size cell written by generateSystemStatusTable.
	 */
	private static final String[] SYSTEM_STATUS_HEADERS = new String[]{
			"Archived Files Size",
			"Housekeeping Size",
			"Total Archive Size"
	};

	private static final double[] SYSTEM_STATUS_WIDTHS = new double[]{
			33,
			33,
			34
	};

	/**
	 * Sent as the file parameter of each archive-viewer link, so the viewer opens this file inside
	 * the chosen archive.
	 */
	private static final String DEFAULT_LOG_FILE_LINK = "resource.log";

	/**
	 * Looks up a content type from the file name's extension in the JDK file-name map. It returns
	 * null for unknown extensions, and serveLink handles that case.
	 */
	private static String getMimeType(String filename) {
		return URLConnection.getFileNameMap().getContentTypeFor(filename);
	}

	/**
	 * Set by buildPage and then read by the row generators, so these builders must exist before
	 * any table is filled.
	 */
	private TableSectionBuilder archiveStatusTableSectionBuilder;
	private TableSectionBuilder archiveSystemStatusTableSectionBuilder;
	/**
	 * Base URL for the archive command endpoint; every button and keep link is built by appending
	 * a cmd parameter to it.
	 */
	private String link;

	/**
	 * Mandatory Declarative Services references, injected through the bind and unbind methods at
	 * the end of the class.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IArchiver archiver;

	@Override
	protected String getPageId() {
		return "archiveStatus";
	}

	@Override
	protected String getRequiredUserLevel() {
		return "manager";
	}

	@Override
	public void doCommand() throws Exception {
		// Must be assigned before buildPage, because every action URL on the page is built from
		// this field.
		link = Link.reactorCommand("archiveCommand");
		buildPage();
	}

	/**
	 * Both settings links open the log settings page on the archive tab and show the current
	 * retention strategy and purge mode. The connector enabled or disabled link is appended only
	 * for the connector variant.
	 */
	private void buildFooter(PageBuilder pageBuilder, boolean facStatus) {
		StringBuilder footer = new StringBuilder();
		footer.append("<a href='")
				.append(Link.reactorCommand("logSettings", "&__selected=Log Archive Settings"))
				.append("'>")
				.append("<b>")
				.append(archiver.getRetentionStrategyName())
				.append("</b>")
				.append("</a> (")
				.append(archiver.getRetentionStrategyValue())
				.append(") | ");

		footer.append("<a href='")
				.append(Link.reactorCommand("logSettings", "&__selected=Log Archive Settings"))
				.append("'>")
				.append(archiver.isPurgeEnabled() ? "<b>Automatic Purge Enabled</b>" : "<b>Automatic Purge Disabled</b>")
				.append("</a>");

		if (facStatus) {
			footer.append(" |<a href='")
					.append(Link.reactorCommand("analyticsSettings"))
					.append("'>")
					.append(configuration.getBooleanValue("fac.processor.enable") ? " <b>FusionAnalytics Connector Enabled</b>" : " <b>FusionAnalytics Connector Disabled</b>")
					.append("</a>");
		}

		pageBuilder.setFooter(footer.toString());
	}

	/**
	 * When the "loggers.new" setting is on, reports the next rotation date ("Unknown" if the
	 * scheduler has none), the rotation mode, whether a rotation task is active, and a restart
	 * link. Otherwise it returns a notice that links to the log settings page.
	 */
	private String generateScheduleString(String command) {
		// The boolean is turned into a string and compared case-insensitively with "true", which
		// gives the same outcome as testing the boolean directly.
		String loggerNew = String.valueOf(configuration.getBooleanValue("loggers.new"));
		if (loggerNew.equalsIgnoreCase("true")) {
			// Derives the restart URL from the page command by replacing every occurrence of the
			// page id with "archiveCommand". Any "&facStatus=true" suffix is kept, and
			// "&cmd=restart" is appended.
			String restart = command.replace(getPageId(), "archiveCommand") + "&cmd=restart";
			Date nrd = Scheduler.instance().getNextRotationDate();
			return "Next scheduled rotation: <b>"
					+ (nrd != null ? nrd.toString() : "Unknown")
					+ "</b> ("
					+ Scheduler.instance().getRotationMode()
					+ ").<br>Rotation Status: <b>"
					+ (Scheduler.instance().taskActive() ? "Rotating" : "Idle")
					+ "</b> [<a class='useHistory' href="
					+ restart
					+ ">Restart</a>]";
		}

		// This local variable hides the link field; it points at log settings, not the archive
		// command.
		String link = Link.reactorCommand("logSettings");

		return "Archiving and ad-hoc rotation is not available when the logging system is in traditional (non-archiving) mode.\n"
				+ "Go to <a href=" + link + ">Log Settings</a> to enable it.";

	}

	private void buildPage() {
		// Only the key's presence selects the connector variant, so facStatus=false still selects
		// it.
		boolean facStatus = parameters.containsKey("facStatus");
		// The command carries the facStatus flag so that the restart link built from it keeps the
		// same variant.
		String command = Link.reactorCommand(getPageId()) + (facStatus ? "&facStatus=true" : "");
		String pageDate = getPageDate();

		PageBuilder pageBuilder = facStatus ?
				new PageBuilder("connectorstatus", "Connector Status")
				: new PageBuilder("logarchive", "Log Archive");

		pageBuilder.addSetHomePageButton();
		pageBuilder.addHiddenRefreshTimer(PageBuilder.RefreshValue.Five);

		// Only administrators get Rotate Now. It is disabled while a scheduler task runs or when
		// "loggers.new" is off; that setting is also passed as the fourth addTopButton argument.
		if (isUserSufficient(Role.Administrator)) {
			ButtonControl bc =
					pageBuilder.addTopButton(
							"rotate_now",
							"Rotate Now",
							link + "&cmd=rotate",
							!configuration.getBooleanValue("loggers.new")
					);
			bc.setEventFunction("backgroundCmd", new String[]{link + "&cmd=rotate"});
			if (Scheduler.instance().taskActive()) {
				bc.setDisabled(true);
			}
			if (!configuration.getBooleanValue("loggers.new")) {
				bc.setDisabled(true);
			}
		}

		// Purge and Clear are shown to every user who passes the manager-level check, not only
		// administrators.
		ButtonControl bc =
				pageBuilder.addTopButton(
						"purge_now",
						"Purge Now",
						link + "&cmd=purge"
				);

		// The click goes through the backgroundCmd event function, using the same URL as the
		// button link.
		bc.setEventFunction("backgroundCmd", new String[]{link + "&cmd=purge"});
		bc.setConfirmation("Are you sure? The entire archival system will be purged - not just those archives currently displayed.\n" +
				"Purge will not remove any archives set to 'Keep', or those archives generated today.");

		bc =
				pageBuilder.addTopButton(
						"clear_all",
						"Clear All Archives",
						link + "&cmd=clear"
				);
		bc.setEventFunction("backgroundCmd", new String[]{link + "&cmd=clear"});
		bc.setConfirmation("Are you sure? The entire archival system will be cleared - not just those archives currently displayed.\n" +
				"If the FusionAnalytics Connector is active, any unprocessed archives will not be transferred to FusionAnalytics.");

		pageBuilder.addJavaScriptSource("js/functions.js");

		buildFooter(pageBuilder, facStatus);

		CustomSectionBuilder text =
				pageBuilder.addTextSection(generateScheduleString(command), " alert alert-info center");
		text.setAsUpdatable(true);

		// The date picker is seeded with today's date, not with the date chosen in the request.
		CustomSectionBuilder csb =
				pageBuilder.addCustomSection("fac_status", "", "datepicker");
		Date now = new Date();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		csb.addValue("date", format.format(now));
		csb.addValue("datepicker", "center");
		csb.setAsUpdatable(false);

		archiveStatusTableSectionBuilder =
				pageBuilder.addTableSection("archive_status", "Archive Status");
		archiveStatusTableSectionBuilder.setEmptyMessage("There are no available archives for the selected day. Archives which span multiple days appear on their start day.");

		// A total size of -1 means sizing has never run; then the header reads "Never" and the
		// refresh date is not read.
		String update = "Last updated: " + (archiver.getTotalArchiveSize() == -1 ? "Never " : archiver.getSizingRefreshDate().toString());
		archiveSystemStatusTableSectionBuilder =
				pageBuilder.addTableSection("system_status", "Archival System Status - " + update);
		archiveSystemStatusTableSectionBuilder.setEmptyMessage("Not updated, click refresh to retrieve values.");
		archiveSystemStatusTableSectionBuilder.setHeaders(SYSTEM_STATUS_HEADERS, SYSTEM_STATUS_WIDTHS);
		IControl cont = archiveSystemStatusTableSectionBuilder.addTopButton("fa_system_refresh", "Refresh", link + "&cmd=systemrefresh");
		cont.setEventFunction("backgroundCmd", new String[]{link + "&cmd=systemrefresh"});

		// The tables are filled while holding the archiver's monitor, so other code that
		// synchronizes on the same archiver cannot interleave. If listing fails, the exception
		// response already stored is kept, because setPageString below is skipped.
		synchronized (archiver) {
			if (!buildLoggingArchivePage(pageDate, facStatus)) return;
			generateSystemStatusTable();
			if (facStatus) {
				generateFacWorkersTable(pageBuilder);
				generateFacQueueTable(pageBuilder);
			}
		}

		setPageString(pageBuilder.toJSONString());
	}

	/**
	 * Returns now when there is no date parameter. It also returns now when the ISO formatter
	 * rejects the value, because date is set before the parse attempt and the exception is
	 * swallowed.
	 */
	private Date getDate() {
		String dateStr = parameters.get("date");
		Date date = new Date();
		if (dateStr == null) {
			return date;
		} else {
			try {
				date = Formatter.getIsoDateFormat().parse(dateStr);
			} catch (ParseException pe) {
			}
		}
		return date;
	}

	/**
	 * Formats the selected day as an ISO string; this string is what the archiver lists by and
	 * what Transfer All passes on.
	 */
	private String getPageDate() {
		DateFormat df = Formatter.getIsoDateFormat();
		return df.format(getDate());
	}


	/**
	 * Builds a serve command that asks for a zip with a content type taken from the source file
	 * name, defaulting to application/octet-stream. fname is getArchiveWithDate's result encoded a
	 * second time; for example, "logs/a b.zip" becomes "logs%2Fa+b.zip" and then
	 * "logs%252Fa%252Bb.zip". The file parameter is the raw source name. If encoding fails, only
	 * that name is returned.
	 */
	private String serveLink(IArchive archive) {
		try {
			String sourceFile = archive.getSourceFile().getName();
			String mt = getMimeType(sourceFile);
			if (mt == null) {
				mt = "application/octet-stream";
			}

			return Link.reactorCommand(
					"archiveCommand",
					"&cmd=serve"
							+ "&ext=zip"
							+ "&mime="
							+ URLEncoder.encode(mt, "UTF-8")
							+ "&fname=" + URLEncoder.encode(getArchiveWithDate(archive.getArchive()), "UTF-8")
							+ "&file=" + archive.getSourceFile().getName()
			);
		} catch (UnsupportedEncodingException e) {
			return archive.getSourceFile().getName();
		}
	}

	/**
	 * Adds the transfer-queue table with a Clear Queue button and lists the entries returned by
	 * peekAll. When the result is null or empty, the method returns before adding rows, so the
	 * empty message shows.
	 */
	private void generateFacQueueTable(PageBuilder pageBuilder) {
		TableSectionBuilder facConnectorTransferQueue =
				pageBuilder.addTableSection("fac_transfer_queue", "FusionAnalytics Connector Transfer Queue");
		facConnectorTransferQueue.setHeaders(TRANSFER_QUEUE_HEADERS, TRANSFER_QUEUE_WIDTHS);
		facConnectorTransferQueue.setEmptyMessage("Transfer Queue is Empty.");
		IControl bc = facConnectorTransferQueue.addTopButton("fac_queue_clear", "Clear Queue",
				link + "&cmd=qclear");
		bc.setEventFunction("backgroundCmd", new String[]{link + "&cmd=qclear"});
		PersistentQueue pq = Processor.instance().getQueue();
		Object[] obj = pq.peekAll();
		if (obj == null || obj.length <= 0) return;

		for (Object o : obj) {
			// Every queue element is cast to ProcessorQueueEntry; its archive file name serves as
			// the row id.
			ProcessorQueueEntry processorQueueEntry = (ProcessorQueueEntry) o;
			RowBuilder row = facConnectorTransferQueue.addRow(processorQueueEntry.getArchiveFileName());
			String archive = "";
			String targets = "";

			// Entries without an archive leave the archive cell blank.
			if (processorQueueEntry.getArchive() != null) {
				archive = processorQueueEntry.getArchive().getSourceFile().getName();
			}

			List targetsList = processorQueueEntry.getTargets();
			// Each target must be a URL, or the cast throws; targets are shown one per line in
			// URLUtils' display form.
			for (Object target : targetsList) {
				URL url = (URL) target;
				targets += URLUtils.getUrlForDisplay(url).toString() + "<br/>";
			}

			row.addCell(archive);
			row.addCell(targets);
			row.setRowClass("thin");

			// Delete sends both the entry's hashCode as q and its archive file name as id.
			ButtonControl action = new ButtonControl(
					"faq_delete",
					"Delete",
					link + "&cmd=faqdelete&q=" + processorQueueEntry.hashCode() + "&id=" + processorQueueEntry.getArchiveFileName(),
					IControl.Icon.trash,
					"backgroundCmd"
			);
			action.setConfirmation("Are you sure, you want to delete this archive?");
			row.addAction(action);
			action = new ButtonControl(
					"faq_history",
					"History",
					Link.reactorCommand("archiveDetails", "&id=" + processorQueueEntry.getArchiveFileName()),
					IControl.Icon.log
			);
			row.addAction(action);
			action = new ButtonControl(
					"faq_toHead",
					"To Head",
					link + "&cmd=qtohead&id=" + processorQueueEntry.getArchiveFileName(),
					IControl.Icon.arrowUp,
					"backgroundCmd"
			);
			row.addAction(action);
		}
	}

	/**
	 * Adds the worker table. It returns before adding rows when the connector setting is off or no
	 * workers exist, leaving the "disabled" empty message.
	 */
	private void generateFacWorkersTable(PageBuilder pageBuilder) {
		TableSectionBuilder facWorkerStatusTableSectionBuilder =
				pageBuilder.addTableSection("fac_worker_status", "FusionAnalytics Connector Worker Status");
		facWorkerStatusTableSectionBuilder.setHeaders(WORKER_STATUS_HEADERS, WORKER_STATUS_WIDTHS);
		facWorkerStatusTableSectionBuilder.setEmptyMessage("The FusionAnalytics Connector is disabled.");

		if (!configuration.getBooleanValue("fac.processor.enable")) {
			return;
		}
		ProcessorWorker[] workers = Processor.instance().getWorkers();
		if (workers == null) {
			return;
		}

		for (ProcessorWorker worker : workers) {
			RowBuilder row = facWorkerStatusTableSectionBuilder.addRow();
			row.addCell(worker.getName());
			ProcessorQueueEntry currentWorkItem = worker.getCurrentWorkItem();
			row.addCell(currentWorkItem != null ? ("Busy") : ("Idle"));
			// Idle workers get two blank cells so that every row keeps the four header columns.
			if (currentWorkItem == null) {
				row.addCell("");
				row.addCell("");
			} else {
				// A busy worker shows its archive's source name. Without an archive but with
				// disposals, it shows a count of the logs being sent or offloaded; otherwise it
				// shows "None".
				row.addCell(
						currentWorkItem.getArchive() != null
								? currentWorkItem.getArchive().getSourceFile().getName()
								: (currentWorkItem.getDisposals() != null
								? ("Single File Send or Offload of " + countDisposals(worker.getCurrentWorkItem().getDisposals()) + " logs.")
								: "None")
				);
				String targets = "";

				// Each target is listed with its progress percentage, looked up by the target's
				// string form, before its display URL.
				for (Object workerTarget : currentWorkItem.getTargets()) {
					targets += "(" + worker.getCurrentWorkItem().getProgress(workerTarget.toString()) + "%) " + URLUtils.getUrlForDisplay((URL) workerTarget) + "<br/>";
				}
				row.addCell(targets);
				row.setRowClass("thin");
			}
		}
	}

	/**
	 * Sums the sizes of the List values; for example, two keys holding 3 and 2 entries give 5.
	 * Every value must be a List, or the cast throws.
	 */
	private int countDisposals(Hashtable disposals) {
		int t = 0;
		for (Object o : disposals.values()) {
			t += ((List) o).size();
		}
		return t;
	}

	/**
	 * Fills the archive table for pageDate and returns false after storing an exception page if
	 * the archiver cannot list that day.
	 */
	private boolean buildLoggingArchivePage(String pageDate, boolean facStatus) {
		List<IArchive> archives;
		try {
			archives = archiver.getAll(pageDate);
		} catch (ArchiveException ae) {
			setPageString(ResponsePage.exceptionResponse(ae).toJSONString());
			return false;
		}


		// Comparing arg1 to arg0 sorts in descending creation order, newest first, and changes the
		// returned list in place.
		Collections.sort(archives, new Comparator<IArchive>() {
			@Override
			public int compare(IArchive arg0, IArchive arg1) {
				return arg1.getCreated().compareTo(arg0.getCreated());
			}
		});


		String[] headers = LOG_STATUS_HEADERS;
		double[] widths = LOG_STATUS_WIDTHS;
		if (facStatus) {
			headers = FAC_LOG_STATUS_HEADERS;
			widths = FAC_LOG_STATUS_WIDTHS;
			IControl bc =
					archiveStatusTableSectionBuilder.addTopButton(
							"fa_transfer_all",
							"Transfer All",
							link + "&cmd=transferAll"
					);
			// Only the event-function URL carries the page date; the button's own link does not.
			bc.setEventFunction("backgroundCmd", new String[]{link + "&cmd=transferAll"
					+ "&date=" + getPageDate()
			});
			bc.setConfirmation("This will transfer all archives on this page.\n\nAre you sure you want to continue?");
		}

		archiveStatusTableSectionBuilder.setHeaders(headers, widths);


		// A fresh accumulator for each request; genArchiveRow adds to it and generateTotalsRow
		// reads it.
		ArchiveStatus.TotalsHolder holder = new ArchiveStatus.TotalsHolder();
		for (IArchive archive : archives) {
			genArchiveRow(archive, holder, facStatus);
		}

		generateTotalsRow(holder);
		return true;
	}

	/**
	 * Adds nothing when the total size is -1, so the table's "click refresh" empty message shows.
	 */
	private void generateSystemStatusTable() {
		boolean noData = archiver.getTotalArchiveSize() == -1;
		if (noData) {
			return;
		}

		long totalSize = archiver.getTotalArchiveSize();
		long houseKeeping = archiver.getHousekeepingArchiveSize();
		// Overall total is the archived size plus the housekeeping size. Each cell shows megabytes
		// with the exact byte count as an extra.
		long overallTotal = totalSize + houseKeeping;

		RowBuilder row = archiveSystemStatusTableSectionBuilder.addRow();
		Cell cell = row.addCell(Formatter.formatMB(totalSize));
		cell.addExtra(Formatter.formatBytes(totalSize));
		cell = row.addCell(Formatter.formatMB(houseKeeping));
		cell.addExtra(Formatter.formatBytes(houseKeeping));
		cell = row.addCell(Formatter.formatMB(overallTotal));
		cell.addExtra(Formatter.formatBytes(overallTotal));
		row.setRowClass("thin");
	}

	/**
	 * The row is built on its own and set as the table footer rather than added as a data row. For
	 * example, 1.5 MB archived plus 0.25 MB housekeeping gives "1.75MB Total" in the MB
	 * formatter's pattern, with the two parts beneath.
	 */
	private void generateTotalsRow(ArchiveStatus.TotalsHolder holder) {
		RowBuilder row = new RowBuilder();
		row.addCell("Total", holder.archiveCount + " Archives");
		String archived = Formatter.getMbFormatter().format(holder.archives) + "MB (Archived Files)";
		String houseKeeping = Formatter.getMbFormatter().format(holder.housekeeping) + "MB (Housekeeping)";
		String total = Formatter.getMbFormatter().format(holder.archives + holder.housekeeping) + "MB Total";
		row.addCell(total, new String[]{houseKeeping + "<br/>" + archived});
		archiveStatusTableSectionBuilder.setTableFooter(row.getRow());
	}

	/**
	 * id is the encoded parent/name path of the archive; it is the row id and the id parameter of
	 * each action.
	 */
	private void genArchiveRow(IArchive archive, ArchiveStatus.TotalsHolder holder, boolean facStatus) {

		String id = getArchiveWithDate(archive.getArchive());

		holder.archiveCount++;
		Cell source = new Cell(archive.getSource());
		RowBuilder row = archiveStatusTableSectionBuilder.addRow(id);

		// Any "recovery" custom property replaces the source cell with a warning cell.
		if (archive.customProperties().get("recovery") != null) {
			String sourceString = "<b><i>Post-Crash Rotation</i></b>";
			source = new Cell(sourceString, "warning");
		}


		// The label shows the archive's current state, with "Keep" meaning not purgeable. The
		// togglepurge link carries the current date (encoded again) and the connector flag.
		String keep = archive.isPurgable() ? "Don't Keep" : "Keep";
		keep = "<a class='useHistory' href='" + link
				+ (parameters.containsKey("date") ? ("&date=" + encodeParam(String.valueOf(parameters.get("date")))) : "")
				+ "&cmd=togglepurge"
				+ (facStatus ? "&fac=true" : "")
				+ "&file=" + getArchiveWithDate(archive.getArchive()) + "'>"
				+ keep
				+ "</a>";

		// Sums are in MB floats. File.length returns 0 for a properties file that does not exist,
		// so that file then adds nothing.
		holder.archives += (archive.getArchiveLength() / FILE_SIZE_DENOMINATOR);
		holder.housekeeping += (new File(archive.getPropertiesFile()).length() / FILE_SIZE_DENOMINATOR);

		String filename = "";
		// A remote name, when present, is shown above the local file name.
		if (archive.getRemoteFile() != null) {
			filename = filename + "Was: " + archive.getRemoteFile() + "<br/>";
		}


		// When archives are downloadable, the name links to reactor.htm followed by serveLink's
		// query.
		if (configuration.getBooleanValue("archive.downloadable")) {
			filename = filename + "<a href='" + "reactor.htm"
					+ serveLink(archive) + "'>" + archive.getSourceFile().getName() + "</a>";
		} else {
			filename = filename + archive.getSourceFile().getName();
		}

		row.addCell(filename);
		row.addCell(archive.getLengthMb(), archive.getLengthBytes());
		row.addCell(Formatter.formatDate(archive.getCreated()), Formatter.formatTime(archive.getCreated()));

		long spanStart = archive.getSpanStart();
		long spanEnd = archive.getSpanEnd();
		row.addCell(getSpanningString(spanStart, spanEnd));

		row.addCell(source);
		row.addCell(archive.getComment());
		row.addCell(keep);

		// Cells displayed when on FusionAnalytics Connector status page
		if (facStatus) {
			generateFacColumns(archive, row);
			ButtonControl action = new ButtonControl(
					"fa_transfer",
					"Transfer",
					link + "&cmd=fatransfer&id=" + id,
					IControl.Icon.fork,
					"backgroundCmd"
			);
			action.setShowLabel(false);
			row.addAction(action);
			action = new ButtonControl(
					"fa_details",
					"Details",
					Link.reactorCommand("archiveDetails", "&id=" + id),
					IControl.Icon.log
			);
			action.setShowLabel(false);
			row.addAction(action);
			action = new ButtonControl(
					"fa_delete",
					"Delete",
					link + "&cmd=fadelete&id=" + id,
					IControl.Icon.remove,
					"backgroundCmd"

			);
			action.setShowLabel(false);
			row.addAction(action);
		} else {


			String params = "";
			// The viewer link uses the span start as its date, so a multi-day archive opens on its
			// first day. uuid is the archive file's unencoded name.
			params += "&date=" + Formatter.getIsoDateFormat().format(new Date(spanStart));
			params += "&dateCreated=" + Formatter.getIsoDateFormat().format(archive.getCreated());
			params += "&uuid=" + archive.getArchive().getName();
			params += ("&file=" + DEFAULT_LOG_FILE_LINK);


			ButtonControl action = new ButtonControl(
					"log_view",
					"View",
					Link.reactorCommand("archiveViewer", params),
					IControl.Icon.graph
			);

			action.setShowLabel(false);
			row.addAction(action);

			action = new ButtonControl(
					"log_details",
					"Details",
					Link.reactorCommand("archiveDetails", "&id=" + id),
					IControl.Icon.log
			);
			action.setShowLabel(false);
			row.addAction(action);

			// Both variants delete through cmd=fadelete with the same encoded id.
			action = new ButtonControl(
					"log_delete",
					"Delete",
					link + "&cmd=fadelete&id=" + id,
					IControl.Icon.remove,
					"backgroundCmd"
			);
			action.setShowLabel(false);
			row.addAction(action);
		}
	}

	/**
	 * When start and end fall on the same day, only times are shown. Otherwise each end shows a
	 * time alone if it falls on the viewed day, else date and time; for example, a span from 22:00
	 * on the viewed day to 02:00 the next day shows the end with its date.
	 */
	private String getSpanningString(long spanStart, long spanEnd) {
		Date s = new Date(spanStart);
		Date e = new Date(spanEnd);
		if (isSameDay(s, e)) {
			return Formatter.getShortTimeFormat().format(s) + " to " + Formatter.getShortTimeFormat().format(e);
		} else {
			Date viewDate = getDate();
			String ss = isSameDay(viewDate, s) ? Formatter.getShortTimeFormat().format(s) : Formatter.getShortDateTimeFormat().format(s);
			String se = isSameDay(viewDate, e) ? Formatter.getShortTimeFormat().format(e) : Formatter.getShortDateTimeFormat().format(e);
			return ss + " to " + se;
		}
	}

	/**
	 * Compares the formatted date strings, so "same day" follows Formatter's date pattern and time
	 * zone.
	 */
	private static boolean isSameDay(Date c0, Date c1) {
		return Formatter.formatDate(c0).equals(Formatter.formatDate(c1));
	}

	/**
	 * Builds the two connector columns. The lifecycle cell starts with the archive's decoded mode,
	 * and the exception cell defaults to "No Exception".
	 */
	private void generateFacColumns(IArchive archive, RowBuilder row) {
		ProcessorWorker[] pw = findProcessor(archive);

		// Cell for Lifecycle
		Cell lifeCycle = new Cell("<b>Source:</b>" + archive.decodeMode());
		Cell exception = new Cell("No Exception");

		// When workers are processing this archive, each worker's thread name and total progress
		// are appended after the "Source:" text, and the cell gets the "transferring" class.
		if (pw.length > 0) {
			String cycleString = lifeCycle.getValue();
			for (ProcessorWorker worker : pw) {
				cycleString += worker.thread().getName() + " (" + worker.getCurrentWorkItem().getTotalProgress() + ")<br/>";
			}
			cycleString += "<br/>";
			lifeCycle = new Cell(cycleString);
			lifeCycle.setClassName("transferring");
		}

		boolean localTE = archive.getTransferException();
		boolean framTE = checkRemoteTransferException(archive);

		// Labels cover three cases: the archive's own exception flag, the flag of its FRAM
		// archive, or both. The link opens archive details in a 600 by 1000 popup through pop().
		if (localTE || framTE) {
			String teText = localTE ?
					(framTE ?
							"Transfer Exception (Local & FRAM)"
							: "Transfer Exception (Local)"
					)
					: "Transfer Exception (FRAM)";

			String exceptionString = "<a href='javascript:pop(\"" + Link.reactorCommand(
					"archiveDetails",
					"&toc=false&id=" + getArchiveWithDate(archive.getArchive())
			) + "\",600,1000);'>";

			exceptionString += "<b>" + teText + "</b>";
			exceptionString += "</a>";

			exception = new Cell(exceptionString, "warning");
		}

		// Targets are numbered from 1 and attached to the lifecycle cell as an extra, or "No FADC
		// Targets" when the list is empty.
		String targets = "";
		if (archive.getTargets().size() == 0) {
			targets += "No FADC Targets";
		} else {
			for (int i = 0; i < archive.getTargets().size(); i++) {
				if (i > 0) {
					targets += "<br/>";
				}
				URL target = (URL) archive.getTargets().get(i);
				targets += (i + 1) + ": " + URLUtils.getUrlForDisplay(target);
			}
		}


		lifeCycle.addExtra(targets);


		row.addCell(lifeCycle);
		row.addCell(exception);
	}

	/**
	 * Joins the parent directory name and the file name, turns backslashes into slashes, then
	 * URL-encodes the result; for example, "logs" and "a.zip" give "logs%2Fa.zip". UTF-8 must be
	 * supported by every Java platform, so the null branch is not reached in practice.
	 */
	private String getArchiveWithDate(File archive) {
		try {
			String path = new File(archive.getParentFile().getName(), archive.getName()).toString();
			String newpath = path.replace('\\', '/');

			return URLEncoder.encode(newpath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * URL-encodes a single parameter value, returning an empty string if encoding fails.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Same parent/name path as getArchiveWithDate, without URL encoding.
	 */
	public static String getArchiveWithDatePlain(File archive) {
		return new File(archive.getParentFile().getName(), archive.getName()).toString().replace('\\', '/');
	}

	/**
	 * Removes the text from the last ".__PROPS" onward, so "x/a.zip.__PROPS" becomes "x/a.zip".
	 * The path must contain that suffix, or substring gets -1 and throws. A failed uncached lookup
	 * prints the trace and yields null.
	 */
	private IArchive getArchiveFromFram(IArchive archive) {
		String framArchiveFile = archive.getFramArchiveProperties().substring(0, (archive.getFramArchiveProperties().lastIndexOf(".__PROPS")));
		IArchive framArchive = null;
		try {
			framArchive = archiver.getArchiveNoCache(framArchiveFile);
		} catch (ArchiveException e) {
			e.printStackTrace();
		}
		return framArchive;
	}

	/**
	 * Returns false when the archive has no FRAM properties or the FRAM archive cannot be loaded.
	 */
	private boolean checkRemoteTransferException(IArchive archive) {
		if (archive.getFramArchiveProperties() != null) {
			IArchive framArchive = getArchiveFromFram(archive);
			return framArchive != null && framArchive.getTransferException();
		}
		return false;
	}

	/**
	 * Collects the workers whose current item holds an archive equal to this one under
	 * IArchive.equals. The result is empty when there are no workers or no match.
	 */
	private ProcessorWorker[] findProcessor(IArchive archive) {
		Vector<ProcessorWorker> ret = new Vector<ProcessorWorker>();
		ProcessorWorker[] workers = Processor.instance().getWorkers();
		if (workers != null) {
			for (ProcessorWorker worker : workers) {
				ProcessorQueueEntry pqe = worker.getCurrentWorkItem();
				if (pqe != null && pqe.getArchive() != null) {
					if (pqe.getArchive().equals(archive)) {
						ret.add(worker);
					}
				}
			}
			return ret.toArray(new ProcessorWorker[ret.size()]);

		} else {
			return new ProcessorWorker[0];
		}
	}

	/**
	 * Declarative Services bind and unbind methods. Unbinding clears a field only if it still
	 * holds that same instance, so a replacement bound first is not erased.
	 */
	@SuppressWarnings("unused")
	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	@SuppressWarnings("unused")
	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

	@SuppressWarnings("unused")
	protected void bindArchiver(IArchiver archiver) {
		this.archiver = archiver;
	}

	@SuppressWarnings("unused")
	protected void unbindArchiver(IArchiver archiver) {
		if (this.archiver == archiver) {
			this.archiver = null;
		}
	}

	/**
	 * Per-request accumulator: the two sizes are in MB, and archiveCount counts the rows added.
	 */
	private static class TotalsHolder {
		float archives = 0;
		float housekeeping = 0;
		int archiveCount = 0;
	}
}
