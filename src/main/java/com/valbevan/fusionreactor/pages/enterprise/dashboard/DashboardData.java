package com.valbevan.fusionreactor.pages.enterprise.dashboard;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardData {
  public enum EFocusType {
    UNFOCUSSED,
    GROUP,
    SERVER
  }

  private final String fruid;
  private final EFocusType focusType;
  private final String focusId;

  private List jsonServers;
  private List jsonGroups;

  private boolean partial;

  /**
   * Create a DashBoardData class.
   *
   * @param servers   Servers that will be displayed within the data
   * @param groups    Groups that will be displayed within the data
   * @param focusType Defined as SERVER, GROUP, or UNFOCUSSED
   * @param focusId   If focusType is SERVER or GROUP, this should be either the server id or the group id. If
   *                  UNFOCUSSED, this should be null.
   */
  public DashboardData(List<Server> servers, List<Group> groups, EFocusType focusType, String focusId) {
    this.focusType = focusType;

    fruid = FusionReactor.configuration.getStringValue("fruid");
    // An id with a suffix after the first underscore is cut to its leading part, so "12_a_b"
    // becomes "12". The SERVER check in getJsonData parses this value as an int.
    if (focusId != null && focusId.contains("_")) {
      this.focusId = focusId.substring(0, focusId.indexOf("_"));
    } else {
      this.focusId = focusId;
    }

    if (servers != null) {
      addServers(servers);
    }
    if (groups != null) {
      addGroups(groups);
    }
  }

  /**
   * Flag that these data are only partial data.
   */
  public void setPartial() {
    this.partial = true;
  }

  public boolean isPartial() {
    return partial;
  }

  /**
   * Add a list of servers to the data.
   */
  public void addServers(List<Server> servers) {
    // Replaces any earlier server list instead of appending to it.
    jsonServers = new ArrayList();
    for (Server server : servers) {
      jsonServers.add(server.getSerializedObject());
    }
  }

  /**
   * Add a list of groups to the data.
   */
  public void addGroups(List<Group> groups) {
    jsonGroups = new ArrayList();
    for (Group group : groups) {
      jsonGroups.add(group.getSerializedObject());
    }
  }

  public boolean isEmpty() {
    // Both lists must have been set, by the constructor or the add methods, before this is called.
    return jsonGroups.isEmpty() && jsonServers.isEmpty();
  }

  /**
   * Translate this data to json data. Graph and gauge values are only kept for the focused server.
   */
  public String getJsonData() {
    final Map<String, Object> data = new HashMap();
    data.put("fruid", fruid);
    data.put("servers", SerializeJson.serialize(jsonServers));
    data.put("groups", SerializeJson.serialize(jsonGroups));
    data.put("partial", partial);

    List<Map<String, Object>> servers = (List<Map<String, Object>>) data.get("servers");
    for (Map<String, Object> server : servers) {
      // Only the server whose id matches the focus keeps its graph, gauge and crash protection
      // values, and groups are never stripped. The Integer unboxes here, so this is a numeric
      // comparison.
      if (focusType == EFocusType.SERVER && (((Integer) server.get("id")) == Integer.parseInt(focusId))) {
        continue;
      }

      server.remove("graphValues");
      server.remove("gaugeValues");
      server.remove("crashProtection");
    }


    return SerializeJson.serialize(data).toString();
  }
}
