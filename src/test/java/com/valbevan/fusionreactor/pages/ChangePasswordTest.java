/*
 * Tests the change-password page through its own doCommand against a real user manager. The tests
 * use the default users and their passwords. Each call goes through PageCall with a chosen acting
 * user and form fields. The tests check both the page text and the effect on validateCredentials.
 * The last test shares one page instance between two threads, using latches to overlap their
 * requests.
 */
package com.valbevan.fusionreactor.pages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.TestConfiguration;
import com.valbevan.fusionreactor.security.UserManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The change password page behind the licence check: its own doCommand with the real user manager.
 */
public class ChangePasswordTest {

    /**
     * Each test gets a fresh folder, so password changes never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt before every test by bind.
     */
    private UserManager users;
    private ChangePassword page;

    @Before
    public void bind() throws Exception {
        // Activated over a configuration in the temporary folder, which gives the default users
        // with passwords admin, manager and observer.
        users = TestConfiguration.activate(TestConfiguration.bind(new UserManager(), TestConfiguration.start(folder.getRoot())));
        // The page is given the user manager it works with.
        page = TestConfiguration.bind(new ChangePassword(), users);
    }

    @Test
    public void aChangedPasswordIsTheOnlyOneThatLogsIn() throws Exception {
        // The Administrator changes the Manager's password; ignore_password carries the repeated
        // new password.
        String answer = PageCall.run(page, users.getUser("Administrator"), "submit", "true", "username", "Manager",
                "old_password", "manager", "password", "n3w", "ignore_password", "n3w");
        assertTrue(answer, answer.contains("Password changed."));
        assertTrue(users.validateCredentials("Manager", "n3w"));
        // The old password stops working.
        assertFalse(users.validateCredentials("Manager", "manager"));
    }

    @Test
    public void wrongOldPasswordMismatchAndLowerRoleAreRefused() throws Exception {
        // Wrong old password for Observer.
        String answer = PageCall.run(page, users.getUser("Manager"), "submit", "true", "username", "Observer",
                "old_password", "wrong", "password", "n3w", "ignore_password", "n3w");
        assertTrue(answer, answer.contains("The old password is incorrect."));
        // Correct old password, but the two new passwords differ.
        answer = PageCall.run(page, users.getUser("Manager"), "submit", "true", "username", "Observer",
                "old_password", "observer", "password", "n3w", "ignore_password", "other");
        assertTrue(answer, answer.contains("Both new passwords must be the same."));
        // A Manager targeting the Administrator is refused, even with the right old password.
        answer = PageCall.run(page, users.getUser("Manager"), "submit", "true", "username", "Administrator",
                "old_password", "admin", "password", "n3w", "ignore_password", "n3w");
        assertTrue(answer, answer.contains("Only Administrators may change the Administrator password."));
        // None of the refused attempts changed a password.
        assertTrue(users.validateCredentials("Observer", "observer"));
        assertTrue(users.validateCredentials("Administrator", "admin"));
    }

    @Test
    public void disablingAUserAnswersWithTheOutcomeOnly() throws Exception {
        // Disables Observer, acting as the Administrator.
        String answer = PageCall.run(page, users.getUser("Administrator"), "disable", "Observer");
        // The answer is only the JSON outcome, not the whole page.
        assertTrue(answer, answer.startsWith("{\"type\":\"response\"") && answer.contains("Observer is now disabled"));
        assertFalse(users.validateCredentials("Observer", "observer"));
    }

    /** A request that comes while another runs does not change the first one's user. */
    @Test
    public void aSecondRequestLeavesTheFirstItsUser() throws Exception {
        // entered signals that the first call is inside doCommand; second lets the first wait up
        // to one second for the second call to arrive.
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch second = new CountDownLatch(1);
        // One page instance is shared by both threads.
        final ChangePassword shared = TestConfiguration.bind(new ChangePassword() {
            @Override
            public void doCommand() throws Exception {
                // The first call to arrive opens entered and waits; any later call releases it.
                if (entered.getCount() > 0) {
                    entered.countDown();
                    second.await(1, TimeUnit.SECONDS);
                } else {
                    second.countDown();
                }
                super.doCommand();
            }
        }, users);
        // The first request runs as the Administrator on another thread.
        FutureTask<String> first = new FutureTask<String>(() -> PageCall.run(shared, users.getUser("Administrator")));
        new Thread(first).start();
        // The second request starts only once the first is inside doCommand, so the two overlap.
        entered.await();
        // The second request runs as the Manager on the same page instance.
        PageCall.run(shared, users.getUser("Manager"));
        // The first answer still contains disable_manager, which this test takes as the mark of
        // the Administrator's page.
        assertTrue(first.get().contains("disable_manager"));
    }
}
