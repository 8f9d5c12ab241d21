/* Stand-in for the agent host's log service (ILog): prints each entry to the console. */
package com.valbevan.fusionreactor.hoststandin;

import com.valbevan.fusionreactor.osgi.fwh.common.ILog;

/**
 * Host log that prints to standard output.
 */
class ConsoleLog implements ILog
{
    public void log(String message)
    {
        System.out.println("[host] " + message);
    }

    public void log(Throwable t, String message)
    {
        System.out.println("[host] " + message);
        if (t != null) {
            t.printStackTrace(System.out);
        }
    }
}
