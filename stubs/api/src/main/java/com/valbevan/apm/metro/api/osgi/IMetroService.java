/* Stand-in for the agent host's metric engine service (Metro); Metro implements it. */
package com.valbevan.apm.metro.api.osgi;

import com.valbevan.apm.metro.api.IMetro;

/**
 * The OSGi service that gives the metric engine.
 */
public interface IMetroService {
    IMetro service();
}
