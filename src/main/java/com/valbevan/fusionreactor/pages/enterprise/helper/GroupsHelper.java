package com.valbevan.fusionreactor.pages.enterprise.helper;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.rest.commands.ENT;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for managing groups via the configuration
 */
public abstract class GroupsHelper {

	/**
	 * Config keys take the form remoting.group.<index>.<field>, e.g. remoting.group.2.name.
	 */
	static final String REMOTING_PREFIX = "remoting.group.";
	static final String REMOTING_GROUP_COUNT = "remoting.group.count";
	/**
	 * Form parameter keys take the form remoting__group__<key>__servers.
	 */
	static final String REMOTING_GROUP_FORMS= "remoting__group__";
	
	static final String SERVERS = "servers";
	static final String NAME = "name";
	static final String ID = "id";
	
	/**
	 * Method to return a list of available groups
	 * @return List<Group>
	 */
	public static List<IGroup> getGroups() {
		List<IGroup> groups = new ArrayList<IGroup>();
		int count = 0;
		IGroup group;
		// Reads indexes 0, 1, 2, … up to the first index that lacks a name or id;
		// remoting.group.count is not consulted. A gap hides every later group.
		do {			
			group = getGroupWithCount(count++);
			if (group != null) {
				groups.add(group);
			}			
		} while (group != null);
		return groups;
	}
	
	/**
	 * Method to find the configuration index of a group by name
	 * @param groupName
	 * @return the index of the group if it is found, -1 otherwise
	 */
	public static int getGroupCountOfGroupByName(String groupName) {
		int count = 0;
		// Uses the same scan and returns the configuration index, not the group id.
		for (IGroup group = getGroupWithCount(count); group != null; group = getGroupWithCount(count)){  
			if (groupName.equals(group.getName())) {
				return count;
			}
			count++;
		}		
		return -1;
	}

	/**
	 * Method to get a Group from the configuration
	 * @param i
	 * @return Group
	 */
	static IGroup getGroupWithCount(int i) {
		final String members = FusionReactor.configuration.getStringValue(REMOTING_PREFIX + i + "." + SERVERS);
		final String name = FusionReactor.configuration.getStringValue(REMOTING_PREFIX + i + "." + NAME);
		final String id = FusionReactor.configuration.getStringValue(REMOTING_PREFIX + i + "." + ID);
		// A group needs both name and id; servers are optional. A non-numeric id throws
		// NumberFormatException from valueOf.
		if (name != null && id != null) {
			final List<Integer> memberIds = new ArrayList<Integer>();
			if (members != null && !members.equals("")) {
				// Empty and non-numeric entries are dropped, e.g. "1,,x,3" gives [1, 3].
				for (String s : members.split(",")) {
					if (!s.equals("")) {
						try {
							memberIds.add(Integer.valueOf(s));
						} catch (NumberFormatException e1) {
							// catch silently
						}
					}
				}
			}
			return new Group(Integer.valueOf(id), name, memberIds);
		}
		return null;
	}

