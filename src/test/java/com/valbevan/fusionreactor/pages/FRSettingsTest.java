/*
 * Tests the settings page through its own doCommand against a real configuration service stored in
 * a temporary folder. Each test submits form fields as the Manager. A field name's double
 * underscore stands for a dot in the setting name. The tests check the page's answer and what a
 * fresh configuration started on the same folder reads back.
 */
package com.valbevan.fusionreactor.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.ConfigurationService;
import com.valbevan.fusionreactor.config.osgi.TestConfiguration;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.security.UserManager;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The settings page behind the licence check: its own doCommand with the real configuration service.
 */
public class FRSettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt before every test, so saved settings never carry over between tests.
     */
    private ConfigurationService configuration;
    private FRSettings page;
    private IUser manager;

    @Before
    public void bind() throws Exception {
        // Starting on the temporary folder gives the settings file that a later start reads again.
        configuration = TestConfiguration.start(folder.getRoot());
        // The Manager from this user manager submits every form.
        UserManager users = TestConfiguration.activate(TestConfiguration.bind(new UserManager(), configuration));
        manager = users.getUser("Manager");
        // The page also gets a server lookup that always reports Server.UNKNOWN.
        page = TestConfiguration.bind(new FRSettings(), configuration, users, new IServerLookup() {
            public IDetectedServer getServer() {
                return new IDetectedServer() {
                    public Server getServer() {
                        return Server.UNKNOWN;
                    }
                };
            }
        });
    }

    @Test
    public void aSavedSettingIsInTheSettingsFileAfterARestart() throws Exception {
        // logfile__dumpsize sets logfile.dumpsize and j2ee__command_suffix sets
        // j2ee.command_suffix.
        String answer = PageCall.run(page, manager, "p", "frSettings", "submit", "true", "logfile__dumpsize", "64",
                "j2ee__command_suffix", "StartsWith");
        assertTrue(answer, answer.contains("Settings Saved"));
        // A second start on the same folder reads only what was written to the settings file.
        ConfigurationService restarted = TestConfiguration.start(folder.getRoot());
        assertEquals(64, restarted.getIntValue("logfile.dumpsize"));
        assertEquals("StartsWith", restarted.getStringValue("j2ee.command_suffix"));
    }

    @Test
    public void aPortThatIsNoNumberIsRefusedWithThePagesMessage() throws Exception {
        // The port "eighty" cannot be read as a number.
        String answer = PageCall.run(page, manager, "submit", "true", "logfile__dumpsize", "64",
                "org__osgi__service__http__port", "eighty");
        assertTrue(answer, answer.contains("\"title\":\"Validation Error\"") && answer.contains("org.osgi.service.http.port"));
        // The dump size is still 100, so nothing from the refused submit was saved, not even the
        // valid 64.
        assertEquals(100, TestConfiguration.start(folder.getRoot()).getIntValue("logfile.dumpsize"));
    }

    @Test
    public void theRestPasswordIsStoredEncryptedAndItsOldValueChecked() throws Exception {
        // No rest_old_password is sent for this first password.
        String answer = PageCall.run(page, manager, "submit", "true", "rest__password", "first", "ignore_password", "first");
        assertTrue(answer, answer.contains("Rest password has been updated."));
        // The stored value is encrypted and decodes with Des.dec to the submitted text.
        assertEquals("first", Des.dec(configuration.getStringValue("rest.password")));

        // A wrong old password must block the change.
        answer = PageCall.run(page, manager, "submit", "true", "rest_old_password", "wrong", "rest__password", "second",
                "ignore_password", "second");
        assertTrue(answer, answer.contains("The Old password is incorrect."));
        // getEncodedValue gives back the decoded "first", so the stored password did not change.
        assertEquals("first", configuration.getEncodedValue("rest.password"));
    }
}
