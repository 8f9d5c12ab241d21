package com.valbevan.fusionreactor.helpers;

import com.valbevan.fusionreactor.core.FusionReactor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.ServiceReference;

/**
 * find and cache OSGi services
 */
public abstract class OsgiServiceFinder {

  private static Map<Class, Object> cache = Collections.synchronizedMap(new HashMap<Class, Object>());

  /**
   * Find a OSGi service by its class name. This will resolve the service from the OSGi container. If it can not find the class then it will
   * return null
   *
   * @param classToFind class of service to find
   * @param <T>         type to return
   */
  static public <T> T find(Class classToFind) {
    // Only found services are cached. A lookup that found nothing is retried on every call, so a
    // service registered later is still picked up.
    if (cache.get(classToFind) == null) {
      if (FusionReactor.bundleContext != null) {
        ServiceReference sr = FusionReactor.bundleContext.getServiceReference(classToFind.getName());
        if (sr != null) cache.put(classToFind, FusionReactor.bundleContext.getService(sr));
      }
    }

    // Unchecked cast; the caller's T must match the class asked for, or the mismatch only shows
    // where the result is used.
    return (T) cache.get(classToFind);
  }

}
