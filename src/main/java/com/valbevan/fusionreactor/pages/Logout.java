/*
 * Logs the caller out in two ways: doCommand expires the session cookie and redirects to login,
 * while directCommand hands the request to the default federated identity provider's logout page.
 * Both skip cloud tunnel requests, doCommand by setting nothing and directCommand by returning
 * null.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityManager;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

import java.util.HashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class Logout extends PageContributorImpl {

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IFederatedIdentityManager fim;

    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    @Override
    protected String getPageId() {
        return "logout";
    }

    @Override
    public void doCommand() throws Exception {
        if( isCloudTunnelRequest() ) {
            return;
        }
        //unauth the cookie so they need to relog in
        headers = new HashMap<>();
        // Max-Age=0 tells the browser to drop the cookie at once, and Path=/ makes it match the
        // site-wide cookie.
        headers.put( "Set-Cookie",FusionReactor.getCookieName() + "=UNAUTH;Path=/" + ";Max-Age=0" );
        this.setPageString( Link.redirectCommand( Link.reactorCommand( "login" ) ) );
    }

    @Override
    protected IPageContributor.IResponse directCommand() throws Exception {
        if( isCloudTunnelRequest() ) {
            return null;
        }

        // Always uses the default provider, unlike Login, which can choose one by header or
        // parameter.
        final IPageContributor page = fim.getProvider().getLogoutUI();

        return page.doCommand( parameters,requestHeaders,currentUser,clientAddress,url,method );
    }

    protected void bindFim( final IFederatedIdentityManager fim ) { this.fim = fim; }

    /**
     * Clears the field only if it still holds the manager being removed.
     */
    protected void unbindFim( final IFederatedIdentityManager fim ) {
        if( this.fim == fim ) {
            this.fim = null;
        }
    }

}
