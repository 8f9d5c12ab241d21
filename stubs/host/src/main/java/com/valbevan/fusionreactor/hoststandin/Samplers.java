/* Stand-in for the agent host's sampler driver: every 50 ms it asks each ISampler service whether a
   sample is due and hands it a store that posts the values to the metric engine (Metro). */
package com.valbevan.fusionreactor.hoststandin;

import com.valbevan.apm.metro.api.Metro;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;
import com.valbevan.fusionreactor.plugin.probi.ISampler;

import java.util.Timer;
import java.util.TimerTask;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Samples the ISampler services at their own pace.
 */
class Samplers extends ServiceTracker<ISampler, ISampler>
{
    private static final ISampler.IMetricStore STORE = (id, value) -> Metro.instance().post(id, new NumericMetric(value));
    private static final ISampler.ILogger LOGGER = new ISampler.ILogger() {};
    private final Timer timer = new Timer("Sampler driver", true);

    Samplers(BundleContext context, final ILog log)
    {
        super(context, ISampler.class, null);
        open();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                synchronized (Samplers.this) {
                    long now = System.currentTimeMillis();
                    for (ISampler sampler : getServices(new ISampler[0])) {
                        try {
                            if (sampler.isTime(now)) {
                                sampler.sample(STORE, LOGGER);
                            }
                        }
                        catch (Throwable t) {
                            log.log(t, "Sampler " + sampler.getClass().getName() + " failed");
                        }
                    }
                }
            }
        }, 50, 50);
    }

    /** Waits for a running sample, so that a sampler is not called once it is gone. */
    @Override
    public synchronized void removedService(ServiceReference<ISampler> ref, ISampler sampler)
    {
        super.removedService(ref, sampler);
    }

    @Override
    public void close()
    {
        timer.cancel();
        super.close();
    }
}
