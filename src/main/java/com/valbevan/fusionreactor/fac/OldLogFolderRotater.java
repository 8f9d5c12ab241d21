/*
 * Background task that returns at once if the system property frnorotateonstartup is set to any
 * value. Otherwise it checks every five seconds until the plugin manager service exists and
 * reports the fr-logrotator-plugin bundle, then runs FusionReactor.cleanOldLogFolders once.
 */
package com.valbevan.fusionreactor.fac;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.plugin.osgi.IPluginManager;
import com.valbevan.fusionreactor.service.FusionReactorService;

/**
 * Clears out old log sub-folders in the background.
 *
 */
public class OldLogFolderRotater implements Runnable
{
	/**
	 * Run loop
	 */
	public void run()
	{
        if (System.getProperty("frnorotateonstartup")!=null)return;
		//wait until the log rotator plugin is available
		IPluginManager manager = (IPluginManager) OsgiServiceFinder.find(IPluginManager.class);
		while (manager==null||manager.findByBundleSymbolicName("fr-logrotator-plugin")==null)
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				// An interrupt is only logged and the wait goes on, so the loop ends only when the
				// plugin is found.
				FusionReactorService.log(e);
				
			}
			manager = (IPluginManager) OsgiServiceFinder.find(IPluginManager.class);
		}
		
		try
		{
			FusionReactor.cleanOldLogFolders();
		}
		catch (Exception e)
		{
			// A failed cleanup is logged, and the task then ends without retrying.
			FusionReactorService.log(e);
		}
	}
}
