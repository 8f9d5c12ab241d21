/* Stand-in for the agent host's bootstrap hook (Transit): gives the in-memory Transit, the same one
   that is registered as the ITransit service. */
package com.valbevan.apm.transit.api.hook;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.Transit;

/**
 * Static access to the transaction tracker without OSGi.
 */
public final class AgentImplementationHook {
    private AgentImplementationHook() {
    }

    public static ITransit getTransit() {
        return Transit.instance();
    }
}
