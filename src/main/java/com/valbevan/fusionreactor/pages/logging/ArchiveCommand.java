/*
 * Handles the action requests of the archive status page: doCommand reads the cmd parameter and
 * dispatches it to the archiver, the scheduler or the transfer processor. Most commands end in a
 * JSON success, error or exception response. Two commands redirect back to the status page, and
 * the serve command streams an archive file. Archive names taken from the request go through
 * inStore before the archiver sees them. The configuration and archiver fields are set and cleared
 * through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.pages.logging;

import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.capi.archiver.IArchiver;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.fac.FRAMMode;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.processor.ProcessorQueueEntry;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * The actions of the {@link ArchiveStatus} page (<tt>p=archiveCommand&amp;cmd=...</tt>).
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ArchiveCommand extends PageContributorImpl {

	/**
	 * Mandatory unary, so the component runs only while exactly one configuration service is
	 * bound.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IArchiver archiver;

	@Override
	protected String getPageId() {
		return "archiveCommand";
	}

	@Override
	protected String getRequiredUserLevel() {
		// Every command needs manager level; rotate additionally checks for Administrator.
		return "manager";
	}

	@Override
	protected void doCommand() throws Exception {
		// String.valueOf turns a missing cmd into the text "null", so the equals calls never throw
		// and it ends in "Command not available: null".
		String cmd = String.valueOf(parameters.get("cmd"));
		ResponsePage response;
		try {
			// A manager sending rotate matches no later branch, so it gets the not-available
			// error.
			if (cmd.equals("rotate") && isUserSufficient(Role.Administrator)) {
				Scheduler.instance().rotateNow();
				response = ResponsePage.successResponse("Rotation started.");
			} else if (cmd.equals("purge")) {
				archiver.purgeImmediate();
				response = ResponsePage.successResponse("Archive purged.");
			} else if (cmd.equals("clear")) {
				archiver.clear();
				response = ResponsePage.successResponse("Archive cleared.");
			} else if (cmd.equals("systemrefresh")) {
				archiver.computeArchiveSizes();
				response = ResponsePage.successResponse("Archive sizes updated.");
			} else if (cmd.equals("fadelete")) {
				// The && puts inStore first, so the archiver only receives well-formed names; a
				// false from either check gives "No such archive."
				boolean deleted = inStore(parameters.get("id")) && archiver.delete(new File(parameters.get("id")));
				response = deleted ? ResponsePage.successResponse("Archive deleted.") : ResponsePage.errorResponse("No such archive.");
			} else if (cmd.equals("fatransfer")) {
				String id = parameters.get("id");
				if (!inStore(id) || archiver.getArchive(id) == null) {
					response = ResponsePage.errorResponse("No such archive.");
				} else {
					transfer(id);
					response = ResponsePage.successResponse("Archive queued for transfer.");
				}
			} else if (cmd.equals("transferAll") && (parameters.get("date") == null || parameters.get("date").matches("[\\d-]+"))) {
				int n = 0;
				for (IArchive archive : archiver.getAll(parameters.get("date"))) {
					// Each archive is converted to its plain date-folder name before queuing, and
					// n counts the entries queued.
					transfer(ArchiveStatus.getArchiveWithDatePlain(archive.getArchive()));
					n++;
				}
				response = ResponsePage.successResponse(n + " archives queued for transfer.");
			} else if (cmd.equals("qclear")) {
				Processor.instance().clearQueue();
				response = ResponsePage.successResponse("Transfer queue cleared.");
			} else if (cmd.equals("faqdelete") || cmd.equals("qtohead")) {
				boolean toHead = cmd.equals("qtohead");
				// queued() returns null when nothing matches, and move reports false, which gives
				// "No such transfer queued."
				response = Processor.instance().getQueue().move(queued(), toHead)
						? ResponsePage.successResponse(toHead ? "Transfer moved to the head of the queue." : "Transfer removed from the queue.")
						: ResponsePage.errorResponse("No such transfer queued.");
			} else if (cmd.equals("togglepurge") && inStore(parameters.get("file"))) {
				IArchive archive = archiver.getArchive(parameters.get("file"));
				archive.setInhibitPurge(!archive.isInhibitPurge());
				// These branches return early so the redirect written by backToStatus is not
				// replaced by a JSON response.
				backToStatus();
				return;
			} else if (cmd.equals("restart")) {
				Scheduler.instance().restartTask();
				backToStatus();
				return;
			} else if (cmd.equals("serve") && configuration.getBooleanValue("archive.downloadable")) {
				// the page's link carries fname URL-encoded once more than the request decodes
				String fname = URLDecoder.decode(String.valueOf(parameters.get("fname")), "UTF-8");
				// The file is null for a name rejected by inStore or unknown to the archiver;
				// isFile also rejects a missing path or a directory.
				File file = inStore(fname) ? archiver.getArchiveFile(fname) : null;
				if (file == null || !file.isFile()) {
					response = ResponsePage.errorResponse("No such archive.");
				} else {
					// The download name is the last path element of the file parameter, and the
					// body streams with the mime parameter as its type.
					headers.put("Content-Disposition", "attachment; filename=\"" + new File(String.valueOf(parameters.get("file"))).getName() + "\"");
					setResponse(new FileInputStream(file), String.valueOf(parameters.get("mime")));
					return;
				}
			} else {
				response = ResponsePage.errorResponse("Command not available: " + cmd);
			}
		} catch (Exception e) {
			// A failure in any branch still produces a JSON response, carrying the exception.
			response = ResponsePage.exceptionResponse(e);
		}
		setPageString(response.toJSONString());
	}

	/**
	 * Queues the archive (date folder/file name) for transfer to the analytics targets, as this instance's own.
	 */
	private void transfer(String archiveName) {
		// Each entry carries this instance's configured name, the archive name and the current
		// FRAM mode.
		Processor.instance().enqueue(new ProcessorQueueEntry(configuration.getStringValue("name"), archiveName, FRAMMode.getCurrentMode()));
	}

	/**
	 * True for an archive of the store as the page names it: <tt>yyyyMMdd/&lt;name&gt;</tt>, no sidecar.
	 */
	private static boolean inStore(String id) {
		// Eight digits, one slash, then a name that starts with a word character or hyphen:
		// 12345678/app-1.log passes, 12345678/../x fails on the leading dot, and
		// 12345678/x.__PROPS fails on its suffix.
		return id != null && id.matches("\\d{8}/[\\w-][\\w.-]*") && !id.endsWith(".__PROPS");
	}

	/**
	 * The queued transfer the connector view names: by its hashCode (<tt>q</tt>), else by its archive (<tt>id</tt>).
	 */
	private Object queued() {
		for (Object o : Processor.instance().getQueue().peekAll()) {
			// With q present, each entry's hashCode text is compared to q; otherwise each entry is
			// cast to ProcessorQueueEntry and its archive file name is compared to id. The first
			// match wins.
			if (parameters.containsKey("q") ? parameters.get("q").equals(String.valueOf(o.hashCode()))
					: String.valueOf(((ProcessorQueueEntry) o).getArchiveFileName()).equals(parameters.get("id"))) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Sends the browser back to the archive page it came from (same day, same view).
	 */
	private void backToStatus() {
		// Example: date=12345678 plus fac gives "&date=12345678&facStatus=true", and no parameters
		// give an empty suffix.
		String back = (parameters.containsKey("date") ? "&date=" + parameters.get("date") : "")
				+ (parameters.containsKey("fac") || parameters.containsKey("facStatus") ? "&facStatus=true" : "");
		setPageString(Link.redirectCommand(Link.reactorCommand("archiveStatus", back)));
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		// Clears the field only when the service going away is the one held, so unbinding another
		// instance leaves it set.
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

	protected void bindArchiver(IArchiver archiver) {
		this.archiver = archiver;
	}

	protected void unbindArchiver(IArchiver archiver) {
		// Same rule as unbindConfiguration: only the held archiver is cleared.
		if (this.archiver == archiver) {
			this.archiver = null;
		}
	}
}
