/*
 * Delegates login to a federated identity provider: directCommand chooses a provider and returns
 * the result of that provider's login page, run with this request's parameters, headers, user,
 * client address, URL and method. doCommand is left empty because directCommand produces the
 * response. Cloud tunnel requests get null.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.fim.api.IFederatedIdentityManager;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component( immediate = true,policy = ConfigurationPolicy.IGNORE)
public class Login extends PageContributorImpl {

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IFederatedIdentityManager fim;

    @Override
    protected String getPageId() {
        return "login";
    }

    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    @Override
    protected void doCommand() throws Exception {

    }

    @Override
    public IPageContributor.IResponse directCommand() throws Exception {
        if( isCloudTunnelRequest() ) {
            return null;
        }

        IPageContributor page;

        // The header takes precedence over a provider parameter, so such requests always use the
        // role provider.
        if( requestHeaders.containsKey( "x-fusionreactor-eds-id" ) ) {
            page = fim.getProvider( "role" ).getLoginUI();
        }
        else if( parameters.containsKey( "provider" ) ) {
            // The provider name is taken directly from the request parameter.
            page = fim.getProvider( parameters.get( "provider" ) ).getLoginUI();
        }
        else {
            // With neither the header nor a parameter, the manager's default provider is used.
            page = fim.getProvider().getLoginUI();
        }

        final IPageContributor.IResponse response = page
                .doCommand( parameters,requestHeaders,currentUser,clientAddress,url,method );

        return response;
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
