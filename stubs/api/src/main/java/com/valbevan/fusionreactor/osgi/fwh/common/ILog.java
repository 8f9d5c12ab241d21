/* Stand-in for the agent host's log API (the host stand-in registers one that prints to the
   console). */
package com.valbevan.fusionreactor.osgi.fwh.common;

/**
 * The host's log.
 */
public interface ILog
{
    void log(String message);

    void log(Throwable t, String message);
}
