package com.valbevan.fusionreactor.config.osgi;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * Starts the configuration service on a home folder, as SCR does with the framework property fr.home;
 * binds services to a component through its bind methods.
 */
public final class TestConfiguration {

    private TestConfiguration() {
    }

    public static ConfigurationService start(final File home) throws Exception {
        final BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(TestConfiguration.class.getClassLoader(),
                new Class<?>[] { BundleContext.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getProperty".equals(method.getName()) && "fr.home".equals(args[0]) ? home.getPath() : null;
                    }
                });
        ComponentContext context = (ComponentContext) Proxy.newProxyInstance(TestConfiguration.class.getClassLoader(),
                new Class<?>[] { ComponentContext.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getBundleContext".equals(method.getName()) ? bundleContext : null;
                    }
                });
        ConfigurationService configuration = new ConfigurationService();
        configuration.activate(context);
        return configuration;
    }

    /**
     * Calls, as SCR does, each bind method of the component that takes one of the services.
     */
    public static <T> T bind(T component, Object... services) throws Exception {
        for (Class<?> type = component.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                for (Object service : services) {
                    if (method.getName().startsWith("bind") && method.getParameterTypes().length == 1
                            && method.getParameterTypes()[0].isInstance(service)) {
                        method.setAccessible(true);
                        method.invoke(component, service);
                    }
                }
            }
        }
        return component;
    }

    /**
     * Calls the component's activate method, as SCR does once its services are bound (no component context).
     */
    public static <T> T activate(T component) throws Exception {
        Method activate = component.getClass().getDeclaredMethod("activate", ComponentContext.class);
        activate.setAccessible(true);
        activate.invoke(component, (Object) null);
        return component;
    }
}
