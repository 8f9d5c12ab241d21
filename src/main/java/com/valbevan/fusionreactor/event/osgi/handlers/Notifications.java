/*
 * Keeps a set of warning notifications in a notification manager in step with configuration and
 * with calls from other code. On activation it registers itself as a handler for
 * "SpecialNotificationChangeEvent", takes the manager from the notification service, and runs
 * setNotifications, which is run again on each such event. The request-capture and CPU/thread
 * warnings are switched on or off from configuration values. The corrupt-instance and pre-4
 * warnings are switched only through public static methods called from outside. Every notification
 * and the manager are held in static fields, where a non-null notification field means that
 * warning is currently registered.
 */
package com.valbevan.fusionreactor.event.osgi.handlers;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotificationManager;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Notifications implements EventHandler {

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private INotificationService notificationService;

  /**
   * Static and assigned in activate; the static register and deregister methods below call it, so
   * they need an activation to have run first.
   */
  private static INotificationManager manager;
  private static DefaultNotification cpuNotification;
  private static DefaultNotification reqNotification;
  private static DefaultNotification corruptInstanceNotification;
  private static DefaultNotification pre4InstanceNotification;
  /**
   * Shared "Instance Manager" source, created lazily by whichever of the corrupt-instance or pre-4
   * registrations runs first and then reused by both.
   */
  private static INotificationSource notificationSource;
  private ServiceRegistration serviceRegistry;

  /**
   * Register for the special notification change event.
   *
   * @param context
   *          the component context
   */
  protected void activate(ComponentContext context) {

    Dictionary<String, Object> props = new Hashtable<>();
    props.put("event.topics", "SpecialNotificationChangeEvent");
    props.put("Service Name", this.getClass().getName());
    serviceRegistry = context.getBundleContext().registerService(EventHandler.class.getName(), this, props);

    // Taken after the handler is registered but before setNotifications, because setNotifications
    // registers warnings through it.
    manager = notificationService.getManagerInstance();
    setNotifications();
  }

  /**
   * Unregister the event handler.
   *
   * @param context
   *          the component context
   */
  protected void deactivate(ComponentContext context) {
    try {
      // The registration is null if activate stopped before registering, and an
      // IllegalStateException from an already unregistered registration is ignored.
      if(serviceRegistry != null) {
      serviceRegistry.unregister();
      }
    } catch (IllegalStateException e) {
      // swallow
    }
  }

  /**
   * Register the CPU notification if not set.
   *
   */
  private void registerCPUNotification() {
    // The null check means that repeated calls, one per change event while capture stays on,
    // register the warning only once.
    if (cpuNotification == null) {
      cpuNotification = new DefaultNotification("Warning - CPU/Thread Status Logging is Enabled",
          "CPU/Thread Status Logging is enabled.  This functionality will consume disk resources quickly and should be turned off in Resource Settings as soon as possible.",
          (short) 1, false, new INotificationSource() {

            public String getName() {
              return "Resource Settings";
            }

            public String getID() {
              return "cd716060-6112-11e0-80e3-0800200c9a66";
            }

          });
      manager.registerNotification(cpuNotification);
    }
  }

  /**
   * Deregister the CPU notification
   *
   */
  private void deregisterCPUNotification() {
    if (cpuNotification != null) {
      manager.deregisterNotification(cpuNotification);
      // Clearing the field lets a later register call build and register a fresh notification.
      cpuNotification = null;
    }
  }

  /**
   * Register a notification for requests
   *
   */
  private void registerReqNotification() {
    if (reqNotification == null) {
      reqNotification = new DefaultNotification("Warning - Request Capture is Enabled",
          "Request Capture to Disk is enabled.  This functionality will consume disk resources quickly and should be turned off in Request Settings as soon as possible.",
          (short) 1, false, new INotificationSource() {

            public String getName() {
              return "Request Settings";
            }

            public String getID() {
              return "e4d8dbf0-60fb-11e0-80e3-0800200c9a66";
            }

          });
      manager.registerNotification(reqNotification);
    }
  }

  /**
   * Deregister a notification for requests
   *
   */
  private void deregisterReqNotification() {
    // Safe to call when the warning was never registered, since the null check makes it a no-op.
    if (reqNotification != null) {
      manager.deregisterNotification(reqNotification);
      reqNotification = null;
    }
  }

  /**
   * Register the notification for instances older than version 4.
   *
   */
  public static void registerPre4InstanceNotification() {
    if (pre4InstanceNotification == null) {
      if (notificationSource == null) {
        initializeNotificationSource();
      }
      pre4InstanceNotification = new DefaultNotification("Warning - Instances Not Updated",
          "FusionReactor Administration Manager has detected instances of FusionReactor with versions prior to 4. This is an unsupported configuration. Please use the Update links provided in the Instance Manager to update these instances at the earliest opportunity.",
          (short) 1, false, notificationSource);
      manager.registerNotification(pre4InstanceNotification);
    }
  }

  /**
   * Deregister the corrupt instance notification.
   *
   */
  public static void deregisterCorruptInstanceNotification() {
    if (corruptInstanceNotification != null) {
      manager.deregisterNotification(corruptInstanceNotification);
      corruptInstanceNotification = null;
    }
  }

  /**
   * Register the corrupt instance notification.
   *
   */
  public static void registerCorruptInstanceNotification() {
    // Follows the same lazy-source pattern as the pre-4 warning; both use notificationSource, so
    // deregistering one leaves the source in place for the other.
    if (corruptInstanceNotification == null) {
      if (notificationSource == null) {
        initializeNotificationSource();
      }
      corruptInstanceNotification = new DefaultNotification("Warning - Corrupt Instances",
          "FusionReactor Administration Manager has detected instances of FusionReactor with corrupted configurations. Please use the Instance Manager to reinstall this instance and restart its container at the earliest opportunity.",
          (short) 1, false, notificationSource);
      manager.registerNotification(corruptInstanceNotification);
    }
  }

  /**
   * Deregister the notification for instances older than version 4.
   *
   */
  public static void deregisterPre4InstanceNotification() {
    // Only the notification is dropped; the shared source stays set for reuse.
    if (pre4InstanceNotification != null) {
      manager.deregisterNotification(pre4InstanceNotification);
      pre4InstanceNotification = null;
    }
  }

  /**
   * Initialize the notification source
   *
   */
  private static void initializeNotificationSource() {
    notificationSource = new INotificationSource() {

      public String getName() {
        return "Instance Manager";
      }

      public String getID() {
        return "49e3a9b0-a25d-11e0-8264-0800200c9a66";
      }

    };
  }

  /**
   * Wire config to notifications.
   *
   */
  public void setNotifications() {
    String serializerModeString = configuration.getStringValue("serializer.active");
    // Any value other than OFF, in any letter case, counts as capture enabled: "off" deregisters
    // the warning, while "ON" or any other text registers it. The value must be non-null, because
    // equalsIgnoreCase is called on it.
    if (!serializerModeString.equalsIgnoreCase("OFF")) {
      registerReqNotification();
    } else {
      deregisterReqNotification();
    }

    // A missing key defaults to false, so the CPU warning is removed unless mbean.cpu is set to
    // true.
    if (configuration.getBooleanValue("mbean.cpu", false)) {
      registerCPUNotification();
    } else {
      deregisterCPUNotification();
    }
  }

  /** {@inheritDoc} */
  public void handleEvent(Event event) {
    // The event's contents are not read; both settings are simply read again from configuration.
    setNotifications();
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
    // The field is cleared only when the departing service is the one held, so a replacement that
    // was bound before this unbind is kept.
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }

  /**
   * Bind the notification service
   *
   * @param notificationService
   *          the service
   */
  protected void bindNotificationService(INotificationService notificationService) {
    this.notificationService = notificationService;
  }

  /**
   * Un-bind the notification service
   *
   * @param service
   *          the service
   */
  protected void unbindNotificationService(INotificationService service) {
    if (notificationService == service) {
      notificationService = null;
    }
  }
}
