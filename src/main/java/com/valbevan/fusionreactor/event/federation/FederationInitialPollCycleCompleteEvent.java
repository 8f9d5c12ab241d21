/*
 * Event built from a site name and a caller-given timestamp, passing null as the base class's
 * second argument.
 */
package com.valbevan.fusionreactor.event.federation;

import com.valbevan.fusionreactor.event.BaseFusionEvent;

public class FederationInitialPollCycleCompleteEvent extends BaseFusionEvent
{
	public FederationInitialPollCycleCompleteEvent( String siteName,  long linearTimestamp)
	{
		super(siteName, null, linearTimestamp);
	}
}
