/* Stand-in for the agent host's request guard API; optional service, registered by nothing here
   (absent: FRAPI kill answers 3). */
package com.valbevan.fusionreactor.guard.api_extra;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * The host's guard, which can kill a running request.
 */
public interface IFusionReactorGuard
{
    /** @return true if the request was killed */
    boolean kill(BaseTransaction transaction);
}
