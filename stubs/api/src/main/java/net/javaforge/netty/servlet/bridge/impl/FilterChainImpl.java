/* Stand-in for the netty servlet bridge's filter chain (outside code no registry serves): takes the servlet configuration, which nothing here reads back, so it is not kept; no filters. */
package net.javaforge.netty.servlet.bridge.impl;

import net.javaforge.netty.servlet.bridge.config.ServletConfiguration;

/**
 * The chain a bridged request passes: here no filters.
 */
public class FilterChainImpl {

    public FilterChainImpl(ServletConfiguration servletConfiguration) {
    }
}