	/**
	 * Method to add a server to an existing group
	 * @param groupName
	 * @param serverId
	 * @throws ConfigurationInvalidException 
	 */
	public static void addServerToGroup(String groupName, String serverId) throws ConfigurationInvalidException {
		int groupCount = getGroupCountOfGroupByName(groupName);
		String currentServerList = FusionReactor.configuration.getStringValue(REMOTING_PREFIX + groupCount + "." + SERVERS);
		String completeServerList;
		if(currentServerList != null && !currentServerList.isEmpty()) {
			// The id is appended as given, e.g. "1,2" plus "5" gives "1,2,5".
			completeServerList = currentServerList + "," + serverId;
		} else {
			completeServerList = serverId;
		}
		FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + SERVERS, completeServerList);
	}
	
	/**
	 * Gets a group for an ID
	 * @param iD
	 * @return the group with the matching id or null.
	 */
	public static IGroup getGroupForID(int iD) {
		List<IGroup> groups = getGroups();
		
		for (IGroup group : groups) {
			if (iD == group.getId()) {
				return group;
			}
		}
		
		return null;
	}

	/**
	 * Gets the group count
	 * @return int
	 */
	public static int getCount() {
		return getGroups().size();
	}

	/**
	 * Adds a Group to the system
	 * @param name
	 * @return the configuration index of the group
	 * @throws ConfigurationInvalidException 
	 */
	public static String addGroup(String name) throws ConfigurationInvalidException {
		List<IGroup> groups = getGroups();
		// The new group goes at the index just past the readable groups. Its id is the largest
		// existing id plus one.
		int groupCount = getCount();
		String id = getNextGroupID(groups);
		// A null or empty name writes nothing, but the index is still returned.
		if (name != null && !name.isEmpty()){   
			FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + ID, id);
			FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + NAME, name);
			FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + SERVERS, "");
			// The count is written after the group's own keys.
			FusionReactor.configuration.setValue(REMOTING_GROUP_COUNT, String.valueOf(groupCount+1));
		}
		return String.valueOf(groupCount);
	}

	/**
	 * Adds a Group to the system with additional servers
	 * @param name
	 * @param serversToAdd
	 * @return the configuration index of the group
	 * @throws ConfigurationInvalidException 
	 */
	public static String addGroupWithServers(String name, String serversToAdd) throws ConfigurationInvalidException {
		List<IGroup> groups = getGroups();
		int groupCount = getCount();
		String id = getNextGroupID(groups);
		if (name != null && !name.isEmpty()){   
			FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + ID, id);
			FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + NAME, name);
			FusionReactor.configuration.setValue(REMOTING_PREFIX + groupCount + "." + SERVERS, serversToAdd);
			FusionReactor.configuration.setValue(REMOTING_GROUP_COUNT, String.valueOf(groupCount+1));
		}
		return String.valueOf(groupCount);
	}

	/**
	 * Updates the groupings for the servers, removes instance from groups not checked and to add to groups that are
	 * @param String idForServer
	 * @param String groupsTheServerWantsToBeIn - List of IDs of the groups this server wants to be added to
	 * @param parameters
	 */
	public static void doGroupUpdate(String idForServer, String groupsTheServerWantsToBeIn, Map parameters) {
		// Iterates by the stored count, unlike getGroups. Changes are only staged into parameters,
		// keyed by group id; nothing is written here.
		int remotingGroupCount = FusionReactor.configuration.getIntValue(REMOTING_GROUP_COUNT, 0);
		for (int i = 0; i < remotingGroupCount; i++) {
			String idForGroup = FusionReactor.configuration.getStringValue(REMOTING_PREFIX + String.valueOf(i) + '.' + ID);
			String serversCurrentlyInGroup = FusionReactor.configuration.getStringValue(REMOTING_PREFIX + String.valueOf(i) + '.' + SERVERS,"");
			// contains matches whole entries, so server "1" does not match "11".
			List<String> serversCurrentlyInGroupList = Arrays.asList(serversCurrentlyInGroup.split(","));
			List<String> groupsTheServerWantsToBeInList = Arrays.asList(groupsTheServerWantsToBeIn.split(","));
			// Nothing changes when the server is already in a group it wants. Otherwise it is
			// removed when present but unwanted, and added when wanted but absent.
			if (!serversCurrentlyInGroupList.contains(idForServer) || !groupsTheServerWantsToBeInList.contains(idForGroup)) {
				if (serversCurrentlyInGroupList.contains(idForServer) && !groupsTheServerWantsToBeInList.contains(idForGroup)) {
					// E.g. removing "5" from "1,5,7" gives "1,7".
					String[] groupSplit = serversCurrentlyInGroup.split(",");
					String newGroup = "";
					if (groupSplit.length > 0) {
						boolean first = true;
						for (String server : groupSplit) {
							if(!server.equals(idForServer)) {
								if(first) {
									newGroup = newGroup + server;
									first = false;
								} else {
									newGroup = newGroup + "," + server; 
								}
							}
						}						
					}
					parameters.put(REMOTING_GROUP_FORMS + idForGroup + "__" + SERVERS, newGroup);
				} else if (!serversCurrentlyInGroupList.contains(idForServer) && groupsTheServerWantsToBeInList.contains(idForGroup)) {
					if(serversCurrentlyInGroup.equals("")) {
						serversCurrentlyInGroup = serversCurrentlyInGroup + idForServer;
					} else {
						serversCurrentlyInGroup = serversCurrentlyInGroup + ',' + idForServer;					
					}
					parameters.put(REMOTING_GROUP_FORMS + idForGroup + "__" + SERVERS, serversCurrentlyInGroup);				
				} 
			}
		}
	}
	
	public static void deleteServerFromGroups(int id) throws ConfigurationInvalidException {
		// Delegates with a map that is discarded afterwards.
		Map parameters = new HashMap<>();
		deleteServerFromGroups(id, parameters);
	}
	
	/**
	 * Deletes a server from all groups
	 * @param id
	 * @param parameters
	 * @see #writeServersFor(List, int)
	 * @see #loadServersFor(int)
	 * @throws ConfigurationInvalidException 
	 */
	public static void deleteServerFromGroups(int id, Map parameters) throws ConfigurationInvalidException {
		try {
            // Holding enterpriseDataLock keeps each group's read, remove and write from
            // interleaving with other holders of the lock.
            ENT.enterpriseDataLock.lock();
            if(FusionReactor.configuration.getIntValue(REMOTING_GROUP_COUNT, 0) > 0) {
                // The count is re-read on every iteration.
                for ( int i = 0; i < FusionReactor.configuration.getIntValue(REMOTING_GROUP_COUNT, 0) ; i++) {
                    List<Integer> servers = loadServersFor(i);
                    if (servers.contains(id)) {
                        // Removing the Integer removes by value, not by index, and only the first
                        // occurrence.
                        servers.remove(Integer.valueOf(id));
                        writeServersFor(servers,i);			
                    }
                }
            }
		} finally {
            ENT.enterpriseDataLock.unlock();
		}
	}
	
	/**
	 * Loads servers currently in the configuration,
	 * @param countId
	 * @return the server ids of the group at the given index
	 */
	static List<Integer> loadServersFor(int countId){
        String list = FusionReactor.configuration.getStringValue(REMOTING_PREFIX + countId + "." + SERVERS);
        List<Integer> ret = new ArrayList<>();
        
        if(list != null){
            String[] splits = list.split(",");
            for (String split : splits) {
                if (split != null && !split.equals("")){
                    try {
                        ret.add(Integer.parseInt(split));
                    } catch (NumberFormatException e1){
                        // ignore non-numeric entries
                    }
                }
            }
        }
        
        return ret;
    }
	
	/**
	 * writes servers into the configuration
	 * @param servers
	 * @param countId
	 * @throws ConfigurationInvalidException 
	 */
	public static void writeServersFor(List<Integer> servers, int countId) throws ConfigurationInvalidException {
        // E.g. [3, 8] becomes "3,8"; an empty list writes "".
        StringBuilder sb = new StringBuilder();
        for (Integer server : servers) {
            sb.append(server.toString());
            sb.append(',');
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        FusionReactor.configuration.setValue(REMOTING_PREFIX + countId+"."+SERVERS, sb.toString());
    }
	

	public static void deleteServerFromGroups_old(int id, Map parameters) throws ConfigurationInvalidException {
		String currentServers;
		if(FusionReactor.configuration.getIntValue(REMOTING_GROUP_COUNT, 0) > 0) {
			for ( int i = 0; i < FusionReactor.configuration.getIntValue(REMOTING_GROUP_COUNT, 0) ; i++) {
				if (!FusionReactor.configuration.getStringValue(REMOTING_PREFIX + i +'.'+SERVERS, "").equals("")) {
					currentServers = FusionReactor.configuration.getStringValue(REMOTING_PREFIX + i +'.'+SERVERS);					
					if (!currentServers.equals("") && currentServers.contains(String.valueOf(id))){
						String newString = currentServers.replace(String.valueOf(id), "");
						// Collapses doubled commas and then trims leading and trailing commas.
						newString = newString.replaceAll(",,", ",");
			            while (newString.startsWith(",")) {
			                newString = newString.substring(1);
			            }
			            while (newString.endsWith(",")) {
			                newString = newString.substring(0, newString.length()-1);
			            }
						parameters.put(REMOTING_GROUP_FORMS + i + "__" + SERVERS, newString);
					}
				}
			}
		}		
		// Applies everything staged in parameters, including entries added by the caller.
		FusionReactor.configuration.applyChanges(parameters);
	}
	
	/**
	 * Gets the next unique id in the list of Groups
	 * @param groups
	 * @return String
	 */
	public static String getNextGroupID(List<IGroup> groups) {
		// With no groups the first id is "1"; ids 2 and 7 give "8".
		int nid = 0;
		for (IGroup group : groups) {
			nid = Math.max(group.getId(), nid);
		}
		return String.valueOf(nid+1);
	}
}
