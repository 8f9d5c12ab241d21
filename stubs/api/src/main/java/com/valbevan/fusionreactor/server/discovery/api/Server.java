/* Stand-in for the agent host's application-server kinds. */
package com.valbevan.fusionreactor.server.discovery.api;

/**
 * Kind of application server the host detected.
 */
public enum Server
{
    UNKNOWN, LUCEE
}
