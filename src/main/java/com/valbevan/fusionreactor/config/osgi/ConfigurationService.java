/*
 * Keeps the instance settings in two layers, saved settings over defaults, writes them to a file
 * and posts events when effective values change. activate must run first: it loads the bundled
 * defaults, lets framework properties override them, adds home-based paths, loads the saved file
 * and saves it again. Reads go through getStringValue, where some system properties win over both
 * layers. setValue, removeKey and applyChanges all funnel into store, which validates, updates the
 * settings under this object's lock, saves, and then posts one event per matching topic.
 */
package com.valbevan.fusionreactor.config.osgi;

import com.valbevan.fusionreactor.config.Validation;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.events.IConfigurationEvent;
import com.valbevan.fusionreactor.osgi.configuration.IUsageData;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The configuration service: the settings file &lt;home&gt;/conf/reactor.conf over the defaults
 * shipped in conf/reactor-defaults.properties; posts change events through EventAdmin.
 * The home folder is the framework property fr.home, else the working directory.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({ IConfiguration.class, com.valbevan.fusionreactor.osgi.configuration.IConfiguration.class, IUsageData.class })
public class ConfigurationService implements IConfiguration, com.valbevan.fusionreactor.osgi.configuration.IConfiguration, IUsageData {

    // Sentinel value that removes a key instead of storing it; setValue and applyChanges turn null
    // values into it.
    public static final String DELETE = "__DELETE__";
    // Placeholder a form sends back for a stored secret it showed masked; applyChanges skips any
    // change carrying it.
    private static final String MASK = "********";
    private static final String ENCRYPT_LIST = "ignore_encrypt_des";
    // Passed in changes only to name the edited server in the event; store never saves it.
    private static final String MODIFIED_SERVER = "remoting.server.modified.id";
    // Raw form keys that are request parameters, not settings; they are matched before "__" is
    // turned into dots.
    private static final Set<String> REQUEST_KEYS = new HashSet<String>(Arrays.asList("p", "_", "callback", "__toc", "__selected"));

    /**
     * Topics that no IConfigurationEvent declares but handlers subscribe to: the topic, then its
     * watched keys (a trailing '*' matches a prefix).
     */
    private static final String[][] TOPICS = {
            { "proxyEvent", "fr.http.proxy*" },
            { "facChangeEvent", "fac.*", "target.*", "fram.sendmode" },
            { "SchedulerEvent", "poll", "loggers.new" },
            { "SpecialNotificationChangeEvent", "serializer.active", "mbean.cpu" },
            { "vmOptionsChangeEvent", "vm.heapdump*" },
            { "RemotingServersChangeEvent", "remoting.*" },
            { "instanceNameChangeEvent", "name" },
            { "tocRefreshEvent", "enterprise.monitor" } };

    // Optional and dynamic, so it may be null or replaced at any time; post copies it into a local
    // once.
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile EventAdmin eventAdmin;

    @Reference(name = "configurationEvent", referenceInterface = IConfigurationEvent.class,
            cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC,
            bind = "bindConfigurationEvent", unbind = "unbindConfigurationEvent")
    private final List<IConfigurationEvent> configurationEvents = new CopyOnWriteArrayList<IConfigurationEvent>();

    /** Shipped defaults, then values of this run (home folders, framework properties). */
    private final Properties defaults = new Properties();
    /** The saved settings. */
    private final Properties settings = new Properties();
    private File file;

    protected void activate(ComponentContext context) throws IOException {
        String home = context.getBundleContext().getProperty("fr.home");
        File homeDir = new File(home == null ? System.getProperty("user.dir") : home).getAbsoluteFile();
        InputStream in = getClass().getResourceAsStream("/conf/reactor-defaults.properties");
        try {
            defaults.load(in);
        } finally {
            in.close();
        }
        // Only keys present in the shipped defaults can be overridden by framework properties;
        // other framework properties are not read here.
        for (String key : defaults.stringPropertyNames()) {
            String framework = context.getBundleContext().getProperty(key);
            if (framework != null) {
                defaults.setProperty(key, framework);
            }
        }
        // These home-based paths and the start time are set after the override loop, so a
        // framework property cannot replace them.
        defaults.setProperty("instance_location", homeDir.getPath());
        defaults.setProperty("logpath", new File(homeDir, "log").getPath());
        defaults.setProperty("logdir", new File(homeDir, "log").getPath());
        defaults.setProperty("html_path", new File(homeDir, "html").getPath());
        defaults.setProperty("server.start.time", String.valueOf(System.currentTimeMillis()));

        file = new File(new File(homeDir, "conf"), "reactor.conf");
        // A missing settings file is not an error; the instance then starts from defaults alone.
        if (file.isFile()) {
            in = new FileInputStream(file);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        }
        // Values unique to this instance are made once and kept.
        if (settings.getProperty("fruid") == null) {
            settings.setProperty("fruid", UUID.randomUUID().toString());
        }
        if (settings.getProperty("secret") == null) {
            settings.setProperty("secret", UUID.randomUUID().toString().replace("-", ""));
        }
        // Saving on every activation creates the conf folder and file if needed and writes the
        // generated identifiers, so they stay the same on later starts.
        save();
    }

