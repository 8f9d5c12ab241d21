/*
 * Builds the two navigation trees for the FusionReactor pages: getTopElements produces the top bar
 * and getTocElements produces the sidebar. Both create a fresh list on each call and fill it with
 * sections and items pointing at reactor commands. They gate each entry with the TocConstants
 * visibility authorities, either alone or grouped in a CompositeAuthority. Entries are added or
 * dropped based on license-service flags, the Java version and the chat system property.
 * getTopElements also totals unseen notifications by severity, both locally and, on enterprise
 * platforms, across every server, and writes the totals onto the matching sections. The only
 * static state is CHAT_ENABLED, which is fixed when the class loads.
 */
package com.valbevan.fusionreactor.pages.toc;

import static com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EInstanceType.FRAM;
import static com.valbevan.fusionreactor.pages.toc.TocConstants.AUTH_ENTERPRISE;
import static com.valbevan.fusionreactor.pages.toc.TocConstants.AUTH_INSTANCEADMIN;
import static com.valbevan.fusionreactor.pages.toc.TocConstants.AUTH_NOT_FRAM;

import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority.CompositeAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.capi.ux.toc.TOCSection;
import com.valbevan.fusionreactor.capi.ux.toc.TopSection;
import com.valbevan.fusionreactor.helpers.NotificationHelper;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Server;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds the top bar and table of contents entries for the FusionReactor pages.
 * 
 */
public final class TocEntries {

	/**
	 * Read once when the class initialises, so changing fr.chat.enabled later has no effect. An
	 * unset property defaults to "true". Boolean.parseBoolean returns true only for "true" in any
	 * case, so a value such as "yes" or "1" turns chat off.
	 */
	public static final boolean CHAT_ENABLED = Boolean.parseBoolean( System.getProperty( "fr.chat.enabled", "true" ) );

