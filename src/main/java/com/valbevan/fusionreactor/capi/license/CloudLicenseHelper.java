package com.valbevan.fusionreactor.capi.license;

import com.valbevan.fusionreactor.toolkit.Base64Coder;

/**
 * Builds the Cloud UI websocket Authorization header from the client id and licence key.
 */
public class CloudLicenseHelper {
    private volatile String licenseKey;
    private volatile String sessionId;
    private volatile String clientId;

    public CloudLicenseHelper(ILicense license, ISessionProvider sessionProvider) {
        licenseKey = license.getLicenseKey();
        sessionId = sessionProvider.getSessionId();
        clientId = sessionProvider.getClientId();
    }

    /** @return {@code Basic base64(clientId:licenseKey)}, absent parts as "". */
    public String getAuthHeader() {
        String credentials = (clientId == null ? "" : clientId) + ":" + (licenseKey == null ? "" : licenseKey);
        return "Basic " + Base64Coder.encodeString(credentials);
    }

    /** @return true if the client id changed. */
    public boolean updateClientId(String newClientId) {
        boolean changed = newClientId == null ? clientId != null : !newClientId.equals(clientId);
        clientId = newClientId;
        return changed;
    }

    public void updateLicenseKey(String newLicenseKey) {
        licenseKey = newLicenseKey;
    }

    public void updateSessionId(String newSessionId) {
        sessionId = newSessionId;
    }
}
