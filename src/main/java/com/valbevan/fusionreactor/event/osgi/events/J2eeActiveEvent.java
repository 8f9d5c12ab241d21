/*
 * Supplies a configuration event whose topic is the constant "j2eeActive" and whose watched keys
 * are the J2EE active flag and the "user.0" entry.
 */
package com.valbevan.fusionreactor.event.osgi.events;

import com.valbevan.fusionreactor.config.events.IConfigurationEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class J2eeActiveEvent implements IConfigurationEvent {
  /**
   * Public so that subscribers can use the same string that getEventTopic returns.
   */
  public final static String TOPIC = "j2eeActive";

  /** {@inheritDoc} */
  public List<String> buildWatcherKeys() {
    List<String> keys = new ArrayList<>();
    keys.add("j2ee.active");
    // this will trigger when user0 changes
    keys.add("user.0");
    return keys;
  }

  /** {@inheritDoc} */
  public String getEventTopic() {
    // The topic
    return TOPIC;
  }
}
