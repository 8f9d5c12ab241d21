package com.valbevan.fusionreactor.plugin;

/**
 * A product plugin; its capabilities are the plugin.caps interfaces it implements.
 */
public interface IPlugin {

    /**
     * Called once when the plugin manager loads the plugin, before any poll.
     */
    void init(IPluginPlatform platform) throws Exception;
}
