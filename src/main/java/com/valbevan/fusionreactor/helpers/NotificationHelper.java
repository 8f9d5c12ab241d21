/*
 * Returns the notification manager. On first use it looks the notification service up in the OSGi
 * bundle context, then keeps it in a shared static field on FusionReactorService so later calls
 * skip the lookup.
 */
package com.valbevan.fusionreactor.helpers;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.notifications.INotificationManager;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.service.FusionReactorService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class NotificationHelper {
	
	public static INotificationManager getNotificationManager(){
		if ( FusionReactorService.notificationService == null ) {
			BundleContext context = FusionReactor.bundleContext;
			ServiceReference sRef = context.getServiceReference( INotificationService.class.getName() );
			// When no service is registered this returns null and stores nothing, so the next call
			// tries the lookup again.
			if ( sRef == null )
				return null;
			FusionReactorService.notificationService = (INotificationService) context.getService( sRef );
		}
		return FusionReactorService.notificationService.getManagerInstance();
	}

}
