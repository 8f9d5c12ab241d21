package com.valbevan.fusionreactor.plugin;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;

/**
 * What a plugin gets from the product at init.
 */
public interface IPluginPlatform {

    IFusionLoggerService getLogger();
}
