/*
 * Serves FusionReactor pages from a servlet container; the activator registers two instances, one
 * at the configured path and one forwarding instance at "/". The forwarding instance redirects any
 * request that isFusionReactorRequest rejects to findex.htm under that path. Otherwise a request
 * for the bare path is also redirected, and any other request gets a fixed "not ready" HTML page
 * until PageTracker is ready, or else the Response that PageTracker builds from a proxy of the
 * request. When the fr.cors.enabled system property is set, CORS headers are added to that
 * Response before it is written through a response proxy.
 */
package com.valbevan.fusionreactor.filter.osgi;

import com.valbevan.fusionreactor.http.HttpServletRequestProxy;
import com.valbevan.fusionreactor.http.HttpServletResponseProxy;
import com.valbevan.fusionreactor.http.Response;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class FusionReactorOSGIServlet extends HttpServlet {
    private final String name;

    /**
     * Alias from the activator, with trailing slashes stripped; it is the base of every redirect
     * and is compared exactly against the request URI.
     */
    private String       j2eePath;

    /**
     * True only for the instance the activator registers at "/".
     */
    private final boolean forward;

    public FusionReactorOSGIServlet(String name, String j2eePath, boolean forward) {
        this.name = name;
        this.j2eePath = j2eePath;
        this.forward = forward;
    }

    /**
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String requestURI = request.getRequestURI();

        // If we are forwarding then check if the request is to us if not redirect to the j2ee path
        if (this.forward && !FusionReactorServletActivator.isFusionReactorRequest(requestURI)) {
            // With a path of "/fusionreactor" the client is sent to "/fusionreactor/findex.htm".
            response.sendRedirect(this.j2eePath + "/" + "findex.htm");
            response.setContentType("text/html");
        } else {
            // Exact match: "/fusionreactor" is redirected here, while "/fusionreactor/" falls
            // through to the page lookup.
            if (requestURI.equals(this.j2eePath)) {
                // If attempting to access the existing omit suffix
                // j2eePath then redirect to findex.htm page to land on
                // whichever command name is configured correctly
                response.sendRedirect(this.j2eePath + "/" + "findex.htm");
                response.setContentType("text/html");
                return;
            }
            Response pageResponse;
            // Until the tracker is ready the notice goes out with status "200 OK", not an error
            // status.
            if (!PageTracker.isReady()) {
                pageResponse = new Response("200 OK", "text/html",
                        "<!NOTREADY><div style=\"display: block; border: 1px solid #D8000C; margin: 10px auto; padding: 15px 10px 15px 50px; background-color: #FFBABA; width: 90%; position: relative;\">\n" + 
                                " <h1>Fusion Reactor</h1>\n" + 
                                " <p>Fusion Reactor is not ready please try again in a few seconds.</p>\n" + 
                                "</div>");
            } else {
                pageResponse = PageTracker.getResponse(new HttpServletRequestProxy(request));
            }

            // A null response from the tracker means this servlet writes nothing.
            if (pageResponse == null) { return; }
            HttpServletResponseProxy responseProxy = new HttpServletResponseProxy(response);

            // Boolean.getBoolean is true only if the system property equals "true", ignoring case;
            // origin defaults to "*" and methods to "GET, POST, OPTIONS".
            if (Boolean.getBoolean("fr.cors.enabled")) {
                pageResponse.addHeader("Access-Control-Allow-Origin", System.getProperty("fr.rest.cors.origin", "*"));
                pageResponse.addHeader("Access-Control-Allow-Methods",
                        System.getProperty("fr.rest.cors.methods", "GET, POST, OPTIONS"));
                pageResponse.addHeader("Access-Control-Allow-Headers",
                        "Accept, X-Requested-With, Authorization, Content-Type, Cookie");
                pageResponse.addHeader("Access-Control-Allow-Credentials", "true");
            }
            responseProxy.pushResponse(pageResponse);
        }
    }
}
