/*
 * Adapts an OSGi Event to the IEvent interface. The topic is read straight from the wrapped event,
 * while the properties are copied into a HashMap on the first getPayload call.
 */
package com.valbevan.fusionreactor.eventosgi.impl;

import com.valbevan.fusionreactor.capi.event.IEvent;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

class WrappedOsgiEvent implements IEvent
{
    private Event event;
    public WrappedOsgiEvent(Event event)
    {
        this.event = event;
    }
    public String getTopic()
    {
        return event.getTopic();
    }
    private Map convertedPayload = null;
    public Map getPayload()
    {
        // The copy is made only once, and later calls return the same map instance, so a caller
        // that changes that map affects every later caller.
        if (convertedPayload==null)convertedPayload=convertToMap(event); 
        
        return convertedPayload;
    }
    
    public String toString()
    {
        return "WrappedOsgiEvent [topic="+getTopic()+", payload="+getPayload()+"]";
    }
    private final static Map convertToMap(Event event)
    {
        String[] names=event.getPropertyNames();
        // Sized to the property count, with one entry per property name.
        Map returnMap = new HashMap(names.length);
        for (int i = 0; i < names.length; i++)
        {
            returnMap.put(names[i],event.getProperty(names[i]));
        }
        return returnMap;
    }
}
