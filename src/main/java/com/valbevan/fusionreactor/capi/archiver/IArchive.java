package com.valbevan.fusionreactor.capi.archiver;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A stored archive and its <tt>.__PROPS</tt> sidecar.
 */
public interface IArchive {

	public void addHistoryEntry(String system, String entry);

	public boolean archiveExists();

	public void clearLifecycleTimes();

	public Hashtable customProperties();

	public String decodeMode();

	public File getArchive();

	public long getArchiveLength();

	public String getComment();

	public Date getCreated();

	public String getFramArchiveProperties();

	public LinkedHashMap getHistoryEntries();

	public String getLengthBytes();

	public String getLengthMb();

	public String getMode();

	public String getPropertiesFile();

	public String getRemoteFile();

	public String getSource();

	public File getSourceFile();

	public long getSpanEnd();

	public long getSpanStart();

	public List getTargets();

	public String getTimezone();

	public boolean getTransferException();

	public boolean isAllowedWriteProperties();

	public boolean isInhibitPurge();

	public boolean isPurgable();

	public boolean isRemote();

	public String serialize();

	public void setComment(String comment);

	public void setCrashRecovery(boolean crashRecovery);

	public void setCreated(Date created);

	public void setFramProperties(String framArchiveProps);

	public void setHistoryEntries(LinkedHashMap historyEntries);

	public void setInhibitPurge(boolean inhibitPurge);

	public void setMode(String mode);

	public void setRemote(boolean remote);

	public void setRemoteFile(String remoteFile);

	public void setSource(String source);

	public void setSourceFile(File sourceFile);

	public void setTargets(List targets);

	public void setTimezone(String timezone);

	public void setTransferException(boolean exception);

	/**
	 * Rewrites the sidecar from the archive's fields.
	 */
	public void updateProperties() throws ArchiveException;
}
