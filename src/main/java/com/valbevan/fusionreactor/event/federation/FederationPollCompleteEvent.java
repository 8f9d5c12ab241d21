/*
 * Event wrapping a FederationPollCompleteEventPayload, stamped with the wall clock at construction
 * rather than the payload's own poll time; the getter casts the base class's raw payload back to
 * the payload type.
 */
package com.valbevan.fusionreactor.event.federation;

import com.valbevan.fusionreactor.event.BaseFusionEvent;

public class FederationPollCompleteEvent extends BaseFusionEvent
{
	public FederationPollCompleteEvent(String originator, FederationPollCompleteEventPayload payload)
	{
		super(originator, null, payload, System.currentTimeMillis());	
	}
	
	public FederationPollCompleteEventPayload getFederationPollCompleteEventPayload(){return (FederationPollCompleteEventPayload) getRawPayload();}
	/**
	 * Delegates to the payload, so an event built with a null payload throws NullPointerException
	 * here.
	 */
	public String toString()
	{
		return getFederationPollCompleteEventPayload().toString();
	}
	

}
