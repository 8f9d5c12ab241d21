/*
 * Registers a remote server with this dashboard, keyed by its "fruid" parameter, or refreshes one
 * already known. The work runs under a static lock that DEREG also takes. A new fruid is added
 * with its name, url and password hash, then placed into each group named in the comma-separated
 * "groups" parameter, and missing groups are created. A known fruid is marked online and its
 * configuration entry rewritten. The password hash is also replaced when "_over" is true. The
 * server then joins any listed groups it is not yet in, and memberships are never removed. Each
 * outcome is returned as a JSON object with "text" and "error".
 */
package com.valbevan.fusionreactor.fac.rest.commands;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.rest.RestCommand;
import com.valbevan.fusionreactor.fac.rest.RestException;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.pages.enterprise.helper.GroupsHelper;
import com.valbevan.fusionreactor.pages.enterprise.helper.IGroup;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ENT extends RestCommand {

    /**
     * Configuration key prefix for stored server entries; the server's count is appended to form
     * the full key.
     */
    private static final String PREFIX = "remoting.server.";

    // Reentrant lock for enterprise dashboard data
    public static ReentrantLock enterpriseDataLock = new ReentrantLock();

    @Override
    public byte[] process(Map headersIn, String[] pathComponents, Map params, String method) throws RestException {

        try {
            enterpriseDataLock.lock();
            String name = (String) params.get("name");
            String url = (String) params.get("url");
            String password = (String) params.get("hash");
            String remoteFruid = (String) params.get("fruid");
            String groupsToAdd = (String) params.get("groups");
            // Boolean.valueOf is true only for "true" in any case; a missing "_over" parameter
            // means false.
            boolean overwrite = Boolean.valueOf((String) params.get("_over"));

            FusionReactor.debug("Received register request for: " + name);
            FusionReactor.debug("Received register request for: " + url);
            FusionReactor.debug("Received register request for: " + remoteFruid);

            // are we adding a new server
            if (!isAlreadyAdded(remoteFruid)) {
                FusionReactor.log("Adding server: " + name);

                try {
                    // A failure here returns before any group is touched, so no partial group
                    // membership is left for a server that was not added.
                    ServersHelper.addServer(name, url, true, password, null, remoteFruid);
                } catch (ConfigurationInvalidException cie) {
                    return jsonReturn("ERROR: Registering failed " + cie.getMessage(), true);
                }

                // For a new server, groups are handled only when both the groups list and the
                // fruid are non-empty.
                if (groupsToAdd != null && !groupsToAdd.equals("") && !remoteFruid.equals("")) {
                    // The server is looked up again after adding it to get the id it was assigned.
                    String serverId = String.valueOf(ServersHelper.getServerForFruid(remoteFruid).getId());
                    String[] splitGroups = groupsToAdd.split(",");
                    // Example: "web,db" handles "web" then "db". The group list is reread for each
                    // name, so with "web,web" the first pass creates the group and the second
                    // finds it and adds the server to it.
                    for (String groupServerWantsToBeIn : splitGroups) {
                        boolean shouldMakeNewGroup = true;
                        List<IGroup> groups = GroupsHelper.getGroups();
                        // No break, so the server is added to every existing group whose name
                        // matches.
                        for (IGroup existingGroup : groups) {
                            if (groupServerWantsToBeIn.equals(existingGroup.getName())) {
                                shouldMakeNewGroup = false;
                                try {
                                    GroupsHelper.addServerToGroup(groupServerWantsToBeIn, serverId);
                                } catch (ConfigurationInvalidException cie) {
                                    return jsonReturn("ERROR: Registering failed: failure to add server to existing group" + cie.getMessage(), true);
                                }
                            }
                        }

                        if (shouldMakeNewGroup) {
                            try {
                                GroupsHelper.addGroupWithServers(groupServerWantsToBeIn, serverId);
                            } catch (ConfigurationInvalidException cie) {
                                return jsonReturn("ERROR: Registering failed: failure to add group " + cie.getMessage(), true);
                            }
                        }
                    }
                }
                return jsonReturn("SUCCESS: Added " + name + " to the EnterpriseDashboard", false);
            }
            // let's do an update to an existing server

            if (overwrite) {
                FusionReactor.log("Updating server password: " + name);
                FusionReactor.debug("Updating server: " + remoteFruid);

                // get and update our server password
                IServer server = ServersHelper.getServerForFruid(remoteFruid);
                server.setOnlineStatus(true);
                server.setPasswordHash(password);
                try {
                    FusionReactor.configuration.setValue(PREFIX + server.getCount(), server.saveString());
                } catch (ConfigurationInvalidException cie) {
                    return jsonReturn("ERROR: Registering failed " + cie.getMessage(), true);
                }

                // A null groups parameter leaves membership untouched; an empty string splits to a
                // single empty name.
                if (groupsToAdd != null) {
                    List<String> groupNamesForServer = new ArrayList<>();
                    for (int groupId : ServersHelper.getGroupsForServer(server.getId())) {
                        groupNamesForServer.add(GroupsHelper.getGroupForID(groupId).getName());
                    }
                    // Arrays.asList is fixed-size, so the names are copied into an ArrayList
                    // before removeAll, which would otherwise throw when removing anything.
                    List<String> groupsToAddList = Arrays.asList(groupsToAdd.split(","));

                    List<String> newGroups = new ArrayList<>(groupsToAddList);
                    // Keeps only groups the server is not yet in. Example: current ["web"],
                    // requested "web,db", result ["db"].
                    newGroups.removeAll(groupNamesForServer);

                    for (String group : newGroups) {
                        try {
                            // a group that does not exist yet is created with the server in it
                            if (GroupsHelper.getGroupCountOfGroupByName(group) == -1) {
                                GroupsHelper.addGroupWithServers(group, String.valueOf(server.getId()));
                            } else {
                                GroupsHelper.addServerToGroup(group, String.valueOf(server.getId()));
                            }
                        } catch (ConfigurationInvalidException cie) {
                            return jsonReturn("ERROR: Registering failed: couldn't add server to group: " + group + " " + cie.getMessage(), true);
                        }
                    }
                }
                return jsonReturn("SUCCESS: Metrics being tracked for server " + name, false);
            } else {
                FusionReactor.log("Updating server state: " + name);
                FusionReactor.debug("Updating server: " + remoteFruid);
                // get and update our server
                IServer server = ServersHelper.getServerForFruid(remoteFruid);
                server.setOnlineStatus(true);
                try {
                    FusionReactor.configuration.setValue(PREFIX + server.getCount(), server.saveString());
                } catch (ConfigurationInvalidException cie) {
                    return jsonReturn("ERROR: Registering failed " + cie.getMessage(), true);
                }

                // Same group reconciliation as the overwrite branch.
                if (groupsToAdd != null) {
                    List<String> groupNamesForServer = new ArrayList<>();
                    for (int groupId : ServersHelper.getGroupsForServer(server.getId())) {
                        groupNamesForServer.add(GroupsHelper.getGroupForID(groupId).getName());
                    }
                    List<String> groupsToAddList = Arrays.asList(groupsToAdd.split(","));

                    List<String> newGroups = new ArrayList<>(groupsToAddList);
                    newGroups.removeAll(groupNamesForServer);

                    for (String group : newGroups) {
                        try {
                            // a group that does not exist yet is created with the server in it
                            if (GroupsHelper.getGroupCountOfGroupByName(group) == -1) {
                                GroupsHelper.addGroupWithServers(group, String.valueOf(server.getId()));
                            } else {
                                GroupsHelper.addServerToGroup(group, String.valueOf(server.getId()));
                            }
                        } catch (ConfigurationInvalidException cie) {
                            return jsonReturn("ERROR: Registering failed: couldn't add server to group: " + group + " " + cie.getMessage(), true);
                        }
                    }
                }
                return jsonReturn("SUCCESS: Metrics being tracked for server " + name, false);
            }
        } finally {
            enterpriseDataLock.unlock();
        }
    }

    /**
     * Known means the helper returns a server for this fruid; any match counts, whatever its
     * online state.
     */
    private boolean isAlreadyAdded(String remoteFruid) {
        IServer server = ServersHelper.getServerForFruid(remoteFruid);
        return server != null;
    }

    /**
     * Same JSON shape as DEREG's replies: text plus error flag, UTF-8 encoded.
     */
    private static byte[] jsonReturn(String message, boolean error) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("text", message);
        map.put("error", error);
        String json = SerializeJson.serialize(map).toString();
        try {
            return json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return json.getBytes();
        }
    }
}