	/**
	 * Returns the top bar in display order: FusionReactor, notifications, enterprise, debugger
	 * status, profiler status, home, the EdLinks entry and the clock, then cloud status and chat
	 * when their conditions hold. allowLogout only controls the Log Out item. licenseService is
	 * dereferenced, so a null value throws NullPointerException.
	 */
	public static List<TOCElement> getTopElements( IODLicenseService licenseService, boolean allowLogout ) {
		List<TOCElement> topToc = new ArrayList<TOCElement>();

		// One composite instance is shared by the Enable/Disable and Restrictions items, so any
		// later change to it would affect both entries.
		CompositeAuthority authNotFram_authInstanceAdmin = new CompositeAuthority();
		authNotFram_authInstanceAdmin.add( AUTH_NOT_FRAM ).add( AUTH_INSTANCEADMIN );

		// The section header and its Enable/Disable item link to the same toggleFrEnabled command.
		TopSection sctFusionReactor = new TopSection( "FusionReactor", "fusionreactor", Link.reactorTocCommand( "toggleFrEnabled", "fusionreactor" ) );
		sctFusionReactor.setIcon( "fusionreactor" );

		TOCItem frEnable = new TOCItem( "Enable/Disable", false, Link.reactorTocCommand( "toggleFrEnabled", "fusionreactor" ), false );
		frEnable.setVisibilityAuthority( authNotFram_authInstanceAdmin );
		sctFusionReactor.add( frEnable );

		TopSection sctPlugins = new TopSection( "Plugins", "plugins", Link.reactorTocCommand( "activePlugins", "fusionreactor" ) );
		sctPlugins.setIcon( "plugins" );
		TOCItem plgActive = new TOCItem( "Active Plugins", false, Link.reactorTocCommand( "activePlugins", "fusionreactor" ), false );
		TOCItem plgBundles = new TOCItem( "All Bundles", false, Link.reactorTocCommand( "allPlugins", "fusionreactor" ), false );
		plgActive.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		plgBundles.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		// The Plugins subsection and both of its items each carry AUTH_INSTANCEADMIN. The
		// subsection is then nested inside the FusionReactor top section rather than added to
		// topToc.
		sctPlugins.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		sctPlugins.add( plgActive ).add( plgBundles );
		sctFusionReactor.add( sctPlugins );
		TOCItem frSettings = new TOCItem( "Settings", false, Link.reactorTocCommand( "frSettings", "fusionreactor" ), false );
		frSettings.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		sctFusionReactor.add( frSettings );

		TOCItem frRestrictions = new TOCItem( "Restrictions", false, Link.reactorTocCommand( "restrictions", "fusionreactor" ), false );
		frRestrictions.setVisibilityAuthority( authNotFram_authInstanceAdmin );
		sctFusionReactor.add( frRestrictions );

		TOCItem fimConfig = new TOCItem( "Manage Logins", false, Link.reactorTocCommand( "fimconfig", "fusionreactor" ), false );
		fimConfig.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		sctFusionReactor.add( fimConfig );

		// Logs, Server Info and About get no visibility authority here, unlike the neighbouring
		// admin entries.
		TOCItem frLogs = new TOCItem( "Logs", false, Link.reactorTocCommand( "logs", "fusionreactor" ), false );
		sctFusionReactor.add( frLogs );

		sctFusionReactor.add( new TOCItem( "Server Info", false, Link.reactorTocCommand( "serverInfo", "fusionreactor" ), false ) );

		sctFusionReactor.add( new TOCItem( "About", false, Link.reactorTocCommand( "about", "fusionreactor" ), false ) );

		if ( allowLogout ) {
			// Uses the six-argument TOCItem constructor, which adds a "logout" key and a "_top"
			// value to the usual label, flags and link.
			sctFusionReactor.add( new TOCItem( "Log Out", "logout", false, Link.reactorTocCommand( "logout", "fusionreactor" ), false, "_top" ) );
		}

		topToc.add( sctFusionReactor );

		// notifications
		TopSection sctNotifications = new TopSection( "", "notifications", Link.reactorTocCommand( "notifications", "notifications" ) );
		// The notifications section has an empty title and is identified by its "notifications"
		// key and icon.
		sctNotifications.setIcon( "notifications" );
		sctNotifications.add( new TOCItem( "Notifications", false, Link.reactorTocCommand( "notifications", "notifications" ), false ) );
		topToc.add( sctNotifications );

		// The section is already in topToc, but it is the same object, so the counts written here
		// still show on it. They reflect the notification list at the moment this method is
		// called.
		addNotifications( sctNotifications );

		TopSection sctEnterprise = new TopSection( "", "enterprise", Link.reactorTocCommand( "ed", "enterprise" ) );
		sctEnterprise.setIcon( "enterprise" );
		// The enterprise section starts open and is shown only under AUTH_ENTERPRISE. Its Manage
		// Servers, Manage Groups and Settings items also require AUTH_INSTANCEADMIN.
		sctEnterprise.setOpenState( true );
		sctEnterprise.setVisibilityAuthority( AUTH_ENTERPRISE );

		sctEnterprise.add( new TOCItem( "Dashboard", false, Link.reactorTocCommand( "ed", "enterprise" ), false ) );
		TOCItem entManageServers = new TOCItem( "Manage Servers", false, Link.reactorTocCommand( "servers", "enterprise" ), false );
		entManageServers.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		TOCItem entManageGroupsItem = new TOCItem( "Manage Groups", false, Link.reactorTocCommand( "groups", "enterprise" ), false );
		entManageGroupsItem.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		TOCItem entSettings = new TOCItem( "Settings", false, Link.reactorTocCommand( "edSettings", "enterprise" ), false );
		entSettings.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		sctEnterprise.add( entManageServers ).add( entManageGroupsItem ).add( entSettings );

		// Cross-server counts are gathered only on enterprise platforms. Otherwise this method
		// never calls the enterprise section's count setters.
		if ( licenseService.getPlatformType().isEnterprise() ) {
			addEdNotifications( sctEnterprise );
		}

		topToc.add( sctEnterprise );

		// add links to the debugger page
		TopSection jvmtiStatus = new TopSection( "", "jvmti_status", Link.reactorCommand( "debugDebugger", "" ) );
		// The debugger and profiler status entries use Link.reactorCommand with an empty argument
		// instead of reactorTocCommand, and they have no child items.
		jvmtiStatus.setIcon( "icon-bug" );
		topToc.add( jvmtiStatus );

		TopSection profileStatus = new TopSection( "", "profiler_status", Link.reactorCommand( "profileActive", "" ) );
		profileStatus.setIcon( "icon-time" );
		topToc.add( profileStatus );

		TopSection home = new TopSection( "", "home", Link.reactorTocCommand( "home", "" ) );
		// Home is the first right-aligned entry. The clock, cloud status and chat entries added
		// after it are right-aligned too.
		home.setAlignRight( true );
		home.setIcon( "icon-home" );
		topToc.add( home );

		// The EdLinks entry sits between home and the clock; it is built elsewhere and added
		// unchanged.
		topToc.add( EdLinks.buildTocEntry() );

		// A new SimpleDateFormat is made on each call, since that class is not thread-safe to
		// share. The pattern gives, for example, "14:05:09 UTC" in the JVM default time zone. The
		// time is frozen when the list is built and the clock section has no link.
		SimpleDateFormat isodf = new SimpleDateFormat( "HH:mm:ss z" );
		TopSection clock = new TopSection( isodf.format( new Date() ), "time" );
		clock.setAlignRight( true );
		topToc.add( clock );

		boolean isCloudLicensed = licenseService.isCloudLicensed();

		// With a cloud license the icon opens the plugin config for fr-gcs-client-bundle; without
		// one it opens the cloudstatus_s page.
		String iconLink = isCloudLicensed ? Link.reactorCommand( "pluginConfig", "&id=fr-gcs-client-bundle" ) : Link.reactorCommand( "cloudstatus_s" );
		TopSection cloudStatus = new TopSection( "", "cloud_status", iconLink );
		cloudStatus.setAlignRight( true );
		cloudStatus.setIcon( "icon-cloud" );
		if ( isCloudLicensed ) {
			TOCItem cloudSettings = new TOCItem( "Configure Cloud", false, Link.reactorTocCommand( "pluginConfig", "&id=fr-gcs-client-bundle", "fusionreactor" ), false );
			// The only entry with an absolute external URL. Both boolean flags are true here,
			// while every other item passes false. The separator splits it from the Status entry
			// below.
			TOCItem cloudLink = new TOCItem( "Open Cloud", true, "https://app.monitoring.example/", true );
			cloudLink.setSeparatorAfter( true );
			TOCItem cloudStatusLink = new TOCItem( "Status", false, Link.reactorCommand( "cloudstatus_s" ), false );
			cloudSettings.setVisibilityAuthority( AUTH_INSTANCEADMIN );
			cloudStatus.add( cloudSettings );
			cloudStatus.add( cloudLink );
			cloudStatus.add( cloudStatusLink );
		}
		// The cloud section is always built but is added only when the instance type is not FRAM.
		// Calling equals on the constant also handles a null instance type without throwing.
		if ( !FRAM.equals( licenseService.getInstanceType() ) ) {
			topToc.add( cloudStatus );
		}
		// Chat is the last entry whenever CHAT_ENABLED is true, whatever the license.
		if ( CHAT_ENABLED ) {
			TopSection chatOptions = new TopSection( "", "chat_options", Link.reactorCommand( "chat" ) );
			chatOptions.setAlignRight( true );
			chatOptions.setIcon( "icon-comments" );
			topToc.add( chatOptions );
		}

		return topToc;
	}

