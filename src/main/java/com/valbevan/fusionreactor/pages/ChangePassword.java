/*
 * Serves the change-password page: a plain request builds a form listing users with old, new and
 * confirm password fields, plus buttons to disable logins. A request carrying submit runs the
 * password update and returns the rebuilt form with the outcome attached. A request carrying
 * disable tries to disable the named login. Every path reads the injected user manager, which the
 * OSGi component runtime sets and clears through the bind and unbind methods. The form carries a
 * client-side script that hides the old-password field for users who are already disabled, because
 * the update skips the old password for them.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.rest.EnterpriseAutoRegister;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.security.PrivilegeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Activated immediately and without configuration; the mandatory user manager reference means the
 * component is only active while one is bound.
 */
@Component( immediate = true , policy = ConfigurationPolicy.IGNORE)
public class ChangePassword extends PageContributorImpl {
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IUserManager userManager;

    @Override
    protected String getRequiredUserLevel() {
        return "manager";
    }

    /**
     * Added to the form only when isEnterpriseEdition() is true; the link points at the servers
     * command page.
     */
    private final static String ENTERPRISE_DESCRIPTION = "<b>NOTE:</b> If this server is being monitored by an Enterprise Dashboard using the <a href=\'"
            + Link.reactorCommand( "servers" ) + "\'>Manage Servers</a> page, then you must also change its password there.  "
            + "If this server is being monitored by an Enterprise Dashboard using the <b>Ephemeral Data Service</b>, it will be "
            + "automatically updated.";
    /**
     * Appended once at the end of the Disable Users section, whichever buttons that section holds.
     */
    private final static String RE_ENABLE_DESCRIPTION = "You can re-enable a login at any time by setting a new password above.";
    private final static String USER_NAME_INFO = "Select which user password you wish to change.";
    private final static String OLD_PASSWORD_INFO = "Enter the old password.";
    private final static String NEW_PASSWORD_INFO = "Enter the new password.";
    private final static String CONFIRM_PASSWORD_INFO = "Confirm the new password.";
    private final static String DISABLE_OBSERVER_INFO = "Click this button to disable the observer account.";
    private final static String DISABLE_MANAGER_INFO = "Click this button to disable the manager account.";


    @Override
    protected String getPageId() {
        return "changePassword";
    }

    @Override
    public void doCommand() throws Exception {
        // Read before the branches and null when no disable parameter was sent.
        final String disable = parameters.get( "disable" );

        // Submit takes precedence over disable when both are present.
        if( parameters.containsKey( "submit" ) ) {
            this.setPageString( doSubmit() );

            return;
        }

        // doDisableUser sets an error or success page string, which is the answer.
        if( disable != null ) {
            doDisableUser( disable );
            return;
        }

        // With no action parameter the form is simply rendered.
        this.setPageString( buildPage().toJSONString() );
    }

    /**
     * Copies only the four form fields into a fresh map for upDateConfiguration, so a field that
     * was not sent becomes a null value. Building the page after the update means the user list,
     * the disable buttons and the script's disabled list reflect the new state.
     */
    private String doSubmit() {
        Map params = new HashMap();
        params.put( "username",parameters.get( "username" ) );
        params.put( "old_password",parameters.get( "old_password" ) );
        params.put( "password",parameters.get( "password" ) );
        params.put( "ignore_password",parameters.get( "ignore_password" ) );

        ResponsePage rp = upDateConfiguration( params );

        PageBuilder pb = buildPage();
        pb.setResponse( rp );

        return pb.toJSONString();
    }

    /**
     * The checks run in order, and the first one that matches returns an error without touching
     * any password: an empty Administrator password, then an empty password for the user whose
     * name matches the caller's own role, then a non-Administrator changing Administrator, then a
     * mismatched confirmation. Only when all of them pass is updateUserPassword called. Privilege
     * and validation exceptions become error responses carrying their message, and any other
     * exception propagates to the caller.
     */
    public ResponsePage upDateConfiguration( Map params ) {

        // Stays empty for a disabled user, so giving one a new password needs no old password; for
        // an enabled user it takes whatever old_password holds.
        String oldPass = "";
        final String username = (String) params.get( "username" );
        if( !userManager.getUser( username ).isDisabled() ) {
            oldPass = (String) params.get( "old_password" );
        }

        final String pass = (String) params.get( "password" );
        final String confirmPass = (String) params.get( "ignore_password" );

        // An empty new password disables a login, so it is refused for Administrator no matter who
        // asks.
        if( username.equalsIgnoreCase( "Administrator" ) && pass.equals( "" ) ) {
            return ResponsePage
                    .errorResponse( "Invalid Administrator Password", "The Administrator Password can't be set to nothing" );
        }
        else if( username.equalsIgnoreCase( currentUser.getRole().toString() ) && pass.equals( "" ) ) {
            // Matches when the target's name equals the caller's role name, ignoring case; for
            // example, a caller with the Manager role targeting manager with an empty password.
            return ResponsePage.errorResponse( "Invalid Password", "You cannot disable your own login (Empty Password)." );
        }
        else if( username.equalsIgnoreCase( "Administrator" ) && !currentUser.getRole().equals( Role.Administrator ) ) {
            // Case-insensitive, so administrator is guarded too; empty passwords were already
            // caught above, so this branch covers non-empty changes.
            return ResponsePage.errorResponse( "Invalid Password", "Only Administrators may change the Administrator password." );
        }
        else if( !pass.equals( confirmPass ) ) {
            // Compared case-sensitively.
            return ResponsePage.errorResponse( "Passwords do not match", "Both new passwords must be the same." );
        }
        else {
            // Local copy taken for the rest of the call, so an unbind that nulls the field
            // meanwhile does not affect this reference.
            final IUserManager userManager = this.userManager;
            try {
                userManager.updateUserPassword( username, oldPass, pass );
                //if we have changed the admin password on an enterprise tracked instance then reregister
                if( username.equalsIgnoreCase( "Administrator" ) && FusionReactor.isEnterpriseEdition() ) {
                    runRegisterTracker();
                }
            }
            catch( final com.valbevan.fusionreactor.security.PrivilegeException pe ) {
                return ResponsePage.errorResponse( pe.getMessage() );
            }
            catch( final com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException cie ) {
                return ResponsePage.errorResponse( cie.getMessage() );
            }

        }
        // Reached only when no guard fired and the update threw nothing.
        return ResponsePage.successResponse( "Password changed." );
    }

