/* Stand-in for the agent host's server discovery API (the host stand-in registers one). */
package com.valbevan.fusionreactor.server.discovery.api;

/**
 * The application server the host detected.
 */
public interface IServerLookup
{
    /** A detected server. */
    interface IDetectedServer
    {
        Server getServer();
    }

    IDetectedServer getServer();
}
