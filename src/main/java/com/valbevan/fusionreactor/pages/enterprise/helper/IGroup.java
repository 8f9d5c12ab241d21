package com.valbevan.fusionreactor.pages.enterprise.helper;

import com.valbevan.fusionreactor.pages.enterprise.dashboard.Server;

import java.util.List;

/**
 * Interface for Group
 */
public interface IGroup {	
	/**
	 * 
	 * @return String
	 */
	public String getName();
	
	/**
	 * 
	 * @return groupId as int
	 */
	public int getId();
	
	/**
	 * 
	 * @return List<Integers> of server ids where this group contains that server
	 */
	public List<Integer> getMembers();
	
	/**
	 * 
	 * @param server
	 * @return boolean
	 */
	public boolean contains(Server server);
		
}
