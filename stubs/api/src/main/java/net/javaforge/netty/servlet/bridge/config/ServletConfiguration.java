/* Stand-in for the netty servlet bridge's servlet configuration (outside code no registry serves): names the servlet a bridged request is meant for; nothing here reads it back, so it is not kept. */
package net.javaforge.netty.servlet.bridge.config;

import javax.servlet.http.HttpServlet;

/**
 * The servlet that bridged requests are served by.
 */
public class ServletConfiguration {

    public ServletConfiguration(HttpServlet servlet) {
    }
}
