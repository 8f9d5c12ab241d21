/* Stand-in for the agent host's framework-host service API. It lives in src, not stubs/api,
   because it names BundleWrapper, which implements the product's IBundleWrapper. */
package com.valbevan.fusionreactor.osgi.fwh;

import java.util.List;
import java.util.Map;

/**
 * The host framework: platform type, bundle start/stop, inhibited bundles, start level, properties.
 */
public interface IFrameworkHost {
    int getPlatformType();

    /** @param id a bundle id or symbolic name */
    void startBundle(String id);

    /** @param id a bundle id or symbolic name */
    void stopBundle(String id);

    /** @return the bundles the host keeps from starting */
    List<BundleWrapper> getInhibitedBundles();

    int getFrameworkLevel();

    Map<String, String> getFrameworkProperties();
}
