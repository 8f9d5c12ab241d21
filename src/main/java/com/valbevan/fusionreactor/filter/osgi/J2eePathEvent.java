/*
 * Configuration event component offered as a service. It watches only the "j2ee.path" key and
 * reports TOPIC as its event topic. TOPIC is the same topic FusionReactorServletActivator
 * registers its event handler for.
 */
package com.valbevan.fusionreactor.filter.osgi;

import com.valbevan.fusionreactor.config.events.IConfigurationEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy=ConfigurationPolicy.IGNORE)
@Service
public class J2eePathEvent implements IConfigurationEvent {
    
    public static final String TOPIC = "j2ee_path_event";

    public J2eePathEvent() {
    }


    public List<String> buildWatcherKeys() {
        List<String> keys = new ArrayList<String>();
        keys.add("j2ee.path");
        return keys;
    }


    public String getEventTopic() {
        return TOPIC;
    }
}
