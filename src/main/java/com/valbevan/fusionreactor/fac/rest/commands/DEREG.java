/*
 * Deregisters a remote server, found by the "fruid" parameter, from this dashboard's server list.
 * It holds the lock that ENT also uses. Mode "stop" marks the server offline and rewrites its
 * stored configuration entry. Mode "remove" drops it from the server list and from every group,
 * then saves the list. Any other mode changes nothing yet still reports success. Replies are JSON
 * objects with "text" and "error" fields.
 */
package com.valbevan.fusionreactor.fac.rest.commands;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.rest.RestCommand;
import com.valbevan.fusionreactor.fac.rest.RestException;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.pages.enterprise.helper.GroupsHelper;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DEREG extends RestCommand {

    @Override
    public byte[] process(Map headersIn, String[] pathComponents, Map params, String method) throws RestException {

        try {
            // The static lock in ENT is shared so registration and deregistration of servers never
            // interleave; the finally block releases it on every return path.
            ENT.enterpriseDataLock.lock();
            String fruid = (String) params.get("fruid");
            String mode = (String) params.get("mode");
            IServer server = ServersHelper.getServerForFruid(fruid);

            FusionReactor.log("Received deregister request");
            FusionReactor.debug("Deregister for : " + fruid);
            FusionReactor.debug("Deregister for : " + mode);

            // An unknown fruid is reported as an error in the JSON body while the HTTP status
            // stays 200.
            if (server == null) {
                FusionReactor.log("Cannot locate server for fruid: " + fruid);
                return jsonReturn("ERROR: Server not found on remote.", true);
            }

            // Mode matching ignores case; a mode other than stop or remove falls through to the
            // success reply with no change made.
            if (mode.equalsIgnoreCase("stop")) {
                FusionReactor.log("Stopping server: " + server.getName());
                server.setOnlineStatus(false);
                try {
                    // Overwrites the server's own entry, keyed "remoting.server." plus its count,
                    // with its serialized state including the offline flag.
                    FusionReactor.configuration.setValue("remoting.server." + server.getCount(), server.saveString());
                } catch (ConfigurationInvalidException cie) {
                    return jsonReturn("ERROR: DeRegistering failed " + cie.getMessage(), true);
                }
            } else if (mode.equalsIgnoreCase("remove")) {
                FusionReactor.log("Removing server : " + server.getName());
                // Works on a freshly read list and removes every entry with the matching fruid,
                // not just the first.
                List<IServer> freshList = ServersHelper.getServers();
                Iterator<IServer> iterator = freshList.iterator();
                while (iterator.hasNext()) {
                    IServer iServer = iterator.next();
                    if (iServer.getFruid().equals(server.getFruid())) {
                        iterator.remove();
                    }
                }

                try {
                    // Group membership is removed before the list is saved; if this fails the
                    // server list is left unsaved and unchanged.
                    GroupsHelper.deleteServerFromGroups(server.getId());
                } catch (ConfigurationInvalidException cie) {
                    return jsonReturn("ERROR: DeRegistering failed: Could not remove server from existing groups " + cie.getMessage(), true);
                }

                ResponsePage responsePage = ServersHelper.saveServers(freshList);
                if (!responsePage.isSuccess()) {
                    return jsonReturn("ERROR: DeRegistering failed " + responsePage.getMessage(), true);
                }
            }
            return jsonReturn("SUCCESS: DeRegistered " + fruid + " on the EnterpriseDashboard", false);
        } finally {
            ENT.enterpriseDataLock.unlock();
        }
    }

    /**
     * Builds {"text": message, "error": flag} as UTF-8 bytes, falling back to the platform charset
     * only if UTF-8 is unavailable.
     */
    private static byte[] jsonReturn(String message, boolean error) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("text", message);
        map.put("error", error);
        String json = SerializeJson.serialize(map).toString();
        try {
            return json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return json.getBytes();
        }
    }

}
