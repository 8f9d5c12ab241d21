package com.valbevan.fusionreactor.fac.scheduler;

import com.valbevan.fusionreactor.core.BaseReactorLogger;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * The scheduler controls log rotations.
 */
public class Scheduler extends BaseReactorLogger implements EventHandler
{

	public static final String CK_ROTATE_ON_CRASH = "fac.scheduler.crashrotate";

	// filename for lockfile; if this is still present next startup, this implies
	// a crash
	private static final String FILE_RUNNING = "fr-run.lck";

	// file object for the above filename
	private static File LOCK_FILE;

	// whether or not we are running in FRAM mode
	private boolean rotModeIsFram = false;


	private static Scheduler instance;
	private int mode;
	private File root;
	/**
	 * Taken as clean until doCrashCheck finds a lock file left over.
	 */
	private boolean cleanShutdown = true;
	private IFRAMDescriptor descriptor;

	private SchedulerTask task = null;

	// Constants
	public static final String SUBSYSTEM = "FA Log Scheduler";

    private boolean newLoggers;

    /**
     * Synchronized so the singleton is created and registered as a SchedulerEvent handler only
     * once; bundleContext must be set before the first call.
     */
    public static synchronized Scheduler instance()
	{
		if(instance == null)
		{
			instance = new Scheduler();
            Dictionary<String, Object> props = new Hashtable<String, Object>();
            props.put("event.topics", "SchedulerEvent");
            props.put("Service Name",Scheduler.class.getName());
            FusionReactor.bundleContext.registerService(EventHandler.class.getName(), instance, props);
		}
		return instance;
	}

	private Scheduler()
	{

		super("FACScheduler");
		descriptor = FRAMDescriptor.instance();

	}

	/**
	 * Returns the date that the next rotation is scheduled to run at.
	 */
	public synchronized Date getNextRotationDate()
	{
		// Gives null when there is no live task.
		if(isTaskOk())
		{
			// return task's calculated next run;
			return new Date(task.getNextRun());
		} else {
			return null;
		}
	}


	public synchronized boolean isTaskOk()
	{
		if(task != null)
		{
			return task.isAlive();
		} else
		{
			return false;
		}
	}

