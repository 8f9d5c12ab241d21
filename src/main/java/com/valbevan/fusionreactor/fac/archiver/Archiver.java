package com.valbevan.fusionreactor.fac.archiver;

import com.valbevan.fusionreactor.capi.archiver.ArchiveException;
import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.capi.archiver.IArchiver;
import com.valbevan.fusionreactor.core.BaseReactorLogger;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.archiver.ret.AgeRetentionStrategy;
import com.valbevan.fusionreactor.fac.archiver.ret.SizeRetentionStrategy;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class Archiver extends BaseReactorLogger implements EventHandler, IArchiver {

	public static final String			STRATEGY_AGE								= "AGE";
	public static final String			STRATEGY_SIZE								= "SIZE";
	public static final String			PURGE_ENABLE_MARKING_ALWAYS					= "ALWAYS";
	public static final String			PURGE_ENABLE_MARKING_POSTFAC				= "POSTFAC";

	public static final String			ARCHIVE_PROPERTIES_SUFFIX					= ".__PROPS";
	private static final String			SYSTEM_NAME									= "Archiver";

	public static final String			CK_RETENTION_STRATEGY						= "fac.archive.retention.strategy";
	public static final String			CK_RETENTION_VALUE							= "fac.archive.retention.value";
	public static final String			CK_PURGE_ENABLE								= "fac.archive.retention.purge";
	public static final String			CK_PURGE_ENABLE_MARKING						= "fac.archive.retention.purge.marking";
	public static final String			CK_ARCHIVE_ROOT								= "fac.archive.root";

	private static Archiver				instance									= null;

	private static long					update										= 0;

	private ServiceRegistration<IArchiver>	registration;

	private File						rootArchiveFolder;

	private IArchiveRetentionStrategy	retentionStrategy;

	private boolean						purgeActive									= true;

	/**
	 * SimpleDateFormat is not thread-safe. Both formatters are used only from synchronized paths.
	 */
	private SimpleDateFormat			ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	private SimpleDateFormat			sdf = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * Cache of the total sizes of the archived files
	 */
	private long						archiveSize									= -1;

	/**
	 * Cache of the # of housekeeping bytes within the archive
	 */
	private long						houseKeepingSize							= -1;

	private Date						lastRefresh									= null;

	protected Archiver() {
		super(SYSTEM_NAME);
	}

	/**
	 * This is a lazy singleton. The first call also registers it as an EventHandler for
	 * "facChangeEvent".
	 */
	public static IArchiver instance() {
		if (instance == null) {
			instance = new Archiver();

			// kick off ourselves as an EventHandler
			Dictionary<String, Object> props = new Hashtable<String, Object>();
			props.put("event.topics", "facChangeEvent");
			props.put("Service Name", Archiver.class.getName());
			FusionReactor.bundleContext.registerService(EventHandler.class.getName(), instance, props);
		}
		return instance;
	}
	
	public static String getTimezoneString() {
		// The offset is the one in force at the current instant, so daylight saving time is
		// included. For example, a result could be "Europe/London;offset=+01:00".
		return TimeZone.getDefault().getID() + ";offset=" + getHoursMinutes(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
	}
	
	
	/**
	 * Converts a millisecond offset to a signed hh:mm string. For example, -19800000 ms is 19800
	 * s, which is 330 minutes, giving 5 hours and 30 minutes, so the result is "-05:30". Any
	 * remaining seconds are dropped.
	 */
	private static String getHoursMinutes(long offset){
		long hours = Math.abs(offset) / 1000 / 60 / 60;
		long minutes = (Math.abs(offset) / 1000 / 60) % 60;
		
		String sign = offset >= 0 ? "+" : "-";
		
		String hoursPad = hours < 10 ? "0"+hours : String.valueOf(hours);
		String minutesPad = minutes < 10 ? "0"+minutes : String.valueOf(minutes);
		
		return sign+hoursPad+":"+minutesPad;
	}

	private static void copyFile(File inf, File outf) throws IOException {

		// This uses a 2 MiB direct buffer. flip() exposes the bytes just read for writing, and
		// clear() readies the buffer for the next read. The loop ends when read returns 0 or -1.
		ByteBuffer buffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);
		FileChannel in = new FileInputStream(inf).getChannel();
		FileChannel out = new FileOutputStream(outf).getChannel();

		while (in.read(buffer) > 0) {
			buffer.flip();
			out.write(buffer);
			buffer.clear();
		}
		out.close();
		in.close();
	}

	/**
	 * The serial wraps to 0 just before the increment, so it runs 1..Long.MAX_VALUE and then
	 * starts again at 1, never going negative. It is bumped after each change to the archive set.
	 */
	public static synchronized void updateSerial() {
		if (update == Long.MAX_VALUE) {
			update = 0;
		}
		update++;
	}

	/**
	 * Collect all the files from folder <var>from</var> and below into vector
	 * <var>files</var>, keeping only those accepted by <var>filter</var>
	 * 
	 * @param from
	 * @param files
	 * @param filter
	 */
	private static void collect(File from, Vector files, FileFilter filter) {

		if (!from.exists()) {
			return;
		}

		File[] children = from.listFiles();
		if (children == null) {
			return;
		}

		for (File child : children) {
			if (child.isDirectory()) {
				collect(child, files, filter);
			} else {
				if (filter.accept(child)) {
					files.add(child);
				}
			}
		}
	}

	private static void storeProperties(File archive, Properties props) throws ArchiveException {

		// The sidecar lives beside the archive, named after it with ".__PROPS" appended. Any
		// existing sidecar is deleted first so that store writes a fresh file.
		File propFile = new File(archive.getParentFile(), archive.getName() + ARCHIVE_PROPERTIES_SUFFIX);
		if (propFile.exists()) {
			propFile.delete();
		}

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(propFile);
			props.store(fos, "Stored by #storeProperties for " + archive.getName());
		} catch (IOException ioe) {
			throw new ArchiveException("Could not create fallback properties file for " + archive.getName(), ioe);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// not a lot we can do about it
				}
			}
		}
	}

	/**
	 * Create a properties object pre-filled with the info passed in
	 * 
	 * @param source
	 * @param comment
	 * @param date
	 * @param sourceFile
	 * @param inhibitPurge
	 * @param framArchiveProperties
	 * @return the filled properties
	 */
	private static Properties createPropsBundle(String source, String comment, Date date, File sourceFile, boolean inhibitPurge,
			String framArchiveProperties) {
		Properties props = new Properties();
		props.setProperty("source", source);
		props.setProperty("comment", comment);
		props.setProperty("created", String.valueOf(date.getTime()));
		props.setProperty("created_string", date.toString());
		props.setProperty("sourcefile", (sourceFile == null) ? "Unknown" : sourceFile.getPath());
		props.setProperty("purgeinhibit", String.valueOf(inhibitPurge));

		if (framArchiveProperties != null) {
			props.setProperty("framprops", framArchiveProperties);
		}

		return props;
	}

	/**
	 * Every event on the "facChangeEvent" topic reruns startup, so the root and the retention
	 * settings are re-read from the configuration.
	 */
	@Override
	public void handleEvent(Event event) {
		try {
			instance().startup();
		} catch (ArchiveException e) {
			e.printStackTrace();
			log("WARNING: Could not restart archive object: " + e.getMessage());
		}
	}

	@Override
	public synchronized void clear() {
		// The expected layout is root/yyyyMMdd/files. Loose files in the root and in each date
		// folder are deleted, sidecars included. Directories nested inside a date folder are kept
		// and only logged.
		File[] files = rootArchiveFolder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					// this is a file in the root; that shouldn't be so, but if
					// we're asked to clear, lets delete it
					file.delete();
				}
				if (file.isDirectory()) {
					// this is a date folder; we need to clear it
					File[] innerFiles = file.listFiles();
					if (innerFiles != null) {
						for (File innerFile : innerFiles) {
							if (innerFile.isFile()) {
								innerFile.delete();
							} else {
								// this is a dir within a date folder; shouldn't be here
								log("Warning: didn't expect a directory here: " + innerFile.getPath());
							}
						}
					}
				}
			}
		}
		// After the deletions the date folders are usually empty, so they are pruned here.
		pruneEmptyFolders();
		updateSerial();
	}

	@Override
	public synchronized void startup() throws ArchiveException {
		log("Starting Up");

		this.rootArchiveFolder = getRoot();

		// If the configured root is missing or not writable, the "archive" folder from
		// checkAndCreateFolder is used instead.
		if (!rootArchiveFolder.exists() || !rootArchiveFolder.canWrite()) {
			rootArchiveFolder = FusionReactor.checkAndCreateFolder("archive");
		}

		/*
		 * configure the retention strategy using the archive folder
		 */
		String cfgStrategy = FusionReactor.configuration.getStringValue(CK_RETENTION_STRATEGY);
		int cfgValue = FusionReactor.configuration.getIntValue(CK_RETENTION_VALUE);

		// The strategy name must be exactly "AGE" or "SIZE", matched case-sensitively. Any other
		// value throws before configure, leaving the previous strategy in place.
		if (cfgStrategy.equals("AGE")) {
			this.retentionStrategy = new AgeRetentionStrategy();
		} else if (cfgStrategy.equals("SIZE")) {
			this.retentionStrategy = new SizeRetentionStrategy();
		} else {
			throw new ArchiveException("Configured archive retention strategy (key " + CK_RETENTION_STRATEGY
					+ ") must be one of AGE or SIZE");
		}

		retentionStrategy.configure(cfgValue, rootArchiveFolder);

		log("Automatic purge: " + FusionReactor.configuration.getBooleanValue(CK_PURGE_ENABLE, true));
		log("Ready.");
		updateSerial();

		startupOsgi();
	}

	private void startupOsgi() {
		// The IArchiver service is registered only once, even though startup runs again on each
		// change event.
		if (registration == null) {
			log("OSGi Service Registered");
			registration = FusionReactor.bundleContext.registerService(IArchiver.class, this, null);
		}
	}

	/**
	 * A relative configured root is placed under the "instance_location" directory, while an
	 * absolute one is used as is.
	 */
	@Override
	public File getRoot() {
		// what does the config tell us the root is?
		String rootConfig = FusionReactor.configuration.getStringValue(CK_ARCHIVE_ROOT);

		File root = new File(rootConfig);
		if (root.isAbsolute()) {
			// it's absolute
			return root;
		} else {
			// it's relative; place it under the instance area
			File rootArea = new File(FusionReactor.configuration.getStringValue("instance_location"));
			return new File(rootArea, root.getPath());
		}
	}

	public synchronized List<IArchive> getAll() throws ArchiveException {
		return doGetAll(false);
	}

	@Override
	public synchronized List<IArchive> getAll(String yyyyMMdd) throws ArchiveException {
	    return doGetAll(false, yyyyMMdd);
	}

	public synchronized List<IArchive> getAllPurgable() throws ArchiveException {
        return doGetAll(true);
	}
	
	@Override
	public synchronized IArchive put(IArchive archive) throws ArchiveException {
		return doPut(archive);
	}

	@Override
	public synchronized IArchive put(File file, String source, String comment, Date datum, boolean inhibitPurge, long spanStart, long spanEnd)
			throws ArchiveException {
		return doPut(file, source, comment, datum, inhibitPurge, spanStart, spanEnd);
	}

	public boolean isPurgeActive() {
		return this.purgeActive;
	}

	public synchronized void setPurgeActive(boolean purgeActive) {
		this.purgeActive = purgeActive;
	}

	@Override
	public synchronized void purgeImmediate() throws ArchiveException {
		retentionStrategy.purge();
		updateSerial();
	}

	/**
	 * Unlike purgeImmediate, this respects the purge-enable setting, which defaults to true. The
	 * serial advances even when no purge runs.
	 */
	public synchronized void purge() throws ArchiveException {

		if (FusionReactor.configuration.getBooleanValue(CK_PURGE_ENABLE, true)) {
			retentionStrategy.purge();
		}
		updateSerial();
	}

	@Override
	public synchronized void updateProperties(IArchive archive) throws ArchiveException {

		// The whole sidecar is rebuilt from the archive's fields plus every custom entry under a
		// "custom." prefix. Nothing is written when there is no custom table or writes are
		// disallowed.
		if (archive.customProperties() != null && archive.isAllowedWriteProperties()) {

			Properties props = createPropsBundle(archive.getSource(), archive.getComment(), archive.getCreated(), archive.getSourceFile(),
					archive.isInhibitPurge(), archive.getFramArchiveProperties());

			Hashtable customs = archive.customProperties();
			Enumeration e = customs.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				props.setProperty("custom." + key, customs.get(key).toString());
			}

			storeProperties(archive.getArchive(), props);
		}

	}

	/**
	 * The sidecar is removed only when the archive file exists. The serial advances either way.
	 */
	public synchronized boolean delete(IArchive archive) {
		/*
		 * user supplied archive; remember the props too
		 */
		if (archive.getArchive().exists()) {
			archive.getArchive().delete();

			// and the props
			File props = new File(archive.getArchive().getParentFile(), archive.getArchive().getName() + ARCHIVE_PROPERTIES_SUFFIX);
			props.delete();
			updateSerial();
			return true;
		}
		updateSerial();
		return false;
	}

	@Override
	public synchronized boolean delete(File inputFile) {

		boolean ret = false;
		// Only paths relative to the root are deleted, and absolute paths are refused. The sidecar
		// is removed even if the archive file itself is absent.
		if (inputFile.isAbsolute()) {
			log("Warning, attempt to delete absolute file " + inputFile);
			updateSerial();
			return false;
		} else {
			// relative; we'll need make it relative to this location
			File archiveFile = new File(rootArchiveFolder, inputFile.toString());
			if (archiveFile.exists()) {
				archiveFile.delete();
				ret = true;
			}
			// we also need to delete the properties; check for that
			File props = new File(rootArchiveFolder, inputFile.toString() + ARCHIVE_PROPERTIES_SUFFIX);
			if (props.exists()) {
				props.delete();
			}
			updateSerial();
			return ret;
		}
	}

	public synchronized IArchiveRetentionStrategy getRetentionStrategy() {
		return this.retentionStrategy;
	}

	/**
	 * This fills the size caches, which stay at -1 and null until the first call. Housekeeping
	 * bytes are the sidecar lengths of archives that exist.
	 */
	@Override
	public synchronized void computeArchiveSizes() throws ArchiveException {
		long archives = 0;
		long houseKeeping = 0;

		for (IArchive archive : getAll()) {
			if (archive.archiveExists()) {
				archives += archive.getArchiveLength();
				houseKeeping += new File(archive.getArchive().getParentFile(), archive.getArchive().getName() + ".__PROPS").length();
			}
		}

		this.archiveSize = archives;
		this.houseKeepingSize = houseKeeping;
		this.lastRefresh = new Date();
	}

	@Override
	public synchronized long getTotalArchiveSize() {
		return this.archiveSize;
	}

	@Override
	public synchronized long getHousekeepingArchiveSize() {
		return this.houseKeepingSize;
	}

	@Override
	public synchronized Date getSizingRefreshDate() {
		return this.lastRefresh;
	}

	@Override
	public boolean isPurgeEnabled() {
		return FusionReactor.configuration.getBooleanValue(CK_PURGE_ENABLE, true);
	}

	@Override
	public synchronized File getArchiveFile(String file) {
		return new File(rootArchiveFolder, file);
	}

	/*
	 * reconciles a single archive file: checks whether its properties file exists and, if
	 * not, creates a synthetic properties file for the archive at the requested path
	 */
	private File reconcileArchive(File archive) throws ArchiveException {

		if (archive.isDirectory()) {
			log("WARNING: archive contains directory: " + archive.getName());
			return null;
		}

		File properties = new File(archive.getParentFile(), archive.getName() + ARCHIVE_PROPERTIES_SUFFIX);
		if (!properties.exists()) {
			log("WARNING: archive '" + archive.getName() + "' properties are being recreated. [" + properties.getPath() + "]");
			createFallbackProperties(archive);
		}
		return properties;
	}

	// create and persist a properties file for the archive, using our fallback strategy
	private void createFallbackProperties(File archive) throws ArchiveException {
		// The fallback metadata uses the file's last-modified time as its creation date and
		// "Unknown" as the source file, and purging is not inhibited.
		Properties props = createPropsBundle(FusionReactor.configuration.getStringValue("name"), "Created automatically for missing archive properties.",
				new Date(archive.lastModified()), null, false, null);
		storeProperties(archive, props);
	}

	/**
	 * Only remote archives are accepted. The local copy is always stored with purge inhibited, and
	 * the remote history, mode and file are copied onto it before its properties are rewritten.
	 */
	private IArchive doPut(IArchive remoteArchive) throws ArchiveException {

		// only remote archives are accepted here
		if (!remoteArchive.isRemote()) {
			throw new IllegalArgumentException("Archive is not remote: " + remoteArchive.toString());
		}

		// doPut a standard 'local' version of this Archive
		IArchive archive =
				doPut(remoteArchive.getSourceFile(), remoteArchive.getSource(), remoteArchive.getComment(), remoteArchive.getCreated(), true, remoteArchive.getSpanStart(), remoteArchive.getSpanEnd());

		// transfer some additional properties of the remote archive
		archive.setHistoryEntries(remoteArchive.getHistoryEntries());
		archive.setMode(remoteArchive.getMode());

		// mark the archive as (remote)
		archive.setRemote(true);
		archive.setRemoteFile(remoteArchive.getRemoteFile());
		archive.updateProperties();

		writeSpanData(archive);
		updateSerial();
		return archive;
	}

	private void writeSpanData(IArchive archive) {
		archive.customProperties().put("span.start.epoch",archive.getSpanStart());
		archive.customProperties().put("span.start.human", ISO8601FORMAT.format(new Date(archive.getSpanStart())));
		archive.customProperties().put("span.end.epoch",archive.getSpanEnd());
		archive.customProperties().put("span.end.human", ISO8601FORMAT.format(new Date(archive.getSpanEnd())));
		try {
			archive.updateProperties();
		} catch (ArchiveException e) {
			System.err.println("Couldn't write span data to archive.");
			e.printStackTrace();
		}
	}

	/**
	 * The order matters. The empty file is reserved first, then the bytes are copied, then the
	 * sidecar properties are written. Span data then adds custom properties and rewrites the
	 * sidecar, and only after that does the retention strategy run.
	 */
	private IArchive doPut(final File sourceFile, String source, String comment, Date datum, boolean inhibitPurge, long spanStart, long spanEnd)
			throws ArchiveException {

		File archive = generateNewFile(sourceFile, spanStart);
		try {
			copyFile(sourceFile, archive);
		} catch (IOException e) {
			throw new ArchiveException("Could not copy source file " + sourceFile.getPath(), e);
		}

		// all we need now is the properties
		Properties props = createPropsBundle(source, comment, datum, sourceFile, inhibitPurge,null);
		storeProperties(archive, props);
		IArchive a = new Archive(archive, sourceFile, source, comment, datum, new Hashtable(), this, inhibitPurge, getTimezoneString(), null, spanStart, spanEnd);

		writeSpanData(a);
		
		// all we need now is for the retention strategy to be applied
        try {
			// An ArchiveException from the purge reaches the caller. Any other Throwable is
			// logged, so the archive already written is still returned and the serial still
			// advances.
			if (isPurgeEnabled()) {
			    retentionStrategy.purge();
			}
		} catch (ArchiveException e) {
			throw e;
		} catch (Throwable t) {
			// any other Error or Exception from the purge is logged and swallowed,
			// so that it doesn't impair the archive instance
			String logString = "Unhandled exception purging the archive: " + t.getClass().getName() + ", " + t.getMessage();
			System.err.println(logString);
			FusionReactor.log(logString);
		}
		updateSerial();
		return a;
	}
	
	

	/*
	 * returns all archives in the system; but only purgable ones if 'observePurgableFlag' is true
	 */
	private List<IArchive> doGetAll(boolean observePurgableFlag, String yyyyMMdd) throws ArchiveException {
	    // With a date given, only that date folder is scanned, and dashes are removed so a
	    // yyyy-MM-dd value finds the yyyyMMdd folder.
	    if(yyyyMMdd!=null){
	        return targetedDoGetAll(observePurgableFlag, yyyyMMdd);
	    }
        List<IArchive> ret = new ArrayList<IArchive>();

        // these are all the archives we need to create Archive object for
        Vector allArchives = new Vector();

        // get all the FILES rootArchive and below
        collect(rootArchiveFolder, allArchives, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Sidecar files are excluded, so only archive payloads become entries. Files at
                // any depth under the root are included.
                return pathname.isFile() && !pathname.getName().endsWith(".__PROPS");
            }
        });
        
        File[] archives = (File[]) allArchives.toArray(new File[allArchives.size()]);

        for (File archive : archives) {        	
			IArchive entry = getArchive(archive);
			if (entry == null) {
				continue;
			} else if (observePurgableFlag) {
				if (entry.isPurgable()) {
					ret.add(entry);
				}
			} else {
				ret.add(entry);
			}
		}
        return ret;
	}
	/*
     * returns all archives in the given date folder
     */
	private List<IArchive> targetedDoGetAll(boolean observePurgableFlag, String yyyyMMdd) throws ArchiveException {
        List<IArchive> ret = new ArrayList<IArchive>();        
        // these are all the archives we need to create Archive object for
        Vector allArchives = new Vector();        
        // get all the FILES in the date folder and below
        collect(new File(rootArchiveFolder, yyyyMMdd.replaceAll("-","")), allArchives, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && !pathname.getName().endsWith(".__PROPS");
            }
        });        
        File[] archives = (File[]) allArchives.toArray(new File[allArchives.size()]);
        for (File archive : archives) {            
            IArchive entry = getArchive(archive);
            // Entries that could not be loaded come back as null and are skipped here.
            if(entry!=null){
                ret.add(entry);    
            }
        }
        return ret;
    }	

	/*
	 * returns all archives in the system; but only purgable ones if 'observePurgableFlag' is true
	 */
	private List<IArchive> doGetAll(boolean observePurgableFlag) throws ArchiveException {
		return doGetAll(observePurgableFlag, null);
	}

	@Override
	public synchronized IArchive getArchive(String filename) throws ArchiveException {
		return getArchive(new File(filename));
	}

	/**
	 * This class keeps no archive cache, so this call is the same as getArchive.
	 */
	@Override
	public synchronized IArchive getArchiveNoCache(String filename) throws ArchiveException {
		return getArchive(filename);
	}

	@Override
	public String getRetentionStrategyName() {
		return this.retentionStrategy.getName();
	}

	@Override
	public String getRetentionStrategyValue() {
		return this.retentionStrategy.getValue();
	}

	/**
	 * Relative names resolve against the root folder. Metadata comes from the sibling ".__PROPS"
	 * file. If that cannot be read and the archive itself is gone, null is returned. Otherwise
	 * fallback properties are written and the load is retried once, and a second failure throws.
	 */
	private synchronized IArchive getArchive(File archive) throws ArchiveException {

		// first, load the properties (construct the properties file name
		// (based on archive)
		File path;
		if (archive.isAbsolute()) {
			path = archive;
		} else {
			// relative archives are resolved against the root folder
			path = new File(rootArchiveFolder, archive.toString());
		}

		FileInputStream fis = null;
		Properties props = new Properties();

		try {
			fis = new FileInputStream(new File(path.getParent(), path.getName() + ARCHIVE_PROPERTIES_SUFFIX));
			props.load(fis);
		} catch (IOException e) {
			if (!path.exists()) {
				log("Possible archive corruption.  Couldn't find requested archive file: " + path.toString());
				return null;
			}

			// couldn't load the properties; there may be a reason, or may not be; either way lets reconcile the archive
			reconcileArchive(path);

			// and retry
			try {

				fis = new FileInputStream(new File(path.getParent(), path.getName() + ARCHIVE_PROPERTIES_SUFFIX));
				props.load(fis);
			} catch (IOException f) {
				throw new ArchiveException("Couldn't load properties for " + path, f);
			}
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// load the custom set into the Hashtable
		Hashtable customProperties = new Hashtable<String, String>();

		Enumeration keys = props.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();

			// if it's prefixed with 'custom.' then load it
			if (key.startsWith("custom.")) {
				// Seven is the length of "custom.", so "custom.span.start.epoch" is stored under
				// "span.start.epoch". This matches the prefix added in updateProperties.
				customProperties.put(key.substring(7, key.length()), props.getProperty(key));
			}
		}

		/*
		 * now that the properties are loaded, we can instantiate an appropriate archive
		 */
		IArchive entry = null;

		try {

			boolean attemptUpgradeSpan = false;
			// Span data is taken from the stored custom properties. If either end is missing or
			// -1, both ends are recalculated from the archive file and written back below, so the
			// next load reads them directly.
			long[] spans = parseSpans(new String[]{(String)customProperties.get("span.start.epoch"),(String)customProperties.get("span.end.epoch")});
			if(spans==null){
				spans = ArchiveSpanUpgrader.calculateSpans(path);
				attemptUpgradeSpan = true;
			}
			
			entry =
					new Archive(path, new File(props.getProperty("sourcefile")), props.getProperty("source"), props.getProperty("comment"), new Date(
							Long.parseLong(props.getProperty("created"))), customProperties, this,
							(props.getProperty("purgeinhibit").equals("true")) ? true : false, getTimezoneString(), props.getProperty("framprops"), spans[0], spans[1]);
			
			if(attemptUpgradeSpan){
				// this is an archive without stored span data
				writeSpanData(entry);
			}

		} catch (Exception e) {
			// Any failure building the entry is logged and null is returned instead. A missing
			// "created" or "purgeinhibit" property or a non-numeric "created" value all end here,
			// so callers of getArchive must handle null.
			String logString = "Archive exception - probable corruption to archive metadata; " + e.getStackTrace()[0];
			FusionReactor.log(logString);
		}
		return entry;
	}

	/**
	 * Returns null when either value is absent, empty or -1, which asks the caller to recalculate.
	 * A non-numeric value is only logged and leaves that slot at -1 in the returned array.
	 */
	private long[] parseSpans(String[] spanProps) {
		long[] span = new long[]{Archive.UNASSIGNED_SPAN_VAL,Archive.UNASSIGNED_SPAN_VAL};
		for(int i = 0; i<2; i++){
			String val = spanProps[i];
			if(val==null || val.isEmpty()){
				return null; //no value present, so attempt to calculate
			}else{
				try{
					long value = Long.parseLong(val);
					if(value==Archive.UNASSIGNED_SPAN_VAL){
						return null;
					}else{
						span[i]=value;
					}
				}catch(NumberFormatException nfe){
					String logString = "Archive exception - non-numeric span value; \n" + nfe.getStackTrace()[0];
					FusionReactor.log(logString);
				}
			}
		}
		return span;
	}

	/**
	 * Generate a new file for an archive. Creates an empty file with a random name (keeping the
	 * original's extension) in the dated folder for the span start, or today if there is none.
	 * 
	 * @param original
	 * @param spanStart
	 * @return the created file
	 * @throws ArchiveException
	 */
	private synchronized File generateNewFile(File original, long spanStart) throws ArchiveException {
		// The name is a random UUID that keeps the original's last extension, so "trace.log.gz"
		// becomes "<uuid>.gz". A name without a dot gets no extension.
		String name = UUID.randomUUID().toString();
		
		int j;
		if ((j = original.getName().lastIndexOf(".")) > -1) {
			name += original.getName().substring(j);
		}
		
		if (!rootArchiveFolder.exists() || !rootArchiveFolder.canWrite()) {
			rootArchiveFolder = FusionReactor.checkAndCreateFolder("archive");
		}
		
		/*
		 * pick a folder for the archive based on the span start, if there is one
		 * defaults to today
		 */
		Date dateForFolder = new Date();
		// A spanStart of -1 means no span, so today's date picks the folder. The folder name is
		// yyyyMMdd in the default time zone.
		if(spanStart!=Archive.UNASSIGNED_SPAN_VAL){
			dateForFolder = new Date(spanStart);
		}
		
		File datedFolder = new File(rootArchiveFolder,sdf.format(dateForFolder));
		
		if(!datedFolder.exists()){
			datedFolder.mkdir();
		}

		int limit = 10;

		// Every attempt uses the same name. The attempt counts as a success whenever the file
		// exists after createNewFile.
		for (int i = 0; i < limit; i++) {
			File f = new File(datedFolder, name);
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (f.exists()) {
				return f;
			}
		}
		String message = "Warning: could not generate new archive file name after " + limit + " attempts. Discarding.";
		log(message);
		throw new ArchiveException(message);
	}


	@Override
	public File getArchiveSystemFolder() {
		return rootArchiveFolder;
	}

	/**
	 * Only top-level date folders that are completely empty are removed. A folder that cannot be
	 * listed is left alone.
	 */
	public synchronized void pruneEmptyFolders() {
		File[] dateFolders =  rootArchiveFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		
		if(dateFolders==null){
			return;
		}
		
		for(File dateFolder : dateFolders){
			File[] innerFiles = dateFolder.listFiles();
			if(innerFiles!=null && innerFiles.length==0){
				//it's an empty dir; delete it
				if(!dateFolder.delete()){
					log("Warning:  Could not prune empty archive folder "+dateFolder);
				}
			}
		}
	}

	/**
	 * This looks up a stored file by its generated name within one date folder. It returns null
	 * when nothing matches.
	 */
	public IArchive getByArchivedName(String yyyyMMdd, String fileName) throws ArchiveException{
		
		for(IArchive archive : getAll(yyyyMMdd)){
			if(fileName.equals(archive.getArchive().getName())){
				return archive;
			}
		}		
		return null;
	}

}
