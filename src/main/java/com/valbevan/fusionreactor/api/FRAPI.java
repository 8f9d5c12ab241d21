package com.valbevan.fusionreactor.api;

import com.valbevan.fusionreactor.service.FusionReactorService;

import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The Java API for applications in the monitored JVM; FRAPIImpl implements it.
 */
public abstract class FRAPI {

    /**
     * @return a new API instance from the factory that the core service publishes in the launch map
     *         (key "FRAPIImplFactory"), or null while there is none
     */
    public static FRAPI getInstance() {
        Bundle bundle = FrameworkUtil.getBundle(FRAPI.class);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        if (context == null) {
            return null;
        }
        try {
            ServiceReference[] refs = context.getServiceReferences(Map.class.getName(), "(LaunchRegistry=true)");
            if (refs == null) {
                return null;
            }
            Object factory = ((Map) context.getService(refs[0])).get("FRAPIImplFactory");
            return factory instanceof FusionReactorService ? ((FusionReactorService) factory).getFRAPIImpl() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** @return the product version service, or null if it is not registered */
    public abstract IVersion getFRVersion();

    /** Shows a notification in the UI; severity 0 info, 1 warning, 2 error; @return its id */
    public abstract long registerNotification(String title, String text, short severityLevel, String notificationOrigin);

    /** Calls back every intervalMillis with a store for the application's values. */
    public abstract IProbiCallback.ICallbackRegistration registerCallback(IProbiCallback callback, long intervalMillis);
}
