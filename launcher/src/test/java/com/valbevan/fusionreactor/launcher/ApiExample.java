/*
 * Waits for the core's API singleton, then drives it through one fixed pass of calls and prints
 * one line per result in a format that CoreTest matches with regular expressions and exact
 * substrings. The transaction is closed before it is read back by its per-flavor id. The event
 * handler replies on a second topic so the synchronous send has something to wait for. The
 * sampling callback is cancelled before a final pause so that any late call would show in the
 * printed difference.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.api.IFusionRequestSurrogate;
import com.valbevan.fusionreactor.api.IProbiCallback;
import com.valbevan.fusionreactor.api.ITransactionSurrogate;
import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An application's use of the API, run inside the program by the launcher
 * ({@code -Dlauncher.example=com.valbevan.fusionreactor.launcher.ApiExample}). Without arguments it
 * handles a web request, posts metrics, sends an event, shows a notification while a callback
 * samples a value and prints what the API reports; with a request id it prints that request, its
 * children and the UEM series.
 */
public class ApiExample
{
    /**
     * Prefix of the four UEM hold series; each full name is this prefix, then one of net, web, wr
     * or db, then "/metric/hold".
     */
    private static final String UEM = "/com/valbevan/fusionreactor/uem/all/";

    public static void main(String[] args) throws Exception
    {
        FRAPI found = FRAPI.getInstance();
        // Polls up to 100 times at 100 ms, about ten seconds, and leaves found null if the core
        // never publishes the API.
        for (int i = 0; found == null && i < 100; i++) { // the API appears once the core has started
            Thread.sleep(100);
            found = FRAPI.getInstance();
        }
        final FRAPI api = found;
        // The first argument is parsed as a request id; any further arguments are ignored.
        if (args.length > 0) {
            print(api.getRequest(Long.parseLong(args[0])));
            for (String s : new String[] { "net", "web", "wr", "db" }) {
                System.out.println("metric: " + UEM + s + "/metric/hold count " + api.getSeriesCount(UEM + s + "/metric/hold"));
            }
            return;
        }
        BaseTransaction txn = api.createBlankWebRequestTransaction(true);
        api.setTransactionProperty(txn, "example.customer", "ACME");
        System.out.println("uem: " + api.getUemTrackingScript());
        // Closing first lets the read-back report a finished status and a duration.
        txn.close();
        print(api.getRequest(txn.getPerFlavorTransactionId()));

        api.postNumericAggregateMetric("/example/orders", 3);
        api.postNumericAggregateMetric("/example/orders", 5);
        // Two posts of 3 and 5 give count 2 and average (3 + 5) / 2 = 4, printed as "count 2.0
        // average 4.0".
        System.out.println("metric: /example/orders count " + api.getSeriesCount("/example/orders") + " average "
                + api.getSeriesAverage("/example/orders"));

        api.subscribeOsgiEvent("example/ping", new IEventHandler()
        {
            public void handleEvent(IEvent ping)
            {
                // Echoes the ping's payload on the reply topic, so the synchronous send below gets
                // back order 42.
                api.sendOsgiEventAsync(event("example/pong", ping.getPayload()));
            }
        });
        // Blocks up to 5000 ms for an event on example/pong; a null result is printed as "no
        // reply".
        IEvent pong = api.sendOsgiEventSync(event("example/ping", Collections.singletonMap("order", 42)), "example/pong", 5000);
        System.out.println("event: " + (pong == null ? "no reply" : pong.getTopic() + " " + pong.getPayload().get("order")));
        System.out.println("memory: " + api.getUsedMemory() / 1048576 + " of " + api.getTotalMemory() / 1048576
                + " MB used; uptime " + api.getUptime() + " ms");

        api.postNumericMetric("/example/backlog", 7L);
        // The notification stays registered while the callback samples, so an observer can see its
        // title, and is removed only after the final pause.
        long note = api.registerNotification("Example: orders waiting", "7 orders wait for payment", (short) 1);
        final AtomicInteger calls = new AtomicInteger();
        IProbiCallback.ICallbackRegistration sampling = api.registerCallback(new IProbiCallback()
        {
            public void callBack(IMetricStore store)
            {
                store.post("/example/sampled", calls.incrementAndGet());
            }
        }, 200);
        // Stops after five calls or twenty 100 ms steps, about two seconds, whichever comes first.
        for (int i = 0; i < 20 && calls.get() < 5; i++) { // called every 200 ms
            Thread.sleep(100);
        }
        sampling.cancel();
        // Count taken at cancel; the 500 ms pause then lets any late call show as a non-zero
        // difference.
        int called = calls.get();
        Thread.sleep(500);
        api.deregisterNotification(note);
        System.out.println("callback: called " + called + " times, " + (calls.get() - called) + " after cancel; /example/sampled count "
                + api.getSeriesCount("/example/sampled") + ", /example/backlog count " + api.getSeriesCount("/example/backlog"));
    }

    private static void print(IFusionRequestSurrogate r)
    {
        System.out.println("transaction: request " + r.getRequestId() + " (id " + r.getTransactionId() + ") " + r.getFlavor()
                + " " + r.getStatus() + " " + r.getDuration() + " ms, example.customer="
                + r.getProperties().get("example.customer"));
        for (ITransactionSurrogate c : r.getDirectChildren()) {
            System.out.println("  child " + c.getFlavor() + " " + c.getDuration() + " ms, " + c.getDescription());
        }
    }

    /**
     * Wraps a topic and payload in an IEvent whose getters hand them back unchanged.
     */
    private static IEvent event(final String topic, final Map payload)
    {
        return new IEvent()
        {
            public String getTopic()
            {
                return topic;
            }

            public Map getPayload()
            {
                return payload;
            }
        };
    }
}
