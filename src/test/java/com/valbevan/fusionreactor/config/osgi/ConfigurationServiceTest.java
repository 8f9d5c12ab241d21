/*
 * Tests ConfigurationService on a temporary home folder: form submissions through applyChanges,
 * persistence shown by starting a second service on the same folder, DES encryption of marked
 * fields, and events posted for watched keys. Form names spell dots as "__", as the assertions
 * show: "logfile__dumpsize" is read back as "logfile.dumpsize".
 */
package com.valbevan.fusionreactor.config.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.filter.osgi.J2eePathEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class ConfigurationServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void formChangesAreSavedAndReadAfterRestart() throws Exception {
        File home = folder.getRoot();
        ConfigurationService configuration = TestConfiguration.start(home);
        // Seeded under the dotted name, then removed further on through its form spelling.
        configuration.setValue("email.hostname", "old.example");
        Map<String, Object> form = new HashMap<String, Object>();
        // The restart assertions show "p" is not stored as a key.
        form.put("p", "frSettings");
        form.put("__selected", "Email");
        // An "ignore_" field is not stored under its own name either: ignore.password reads null.
        form.put("ignore_password", "x");
        form.put("logfile__dumpsize", "64");
        form.put("fac__archive__retention__strategy", "SIZE");
        configuration.applyChanges(form);
        // removeKey takes the form spelling, so "email__hostname" removes email.hostname.
        configuration.removeKey("email__hostname");

        // The second service sees only what the first wrote to disk; the final check shows fruid
        // is read back, not made anew.
        ConfigurationService restarted = TestConfiguration.start(home);
        // The form value "64" is read back as the int 64.
        assertEquals(64, restarted.getIntValue("logfile.dumpsize"));
        assertEquals("SIZE", restarted.getStringValue("fac.archive.retention.strategy"));
        assertNull(restarted.getStringValue("email.hostname"));
        assertNull(restarted.getStringValue("p"));
        assertNull(restarted.getStringValue("ignore.password"));
        assertEquals(configuration.getStringValue("fruid"), restarted.getStringValue("fruid"));
    }

    @Test
    public void secretsAreEncryptedAndTheMaskKeepsThem() throws Exception {
        ConfigurationService configuration = TestConfiguration.start(folder.getRoot());
        Map<String, Object> form = new HashMap<String, Object>();
        // ignore_encrypt_des names the field to encrypt: the stored text differs from "s3cret"
        // while getEncodedValue gives the plain text back.
        form.put("ignore_encrypt_des", "crashprotection__email__server__password");
        form.put("crashprotection__email__server__password", "s3cret");
        configuration.applyChanges(form);
        assertNotEquals("s3cret", configuration.getStringValue("crashprotection.email.server.password"));
        assertEquals("s3cret", configuration.getEncodedValue("crashprotection.email.server.password"));

        // Submitting eight asterisks leaves the stored secret as it was.
        form.put("crashprotection__email__server__password", "********");
        configuration.applyChanges(form);
        assertEquals("s3cret", configuration.getEncodedValue("crashprotection.email.server.password"));
    }

    @Test
    public void changedWatchedKeysPostTheirTopics() throws Exception {
        ConfigurationService configuration = TestConfiguration.start(folder.getRoot());
        final List<Event> posted = new ArrayList<Event>();
        configuration.bindEventAdmin(new EventAdmin() {
            public void postEvent(Event event) {
                posted.add(event);
            }

            // sendEvent fails the test, so changes must be delivered with postEvent only.
            public void sendEvent(Event event) {
                fail();
            }
        });
        // Binds the handler that posts J2eePathEvent.TOPIC when j2ee.path changes.
        configuration.bindConfigurationEvent(new J2eePathEvent());

        // This first value posts nothing; only the later change to "/fr2" produces an event.
        configuration.setValue("j2ee.path", "/fusionreactor/");
        assertTrue(posted.isEmpty());
        configuration.setValue("j2ee.path", "/fr2");
        configuration.setValue("fac.archive.retention.value", "7");
        configuration.removeKey("fac__archive__retention__value");
        // Three events: the j2ee.path change, setting the fac value, then removing it.
        assertEquals(3, posted.size());
        assertEquals(J2eePathEvent.TOPIC, posted.get(0).getTopic());
        assertEquals("/fr2", posted.get(0).getProperty("j2ee.path"));
        assertEquals("facChangeEvent", posted.get(2).getTopic());
        // The removal posts facChangeEvent with ConfigurationService.DELETE as the value of the
        // dotted key, though it was removed through the form spelling.
        assertEquals(ConfigurationService.DELETE, posted.get(2).getProperty("fac.archive.retention.value"));
    }
}
