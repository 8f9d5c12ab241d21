/* Stand-in for the netty servlet bridge's servlet configuration (outside code no registry serves): holds the servlet a bridged request is meant for. */
package net.javaforge.netty.servlet.bridge.config;

import javax.servlet.http.HttpServlet;

/**
 * The servlet that bridged requests are served by.
 */
public class ServletConfiguration {

    private final HttpServlet servlet;

    public ServletConfiguration(HttpServlet servlet) {
        this.servlet = servlet;
    }

    public HttpServlet getHttpServlet() {
        return servlet;
    }
}
