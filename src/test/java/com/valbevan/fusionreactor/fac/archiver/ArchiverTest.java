/*
 * Checks archive retention. Each test starts the archiver on a temporary home through LogsHome
 * with its retention settings. It then adds zero-filled zips of chosen size and age through put.
 * The survivors are checked right after the puts, so retention has to act as archives are added.
 * The last test plants a hand-written archive with an unreadable creation time and checks that it
 * counts neither in the total size nor among the purgeable archives.
 */
package com.valbevan.fusionreactor.fac.archiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.capi.archiver.IArchive;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Retention of the archive store: by age and by size the oldest archives go, a purge-inhibited one stays;
 * an archive whose metadata cannot be read is left out of purges and sizes.
 */
public class ArchiverTest {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates a zip of exactly the given byte count and hands it to the archiver with its date and
     * both times set millisAgo in the past.
     */
    private IArchive put(int bytes, long millisAgo, boolean inhibit) throws Exception {
        File source = folder.newFile();
        // Naming the zip after a fresh temporary file keeps names unique within the folder.
        File zip = new File(source.getPath() + ".zip");
        try (RandomAccessFile f = new RandomAccessFile(zip, "rw")) {
            // setLength sizes the file without writing anything, so its content is zero bytes.
            f.setLength(bytes);
        }
        long when = System.currentTimeMillis() - millisAgo;
        return Archiver.instance().put(zip, "test", "comment", new Date(when), inhibit, when, when);
    }

    @Test
    public void ageRetentionOnTheFallbackFolderRemovesOldArchivesButNotAnInhibitedOne() throws Exception {
        // the configured root cannot be made (it lies under a file), so the archive goes to <home>/archive
        File blocker = folder.newFile("blocker");
        // A folder cannot be created under a plain file, so the configured root fails and the
        // archiver has to fall back.
        LogsHome.start(folder.getRoot(), "fac.archive.root",
                new File(blocker, "archive").getPath(), "fac.archive.retention.strategy", "AGE", "fac.archive.retention.value", "7");
        assertEquals(new File(folder.getRoot(), "archive"), Archiver.instance().getArchiveSystemFolder());

        // kept and old are the same age and differ only in the inhibit flag, so only that flag can
        // explain why one survives.
        IArchive kept = put(10, 20 * DAY, true);
        IArchive old = put(10, 20 * DAY, false);
        IArchive older = put(10, 30 * DAY, false);
        IArchive recent = put(10, DAY, false);

        assertTrue(kept.archiveExists());
        assertFalse(old.archiveExists() || older.archiveExists());
        // The purge also removes the properties sidecar, not just the zip.
        assertFalse(new File(old.getPropertiesFile()).exists());
        assertTrue(recent.archiveExists());
    }

    @Test
    public void sizeRetentionRemovesTheOldestUninhibitedArchivesOverALimitOfMebibytes() throws Exception {
        LogsHome.start(folder.getRoot(), "fac.archive.retention.strategy", "SIZE",
                "fac.archive.retention.value", "1");
        // 1,050,000 bytes with the sidecars: over 1 MiB (1,048,576) though under 1,067,008
        IArchive inhibited = put(400000, 3 * DAY, true);
        // One second younger than the inhibited archive, so this is the oldest one that may be
        // purged. With the total at 1,050,000 and the limit at 1,048,576, removing its 300,000
        // bytes brings the store back under the limit.
        IArchive oldest = put(300000, 3 * DAY - 1000, false);
        IArchive middle = put(300000, 2 * DAY, false);
        IArchive newest = put(50000, 0, false);

        // Removing only this archive is enough, so the younger ones stay.
        assertFalse(oldest.archiveExists());
        assertTrue(inhibited.archiveExists() && middle.archiveExists() && newest.archiveExists());
    }

    @Test
    public void anArchiveWithCorruptMetadataIsLeftOutOfPurgesAndSizes() throws Exception {
        LogsHome.start(folder.getRoot());
        IArchive good = put(10, DAY, false);
        File day = good.getArchive().getParentFile();
        Files.write(new File(day, "bad.zip").toPath(), new byte[10]);
        // The created value is not a time, so this archive's metadata cannot be read.
        Files.write(new File(day, "bad.zip.__PROPS").toPath(), "created=yesterday\n".getBytes("ISO-8859-1"));
        Archiver archiver = (Archiver) Archiver.instance();
        // Sizes are recomputed from the folder, which now also holds the bad archive.
        archiver.computeArchiveSizes();
        // Only the good archive's 10 bytes count; the bad zip's 10 bytes are left out.
        assertEquals(10, archiver.getTotalArchiveSize());
        // Only the good archive is offered for purging.
        assertEquals(1, archiver.getAllPurgable().size());
    }
}
