/*
 * Carries restore progress for a batch and device as plain mutable values: identifying strings and
 * long counters with getters and setters, where no value is derived from or checked against
 * another.
 */
package com.zallavia.paracloud.element;

public class RestoreProgressEventsElement {

	/**
	 * The String fields stay null until their setters are called, so readers must allow for a
	 * missing batch, device, user or folder.
	 */
	private String batchId;
	private String deviceUUID;
	private String userName;
	private String folderName;
	private String currentFolderPath;
	private String subject;
	/**
	 * All long fields start at zero, so an element whose counters were never set reads as no
	 * progress rather than failing.
	 */
	private long size;
	private long restoredFiles;
	private long restoredFilesForFolder;
	/**
	 * The percentage fields are long, so a fractional percentage must be rounded or truncated
	 * before it is set, and nothing keeps them within 0 to 100.
	 */
	private long restoredPctForFolder;
	private long totalNoOfFilesForRestore;
	private long totalNoOfRestoreFilesForFolder;
	private long totalRestorePct;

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

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getCurrentFolderPath() {
		return currentFolderPath;
	}

	public void setCurrentFolderPath(String currentFolderPath) {
		this.currentFolderPath = currentFolderPath;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Setters store the value as given with no range check; callers must keep restored counts at
	 * or below the matching totals themselves.
	 */
	public void setSize(long size) {
		this.size = size;
	}

	public long getRestoredFiles() {
		return restoredFiles;
	}

	public void setRestoredFiles(long restoredFiles) {
		this.restoredFiles = restoredFiles;
	}

	public long getRestoredFilesForFolder() {
		return restoredFilesForFolder;
	}

	public void setRestoredFilesForFolder(long restoredFilesForFolder) {
		this.restoredFilesForFolder = restoredFilesForFolder;
	}

	public long getRestoredPctForFolder() {
		return restoredPctForFolder;
	}

	public void setRestoredPctForFolder(long restoredPctForFolder) {
		this.restoredPctForFolder = restoredPctForFolder;
	}

	public long getTotalNoOfFilesForRestore() {
		return totalNoOfFilesForRestore;
	}

	public void setTotalNoOfFilesForRestore(long totalNoOfFilesForRestore) {
		this.totalNoOfFilesForRestore = totalNoOfFilesForRestore;
	}

	public long getTotalNoOfRestoreFilesForFolder() {
		return totalNoOfRestoreFilesForFolder;
	}

	public void setTotalNoOfRestoreFilesForFolder(long totalNoOfRestoreFilesForFolder) {
		this.totalNoOfRestoreFilesForFolder = totalNoOfRestoreFilesForFolder;
	}

	public long getTotalRestorePct() {
		return totalRestorePct;
	}

	public void setTotalRestorePct(long totalRestorePct) {
		this.totalRestorePct = totalRestorePct;
	}

}
