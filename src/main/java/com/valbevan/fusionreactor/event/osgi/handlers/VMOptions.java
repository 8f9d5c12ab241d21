package com.valbevan.fusionreactor.event.osgi.handlers;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.ThreadMXBeanUtil;

import java.lang.management.ManagementFactory;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Pushes heap dump settings from config onto the running VM at activation and on every
 * vmOptionsChangeEvent.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class VMOptions implements EventHandler {

  // The configuration
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  private ServiceRegistration serviceRegistry;

  /**
   * Set the vm options if set.
   *
   * @param context
   *          the component context
   */
  @Activate
  protected void activate(ComponentContext context) {

    // should we set the VM options
    boolean heapDump = configuration.getBooleanValue("vm.heapdumponoutofmemoryerror");
    // At activation, options are pushed only when heap dumps are enabled. A change event always
    // pushes the flag, including false.
    if (heapDump) {
      setVMOptions();
    }

    Dictionary<String, Object> props = new Hashtable<>();
    props.put("event.topics", "vmOptionsChangeEvent");
    props.put("Service Name", VMOptions.class.getName());
    // Registered after the initial push, so only later changes arrive as events.
    serviceRegistry = context.getBundleContext().registerService(EventHandler.class.getName(), this, props);
  }

  /**
   * Unregister the event handler.
   *
   * @param context
   *          the component context
   */
  @Deactivate
  protected void deactivate(ComponentContext context) {
    try {
      if(serviceRegistry != null) {
        serviceRegistry.unregister();
      }
    } catch (IllegalStateException e) {
      // swallow
    }
  }

  /**
   * Wire the config to the vm options
   *
   */
  private void setVMOptions() {
    try {
      // Re-read on each call, so a change event applies the current value.
      boolean heapDump = configuration.getBooleanValue("vm.heapdumponoutofmemoryerror");
      setVMOption("HeapDumpOnOutOfMemoryError", String.valueOf(heapDump));
      if (heapDump) {
        // The path is sent only when heap dumps are enabled.
        setVMOption("HeapDumpPath", configuration.getStringValue("vm.heapdumppath"));
      }
    } catch (Exception e) {
      // A failure from either call ends up here. If the flag call fails, the path is not set.
      System.err.println("Warning: The FusionReactor is unable to setVMOptions on this VM.");
    }
  }

  /**
   * Set an option on the VM
   *
   * @param name
   *          the option name
   * @param value
   *          the option value
   * @return the result of the invocation, or null if management is not available
   * @throws Exception
   *           if the option cannot be set
   */
  public static Object setVMOption(String name, String value) throws Exception {
    // Returns null without touching the VM. setVMOptions() treats that the same as success.
    if (!ThreadMXBeanUtil.isManagementAvailable()) {
      return null;
    }
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    // The HotSpot diagnostic MBean. On a VM without it, invoke throws InstanceNotFoundException,
    // and it rejects flags that are not writable.
    ObjectName oname = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
    Object[] params = new Object[] { name, value };
    // Must match the two String parameters of setVMOption exactly, or the invocation is not found.
    String[] sigs = new String[] { "java.lang.String", "java.lang.String" };
    return mbs.invoke(oname, "setVMOption", params, sigs);
  }

  /** {@inheritDoc} */
  public void handleEvent(Event event) {
    setVMOptions();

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
