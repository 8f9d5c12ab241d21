package com.valbevan.fusionreactor.eventosgi.impl;

import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.osgi.fwh.BundleWrapper;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkHost;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;
import com.valbevan.fusionreactor.plugin.osgi.IPluginManager;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;

/**
 * Activated immediately and without configuration.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class OSGIHelper implements ILog
{
	private EventManager eventManager;
	private static OSGIHelper instance;

	public OSGIHelper()
	{
		// The static holds the last constructed instance and is null until the component is
		// created.
		instance = this;
	}


	public static OSGIHelper instance()
	{
		return instance;
	}

	/**
	 * Set through bindFwh/unbindFwh; the component stays inactive while no host is bound.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IFrameworkHost fwh;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IPluginManager pluginManager;


	/**
	 * The event methods below work only between activate and deactivate, since they use the
	 * EventManager created here.
	 */
	protected void activate(ComponentContext context)
	{
		eventManager = new EventManager(context.getBundleContext());
	}


	protected void deactivate(ComponentContext context)
	{
		eventManager.stop();
	}


	public IPluginManager getPluginManager()
	{
		return pluginManager;
	}

	public void log(String message)
	{
		FusionReactorService.logService.log("osgi", Level.INFO, message);
	}

	/**
	 * Logged at WARNING, unlike log(String), which uses INFO.
	 */
	public void log(Throwable t, String message)
	{
		FusionReactorService.logService.log("osgi", Level.WARNING, message, t);
	}

	public void log(Level level, String message)
	{
		FusionReactorService.logService.log("osgi", level, message);
	}

	public void log(Level level, String message, Throwable t)
	{
		FusionReactorService.logService.log("osgi", level, message, t);
	}

	public void setLevel(Level levelName)
	{
		FusionReactorService.logService.setLevel("osgi", levelName);
	}

	/**
	 * Delegates to the bound host; it needs an active component.
	 */
	public int getPlatformType() {
		return fwh.getPlatformType();
	}


	/**
	 * Just sends the message, returns whenever the OSGi event system returns.
	 * 
	 * @param event
	 *            the event to send
	 * @return true if the event was sent, else false if it was not possible to
	 *         do so.
	 */
	public boolean sendOsgiEventAsync(IEvent event)
	{
		return eventManager.sendOsgiEventAsync(event);
	}


	/**
	 * Sends the selected event, waiting for a response, or until the timeout is
	 * exceeded.
	 * 
	 * @param event
	 *            the event to send
	 * @param replyTopic
	 *            the reply topic name
	 * @param timeout
	 *            the timeout to wait, or -1 to wait until a response is
	 *            received
	 * @return either the response, or null if the response didn't happen or the
	 *         timeout was reached.
	 */
	public IEvent sendOsgiEventSync(IEvent event, String replyTopic, long timeout)
	{
		return eventManager.sendOsgiEventSync(event, replyTopic, timeout);
	}

	/**
	 * Subscribe to an OSGi event.
	 * <p>
	 * 
	 * @param topic
	 *            the topic to subscribe to.
	 * @param handler
	 *            the Handler which will be notified of events on this topic.
	 */
	public void subscribeOsgiEvent(String topic, IEventHandler handler)
	{
		eventManager.subscribeOsgiEvent(topic, handler);
	}


	/**
	 * Unsubscribe from OSGI events.
	 * <p>
	 * 
	 * @param handler
	 *            the handler to unsubscribe.
	 */
	public void unsubscribeOsgiEvent(IEventHandler handler)
	{
		eventManager.unsubscribe(handler);
	}

	/**
	 * Starts the named bundle
	 * @param id
	 */
	public void startBundle(String id) {
		fwh.startBundle(id);
	}
	
	/**
	 * Stops the named bundle
	 * @param id
	 */
	public void stopBundle(String id) {
		fwh.stopBundle(id);
	}
	
	/**
	 * @return a list of currently active inhibited bundles.
	 */
	public List<BundleWrapper> getInhibitedBundles() {
		return fwh.getInhibitedBundles();
	}
	
	/**
	 * @return the active start level of the framework.
	 */
	public int getFrameworkLevel() {
		return fwh.getFrameworkLevel();
	}
	
	/**
	 * @return a map of the active framework properties.
	 */
	public Map<String, String> getFrameworkProperties()
	{
		return fwh.getFrameworkProperties();
	}
	
	/**
	 * checks the internal list of inhibited bundles to see if your bundle is there.
	 * @return whether the specified bundle is recorded as inhibited.
	 */
	public boolean inhibitedBundlesContains(Bundle bundle)
	{
		List<BundleWrapper> wrappers = fwh.getInhibitedBundles();
		for (BundleWrapper bw : wrappers) {
			// The match is decided by BundleWrapper.equals against the Bundle.
			if (bw.equals(bundle))
				return true;
		}
		return false;
	}

    protected void bindFwh(IFrameworkHost fwh) {
        this.fwh = fwh;
    }

    protected void unbindFwh(IFrameworkHost host) {
        // Clearing only when the same host is unbound keeps a newer binding from being wiped by a
        // late unbind of the old one.
        if (this.fwh == host)  {
            this.fwh = null;
        }
    }

    protected void bindPluginManager(IPluginManager pluginManager) {
        this.pluginManager =  pluginManager;
    }

    protected void unbindPluginManager(IPluginManager manager) {
        // Same guard as unbindFwh, so a replaced manager's unbind leaves the new one in place.
        if (this.pluginManager == manager) {
            this.pluginManager = null;
        }
    }
}