    /*
     * Reads
     */

    public synchronized String getStringValue(String key) {
        // Form keys are normalized first, so "ed__ds__url" and "ed.ds.url" read the same value.
        key = key(key);
        String system = null;
        // Two key families can be overridden from the JVM: "ed.ds.url" reads the system property
        // "fr.ed.ds.url", while "fr.http.proxyHost" reads the property of the same name. An empty
        // system value is ignored, and the layers below are used.
        if (key.startsWith("ed.ds.")) {
            system = System.getProperty("fr." + key);
        } else if (key.startsWith("fr.http.proxy")) {
            system = System.getProperty(key);
        }
        if (system != null && !system.isEmpty()) {
            return system;
        }
        String value = settings.getProperty(key);
        // Saved settings win over defaults; the result is null only when neither layer has the
        // key.
        return value != null ? value : defaults.getProperty(key);
    }

    public String getStringValue(String key, String defaultValue) {
        String value = getStringValue(key);
        return value == null ? defaultValue : value;
    }

    public String getStringValueOrDefault(String key, String defaultValue) {
        return getStringValue(key, defaultValue);
    }

    public boolean getBooleanValue(String key) {
        return getBooleanValue(key, false);
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        String value = getStringValue(key);
        // Boolean.parseBoolean gives true only for "true" in any case, so other text such as "yes"
        // reads as false, not as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public boolean getBooleanValueOrDefault(String key, boolean defaultValue) {
        return getBooleanValue(key, defaultValue);
    }

    /**
     * An absent or unreadable value gives the shipped default, else 0.
     */
    public int getIntValue(String key) {
        // The long is narrowed by a cast, so values outside the int range wrap instead of failing.
        return (int) getLongValue(key);
    }

    public int getIntValue(String key, int defaultValue) {
        return (int) getLongValue(key, defaultValue);
    }

    public long getLongValue(String key) {
        // The fallback is the default layer's value parsed as a number, else 0. For example, with
        // "abc" stored and a default of "5", the result is 5.
        return getLongValue(key, parse(defaults.getProperty(key(key)), 0));
    }

    public long getLongValue(String key, long defaultValue) {
        return parse(getStringValue(key), defaultValue);
    }

