/*
 * Builds a status page that shows the state of the ephemeral data client and server, then stores
 * it as a JSON string. The client service and the server service are optional dynamic references,
 * so each may be null when the page is built; the bind and unbind methods keep these fields up to
 * date. doCommand checks both services before it calls the section builders. The client section
 * reports its endpoint and timing. The server sections report poll state, data-age statistics over
 * the connected handlers, and each dynamic group with a capped list of server names.
 */
package com.valbevan.fusionreactor.pages.enterprise.edds;

import com.valbevan.fusionreactor.pages.enterprise.dashboard.Group;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Server;
import com.valbevan.fusionreactor.pages.enterprise.eddp.IDataProviderDebug;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.Date;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class DebugPage extends PageContributorImpl {
	public static final String pageId = "edds";

	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile IEphemeralDataService edds;

	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile IDataProviderDebug eddp;

	/**
	 * Read once, when the class loads, from a system property, with a default of 20. With the
	 * default, a group of 25 servers lists 20 names and then " ... ".
	 */
	public static final int MAX_SERVERS_PER_GROUP = Integer.getInteger("fr.ed.ds.debug.maxserverspergroup", 20);

	protected void doCommand() throws Exception {
		PageBuilder pageBuilder = new PageBuilder(pageId, "FusionReactor Ephemeral Data Service - Status");
		// The builder's response is cleared before any sections are added.
		pageBuilder.setResponse(null);
		pageBuilder.addTopControl(new ButtonControl("copy_to_clipboard", "Copy to Clipboard", "", IControl.Icon.copy, ""));
		pageBuilder.addRefreshControl(PageBuilder.RefreshValue.None);
		pageBuilder.addCssSource("css/extra.css");
		pageBuilder.addJsSource(buildBundleResourceLink("/js/copytoclipboard.js"));

		pageBuilder.addSection(getEddpSection());
		// getEddsSection, getDataStats and getEddsGroupsSection use edds without checking it for
		// null, so they run only behind this check that the service is present and started.
		if (edds != null && edds.isStarted()) {
			pageBuilder.addSection(getEddsSection());
			pageBuilder.addSection(getEddsGroupsSection());
		} else {
			pageBuilder.addSection(new TextSection(pageId, "EDDS is not enabled on this instance.", "ED Server Status"));
		}
		setPageString(pageBuilder.toJSONString());
	}

	@Override
	protected String getPageUrlId() {
		return pageId;
	}

	private Section getEddpSection() {
		if (eddp == null)
			return new TextSection("eddp",
					"The ED-DS client service wasn't found.  This might indicate it was not enabled on this instance, or encountered a problem connecting to the server.",
					"ED EDS Client - Status");
		TableSection ts = new TableSection("eddp", "ED DS Client - Status");
		ts.addRowToTable(new Row("Endpoint", eddp.dbgGetEndpoint()));
		// A value of -1 from the client means the handshake has not happened yet. Any other value
		// is read as epoch milliseconds and formatted as a Date.
		ts.addRowToTable(new Row("Handshake Time",
				eddp.dbgGetHandshakeTime() == -1 ? "[Pending]" : new Date(eddp.dbgGetHandshakeTime()).toString()));
		ts.addRowToTable(new Row("Last Poll Time",
				eddp.dbgGetLastPollTime() == -1 ? "[Pending]" : new Date(eddp.dbgGetLastPollTime()).toString()));
		return ts;
	}

	private Section getEddsSection() {
		final Map<String, String> pollDebug = edds.dbgPollSystemState();
		// Each map entry adds one line, prefixed with "<br>", to both buffers. This keeps each
		// heading level with its value inside the single table row.
		StringBuffer pollHeadings = new StringBuffer(), pollValues = new StringBuffer();
		for (Map.Entry<String, String> entry : pollDebug.entrySet()) {
			pollHeadings.append("<br>").append(entry.getKey());
			pollValues.append("<br>").append(entry.getValue());
		}
		TableSection ts = new TableSection("edds", "ED EDS Server - Status");
		ts.addRowToTable(new Row("Endpoint", edds.dbgGetEndpoint()));
		ts.addRowToTable(new Row("Client Connection Stats", edds.dbgGetConnectionStats()));
		ts.addRowToTable(new Row("<u>Poll System State</u>" + pollHeadings.toString(), pollValues.toString()));
		ts.addRowToTable(new Row("Data Age (min/max/mean) (ms)<br>Gathered / Ungathered / Errors", getDataStats()));
		return ts;
	}

	/**
	 * Walks every handler and skips those that have not completed a handshake. A handler with no
	 * poll data counts as ungathered, and one whose poll ended with a throwable counts as an
	 * error. Every other handler adds its age to the min, max and sum. For example, ages 100 and
	 * 300 plus one handler with no data give "100 / 300 / 200<br>2 / 1 / 0".
	 */
	private String getDataStats() {
		Map<String, RemoteInstanceInboundHandler> handlers = edds.getHandlers();
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE, polled = 0, unpolled = 0, errors = 0, mean;
		float sum = 0;
		for (RemoteInstanceInboundHandler handler : handlers.values()) {
			if (!handler.handshaken())
				continue;
			PollData pollData = handler.getPollData();
			if (pollData == null) {
				++unpolled;
				continue;
			}
			if (pollData.throwable() != null) {
				++errors;
				continue;
			}
			sum += pollData.age();
			min = Math.min(min, pollData.age());
			max = Math.max(max, pollData.age());
			++polled;
		}
		// When no handler was gathered, 0f/0 is NaN, and casting NaN to long gives 0.
		mean = (long) (sum / polled);

		// If min and max still hold their starting values, nothing was gathered, and both are
		// shown as 0.
		return String.format("%d / %d / %d<br>%d / %d / %d", min == Long.MAX_VALUE ? 0 : min, max == Long.MIN_VALUE ? 0 : max, mean, polled, unpolled, errors);
	}

	private Section getEddsGroupsSection() {
		final Map<String, Group> groups = edds.dbgGetDynamicGroups();
		final TableSection ts = new TableSection("edds-groups", "ED EDS Server - Dynamic Groups Status (" + groups.size() + ")");
		for (Map.Entry<String, Group> stringGroupEntry : groups.entrySet()) {
			String lhs = String.format("%s (%d)", stringGroupEntry.getKey(), stringGroupEntry.getValue().getServerList().size());
			StringBuffer rhs = new StringBuffer();
			int serverCount = 0;
			for (Server server : stringGroupEntry.getValue().getServerList()) {
				++serverCount;
				// The count goes up before this test, so exactly MAX_SERVERS_PER_GROUP names are
				// added. The " ... " marker appears only when the group has more servers than
				// that.
				if (serverCount > MAX_SERVERS_PER_GROUP) {
					rhs.append(" ... ");
					break;
				}
				// Every name is followed by ", ", including the last one written.
				rhs.append(serverBlock(server)).append(", ");
			}
			ts.addRowToTable(new Row(lhs, rhs.toString()));
		}
		return ts;
	}

	private static String serverBlock(Server server) {
		return String.format("%s", server.getName());
	}

	protected void bindEdds(final IEphemeralDataService edds){
		this.edds = edds;
	}
	/**
	 * The field is cleared only when the departing service is the one currently held. An unbind
	 * that arrives after a replacement was bound therefore leaves the new service in place.
	 */
	protected void unbindEdds(final IEphemeralDataService edds){
		if (this.edds == edds) {
			this.edds = null;
		}
	}

	protected void bindEddp(final IDataProviderDebug eddp){
		this.eddp = eddp;
	}

	protected void unbindEddp(final IDataProviderDebug eddp){
		if (this.eddp == eddp) {
			this.eddp = null;
		}
	}
}
