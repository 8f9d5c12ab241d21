package com.valbevan.fusionreactor.plugin.osgi;

/**
 * The bundle a plugin came from.
 */
public interface IBundleWrapper {

    String getSymbolicName();
}
