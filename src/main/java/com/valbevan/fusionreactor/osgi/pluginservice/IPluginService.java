package com.valbevan.fusionreactor.osgi.pluginservice;

import com.valbevan.fusionreactor.plugin.IPlugin;

/**
 * Registered by each plugin bundle to hand its plugin to the plugin manager.
 */
public interface IPluginService {

    IPlugin getPlugin();
}