	/**
	 * Add notification counts
	 * 
	 * @param sctNotifications the {@link TopSection} to add notifications
	 */
	private static void addNotifications( TopSection sctNotifications ) {
		// Counts unseen local notifications by severity: 0 is info, 1 is warning and 2 is error.
		// Seen notifications and any other severity value are skipped. For example, unseen info,
		// unseen error, seen warning and unseen severity 5 give info 1, warn 0 and erro 1.
		int info = 0;
		int warn = 0;
		int erro = 0;
		// Assumes the manager and its list are non-null; an empty list yields three zero counts.
		List<INotification> notifications = NotificationHelper.getNotificationManager().getNotificationList();
		for ( INotification notification : notifications ) {
			if ( notification.isSeen() ) {
				continue;
			}
			short severity = notification.getSeverity();
			switch ( severity ) {
			case 0: // info
				info++;
				break;
			case 1: // warning
				warn++;
				break;
			case 2: // error
				erro++;
				break;
			default:
				break;
			}
		}
		// All three setters run even when a count is zero, so every rebuild overwrites the
		// previous values.
		sctNotifications.setInfo( info );
		sctNotifications.setWarning( warn );
		sctNotifications.setError( erro );
	}

	/**
	 * add all notifications in EE mode ready for display based on severity
	 * 
	 * @param sctEnterprise the {@link TopSection}
	 */
	private static void addEdNotifications( TopSection sctEnterprise ) {
		// get the servers and iterate over their notifications
		List<Server> servers = ServersHelper.getServersInit();
		// Uses the same severity mapping and seen-skip as addNotifications, but sums across every
		// server from ServersHelper.getServersInit(). For example, two servers with 2 and 3 unseen
		// errors give erro 5. An empty server list leaves all three counts at zero.
		int info = 0;
		int warn = 0;
		int erro = 0;
		for ( Server server : servers ) {
			// Each server's notification list must be non-null, because it is iterated directly.
			List<INotification> notifications = server.getNotifications();
			for ( INotification notification : notifications ) {
				if ( notification.isSeen() ) {
					continue;
				}
				short severity = notification.getSeverity();
				switch ( severity ) {
				case 0: // info
					info++;
					break;
				case 1: // warning
					warn++;
					break;
				case 2: // error
					erro++;
					break;
				default:
					break;
				}
			}
		}
		// Writes the totals onto the enterprise section, not the notifications section, so local
		// and cross-server counts stay separate.
		sctEnterprise.setInfo( info );
		sctEnterprise.setWarning( warn );
		sctEnterprise.setError( erro );
	}