	/**
	 * Correctly stops and restarts the scheduler using the last-known root path.
	 */
	public synchronized void restartTask()
	{
		try
		{
			// Because shutdown deletes the lock file first, the crash check inside startup then
			// reports a clean shutdown.
			shutdown();
		} catch(Throwable t)
		{
			t.printStackTrace();
		} finally
		{
			try
			{
				// Always runs, even if shutdown failed; root is still null if no earlier startup
				// got past the old-logger check.
				startup(root);
			} catch(SchedulerException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ensures the timer task is stopped (generally before the program stops).
	 */
	private synchronized void stopTask()
	{
		if(task != null)
		{
			// Halt, then interrupt to wake a sleeping or waiting thread, then join so the thread
			// has ended before the field is cleared.
			task.halt();
			task.interrupt();
			try
			{
				task.join();
			} catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			// Also cleared when the join was interrupted, even though the thread may still be
			// running.
			task = null;
		}
	}

	public synchronized boolean taskActive()
	{
		return task != null && task.active();
	}

	/**
	 * Resumes scheduler after initial (fairly immediate) startup.
	 */
	public synchronized void startup(File rootFolder) throws SchedulerException
	{
		descriptor = FRAMDescriptor.instance();
        newLoggers = FusionReactor.configuration.getBooleanValue("loggers.new");
		// Must be assigned before doCrashCheck, which dereferences it.
		LOCK_FILE = new File(FusionReactor.configuration.getStringValue("instance_location") + "/conf/" + FILE_RUNNING);
		// determine crashed state, ignore scheduler if disabled
		doCrashCheck();
		// With the old logging system no task starts and root stays unchanged, but the lock file
		// is still written so the next start can detect a crash.
		if(!newLoggers)
		{
			log("Startup inhibited:  old logging system is in use.");
			writeNewLockFile();
			return;
		}
		log("Clearing scheduler working folder...");
		log("... done.");
		root = rootFolder;
		//  Write new lockfile...
		// Start up the timer;
		if(task == null)
		{
			log("Starting task.");
			writeNewLockFile();
			task = new SchedulerTask(rootFolder);
			// Daemon, so the task never keeps the JVM alive.
			task.setDaemon(true);
			task.start();
		} else
		{
			writeNewLockFile();
			// An existing task is reused and reconfigured rather than replaced.
			task.reconfigure();
		}
	}

	public File getSchedulerFolder()
	{
		return root;
	}

	public synchronized void shutdown()
	{
		log("Shutting down scheduler.");
		stopTask();
		// only remove the lock file on shutdown.
		removeLockFile();
	}

	/**
	 * Removes the lock file.
	 */
	private void removeLockFile()
	{
		if(LOCK_FILE != null)
		{
			if(LOCK_FILE.exists())
			{
				LOCK_FILE.delete();
			}
		}

	}

	/**
	 * Creates the lockfile if it is not already present.
	 */
	private void writeNewLockFile()
	{
		try
		{
			// An existing lock file is left as it is, so its text keeps the original write time.
			if(!LOCK_FILE.exists())
			{
				LOCK_FILE.createNewFile();
				// Removed on a normal JVM exit; after a crash it stays behind for doCrashCheck to
				// find.
				LOCK_FILE.deleteOnExit();
				FileWriter fw = new FileWriter(LOCK_FILE);
				fw.write("FusionReactor; Crash Detector Lockfile; " + new java.util.Date());
				fw.close();
			}
		} catch(IOException ioe)
		{
			ioe.printStackTrace();
			log("Could not write lock file: " + ioe.getMessage());
			log("System crash detection is unavailable.");
		}
	}

	/**
	 * Performs a rotation <em>immediately</em> (in a separate thread) permitting
	 * the caller to continue.
	 */
	public void rotateNow()
	{
		// Needs a started task; task is null before startup, after shutdown and under the old
		// logging system, and then nothing is rotated.
		SchedulerTask t = task;
		if(t != null)
		{
			t.runNow();
		}
	}

	/**
	 * Performs a rotation now, <em>and</em> waits for it to finish before
	 * continuing.
	 */
	public void rotateNowSynchronous()
	{
		SchedulerTask t = task;
		try
		{
			if(t != null)
			{
				t.doRotation();
			}
		} catch(SchedulerException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends any elements passed in for immediate rotation.
	 */
	public void rotateOldFolders(List<File> elements)
	{

		if(!wasCleanShutdown())
		{
			log("-> Rotating on crash now.");
		}
		Iterator<File> it = elements.iterator();
		// Without a task (old logging system, or stopped) no folder is rotated.
		SchedulerTask t = task;
		while(t != null && it.hasNext())
		{
			File f = it.next();
			try
			{
				// The crash flag is set when the previous run left a lock file; a failure on one
				// folder does not stop the others.
				t.doRotation(f, !wasCleanShutdown());
			} catch(SchedulerException e)
			{
				e.printStackTrace();
			}
		}
		// Deleting first forces writeNewLockFile to write a fresh file, since it skips a file that
		// already exists.
		removeLockFile();
		writeNewLockFile();

	}

	/**
	 * Gives a wordy version of the current rotation mode.
	 */
	public String getRotationMode()
	{
		if(isTaskOk())
		{
			return task.getStringRotationMode();
		} else
		{
			return "Unknown";
		}
	}


	// checks for a crash...
	private void doCrashCheck()
	{
		log("Checking for a lock file...");
        if(LOCK_FILE.exists())
		{
			log("... Found.");
			cleanShutdown = false;
		} else
		{
			log("... Not Found.");
			cleanShutdown = true;
		}
	}

	/**
	 * External call after a framd descriptor change is detected; signals restart
	 * of task in case the rotation mode changed.
	 */
	public void restartOnFramChange()
	{
		restartTask();
	}

	/**
	 * Returns whether the previous run shut down cleanly.
	 */
	public boolean wasCleanShutdown()
	{
		return cleanShutdown;
	}

	/**
	 * Any SchedulerEvent restarts the scheduler; this method is not synchronized, so other calls
	 * can run between shutdown and startup.
	 */
	public void handleEvent(Event event) {
		try
		{
			shutdown();
		} catch(Throwable t)
		{
			t.printStackTrace();
		} 
		try
		{
			startup(root);
		} catch(SchedulerException e)
		{
			e.printStackTrace();
			log("WARNING: Could not start up a new log scheduler; see stderr for trace.");
		}
		
	}
}
