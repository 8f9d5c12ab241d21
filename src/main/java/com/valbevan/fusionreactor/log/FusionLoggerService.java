/*
 * Writes timestamped entries to per-name log files and answers questions about them: their folder,
 * which logs exist, their tails and display names. Every log call funnels into the four-argument
 * log or logFromSource, which check isLoggable against a per-log threshold and then call write;
 * write resolves the file, rolls it over by size when configured, and appends. The configuration
 * reference is optional and dynamic, so methods read it once into a local and use defaults when it
 * is null. Methods that touch the files are synchronized on the service, so appends, truncation,
 * deletion and tail reads do not interleave.
 */
package com.valbevan.fusionreactor.log;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.capi.log.ILogLookupService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * The logger service: each named log is the file <tt>&lt;name&gt;.log</tt> in the log folder
 * (<tt>logpath</tt>, else <tt>&lt;fr.home&gt;/log</tt>).
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IFusionLoggerService.class, ILogLookupService.class})
public class FusionLoggerService implements IFusionLoggerService, ILogLookupService {

	// Log used when no name is given, and the only log the reactor.logfile.active switch can turn
	// off.
	private static final String REACTOR = "reactor";
	// Log whose roll-over settings are read with the "frapi." key prefix.
	private static final String FRAPI = "frapi";
	private static final String SUFFIX = ".log";

	/** The product's logs and their display names. */
	private static final Map<String, String> NICE_NAMES = new LinkedHashMap<String, String>();

	static {
		NICE_NAMES.put(REACTOR, "Reactor Log");
		NICE_NAMES.put("resource", "Resource Log");
		NICE_NAMES.put("osgi", "OSGi Log");
		NICE_NAMES.put("crashprotection", "Crash Protection Log");
		NICE_NAMES.put(FRAPI, "FRAPI Log");
		NICE_NAMES.put("frRequests", "Request Log");
	}

	/** Optional, so the configuration service may itself use the logger. */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile IConfiguration configuration;

	// Thresholds set by setLevel; a log with no entry uses INFO.
	private final Map<String, Level> levels = new ConcurrentHashMap<String, Level>();
	// SimpleDateFormat keeps state between calls, so it is used only inside the synchronized
	// write.
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	// Stays the working directory until activate finds a non-empty fr.home.
	private File home = new File(System.getProperty("user.dir"));

	protected void activate(ComponentContext context) {
		// Framework property first, then system property (BundleContext.getProperty does both).
		String h = context.getBundleContext().getProperty("fr.home");
		if (h != null && !h.isEmpty()) {
			home = new File(h);
		}
	}

	/**
	 * @return <tt>logpath</tt> (relative to the home folder), else <tt>&lt;home&gt;/log</tt>
	 */
	public File getLogFolder() {
		// Read once so a concurrent unbind cannot null it between the check and the use.
		IConfiguration cfg = configuration;
		String path = cfg == null ? null : cfg.getStringValue("logpath");
		// A relative logpath such as "logs/fr" resolves to <home>/logs/fr; an absolute one is used
		// as is.
		File folder = (path == null || path.isEmpty()) ? new File("log") : new File(path);
		return folder.isAbsolute() ? folder : new File(home, folder.getPath());
	}

	@Override
	public void log(String message) {
		log(REACTOR, Level.INFO, message, null);
	}

	@Override
	public void log(String log, String message) {
		log(log, Level.INFO, message, null);
	}

	@Override
	public void log(String log, Level level, String message) {
		log(log, level, message, null);
	}

	@Override
	public void log(String log, Level level, String message, Throwable t) {
		if (isLoggable(log, level)) {
			// A null level passes isLoggable regardless of threshold and is written as INFO.
			write(log, System.currentTimeMillis(), (level == null ? Level.INFO : level).getName() + " " + message, t);
		}
	}

	@Override
	public void log(Level level, Throwable t) {
		log(REACTOR, level, String.valueOf(t), t);
	}

	@Override
	public void log(Level level, String message, Throwable t) {
		log(REACTOR, level, message, t);
	}

	@Override
	public boolean isLoggable(String log, Level level) {
		IConfiguration cfg = configuration;
		// Defaults to true, so the reactor log stays on when the key is absent or there is no
		// configuration.
		if (REACTOR.equals(log) && cfg != null && !cfg.getBooleanValue("reactor.logfile.active", true)) {
			return false;
		}
		if (level == null) {
			return true;
		}
		Level threshold = levels.get(log);
		// Compares the int values, e.g. FINE (500) under the INFO default (800) is dropped and
		// WARNING (900) is kept.
		return level.intValue() >= (threshold == null ? Level.INFO : threshold).intValue();
	}

	@Override
	public void setLevel(String log, Level level) {
		levels.put(log, level);
	}

	@Override
	public void logFromSource(String source, String level, String message, String log) {
		logFromSource(source, level, message, log, null, null);
	}

