/*
 * Connects IEvent callers to the OSGi event service: it posts events, waits for a reply on a given
 * topic, and registers handlers for topics. For a synchronous send, the caller is added to the
 * shared waiter list, the reply topic is added to the topic property of this object's own
 * EventHandler registration, and the event is posted. The caller then waits on its waiter until
 * handleEvent sees that topic and notifies it, or until the timeout ends. The constructor opens
 * the tracker and registers the handler, and stop closes and unregisters both.
 */
package com.valbevan.fusionreactor.eventosgi.impl;

import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

public class EventManager implements EventHandler
{
	private final BundleContext framework;
	private ServiceTracker eventAdminTracker;
	private List waiters = new ArrayList();
	private ServiceRegistration eventHandlerRegistration;
	/**
	 * Topic property of this object's registration; subscribe and unsubscribe rebuild its array,
	 * and a reply topic may appear in it only once at a time.
	 */
	private Dictionary<String, Object> eventHandlerProperties = new Hashtable<String, Object>();


	public EventManager(BundleContext framework)
	{
		this.framework = framework;
		eventAdminTracker = new ServiceTracker(framework, org.osgi.service.event.EventAdmin.class.getName(), null);
		eventAdminTracker.open();
		eventHandlerRegistration = framework.registerService(EventHandler.class.getName(), this,
		        eventHandlerProperties);
	}


	public void stop()
	{
		eventAdminTracker.close();
		eventHandlerRegistration.unregister();
	}


	public boolean sendOsgiEventAsync(final IEvent event)
	{
		final EventAdmin ea = (EventAdmin) eventAdminTracker.getService();
		if (ea == null)
			return false;
		ea.postEvent(new Event(event.getTopic(), event.getPayload()));
		return true;
	}


	public IEvent sendOsgiEventSync(final IEvent event, String replyTopic, long timeout)
	{
		EventRecipientThread ert = new EventRecipientThread(Thread.currentThread(), replyTopic);
		synchronized (waiters)
		{
			waiters.add(ert);
		}
		boolean subscribed = false;
		try
		{
			// Holding the waiter's monitor from subscribing until wait releases it means
			// handleEvent cannot reach notify before the wait starts. A reply that arrives early
			// sets the return event, then blocks on the monitor until the wait begins.
			synchronized (ert)
			{
				subscribe(replyTopic);
				subscribed = true;
				if (sendMessage(event.getTopic(), event.getPayload()))
				{
					// -1 becomes 0, which Object.wait treats as no limit; 5000 waits at most five
					// seconds.
					ert.wait(timeout == -1 ? 0 : timeout);
				}
			}
		}
		catch (InterruptedException e)
		{
			// Don't do anything.
		}
		finally
		{
			// A topic that another send holds stays subscribed when this one could not subscribe it.
			if (subscribed)
				unsubscribe(replyTopic);
			synchronized (waiters)
			{
				waiters.remove(ert);
			}
		}
		// Null when no matching reply came before the wait ended, or when no event service was
		// available to post to.
		if (ert.getReturnEvent() == null)
			return null;
		return new WrappedOsgiEvent(ert.getReturnEvent());
	}


	private boolean sendMessage(String topic, Map payload)
	{
		EventAdmin ea = (EventAdmin) eventAdminTracker.getService();
		if (ea == null)
			return false;
		ea.postEvent(new Event(topic, payload));
		return true;
	}


	public void handleEvent(Event event)
	{
		EventRecipientThread[] waitlist;
		synchronized (waiters)
		{
			// A copy is taken under the lock so that matching and notifying run without holding
			// waiters while senders add or remove entries.
			waitlist = (EventRecipientThread[]) waiters.toArray(new EventRecipientThread[waiters.size()]);
		}
		for (int i = 0; i < waitlist.length; i++)
		{
			// Topics are compared by exact equality, and every waiter on the event's topic
			// receives it.
			if (waitlist[i].getTopic().equals(event.getTopic()))
			{
				waitlist[i].setReturnEvent(event);
				synchronized (waitlist[i])
				{
					waitlist[i].notify();
				}
			}
		}
	}


