/* Stand-in for the agent host's request-queue API; optional service, registered by nothing here. */
package com.valbevan.fusionreactor.guard.api_extra;

/**
 * The host's queue of requests held back by its guard.
 */
public interface IFRRequestQueue
{
    long getSize();
}