	/**
	 * Returns the sidebar in order: Metrics, Requests, Transactions, JDBC, UEM & Sessions, the
	 * resource section, Protection and Logging. An Ultimate license adds the event snapshot
	 * history items to Requests, Transactions and JDBC. Java 7 or later adds the by-memory items
	 * to the same three sections.
	 */
	public static List<TOCElement> getTocElements( IODLicenseService licenseService ) {

		List<TOCElement> toc = new ArrayList<TOCElement>();

		// section
		TOCSection sctMetrics = new TOCSection( "Metrics", "metrics", Link.reactorTocCommand( "webMetrics", "metrics" ) );
		sctMetrics.setIcon( "metrics" );
		sctMetrics.setOpenState( true );
		// Most top-level sidebar sections use AUTH_NOT_FRAM; Logging uses AUTH_INSTANCEADMIN
		// instead.
		sctMetrics.setVisibilityAuthority( AUTH_NOT_FRAM );
		// toc
		sctMetrics.add( new TOCItem( "Web Metrics", false, Link.reactorTocCommand( "webMetrics", "metrics" ), false ) );
		// Same command as the section link, but with the extra argument "&name=WebRequest".
		sctMetrics.add( new TOCItem( "Metrics", false, Link.reactorTocCommand( "webMetrics", "&name=WebRequest", "metrics" ), false ) );
		// Unlike its siblings, Archived Metrics uses reactorCommand with no TOC group argument.
		sctMetrics.add( new TOCItem( "Archived Metrics", false, Link.reactorCommand( "archiveViewer" ), false ) );
		sctMetrics.add( new TOCItem( "Custom Series", false, Link.reactorTocCommand( "metGraph", "metrics" ), false ) );
		toc.add( sctMetrics );

		// section
		TOCSection sctRequests = new TOCSection( "Requests", "requests", Link.reactorTocCommand( "running", "&static&flavor=WebRequest", "requests" ) );
		// The Requests section and most of its page links pass "&static&flavor=WebRequest" as the
		// extra argument.
		sctRequests.setIcon( "requests" );
		sctRequests.setOpenState( true );
		sctRequests.setVisibilityAuthority( AUTH_NOT_FRAM );
		// toc
		sctRequests.add( new TOCItem( "Activity", false, Link.reactorTocCommand( "running", "&static&flavor=WebRequest", "requests" ), false ) );
		sctRequests.add( new TOCItem( "History", false, Link.reactorTocCommand( "history", "&static&flavor=WebRequest", "requests" ), false ) );
		sctRequests.add( new TOCItem( "Error History", false, Link.reactorTocCommand( "errorsWEB", "&static&flavor=WebRequest", "requests" ), false ) );
		// check license type before adding event snapshot history
		if ( licenseService.isUltimate() ) {
			sctRequests.add( new TOCItem( "Event Snapshot History", false, Link.reactorTocCommand( "eventSnapshotHistory", "&static&flavor=WebRequest", "requests" ), false ) );
		}
		// The graph links pass static=true&name=WebRequest instead of a flavor parameter.
		sctRequests.add( new TOCItem( "Activity Graph", false, Link.reactorTocCommand( "transGraph", "&gtype=activity&static=true&name=WebRequest", "requests" ), false ) );
		sctRequests.add( new TOCItem( "Time Graph", false, Link.reactorTocCommand( "transGraph", "&gtype=time&static=true&name=WebRequest", "requests" ), false ) );
		sctRequests.add( new TOCItem( "Longest Requests", false, Link.reactorTocCommand( "slowLong", "&mode=longest&static&flavor=WebRequest", "requests" ), false ) );
		sctRequests.add( new TOCItem( "Slow Requests", false, Link.reactorTocCommand( "slowLong", "&mode=slow&static&flavor=WebRequest", "requests" ), false ) );

		// add request by memory if not prejava 7
		if ( !JavaUtils.isPreJava7() ) {
			sctRequests.add( new TOCItem( "Req. By Mem", false, Link.reactorTocCommand( "memTrans", "&static&flavor=WebRequest", "requests" ), false ) );
		}
		// Response Codes passes "&type=1s" and none of the WebRequest parameters its siblings use.
		sctRequests.add( new TOCItem( "Response Codes", false, Link.reactorTocCommand( "codes", "&type=1s", "requests" ), false ) );

		// Passes the same flavor argument as the Events item in the Protection section, but under
		// the "requests" group.
		sctRequests.add( new TOCItem( "Crash Protection Events", false, Link.reactorTocCommand( "cphistory", "&flavor=/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/QueueTimeout", "requests" ), false ) );

		// Compression: Start
		TOCSection sctComp = new TOCSection( "Compression", "compressionMenu", "" );
		// Compression is a nested subsection with an empty header link, built inside Requests. Its
		// composite authority is created inline.
		sctComp.setVisibilityAuthority( new CompositeAuthority().add( AUTH_NOT_FRAM ).add( AUTH_INSTANCEADMIN ) );
		sctComp.add( new TOCItem( "MIME Type Restrictions", false, Link.reactorTocCommand( "mimeRestrictions", "requests" ), false ) );
		sctComp.add( new TOCItem( "Exclude URLs", false, Link.reactorTocCommand( "excludeUrls", "requests" ), false ) );
		sctComp.add( new TOCItem( "Settings", false, Link.reactorTocCommand( "compressionSettings", "requests" ), false ) );
		sctRequests.add( sctComp );
		// Compression: End

		// ContentFilters: Start
		TOCSection sctCont = new TOCSection( "Content Filters", "contentfilters", "" );
		// A separate composite is built here, not shared with the one in getTopElements or with
		// sctComp.
		CompositeAuthority authNotFram_authInstanceAdmin = new CompositeAuthority();
		authNotFram_authInstanceAdmin.add( AUTH_NOT_FRAM ).add( AUTH_INSTANCEADMIN );
		sctCont.setVisibilityAuthority( authNotFram_authInstanceAdmin );
		sctCont.add( new TOCItem( "Search and Replace", false, Link.reactorTocCommand( "searchreplace", "requests" ), false ) );
		sctCont.add( new TOCItem( "Filter Restrictions", false, Link.reactorTocCommand( "contentRestrictions", "requests" ), false ) );
		sctCont.add( new TOCItem( "Settings", false, Link.reactorTocCommand( "contentSettings", "requests" ), false ) );
		sctRequests.add( sctCont );
		// ContentFilters: End

		TOCItem rqSettings = new TOCItem( "Settings", false, Link.reactorTocCommand( "requestSettings", "requests" ), false );
		// The requests Settings item is gated by AUTH_INSTANCEADMIN, on top of the section's
		// AUTH_NOT_FRAM.
		rqSettings.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		sctRequests.add( rqSettings );

		toc.add( sctRequests );

		// section
		TOCSection transitSection = new TOCSection( "Transactions", "transit", Link.reactorTocCommand( "running", "transit" ) );
		transitSection.setIcon( "transit" );
		transitSection.setOpenState( true );
		// Transaction links pass no static or flavor arguments, unlike the Requests section. The
		// graph and slow/longest links pass only their gtype or mode.
		transitSection.setVisibilityAuthority( AUTH_NOT_FRAM );
		// toc
		transitSection.add( new TOCItem( "Activity", false, Link.reactorTocCommand( "running", "transit" ), false ) );
		transitSection.add( new TOCItem( "History", false, Link.reactorTocCommand( "history", "transit" ), false ) );
		transitSection.add( new TOCItem( "Error History", false, Link.reactorTocCommand( "errorsWEB", "transit" ), false ) );
		// check license type before adding event snapshot history
		if ( licenseService.isUltimate() ) {
			transitSection.add( new TOCItem( "Event Snapshot History", false, Link.reactorTocCommand( "eventSnapshotHistory", "transit" ), false ) );
		}
		transitSection.add( new TOCItem( "Activity Graph", false, Link.reactorTocCommand( "transGraph", "&gtype=activity", "transit" ), false ) );
		transitSection.add( new TOCItem( "Time Graph", false, Link.reactorTocCommand( "transGraph", "&gtype=time", "transit" ), false ) );
		transitSection.add( new TOCItem( "Longest Transactions", false, Link.reactorTocCommand( "slowLong", "&mode=longest", "transit" ), false ) );
		transitSection.add( new TOCItem( "Slow Transactions", false, Link.reactorTocCommand( "slowLong", "&mode=slow", "transit" ), false ) );

		// add request by memory if not prejava 7
		if ( !JavaUtils.isPreJava7() ) {
			transitSection.add( new TOCItem( "Trans. By Mem", false, Link.reactorTocCommand( "memTrans", "transit" ), false ) );
		}
		// Transit links to the txnGraph command and is added regardless of license or Java
		// version.
		transitSection.add( new TOCItem( "Transit", false, Link.reactorTocCommand( "txnGraph", "transit" ), false ) );

		TOCItem transactionSettings = new TOCItem( "Settings", false, Link.reactorTocCommand( "transactionSettings", "transit" ), false );
		transactionSettings.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		transitSection.add( transactionSettings );

		// add the transactions
		toc.add( transitSection );

		// section
		TOCSection sctJdbc = new TOCSection( "JDBC", "jdbc", Link.reactorTocCommand( "transGraph", "&static=true&name=JDBCRequest", "jdbc" ) );
		// JDBC, like Protection and Logging, does not call setOpenState(true), unlike Metrics,
		// Requests, Transactions and UEM.
		sctJdbc.setIcon( "jdbc" );
		sctJdbc.setVisibilityAuthority( AUTH_NOT_FRAM );
		// toc
		sctJdbc.add( new TOCItem( "JDBC Activity", false, Link.reactorTocCommand( "runningJDBC", "&static&flavor=JDBCRequest", "jdbc" ), false ) );
		sctJdbc.add( new TOCItem( "JDBC History", false, Link.reactorTocCommand( "historyJDBC", "&static&flavor=JDBCRequest", "jdbc" ), false ) );
		sctJdbc.add( new TOCItem( "JDBC Error History", false, Link.reactorTocCommand( "errorsJDBC", "&static&flavor=JDBCRequest", "jdbc" ), false ) );
		// check license type before adding event snapshot history
		if ( licenseService.isUltimate() ) {
			sctJdbc.add( new TOCItem( "JDBC Event Snapshot History", false, Link.reactorTocCommand( "eventSnapshotHistoryJDBC", "&static&flavor=JDBCRequest", "jdbc" ), false ) );
		}
		sctJdbc.add( new TOCItem( "Activity Graph", false, Link.reactorTocCommand( "transGraph", "&gtype=activity&static=true&name=JDBCRequest", "jdbc" ), false ) );
		sctJdbc.add( new TOCItem( "Time Graph", false, Link.reactorTocCommand( "transGraph", "&gtype=time&static=true&name=JDBCRequest", "jdbc" ), false ) );
		sctJdbc.add( new TOCItem( "Longest Transactions", false, Link.reactorTocCommand( "slowLongJDBC", "&mode=longest&static&flavor=JDBCRequest", "jdbc" ), false ) );
		sctJdbc.add( new TOCItem( "Slow Transactions", false, Link.reactorTocCommand( "slowLongJDBC", "&mode=slow&static&flavor=JDBCRequest", "jdbc" ), false ) );
		// add request by memory if not prejava 7
		if ( !JavaUtils.isPreJava7() ) {
			// Reuses the memTrans command from Requests and Transactions, here with
			// flavor=JDBCRequest.
			sctJdbc.add( new TOCItem( "Trans. By Mem", false, Link.reactorTocCommand( "memTrans", "&static&flavor=JDBCRequest", "jdbc" ), false ) );
		}
		// The Stack Trace Filter and Settings items are the only JDBC entries that need
		// AUTH_INSTANCEADMIN.
		TOCItem jdbcFilter = new TOCItem( "Stack Trace Filter", false, Link.reactorTocCommand( "stackTrace", "jdbc" ), false );
		jdbcFilter.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		sctJdbc.add( jdbcFilter );
		TOCItem jdbcSettings = new TOCItem( "Settings", false, Link.reactorTocCommand( "jdbcSettings", "jdbc" ), false );
		jdbcSettings.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		sctJdbc.add( jdbcSettings );

		toc.add( sctJdbc );

		// section
		TOCSection uemSection = new TOCSection( "UEM & Sessions", "uem", Link.reactorTocCommand( "uem", "uem" ) );
		uemSection.setIcon( "uem" );
		uemSection.setOpenState( true );
		uemSection.setVisibilityAuthority( AUTH_NOT_FRAM );
		// toc
		uemSection.add( new TOCItem( "User Experience", false, Link.reactorTocCommand( "uem", "uem" ), false ) );
		uemSection.add( new TOCItem( "Sessions", false, Link.reactorTocCommand( "sessionMetrics", "uem" ), false ) );
		TOCItem uemSettings = new TOCItem( "Settings", false, Link.reactorTocCommand( "uemSettings", "uem" ), false );
		uemSettings.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		uemSection.add( uemSettings );

		toc.add( uemSection );

		// A new generator is made on each call, and its section goes between UEM and Protection.
		// No authority is set on it here.
		ResourceTocGenerator resourceTocGenerator = new ResourceTocGenerator();
		TOCSection resourceSection = resourceTocGenerator.generateResourceSection();
		toc.add( resourceSection );
		TOCSection sctCp = new TOCSection( "Protection", "crashprotection", Link.reactorTocCommand( "cpRestrictions", "crashprotection" ) );
		sctCp.setIcon( "crashprotection" );
		// Protection's composite is created inline, like Compression's. Its Events item passes the
		// same flavor argument as Crash Protection Events in Requests.
		sctCp.setVisibilityAuthority( new CompositeAuthority().add( AUTH_NOT_FRAM ).add( AUTH_INSTANCEADMIN ) );
		sctCp.add( new TOCItem( "Events", false, Link.reactorTocCommand( "cphistory", "&flavor=/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/QueueTimeout", "crashprotection" ), false ) );
		TOCItem cpRes = new TOCItem( "Restrictions", false, Link.reactorTocCommand( "cpRestrictions", "crashprotection" ), false );
		cpRes.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		TOCItem cpSettings = new TOCItem( "Settings", false, Link.reactorTocCommand( "cpSettings", "crashprotection" ), false );
		cpSettings.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		sctCp.add( cpRes ).add( cpSettings );

		toc.add( sctCp );

		// add the logging
		TOCSection sctLog = new TOCSection( "Logging", "logging", Link.reactorTocCommand( "logSettings", "logging" ) );
		sctLog.setIcon( "logging" );
		// Logging is gated only by AUTH_INSTANCEADMIN; no AUTH_NOT_FRAM is set here.
		sctLog.setVisibilityAuthority( AUTH_INSTANCEADMIN );
		sctLog.add( new TOCItem( "Current Logs", false, Link.reactorTocCommand( "logs", "logging" ), false ) );
		sctLog.add( new TOCItem( "Log Archive", false, Link.reactorTocCommand( "archiveStatus", "logging" ), false ) );
		sctLog.add( new TOCItem( "Archive Viewer", false, Link.reactorTocCommand( "archiveViewer", "logging" ), false ) );
		// Settings uses the five-argument constructor with a "logSettings" key. It gets no
		// authority of its own, unlike the Settings items in other sections.
		TOCItem settings = new TOCItem( "Settings", "logSettings", false, Link.reactorTocCommand( "logSettings", "logging" ), false );
		sctLog.add( settings );

		toc.add( sctLog );

		// The list is newly built on each call, so callers may change it without affecting later
		// calls.
		return toc;
	}
}
