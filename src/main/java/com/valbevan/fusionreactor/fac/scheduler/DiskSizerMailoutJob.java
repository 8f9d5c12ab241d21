package com.valbevan.fusionreactor.fac.scheduler;

import com.valbevan.fusionreactor.capi.archiver.IArchiver;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.event.osgi.events.MailoutJobEvent;
import com.valbevan.fusionreactor.mailer.IMailer;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.plugin.impl.CheckableTimerTask;
import com.valbevan.fusionreactor.plugin.impl.ThreadedDriftAwareTimerTask;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Timer;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * {@link org.osgi.service.event.EventHandler} which monitors the disk usage of the logging folder, archiving
 * folder, and email the total size of both at a given time each day. It operates on a {@link Timer}. Instances
 * can send the email on a one-off basis.
 * <p>
 * Additionally, the notification will be different if the disk usage exceeds a configured threshold.
 * @see #sendImmediately()
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class DiskSizerMailoutJob implements EventHandler {

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMailer mailer;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IFusionLoggerService logger;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IArchiver archiver;
	// required configuration parameters
	private String cpEmailServer, cpEmailFrom, cpEmailTo;
	private long threshold;
	// the component context
	protected ComponentContext context;
	private ServiceRegistration serviceRegistration;
	/**
	 * Set in activate so the static sendImmediately can reach the most recently activated
	 * component.
	 */
	private static DiskSizerMailoutJob instance;

	protected void activate(ComponentContext context) {
		this.context = context;
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put( "event.topics", MailoutJobEvent.class.getSimpleName() );
		props.put( "Service Name", DiskSizerMailoutJob.class.getName() );
		// Registered by hand with event.topics set to the event's simple class name, so
		// handleEvent receives MailoutJobEvent posts.
		serviceRegistration = context.getBundleContext().registerService( EventHandler.class.getName(), this, props );

		instance = this;
		// Mail settings are read before startup so the first scheduled run uses them.
		threshold = configuration.getLongValue( "fac.scheduler.mailjob.thresholdk" );
		cpEmailServer = configuration.getStringValue( "crashprotection.email.server" );
		cpEmailFrom = configuration.getStringValue( "crashprotection.email.address.from" );
		cpEmailTo = configuration.getStringValue( "crashprotection.email.address.to" );
		logger.log( "Initializing Disk Agent." );
		startup();
	}

	protected void deactivate(ComponentContext context) {
		// Stop the timer before unregistering so no report runs after deactivation.
		shutdown();
		try {
			if (serviceRegistration != null) {
				serviceRegistration.unregister();
			}
		}
		catch (IllegalStateException e) {
		}
	}

	// is mailing enabled?
	private boolean mailEnabled = false;
	// the timer which performs job execution every 24 hours
	private Timer timer;

	/**
	 * This method calculates the next time this task should run (the configured
	 * <tt>fac.scheduler.mailjob.time</tt>, as hour:minute), and executes at a fixed rate of every 24 hours.
	 * Note that mail is not sent unless the configuration value <tt>fac.scheduler.mailjob.enable</tt>
	 * is set to <tt>true</tt>.
	 */
	private void startup() {
		// Daemon timer, so it never keeps the JVM alive on shutdown.
		timer = new Timer( true );
		String[] splits;
		// Expects "hour:minute". Without a colon splits[1] throws, and non-numeric parts throw
		// NumberFormatException, both propagating out of activate or handleEvent.
		splits = configuration.getStringValue( "fac.scheduler.mailjob.time" ).split( "\\:" );
		int hour = Integer.parseInt( splits[0] );
		int minute = Integer.parseInt( splits[1] );
		mailEnabled = configuration.getBooleanValue( "fac.scheduler.mailjob.enable" );
		Calendar taskTime = Calendar.getInstance();
		taskTime.set( Calendar.HOUR_OF_DAY, hour );
		taskTime.set( Calendar.MINUTE, minute );
		taskTime.set( Calendar.SECOND, 0 );
		taskTime.set( Calendar.MILLISECOND, 0 );
		// If today's slot has passed, start tomorrow, e.g. 02:30 configured at 09:00 runs next day
		// at 02:30. A past first time would make scheduleAtFixedRate fire at once.
		if (taskTime.getTimeInMillis() < System.currentTimeMillis()) {
			taskTime.add( Calendar.DATE, 1 );
		}
		// 86,400,000 ms, which fits in an int.
		long msPerDay = 24 * 60 * 60 * 1000;
		WatcherJob wj = new WatcherJob();
		ThreadedDriftAwareTimerTask tt = new ThreadedDriftAwareTimerTask( wj, wj, false );
		// Fixed rate keeps runs 24 real hours apart, so across a daylight-saving change the local
		// run time shifts by an hour.
		timer.scheduleAtFixedRate( tt, taskTime.getTime(), msPerDay );
	}

	/**
	 * Cancel the timer.
	 */
	private void shutdown() {
		timer.cancel();
	}

	// The watcher job - this will send the report
	private class WatcherJob extends CheckableTimerTask {
		// whether to send the report even if mailing is disabled
		boolean ignoreNotification = false;
		// in the event of an emailing error
		private Throwable throwable = null;

		public WatcherJob(boolean ignoreNotification) {
			this.ignoreNotification = ignoreNotification;
		}

		// by default do not ignore the mailEnabled flag
		public WatcherJob() {
		}

		/**
		 * Computes the folder sizes and sends the report; a mailing error is stored rather than thrown.
		 */
		@Override
		public void run() {
			// calculate the size of the log folders and the archive folder before emailing,
			// then store this information in the generated message.
			File logFolder = new File(configuration.getStringValue("logpath"));
//			this is the current log folder, which may be the logs/default folder. We can resolve
//			the parent log folder later
			float szCurrentLogFolder = sizeOf(logFolder);
//			if we're using named loggers, then these are all stored in a folder adjacent to the
//			default folder. So we load the actual log folder:
			float szAllFolders = -1F;
			if (logger.useNewLoggers()) {
				// The parent also contains the current log folder, so szAllFolders already
				// includes szCurrentLogFolder.
				szAllFolders = sizeOf(logFolder.getParentFile());
			} else {
//				without the new loggers the current log folder is all there is
				szAllFolders = szCurrentLogFolder;
			}
			float szArchiveFolder = sizeOf(archiver.getArchiveSystemFolder());
//			swap illegal values (less than zero) with zero instead.
			szCurrentLogFolder = Math.max(szCurrentLogFolder, 0F);
			szAllFolders = Math.max(szAllFolders, 0F);
			szArchiveFolder = Math.max(szArchiveFolder, 0F);
			if (mailEnabled || ignoreNotification) {
				// Scales the configured value by 1024 * 1024 to compare with byte totals, e.g. 500
				// gives 524,288,000 bytes, reported as "500 MB".
				float threshold = DiskSizerMailoutJob.this.threshold * 1024L * 1024L;
//                the message to use in the email
				String message = generateMessage( szCurrentLogFolder, szAllFolders, szArchiveFolder, threshold );
				String subject;
				if (szAllFolders == -1F) {
					// use the current folder, not the overall folder
					subject = generateSubject( szCurrentLogFolder + szArchiveFolder, threshold );
				} else {
					// use the aggregate folder to instead
					subject = generateSubject( szAllFolders + szArchiveFolder, threshold );
				}
//                now send the email:
				if (mailer != null) {
					try {
						mailer.sendPlainText( cpEmailServer, // the email server
								cpEmailTo, // receiving email address
								cpEmailFrom, // sending email address
								subject,
								message,
								null );
					} catch (MailException t) {
						// Storing the error instead of throwing keeps the timer alive, because an
						// exception escaping a TimerTask's run cancels its Timer. The error is
						// only read back by _sendImmediately.
						throwable = t;
					}
				} else {
					// Reached when the mailer has been unbound and set to null.
					throwable = new Exception( "OSGi mail service is not available - this mail has not been sent." );
				}
			}
		}

		public Throwable getStoredThrowable() {
			return throwable;
		}

		// number formatter for the MB used, grouped, up to 2 decimal places
		private NumberFormat formatter = new DecimalFormat( "###,###,###.##" );
		/**
		 * 1,048,576 bytes per MB.
		 */
		private static final float bytesToMb = 1024 * 1024;

		private String generateSubject(float f, float threshold) {
			String name = configuration.getStringValue( "name" );
			// A total equal to the threshold already counts as a warning.
			if (f < threshold) {
				return "FusionReactor Log Archive Monitor Agent [" + name + "] [OK] " + formatter.format( f / bytesToMb ) + " MB used.";
			} else {
				return "FusionReactor Log Archive Monitor Agent [" + name + "] [WARNING!] " + formatter.format( f / bytesToMb )
						+ " MB used.";
			}
		}

		private String generateMessage(float currentLogFolder, float allFolders, float archiveFolder, float threshold) {
			String hostname = configuration.getStringValue( "email.instance.url" );
			StringBuilder emailString = new StringBuilder();
			emailString.append( "Hello, this is the FusionReactor Log Archive Monitor agent at " );
			emailString.append( hostname + ", instance " + configuration.getStringValue( "name" ) );
			emailString.append( ".\n\n" + configuration.getStringValue( "email.instance.url" ) );
			emailString.append( "\n\nCurrent log folder usage: " + formatter.format( currentLogFolder / bytesToMb ) + " MB\n" );
			emailString.append( "All log folders usage: " + formatter.format( allFolders / bytesToMb ) + " MB\n" );
			emailString.append( "Archive system usage: " + formatter.format( archiveFolder / bytesToMb ) + " MB\n" );
			// The current log folder is not added, as it lies inside the all-folders figure.
			emailString.append( "\nTotal: " + formatter.format( (allFolders + archiveFolder) / bytesToMb ) + " MB\n" );
//			if the aggregate log folder usage is unknown, use the current log folder usage, otherwise use the
//			aggregate log folder usage, and add the archive folder usage.
			float f = allFolders == -1F ? currentLogFolder + archiveFolder : allFolders + archiveFolder;
			if (f < threshold) {
				emailString.append( "\n\nThis does not exceed the warning threshold of " + formatter.format( threshold / bytesToMb )
						+ " MB." );
			} else {
				emailString.append( "\n\n[WARNING!] This exceeds the warning threshold of "
						+ formatter.format( threshold / bytesToMb ) + " MB." );
			}
			emailString.append( "\n\nReport ends." );
			return emailString.toString();
		}

		/**
		 * @return the size of the folder in bytes
		 */
		private final float sizeOf(File folder) {
			float total = 0;
			// listFiles gives null for a non-directory or an I/O error, which counts as zero
			// bytes. isDirectory follows symbolic links, so linked folders are included.
			File[] contents = folder.listFiles();
			if (contents != null) {
				for (int i = 0; i < contents.length; i++) {
					if (contents[i].isFile()) {
						total += contents[i].length();
					} else if (contents[i].isDirectory()) {
						total += sizeOf( contents[i] );
					}
				}
			}
			return total;
		}
	}

	/**
	 * Sends the email notification immediately, even if mailing is disabled.
	 * @return the error raised while sending, or <tt>null</tt> if there was none
	 */
	public Throwable _sendImmediately() {
		// true bypasses the mailEnabled flag. The job runs synchronously on the caller's thread,
		// not on the timer.
		WatcherJob wj = new WatcherJob( true );
		wj.run();
		return wj.getStoredThrowable();
	}

	public static Throwable sendImmediately() {
		return instance._sendImmediately();
	}

	public void handleEvent(Event iEvent) {
		// Cancel the running timer before startup builds a new one. A cancelled Timer cannot be
		// rescheduled, and without the cancel two timers would each send a daily report.
		shutdown();
		threshold = configuration.getLongValue( "fac.scheduler.mailjob.thresholdk" );
		cpEmailServer = configuration.getStringValue( "crashprotection.email.server" );
		cpEmailFrom = configuration.getStringValue( "crashprotection.email.address.from" );
		cpEmailTo = configuration.getStringValue( "crashprotection.email.address.to" );
		startup();
	}

	protected void bindMailer(IMailer mailer) {
		this.mailer = mailer;
	}

	protected void unbindMailer(IMailer mailer) {
		// Only clear the field if it still holds the service being unbound, so a replacement bound
		// first is kept.
		if (this.mailer == mailer) {
			this.mailer = null;
		}
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

	protected void bindLogger(IFusionLoggerService logger) {
		this.logger = logger;
	}

	protected void unbindLogger(IFusionLoggerService service) {
		if (logger == service) {
			logger = null;
		}
	}

	protected void bindArchiver(IArchiver archiver) {
		this.archiver = archiver;
	}

	protected void unbindArchiver(IArchiver archiver) {
		if (this.archiver == archiver) {
			this.archiver = null;
		}
	}
}
