/*
 * Turns a user IProbiCallback into an ISampler registered as an OSGi service, so the sampling
 * framework drives the callback at a fixed period. The inner sampler decides when a sample is due
 * and hands the callback a store that forwards each post to the framework's store. cancel, called
 * directly or through unregisterService, removes the service registration.
 */
package com.valbevan.fusionreactor.core.api;

import com.valbevan.fusionreactor.api.IProbiCallback;
import com.valbevan.fusionreactor.plugin.probi.ISampler;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ProbiCallbackRegistrationImpl implements IProbiCallback.ICallbackRegistration {

    private final IProbiCallback callback;
    private final long period;
    private final UserSampler userSampler;
    private final ServiceRegistration<ISampler> iSamplerServiceRegistration;

    public ProbiCallbackRegistrationImpl(IProbiCallback callback, long period, BundleContext context) {
        this.callback = callback;
        this.period = period;
        this.userSampler = new UserSampler(this);
        // The service is live as soon as the constructor returns, with no service properties.
        iSamplerServiceRegistration = context.registerService(ISampler.class, userSampler, new Hashtable<String, Object>());
    }


    @Override
    public void cancel() {
        if (iSamplerServiceRegistration != null) {
            // An IllegalStateException from unregistering an already-unregistered service is
            // swallowed, so calling cancel more than once does nothing further.
            try {
                iSamplerServiceRegistration.unregister();
            } catch (IllegalStateException ise) {
            }
        }
    }


    private class UserSampler implements ISampler {
        private final IProbiCallback.ICallbackRegistration registration;
        private long lastTime = -1;

        private UserSampler(IProbiCallback.ICallbackRegistration registration) {
            this.registration = registration;
        }


        @Override
        public void sample(final IMetricStore store, ILogger logger) throws Throwable {
            // Adapts the framework store to the callback's own IMetricStore type, forwarding id
            // and value unchanged.
            callback.callBack(new IProbiCallback.IMetricStore() {
                @Override
                public void post(String id, Number value) {
                    store.post(id, value);
                }
            });
        }

        @Override
        public boolean isTime(long now) {
            // The first check always fires and starts the period from that moment.
            if (lastTime == -1) {
                lastTime = now;
                return true;
            }
            long delta = now - lastTime;
            // With period 1000 and lastTime 0, now 999 gives false, while now 1000 gives true and
            // moves lastTime to 1000; the next period counts from the check time, not from
            // lastTime plus period.
            if (delta >= period) lastTime = now;
            return delta >= period;
        }

        @Override
        public void unregisterService() {
            // cancel the service
            this.registration.cancel();
        }
    }
}
