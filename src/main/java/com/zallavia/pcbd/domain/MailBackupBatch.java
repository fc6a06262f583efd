/*
 * Mutable batch record holding a status string, a device UUID, a backup id, a folder flag, the
 * user name, an office policy name and a restoring user's name.
 */
package com.zallavia.pcbd.domain;

public class MailBackupBatch {

	/**
	 * STARTED is the only constant; status is a plain String, so this class neither limits it to
	 * STARTED nor converts between the two.
	 */
	public enum STATUS {
		STARTED
	}

	private String status;
	private String deviceUUID;
	private String backupId;
	/**
	 * Primitive flag, false until setFolder(true) is called.
	 */
	private boolean folder;
	private String userName;
	private String officePolicyName;
	private String restoreByUserName;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOfficePolicyName() {
		return officePolicyName;
	}

	public void setOfficePolicyName(String officePolicyName) {
		this.officePolicyName = officePolicyName;
	}

	public String getRestoreByUserName() {
		return restoreByUserName;
	}

	public void setRestoreByUserName(String restoreByUserName) {
		this.restoreByUserName = restoreByUserName;
	}

}
