package com.valbevan.fusionreactor.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Starts the program: an embedded Felix framework doing the agent host's part, with every bundle
 * of the bundles folder (third-party services, stubs-api, the core bundle, the host stand-ins).
 * <p>
 * System properties: {@value #HOME} (instance home, default ./fr-home), {@value #BUNDLES} (default
 * the bundles folder beside the jar), {@code org.osgi.service.http.port} (default the one saved in
 * the home's conf/reactor.conf, else 8080, served on 127.0.0.1); any {@code org.osgi.*}, {@code felix.*} or {@code org.apache.felix.*} property
 * overrides the framework property of that name; {@value #EXAMPLE} names an application class of the
 * test classes beside the jar that is run inside the framework after the start, and again with the
 * words of each line typed on the console as its arguments.
 */
public class Launcher
{
    /** Instance home folder (settings, logs, framework cache); also a framework property. */
    public static final String HOME = "fr.home";
    public static final String BUNDLES = "launcher.bundles";
    public static final String EXAMPLE = "launcher.example";

    private static final String[] LEVELS = { "?", "ERROR", "WARNING", "INFO", "DEBUG" };

    public static void main(String[] args) throws Exception
    {
        File jarDir = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        File bundles = new File(System.getProperty(BUNDLES, new File(jarDir, "bundles").getPath()));
        File home = new File(System.getProperty(HOME, "fr-home"));
        Map<String, String> settings = new HashMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("org.osgi.") || name.startsWith("felix.") || name.startsWith("org.apache.felix.")) {
                settings.put(name, System.getProperty(name));
            }
        }
        final Framework fw = launch(bundles, home, settings);
        Runtime.getRuntime().addShutdownHook(new Thread("launcher shutdown")
        {
            public void run()
            {
                Launcher.stop(fw);
            }
        });
        System.out.println("Started; home " + fw.getBundleContext().getProperty(HOME) + ", HTTP on 127.0.0.1:"
                + fw.getBundleContext().getProperty("org.osgi.service.http.port") + ". Ctrl-C stops.");
        String example = System.getProperty(EXAMPLE);
        if (example != null) {
            URL classes = new File(jarDir, "test-classes").toURI().toURL();
            runExample(fw, classes, example);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null;) {
                runExample(fw, classes, example, line.trim().isEmpty() ? new String[0] : line.trim().split("\\s+"));
            }
        }
        fw.waitForStop(0);
    }

    /**
     * Starts the framework with the jars of {@code bundles} (installed and started in file-name
     * order) and prints each bundle and each component that is not active.
     */
    public static Framework launch(File bundles, File home, Map<String, String> settings) throws Exception
    {
        home = home.getAbsoluteFile();
        home.mkdirs();
        Map<String, String> cfg = new HashMap<String, String>();
        cfg.put(Constants.FRAMEWORK_STORAGE, new File(home, "felix-cache").getPath());
        cfg.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        cfg.put(Constants.FRAMEWORK_BOOTDELEGATION, "sun.*,com.sun.*");
        cfg.put("org.osgi.service.http.port", "8080");
        cfg.put("org.apache.felix.http.host", "127.0.0.1");
        cfg.put("felix.log.level", "1");
        cfg.put("org.osgi.service.log.admin.loglevel", "INFO");
        // the HTTP settings saved on the settings page (its encrypted passwords aside)
        File conf = new File(home, "conf/reactor.conf");
        if (conf.isFile()) {
            Properties saved = new Properties();
            try (InputStream in = new FileInputStream(conf)) {
                saved.load(in);
            }
            for (String name : saved.stringPropertyNames()) {
                if ((name.startsWith("org.osgi.service.http.") || name.startsWith("org.apache.felix.http")) && !name.endsWith(".password")) {
                    cfg.put(name, saved.getProperty(name));
                }
            }
        }
        cfg.putAll(settings);
        cfg.put(HOME, home.getPath());

        Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(cfg);
        fw.init();
        BundleContext ctx = fw.getBundleContext();
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("LaunchRegistry", "true");
        ctx.registerService(Map.class, new ConcurrentHashMap<Object, Object>(), props);
        echoLog(ctx);

        File[] jars = bundles.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            throw new IllegalStateException("No bundles in " + bundles.getAbsolutePath());
        }
        Arrays.sort(jars);
        Bundle[] installed = new Bundle[jars.length];
        for (int i = 0; i < jars.length; i++) {
            installed[i] = ctx.installBundle(jars[i].toURI().toString());
        }
        fw.start();
        for (Bundle b : installed) {
            if (b.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                try {
                    b.start();
                }
                catch (BundleException e) {
                    System.out.println("[launcher] " + b.getSymbolicName() + " did not start: " + e.getMessage());
                }
            }
        }
        for (Bundle b : ctx.getBundles()) {
            if (b.getState() != Bundle.ACTIVE && b.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                System.out.println("[launcher] not active: " + b.getSymbolicName()
                        + (b.getState() == Bundle.INSTALLED ? " (not resolved)" : " (state " + b.getState() + ")"));
            }
        }
        reportComponents(ctx);
        return fw;
    }

    /**
     * Prints each Declarative Services component that is unsatisfied (with its missing references)
     * or failed to activate, read from SCR's ServiceComponentRuntime (through reflection: the DS
     * API is not on the launcher's class path).
     */
    private static void reportComponents(BundleContext ctx)
    {
        ServiceReference<?> ref = ctx.getServiceReference("org.osgi.service.component.runtime.ServiceComponentRuntime");
        if (ref == null) {
            System.out.println("[launcher] no Declarative Services runtime");
            return;
        }
        try {
            Object scr = ctx.getService(ref);
            Class<?> type = scr.getClass().getClassLoader().loadClass(
                    "org.osgi.service.component.runtime.ServiceComponentRuntime");
            Method descriptions = type.getMethod("getComponentDescriptionDTOs", Bundle[].class);
            Method configurations = null;
            for (Method m : type.getMethods()) {
                if (m.getName().equals("getComponentConfigurationDTOs")) {
                    configurations = m;
                }
            }
            for (Object d : (Collection<?>) descriptions.invoke(scr, (Object) new Bundle[0])) {
                String name = (String) d.getClass().getField("name").get(d);
                Map<Object, Object> interfaces = new HashMap<Object, Object>();
                for (Object r : (Object[]) d.getClass().getField("references").get(d)) {
                    interfaces.put(r.getClass().getField("name").get(r), r.getClass().getField("interfaceName").get(r));
                }
                Collection<?> configs = (Collection<?>) configurations.invoke(scr, d);
                if (configs.isEmpty()) {
                    System.out.println("[launcher] component " + name + ": not enabled or no configuration");
                }
                for (Object c : configs) {
                    int state = (Integer) c.getClass().getField("state").get(c);
                    if (state == 2) {
                        StringBuilder missing = new StringBuilder();
                        for (Object r : (Object[]) c.getClass().getField("unsatisfiedReferences").get(c)) {
                            missing.append(' ').append(interfaces.get(r.getClass().getField("name").get(r)));
                        }
                        System.out.println("[launcher] component " + name + ": missing" + missing);
                    }
                    else if (state == 16) {
                        System.out.println("[launcher] component " + name + ": activation failed: "
                                + c.getClass().getField("failure").get(c));
                    }
                    else if (state == 1) {
                        System.out.println("[launcher] component " + name + ": no configuration");
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println("[launcher] cannot list components: " + e);
        }
    }

    /**
     * Runs main(args) of a class of the folder {@code classes} inside the framework: its class
     * loader sees the core bundle's classes (the API) as the monitored application's code does. A
     * failure is printed.
     */
    public static void runExample(Framework fw, URL classes, final String name, String... args)
    {
        try {
            for (Bundle b : fw.getBundleContext().getBundles()) {
                if ("core-bundle".equals(b.getSymbolicName())) {
                    // The example's own classes are defined here first: the framework would hand a
                    // request for them to the caller's loader when that one can see them too.
                    ClassLoader loader = new URLClassLoader(new URL[] { classes }, b.adapt(BundleWiring.class).getClassLoader())
                    {
                        protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException
                        {
                            synchronized (getClassLoadingLock(n)) {
                                Class<?> c = findLoadedClass(n);
                                return c != null ? c : n.startsWith(name) ? findClass(n) : super.loadClass(n, resolve);
                            }
                        }
                    };
                    loader.loadClass(name).getMethod("main", String[].class).invoke(null, (Object) args);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /** Stops the framework and waits for it. */
    public static void stop(Framework fw)
    {
        try {
            fw.stop();
            fw.waitForStop(30000);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints every LogService entry (history, then new ones) once a LogReaderService appears. The
     * log API is not on the launcher's class path, so the listener is a proxy of the log bundle's
     * LogListener interface.
     */
    private static void echoLog(final BundleContext ctx) throws InvalidSyntaxException
    {
        final String reader = "org.osgi.service.log.LogReaderService";
        ctx.addServiceListener(new ServiceListener()
        {
            public void serviceChanged(ServiceEvent event)
            {
                if (event.getType() == ServiceEvent.REGISTERED) {
                    hook(ctx, event.getServiceReference());
                }
            }
        }, "(" + Constants.OBJECTCLASS + "=" + reader + ")");
    }

    private static void hook(BundleContext ctx, ServiceReference<?> ref)
    {
        try {
            Object service = ctx.getService(ref);
            ClassLoader cl = service.getClass().getClassLoader();
            Class<?> readerType = cl.loadClass("org.osgi.service.log.LogReaderService");
            Class<?> listenerType = cl.loadClass("org.osgi.service.log.LogListener");
            final Class<?> entryType = cl.loadClass("org.osgi.service.log.LogEntry");
            Object listener = Proxy.newProxyInstance(cl, new Class<?>[] { listenerType }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
                {
                    if (m.getName().equals("logged")) {
                        print(entryType, a[0]);
                        return null;
                    }
                    if (m.getName().equals("equals")) {
                        return proxy == a[0];
                    }
                    return m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "log echo";
                }
            });
            @SuppressWarnings("unchecked")
            List<Object> history = Collections.list((Enumeration<Object>) readerType.getMethod("getLog").invoke(service));
            Collections.reverse(history);
            for (Object entry : history) {
                print(entryType, entry);
            }
            readerType.getMethod("addLogListener", listenerType).invoke(service, listener);
        }
        catch (Exception e) {
            System.out.println("[launcher] cannot echo the log: " + e);
        }
    }

    /** Prints an entry; framework events below WARNING (bundle and service changes) are left out. */
    private static void print(Class<?> type, Object entry) throws Exception
    {
        int level = (Integer) type.getMethod("getLevel").invoke(entry);
        Object message = type.getMethod("getMessage").invoke(entry);
        if (level > 2 && String.valueOf(message).matches("(Bundle|Service|Framework)Event .*")) {
            return;
        }
        Bundle b = (Bundle) type.getMethod("getBundle").invoke(entry);
        Throwable t = (Throwable) type.getMethod("getException").invoke(entry);
        System.out.println("[" + (level > 0 && level < LEVELS.length ? LEVELS[level] : String.valueOf(level)) + "] "
                + (b == null ? "" : b.getSymbolicName() + ": ") + message);
        if (t != null) {
            t.printStackTrace(System.out);
        }
    }
}
