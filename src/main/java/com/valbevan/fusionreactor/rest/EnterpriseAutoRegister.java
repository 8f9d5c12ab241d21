/*
 * Registers this instance with a remote dashboard: the instance name, URL and id come from
 * configuration, the Administrator password hash from the user manager, and the target URL and
 * groups from system properties. These are posted to the target's "/frest.cfm/ENT" endpoint in up
 * to three attempts ten seconds apart, each retried once with credentials taken from the URL if
 * the server answers 401. A malformed target URL raises a notification when a notification service
 * was found.
 */
package com.valbevan.fusionreactor.rest;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.toolkit.http.HTTPFetcher;
import com.valbevan.fusionreactor.plugin.toolkit.http.exceptions.AuthSchemeNotFoundException;
import com.valbevan.fusionreactor.security.IUserManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class EnterpriseAutoRegister implements Runnable {

    private IUserManager userManager;
    private boolean overwrite;
    private INotificationService notificationService;

    public EnterpriseAutoRegister(IUserManager userManager) {
        this(userManager, false);
    }

    public EnterpriseAutoRegister(IUserManager userManager, boolean overwrite) {
        this.userManager = userManager;
        this.overwrite = overwrite;
        // Looked up once at construction; it may be null, which doNotification checks.
        notificationService = (INotificationService) OsgiServiceFinder.find(INotificationService.class);
    }

    public void run() {
        // Renames whatever thread runs this task.
        Thread.currentThread().setName("FusionReactor: Auto Register Thread");

        String instanceName = FusionReactor.configuration.getStringValue("name");
        IUser user = userManager.getUser("Administrator");
        String passwordHash = user.getPasswordHash();
        String instanceURL = FusionReactor.configuration.getStringValue("instance.enterprise.url");
        // run expects this property to be set, because it is used without a null check below.
        String urlStr = System.getProperty("frregisterwith");
        String groups = System.getProperty("frregistergroup");
        String fruid = FusionReactor.configuration.getStringValue("fruid");
        urlStr = urlStr.replace("\\", "/");
        if (urlStr.endsWith("/")) {
            urlStr = urlStr.substring(0, urlStr.length() - 1);
        }
        urlStr = urlStr + "/frest.cfm/ENT";
        URL url = null;

        try {
            url = new URL(urlStr);
        } catch (MalformedURLException mue) {
            doNotification("The URL provided is in valid: " + System.getProperty("frregisterwith"));
            return;
        }

        // The credentials come from the URL's user-info part and are used only after a 401
        // response.
        String restPassword = URLUtils.getPassword(url);
        String restUserName = URLUtils.getUsername(url);

        FusionReactor.debug("Attempting AutoRegister with: " + URLUtils.getUrlForDisplay(url));
        FusionReactor.debug("Attempting AutoRegister for: " + instanceName);
        FusionReactor.debug("Attempting AutoRegister for: " + instanceURL);
        FusionReactor.debug("Attempting AutoRegister for: " + fruid);
        // Attempts 0 and 1 are followed by a pause; attempt 2 is the last.
        for (int i = 0; i < 3; ++i) {
            try {
                // A new fetcher each attempt, so post parameters and authentication do not carry
                // over.
                HTTPFetcher fetcher = new HTTPFetcher(url);
                this.updateProxySettings(fetcher);
                if (this.overwrite) {
                    fetcher.setPostParameter("_over", "true");
                }

                fetcher.setPostParameter("name", instanceName);
                fetcher.setPostParameter("url", instanceURL);
                fetcher.setPostParameter("hash", passwordHash);
                fetcher.setPostParameter("fruid", fruid);
                fetcher.setPostParameter("groups", groups);
                String content = fetcher.fetchData();
                int statusCode = fetcher.getStatusCode();
                // Only one authenticated retry per attempt; a second 401 counts as a failed
                // attempt.
                if (statusCode == 401) {
                    fetcher.addAuthentication(restUserName, restPassword);
                    content = fetcher.fetchData();
                    statusCode = fetcher.getStatusCode();
                }

                // Success needs status 200 and a JSON map whose "error" is false; any other
                // status, a null response or a missing key falls through to the retry logic.
                if (statusCode == 200) {
                    Map response = (Map) SerializeJson.deSerializeJson(content);
                    if (response == null || response.get("error") == null) {
                        FusionReactor.log("Register failed, Remote server might not yet be ready. URL: " + URLUtils.getUrlForDisplay(url));
                    } else {
                        // The value is cast to Boolean, so any other JSON type throws out of run.
                        boolean error = ((Boolean) response.get("error")).booleanValue();
                        if (error) {
                            FusionReactor.log("Register failed, Remote server might not yet be ready. URL: " + URLUtils.getUrlForDisplay(url));
                        } else {
                            FusionReactor.log("Registered with Enterprise Dashboard at " + URLUtils.getUrlForDisplay(url));
                            return;
                        }
                    }
                }

                // After the third failure the failure is logged and the loop ends; only
                // InterruptedException is caught, so other errors end the task.
                if (i == 2) {
                    FusionReactor.log("Could not register with Enterprise Dashboard at " + URLUtils.getUrlForDisplay(url));
                } else {
                    Thread.sleep(10000L);
                }
            } catch (InterruptedException e) {
                // Interrupted (e.g. at shutdown): stop retrying.
                Thread.currentThread().interrupt();
                return;
            }
        }

    }

    private void doNotification(String message) {
        if (notificationService == null) {
            return;
        }
        // The fixed source id groups every auto-register error under one source.
        notificationService.registerNotification(new DefaultNotification("Auto Register Error", message, new INotificationSource() {
            public String getID() {
                return "autoReg";
            }

            public String getName() {
                return "ED Auto Register";
            }
        }));
    }

    private void updateProxySettings(HTTPFetcher fetcher) {
        // Both flags must be true; otherwise the fetcher keeps its default connection settings.
        if ((FusionReactor.configuration.getBooleanValue("fr.http.proxy.enabled"))
                && (FusionReactor.configuration.getBooleanValue("fr.http.proxy.enabled.ed"))) {
            try {
                // The proxy password is read with getEncodedValue, unlike the plain string
                // settings.
                fetcher.configureProxy(FusionReactor.configuration.getStringValue("fr.http.proxyHost"),
                        FusionReactor.configuration.getStringValue("fr.http.proxyPort"),
                        FusionReactor.configuration.getStringValue("fr.http.proxyUser"),
                        FusionReactor.configuration.getEncodedValue("fr.http.proxyPassword"),
                        FusionReactor.configuration.getStringValue("fr.http.proxyAuthType"),
                        FusionReactor.configuration.getStringValue("fr.http.proxyWorkstation"),
                        FusionReactor.configuration.getStringValue("fr.http.proxyDomain"));
            } catch (AuthSchemeNotFoundException e) {
                // The error is only logged, and the fetch still goes ahead.
                FusionReactor.log("Auth Scheme could not be identifed successfully from configuration", e);
            }

            return;
        }
    }
}