    /**
     * Does nothing unless the frregisterwith system property is set. Otherwise it starts a daemon
     * thread running EnterpriseAutoRegister with the current user manager, so the request returns
     * at once and the thread does not keep the JVM alive.
     */
    private void runRegisterTracker() {
        if( System.getProperty( "frregisterwith" ) != null ) {
            final Thread registerUpdate = new Thread( new EnterpriseAutoRegister( userManager, true ),
                    "Enterprise Register Update Thread" );
            registerUpdate.setDaemon( true );
            registerUpdate.start();
        }
    }

    /**
     * Registers the script first, then the password section, then an optional Disable Users
     * section. The fsb variable is reused: it is nulled after the password section, so the disable
     * section is created by whichever button is added first, and the re-enable note is added only
     * if that section exists.
     */
    private PageBuilder buildPage() {
        PageBuilder pageBuilder = new PageBuilder( "password","Change Password" );

        buildJavaScript( pageBuilder );

        FormSectionBuilder fsb = pageBuilder.addFormSection( "user_passwords","Change User Passwords" );

        fsb.setShowHeader( false );
        // Posts to this page with submit=true, which doCommand routes to doSubmit.
        fsb.setSubmitButton( "Save Password",Link.reactorCommand( getPageId(),"&submit=true" ),
                FormSectionBuilder.Position.Bottom,"submitFormStatic" );

        Map<String, String> userList = new HashMap<>();
        // Fills userList in place and returns the name to preselect.
        String first = buildUserList( userList );
        SelectField field = fsb
                .addDropDownSelector( "username","User",USER_NAME_INFO,userList,first );
        // Changing the selection calls the toggleOldPassword function built in buildJavaScript.
        field.setEventFunction( "toggleOldPassword",new String[0] );
        PasswordField old_password = fsb
                .addPasswordTextField( "old_password","Old password",OLD_PASSWORD_INFO );
        // Each password field starts empty, so no value is prefilled.
        old_password.setValue( "" );
        PasswordField password = fsb.addPasswordTextField( "password","New password",NEW_PASSWORD_INFO );
        password.setValue( "" );
        PasswordField ignore_password = fsb
                .addPasswordTextField( "ignore_password","Confirm new password",CONFIRM_PASSWORD_INFO );
        ignore_password.setValue( "" );

        if( FusionReactor.isEnterpriseEdition() ) {
            fsb.addDescriptionField( ENTERPRISE_DESCRIPTION );
        }

        // Nulled so the checks below can tell whether the Disable Users section exists yet.
        fsb = null;

        if( currentUser.getRole().equals( Role.Administrator ) ) {
            // The button is added only while Manager is still enabled, and only for
            // Administrators.
            boolean managerDisabled = userManager.getUser( "Manager" ).isDisabled();
            if( !managerDisabled ) {
                fsb = pageBuilder.addFormSection( "disable","Disable Users" );
                fsb.addButtonField( "disable_manager","Disable Manager",DISABLE_MANAGER_INFO,"disableManager" );
            }
        }

        // Unlike the Manager button, the Observer button needs no role check; it appears whenever
        // Observer is enabled.
        boolean observerDisabled = userManager.getUser( "Observer" ).isDisabled();

        if( !observerDisabled ) {
            // Creates the section only if the Manager branch did not already create it.
            if( fsb == null ) {
                fsb = pageBuilder.addFormSection( "disable","Disable Users" );
            }

            fsb.addButtonField( "disable_observer","Disable Observer",DISABLE_OBSERVER_INFO,"disableObserver" );
        }

        // Non-null only if at least one disable button was added; for example, when Manager and
        // Observer are both disabled, neither the section nor the note appears.
        if( fsb != null ) {
            fsb.addDescriptionField( RE_ENABLE_DESCRIPTION );
        }

        return pageBuilder;
    }

