/*
 * Saves settings. It removes two keys from the request parameters, passes the rest to the injected
 * configuration's applyChanges, and answers with a success message or, on any exception, a
 * validation error carrying that exception's message.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class Configure extends PageContributorImpl {

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IConfiguration configuration;

    @Override
    protected String getRequiredUserLevel() {
        return "manager";
    }

    @Override
    protected String getPageId() {
        return "configure";
    }

    @Override
    public void doCommand() throws Exception {
        try {
            // Removing these keys before applyChanges means those settings cannot be changed
            // through this page.
            filterParameters();

            configuration.applyChanges( parameters );

            this.setPageString( ResponsePage.successResponse( "Settings Saved!" ).toJSONString() );
        }
        catch( Exception e ) {
            // Every exception, not only a validation failure, is reported under the same heading.
            this.setPageString( ResponsePage.errorResponse( "Validation Error",e.getMessage() ).toJSONString() );

            return;
        }
    }

    /**
     * Changes the shared parameters map in place; removing a key that was not sent has no effect.
     */
    private void filterParameters() {

        parameters.remove( "archive.downloadable" );
        parameters.remove( "name" );

    }

    protected void bindConfiguration( final IConfiguration configuration ) {
        this.configuration = configuration;
    }

    /**
     * Clears the field only if it still holds the configuration being removed.
     */
    protected void unbindConfiguration( final IConfiguration configuration ) {
        if( this.configuration == configuration ) {
            this.configuration = null;
        }
    }

}
