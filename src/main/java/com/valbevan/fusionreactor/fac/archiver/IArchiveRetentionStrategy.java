package com.valbevan.fusionreactor.fac.archiver;

import com.valbevan.fusionreactor.capi.archiver.ArchiveException;

import java.io.File;

/**
 * Used by the Archiver to manage Archive retention.
 */
public interface IArchiveRetentionStrategy {
	/**
	 * The strategies shown read the configure value as days (age) or megabytes (size). Both purge
	 * under the Archiver's root, not the root passed in.
	 */
	public final static String CK_PRUNE = "archiver.prune"; //$NON-NLS-1$

	/**
	 * Configures the strategy.
	 * 
	 * @param value
	 *            configured value (meaning specific to implementation)
	 * @param root
	 *            directory that contains the archives
	 */
	public void configure(int value, File root);

	/**
	 * Removes archives according to the strategy.
	 * 
	 * @throws ArchiveException
	 */
	public void purge() throws ArchiveException;

	/**
	 * Implementations should return a human-readable name here
	 * 
	 * @return human-readable String name
	 */
	public String getName();

	/**
	 * this should return the configured value as a human-readable String
	 * 
	 * @return human-readable String name
	 */
	public String getValue();
}
