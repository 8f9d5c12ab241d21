package com.valbevan.fusionreactor.fac.processor.framd;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.DetectionResult;
import com.valbevan.fusionreactor.fac.FACDetector;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * The FRAM REST interface, read from the configuration on every call: set when
 * fac.processor.rest.use.fram is true and fac.processor.rest.0.url names its base (…/frest.cfm);
 * fac.processor.rest.0.username and the encoded fac.processor.rest.0.password become the URL's
 * user-info unless it has its own. A facChangeEvent that changes the target restarts the log
 * scheduler's task.
 */
public class FRAMDescriptor implements IFRAMDescriptor, EventHandler {
    private static FRAMDescriptor instance;
    private String lastTarget;

    private FRAMDescriptor() {
    }

    /**
     * The first call registers the descriptor for facChangeEvent, so FusionReactor.bundleContext
     * must be set.
     */
    public static synchronized IFRAMDescriptor instance() {
        if (instance == null) {
            instance = new FRAMDescriptor();
            instance.lastTarget = String.valueOf(instance.getFRAMTarget());
            Dictionary<String, Object> props = new Hashtable<>();
            props.put("event.topics", "facChangeEvent");
            props.put("Service Name", FRAMDescriptor.class.getName());
            FusionReactor.bundleContext.registerService(EventHandler.class.getName(), instance, props);
        }
        return instance;
    }

    public URL getFRAMTarget() {
        if (!FusionReactor.configuration.getBooleanValue(Processor.CK_USE_FRAM)) {
            return null;
        }
        String url = FusionReactor.configuration.getStringValue(Processor.CK_REST_URL.replace("{x}", "0"));
        String user = FusionReactor.configuration.getStringValue(Processor.CK_REST_USER.replace("{x}", "0"));
        try {
            URL target = new URL(url);
            if (target.getUserInfo() == null && user != null && !user.isEmpty()) {
                String password = FusionReactor.configuration.getEncodedValue(Processor.CK_REST_PASS.replace("{x}", "0"));
                target = new URL(target.getProtocol() + "://" + encode(user) + ":" + encode(password == null ? "" : password) + "@" + target.getAuthority()
                        + target.getFile());
            }
            return target;
        } catch (MalformedURLException | IllegalArgumentException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * True when the target answers with the FRREST hello.
     */
    public boolean isFramAvailable() {
        URL target = getFRAMTarget();
        if (target == null) {
            return false;
        }
        DetectionResult result = new FACDetector(target).detect();
        return result.isOk() && result.getTypeOfSystem() == DetectionResult.TYPE_FRREST;
    }

    public void handleEvent(Event event) {
        String target = String.valueOf(getFRAMTarget());
        if (!target.equals(lastTarget)) {
            lastTarget = target;
            Scheduler.instance().restartOnFramChange();
        }
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }
}
