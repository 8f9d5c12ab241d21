/*
 * Holds the metadata for one archive file and keeps it in step with a stored properties copy
 * through the archiver. The state lives in two places: as typed fields (mode, transfer-exception
 * flag, remote file, targets, history entries) and as string entries in the customProperties
 * table. setCustomProperties copies the table into the fields at construction.
 * writeCustomProperties copies the fields back into the table and then hands the whole object to
 * archiver.updateProperties. Most setters call one of these write paths right after changing a
 * field, so each change is pushed out at once, while serialize and the String constructor convert
 * to and from a flat Properties text form.
 */
package com.valbevan.fusionreactor.fac.archiver;

import com.valbevan.fusionreactor.capi.archiver.ArchiveException;
import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.capi.archiver.IArchiver;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class Archive implements Serializable, IArchive {

	/**
	 * Custom-property key under which writeCustomProperties records crash recovery; it is written
	 * only while the flag is true.
	 */
	public static final String RECOVERY_PROPERTY = "recovery";
	/**
	 * Marks a span start or end that is not known; ArchiveSpanUpgrader.calculateSpans returns it
	 * for any bound it cannot read.
	 */
	public static final int UNASSIGNED_SPAN_VAL = -1;

	/**
	 * Separates the three parts of a message built by addHistoryEntry, as in
	 * name_,_system_,_entry.
	 */
	public static final String HISTORY_DELIMITER = "_,_";
	

	/**
	 * Passes this archive's own mode field to the static decodeMode.
	 */
	@Override
	public String decodeMode() {
		return Archive.decodeMode(mode);
	}

	/**
	 * Not carried by Java serialization; both constructors set it, and every persist path ends in
	 * a call on it.
	 */
	private final transient IArchiver archiver;
	private String source;
	private String comment;
	private Date created;
	private File archive;
	private File sourceFile;
	private boolean inhibitPurge = false;

	/** Specifies the mode that was installed when the archive was generated. */
	private short framMode = 0;

	private String tzString;

	/** Holds FRAM specific archive properties. */
	private String framArchiveProperties;

	/**
	 * Raw string-keyed store for everything beyond the basic fields; the package constructor
	 * replaces it with the caller's table, so the caller and this object share one map.
	 */
	private Hashtable customProperties = new Hashtable();

	/**
	 * setCustomProperties never reads this back, so it starts false on every construction.
	 */
	private boolean crashRecovery = false;

	/** The start span of the archived data, within the heartbeat log. */
	private long spanStart = UNASSIGNED_SPAN_VAL;
	/** The end span of the archived data, within the heartbeat log. */
	private long spanEnd = UNASSIGNED_SPAN_VAL;
	/**
	 * Exposed through isAllowedWriteProperties; being transient, it is not carried by Java
	 * serialization.
	 */
	private transient boolean writeProperties = true;

	/**
	 * Rebuilt from the fac.target.* entries by setCustomProperties; stays null after the String
	 * constructor, which does not call it.
	 */
	private transient List<URL> targets;

	/**
	 * DecimalFormat is not thread-safe, so each use below locks the shared instance.
	 */
	private static final DecimalFormat bFormatter = new DecimalFormat("###,###,###,##0");
	private static final DecimalFormat mbFormatter = new DecimalFormat("###,###,##0.00");

	/**
	 * Takes a custom-property table read elsewhere; setCustomProperties must run last because it
	 * fills the typed fields from that table.
	 */
	Archive(File archive, File sourceFile, String source, String comment, Date created, Hashtable customProperties,
			Archiver archiver, boolean inhibitPurge, String tzString, String framProperties, long spanStart,
			long spanEnd) {
		this.archive = archive;
		this.sourceFile = sourceFile;
		this.source = source;
		this.comment = comment;
		this.created = created;
		this.customProperties = customProperties;
		this.archiver = archiver;
		this.inhibitPurge = inhibitPurge;
		this.tzString = tzString;
		this.spanStart = spanStart;
		this.spanEnd = spanEnd;
		// An empty framProperties string is treated like null and leaves the field unset.
		if (framProperties != null && !framProperties.equals("")) {
			this.framArchiveProperties = framProperties;
		}
		setCustomProperties();
	}

	/**
	 * Rebuilds an archive from text made by serialize. Only Source, Comment, Timezone, Archive,
	 * SourceFile and the history entries are restored; other Custom.* pairs, created and the spans
	 * are not, and customProperties stays empty. If loading fails, the stack trace is printed and
	 * the fields are left null.
	 */
	@SuppressWarnings("unchecked")
	public Archive(final String serialized, final boolean allowPropertiesWrite) {
		this.archiver = Archiver.instance();

		Properties p = new Properties();
    writeProperties = allowPropertiesWrite;
		try {
			p.load(new ByteArrayInputStream(serialized.getBytes()));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		this.source = p.getProperty("Source");
		this.comment = p.getProperty("Comment");
		this.tzString = p.getProperty("Timezone");
		this.archive = new File(p.getProperty("Archive"));
		this.sourceFile = new File(p.getProperty("SourceFile"));

		// Build up the history entries - they are offloaded as NVPairs, so we have to create the full object from that.
		Map historyPairs = new LinkedHashMap();
		// Each Custom.N.name entry is joined with its Custom.N.value; for example,
		// Custom.4.name=fac.history.2.dts with Custom.4.value=5000 sets the timestamp of history
		// index 2.
		for (Iterator i = p.entrySet().iterator(); i.hasNext();) {
			Map.Entry cEntry = (Map.Entry) i.next();
			String cKey = (String) cEntry.getKey();
			String cValue = (String) cEntry.getValue();

			// If it's a properties value, insert into the appropriate history entry
			if (Archive.isCustomKey(cKey)) {
				int x = getCustomKeyIndex(cKey);
				String value = p.getProperty("Custom." + String.valueOf(x) + ".value");
				if (Archive.isHistoryKey(cValue)) {
					Integer historyIndex = Archive.getHistoryKeyIndex(cValue);
					NVPair nvp = (NVPair) historyPairs.get(historyIndex);
					if (nvp == null)
						nvp = new NVPair();
					// A .dts key fills the pair's name (the timestamp), and any other history key
					// fills its value.
					if (Archive.isHistoryKeyDateTimeStamp(cValue)) {
						nvp.setName(value);
					} else
						nvp.setValue(value);
					historyPairs.put(historyIndex, nvp);
				}
			}
		}

		// Properties iterates in hash order, so the pairs are sorted by numeric timestamp to
		// rebuild the history in time order; every index needs a .dts entry, because a null name
		// fails in Long.parseLong.
		List pairs = new ArrayList(historyPairs.values());
		Collections.sort(pairs, new Comparator() {

			public int compare(final Object o1, final Object o2) {
				long first = Long.parseLong(((NVPair) o1).getName());
				long second = Long.parseLong(((NVPair) o2).getName());
				if (first < second)
					return -1;
				if (first > second)
					return 1;
				return 0;
			}
		});

		for (Iterator i = pairs.iterator(); i.hasNext();) {
			NVPair entry = (NVPair) i.next();
			// Inserting in sorted order keeps historyEntries chronological; two pairs with the
			// same timestamp collapse into one entry.
			this.historyEntries.put(new Date(Long.parseLong(entry.getName())), entry.getValue());
		}

	}

	private static boolean isCustomNameKey(final String key) {
		return key.endsWith(".name");
	}

	/**
	 * fac.history.3.text yields 3: the digits between the 12-character fac.history. prefix and the
	 * last dot.
	 */
	private static Integer getHistoryKeyIndex(final String value) {
		return Integer.valueOf(value.substring(12, value.lastIndexOf(".")));
	}

	/**
	 * Custom.12.name yields 12, taken after the 7-character Custom. prefix.
	 */
	private static Integer getCustomKeyIndex(final String key) {
		return Integer.valueOf(key.substring(7, key.lastIndexOf(".")));
	}

	private static boolean isHistoryKeyDateTimeStamp(final String value) {
		return value.endsWith(".dts");
	}

	private static boolean isCustomKey(final String key) {
		return key.startsWith("Custom.") && key.endsWith(".name");
	}

	private static boolean isHistoryKey(final String key) {
		// The count key is excluded because it carries no timestamp or text.
		return key.startsWith("fac.history.") && !key.equals("fac.history.count");
	}

	private static boolean isHistoryKeyText(final String key) {
		return key.endsWith(".text");
	}

	/**
	 * Writes the basic fields, then each customProperties entry as a numbered Custom.N.name and
	 * Custom.N.value pair, for the String constructor to read back. It first runs
	 * writeCustomPropertiesUnsafe, so the archive file must exist (else an IllegalStateException
	 * escapes), and the archiver updates its stored properties as a side effect. Source, comment
	 * and timezone must be non-null, because Properties rejects null values.
	 */
	public String serialize() {
		Properties p = new Properties();
		p.setProperty("Source", source);
		p.setProperty("Comment", comment);
		p.setProperty("Timezone", tzString);
		p.setProperty("Archive", archive.getPath().toString());
		// A null sourceFile falls back to the archive path, so the key is always written.
		p.setProperty("SourceFile", (sourceFile != null ? sourceFile : archive).getPath());

		int count = 0;

		// Bring the custom property map up to date before writing it out
		writeCustomPropertiesUnsafe();

		Map hm = customProperties();

		for (Iterator i = hm.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			p.setProperty("Custom." + count + ".name", (String) entry.getKey());
			// Values are stored through toString, so non-String values such as URLs end up as
			// their text.
			p.setProperty("Custom." + count + ".value", entry.getValue().toString());
			count++;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try {
			// If writing fails, the trace is printed and whatever was buffered is returned.
			p.store(baos, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toString();
	}

	public Hashtable customProperties() {
		return customProperties;
	}

	/**
	 * Checked variant, in which an ArchiveException reaches the caller.
	 */
	public void updateProperties() throws ArchiveException {
		this.archiver.updateProperties(this);
	}

	/**
	 * Discards any ArchiveException without logging, unlike writeCustomPropertiesUnsafe.
	 */
	private void updatePropertiesUnsafe() {
		try {
			this.archiver.updateProperties(this);
		} catch (ArchiveException e) {
		}
	}

	public boolean archiveExists() {
		return archive.exists();
	}

	public long getArchiveLength() {
		return archive.length();
	}

	/**
	 * A 1536-byte file gives "1,536B".
	 */
	public String getLengthBytes() {
		String s;
		synchronized (bFormatter) {
			s = bFormatter.format(getArchiveLength()) + "B";
		}
		return s;
	}

	/**
	 * Divides by 1048576 (2^20): 3145728 bytes gives "3.00MB", while 1536 bytes rounds to
	 * "0.00MB".
	 */
	public String getLengthMb() {
		String s;
		synchronized (mbFormatter) {
			s = mbFormatter.format(getArchiveLength() / 1048576.f) + "MB";
		}
		return s;
	}

	/**
	 * @return Returns the archive.
	 */
	public File getArchive() {
		return this.archive;
	}

	/**
	 * @param archive
	 *          The archive to set.
	 */
	public void setArchive(final File archive) {
		this.archive = archive;
		updatePropertiesUnsafe();
	}

	/**
	 * @return Returns the source.
	 */
	public String getSource() {
		return this.source;
	}

	/**
	 * @param source
	 *          The source to set.
	 */
	public void setSource(final String source) {
		this.source = source;
		updatePropertiesUnsafe();
	}

	/**
	 * @return Returns the comment.
	 */
	public String getComment() {
		return this.comment;
	}

	/**
	 * @param comment
	 *          The comment to set.
	 */
	public void setComment(final String comment) {
		this.comment = comment;
		updatePropertiesUnsafe();
	}

	/**
	 * @return Returns the timezone.
	 */
	public String getTimezone() {
		return this.tzString;
	}

	/**
	 * @param timezone
	 *          The timezone to set.
	 */
	public void setTimezone(final String timezone) {
		this.tzString = timezone;
		updatePropertiesUnsafe();
	}

	/**
	 * @return Returns the created.
	 */
	public Date getCreated() {
		return this.created;
	}

	/**
	 * @param created
	 *          The created to set.
	 */
	public void setCreated(final Date created) {
		this.created = created;
		updatePropertiesUnsafe();
	}

	/**
	 * @return Returns the sourceFile.
	 */
	public File getSourceFile() {
		return this.sourceFile;
	}

	/**
	 * @param sourceFile
	 *          The sourceFile to set.
	 */
	public void setSourceFile(final File sourceFile) {
		this.sourceFile = sourceFile;
		updatePropertiesUnsafe();
	}

	/**
	 * @return the inhibitPurge
	 */
	public boolean isInhibitPurge() {
		return inhibitPurge;
	}

	/**
	 * @param inhibitPurge
	 *          the inhibitPurge to set
	 */
	public void setInhibitPurge(final boolean inhibitPurge) {
		this.inhibitPurge = inhibitPurge;
		updatePropertiesUnsafe();
	}

	public boolean isPurgable() {
		return !inhibitPurge;
	}

	public String toString() {
		return "Archive [source=" + source + ", comment=" + comment + ", created=" + created + ", archive=" + archive
				+ ", sourceFile=" + sourceFile + ", timzone=" + tzString + ", historyEntries=" + historyEntries + "]";
	}

	/** Translates a mode string into a readable description. */
	public static String decodeMode(final String mode) {
		// A null mode reads as Unknown, and a mode matching none of the constants is returned
		// unchanged, so "custom" gives "custom".
		if (mode == null)
			return "Unknown";
		if (mode.equals(Archive.MODE_STANDALONE))
			return "Generated Locally";
		if (mode.equals(Archive.MODE_STANDALONE_REMOTEZIP))
			return "Generated Locally (Processed by FRAM)";
		if (mode.equals(Archive.MODE_FALLBACK))
			return "Fallback";
		if (mode.equals(Archive.MODE_FRAM_IN_REF))
			return "Injected via FR/REST";
		if (mode.equals(Archive.MODE_FRAM_IN_JUMBO))
			return "Injected via FR/REST (File Transffered)";
		if (mode.equals(Archive.MODE_FRAM_IN_FRAMZIP))
			return "Injected via FR/REST (Processed by FRAM)";
		return mode;
	}

	public static final String MODE_STANDALONE = "standalone";
	public static final String MODE_FALLBACK = "fallback";
	public static final String MODE_FRAM_IN_REF = "fram-in-ref";
	public static final String MODE_FRAM_IN_JUMBO = "fram-in-jumbo";
	public static final String MODE_FRAM_IN_FRAMZIP = "fram-in-zipped";
	public static final String MODE_STANDALONE_REMOTEZIP = "standalone-remote-zipped";

	/**
	 * Stays standalone until a fac.lc.mode entry or setMode replaces it.
	 */
	private String mode = MODE_STANDALONE;

	private Date lcQueueComplete = null;

	private boolean facException = false;

	private boolean remote = false;

	/**
	 * Date-keyed history in insertion order; two keys with the same millisecond replace each
	 * other.
	 */
	private LinkedHashMap historyEntries = new LinkedHashMap();

	/**
	 * Read first by setCustomProperties to know how many numbered dts and text pairs to look for.
	 */
	private static final String CP_KEY_HISTORY_COUNT = "fac.history.count";
	/** {n} Replaced with the iteration index */
	private static final String CP_KEY_HISTORY_DTS = "fac.history.{n}.dts";
	/** {n} Replaced with the iteration index */
	private static final String CP_KEY_HISTORY_TEXT = "fac.history.{n}.text";

	private static final String CP_KEY_LC_COMPLETED = "fac.lc.queue.complete";

	private static final String SER_KEY_ORIGINAL_FILENAME = "fac.archive.original";
	private static final String SER_KEY_DISK_FILENAME = "fac.archive.disk";
	private static final String SER_KEY_DTS_CREATED = "fac.archive.created";
	private static final String SER_KEY_SOURCE = "fac.archive.source";
	private static final String SER_KEY_COMMENT = "fac.archive.comment";
	private static final String SER_KEY_TIMEZONE = "fac.archive.timezone";

	private static final String CP_KEY_FAC_EXCEPTION = "fac.archive.exception";

	private static final String CP_KEY_REMOTE_FILE = "fac.remote_file";

	private static final String CP_KEY_LC_MODE = "fac.lc.mode";

	/** {n} Replaced with the iteration index */
	private static final String CP_KEY_TARGET = "fac.target.{n}";
	private static final String CP_KEY_FRAM_MODE = "fac.fram.mode";

	/**
	 * Copies the known entries of customProperties into the typed fields, expecting string values.
	 * Only the exact string "true" sets facException. A non-numeric fac.fram.mode or history
	 * timestamp throws NumberFormatException out of the constructor.
	 */
	private synchronized void setCustomProperties() {
		// When the archive is initially read in all we have is the Map of custom entries.
		// We will try to expose these in a more convenient fashion.

		if (customProperties().containsKey(CP_KEY_FAC_EXCEPTION))
			this.facException = ((String) customProperties().get(CP_KEY_FAC_EXCEPTION)).equals("true");

		if (customProperties().containsKey(CP_KEY_REMOTE_FILE))
			this.remoteFile = (String) customProperties().get(CP_KEY_REMOTE_FILE);

		if (customProperties().containsKey(CP_KEY_LC_MODE))
			this.mode = (String) customProperties().get(CP_KEY_LC_MODE);

		if (customProperties().containsKey(CP_KEY_FRAM_MODE))
			this.framMode = Short.parseShort((String) customProperties().get(CP_KEY_FRAM_MODE));

		// targets
		Iterator keys = customProperties().keySet().iterator();
		// Targets are collected from any fac.target.* key in table iteration order, not in index
		// order; a malformed URL is printed and skipped.
		this.targets = new ArrayList();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (key.startsWith("fac.target.")) {
				try {
					targets.add(new URL((String) customProperties().get(key)));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}

		// Now read in the historic entry map.
		if (customProperties().containsKey(CP_KEY_HISTORY_COUNT)) {
			// Indexes 0 to count-1 are read; an index without a .dts entry is skipped, and a
			// missing .text stores a null value.
			int count = Integer.parseInt((String) customProperties().get(CP_KEY_HISTORY_COUNT));
			for (int i = 0; i < count; i++) {
				Object val = customProperties().get(CP_KEY_HISTORY_DTS.replaceFirst("\\{n\\}", String.valueOf(i)));
				if (val == null)
					continue;

				Date dts = new Date(Long.parseLong((String) val));
				String text = (String) customProperties().get(CP_KEY_HISTORY_TEXT.replaceFirst("\\{n\\}", String.valueOf(i)));

				historyEntries.put(dts, text);
			}
		}
	}

	/**
	 * Copies the typed fields back into customProperties, then pushes the object to the archiver,
	 * so every caller persists. The archive file must exist, or an IllegalStateException is thrown
	 * that the Unsafe wrapper does not catch.
	 */
	private synchronized void writeCustomProperties() throws ArchiveException {

		if (!archiveExists())
			throw new IllegalStateException("Archive does not exist: " + getArchive());

		customProperties().put(CP_KEY_FAC_EXCEPTION, String.valueOf(getTransferException()));

		// A null remoteFile writes nothing.
		if (getRemoteFile() != null)
			customProperties().put(CP_KEY_REMOTE_FILE, getRemoteFile());

		customProperties().put(CP_KEY_LC_MODE, String.valueOf(getMode()));

		// fac.fram.mode
		customProperties().put(CP_KEY_FRAM_MODE, String.valueOf(getFramMode()));

		// recovery indicates crash recovery
		if (getCrashRecovery())
			customProperties().put(RECOVERY_PROPERTY, String.valueOf(getCrashRecovery()));

		// targets
		Iterator keys = customProperties().keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (key.startsWith("fac.target.")) {
				keys.remove();
			}
		}
		if (this.targets != null) {
			for (int i = 0; i < targets.size(); i++) {
				customProperties().put(CP_KEY_TARGET.replaceFirst("\\{n\\}", String.valueOf(i)), targets.get(i));
			}
		}

		// Now write out the historic entry map.
		keys = customProperties().keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (key.startsWith("fac.history.")) {
				keys.remove();
			}
		}
		customProperties().put(CP_KEY_HISTORY_COUNT, String.valueOf(historyEntries.size()));

		int i = 0;
		for (Iterator k = historyEntries.keySet().iterator(); k.hasNext();) {
			Date dts = (Date) k.next();
			customProperties().put(CP_KEY_HISTORY_DTS.replaceFirst("\\{n\\}", String.valueOf(i)),
					String.valueOf(dts.getTime()));
			customProperties().put(CP_KEY_HISTORY_TEXT.replaceFirst("\\{n\\}", String.valueOf(i)),
					historyEntries.get(dts));
			i++;
		}

		// Final step; an ArchiveException from the archiver propagates to the caller.
		updateProperties();
	}

	/**
	 * Joins the configured name, the system and the entry with HISTORY_DELIMITER, stamps the
	 * result with the current time and persists it at once. For example, name node1, system fac
	 * and entry sent give node1_,_fac_,_sent.
	 */
	public void addHistoryEntry(final String system, final String entry) {
		String message = FusionReactor.configuration.getStringValue("name") + Archive.HISTORY_DELIMITER
			+ system + Archive.HISTORY_DELIMITER
			+ entry;
		

		historyEntries.put(new Date(), message);
		writeCustomPropertiesUnsafe();
	}

	/**
	 * dts must be epoch milliseconds as a decimal string; anything else throws
	 * NumberFormatException before the entry is stored.
	 */
	public void addHistoryEntryRaw(final String dts, final String text) {
		historyEntries.put(new Date(Long.parseLong(dts)), text);
		writeCustomPropertiesUnsafe();
	}

	/**
	 * Logs an ArchiveException and carries on; the IllegalStateException for a missing file is not
	 * caught here.
	 */
	private void writeCustomPropertiesUnsafe() {
		try {
			writeCustomProperties();
		} catch (ArchiveException e) {
			FusionReactor.log("Error while writing custom properties. Error: " + e.getMessage());
			FusionReactorService.logService.log(Level.FINEST, e);
		}
	}

	/**
	 * @return the mode
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * @param mode
	 *          the mode to set
	 */
	public void setMode(final String mode) {
		this.mode = mode;
		writeCustomPropertiesUnsafe();
	}

	/**
	 * @return the facException
	 */
	public boolean getTransferException() {
		return facException;
	}

	/**
	 * @param exception
	 *          the facException to set
	 */
	public void setTransferException(final boolean exception) {
		this.facException = exception;
		writeCustomPropertiesUnsafe();
	}

	/**
	 * @return the historyEntries
	 */
	public LinkedHashMap getHistoryEntries() {
		return historyEntries;
	}

	/**
	 * Two archives are equal when their archive File objects are equal, whatever their metadata;
	 * hashCode uses the same File so the two agree.
	 */
	public boolean equals(final Object obj) {
		if (obj instanceof Archive) {
			Archive other = (Archive) obj;
			if (other.getArchive().equals(this.getArchive()))
				return true;
		}
		return false;
	}

	public int hashCode() {
		return getArchive().hashCode();
	}

	/**
	 * @return the remote
	 */
	public boolean isRemote() {
		return remote;
	}

	/**
	 * @param remote
	 *          the remote to set
	 */
	public void setRemote(final boolean remote) {
		this.remote = remote;
		writeCustomPropertiesUnsafe();
	}

	/**
	 * Resets only the in-memory value; nothing is persisted.
	 */
	public void clearLifecycleTimes() {
		this.lcQueueComplete = null;
	}

	/**
	 * @param historyEntries
	 *          the historyEntries to set
	 */
	public void setHistoryEntries(final LinkedHashMap historyEntries) {
		// Replaces the map without persisting; the caller's map is shared, not copied, and is
		// written out on the next writeCustomProperties call.
		this.historyEntries = historyEntries;
	}

	private String remoteFile = null;

	/**
	 * @return the remoteFile
	 */
	public String getRemoteFile() {
		return this.remoteFile;
	}

	/**
	 * @param remoteFile
	 *          The remoteFile to set.
	 */
	public void setRemoteFile(final String remoteFile) {
		this.remoteFile = remoteFile;
		writeCustomPropertiesUnsafe();
	}

	/** Sets whether properties may be written for this archive. */
	public void setWriteProperties(final boolean write) {
		this.writeProperties = write;
	}

	/** @see com.valbevan.fusionreactor.capi.archiver.IArchive#isAllowedWriteProperties() */
	public boolean isAllowedWriteProperties() {
		return this.writeProperties;
	}

	/**
	 * Returns the live list, which is null after the String constructor.
	 */
	public List getTargets() {
		return targets;
	}

	public void setTargets(final List targets) {
		this.targets = targets;
		writeCustomPropertiesUnsafe();
	}

	public void setFramMode(final short framMode) {
		this.framMode = framMode;
		writeCustomPropertiesUnsafe();
	}

	public short getFramMode() {
		return framMode;
	}

	public String getPropertiesFile() {
		// For example, /data/a.zip gives /data/a.zip.__PROPS.
		return getArchive().getPath() + ".__PROPS";
	}

	/** Set the FRAM archive properties */
	public void setFramProperties(final String framArchiveProps) {
		this.framArchiveProperties = framArchiveProps;
		writeCustomPropertiesUnsafe();
	}

	/** Retrieve the FRAM archive properties */
	public String getFramArchiveProperties() {
		return this.framArchiveProperties;
	}

	public boolean getCrashRecovery() {
		return crashRecovery;
	}

	public void setCrashRecovery(final boolean crashRecovery) {
		this.crashRecovery = crashRecovery;
		this.writeCustomPropertiesUnsafe();
	}

	/**
	 * Set only by the package constructor; -1 means the bound is unknown.
	 */
	public long getSpanStart() {
		return spanStart;
	}

	public long getSpanEnd() {
		return spanEnd;
	}

}
