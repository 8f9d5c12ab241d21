/*
 * Checks the text form of a processor queue entry. An entry is parsed from property-style text,
 * serialized, and parsed again, and must keep its FRAM target, archive name and disposal. A target
 * given with a username and a password must keep the reserved characters of those credentials out
 * of the URL's host and path.
 */
package com.valbevan.fusionreactor.fac.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.URLUtils;

import java.net.URL;

import org.junit.Test;

/**
 * A queue entry in its text form, as the REST interface passes it on; targets with credentials.
 */
public class ProcessorQueueEntryTest {

    @Test
    public void anEntryReadFromTextKeepsItsFramTargetArchiveNameAndDisposals() {
        // The colons in FramTarget are escaped as in java.util.Properties text; disposal.0 holds
        // one plugin name and one file path separated by "|".
        ProcessorQueueEntry entry = new ProcessorQueueEntry("FramMode=1\nCrashRecovery=false\nDatum=1700000000000\n"
                + "ArchiveFileName=20231114/a.zip\nFramTarget=http\\://127.0.0.1\\:8080/fusionreactor/frest.cfm\n"
                + "disposal.0=plugin|log/reactor.log\n");
        assertEquals("http://127.0.0.1:8080/fusionreactor/frest.cfm", String.valueOf(entry.getFramTarget()));
        assertTrue(entry.hasDisposals());

        // Round trip: what serialize writes has to parse back to an equal entry.
        ProcessorQueueEntry again = new ProcessorQueueEntry(entry.serialize());
        assertEquals("20231114/a.zip", again.getArchiveFileName());
        assertEquals(entry.getFramTarget(), again.getFramTarget());
        // The single disposal line gives one file.
        assertEquals(1, again.getTransferDisposalsAsFiles().size());
    }

    @Test
    public void credentialsWithReservedCharactersStayInTheUserInfo() {
        ProcessorQueueEntry entry = new ProcessorQueueEntry("FramMode=0\nCrashRecovery=false\nDatum=0\n");
        // The password holds '@', ':', '/', '#' and a space, and the username holds a space. Any
        // of these left raw would cut the URL's user info, host or path at the wrong place.
        entry.addTarget("http://127.0.0.1:8080/collector", "p@ss:w/rd #1", "an admin");
        URL target = (URL) entry.getTargets().get(0);
        // Host and path coming out intact show that the credentials did not spill into them.
        assertEquals("127.0.0.1", target.getHost());
        assertEquals("/collector", target.getPath());
        assertEquals("an admin", URLUtils.getUsername(target));
        assertEquals("p@ss:w/rd #1", URLUtils.getPassword(target));
    }
}
