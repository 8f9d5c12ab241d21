/*
 * Builds and caches the right-aligned top-level menu that links to server groups and to servers
 * outside any group, with both counts capped by system properties. As an immediately activated
 * OSGi component, activate registers the instance as an event handler for two topics, and
 * handleEvent then clears the cache and rebuilds it. The cache, the id counter and the bound
 * configuration are all static. buildTocEntry and handleEvent both lock on the class.
 * buildTocEntry reads the configuration's name, so it needs the mandatory configuration reference
 * to be bound first.
 */
package com.valbevan.fusionreactor.pages.toc;

import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.capi.ux.toc.TOCSection;
import com.valbevan.fusionreactor.capi.ux.toc.TopSection;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.pages.enterprise.helper.GroupsHelper;
import com.valbevan.fusionreactor.pages.enterprise.helper.IGroup;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public final class EdLinks implements EventHandler
{
	/**
	 * Counter whose values are appended to each element's id; resetIds sets it back to zero at the
	 * start of every rebuild.
	 */
	private static int id = 0;

	protected ComponentContext context;

	private ServiceRegistration registration;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static IConfiguration configuration;

	/**
	 * The last built menu, returned as-is until handleEvent clears it; read and written only under
	 * the class lock.
	 */
	private static TOCSection cachedElement = null;

	protected void activate(ComponentContext context)
	{
		this.context = context;

		Dictionary<String, Object> props = new Hashtable<>();
		// Topic list that decides which events reach handleEvent.
		props.put(EventConstants.EVENT_TOPIC, new String[] { "RemotingServersChangeEvent", "instanceNameChangeEvent" });
		props.put("Service Name", getClass().getName());

		// Kept so deactivate can unregister this handler; deactivate assumes activate has already
		// run.
		registration = context.getBundleContext().registerService(EventHandler.class.getName(), this, props);
	}

	@SuppressWarnings({ "unused", "RedundantSuppression" })
	protected void deactivate(ComponentContext context)
	{
		registration.unregister();
	}

	@SuppressWarnings({ "unused", "RedundantSuppression" })
	protected void bindConfiguration(IConfiguration incoming)
	{
		// Held in a static field because the static buildTocEntry reads it.
		configuration = incoming;
	}

	@SuppressWarnings({ "unused", "RedundantSuppression" })
	protected void unbindConfiguration(IConfiguration outgoing)
	{
		configuration = null;
	}

	// Only display a maximum of X items
	private static final int MAX_TOC_ED_ENTRIES
			= Integer.parseInt(System.getProperty("fr.ed.max.toc.size", "20"));

	// Maximum group items displayed
	private static final int MAX_TOC_ED_GROUP_ENTRIES
			= Integer.parseInt(System.getProperty("fr.ed.max.toc.group.size", "10"));

	/**
	 * Groups are added first and each counts as one root entry, then the remaining ungrouped
	 * servers. With 20 as the root cap, 18 groups and 5 ungrouped servers give 18 groups and 2
	 * servers. The next server sets the flag, and one "more..." link is appended, so the menu has
	 * 21 children.
	 */
	static TOCSection buildTocEntry()
	{
		synchronized(EdLinks.class) {
			if (cachedElement != null) {
				return cachedElement;
			}

			resetIds();
			int rootEntries = 0;
			boolean insertRootMoreLink = false;

			// Create the root links menu
			TopSection links = new TopSection(configuration.getStringValue("name"), "links", "");
			links.setAlignRight(true);

			// Get a list of servers
			List<IServer> servers = ServersHelper.getServers();

			// Get a list of groups
			List<IGroup> groups = GroupsHelper.getGroups();

			for (IGroup group : groups) {
				// After the root cap is hit, no further groups are looked at.
				if (insertRootMoreLink) break;

				if (rootEntries < MAX_TOC_ED_ENTRIES) {
					List<Integer> members = group.getMembers();

					// Create a group sub element
					TOCSection groupSection = new TOCSection(group.getName(), group.getName() + "_" + getNextId());

					// Then add any members to said group elements, as long as they exist in servers
					int groupEntries = 0;
					boolean addedMore = false;
					for (Integer memberId : members) {
						// groupEntries grows only for ids that resolve to a server, so unknown ids
						// use no slot. With a group cap of 10 and 12 resolvable members, 10 are
						// linked, one "more..." item is added, and the last 2 are still removed
						// from servers.
						if (groupEntries < MAX_TOC_ED_GROUP_ENTRIES) {
							IServer member = ServersHelper.getServer(memberId);
							if (member != null) {
								groupSection.add(new TOCItem(member.getName(),
										member.getName() + "_" + getNextId(),
										true, "?p=redirect&throw&ssid=" + member.getId() + "&page=home", false, ""));
								// Removing grouped servers keeps them from showing again at root
								// level in the second loop.
								servers.remove(member);
								groupEntries++;
							}
						} else {
							// Too many items in group
							if (!addedMore) {
								// addedMore limits this to a single "more..." item per group.
								groupSection.add(new TOCItem("more...", "more_" + getNextId(), false, "?p=ed", false, ""));
								addedMore = true;
							}

							IServer member = ServersHelper.getServer(memberId);
							if (member != null) {
								servers.remove(member);
							}
						}
					}

					// add group to result
					links.add(groupSection);
					rootEntries++;
				} else {
					// Too many items
					insertRootMoreLink = true;
				}
			}

			// Then append any server not in groups to the root level
			for (IServer server : servers) {
				if (insertRootMoreLink) break;

				// Ungrouped servers share the root cap with the groups already counted.
				if (rootEntries < MAX_TOC_ED_ENTRIES) {
					links.add(new TOCItem(server.getName(),
							server.getName() + "_" + getNextId(),
							true, "?p=redirect&throw&ssid=" + server.getId() + "&page=home", false, ""));
					rootEntries++;
				} else {
					insertRootMoreLink = true;
				}
			}

			// At most one root "more..." link, always placed last.
			if (insertRootMoreLink) {
				links.add(new TOCItem("more...", "more_" + getNextId(), false, "?p=ed", false, ""));
			}

			// Cached so later calls return this menu until the next event.
			cachedElement = links;
			return links;
		}
	}

	private static int getNextId()
	{
		return id++;
	}

	private static void resetIds()
	{
		id = 0;
	}

	// Drop the cached menu and rebuild it when servers or the instance name change
	@SuppressWarnings("unused")
	public void handleEvent(Event event)
	{
		// The same lock as buildTocEntry, so a build can't run between clearing the cache and
		// rebuilding it; the rebuild happens at once, not on the next read.
		synchronized(EdLinks.class) {
			cachedElement = null;
			buildTocEntry();
		}
	}
}
