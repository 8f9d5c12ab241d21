package com.valbevan.fusionreactor.capi;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;

/**
 * FRAPI's form of a refused configuration value.
 */
@SuppressWarnings("serial")
public class ConfigurationInvalidExceptionSurrogate extends Exception {

    public ConfigurationInvalidExceptionSurrogate(ConfigurationInvalidException cause) {
        super(cause.getMessage(), cause);
    }
}
