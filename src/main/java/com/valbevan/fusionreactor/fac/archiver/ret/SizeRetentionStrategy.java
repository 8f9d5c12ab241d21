/*
 * Deletes the oldest archives until the archive tree fits within a megabyte budget. purge() totals
 * the file sizes in the day folders. If that total exceeds mbToKeep megabytes, it walks the
 * folders in name order, skipping the newest. It reads each folder's .__PROPS sidecars into
 * flyweights, drops the inhibited ones, and deletes the rest oldest-created first. Freed bytes are
 * subtracted until the excess is gone, and folders emptied this way are removed.
 */
package com.valbevan.fusionreactor.fac.archiver.ret;

import com.valbevan.fusionreactor.capi.archiver.ArchiveException;
import com.valbevan.fusionreactor.core.BaseReactorLogger;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.archiver.IArchiveRetentionStrategy;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class SizeRetentionStrategy extends BaseReactorLogger implements IArchiveRetentionStrategy {

	private int mbToKeep;
	private long bytesToKeep;
	private File archiveRoot;
	static private long bytesPerMb = 1024L * 1024L;
	
	public SizeRetentionStrategy() {
		super("Archive: Size Retention Strategy");
	}
	
	@Override
	public void configure(int value, File root) {
		this.mbToKeep = value;
		this.archiveRoot = root;
		// For example, a configured 500 gives 500 * 1048576 = 524288000 bytes; the multiplication
		// is done in long because bytesPerMb is long.
		this.bytesToKeep = this.mbToKeep* bytesPerMb;
		this.log("Configured.  Keeping "+this.mbToKeep+"MB ("+this.bytesToKeep+")");
	}

	@Override
	public void purge() throws ArchiveException {
		this.bytesToKeep = this.mbToKeep* bytesPerMb;
		long bytesToLose = 0;
		long archivesDeleted = 0;
		
		this.log("Purging archive (limit "+this.mbToKeep+"MB, or: "+this.bytesToKeep+"B)");
		
		// get archive size
		long totalSize = getTotalSize(Archiver.instance().getArchiveSystemFolder());
		// Positive only when the tree is over budget; for example, 600 MB stored against 500 MB
		// kept leaves 100 MB to free.
		bytesToLose = totalSize - this.bytesToKeep;
		this.log(String.format("   Purge:  Archive size (%d B) delta is %d bytes.", totalSize, bytesToLose));
		
		if (bytesToLose <= 0) {
			this.log("Purge Complete: archive delta is negative or zero.");
			return;
		}
		
		// get newest / oldest dates in the archive
		File root = Archiver.instance().getArchiveSystemFolder();
		File[] folders = root.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		
		Arrays.sort(folders, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return o1.getName().compareTo(o2.getName());
			}});
		
		// iterate over identified folders
		for (int count=0;count<(folders.length-1);count++) {
			File[] propsFiles = folders[count].listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(".__PROPS");
				}
			});
			
			Vector<ArchivePropertiesFlyweight> targets = new Vector<ArchivePropertiesFlyweight>(propsFiles.length);
			for(int i=0;i<propsFiles.length;i++) {
				File propsFile = propsFiles[i];
				ArchivePropertiesFlyweight fw = new ArchivePropertiesFlyweight(propsFile);
				// Inhibited archives, including those whose sidecar could not be read, are never
				// candidates.
				if (!fw.inhibitPurge) targets.add(fw);
			}
			
			ArchivePropertiesFlyweight[] targetArchives = new ArchivePropertiesFlyweight[targets.size()];
			targets.toArray(targetArchives);
			// Sorted by created time, oldest first, within this folder only; entries with a null
			// createDate were excluded above as inhibited, so compareTo only sees set dates.
			Arrays.sort(targetArchives);
			
			for (ArchivePropertiesFlyweight fw:targetArchives) {
				// Checked before each deletion, so the walk returns as soon as enough bytes have
				// been freed.
				if (bytesToLose <= 0) {
					this.log(String.format("Purge Complete. (%d archives purged)", archivesDeleted));
					return;
				}

				// delete zip and props file, adjust bytesToLose
				long zipLength = fw.zipFile.length();
				long propsLength = fw.propsFile.length();
				
				boolean zipDeleted = fw.zipFile.delete();
				boolean propsDeleted = fw.propsFile.delete();
				
				// Only the bytes of files actually deleted reduce the remaining excess.
				bytesToLose -= zipDeleted ? zipLength : 0 ;
				bytesToLose -= propsDeleted ? propsLength : 0;
				
				archivesDeleted++;
			}
			
			// remove the folder once it is empty; the result of delete() is not checked
			if (folders[count].list().length == 0) {
				folders[count].delete();
			}
		}
		
		this.log(String.format("Purge Complete - without reaching the size target. (%d archives purged)", archivesDeleted));
	}

	private static class ArchivePropertiesFlyweight implements Comparable<ArchivePropertiesFlyweight>{
		Date createDate = null;
		boolean inhibitPurge = true;
		File propsFile;
		File zipFile;
		
		public ArchivePropertiesFlyweight(File file) {
			
			Properties props = new Properties();
			FileInputStream fis = null;
			
			this.propsFile = file;
			// Strips the 8-character .__PROPS suffix to find the zip, so a.zip.__PROPS gives
			// a.zip.
			this.zipFile = new File(file.getParent(), file.getName().substring(0, file.getName().length()-8));
			
			try {
				fis = new FileInputStream(file);
				props.load(fis);
				
				this.inhibitPurge = Boolean.parseBoolean(props.getProperty("purgeinhibit","false"));
				// A missing created property falls back to the time the sidecar is read.
				this.createDate = new Date(Long.parseLong(props.getProperty("created",String.valueOf(new Date().getTime()))));
				
			} catch(Exception e) {
				// unreadable properties leave the archive inhibited
				this.inhibitPurge = true;
			} finally {
				if (fis != null) try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public int compareTo(ArchivePropertiesFlyweight o) {
			return this.createDate.compareTo(o.createDate);
		}
	}
	
	/**
	 * Sums length() of every entry directly inside each subdirectory of root; files at the root
	 * level itself are not counted.
	 */
	private long getTotalSize(File root) {
		long size = 0;
		
		File[] folders = root.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		
		for (File folder:folders) {
			File[] files = folder.listFiles();
			for (File file:files) {
				size += file.length();
			}
		}
		
		
		return size;
	}

	@Override
	public String getName() {
		return "Size Target Retention Strategy";
	}

	@Override
	public String getValue() {
		return "Retain "+this.mbToKeep+" MB of archives, purging oldest";
	}
	
}
