package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.capi.log.ILogLookupService;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.file.FileSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * The Log contributor is responsible for the Logs page.
 *
 * @see PageContributorImpl
 */
@Component(
        immediate = true,
        policy = ConfigurationPolicy.IGNORE
)
public class Logs extends PageContributorImpl {
	private static final String PAGE_ID = "logs";
	/**
	 * Each reference is mandatory and unary: the component is not activated until all three
	 * services are bound.
	 */
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	private IFusionLoggerService logService;
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	private ILogLookupService logLookupService;
	@Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
	private ILicense license;

	@Override
	protected void doCommand() throws Exception {
		// get the name of the current log, default to reactor for admins and resource for all others
		String log = parameters.get( "log" );
		// A missing "log" parameter picks a default by role. An empty string is not null, so it is
		// passed on as a log name.
		if (log == null) {
			if (isUserSufficient( Role.Administrator )) {
				log = "reactor";
			} else {
				log = "resource";
			}
		}

		// delete the current log if needed
		String cmd = parameters.get("cmd");
		// Deletion needs both cmd=delete (any case) and the Administrator role. Other users get
		// the page back with the log untouched. The truncate runs before the tail is read, so an
		// admin sees the emptied log.
		if(cmd != null && cmd.equalsIgnoreCase("delete") && isUserSufficient( Role.Administrator )) {
			this.logService.truncateLogFile( log );
		}

		// get this current log
		LogInfo info = newLogInfo( log );

		// get the tail end of the log
		StringBuffer fileContents = new StringBuffer();
		this.logService.getLogTail( log, fileContents, true );

		// create the page from the log info where relevant
		PageBuilder pagebuilder = buildPage( info, fileContents.toString() );
		this.setPageString( pagebuilder.toJSONString() );
	}

	/**
	 * Build the page from a {@link LogInfo} object, and the contents to write to the file section
	 *
	 * @param current the current log file
	 * @param contents the log text contents
	 * @return the page builder
	 */
	private PageBuilder buildPage( LogInfo current, String contents ){
		PageBuilder pageBuilder = new PageBuilder(getPageId(), current.niceName);
		// The page opens without a licence, but the table of contents is shown only when licensed.
		if(license.isLicensed()){
			pageBuilder.setShowToc( true );
		} else {
			pageBuilder.setShowToc( false );
		}
		pageBuilder.addJsSource( "js/functions.js" );

		// build the primary control selector
		// a drop down for choosing the log
		pageBuilder.addTopControl( buildSelectorButton( current, logLookupService.sortedList() ) );

		// add a button to scroll to the end (tail) of the log
		pageBuilder.addTopControl( buildTailButton() );

		// add a button to delete the log if we can
		if ( isUserSufficient( Role.Administrator ) ) {
			pageBuilder.addTopControl( buildDeleteButton( current ) );
		}

		// add a button to open the archive view
		pageBuilder.addTopButton( "archiveViewerRedirect", "Archive Viewer", Link.reactorCommand( "archiveViewer" ), IControl.Icon.graph );

		// add a button to refresh the page
		ButtonControl refresh = new ButtonControl( "refresh_now", "Refresh", "", IControl.Icon.reload, "doRefresh" );
		// reload the selected log before refreshing
		refresh.setBefore( "reloadLog" );
		pageBuilder.addTopControl( refresh );

		// the main file section, contains the main log file
		FileSection fs = pageBuilder.addFileSection( "logFileSection", current.niceName, contents );
		fs.setShowHeader( false );
		return pageBuilder;
	}

	private IControl buildDeleteButton( LogInfo current ) {
		// This is the URL that doCommand reads back as cmd=delete together with the current log.
		final ButtonControl bc = new ButtonControl( "delete", "Delete Log File", current.url + "&cmd=delete");
		bc.setEventFunction( "backgroundCmd", current.url + "&cmd=delete" );
		return bc;
	}

	private IControl buildSelectorButton( LogInfo current, Collection<String> logs ) {
		final Map<String, LogInfo> logInfoMap = generateLogInfoMap( logs );
		// Option keys are the raw log names and labels are the nice names. current.logName
		// preselects the log being shown.
		SelectField selector = new SelectField( "log_id", "", buildLogNames( logInfoMap ), current.logName );
		selector.setEventFunction( "reloadLog" );
		selector.setSort( true );
		return selector;
	}

	private IControl buildTailButton() {
		final ButtonControl bc = new ButtonControl( "_tail_log", "Tail", null );
		bc.setEventFunction( "tailLog" );
		return bc;
	}

	/**
	 * Take the map of name -> log info, and convert it to a map of name -> nice name
	 *
	 * @param logs the map of log name -> info
	 * @return the map of log name -> nice name
	 */
	private Map<String, String> buildLogNames( Map<String, LogInfo> logs ) {
		final Map<String, String> names = new HashMap<>();
		// The source is a HashMap, so entries arrive in no fixed order. The selector sorts them
		// itself (setSort).
		for ( String log : logs.keySet() ) {
			names.put( log, logs.get( log ).niceName );
		}
		return names;
	}

	/**
	 * Build of map of log names to the log infos
	 *
	 * @param logs the list of log names
	 * @return the map of log name to info
	 */
	private Map<String, LogInfo> generateLogInfoMap( Collection<String> logs ) {
		final Map<String, LogInfo> map = new HashMap<>();
		// A duplicate name in the lookup list overwrites its earlier entry, leaving one option per
		// name.
		for ( String log : logs ) {
			map.put( log, newLogInfo( log ) );
		}
		return map;
	}

	/**
	 * Generate a new log info for this log
	 *
	 * @param log the log name
	 * @return the constructed {@link LogInfo}
	 */
	private LogInfo newLogInfo( String log ) {
		// The url carries "&log=<name>" with the name as given, e.g. "&log=reactor". The delete
		// button appends "&cmd=delete" to it, so deleting targets the log currently shown.
		return new LogInfo( log, Link.reactorCommand( getPageId(), "&log=" + log ), logLookupService.getNiceName( log ) );
	}

	/**
	 * The logs page id
	 *
	 * @return 'logs'
	 */
	@Override
	final protected String getPageId() {
		return PAGE_ID;
	}

	/**
	 * Structure used to hold log info
	 */
	private final class LogInfo {
		private final String logName;
		private final String url;
		private final String niceName;

		private LogInfo( String logName, String url, String niceName ) {
			this.logName = logName;
			this.url = url;
			this.niceName = niceName;
		}
	}

	/**
	 * This overrides the base "activeLicense", so the page is registered for unlicensed installs
	 * too.
	 */
	@Override
	protected String getRequiredLicenceLevel() {
		// relax license for logs
		return "noLicense";
	}

	//for logService
	protected void bindLogService( IFusionLoggerService logService ) {
		this.logService = logService;
	}

	protected void unbindLogService( IFusionLoggerService service ) {
		// Only clear the field if the departing service is the one held, so a replacement bound
		// first is kept.
		if ( this.logService == service ) {
			this.logService = null;
		}
	}
	//for logLookupService
	protected void bindLogLookupService( ILogLookupService logLookupService ) {
		this.logLookupService = logLookupService;
	}

	protected void unbindLogLookupService( ILogLookupService service ) {
		if ( this.logLookupService == service ) {
			this.logLookupService = null;
		}
	}

	//for license
	protected void bindLicense( ILicense license ) {
		this.license = license;
	}

	protected void unbindLicense( ILicense license ) {
		if ( this.license == license ) {
			this.license = null;
		}
	}


}