    private static long parse(String value, long defaultValue) {
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getEncodedValue(String key) {
        String value = getStringValue(key);
        return value == null || value.isEmpty() ? value : Des.dec(value);
    }

    public synchronized Properties getAsProperties() {
        Properties all = new Properties();
        // Settings are added after defaults so they replace them. Then each fr.ed.ds.* and
        // fr.http.proxy* system property adds its key with getStringValue's result, so a non-empty
        // system value wins; for example, fr.ed.ds.user becomes the key ed.ds.user.
        all.putAll(defaults);
        all.putAll(settings);
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("fr.ed.ds.") || key.startsWith("fr.http.proxy")) {
                String name = key.startsWith("fr.ed.ds.") ? key.substring(3) : key;
                all.setProperty(name, getStringValue(name));
            }
        }
        return all;
    }

    public boolean isEnabled(String kind) {
        return getBooleanValue("usagedata." + kind, false);
    }

    /*
     * Changes
     */

    public void setValue(String key, String value) throws ConfigurationInvalidException {
        // A LinkedHashMap keeps the given order, so validation, storage and the event properties
        // follow it.
        Map<String, String> changes = new LinkedHashMap<String, String>();
        changes.put(key(key), value == null ? DELETE : value);
        store(changes);
    }

    public void removeKey(String key) {
        Map<String, String> changes = new LinkedHashMap<String, String>();
        changes.put(key(key), DELETE);
        try {
            // Deletes skip validation, so store can fail here only on a save error, which is
            // rethrown unchecked.
            store(changes);
        } catch (ConfigurationInvalidException e) {
            throw new IllegalStateException(e);
        }
    }

    public void applyChanges(Map<String, ?> changes) throws ConfigurationInvalidException {
        Set<String> encrypt = new HashSet<String>();
        // The encrypt list arrives as one comma-separated value under an ignore_ key, so it is
        // read first and then skipped with the other ignore_ keys.
        Object list = changes.get(ENCRYPT_LIST);
        if (list != null) {
            for (String name : String.valueOf(list).split(",")) {
                encrypt.add(key(name.trim()));
            }
        }
        Map<String, String> updates = new LinkedHashMap<String, String>();
        for (Map.Entry<String, ?> entry : changes.entrySet()) {
            String name = String.valueOf(entry.getKey());
            if (name.startsWith("ignore_") || REQUEST_KEYS.contains(name)) {
                continue;
            }
            String key = key(name);
            // A null value becomes the delete sentinel, as it does in setValue.
            String value = entry.getValue() == null ? DELETE : String.valueOf(entry.getValue());
            if (MASK.equals(value)) {
                continue; // the form shows a stored secret masked: keep it
            }
            // Empty values and deletes are never encrypted. Any other listed value is
            // DES-encrypted before store validates it, so its key's rule sees the encrypted text.
            if (encrypt.contains(key) && !value.isEmpty() && !DELETE.equals(value)) {
                value = Des.enc(value);
            }
            updates.put(key, value);
        }
        store(updates);
    }

    /**
     * Validates, stores and saves the changes, then posts the events of the keys whose value changed.
     */
    private void store(Map<String, String> changes) throws ConfigurationInvalidException {
        // Every change is validated before any is applied, so one invalid value rejects the whole
        // batch with nothing stored; this check runs outside the lock.
        for (Map.Entry<String, String> change : changes.entrySet()) {
            if (!DELETE.equals(change.getValue())) {
                Validation.validate(change.getKey(), change.getValue());
            }
        }
        Map<String, Object> changed = new LinkedHashMap<String, Object>();
        synchronized (this) {
            // The copy lets a failed save restore the settings as they were.
            Properties previous = (Properties) settings.clone();
            for (Map.Entry<String, String> change : changes.entrySet()) {
                String key = change.getKey();
                String value = change.getValue();
                if (MODIFIED_SERVER.equals(key)) {
                    continue; // names the server just edited for the event; not a setting
                }
                // Before and after are effective values across all layers. Storing a value equal
                // to the default, or deleting a key that a system property overrides, therefore
                // counts as no change.
                String before = getStringValue(key);
                if (DELETE.equals(value)) {
                    settings.remove(key);
                } else {
                    settings.setProperty(key, value);
                }
                String after = getStringValue(key);
                if (before == null ? after != null : !before.equals(after)) {
                    changed.put(key, value);
                }
            }
            // With no effective change, the method returns without saving or posting, so a lone
            // modified-server entry posts nothing.
            if (changed.isEmpty()) {
                return;
            }
            try {
                save();
            } catch (IOException e) {
                // unsaved changes do not take effect
                settings.clear();
                settings.putAll(previous);
                // The save error is reported as an invalid configuration, so callers handle one
                // exception type; no event is posted.
                throw new ConfigurationInvalidException("The settings could not be saved to " + file + ": " + e);
            }
        }
        // The modified-server entry joins the event properties only after saving, so handlers
        // receive it although it is never stored; posting happens after the lock is released.
        if (changes.containsKey(MODIFIED_SERVER)) {
            changed.put(MODIFIED_SERVER, changes.get(MODIFIED_SERVER));
        }
        post(changed);
    }

    private void save() throws IOException {
        file.getParentFile().mkdirs();
        // Writing to a side file and then moving it over the target means reactor.conf is not left
        // half-written if the write fails.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            settings.store(out, "Settings of this instance; defaults: conf/reactor-defaults.properties in the bundle");
        } finally {
            out.close();
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void post(Map<String, Object> changed) {
        // Read once into a local because the dynamic reference may be unbound during the loop;
        // with no EventAdmin, no events are posted.
        EventAdmin admin = eventAdmin;
        if (admin == null) {
            return;
        }
        // A topic gets one event carrying the whole change map when any changed key matches any of
        // its watched keys, so one store can post several topics.
        for (IConfigurationEvent event : configurationEvents) {
            if (watches(event.buildWatcherKeys(), changed)) {
                admin.postEvent(new Event(event.getEventTopic(), changed));
            }
        }
        for (String[] topic : TOPICS) {
            if (watches(Arrays.asList(topic).subList(1, topic.length), changed)) {
                admin.postEvent(new Event(topic[0], changed));
            }
        }
    }

    private static boolean watches(List<String> watched, Map<String, Object> changed) {
        for (String key : changed.keySet()) {
            for (String w : watched) {
                // "fr.http.proxy*" matches "fr.http.proxyPort" by prefix, while "name" matches
                // only "name" itself, not "name.x".
                if (w.endsWith("*") ? key.startsWith(w.substring(0, w.length() - 1)) : key.equals(w)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the dotted form of a form key ("a__b" is "a.b")
     */
    private static String key(String name) {
        // Every double underscore becomes a dot, so "a__b__c" is "a.b.c"; a key without one is
        // unchanged.
        return name.replace("__", ".");
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        // Only the instance currently held is cleared, so an unbind that arrives after a newer
        // bind keeps the newer one.
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }

    protected void bindConfigurationEvent(IConfigurationEvent event) {
        // The copy-on-write list lets post iterate while services are bound and unbound.
        configurationEvents.add(event);
    }

    protected void unbindConfigurationEvent(IConfigurationEvent event) {
        configurationEvents.remove(event);
    }
}
