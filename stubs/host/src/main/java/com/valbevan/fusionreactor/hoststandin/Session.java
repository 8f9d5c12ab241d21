/* Stand-in for the agent host's cloud session provider (ISessionProvider): one session and client
   id, made up at start (the client id is logged). Whiteboard duty: every ISessionListener service
   gets them when it appears. */
package com.valbevan.fusionreactor.hoststandin;

import com.valbevan.fusionreactor.capi.license.ISessionListener;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;

import java.util.UUID;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The host's cloud session.
 */
class Session implements ISessionProvider
{
    private final String sessionId = UUID.randomUUID().toString();
    private final String clientId = UUID.randomUUID().toString();
    private final ServiceTracker<ISessionListener, ISessionListener> listeners;

    Session(BundleContext context, final ILog log)
    {
        listeners = new ServiceTracker<ISessionListener, ISessionListener>(context, ISessionListener.class, null)
        {
            @Override
            public ISessionListener addingService(ServiceReference<ISessionListener> ref)
            {
                ISessionListener listener = super.addingService(ref);
                try {
                    listener.newSessionReceived(sessionId, clientId);
                }
                catch (RuntimeException e) {
                    log.log(e, "Session listener " + listener.getClass().getName() + " failed");
                }
                return listener;
            }
        };
        listeners.open();
        log.log("Cloud session: client id " + clientId);
    }

    void close()
    {
        listeners.close();
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public String getClientId()
    {
        return clientId;
    }
}
