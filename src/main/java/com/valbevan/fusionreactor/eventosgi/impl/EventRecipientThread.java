/*
 * Pairs a thread with the event topic it is associated with, plus a slot for an event handed back
 * to it. The thread and topic are fixed at construction.
 */
package com.valbevan.fusionreactor.eventosgi.impl;

import org.osgi.service.event.Event;

public class EventRecipientThread
{
    private final Thread thread;
    private final String topic;
    /**
     * Null until setReturnEvent is called; getReturnEvent returns whatever was last set.
     */
    private Event returnEvent;

    public EventRecipientThread(Thread thread, String topic) {
        this.thread = thread;
        this.topic = topic;
    }

    public Thread getThread() {
        return thread;
    }
    public String getTopic() {
        return topic;
    }

    public void setReturnEvent(Event returnEvent) {
        this.returnEvent = returnEvent;
    }
    public Event getReturnEvent() {
        return returnEvent;
    }
    
}
