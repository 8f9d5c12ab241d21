/* Stand-in for the agent host's instrumentation API (optional service, registered by nothing
   here). It lives in src with the rest of its package. */
package com.valbevan.fusionreactor.osgi.fwh;

import java.lang.instrument.Instrumentation;

/**
 * Gives the agent's Instrumentation and deep object sizes.
 */
public interface IInstrumentationProvider {
    Instrumentation getInstrumentation();

    long getDeepObjectSize(Object o);
}
