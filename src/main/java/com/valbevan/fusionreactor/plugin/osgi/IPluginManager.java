package com.valbevan.fusionreactor.plugin.osgi;

import com.valbevan.fusionreactor.plugin.IPlugin;

/**
 * The registry of loaded plugins.
 */
public interface IPluginManager {

    IPluginContainer[] allPlugins();

    /**
     * @return the plugin of the bundle, or null
     */
    IPlugin findByBundleSymbolicName(String bundle);

    /**
     * @param id the bundle symbolic name
     * @return the container, or null
     */
    IPluginContainer findById(String id);

    /**
     * @return the container of the first plugin of that class, or null
     */
    IPluginContainer findByClassName(String className);
}
