/* Stand-in for the agent host's plugin-bundle wrapper. It lives in src because it implements the
   product's IBundleWrapper. */
package com.valbevan.fusionreactor.osgi.fwh;

import com.valbevan.fusionreactor.plugin.osgi.IBundleWrapper;

import org.osgi.framework.Bundle;

/**
 * Wraps a plugin bundle; equal to the wrapped Bundle and to wrappers of the same symbolic name.
 */
public class BundleWrapper implements IBundleWrapper {
    private final Bundle bundle;
    private final String location;

    /** The type and class name are accepted as the host's wrapper takes them, and not used. */
    public BundleWrapper(Bundle bundle, int type, String className, String location) {
        this.bundle = bundle;
        this.location = location;
    }

    public String getSymbolicName() {
        return bundle.getSymbolicName();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Bundle) {
            return ((Bundle) o).getBundleId() == bundle.getBundleId();
        }
        return o instanceof BundleWrapper && getSymbolicName().equals(((BundleWrapper) o).getSymbolicName());
    }

    @Override
    public int hashCode() {
        return getSymbolicName().hashCode();
    }

    @Override
    public String toString() {
        return getSymbolicName() + " (" + location + ")";
    }
}