	@Override
	public void logFromSource(String source, String level, String message, String log, String app, Long millis) {
		Level l;
		try {
			// Names are matched after trimming and upper-casing, so " warning" becomes WARNING;
			// text Level.parse rejects falls back to INFO.
			l = Level.parse(level == null ? "INFO" : level.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			l = Level.INFO;
		}
		if (isLoggable(log, l)) {
			// A supplied timestamp replaces the current time; the entry reads LEVEL [source] [app]
			// message, with the app part left out when null.
			write(log, millis == null ? System.currentTimeMillis() : millis.longValue(),
					l.getName() + " [" + source + "]" + (app == null ? "" : " [" + app + "]") + " " + message, null);
		}
	}

	@Override
	public File getLogfile(String log) {
		// Only the file name counts, so a name cannot reach outside the log folder.
		String name = new File(log).getName();
		// E.g. "../x" becomes x.log inside the folder, and "a.log" is not given a second suffix.
		return new File(getLogFolder(), name.endsWith(SUFFIX) ? name : name + SUFFIX);
	}

	@Override
	public synchronized boolean deleteLog(String log) {
		return getLogfile(log).delete();
	}

	@Override
	public synchronized void truncateLogFile(String log) {
		File file = getLogfile(log);
		if (file.exists()) {
			try {
				// Opening without append cuts the file to zero length; a missing file is left
				// uncreated.
				new FileOutputStream(file).close();
			} catch (IOException e) {
				System.err.println("Could not truncate " + file + ": " + e);
			}
		}
	}

	@Override
	public synchronized void getLogTail(String log, StringBuffer out, boolean wholeLines) {
		File file = getLogfile(log);
		if (!file.isFile()) {
			return;
		}
		IConfiguration cfg = configuration;
		// Tail size is logfile.dumpsize in KB, 100 by default.
		long kb = cfg == null ? 100 : cfg.getLongValue("logfile.dumpsize", 100);
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			// E.g. a 300 KB file with the 100 KB default is read from byte 204800; a file under
			// the limit is read whole from 0.
			long start = Math.max(0, raf.length() - kb * 1024);
			byte[] bytes = new byte[(int) (raf.length() - start)];
			raf.seek(start);
			raf.readFully(bytes);
			String text = new String(bytes, StandardCharsets.UTF_8);
			int nl;
			// Only when reading starts mid-file is the text up to the first newline dropped, since
			// it may be a partial line.
			if (wholeLines && start > 0 && (nl = text.indexOf('\n')) > -1) {
				text = text.substring(nl + 1);
			}
			out.append(text);
		} catch (IOException e) {
			out.append("Could not read ").append(file.getName()).append(": ").append(e.getMessage());
		}
	}

	@Override
	public boolean useNewLoggers() {
		IConfiguration cfg = configuration;
		return cfg != null && cfg.getBooleanValue("loggers.new", false);
	}

	@Override
	public String getNiceName(String log) {
		String nice = NICE_NAMES.get(log);
		return nice != null ? nice : log + " Log";
	}

	/**
	 * The product's logs and every <tt>*.log</tt> file in the log folder.
	 */
	@Override
	public Collection<String> sortedList() {
		TreeSet<String> names = new TreeSet<String>(NICE_NAMES.keySet());
		// list returns null when the folder is missing or unreadable, leaving just the product
		// logs.
		String[] files = getLogFolder().list();
		if (files != null) {
			for (String f : files) {
				if (f.endsWith(SUFFIX)) {
					// "custom.log" gives "custom"; the TreeSet merges a file with a product log of
					// the same name.
					names.add(f.substring(0, f.length() - SUFFIX.length()));
				}
			}
		}
		return names;
	}

	/**
	 * Appends one entry, <tt>yyyy-MM-dd HH:mm:ss.SSS LEVEL message</tt>, and the stack trace if any.
	 */
	private synchronized void write(String log, long millis, String entry, Throwable t) {
		// A null name writes to the reactor log, while rollOver below still receives the original
		// name, checked only against FRAPI.
		File file = getLogfile(log == null ? REACTOR : log);
		StringBuilder line = new StringBuilder(dateFormat.format(new Date(millis))).append(' ').append(entry).append('\n');
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			line.append(sw);
		}
		// Creates the folder on the first write; an existing folder is left as is.
		file.getParentFile().mkdirs();
		// Rolling before the append puts the new entry in a fresh file once the old one has
		// reached the limit.
		rollOver(file, FRAPI.equals(log) ? "frapi." : "");
		try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			w.write(line.toString());
		} catch (IOException e) {
			// The entry that could not be written goes to stderr.
			System.err.println("Could not write to " + file + ": " + line);
		}
	}

	/**
	 * With the traditional log system, a file over <tt>logfile.size</tt> KB becomes
	 * <tt>&lt;name&gt;.log.1</tt>, the older ones move up, and at most <tt>logfile.count</tt> files are
	 * kept. With the archiving system the scheduled rotation takes the files instead.
	 */
	private void rollOver(File file, String keyPrefix) {
		IConfiguration cfg = configuration;
		// No rotation without configuration, or when loggers.new selects the archiving system.
		if (cfg == null || useNewLoggers()) {
			return;
		}
		long limit = cfg.getLongValue(keyPrefix + "logfile.size", 0) * 1024;
		int count = cfg.getIntValue(keyPrefix + "logfile.count", 1);
		// A logfile.size of 0 or less turns rolling off.
		if (limit <= 0 || file.length() < limit) {
			return;
		}
		// Shifts from the oldest down, e.g. count 3: name.log.2 is deleted, .1 becomes .2, then
		// the live file becomes .1.
		for (int i = count - 1; i >= 1; i--) {
			File older = new File(file.getPath() + "." + i);
			File previous = i == 1 ? file : new File(file.getPath() + "." + (i - 1));
			older.delete();
			previous.renameTo(older);
		}
		// With count 1 or less the loop does not run, so the full file is deleted and logging
		// starts afresh.
		if (count <= 1) {
			file.delete();
		}
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		// An unbind of a service other than the current one is ignored, since a dynamic rebind may
		// bind the new one first.
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}
}
