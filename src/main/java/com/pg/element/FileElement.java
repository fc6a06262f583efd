/*
 * Mutable holder of a backup id and two independent flags, folder and device, both false until
 * set.
 */
package com.pg.element;

public class FileElement {

	private String backupId;
	private boolean folder;
	private boolean device;

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isDevice() {
		return device;
	}

	public void setDevice(boolean device) {
		this.device = device;
	}

}
