/*
 * Runs FRAPIImpl with a null constructor argument, outside OSGi. It checks that the HTTP method
 * given to createWebRequest is read back through FusionRequestSurrogate after the transaction
 * closes, that deregistering one notification id twice removes it once, and that aggregate metric
 * calls without Metro leave the series count at -1. FusionReactorService.notificationService is a
 * static field, so the notification test sets it and restores null in finally.
 */
package com.valbevan.fusionreactor.core.api;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.NotificationService;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.util.Collections;

import org.junit.Test;

/**
 * FRAPIImpl outside OSGi: web request properties as the surrogate reads them; notifications; aggregate
 * metrics without Metro.
 */
public class FRAPIImplTest
{
    @Test
    public void webRequestMethodReadsBackThroughTheSurrogate() throws Exception
    {
        // Of the many arguments only the URL and the method, "POST", are set; every other one is
        // null.
        BaseTransaction txn = new FRAPIImpl(null).createWebRequest(false, "http://127.0.0.1/shop", null, null, null, null,
                null, null, null, null, null, "POST", null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null);
        // The method is read after close, so closing must keep it.
        txn.close();
        assertEquals("POST", new FusionRequestSurrogate(txn, null).getMethod());
    }

    @Test
    public void deregisteredNotificationIdIsForgotten()
    {
        final int[] removed = new int[1];
        // A counting subclass; each call still reaches the real removal through super.
        FusionReactorService.notificationService = new NotificationService()
        {
            @Override
            public void deregisterNotification(INotification notification)
            {
                removed[0]++;
                super.deregisterNotification(notification);
            }
        };
        try {
            FRAPIImpl api = new FRAPIImpl(null);
            long id = api.registerNotification("Example", "Text", (short) 1);
            assertEquals(1, FusionReactorService.notificationService.getManagerInstance().getNotifications().length);
            api.deregisterNotification(id);
            // The second call with the same id must do nothing, so removed stays at 1.
            api.deregisterNotification(id);
            assertEquals(1, removed[0]);
            assertEquals(0, FusionReactorService.notificationService.getManagerInstance().getNotifications().length);
        }
        finally {
            // Restored even when an assertion fails, so other tests do not see this service.
            FusionReactorService.notificationService = null;
        }
    }

    @Test
    public void aggregateMetricsWithoutMetroAreDropped()
    {
        FRAPIImpl api = new FRAPIImpl(null);
        api.postNumericAggregateMetrics(Collections.<String, Number>singletonMap("/example/orders", 3));
        api.createNumericAggregateSeries("/example/orders", "Orders", "Orders", "Orders waiting", "orders");
        api.createNumericAggregateGraphSeries("/example/orders", "Orders", "Orders", "Orders waiting", "orders");
        // The delta 0 selects the double overload, which needs an exact -1.
        assertEquals(-1, api.getSeriesCount("/example/orders"), 0);
    }
}
