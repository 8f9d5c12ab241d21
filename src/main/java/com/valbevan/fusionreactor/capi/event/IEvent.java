package com.valbevan.fusionreactor.capi.event;

import java.util.Map;

/**
 * An event that applications send or receive through FRAPI's OSGi event calls.
 */
public interface IEvent {
    String getTopic();

    Map getPayload();
}
