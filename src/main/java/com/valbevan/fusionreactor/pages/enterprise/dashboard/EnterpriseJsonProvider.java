package com.valbevan.fusionreactor.pages.enterprise.dashboard;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.rest.commands.ENT;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.pages.enterprise.edds.IEphemeralDataService;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class EnterpriseJsonProvider extends PageContributorImpl {

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IODLicenseService licenseService;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IEphemeralDataService eds;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private LogService log;

  private static final String UNGROUPED = "___ungrouped___";

  @SuppressWarnings("unchecked")
  @Override
  public void doCommand() throws Exception {
    log.log(LogService.LOG_DEBUG, "[ED Ephemeral Data Service] [JSON Provider] URI Params: " + parameters.toString());

    // Check EE
    if (!licenseService.getPlatformType().isEnterprise()) {
      // Non-enterprise licences get an error page without taking the lock.
      setPageString(ResponsePage.errorResponse("Not a Enterprise Edition", "This version of FusionReactor is not licensed for enterprise use").toJSONString());
      return;
    }

    try {
      // Fetching, augmenting and serializing all run under this lock, and the finally below
      // releases it on every path out, including exceptions.
      ENT.enterpriseDataLock.lock();

      // Fetch all servers
      // Then augment the servers with ephemeral data
      final List<Server> servers = getAllServers();
      // Fetch all groups from configuration
      final List<Group> groups = getAllGroups(servers);

      // eds may be null once unbound, and the dashboard is then built from the servers as fetched.
      // Groups have already computed their metrics in their constructors, before this
      // augmentation.
      if (eds != null && eds.isStarted()) {
        eds.augmentServers(servers);
        eds.augmentGroups(groups);
      }

      // Sort the servers by group name
      final Map<String, List<Server>> gidMap = constructGidMap(groups, servers);
      // map all the servers by server id
      Map<Integer, Server> sidMap = constructSidMap(servers);

      // A missing focus parameter, a non-numeric server id, or a server focus on an unknown group
      // all throw in here and produce the Not Ready page.
      try {
        // First check for focus
        final String focus = parameters.get("focus");
        final String focusServer = parameters.get("focusServer");
        final String focusGroup = parameters.get("focusGroup");

        final DashboardData data;
        if (focus.equals("server")) {
          data = new DashboardData(filterServersForServer(focusServer, focusGroup, gidMap, sidMap), groups, DashboardData.EFocusType.SERVER, focusServer);
        } else if (focus.equals("group")) {
          data = new DashboardData(filterServersForGroup(focusGroup, gidMap, sidMap), groups, DashboardData.EFocusType.GROUP, focusGroup);
        } else {
          data = new DashboardData(filterForUnfocused(gidMap, sidMap), groups, DashboardData.EFocusType.UNFOCUSSED, null);
        }

        // Return the data in JSON format
        String jsonData = data.getJsonData();

        log.log(LogService.LOG_DEBUG, "[ED Ephemeral Data Service] [JSON Provider] Data size: " + NumberFormat.getInstance().format(jsonData.length()));

        // Empty only when there are no groups and the filtered server list is empty.
        if (!data.isEmpty()) {
          setPageString(jsonData);
        } else {
          // Return no data here
          final CustomSection cs = new CustomSection("sect_no_ed_data_text", "", "", "text");
          if (configuration.getBooleanValue("enterprise.monitor")) {
            cs.addValue("content", "There are no instances currently being monitored. <br>Visit the " +
                "<a href='" + Link.reactorCommand("instanceManager") + "'>Instance Manager</a> or the <a href='" + Link.reactorCommand("servers") + "'>Manage Servers" +
                "</a> page to add instances to your Enterprise Dashboard.<br><br>");
          } else {
            cs.addValue("content", "There are no instances currently being monitored. <br>Visit the <a href='" +
                Link.reactorCommand("servers") + "'>Manage Servers" +
                "</a> page to add instances to your Enterprise Dashboard.<br><br>");
          }
          cs.addValue("class", " center");
          setPageString(cs.toJSONString());
        }
      } catch (Exception ignored) {
        setPageString(new ResponsePage("Not Ready", "The federated data provider used for this system is not ready.", ResponsePage.ResponseType.Info).toJSONString());
      }

    } finally {
      ENT.enterpriseDataLock.unlock();
    }

    // Optional pause in milliseconds, read from a system property, which runs after the lock is
    // released.
    if (Integer.getInteger("fr.ed.ds.debug.ejppause") != null) {
      Thread.sleep(Integer.getInteger("fr.ed.ds.debug.ejppause"));
    }
  }

  /**
   * Find all servers to display for the unfocused dashboard.
   */
  private List<Server> filterForUnfocused(Map<String, List<Server>> gidMap, Map<Integer, Server> sidMap) {
    // Grouped servers reach the unfocused dashboard through their groups, so only ungrouped
    // servers are listed.
    return gidMap.get(UNGROUPED);
  }

  /**
   * Filter all servers so only the desired server and group is returned.
   *
   * @param serverIdString Server identifier, this is just a string will need to be parsed
   * @param groupId        Group identifier, this is just a string will not need to be parsed
   */
  private List<Server> filterServersForServer(String serverIdString, String groupId, Map<String, List<Server>> gidMap,
      Map<Integer, Server> sidMap) {
    int sid;
    // An id of the form "12_a_b" is cut to 12. A non-numeric id throws NumberFormatException to
    // the caller.
    if (serverIdString.contains("_")) {
      // serverid_os_version
      sid = Integer.parseInt(serverIdString.substring(0, serverIdString.indexOf("_")));
    } else {
      sid = Integer.parseInt(serverIdString);
    }
    // First check to make sure the server id is part of the group
    List<Server> servers = new ArrayList<Server>(1);
    // gidMap is keyed by group name or UNGROUPED, so groupId must be one of those keys. If the
    // server is not in that group, the result is empty. Otherwise it is the whole group plus the
    // ungrouped servers, not just the one server.
    List<Server> serversInGroup = gidMap.get(groupId);
    for (Server server : serversInGroup) {
      if (server.getId() == sid) {
        servers.addAll(filterServersForGroup(groupId, gidMap, sidMap));
        break;
      }
    }

    return servers;
  }

  /**
   * Filter all servers for a group.
   *
   * @param groupId Group identifier, this is just a string will not need to be parsed
   */
  private List<Server> filterServersForGroup(String groupId, Map<String,
      List<Server>> gidMap, Map<Integer, Server> sidMap) {
    // This is the gidMap entry itself, so adding the ungrouped servers below also changes the list
    // stored in the map. gidMap is rebuilt for each request.
    List<Server> servers = gidMap.get(groupId);

    if (servers == null) {
      servers = new ArrayList<Server>();
    }

    // Avoids listing ungrouped servers twice when the ungrouped bucket itself is the focus.
    if (!groupId.equals(UNGROUPED)) {
      servers.addAll(gidMap.get(UNGROUPED));
    }

    return servers;
  }

  /**
   * Construct a map of all servers organized by their server id.
   */
  private Map<Integer, Server> constructSidMap(List<Server> servers) {
    Map<Integer, Server> sidMap = new HashMap<Integer, Server>(servers.size());
    for (Server server : servers) {
      // A repeated id keeps the last server.
      sidMap.put(server.getId(), server);
    }
    return sidMap;
  }

  /**
   * Construct a map where the keys are the Group Names and the values is a list of all servers in the group. Thus a
   * key of ___ungrouped___ would be the list of all ungrouped servers.
   */
  private Map<String, List<Server>> constructGidMap(List<Group> groups, List<Server> servers) {
    long start = System.currentTimeMillis();

    // Keyed by id, so a repeated id keeps only the last server, and only that one is placed in a
    // group or the ungrouped list.
    Map<Integer, ServerHolder> unusedServers = new HashMap<Integer, ServerHolder>(servers.size());
    for (Server server : servers) {
      unusedServers.put(server.getId(), new ServerHolder(server));
    }

    Map<String, List<Server>> gidMap = new HashMap<String, List<Server>>(groups.size());
    for (Group group : groups) {
      // Member ids with no matching server are skipped. A server can sit in several groups, and
      // groups sharing a name share one list. contains() stops an id listed twice from being added
      // twice. Groups with no matching members get no entry.
      for (Integer member : group.getMembers()) {
        ServerHolder sh = unusedServers.get(member);
        if (sh != null) {
          sh.setGrouped();
          List<Server> serversInGroup = gidMap.get(group.getName());
          if (serversInGroup == null) {
            serversInGroup = new ArrayList<Server>();
            gidMap.put(group.getName(), serversInGroup);
          }
          if (!serversInGroup.contains(sh.server())) {
            serversInGroup.add(sh.server());
          }
        }
      }
    }

    List<Server> ungrouped = new ArrayList<Server>();
    for (ServerHolder server : unusedServers.values()) {
      if (!server.grouped()) {
        ungrouped.add(server.server());
      }
    }
    // Always present, even when empty; filterForUnfocused and filterServersForGroup rely on this
    // key existing.
    gidMap.put(UNGROUPED, ungrouped);

    long total = System.currentTimeMillis() - start;

    log.log(LogService.LOG_DEBUG, "[ED Ephemeral Data Service] [JSON Provider] GID map creation time: " + NumberFormat.getInstance().format(total));

    return gidMap;
  }

  private static class ServerHolder {
    private final Server server;
    private boolean grouped = false;

    ServerHolder(Server server) {
      this.server = server;
    }

    void setGrouped() {
      grouped = true;
    }

    Server server() {
      return server;
    }

    boolean grouped() {
      return grouped;
    }
  }

  /**
   * Gets all groups from the configuration.
   *
   * @return ArrayList with all groups
   */
  private List<Group> getAllGroups(List<Server> servers) {
    final List<Group> groups = new ArrayList<Group>();
    for (int i = 0; i < FusionReactor.configuration.getIntValue("remoting.group.count", 0); i++) {
      // A missing or non-numeric id throws NumberFormatException. This runs outside the inner
      // catch, so the exception leaves doCommand after the lock is released.
      int id = Integer.parseInt(FusionReactor.configuration.getStringValue("remoting.group." + i + ".id", ""));
      String name = FusionReactor.configuration.getStringValue("remoting.group." + i + ".name", "");
      List<Integer> members = getMemberList(i);
      List<Server> groupServers = getAllServersForGroup(members, servers);

      groups.add(new Group(id, name, groupServers, members));
    }

    return groups;
  }

  /**
   * Return all servers who are members of the desired group.
   *
   * @param members List of the server ids in the group
   * @return A list of all servers in desired group.
   */
  private List<Server> getAllServersForGroup(List<Integer> members, List<Server> servers) {
    List<Server> serversForGroup = new CopyOnWriteArrayList<Server>();
    for (Server server : servers) {
      if (members.contains(server.getId())) {
        serversForGroup.add(server);
      }
    }
    return serversForGroup;
  }

  /**
   * List all server ids in desired group.
   *
   * @param groupId Index of the group in the configuration
   * @return List of all server ids for selected Group
   */
  public List<Integer> getMemberList(int groupId) {
    // Entries that are empty or not plain integers are dropped, so "3,,7,x, 9" gives [3, 7].
    String rawMembers = FusionReactor.configuration.getStringValue("remoting.group." + groupId + ".servers", "");

    if (rawMembers.equals("")) {
      return new ArrayList<Integer>();
    }

    String[] servers = rawMembers.split(",");
    List<Integer> retList = new CopyOnWriteArrayList<Integer>();

    for (String server : servers) {
      if (!server.equals("")) {
        try {
          retList.add(Integer.parseInt(server));
        } catch (NumberFormatException nfe) {
          // Skip entries that are not numbers.
        }
      }
    }

    return retList;
  }

    /* ################# General getters  ################# */

  /**
   * Gets all servers for management group
   *
   * @return ArrayList with Server objects
   */
  public List<Server> getAllServers() {
    return ServersHelper.getServersInit();
  }

  @Override
  protected String getPageId() {
    return "json";
  }

  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  protected void unbindConfiguration(IConfiguration configuration) {
    // Clears the field only if the departing service is the one bound, so a replacement bound
    // first is kept.
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }

  protected void bindLicenseService(IODLicenseService licenseService) {
    this.licenseService = licenseService;
  }

  protected void unbindLicenseService(IODLicenseService service) {
    if (licenseService == service) {
      licenseService = null;
    }
  }

  protected void bindEds(IEphemeralDataService eds) {
    this.eds = eds;
  }

  protected void unbindEds(IEphemeralDataService service) {
    if (eds == service) {
      eds = null;
    }
  }

  protected void bindLog(LogService log) {
    this.log = log;
  }

  protected void unbindLog(LogService service) {
    if (log == service) {
      log = null;
    }
  }
}
