/* Stand-in for the agent host's federated identity API. It lives in src, not stubs/api, because
   its providers give the product's IPageContributor pages. */
package com.valbevan.fusionreactor.fim.api;

import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

/**
 * The host's identity providers, each with a login and a logout page (a host service).
 */
public interface IFederatedIdentityManager {
    /** An identity provider. */
    interface IIdentityProvider {
        String getName();

        IPageContributor getLoginUI();

        IPageContributor getLogoutUI();
    }

    /** @return the default provider */
    IIdentityProvider getProvider();

    /** @return the named provider, or null if there is none of that name */
    IIdentityProvider getProvider(String name);
}
