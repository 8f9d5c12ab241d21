/*
 * Checks how the page tracker gates pages by user level. A proxied bundle context offers two page
 * references: a fallback page that needs no user level and a settings page that needs a manager.
 * getService returns each page's id, so the tracker's result shows which page was chosen. Real
 * user-manager cookies for Observer and Manager drive the check.
 */
package com.valbevan.fusionreactor.filter.osgi;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.config.osgi.TestConfiguration;
import com.valbevan.fusionreactor.security.UserManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The page tracker's gating by user level, for a page that needs no licence but a manager.
 */
public class FilteredServiceTrackerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anObserverGetsInsufficientPermissionOnAManagerPage() throws Exception {
        // Both pages need no licence, so only their user level decides which one is served.
        final ServiceReference<?>[] pages = { page("insufficientPermission", "none"), page("settings", "manager") };
        // createFilter builds real OSGi filters; getServiceReferences returns both pages for any
        // query.
        BundleContext context = proxy(BundleContext.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                if (method.getName().equals("createFilter")) {
                    return FrameworkUtil.createFilter((String) args[0]);
                }
                if (method.getName().equals("getServiceReferences")) {
                    return pages;
                }
                return method.getName().equals("getService") ? ((ServiceReference<?>) args[0]).getProperty("id") : null;
            }
        });
        // A real user manager over a configuration in the temporary folder, activated as the
        // component would be.
        UserManager users = TestConfiguration.activate(TestConfiguration.bind(new UserManager(), TestConfiguration.start(folder.getRoot())));
        // Tracks String services, matching what getService returns here.
        FilteredServiceTracker<String> tracker = new FilteredServiceTracker<String>(context, null, String.class, null, users);
        Hashtable<String, String> request = new Hashtable<String, String>();
        // The request names its page through __page_guid, which each page's __srv_guid filter
        // matches.
        request.put("__page_guid", "settings");

        // An Observer asking for the manager page gets the insufficientPermission page in its
        // place.
        assertEquals("insufficientPermission", tracker.find(request, users.extractUserFromCookieString(users.generateAuthenticationCookie("Observer"))));
        // A Manager gets the requested page.
        assertEquals("settings", tracker.find(request, users.extractUserFromCookieString(users.generateAuthenticationCookie("Manager"))));
    }

    /** A page service's reference as PageContributorImpl registers it: no licence needed, the given user level. */
    private static ServiceReference<?> page(String id, String user) throws Exception {
        // Looked up by key for every getProperty call on the reference.
        final Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("id", id);
        // The filter that selects this page by the request's __page_guid.
        properties.put("__srv_guid", FrameworkUtil.createFilter("(__page_guid=" + id + ")"));
        properties.put("license", "noLicense");
        properties.put("user", user);
        return proxy(ServiceReference.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Identity equality and identity hash, so each reference is equal only to itself
                // when held in collections.
                if (method.getName().equals("equals")) {
                    return proxy == args[0];
                }
                return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : properties.get(args[0]);
            }
        });
    }

    /**
     * Casts a JDK dynamic proxy of the given interface to that type.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(FilteredServiceTrackerTest.class.getClassLoader(), new Class<?>[] { type }, handler));
    }
}
