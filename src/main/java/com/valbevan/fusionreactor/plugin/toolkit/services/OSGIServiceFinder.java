package com.valbevan.fusionreactor.plugin.toolkit.services;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Looks up an OSGi service by its class through this bundle's context.
 */
public final class OSGIServiceFinder {

	private OSGIServiceFinder() {
	}

	/**
	 * The service, or null when it is not registered or the bundle is not running.
	 */
	public static Object findService( Class<?> clazz ) {
		Bundle bundle = FrameworkUtil.getBundle( OSGIServiceFinder.class );
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		ServiceReference<?> reference = context == null ? null : context.getServiceReference( clazz.getName() );
		return reference == null ? null : context.getService( reference );
	}
}
