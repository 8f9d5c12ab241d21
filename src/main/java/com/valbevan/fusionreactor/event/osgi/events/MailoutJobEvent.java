/*
 * Supplies a configuration event that watches the scheduler mail-job settings and the
 * crash-protection email settings, and whose topic is the class's simple name, "MailoutJobEvent".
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
public class MailoutJobEvent implements IConfigurationEvent {

  /** {@inheritDoc} */
  public List<String> buildWatcherKeys() {
    // The mail job schedule keys and the email server and address keys share this one list, so a
    // change to any of the six maps to the same topic.
    List<String> keys = new ArrayList<>();
    keys.add("fac.scheduler.mailjob.time");
    keys.add("fac.scheduler.mailjob.enable");
    keys.add("fac.scheduler.mailjob.thresholdk");
    keys.add("crashprotection.email.server");
    keys.add("crashprotection.email.address.from");
    keys.add("crashprotection.email.address.to");
    return keys;
  }

  /** {@inheritDoc} */
  public String getEventTopic() {
    // The topic
    return getClass().getSimpleName();
  }
}
