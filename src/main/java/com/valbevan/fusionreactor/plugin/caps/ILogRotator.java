package com.valbevan.fusionreactor.plugin.caps;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Plugin capability: hands its log files over for rotation.
 */
public interface ILogRotator {

	/**
	 * Rotates the current logs.
	 *
	 * @return the {@link LogDisposal}s of the rotated files
	 */
	public List rotate();

	/**
	 * Rotates the logs left in an old log folder.
	 *
	 * @return the {@link LogDisposal}s of the rotated files
	 */
	public List rotate(File folder);

	/**
	 * Called once the disposals of a rotation have been archived (and transmitted).
	 *
	 * @param disposals the list returned by rotate
	 * @param canDelete whether the rotated files may now be deleted
	 */
	public void rotationComplete(List disposals, boolean canDelete);

	/**
	 * What to do with one rotated file: a bit mask, 2 = archive, 4 = transmit.
	 */
	public static class LogDisposal implements Serializable {

		private static final long serialVersionUID = 1L;

		private final short disposal;
		private final File file;
		private final String pluginId;

		public LogDisposal(short disposal, File file, String pluginId) {
			this.disposal = disposal;
			this.file = file;
			this.pluginId = pluginId;
		}

		public short getDisposal() {
			return disposal;
		}

		public File getFile() {
			return file;
		}

		public String getPluginId() {
			return pluginId;
		}
	}
}
