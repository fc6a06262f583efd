package com.pg.domain;

/**
 * A Microsoft 365 item queued for backup (StorageService hands it to CloudBackupStorageBridge.notifyService):
 * id is the queue record, itemId the item's Microsoft Graph id.
 */
public class DriveFileInfo {

	public enum TYPE {
		ONEDRIVE, SHAREPOINT, MAIL, CONTACT, TASK
	}

	private String id;
	private String batchId;
	private String deviceUUID;
	private String userName;
	private String type;
	private String itemId;
	private String fileName;
	private String filePath;
	private String parentItemId;
	// the source drive of a OneDrive item (looked up from the user's mail address when empty)
	private String driveId;
	private String siteId;
	private String listId;
	// the mailbox owner of a mail, contact or task
	private String graphUserId;
	private boolean fullBackup;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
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

	public String getParentItemId() {
		return parentItemId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public String getDriveId() {
		return driveId;
	}

	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public String getGraphUserId() {
		return graphUserId;
	}

	public void setGraphUserId(String graphUserId) {
		this.graphUserId = graphUserId;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

}
