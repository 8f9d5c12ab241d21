/*
 * Derives an archive's span from the heartbeat log inside its zip file, taking the third
 * space-separated field of the log's first and last lines as start and end. Callers get a
 * two-element array indexed by SPAN_START_INDEX and SPAN_END_INDEX, with
 * Archive.UNASSIGNED_SPAN_VAL for any bound not read.
 */
package com.valbevan.fusionreactor.fac.archiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveSpanUpgrader {

	public static final int SPAN_START_INDEX = 0;
	public static final int SPAN_END_INDEX = 1;

	private ArchiveSpanUpgrader() {
		// not for instantiating
	}

	public static long[] calculateSpans(final File archiveFile) {
		long[] span = { Archive.UNASSIGNED_SPAN_VAL, Archive.UNASSIGNED_SPAN_VAL };
		try (ZipFile zipFile = new ZipFile(archiveFile)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			ZipEntry resourceLogEntry = null;
			// When several entries contain heartbeat.log, the last one in zip order wins.
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				if (!entry.getName().contains("heartbeat.log")) {
					continue;
				}
				resourceLogEntry = entry;
			}
			if (resourceLogEntry == null){
				zipFile.close();
				return span;
			}
			final String[] bounds = getFirstAndLastLine(zipFile.getInputStream(resourceLogEntry));
			// A line "x y 5000 z" gives 5000; the start is stored before the end is parsed, so a
			// bad last line leaves only the end unassigned.
			span[SPAN_START_INDEX] = Long.valueOf(bounds[SPAN_START_INDEX].split(" ")[2]);
			span[SPAN_END_INDEX] = Long.valueOf(bounds[SPAN_END_INDEX].split(" ")[2]);
			zipFile.close();
		}catch (final Exception e) {
			// spans that could not be read stay Archive.UNASSIGNED_SPAN_VAL
		}
		return span;
	}

	private static String[] getFirstAndLastLine(final InputStream inputStream) throws IOException {
		final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		final String firstLine = bufferedReader.readLine();
		String lastLine = "", current;
		while ((current = bufferedReader.readLine()) != null) {
			lastLine = current;
		}
		bufferedReader.close();

		// A one-line log, or one ending in a blank line, reuses the first line as the last.
		if(lastLine.isEmpty()){
			lastLine = firstLine;
		}
		return new String[] { firstLine, lastLine };
	}
}