	private synchronized void subscribe(String replyTopic)
	{
		// Wildcards are rejected because handleEvent matches topics only by equality.
		if (replyTopic.indexOf('*') > -1)
			throw new IllegalArgumentException("You may not use the wildcard '*' in the topic name.");
		String[] topicArray = (String[]) eventHandlerProperties.get(EventConstants.EVENT_TOPIC);
		if (topicArray != null && contains(topicArray, replyTopic))
			throw new IllegalArgumentException("Topic " + replyTopic
			        + " is already subscribed. Can't use this topic again until its return event is generated, or the recipient times out.");
		String[] newArray = null;
		if (topicArray == null)
			newArray = new String[] { replyTopic };
		else
		{
			// Copy and append, so ["a"] plus "b" becomes ["a","b"]; setProperties then hands the
			// new topic list to the framework.
			newArray = new String[topicArray.length + 1];
			for (int i = 0; i < topicArray.length; i++)
			{
				newArray[i] = topicArray[i];
			}
			newArray[newArray.length - 1] = replyTopic;
		}
		eventHandlerProperties.put(EventConstants.EVENT_TOPIC, newArray);
		eventHandlerRegistration.setProperties(eventHandlerProperties);
	}


	private boolean contains(String[] topicArray, String replyTopic)
	{
		for (int i = 0; i < topicArray.length; i++)
		{
			if (topicArray[i].equals(replyTopic))
				return true;
		}
		return false;
	}


	private synchronized void unsubscribe(String replyTopic)
	{
		String[] topics = (String[]) eventHandlerProperties.get(EventConstants.EVENT_TOPIC);
		// A topic that is not subscribed is ignored without error.
		if (topics == null || !contains(topics, replyTopic)) return;
		if (topics != null && topics.length != 0)
		{
			// The topic is present exactly once, so the result is one shorter: ["a","b"] minus "a"
			// gives ["b"], and removing the last topic leaves an empty array.
			String[] newArray = new String[topics.length - 1];
			int ptr = 0;
			for (int i = 0; i < topics.length; i++)
			{
				if (!topics[i].equals(replyTopic))
					newArray[ptr++] = topics[i];
			}
			eventHandlerProperties.put(EventConstants.EVENT_TOPIC, newArray);
			eventHandlerRegistration.setProperties(eventHandlerProperties);
		}
		else
		{
			throw new IllegalArgumentException("Can't unsubscribe " + replyTopic + " - there are no subscribed topics.");
		}
	}

	/**
	 * Maps each IEventHandler to its own registration, so a handler can be subscribed to only one
	 * topic at a time.
	 */
	private Map frapiEventHandlers = new HashMap();


	public synchronized void subscribeOsgiEvent(String topic, final IEventHandler handler)
	{
		if (frapiEventHandlers.containsKey(handler))
		{
			throw new IllegalArgumentException("IEventHandler " + handler + " is already subscribed.");
		}
		Dictionary subscriptionDictionary = new Hashtable();
		subscriptionDictionary.put(EventConstants.EVENT_TOPIC, topic);
		// Each handler gets a separate service registration limited to its topic, and the
		// anonymous adapter wraps each event before passing it on.
		ServiceRegistration sr = framework.registerService(EventHandler.class.getName(), new EventHandler()
		{
			public void handleEvent(Event event)
			{
				handler.handleEvent(new WrappedOsgiEvent(event));
			}
		}, subscriptionDictionary);
		frapiEventHandlers.put(handler, sr);
	}


	/**
	 * An unknown handler is ignored; a known one is unregistered and dropped from the map.
	 */
	public synchronized void unsubscribe(IEventHandler handler)
	{
		ServiceRegistration sr = (ServiceRegistration) frapiEventHandlers.get(handler);
		if (sr == null)
			return;
		sr.unregister();
		frapiEventHandlers.remove(handler);
	}
}
