/* Stand-in for the agent host's licence services (IODLicenseService, ILicense, ILicenseAccess) and
   its licence-server meta (IODLServerMeta). There is no licence server, so they always answer
   unlicensed: not licensed, no key, state INACTIVE, Standard platform; no setting, date or class
   changes that. Whiteboard duty: every IFrameworkLicenseCallback service is told the licence
   (old null, new the unlicensed one) when it appears, the one change a callback can see here. */
package com.valbevan.fusionreactor.hoststandin;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.capi.license.LicenseType;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;
import com.valbevan.fusionreactor.plugin.api.IMetaInfo;
import com.valbevan.fusionreactor.plugin.api.IODLServerMeta;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;

import java.util.Collection;
import java.util.Collections;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The host's licence, always unlicensed.
 */
class Unlicensed implements IODLicenseService, ILicense, ILicenseAccess, IODLServerMeta
{
    /** The licence handed to licence callbacks. */
    static final License LICENSE = new License(null, LicenseType.NONE);

    private final ServiceTracker<IFrameworkLicenseCallback, IFrameworkLicenseCallback> callbacks;

    Unlicensed(BundleContext context, final ILog log)
    {
        callbacks = new ServiceTracker<IFrameworkLicenseCallback, IFrameworkLicenseCallback>(context,
                IFrameworkLicenseCallback.class, null)
        {
            @Override
            public IFrameworkLicenseCallback addingService(ServiceReference<IFrameworkLicenseCallback> ref)
            {
                IFrameworkLicenseCallback callback = super.addingService(ref);
                try {
                    callback.licenseChanged(null, LICENSE);
                }
                catch (RuntimeException e) {
                    log.log(e, "Licence callback " + callback.getClass().getName() + " failed");
                }
                return callback;
            }
        };
        callbacks.open();
    }

    void close()
    {
        callbacks.close();
    }

    public boolean isLicensed()
    {
        return false;
    }

    public boolean isCloudLicensed()
    {
        return false;
    }

    public boolean isUltimate()
    {
        return false;
    }

    public IBundlePlatformTypes.EPlatformType getPlatformType()
    {
        return IBundlePlatformTypes.EPlatformType.Standard;
    }

    public IBundlePlatformTypes.EBundleEditions getEdition()
    {
        return IBundlePlatformTypes.EBundleEditions.Standard;
    }

    public IBundlePlatformTypes.EInstanceType getInstanceType()
    {
        return IBundlePlatformTypes.EInstanceType.FR;
    }

    public boolean isCloud()
    {
        return false;
    }

    public boolean isShippingOtelData()
    {
        return false;
    }

    public LicenseState getState()
    {
        return LicenseState.INACTIVE;
    }

    public String getLicenseKey()
    {
        return null;
    }

    public String getLicenseName()
    {
        return "Unlicensed";
    }

    public long getLeaseExpiry()
    {
        return 0;
    }

    public boolean isManualActivation()
    {
        return false;
    }

    public Collection<IMetaInfo> getMeta()
    {
        return Collections.emptyList();
    }
}
