/*
 * Redirects to the caller's home page. With a newp parameter it first stores a new home URL for
 * the current user, built from newp plus the remaining parameters, unless the frdemo system
 * property is true, in which case it refuses. Without newp it uses the stored URL. If none is
 * stored, it falls back to the instance manager page when enterprise.monitor is on, else to the
 * about page.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.security.IUserManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component( immediate = true,policy = ConfigurationPolicy.IGNORE)
public class Home extends PageContributorImpl {

    /**
     * Keys left out of the stored URL's extra parameters; p and newp are already covered by the
     * ?p= prefix.
     */
    private static final String[] REMOVALS = { "p", "newp", "_", "callback" };

    /**
     * Read once per instance and true only when the frdemo system property equals true, ignoring
     * case.
     */
    private final boolean frdemo = Boolean.getBoolean( "frdemo" );

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IUserManager userManager;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IConfiguration configuration;

    @Override
    protected String getPageId() {
        return "home";
    }

    @Override
    public void doCommand() throws Exception {

        String homePage;
        final boolean containsNewP = parameters.containsKey( "newp" );
        if( frdemo && containsNewP ) {
            this.setPageString( new ResponsePage( "Changing home page is disabled." ).toJSONString() );
            return;
        }

        if( containsNewP ) {
            final String newP = parameters.get( "newp" );

            // For example, newp=metrics with extra a=1 gives ?p=metrics followed by whatever
            // parametersAsString makes of {a=1}.
            final String params = mapAsString( parameters );

            homePage = "?p=" + newP + params;
            // Persisted before the redirect, so a later plain visit uses it.
            userManager.updateUserHomeUrl( currentUser,homePage );
        }
        else {
            homePage = currentUser.getHomeUrl();
        }

        // Can be null only on the stored-URL path, since the newp path always sets a value.
        if( homePage == null ) {
            if( configuration.getBooleanValue( "enterprise.monitor" ) ) {
                homePage = "?p=instanceManager";
            }
            else {
                homePage = "?p=about&initial=true";
            }
        }

        this.setPageString( Link.redirectCommand( homePage ) );
    }

    private String mapAsString( Map parameters ) {
        // Copied so the removals do not alter the shared parameters map.
        final Map paraCopy = new HashMap( parameters );
        for( String removal : REMOVALS ) {
            paraCopy.remove( removal );
        }

        return parametersAsString( paraCopy );
    }

    protected void bindUserManager( final IUserManager userManager ) { this.userManager = userManager; }

    protected void unbindUserManager( final IUserManager userManager ) {
        if( this.userManager == userManager ) {
            this.userManager = null;
        }
    }

    protected void bindConfiguration( final IConfiguration configuration ) { this.configuration = configuration; }

    protected void unbindConfiguration( final IConfiguration configuration ) {
        if( this.configuration == configuration ) {
            this.configuration = null;
        }
    }

}
