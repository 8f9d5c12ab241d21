/* Stand-in for the agent host's server discovery (IServerLookup): the launcher is no application
   server, so the detected server is UNKNOWN. */
package com.valbevan.fusionreactor.hoststandin;

import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;

/**
 * Reports no known application server.
 */
class ServerLookup implements IServerLookup
{
    private static final IDetectedServer UNKNOWN = new IDetectedServer()
    {
        public Server getServer()
        {
            return Server.UNKNOWN;
        }
    };

    public IDetectedServer getServer()
    {
        return UNKNOWN;
    }
}
