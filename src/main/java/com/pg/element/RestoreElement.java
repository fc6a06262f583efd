/*
 * Mutable description of one item of a restore request, read by DownloadServiceImpl: deviceUUID
 * picks the backup device, and the other fields choose which versions are restored and where they
 * go.
 */
package com.pg.element;

public class RestoreElement {

	private String deviceUUID;
	private String cloudName;
	private String restoreBatchId;
	private String devicePath;
	private String fileName;
	/**
	 * When non-empty, it wins over fileName and devicePath in getImagesToRestore, and
	 * restoreToAgent then sends the whole request in its first page.
	 */
	private String backupId;
	private String restoreStartTime;
	/**
	 * When true, every version of each file found that is neither deleted nor newer than the time
	 * limit is sent; folders still go once.
	 */
	private boolean downloadAllVersions;
	/**
	 * When true, files are uploaded to OneDrive and the agent gets header-only parts.
	 */
	private boolean restoreToOnedrive;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getRestoreBatchId() {
		return restoreBatchId;
	}

	public void setRestoreBatchId(String restoreBatchId) {
		this.restoreBatchId = restoreBatchId;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getRestoreStartTime() {
		return restoreStartTime;
	}

	public void setRestoreStartTime(String restoreStartTime) {
		this.restoreStartTime = restoreStartTime;
	}

	public boolean isDownloadAllVersions() {
		return downloadAllVersions;
	}

	public void setDownloadAllVersions(boolean downloadAllVersions) {
		this.downloadAllVersions = downloadAllVersions;
	}

	public boolean isRestoreToOnedrive() {
		return restoreToOnedrive;
	}

	public void setRestoreToOnedrive(boolean restoreToOnedrive) {
		this.restoreToOnedrive = restoreToOnedrive;
	}

}
