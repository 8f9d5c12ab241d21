package com.valbevan.fusionreactor.capi.event;

/**
 * An application's handler for the OSGi events of a topic (FRAPI.subscribeOsgiEvent).
 */
public interface IEventHandler {
    void handleEvent(IEvent event);
}
