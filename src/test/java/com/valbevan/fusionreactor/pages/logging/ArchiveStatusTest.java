package com.valbevan.fusionreactor.pages.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.config.osgi.ConfigurationService;
import com.valbevan.fusionreactor.config.osgi.TestConfiguration;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.archiver.LogsHome;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.security.UserManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive page and its actions behind the licence check: their own doCommand with the real archiver.
 */
public class ArchiveStatusTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ArchiveStatus status;
    private ArchiveCommand command;
    private IUser manager;

    @Before
    public void bind() throws Exception {
        ConfigurationService configuration = LogsHome.start(folder.getRoot());
        manager = TestConfiguration.activate(TestConfiguration.bind(new UserManager(), configuration)).getUser("Manager");
        status = new ArchiveStatus();
        status.bindConfiguration(configuration);
        status.bindArchiver(Archiver.instance());
        command = new ArchiveCommand();
        command.bindConfiguration(configuration);
        command.bindArchiver(Archiver.instance());
    }

    private String call(PageContributorImpl page, String... parameters) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        return new Scanner(page.doCommand(map, new HashMap<String, String>(), manager, null, "/fusionreactor/reactor.htm", "GET")
                .getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private IArchive put() throws Exception {
        File source = folder.newFile(System.nanoTime() + ".zip");
        return Archiver.instance().put(source, "test", "a comment", new Date(), false, -1, -1);
    }

    @Test
    public void theDaysArchivesAreListedAndTheDeleteActionRemovesOne() throws Exception {
        IArchive first = put();
        IArchive second = put();
        String page = call(status);
        String id = first.getArchive().getParentFile().getName() + "/" + first.getArchive().getName();
        assertTrue(page, page.contains("cmd=fadelete&id=" + URLEncoder.encode(id, "UTF-8")) && page.contains(second.getArchive().getName()));

        String answer = call(command, "cmd", "fadelete", "id", id);
        assertTrue(answer, answer.contains("Archive deleted."));
        assertFalse(first.archiveExists() || new File(first.getPropertiesFile()).exists());
        assertTrue(second.archiveExists());
    }

    @Test
    public void anArchiveThatCannotBeReadIsAnsweredWithTheError() throws Exception {
        IArchive archive = put();
        new File(archive.getPropertiesFile()).delete();
        new File(archive.getPropertiesFile()).mkdir();
        String page = call(status);
        assertTrue(page, page.contains("Couldn't load properties for") && !page.contains("archive_status"));
    }
}
