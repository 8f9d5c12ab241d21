/*
 * Mails the log archive report on demand and renders the outcome as a JSON page. When a mail
 * server or a from address is missing, it shows a notice instead of sending. Otherwise it calls
 * DiskSizerMailoutJob.sendImmediately and shows either a confirmation, or a warning followed by
 * the returned throwable's stack trace.
 */
package com.valbevan.fusionreactor.pages.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.scheduler.DiskSizerMailoutJob;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class SendLogEmail extends PageContributorImpl {

	public SendLogEmail() {
		super();
	}

	@Override
	public void doCommand() {
		PageBuilder pageBuilder = new PageBuilder("sendLogMail", "Log Archive Monitor - Email Report");
		pageBuilder.setShowToc(false);

		// The empty-string default makes an absent setting and a blank one both block sending.
		if (FusionReactor.configuration.getStringValue("crashprotection.email.server", "").equals("")
				|| FusionReactor.configuration.getStringValue("crashprotection.email.address.from", "").equals("")) {

			String message = "You must enter a Mail Server and From Address on the FusionReactor settings page before you can send";
			pageBuilder.addTextSection(message, " left alert alert-info");
		} else {

			// Failure is reported as a returned Throwable rather than thrown, and null means the
			// mail was sent.
			Throwable t = DiskSizerMailoutJob.sendImmediately();
			if (t == null) {
				String message = "A report has been generated and mailed.<br/><br/>You can now close this window.";
				pageBuilder.addTextSection(message, " left alert alert-info");
			} else {
				String message = "Warning: The report could not be mailed.";
				pageBuilder.addTextSection(message, " left alert alert-info");
				pageBuilder.addStackTraceSection(t, false, false, false);
			}
		}
		setPageString(pageBuilder.toJSONString());
	}

	@Override
	protected String getPageId() {
		return "sendlogEmail";
	}


}
