package com.valbevan.fusionreactor.pages.enterprise.helper;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Server;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for the Enterprise Dashboard's configured servers: record remoting.server.&lt;index&gt; =
 * "id,name,url,online,passwordHash", with remoting.server.&lt;index&gt;.script and .fruid beside it.
 */
public abstract class ServersHelper {

	static final String PREFIX = "remoting.server.";
	static final String SCRIPT = ".script";
	static final String FRUID = ".fruid";
	static final String MODIFIED_ID = "remoting.server.modified.id";
	static final String DELETE = "__DELETE__";

	/**
	 * The configured servers, read fresh (a new list each call), without their polled data.
	 */
	public static List<IServer> getServers() {
		return new ArrayList<IServer>(readServers(false));
	}

	/**
	 * The configured servers with their latest polled data.
	 */
	public static List<Server> getServersInit() {
		return readServers(true);
	}

	/**
	 * Records are read from index 0 up to the first missing one.
	 */
	private static List<Server> readServers(boolean init) {
		List<Server> servers = new ArrayList<Server>();
		for (int i = 0; ; i++) {
			Server server = readServer(i, init);
			if (server == null) {
				return servers;
			}
			servers.add(server);
		}
	}

	private static Server readServer(int index, boolean init) {
		String record = FusionReactor.configuration.getStringValue(PREFIX + index);
		if (record == null || record.isEmpty()) {
			return null;
		}
		String[] f = record.split(",", 5);
		int id = Integer.parseInt(f[0].trim());
		String script = FusionReactor.configuration.getStringValue(PREFIX + index + SCRIPT, "");
		String fruid = FusionReactor.configuration.getStringValue(PREFIX + index + FRUID, "");
		List<Integer> groups = new ArrayList<Integer>();
		for (int group : getGroupsForServer(id)) {
			groups.add(group);
		}
		return new Server(index, id, fruid, f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "",
				f.length > 3 && Boolean.parseBoolean(f[3]), f.length > 4 ? f[4] : "", script, groups, init);
	}

	public static IServer getServer(int id) {
		return getServer(id, false);
	}

	/**
	 * @param init true to fill in the server's latest polled data
	 * @return the configured server with this id, or null
	 */
	public static IServer getServer(int id, boolean init) {
		for (Server server : readServers(false)) {
			if (server.getId() == id) {
				if (init) {
					server.init();
				}
				return server;
			}
		}
		return null;
	}

	/**
	 * @return the server registered by the instance with this fruid, or null (also for an empty fruid)
	 */
	public static IServer getServerForFruid(String fruid) {
		if (fruid == null || fruid.isEmpty()) {
			return null;
		}
		for (IServer server : getServers()) {
			if (fruid.equals(server.getFruid())) {
				return server;
			}
		}
		return null;
	}

	/**
	 * @return the ids of the groups that list this server
	 */
	public static int[] getGroupsForServer(int id) {
		List<IGroup> groups = GroupsHelper.getGroups();
		int[] ids = new int[groups.size()];
		int n = 0;
		for (IGroup group : groups) {
			if (group.getMembers().contains(id)) {
				ids[n++] = group.getId();
			}
		}
		int[] result = new int[n];
		System.arraycopy(ids, 0, result, 0, n);
		return result;
	}

	/**
	 * @return the next free record index
	 */
	public static int getCount() {
		return readServers(false).size();
	}

	/**
	 * @return the largest server id plus one
	 */
	public static String getNextServerId() {
		int max = 0;
		for (Server server : readServers(false)) {
			max = Math.max(max, server.getId());
		}
		return String.valueOf(max + 1);
	}

	/**
	 * Adds a server record at the next free index.
	 */
	public static void addServer(String name, String url, boolean online, String passwordHash, String script, String fruid)
			throws ConfigurationInvalidException {
		int index = getCount();
		String id = getNextServerId();
		Map<String, String> changes = new HashMap<String, String>();
		putRecord(changes, index, id + "," + name + "," + url + "," + online + "," + passwordHash, script, fruid);
		FusionReactor.configuration.applyChanges(changes);
	}

	/**
	 * The changes that write record index; an empty script or fruid removes its key.
	 */
	private static void putRecord(Map<String, String> changes, int index, String record, String script, String fruid) {
		changes.put(PREFIX + index, record);
		changes.put(PREFIX + index + SCRIPT, script == null || script.isEmpty() ? DELETE : script);
		changes.put(PREFIX + index + FRUID, fruid == null || fruid.isEmpty() ? DELETE : fruid);
	}

	public static ResponsePage saveServers(List<IServer> servers) {
		return saveServers(servers, null);
	}

	/**
	 * Rewrites every record from the list, in order, and removes the records left over.
	 *
	 * @param changed the server added, edited or removed (its worker restarts), or null
	 */
	public static ResponsePage saveServers(List<IServer> servers, IServer changed) {
		int oldCount = getCount();
		Map<String, String> changes = new HashMap<String, String>();
		int index = 0;
		for (IServer server : servers) {
			putRecord(changes, index, server.saveString(), server.getScript(), server.getFruid());
			index++;
		}
		for (; index < oldCount; index++) {
			putRecord(changes, index, DELETE, null, null);
		}
		if (changed != null) {
			changes.put(MODIFIED_ID, String.valueOf(changed.getId()));
		}
		try {
			FusionReactor.configuration.applyChanges(changes);
			return ResponsePage.successResponse("Saved");
		} catch (ConfigurationInvalidException e) {
			return ResponsePage.errorResponse(e.getMessage());
		}
	}
}
