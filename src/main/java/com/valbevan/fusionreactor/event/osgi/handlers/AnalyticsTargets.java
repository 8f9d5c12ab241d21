package com.valbevan.fusionreactor.event.osgi.handlers;

import com.valbevan.fusionreactor.IAnalyticsTargets;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.fac.Target;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Holds the targets parsed from config keys target.0, target.1 and so on. The list is rebuilt on
 * every facChangeEvent.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IAnalyticsTargets.class)
public class AnalyticsTargets implements EventHandler, IAnalyticsTargets {

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  protected ComponentContext context;
  /**
   * Copy-on-write, so callers of getTargets() can iterate while it changes; a rebuild replaces the
   * whole list at once.
   */
  private volatile List<Target> targets = new CopyOnWriteArrayList<>();
  private ServiceRegistration serviceRegistry;

  /**
   * Register to listen to fac change events. This is used to update the list of targets in this service.
   *
   */
  protected void activate(ComponentContext context) {
    this.context = context;

    // register the service to listen to certain events
    Dictionary<String, Object> props = new Hashtable<>();
    props.put("event.topics", "facChangeEvent");
    props.put("Service Name", this.getClass().getName());
    serviceRegistry = context.getBundleContext().registerService(EventHandler.class.getName(), this, props);

    // build the targets list
    buildTargetsList();
  }

  /**
   * When deactivated we should always unregister
   *
   */
  protected void deactivate(ComponentContext context) {
    try {
      // Any failure here, such as a registration that is already unregistered, is ignored.
      serviceRegistry.unregister();
    } catch (Exception e) {
      // swallow
    }

  }

  /**
   * Build the targets list by reading the config and parsing the targets
   *
   */
  private void buildTargetsList() {
    List<Target> targets = new ArrayList<>();

    String targetUrl;
    int id = 0;
    // The scan stops at the first missing index. For example, target.0, target.1 and target.3
    // yield only ids 0 and 1. A malformed URL is skipped but still uses up its id, so later
    // targets keep their config index.
    while ((targetUrl = configuration.getStringValue("target." + id)) != null) {
      try {
        URL url = new URL(targetUrl);
        targets.add(new Target(url, id));
      } catch (MalformedURLException mue) {
        mue.printStackTrace(System.err);
      }
      id++;
    }

    // The list is built locally first, so an exception while reading config leaves the previous
    // list in place.
    this.targets = new CopyOnWriteArrayList<>(targets);
  }

  /**
   * Get the list of target
   *
   * @return list of target
   */
  public List<Target> getTargets() {
    // Returns the live list, not a copy, until a rebuild replaces it.
    return targets;
  }

  /** {@inheritDoc} */
  public void clearTargets() {
    // Each target's count number maps back to its key. For example, count 2 becomes target.2 with
    // the value "__DELETE__".
    final List<Target> targets = getTargets();
    final Map<String, String> update = new HashMap<>();

    for (Target target : targets) {
      final int countNumber = target.getCountNumber();
      // A special value that marks the key for deletion
      update.put("target." + countNumber, "__DELETE__");
    }
    // The in-memory list is cleared before config is updated. If applyChanges throws, the list
    // stays empty until the next rebuild.
    this.targets.clear();
    try {
      // clear targets config.
      configuration.applyChanges(update);
    } catch (ConfigurationInvalidException e) {
      e.printStackTrace();
    }
  }

  /** {@inheritDoc} */
  public void handleEvent(Event event) {
    buildTargetsList();
  }

  /**
   * Bind the configuration
   *
   * @param configuration
   *          the configuration
   */
  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * Un-Bind the configuration
   *
   * @param configuration
   *          the configuration
   */
  protected void unbindConfiguration(IConfiguration configuration) {
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }
}
