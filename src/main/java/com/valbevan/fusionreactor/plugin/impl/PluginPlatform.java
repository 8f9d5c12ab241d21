package com.valbevan.fusionreactor.plugin.impl;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;

/**
 * The platform one plugin gets: the product's logger.
 */
public class PluginPlatform implements IPluginPlatform {
    private final IFusionLoggerService logger;

    /**
     * @param container the plugin's container (not kept)
     */
    public PluginPlatform(IPluginContainer container, IFusionLoggerService logger) {
        this.logger = logger;
    }

    public IFusionLoggerService getLogger() {
        return logger;
    }
}
