/*
 * Publishes the archiver over JMX: the constructor registers this bean with the platform MBean
 * server, and each operation reads from the wrapped Archiver. Archives come back either as their
 * source file names or as a readable time span.
 */
package com.valbevan.fusionreactor.fac.archiver;

import com.valbevan.fusionreactor.capi.archiver.IArchive;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class ArchiverMXBean implements IArchiverMXBean {
	private final Archiver archiver;
	private ObjectInstance mbeanInstance;

	public ArchiverMXBean(Archiver archiver) {
		this.archiver = archiver;
		startupMbean();
	}

	/**
	 * Registers under one fixed ObjectName; any failure, such as the name already being taken by
	 * an earlier instance, is only printed and leaves mbeanInstance null.
	 */
	private void startupMbean() {
		if (this.mbeanInstance == null) {
			try {
				MBeanServer server = ManagementFactory.getPlatformMBeanServer();
				ObjectName name = new ObjectName("com.valbevan.fusionreactor:type=Archiver");
				this.mbeanInstance = server.registerMBean(this, name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public List<String> getAllArchiveFiles() throws Throwable {
		return getAllArchiveFiles(null);
	}

	@Override
	public List<String> getAllArchiveFiles(String yyyymmdd) throws Throwable {
		try {
			// A null day selects every archive; the list is untyped, so each entry is cast to
			// Archive to reach its source file name.
			List allArchives = yyyymmdd == null ? archiver.getAll() : archiver.getAll(yyyymmdd);
			List<String> ret = new ArrayList<String>(allArchives.size());
			for (Object object : allArchives) {
				Archive archive = (Archive) object;
				ret.add(archive.getSourceFile().getName());
			}
			return ret;
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}

	}

	@Override
	public String getArchiveSpan(String filename) throws Throwable {
		// Any failure, including a null filename reaching trim(), is printed and returned as null
		// rather than thrown.
		try {
			IArchive archive = archiver.getArchive(filename.trim());
			return String.format("%d (%s) ==>  %d (%s)", archive.getSpanStart(), new Date(archive.getSpanStart()), archive.getSpanEnd(), new Date(archive.getSpanEnd())); //$NON-NLS-1$
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

}
