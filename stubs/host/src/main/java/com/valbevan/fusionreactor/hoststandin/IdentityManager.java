/* Stand-in for the agent host's federated identity manager (IFederatedIdentityManager): one
   provider, "role" (the default), whose login page checks a user's password with the product's
   IUserManager and sets the authentication cookie, and whose logout page clears it. */
package com.valbevan.fusionreactor.hoststandin;

import com.valbevan.fusionreactor.fim.api.IFederatedIdentityManager;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.security.IUserManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Identity providers: only "role", the product's own accounts.
 */
class IdentityManager implements IFederatedIdentityManager, IFederatedIdentityManager.IIdentityProvider
{
    static final String ROLE = "role";

    private final ServiceTracker<IUserManager, IUserManager> users;

    IdentityManager(BundleContext context)
    {
        users = new ServiceTracker<IUserManager, IUserManager>(context, IUserManager.class, null);
        users.open();
    }

    void close()
    {
        users.close();
    }

    public IIdentityProvider getProvider()
    {
        return this;
    }

    public IIdentityProvider getProvider(String name)
    {
        return ROLE.equals(name) ? this : null;
    }

    public String getName()
    {
        return ROLE;
    }

    /** Without parameters, a form of user and password; with them, sets the cookie and goes home. */
    public IPageContributor getLoginUI()
    {
        return new IPageContributor()
        {
            public IResponse doCommand(Map parameters, Map headers, IUser user, InetAddress clientAddress, String url,
                    String method)
            {
                IUserManager manager = users.getService();
                if (manager == null) {
                    return json(null, ResponsePage.errorResponse("No user manager").toJSONString());
                }
                Object name = parameters.get("username");
                Object password = parameters.get("password");
                ResponsePage error = null;
                if (name != null && password != null) {
                    if (manager.validateCredentials(name.toString(), password.toString())) {
                        return json(manager.getCookieName() + "=" + manager.generateAuthenticationCookie(name.toString())
                                + ";Path=/", Link.redirectCommand(Link.reactorCommand("home")));
                    }
                    error = ResponsePage.errorResponse("Login failed", "Wrong user name or password.");
                }
                PageBuilder page = new PageBuilder("login", "Log In");
                page.setShowToc(false);
                if (error != null) {
                    page.setResponse(error);
                }
                FormSectionBuilder form = page.addFormSection("login", "Log In");
                Map<String, String> names = new LinkedHashMap<String, String>();
                for (String n : manager.getAllUsernames()) {
                    names.put(n, n);
                }
                form.addDropDownSelector("username", "User", "", names, name == null ? null : name.toString());
                form.addPasswordTextField("password", "Password", "");
                form.setSubmitButton("Log In", Link.reactorCommand("login"));
                return json(null, page.toJSONString());
            }
        };
    }

    /** Clears the cookie and goes to the login page. */
    public IPageContributor getLogoutUI()
    {
        return new IPageContributor()
        {
            public IResponse doCommand(Map parameters, Map headers, IUser user, InetAddress clientAddress, String url,
                    String method)
            {
                IUserManager manager = users.getService();
                String cookie = manager == null ? null : manager.getCookieName() + "=UNAUTH;Path=/;Max-Age=0";
                return json(cookie, Link.redirectCommand(Link.reactorCommand("login")));
            }
        };
    }

    /** A 200 JSON response, with a Set-Cookie header when cookie is not null. */
    private static IPageContributor.IResponse json(String cookie, String body)
    {
        final Map<String, String> responseHeaders = new HashMap<String, String>();
        if (cookie != null) {
            responseHeaders.put("Set-Cookie", cookie);
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return new IPageContributor.IResponse()
        {
            public Map<String, String> getHeaders()
            {
                return responseHeaders;
            }

            public String getMime()
            {
                return "application/json";
            }

            public String getStatus()
            {
                return "200 OK";
            }

            public InputStream getInputStream()
            {
                return new ByteArrayInputStream(bytes);
            }
        };
    }
}
