package com.valbevan.fusionreactor.core;

import java.lang.management.ManagementFactory;

/**
 * Tells whether the JVM's management beans can be used.
 */
public final class ThreadMXBeanUtil {
    private static Boolean available;

    private ThreadMXBeanUtil() {
    }

    /** @return true if the platform MBean server and the thread MXBean are available */
    public static synchronized boolean isManagementAvailable() {
        if (available == null) {
            try {
                available = ManagementFactory.getPlatformMBeanServer() != null && ManagementFactory.getThreadMXBean() != null;
            } catch (Throwable t) {
                available = Boolean.FALSE;
            }
        }
        return available;
    }
}
