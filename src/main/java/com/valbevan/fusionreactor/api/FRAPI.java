package com.valbevan.fusionreactor.api;

import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The Java API for applications in the monitored JVM; FRAPIImpl implements it.
 */
public abstract class FRAPI {

    /**
     * @return a new API instance from the factory that the core service publishes in the launch map
     *         (key "FRAPIImplFactory"), or null while there is none
     */
    public static FRAPI getInstance() {
        Bundle bundle = FrameworkUtil.getBundle(FRAPI.class);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        if (context == null) {
            return null;
        }
        try {
            ServiceReference[] refs = context.getServiceReferences(Map.class.getName(), "(LaunchRegistry=true)");
            if (refs == null) {
                return null;
            }
            Object factory = ((Map) context.getService(refs[0])).get("FRAPIImplFactory");
            return factory instanceof FusionReactorService ? ((FusionReactorService) factory).getFRAPIImpl() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** @return the product version service, or null if it is not registered */
    public abstract IVersion getFRVersion();

    /** @return a live view of the licence service, or null if it is not registered */
    public abstract ILicenseState getLicenseState();

    /** Shows a notification in the UI with the origin "FRAPI"; severity 0 info, 1 warning, 2 error; @return its id */
    public abstract long registerNotification(String title, String text, short severityLevel);

    /** Shows a notification in the UI; severity 0 info, 1 warning, 2 error; @return its id */
    public abstract long registerNotification(String title, String text, short severityLevel, String notificationOrigin);

    /** Removes the notification of this id; an unknown id is ignored. */
    public abstract void deregisterNotification(long notificationId);

    /** Calls back every intervalMillis with a store for the application's values. */
    public abstract IProbiCallback.ICallbackRegistration registerCallback(IProbiCallback callback, long intervalMillis);

    /** @return a new web request transaction, running on this thread until its close() */
    public abstract BaseTransaction createBlankWebRequestTransaction(boolean trackAsAppTxn) throws GateException;

    /** Sets a property of a transaction; a null or empty key or a null value is refused. */
    public abstract void setTransactionProperty(BaseTransaction txn, String propertyKey, Object propertyValue);

    /** @return the running or recent web request of this per-flavour id, or null */
    public abstract IFusionRequestSurrogate getRequest(long id);

    /** @return the end-user monitoring script for the page of this thread's request, or "" */
    public abstract String getUemTrackingScript();

    /** Posts a value to a series (a transaction once it has finished), created with aggregates on first use. */
    public abstract void postMetric(String seriesId, Object payload);

    /** Posts a value to a numeric series, created without aggregates on first use. */
    public abstract void postNumericMetric(String seriesId, float value);

    /** Posts a value to a numeric series, created without aggregates on first use. */
    public abstract void postNumericMetric(String seriesId, long value);

    /** Posts a value to a numeric series, created without aggregates on first use. */
    public abstract void postNumericMetricFloat(String seriesId, float value);

    /** Posts a value to a numeric series, created without aggregates on first use. */
    public abstract void postNumericMetricLong(String seriesId, long value);

    /** Posts a value to a numeric series, created on first use. */
    public abstract void postNumericAggregateMetric(String seriesId, long value);

    /** Posts a value to a numeric series, created on first use. */
    public abstract void postNumericAggregateMetric(String seriesId, float value);

    /** Posts a value to a numeric series, created on first use. */
    public abstract void postNumericAggregateMetricFloat(String seriesId, float value);

    /** Posts a value to a numeric series, created on first use. */
    public abstract void postNumericAggregateMetricLong(String seriesId, long value);

    /** Posts each value to its series with one time stamp; a new series gets aggregates. */
    public abstract void postNumericAggregateMetrics(Map<String, Number> metrics);

    /** Creates a numeric series with aggregates unless one of this id exists. */
    public abstract void createNumericAggregateSeries(String seriesId, String seriesName, String shortName, String description, String unit);

    /** Creates a graph series of 720 values with day and week roll-ups unless one of this id exists. */
    public abstract void createNumericAggregateGraphSeries(String seriesId, String seriesName, String shortName, String description, String unit);

    /** @return the number of values posted to a series, -1 if there is no such series */
    public abstract double getSeriesCount(String seriesId);

    /** @return the mean of the values posted to a series, -1 if there is no such series */
    public abstract double getSeriesAverage(String seriesId);

    /** Delivers the OSGi events of a topic to the handler. */
    public abstract void subscribeOsgiEvent(String topic, IEventHandler handler);

    /** Stops delivering OSGi events to the handler. */
    public abstract void unsubscribeOsgiEvent(IEventHandler handler);

    /** Posts an OSGi event; @return false without an event service */
    public abstract boolean sendOsgiEventAsync(IEvent event);

    /** Posts an OSGi event and waits for the reply on replyTopic; @return it, or null on timeout */
    public abstract IEvent sendOsgiEventSync(IEvent event, String replyTopic, long timeout);

    /** @return the used heap in bytes */
    public abstract long getUsedMemory();

    /** @return the maximum heap in bytes */
    public abstract long getTotalMemory();

    /** @return the milliseconds since the start */
    public abstract long getUptime();
}
