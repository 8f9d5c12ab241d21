/*
 * Publishes this bundle's version as the IVersion service. The component starts at once and
 * ignores configuration, and activate formats the version a single time. The static format method
 * is also called directly by the core, so the same text can be produced without the component.
 */
package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.api.IVersion;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;

/**
 * The IVersion service: the version of this bundle.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IVersion.class)
public class ProductVersion implements IVersion {
    private String version;

    protected void activate(ComponentContext context) {
        version = format(context.getBundleContext().getBundle().getVersion());
    }

    /** @return "major.minor.micro", with "-qualifier" when the version has one */
    public static String format(Version v) {
        String s = v.getMajor() + "." + v.getMinor() + "." + v.getMicro();
        // The OSGi qualifier is an empty string when absent, so isEmpty alone decides the suffix;
        // e.g. 2.1.0 with qualifier b3 gives "2.1.0-b3", and 2.1.0 with none gives "2.1.0".
        return v.getQualifier().isEmpty() ? s : s + "-" + v.getQualifier();
    }

    /**
     * Null until activate has run.
     */
    public String getVersion() {
        return version;
    }
}
