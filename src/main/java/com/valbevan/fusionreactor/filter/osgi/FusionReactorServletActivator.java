/*
 * Declarative services component that registers the FusionReactor servlets from the configured
 * "j2ee.path". On activation it registers two servlet services, then registers itself as an
 * EventHandler for J2eePathEvent's topic. Each such event unregisters both servlets and registers
 * them again, so their aliases follow the new path. The configuration is held in a static field so
 * that the static isFusionReactorRequest, called by the forwarding servlet, can read "j2ee.path"
 * and "j2ee.command_suffix". Deactivation removes both servlets and the event registration.
 */
package com.valbevan.fusionreactor.filter.osgi;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Used for servlet setup
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class FusionReactorServletActivator implements EventHandler {
    
    private ServiceRegistration baseFilterService;
    private ServiceRegistration fusionReactorFilterService;
    
    private ServiceRegistration eventRegistration;

    /**
     * Mandatory single reference; setupServlets and isFusionReactorRequest both read it, so they
     * need it bound and it is set to null on unbind.
     */
    @Reference(cardinality=ReferenceCardinality.MANDATORY_UNARY, bind = "bindConfiguration", unbind="unbindConfiguration")
    private static IConfiguration configuration;

    private ComponentContext context;

    protected void bindConfiguration(IConfiguration incoming) {
        configuration = incoming;
    }
    
    protected void unbindConfiguration(IConfiguration outgoing) {
        configuration = null;
    }

    @SuppressWarnings("javadoc")
    protected void activate(ComponentContext context) throws Exception {
        this.context = context;
                
        setupServlets();
        
        Dictionary<String, Object> eventProps = new Hashtable<String, Object>();
        // The event.topics property limits delivery to events on J2eePathEvent's topic.
        eventProps.put("event.topics", J2eePathEvent.TOPIC);
        eventProps.put("Service Name", this.getClass().getName());
        eventRegistration = this.context.getBundleContext().registerService(EventHandler.class.getName(), this, eventProps);
    }
    
    @SuppressWarnings("javadoc")
    protected void deactivate(ComponentContext context) throws Exception {
        unregisterServlets();
        
        try {
            // ServiceRegistration.unregister throws IllegalStateException when the registration is
            // already gone, so that case is ignored.
            if(eventRegistration != null) eventRegistration.unregister();
        }
        catch(IllegalStateException ignored) {
        }
    }
    
    /**
     * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
     */
    public void handleEvent(Event event) {
        // The old registrations are removed first, so afterwards the fields hold only the ones
        // built from the current path.
        unregisterServlets();
        setupServlets();
    }
    
    private void setupServlets() {

        /* Register the servlet */
        Hashtable props = new Hashtable();
        
        String alias = configuration.getStringValue("j2ee.path");
        // Strips every trailing slash but keeps a lone "/": "/fr//" becomes "/fr" and "/" stays
        // "/".
        while(alias.length() > 1 && alias.endsWith("/")) {
            alias = alias.substring(0, alias.length() - 1);
        }
        
        props.put("alias", alias);
        this.fusionReactorFilterService = this.context.getBundleContext().registerService("javax.servlet.Servlet", new FusionReactorOSGIServlet("FusionReactorOSGiServlet", alias, false), props);
        props.put("alias", "/");
        // The "/" instance forwards, redirecting to the stripped alias for requests that are not
        // FusionReactor requests.
        this.baseFilterService = this.context.getBundleContext().registerService("javax.servlet.Servlet", new FusionReactorOSGIServlet("FusionReactorOSGiServletForward", alias, true), props);
    }
    
    private void unregisterServlets() {
    
        try {
            if(this.baseFilterService != null) this.baseFilterService.unregister();        
        }
        catch (IllegalStateException ignored) {
        }
        try {
            if(this.fusionReactorFilterService != null) this.fusionReactorFilterService.unregister();
        }
        catch (IllegalStateException ignored) {
        }
    }

    /**
     * Test if a URI is a fusionreactor request
     *
     * @param uri
     *            the request uri
     * @return true if a fr call
     */
    public static boolean isFusionReactorRequest(String uri) {
        // A null or empty URI is never a FusionReactor request.
        if (uri == null || uri.equals("")) { return false; }
        String j2eePath = configuration.getStringValue("j2ee.path");

        // Only one trailing slash is removed here, unlike the loop in setupServlets.
        if (j2eePath.endsWith("/")) {
            j2eePath = j2eePath.substring(0, j2eePath.length() - 1);
        }

        String j2eeSuffix = configuration.getStringValue("j2ee.command_suffix");

        // Put a "." in front of the suffix unless it already has one or is one of the matching modes
        if (!j2eeSuffix.startsWith(".") && !j2eeSuffix.equals("StartsWith") && !j2eeSuffix.equals("Complete")) {
            // For example, path "/fr" with suffix "cfm" gives ".cfm", so "/fr.cfm/index" matches
            // the final check.
            j2eeSuffix = "." + j2eeSuffix;
        }

        // With "StartsWith" an empty j2eePath matches every uri
        if (j2eeSuffix.equals("StartsWith") && uri.startsWith(j2eePath)) { return true; }

        // In "Complete" mode "/fr/x" matches but "/frx" does not.
        if (j2eeSuffix.equals("Complete") && uri.startsWith(j2eePath + "/")) { return true; }

        if (uri.startsWith(j2eePath + j2eeSuffix + "/")) { return true; }

        return false;
    }
}
