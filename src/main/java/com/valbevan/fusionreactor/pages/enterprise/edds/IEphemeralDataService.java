package com.valbevan.fusionreactor.pages.enterprise.edds;

import com.valbevan.fusionreactor.http.HttpServletRequestProxy;
import com.valbevan.fusionreactor.http.Response;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Group;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Server;

import java.util.List;
import java.util.Map;

/**
 * Contract for the component that tracks ephemeral remote instances connected by tunnel, merges
 * them into the dashboard's server and group lists, and forwards client requests to them.
 */
public interface IEphemeralDataService
{
    /**
     * Default for the maximum transfer size. The handler reports its configured limit in MB.
     */
    static final int MAXIMUM_TRANSFER_SIZE_DEFAULT = 20;

    public boolean isStarted();

    /**
     * Live map of the connected instance handlers. Callers see the component's own entries, not a
     * snapshot.
     */
    public Map<String, RemoteInstanceInboundHandler> getHandlers();

    /**
     * Given a list of servers, attempt to replace the unique identifiers
     * in the server objects with corresponding unique identifiers from
     * connected ephemeral instances.  This way, we retain the uniqueness
     * of the servers list so that group information, etc, is not lost.
     */
    public void augmentServers(final List<Server> servers);

    /**
     * Given a list of groups, attempt to replace the servers in dynamic
     * memberships with reconciled instances which include groups information
     * obtained from FRAD.
     */
    public void augmentGroups(final List<Group> groups);

    /**
     * Tunnel a given client request
     *
     * @param tunnelId The unique identifier of the tunnel/remote instance to contact
     * @param request  The original request
     * @param url      The modified url, with the tunnel ID removed.
     * @return A response from the tunnel
     */
    public Response tunnelRequest(String tunnelId, HttpServletRequestProxy request, String url);

    /**
     * Descrambles a hashcode for the ephemeral instance handler and returns a tunnel
     * id if it finds a hashcode that matches.
     *
     * @param hash The hashcode to descramble
     */
    public String hashToTunnelId(Integer hash);

    /**
     * Given a tunnel ID, find the corresponding handler and obtain the remote instance's password.
     *
     * @param fruid Tunnel ID
     * @return The password for the corresponding remote instance, if found.
     */
    public String getHandlerPassword(String fruid);

    /**
     * An endpoint that can be queried for additional diagnostic information.
     */
    public String dbgGetEndpoint();

    /**
     * Diagnostic counterpart to dbgGetEndpoint.
     */
    public String dbgGetConnectionStats();

    /**
     * Polls the configuration values parsed from system properties.
     */
    public Map<String, String> dbgPollSystemState();

    /**
     * Returns the temporary dynamic groups, where each group ID is the
     * hashcode of the associated remote instance's handler, not the tunnel
     * id.
     */
    public Map<String, Group> dbgGetDynamicGroups();

}
