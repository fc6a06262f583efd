/*
 * Mutable transfer object that carries one download request's identifiers, file name and path,
 * action type, and folder and sync flags. Its accessors only read and write fields, with no checks
 * or conversion.
 */
package com.pg.paracloud.to;

/**
 * There is only the implicit no-argument constructor, so instances are filled through the setters.
 */
public class DownloadFileTO {

	/**
	 * String fields stay null until they are set, and the setters store null as given.
	 */
	private String backupID;
	private String deviceUUID;
	private String attachmentId;
	private String userName;
	private String cloudName;
	private String gatewayName;
	private String fileName;
	private String filePath;
	private String actionType;
	/**
	 * Boolean flags default to false, so a request built without setFolder or setSync reads false
	 * for both.
	 */
	private boolean folder;
	private boolean sync;

	public String getBackupID() {
		return backupID;
	}

	public void setBackupID(String backupID) {
		this.backupID = backupID;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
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

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

}
