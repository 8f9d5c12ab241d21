/*
 * Tests the ArchiveStatus listing page and the ArchiveCommand action handler, run as the "Manager"
 * user of an activated UserManager. Both are bound to a temporary-folder configuration and the
 * Archiver singleton. Archives are stored with Archiver.put from new temporary files, and their
 * ids take the form directory-name/file-name. The tests cover listing and deleting, serving the
 * download link, and refusing paths that climb out of the store. They also cover reordering and
 * removing queued transfers in the Processor singleton, and an unreadable properties entry.
 * Finally they retry a failed HTTP transfer once a local receiver comes up, then resend it by date
 * with transferAll.
 */
package com.valbevan.fusionreactor.pages.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.config.osgi.ConfigurationService;
import com.valbevan.fusionreactor.config.osgi.TestConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.event.osgi.handlers.AnalyticsTargets;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.archiver.LogsHome;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.processor.ProcessorQueueEntry;
import com.valbevan.fusionreactor.pages.PageCall;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.security.UserManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive page and its actions behind the licence check: their own doCommand with the real archiver; the
 * transfer actions with the real processor and a worker posting to a local receiver named as target.0.
 */
public class ArchiveStatusTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConfigurationService configuration;
    private ArchiveStatus status;
    private ArchiveCommand command;
    private IUser manager;

    @Before
    public void bind() throws Exception {
        configuration = LogsHome.start(folder.getRoot());
        // The UserManager is activated before it is asked for the Manager user.
        manager = TestConfiguration.activate(TestConfiguration.bind(new UserManager(), configuration)).getUser("Manager");
        status = TestConfiguration.bind(new ArchiveStatus(), configuration, Archiver.instance());
        command = TestConfiguration.bind(new ArchiveCommand(), configuration, Archiver.instance());
    }

    private IArchive put() throws Exception {
        // The nanoTime name gives each source file a distinct name, since newFile fails on a name
        // that already exists.
        File source = folder.newFile(System.nanoTime() + ".zip");
        return Archiver.instance().put(source, "test", "a comment", new Date(), false, -1, -1);
    }

    @Test
    public void theDaysArchivesAreListedAndTheDeleteActionRemovesOne() throws Exception {
        IArchive first = put();
        IArchive second = put();
        String page = PageCall.run(status, manager);
        // The id is the archive's parent directory name and file name, which is the form the
        // delete link carries.
        String id = first.getArchive().getParentFile().getName() + "/" + first.getArchive().getName();
        // The listing must hold the first archive's URL-encoded delete link and the second
        // archive's file name.
        assertTrue(page, page.contains("cmd=fadelete&id=" + URLEncoder.encode(id, "UTF-8")) && page.contains(second.getArchive().getName()));

        String answer = PageCall.run(command, manager, "cmd", "fadelete", "id", id);
        assertTrue(answer, answer.contains("Archive deleted."));
        // Deleting removes both the archive and its properties file.
        assertFalse(first.archiveExists() || new File(first.getPropertiesFile()).exists());
        assertTrue(second.archiveExists());
    }

    @Test
    public void theDownloadLinkServesTheArchiveAndActionsOutsideTheStoreTouchNothing() throws Exception {
        // This setting makes the page offer serve links.
        configuration.setValue("archive.downloadable", "true");
        IArchive archive = put();
        // Known content is written so the served bytes can be compared.
        Files.write(archive.getArchive().toPath(), "zipped".getBytes("UTF-8"));
        // Captures the link's query after "cmd=serve", up to the closing quote.
        Matcher link = Pattern.compile("cmd=serve([^'\"]*)").matcher(PageCall.run(status, manager));
        assertTrue(link.find());
        List<String> call = new java.util.ArrayList<String>();
        // substring(1) drops the leading '&'. Each pair becomes a name and a decoded value, so
        // "&fname=a%2Fb.zip" adds "fname" and "a/b.zip" as alternating arguments to PageCall.run.
        for (String pair : link.group(1).substring(1).split("&")) {
            call.add(pair.split("=")[0]);
            call.add(URLDecoder.decode(pair.split("=")[1], "UTF-8"));
        }
        call.add("cmd");
        call.add("serve");
        assertEquals("zipped", PageCall.run(command, manager, call.toArray(new String[0])));

        // victim.txt is reached by a relative path that climbs one directory. Both delete and
        // serve must answer "No such archive." and leave the file in place.
        File victim = folder.newFile("victim.txt");
        assertTrue(PageCall.run(command, manager, "cmd", "fadelete", "id", "../victim.txt").contains("No such archive."));
        assertTrue(victim.exists());
        assertTrue(PageCall.run(command, manager, "cmd", "serve", "fname", "../victim.txt").contains("No such archive."));
    }

    @Test
    public void queuedTransfersAreMovedToTheHeadOrDeletedAndTheQueueKeepsThatOrder() throws Exception {
        // The processor gets its own store folder.
        File store = folder.newFolder("processor");
        Processor.instance().startup(store); // the connector is off: no worker takes the entries
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            // getArchiveWithDatePlain gives the id form that the transfer commands take.
            ids[i] = ArchiveStatus.getArchiveWithDatePlain(put().getArchive());
            PageCall.run(command, manager, "cmd", "fatransfer", "id", ids[i]);
        }
        try {
            // With facStatus=true the page shows the queue, including a move-to-head link for the
            // entry queued second.
            assertTrue(PageCall.run(status, manager, "facStatus", "true").contains("cmd=qtohead&id=" + ids[1]));
            assertTrue(PageCall.run(command, manager, "cmd", "qtohead", "id", ids[1]).contains("Transfer moved to the head of the queue."));
            // Restarting reloads the queue from the store, so the order checked next is the stored
            // order.
            Processor.instance().shutdown();
            Processor.instance().startup(store);
            Object[] queued = Processor.instance().getQueue().peekAll();
            // The joined file names show that the second archive now leads the first.
            assertEquals(ids[1] + ids[0], ((ProcessorQueueEntry) queued[0]).getArchiveFileName() + ((ProcessorQueueEntry) queued[1]).getArchiveFileName());
            // faqdelete names the queued entry by its hashCode and passes the archive id as well.
            assertTrue(PageCall.run(command, manager, "cmd", "faqdelete", "q", String.valueOf(queued[0].hashCode()), "id", ids[1])
                    .contains("Transfer removed from the queue."));
            queued = Processor.instance().getQueue().peekAll();
            assertEquals(1, queued.length);
            assertEquals(ids[0], ((ProcessorQueueEntry) queued[0]).getArchiveFileName());
        } finally {
            // The processor is a singleton, so it is shut down even when an assertion fails.
            Processor.instance().shutdown();
        }
    }

    @Test
    public void anArchiveThatCannotBeReadIsAnsweredWithTheError() throws Exception {
        IArchive archive = put();
        // Replacing the properties file with a directory leaves the archive's properties
        // unreadable.
        new File(archive.getPropertiesFile()).delete();
        new File(archive.getPropertiesFile()).mkdir();
        String page = PageCall.run(status, manager);
        // The page must show the load error and no archive_status markup.
        assertTrue(page, page.contains("Couldn't load properties for") && !page.contains("archive_status"));
    }

    @Test
    public void anArchiveWhoseTransferFailedIsSentWhenTransferredAgainAfterTheReceiverComesUp() throws Exception {
        // Nothing listens on this port yet, so the first transfer to target.0 must fail.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String[] settings = { "name", "here", "fram.sendmode", "3", "fac.processor.enable", "true", "fac.processor.workers", "1",
                "target.0", "http://127.0.0.1:" + port + "/collector" };
        // The settings are read in name and value pairs.
        for (int i = 0; i < settings.length; i += 2) {
            configuration.setValue(settings[i], settings[i + 1]);
        }
        AnalyticsTargets targets = TestConfiguration.bind(new AnalyticsTargets(), configuration);
        targets.handleEvent(null);
        FusionReactor.analyticsTargets = targets;
        File file = folder.newFile("a.zip");
        Files.write(file.toPath(), "payload".getBytes("UTF-8"));
        IArchive archive = Archiver.instance().put(file, "here", "", new Date(), false, -1, -1);
        String id = ArchiveStatus.getArchiveWithDatePlain(archive.getArchive());
        Processor.instance().startup(folder.newFolder("processor"));
        final List<String> received = new CopyOnWriteArrayList<String>();
        HttpServer receiver = null;
        try {
            assertTrue(PageCall.run(command, manager, "cmd", "fatransfer", "id", id).contains("Archive queued for transfer."));
            // Polls up to 100 times at 100 ms, about 10 seconds, until the archive records a
            // transfer exception.
            for (int i = 0; i < 100 && !Archiver.instance().getArchive(id).getTransferException(); i++) {
                Thread.sleep(100);
            }
            assertTrue("the transfer failed", Archiver.instance().getArchive(id).getTransferException());

            // The receiver now binds the port that refused the first attempt.
            receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            receiver.createContext("/", ex -> {
                if ("POST".equals(ex.getRequestMethod())) {
                    // Records each POST as "X-Original-Filename:body". The \A delimiter makes the
                    // whole body a single token.
                    received.add(ex.getRequestHeaders().getFirst("X-Original-Filename") + ":"
                            + new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                }
                // A length of -1 sends the 200 response with no body.
                ex.sendResponseHeaders(200, -1);
                ex.close();
            });
            receiver.start();
            // The archive that failed can be queued again under the same id.
            assertTrue(PageCall.run(command, manager, "cmd", "fatransfer", "id", id).contains("Archive queued for transfer."));
            for (int i = 0; i < 100 && received.isEmpty(); i++) {
                Thread.sleep(100);
            }
            String sent = archive.getArchive().getName() + ":payload";
            assertEquals("[" + sent + "]", received.toString());
            // transferAll takes the creation day as yyyy-MM-dd. That day holds the one archive, so
            // a second identical POST is expected.
            String date = new SimpleDateFormat("yyyy-MM-dd").format(archive.getCreated());
            assertTrue(PageCall.run(command, manager, "cmd", "transferAll", "date", date).contains("1 archives queued for transfer."));
            for (int i = 0; i < 100 && received.size() < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals("[" + sent + ", " + sent + "]", received.toString());
            // An id with no stored archive is answered with "No such archive.".
            assertTrue(PageCall.run(command, manager, "cmd", "fatransfer", "id", "20000101/none.zip").contains("No such archive."));
        } finally {
            Processor.instance().shutdown();
            if (receiver != null) {
                // A delay of 0 stops the receiver at once.
                receiver.stop(0);
            }
        }
    }
}
