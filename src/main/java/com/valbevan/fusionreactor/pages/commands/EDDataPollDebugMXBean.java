/*
 * Exposes a long return delay as a read-write JMX MXBean attribute.
 */
package com.valbevan.fusionreactor.pages.commands;

public interface EDDataPollDebugMXBean {
    void setReturnDelay(long returnDelay);
    long getReturnDelay();
}
