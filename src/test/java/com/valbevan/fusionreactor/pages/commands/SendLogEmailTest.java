/*
 * Checks that the SendLogEmail page, run with no user, mails a disk report through a GreenMail
 * SMTP server on a free loopback port. Setup writes a configuration into a temporary folder that
 * points the mail server, from and to addresses at that server. It binds a Mailer and a
 * DiskSizerMailoutJob to that configuration and calls the job's activate method through
 * reflection. Teardown calls deactivate and then stops the server. The tests cover an immediate
 * send, the daily send scheduled for the next minute, and the page's answers to a malformed to
 * address and an empty from address.
 */
package com.valbevan.fusionreactor.pages.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.valbevan.fusionreactor.config.osgi.ConfigurationService;
import com.valbevan.fusionreactor.config.osgi.TestConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.archiver.LogsHome;
import com.valbevan.fusionreactor.fac.scheduler.DiskSizerMailoutJob;
import com.valbevan.fusionreactor.mailer.Mailer;
import com.valbevan.fusionreactor.pages.PageCall;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.component.ComponentContext;

/**
 * The mail-the-report page behind the licence check, with the real mailer and disk report job, on a local
 * SMTP server.
 */
public class SendLogEmailTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GreenMail smtp;
    private ConfigurationService configuration;
    private DiskSizerMailoutJob job;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed straight away so that
        // GreenMail can bind the same port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        smtp.start();
        configuration = LogsHome.start(folder.getRoot(), "crashprotection.email.server",
                "127.0.0.1:" + port, "crashprotection.email.address.from", "fr@localhost", "crashprotection.email.address.to",
                "ops@localhost", "name", "test-instance");
        job = TestConfiguration.bind(new DiskSizerMailoutJob(), TestConfiguration.bind(new Mailer(), configuration,
                FusionReactorService.logService), configuration, FusionReactorService.logService, Archiver.instance());
        // activate is not public, so it is reached through reflection with setAccessible.
        Method activate = DiskSizerMailoutJob.class.getDeclaredMethod("activate", ComponentContext.class);
        activate.setAccessible(true);
        // The proxy answers every ComponentContext method call with FusionReactor.bundleContext,
        // whatever method is asked.
        activate.invoke(job, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ComponentContext.class },
                (p, m, a) -> FusionReactor.bundleContext));
    }

    @After
    public void stop() throws Exception {
        Method deactivate = DiskSizerMailoutJob.class.getDeclaredMethod("deactivate", ComponentContext.class);
        deactivate.setAccessible(true);
        // The cast makes null the single argument instead of a null varargs array.
        deactivate.invoke(job, (Object) null);
        smtp.stop();
    }

    private String send() throws Exception {
        // The page runs with a null user.
        return PageCall.run(new SendLogEmail(), null);
    }

    @Test
    public void theDiskReportIsMailedToTheServer() throws Exception {
        String page = send();
        assertTrue(page, page.contains("A report has been generated and mailed."));
        MimeMessage[] mails = smtp.getReceivedMessages();
        // Exactly one message must arrive, so a duplicate send also fails the test.
        assertEquals(1, mails.length);
        assertEquals("ops@localhost", mails[0].getAllRecipients()[0].toString());
        // The subject carries the "name" setting given in setup, followed by [OK].
        assertTrue(mails[0].getSubject(), mails[0].getSubject().contains("[test-instance] [OK]"));
        assertTrue(GreenMailUtil.getBody(mails[0]), GreenMailUtil.getBody(mails[0]).contains("Archive system usage: "));
    }

    @Test(timeout = 90000)
    public void theDailyReportIsMailedWhenItsTimeComes() throws Exception {
        // The mail time is set to the next wall-clock minute. For example, at 14:37:50 it becomes
        // "14:38", so the send falls due after 10 to 70 seconds, inside the 75-second wait and the
        // 90-second timeout.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MINUTE, 1);
        configuration.setValue("fac.scheduler.mailjob.time",
                String.format("%02d:%02d", next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE)));
        configuration.setValue("fac.scheduler.mailjob.enable", "true");
        job.handleEvent(null); // the MailoutJobEvent the configuration posts on that change
        // Waits up to 75 seconds for one message.
        assertTrue(smtp.waitForIncomingEmail(75000, 1));
        assertTrue(smtp.getReceivedMessages()[0].getSubject().contains("[test-instance]"));
    }

    @Test
    public void anEmptyOrMalformedAddressIsAnsweredWithThePagesMessage() throws Exception {
        // The doubled @ makes the address malformed. The page warning must quote the address back.
        configuration.setValue("crashprotection.email.address.to", "ops@@localhost");
        job.handleEvent(null); // the MailoutJobEvent the configuration posts on that change
        String page = send();
        assertTrue(page, page.contains("Warning: The report could not be mailed.") && page.contains("ops@@localhost"));

        // With an empty from address, the page must answer with its missing-settings message
        // instead.
        configuration.setValue("crashprotection.email.address.from", "");
        page = send();
        assertTrue(page, page.contains("You must enter a Mail Server and From Address"));
        // Neither failed attempt delivered anything to the server.
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
