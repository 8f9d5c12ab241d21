package com.valbevan.fusionreactor.core.universalProcessor;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.Queue;
import com.valbevan.fusionreactor.metrics.LocalMetricsFactory;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.metrics.MetricsGenerationException;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Runs as its own thread. Every five seconds it adds a local metrics sample to a bounded history
 * queue. The sampling loop and the readers all lock on metricsCacheSemaphore.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class ServiceCommandMetricsCache extends Thread {

  // The osgi configuration manager to wire to
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IConfiguration configuration;

  // The log service to bind to
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IFusionLoggerService logService;

  // Is this running
  private boolean running = true;

  // Used to sync access to this service.
  public static Object metricsCacheSemaphore = new Object();

  // Contains the generated metrics.
  private Queue historicalMetrics = null;

  // The registration service
  private ServiceRegistration serviceRegistration = null;

  // The local thread for this process.
  Thread cacheThread;

  /**
   * The activation function of this service for OSGi.
   *
   * @param context
   *          the component context for this osgi instance.
   */
  protected void activate(ComponentContext context) {
    // This must come before start(), because Thread.setDaemon throws IllegalThreadStateException
    // once the thread is running. As a daemon, the thread does not keep the JVM alive.
    setDaemon(true);
    // The queue capacity comes from configuration and defaults to one data point. It must exist
    // before start(), because run() reads its max length straight away.
    historicalMetrics = new Queue(configuration.getIntValue("metric.historical.datapoints", 1));

    start();
    serviceRegistration = context.getBundleContext().registerService(
        ServiceCommandMetricsCache.class.getName(), this, null);
  }

  /**
   * The deactivation function of this service for OSGi.
   *
   * @param context
   *          the component context for this osgi instance.
   */
  protected void deactivate(ComponentContext context) {
    halt();
    if (serviceRegistration != null) {
      serviceRegistration.unregister();
    }
  }

  /**
   * The run process for this service
   */
  @Override
  public void run() {
    try {
      Thread.currentThread().setName("FusionReactor Enterprise Service - Local Metrics Cache");
      // Recorded so that halt() can interrupt the sleep. If halt() runs before this point, only
      // the running flag stops the loop.
      cacheThread = Thread.currentThread();
      log("reactor", Level.INFO,
              "FusionReactor Enterprise Service - Local Metrics Cache - Running (Cache size: " +
                      historicalMetrics.getMaxLength() + ")");

      while (running) {

        try {

          // Only generate metrics once the reactor is initialized.
          if (FusionReactorService.initialized) {

            // Sampling holds the shared lock, so toArray() and getMetrics() wait until the add has
            // finished.
            synchronized (metricsCacheSemaphore) {

              try {
                historicalMetrics.add(LocalMetricsFactory.getInstance().generate(true, 5));
              }
              catch (MetricsGenerationException | RuntimeException mge) {
                log("reactor", Level.WARNING,
                        "ServiceCommandMetricsCache - while generating local metrics: " + mge.getMessage());
                FusionReactorService.log(mge);
              }
              catch (NoSuchMethodException e) {}
            }
          }

          // The sleep is outside the lock, so readers are not blocked between samples.
          Thread.sleep(5000);

        }
        catch (InterruptedException ie) {
          // An interrupt from halt() lands here. The loop then rechecks running and exits.
          continue;
        }
        catch (Exception e) {
          // Any other exception skips this pass's sleep and goes straight back to the running
          // check.
          continue;
        }
      }
    }
    finally {
      // Logged however run() ends, including by an Error.
      log("reactor", Level.INFO, "FusionReactor Enterprise Service - Local Metrics Cache - Halting.");
    }
  }

  /**
   * Gets all generated metrics.
   *
   * @return all metrics.
   */
  public Metrics[] toArray() {
    Metrics[] result;
    synchronized (metricsCacheSemaphore) {

      // Null entries are dropped. The result is a fresh array, and it is empty when nothing has
      // been generated yet.
      Vector metricDataVector = new Vector();

      for (Iterator iterator = historicalMetrics.iterator(); iterator.hasNext();) {

        Metrics mdata = (Metrics) iterator.next();
        if (mdata != null) {
          metricDataVector.add(mdata);
        }
      }

      result = (Metrics[]) metricDataVector.toArray(new Metrics[metricDataVector.size()]);

    }
    return result;
  }

  /**
   * Gets the most recently generated metrics.
   *
   * @return the latest metrics, or null if none have been generated.
   */
  public Metrics getMetrics() {
    synchronized (metricsCacheSemaphore) {
      if (historicalMetrics.size() > 0) {
        return (Metrics) historicalMetrics.getLast();
      } else {
        return null;
      }
    }

  }


  /**
   * Stops the cache thread.
   */
  public synchronized void halt() {
    // Clearing the flag ends the loop at its next check. The interrupt cuts short a sleep that is
    // in progress.
    running = false;

    if (cacheThread != null) {
      cacheThread.interrupt();
    }
  }

  /**
   * Log this information out
   *
   * @param log
   *          the log to write to
   * @param level
   *          the level of the log message
   * @param message
   *          the message
   */
  public void log(String log, Level level, String message) {
    // Messages are dropped while no log service is bound.
    if (logService != null) {
      logService.log(log, level, message);
    }
  }

  /**
   * Bind the configuration manager to this service.
   *
   * @param configuration
   *          the manager
   */
  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * Un-Bind the configuration from this service.
   *
   * @param configuration
   *          the manager
   */
  protected void unbindConfiguration(IConfiguration configuration) {
    // Cleared only if it is the same instance, so a late unbind does not drop a replacement that
    // is already bound.
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }


  /**
   * Bind the log service to this service
   *
   * @param logService
   *          the log
   */
  protected void bindLogService(IFusionLoggerService logService) {
    this.logService = logService;
  }

  /**
   * Un-bind the log service from this service.
   *
   * @param service
   *          the log service
   */
  protected void unbindLogService(IFusionLoggerService service) {
    if (logService == service) {
      logService = null;
    }
  }
}
