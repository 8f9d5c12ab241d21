/*
 * JMX management interface for listing archive file names, for all days or for one yyyymmdd day,
 * and for showing an archive's span.
 */
package com.valbevan.fusionreactor.fac.archiver;

import com.valbevan.fusionreactor.capi.archiver.ArchiveException;

import java.util.List;

public interface IArchiverMXBean {
	public List<String> getAllArchiveFiles() throws ArchiveException, Throwable;

	public List<String> getAllArchiveFiles(String yyyymmdd) throws ArchiveException, Throwable;

	public String getArchiveSpan(String filename) throws Throwable;

}
