package com.valbevan.fusionreactor.capi.archiver;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The archive store: archives filed by day under the archive root, with retention.
 */
public interface IArchiver {

	public void clear();

	public void startup() throws ArchiveException;

	public File getRoot();

	/**
	 * @param yyyyMMdd the day folder (dashes are ignored)
	 */
	public List<IArchive> getAll(String yyyyMMdd) throws ArchiveException;

	public IArchive put(IArchive archive) throws ArchiveException;

	public IArchive put(File file, String source, String comment, Date datum, boolean inhibitPurge, long spanStart, long spanEnd)
			throws ArchiveException;

	public void purgeImmediate() throws ArchiveException;

	public void updateProperties(IArchive archive) throws ArchiveException;

	/**
	 * @param inputFile path relative to the archive folder
	 */
	public boolean delete(File inputFile);

	public void computeArchiveSizes() throws ArchiveException;

	/**
	 * @return -1 until sizes were computed
	 */
	public long getTotalArchiveSize();

	public long getHousekeepingArchiveSize();

	public Date getSizingRefreshDate();

	public boolean isPurgeEnabled();

	public File getArchiveFile(String file);

	public IArchive getArchive(String filename) throws ArchiveException;

	public IArchive getArchiveNoCache(String filename) throws ArchiveException;

	public String getRetentionStrategyName();

	public String getRetentionStrategyValue();

	/**
	 * @return the folder in use, which is the fallback folder when the configured root is unusable
	 */
	public File getArchiveSystemFolder();
}
