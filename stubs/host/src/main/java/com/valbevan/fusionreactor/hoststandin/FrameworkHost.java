/* Stand-in for the agent host's framework host (IFrameworkHost), answered from the running
   framework. The launcher keeps no bundle from starting, so nothing is inhibited. */
package com.valbevan.fusionreactor.hoststandin;

import com.valbevan.fusionreactor.osgi.fwh.BundleWrapper;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkHost;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.startlevel.FrameworkStartLevel;

/**
 * The framework as the host sees it.
 */
class FrameworkHost implements IFrameworkHost
{
    /** Framework properties reported by getFrameworkProperties. */
    private static final String[] PROPERTIES = { "org.osgi.framework.version", "org.osgi.framework.vendor",
            "org.osgi.framework.os.name", "org.osgi.framework.processor", "org.osgi.service.http.port",
            "org.apache.felix.http.host", "fr.home" };

    private final BundleContext context;

    FrameworkHost(BundleContext context)
    {
        this.context = context;
    }

    /** The platform of the unlicensed host: Standard. */
    public int getPlatformType()
    {
        return IBundlePlatformTypes.EPlatformType.Standard.ordinal();
    }

    public void startBundle(String id)
    {
        try {
            find(id).start();
        }
        catch (BundleException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stopBundle(String id)
    {
        try {
            find(id).stop();
        }
        catch (BundleException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<BundleWrapper> getInhibitedBundles()
    {
        return new ArrayList<BundleWrapper>();
    }

    public int getFrameworkLevel()
    {
        return context.getBundle(0).adapt(FrameworkStartLevel.class).getStartLevel();
    }

    public Map<String, String> getFrameworkProperties()
    {
        Map<String, String> map = new HashMap<String, String>();
        for (String name : PROPERTIES) {
            String value = context.getProperty(name);
            if (value != null) {
                map.put(name, value);
            }
        }
        return map;
    }

    /** @param id a bundle id or symbolic name */
    private Bundle find(String id)
    {
        for (Bundle b : context.getBundles()) {
            if (id.equals(String.valueOf(b.getBundleId())) || id.equals(b.getSymbolicName())) {
                return b;
            }
        }
        throw new IllegalArgumentException("No bundle " + id);
    }
}
