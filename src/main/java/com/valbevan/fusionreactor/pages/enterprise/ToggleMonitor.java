package com.valbevan.fusionreactor.pages.enterprise;

import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

/**
 * This page allows the monitor status to be toggled
 * without needing to process/validate a full save operation
 */
@SuppressWarnings("unchecked")
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class ToggleMonitor extends PageContributorImpl
{

	@Override
	public void doCommand() throws Exception
	{
		int id = Integer.valueOf(parameters.get("id"));

		if( id < 0 )
		{
			setPageString( ResponsePage.errorResponse( "Toggling on/offline not supported for ephemeral servers." ).toJSONString() );
			return;
		}

		List<IServer> servers = ServersHelper.getServers();

		boolean monitor = true;
		// look for the server
		for( IServer server : servers )
		{
			if( server.getId() == id )
			{
				// negate the status of online
				monitor = !server.isOnline();
				server.setOnlineStatus( !server.isOnline() );
				// only update the selected server
				ServersHelper.saveServers( servers, server );
				// show a success message to the user
				setPageString( ResponsePage.successResponse( "Server is now " + (monitor ? "" : "not ") + "being monitored." ).toJSONString() );
				// end the method
				return;
			}
		}
		// could not find the server - but maybe we just deleted it
		setPageString( ResponsePage.errorResponse( "Unable to locate Server." ).toJSONString() );
	}

	@Override
	protected String getPageId()
	{
		return "togglemonitor";
	}

	@Override
	protected String getRequiredUserLevel()
	{
		return "manager";
	}
}
