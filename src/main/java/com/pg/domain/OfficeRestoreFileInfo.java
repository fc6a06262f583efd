/*
 * Describes one file to restore as a plain bean: its record id, the backup and restore event ids,
 * the device, file name and path, an item id and its size. backupId is a String here, while
 * BackupFile keeps backupId as an ObjectId.
 */
package com.pg.domain;

public class OfficeRestoreFileInfo {

	private String id;
	private String backupId;
	private String restoreEventId;
	private String deviceUUID;
	private String fileName;
	private String filePath;
	private String odItemId;
	/**
	 * size reads 0 until set.
	 */
	private long size;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getRestoreEventId() {
		return restoreEventId;
	}

	public void setRestoreEventId(String restoreEventId) {
		this.restoreEventId = restoreEventId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

}
