/* Stand-in for the netty servlet bridge's filter chain (outside code no registry serves): holds the servlet configuration; no filters. */
package net.javaforge.netty.servlet.bridge.impl;

import net.javaforge.netty.servlet.bridge.config.ServletConfiguration;

/**
 * The chain a bridged request passes: here only the servlet configuration.
 */
public class FilterChainImpl {

    private final ServletConfiguration servletConfiguration;

    public FilterChainImpl(ServletConfiguration servletConfiguration) {
        this.servletConfiguration = servletConfiguration;
    }

    public ServletConfiguration getServletConfiguration() {
        return servletConfiguration;
    }
}
