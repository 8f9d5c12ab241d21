package com.valbevan.fusionreactor.pages.logging;

import static org.junit.Assert.assertEquals;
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
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.security.UserManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive page's transfer actions, their own doCommand with the real archiver, processor and a worker posting
 * to a local receiver named as target.0.
 */
public class ArchiveCommandTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anArchiveWhoseTransferFailedIsSentWhenTransferredAgainAfterTheReceiverComesUp() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ConfigurationService configuration = LogsHome.start(folder.newFolder("home"), "name", "here", "fram.sendmode", "3",
                "fac.processor.enable", "true", "fac.processor.workers", "1", "target.0", "http://127.0.0.1:" + port + "/collector");
        AnalyticsTargets targets = TestConfiguration.bind(new AnalyticsTargets(), configuration);
        targets.handleEvent(null);
        FusionReactor.analyticsTargets = targets;
        IUser manager = TestConfiguration.activate(TestConfiguration.bind(new UserManager(), configuration)).getUser("Manager");
        ArchiveCommand command = TestConfiguration.bind(new ArchiveCommand(), configuration, Archiver.instance());
        File file = folder.newFile("a.zip");
        Files.write(file.toPath(), "payload".getBytes("UTF-8"));
        IArchive archive = Archiver.instance().put(file, "here", "", new Date(), false, -1, -1);
        String id = ArchiveStatus.getArchiveWithDatePlain(archive.getArchive());
        Processor.instance().startup(folder.newFolder("processor"));
        final List<String> received = new CopyOnWriteArrayList<String>();
        HttpServer receiver = null;
        try {
            assertTrue(call(command, manager, "cmd", "fatransfer", "id", id).contains("Archive queued for transfer."));
            for (int i = 0; i < 100 && !Archiver.instance().getArchive(id).getTransferException(); i++) {
                Thread.sleep(100);
            }
            assertTrue("the transfer failed", Archiver.instance().getArchive(id).getTransferException());

            receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            receiver.createContext("/", ex -> {
                if ("POST".equals(ex.getRequestMethod())) {
                    received.add(ex.getRequestHeaders().getFirst("X-Original-Filename") + ":"
                            + new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                }
                ex.sendResponseHeaders(200, -1);
                ex.close();
            });
            receiver.start();
            assertTrue(call(command, manager, "cmd", "fatransfer", "id", id).contains("Archive queued for transfer."));
            for (int i = 0; i < 100 && received.isEmpty(); i++) {
                Thread.sleep(100);
            }
            String sent = archive.getArchive().getName() + ":payload";
            assertEquals("[" + sent + "]", received.toString());
            String date = new SimpleDateFormat("yyyy-MM-dd").format(archive.getCreated());
            assertTrue(call(command, manager, "cmd", "transferAll", "date", date).contains("1 archives queued for transfer."));
            for (int i = 0; i < 100 && received.size() < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals("[" + sent + ", " + sent + "]", received.toString());
            assertTrue(call(command, manager, "cmd", "fatransfer", "id", "20000101/none.zip").contains("No such archive."));
        } finally {
            Processor.instance().shutdown();
            if (receiver != null) {
                receiver.stop(0);
            }
        }
    }

    private static String call(ArchiveCommand page, IUser user, String... parameters) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        return new Scanner(page.doCommand(map, new HashMap<String, String>(), user, null, "/fusionreactor/reactor.htm", "GET")
                .getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
