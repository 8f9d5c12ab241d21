/*
 * Deletes archive day folders older than a configured number of days. purge() derives a yyyyMMdd
 * cut-off from today minus daysToKeep, lists the subdirectories of the archive system folder in
 * name order, and passes each folder before the cut-off to deleteFolder. deleteFolder removes each
 * zip and its .__PROPS sidecar unless the sidecar sets purgeinhibit, and removes the folder only
 * once it is empty.
 */
package com.valbevan.fusionreactor.fac.archiver.ret;

import com.valbevan.fusionreactor.capi.archiver.ArchiveException;
import com.valbevan.fusionreactor.core.BaseReactorLogger;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.archiver.IArchiveRetentionStrategy;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Properties;

public class AgeRetentionStrategy extends BaseReactorLogger implements IArchiveRetentionStrategy {

	private int daysToKeep;
	private File archiveRoot;
	static private long msPerDay = 86400000L;
	/**
	 * Static, so the non-archive-files warning in deleteFolder is logged at most once per class
	 * load.
	 */
	static private boolean logOutputDone = false;
	
	public AgeRetentionStrategy() {
		super("Archive: Age Retention Strategy");
	}
	
	@Override
	public void configure(int value, File root) {
		this.daysToKeep = value;
		this.archiveRoot = root;
		this.log("Configured. Keeping "+this.daysToKeep+" days worth of archives.");
	}

	@Override
	public void purge() throws ArchiveException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		int foldersDeleted = 0;
		
		Calendar cal = Calendar.getInstance();
		// Steps back daysToKeep days and clears the time of day; only the resulting yyyyMMdd
		// string is compared against folder names.
		cal.add(Calendar.DAY_OF_YEAR, -this.daysToKeep);
		cal.set(Calendar.HOUR, 0); // hour becomes 12
		cal.set(Calendar.AM_PM,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		
		String limitFolder = sdf.format(cal.getTime());

		this.log("Purging archive (limit "+this.daysToKeep+" days, or: "+cal.getTime()+")");
		
		// get newest / oldest dates in the archive
		File root = Archiver.instance().getArchiveSystemFolder();
		File[] folders = root.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if (folders == null) folders = new File[0]; // the root is missing or unreadable
		
		Arrays.sort(folders, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return o1.getName().compareTo(o2.getName());
			}});
		
		// compare oldest date to limit.  If it's newer than the limit, we're done
		if (folders.length == 0) {
			this.log("No archive folders are present. Purge complete.");
			return;
		}
		
		String oldestFolder = folders[0].getName();
		// Folder names are compared as yyyyMMdd strings; an oldest folder equal to the limit still
		// enters the loop, which then stops at once.
		if (oldestFolder.compareTo(limitFolder) > 0) {
			this.log(String.format("The oldest folder (%s) is still newer than the purge limit, which is (%s). Purge complete.",oldestFolder, limitFolder));
			return;
		}

		// purge when folders older than limit
		this.log("   Purge: oldest possible folder is "+limitFolder);
		for (File folder:folders) {
			if (folder.getName().compareTo(limitFolder) >= 0) break; // this does a String comparison against "YYYYMMDD", so the compareTo() will yield natural date ordering
			boolean deleted = false;
			try {
				deleted = deleteFolder(folder);
			} catch(Throwable t) {
				t.printStackTrace();
			}
			// Exceptions from deleteFolder are printed and the scan continues; only a true result
			// is counted.
			if (deleted) foldersDeleted++;
		}
		
		this.log(String.format("Purge complete.  %d folders deleted.", foldersDeleted));
	}

	private boolean deleteFolder(File folder) {
		boolean allDeletesOk = true;
		boolean inhibitFired = false;
		// Counts every entry, not just zips, so foreign files left in the folder make deletes fall
		// short of this total below.
		int totalFiles = folder.listFiles().length;
		int deletes = 0;
		
		// iterate over the zips and delete if no purge-inhibit
		File[] files = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".zip");
			}});
		
		for (File zip:files) {
			// The sidecar name is the zip name plus .__PROPS, so a.zip pairs with a.zip.__PROPS.
			File propsFile = new File(zip.getParent(),zip.getName()+".__PROPS");

			boolean inhibit = getInhibitFlag(propsFile);
			
			if (inhibit) {
				inhibitFired = true;
				continue; // don't delete this one - another might be OK to delete.
			}
			
			try {
			
				boolean zipDeleted = zip.delete();
				boolean propsDeleted = propsFile.delete();
				deletes = zipDeleted ? deletes+1 : deletes;
				deletes = propsDeleted ? deletes+1 : deletes;
				// True only while every zip was deleted and its sidecar was either deleted or
				// absent; once false it stays false.
				allDeletesOk = allDeletesOk ? (zipDeleted && (propsDeleted || !propsFile.exists())) : false;
			} catch (SecurityException se) {}
		}
		
		// Inhibited zips already explain leftovers, so the warning covers only folders without
		// inhibits that still hold other files.
		if ((!inhibitFired) && (deletes != totalFiles)) {
			if (!logOutputDone) {
				logOutputDone = true;
				this.log("Purge: Warning: One or more archive folders contain non-archive system files.  These folders will not be automatically deleted.");
			}
		}
		
		// the folder itself is only deleted when no files are left in it
		if (folder.listFiles().length != 0) return false;
		
		try {
			folder.delete();
		} catch (SecurityException se) {
			return false;
		}
		
		return allDeletesOk;
	}

	

	/**
	 * A missing, unreadable or unparsable sidecar gives false, which allows deletion; only
	 * purgeinhibit=true blocks it.
	 */
	private boolean getInhibitFlag(File propsFile) {
		Properties p = new Properties();
		FileInputStream fis = null;

		if (!propsFile.exists() || !propsFile.canRead()) return false;
		
		try {
			fis = new FileInputStream(propsFile);

			p.load(fis);
			return Boolean.parseBoolean(p.getProperty("purgeinhibit","false"));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		return false;
	}

	@Override
	public String getName() {
		return "Age Target Retention Strategy";
	}

	@Override
	public String getValue() {
		return "Retain "+this.daysToKeep+" days of archives";
	}
	
}