    /**
     * Puts each visible username into the map as both key and value, leaving Administrator out
     * unless the caller has the Administrator role. The stored name is what getUser returns, not
     * the raw entry from getAllUsernames. The return value picks the default: Administrator if it
     * is listed, else Manager if it is listed, else Observer.
     */
    private String buildUserList( Map<String, String> userList ) {
        final String[] users = userManager.getAllUsernames();

        for( String username : users ) {
            // The comparison with the Administrator role's name is case-sensitive.
            if( !username.equals( Role.Administrator.toString() ) || currentUser.getRole().equals( Role.Administrator ) ) {
                String user = userManager.getUser( username ).getUserName();
                userList.put( user,user );
            }
        }

        // Default to the highest-ranked user present in the list
        if( userList.get( "Administrator" ) == null ) {
            if( userList.get( "Manager" ) == null ) {
                return "Observer";
            }

            return "Manager";
        }

        return "Administrator";
    }

    /**
     * Administrator can never be disabled. An Administrator caller may disable any other name. An
     * InstanceAdministrator caller may disable any other name except manager. An Observer caller
     * is refused. When disableUser fails it has already set the error page, so only the success
     * page is set here.
     */
    private void doDisableUser( String disable ) {
        if( disable.equalsIgnoreCase( Role.Administrator.toString() ) ) {
            this.setPageString( ResponsePage
                    .errorResponse( "Invalid Administrator Password", "The Administrator login cannot be disabled." )
                    .toJSONString() );
        }
        else if( currentUser.getRole().equals( Role.Administrator ) ) {
            if( disableUser( disable ) ) {
                this.setPageString( ResponsePage.successResponse( disable + " is now disabled" ).toJSONString() );
            }
        }
        else if( currentUser.getRole().equals( Role.InstanceAdministrator ) ) {
            // Case-insensitive, so Manager is covered as well.
            if( disable.equalsIgnoreCase( "manager" ) ) {
                this.setPageString( ResponsePage.errorResponse( "Cannot disable own account" ).toJSONString() );
            }
            else if( disableUser( disable ) ) {
                this.setPageString( ResponsePage.successResponse( disable + " is now disabled" ).toJSONString() );
            }
        }
        else if( currentUser.getRole().equals( Role.Observer ) ) {
            this.setPageString( ResponsePage.errorResponse( "Insufficient Privileges" ).toJSONString() );
        }

        return;
    }

    /**
     * Returns true once the user manager has disabled the login. On a validation or privilege
     * exception it sets the error page itself and returns false.
     */
    private boolean disableUser( String disable ) {

        try {
            userManager.disableUser( disable );
        }
        catch( final ConfigurationInvalidException cie ) {
            this.setPageString( ResponsePage.errorResponse( cie.getMessage() ).toJSONString() );
            return false;
        }
        catch( final PrivilegeException pe ) {
            this.setPageString( ResponsePage.errorResponse( pe.getMessage() ).toJSONString() );
            return false;
        }

        return true;
    }

    /**
     * Collects the disabled usernames on the server and serialises them as a JSON array into the
     * script, so the list is fixed at the moment the page is built.
     */
    public void buildJavaScript( PageBuilder builder ) {

        final String[] allUsernames = userManager.getAllUsernames();
        List<String> disabledUsers = new ArrayList<>();

        for( String userName : allUsernames ) {
            if( userManager.getUser( userName ).isDisabled() ) {
                disabledUsers.add( userName );
            }
        }

        // toggleOldPassword first shows the old-password row, found two parents above the input,
        // then hides it if the selected name exactly equals a disabled username. For example, with
        // disabled = ["Observer"], choosing Observer hides the row and choosing Manager shows it.
        String js = "func://" +
                "function toggleOldPassword(elem, params, cmd, event){ " +
                "  \"use strict\";  " +
                "  var selected = $(elem).val();  " +
                "  var disabled = " + SerializeJson.serialize( disabledUsers ).toString() + ";  " +
                "  var oldPass = document.getElementById(\'old_password\').parentNode.parentNode;  " +
                "  oldPass.style.display = \'block\';  " +
                "  for(var i=0;i<disabled.length;i++)  " +
                "  {  " +
                "      var dis = disabled[i];  " +
                "      if(selected === dis)  " +
                "      {   " +
                "         oldPass.style.display = \'none\';   " +
                "         return;  " +
                "      }  " +
                "  }" +
                "};";

        builder.addJsSource( js );
    }

    /**
     * Called by the component runtime to inject the user manager.
     */
    protected void bindUserManager( final IUserManager userManager ) {
        this.userManager = userManager;
    }

    /**
     * Clears the field only if it still holds the service being removed, so a late unbind does not
     * wipe a newer binding.
     */
    protected void unbindUserManager( final IUserManager userManager ) {
        if( this.userManager == userManager ) {
            this.userManager = null;
        }
    }
}
