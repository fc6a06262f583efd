/*
 * Mutable progress record for one restore, tied to a batch id string, device UUID and user name,
 * with a status, the folder being worked on and the subject of the current item. Counts come at
 * two levels, the whole restore and the current folder. The ObjectId id maps to _id under Spring
 * Data MongoDB.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class RestoreProgressEvents {

	private ObjectId id;
	private String batchId;
	private String deviceUUID;
	private String userName;
	private String status;
	private String currentFolderPath;
	private String subject;
	private long size;
	/**
	 * restoredFiles counts against totalNoOfFilesForRestore and restoredFilesForFolder against
	 * totalNoOfRestoreFilesForFolder; for example 30 of 120 overall can sit beside 5 of 10 in
	 * currentFolderPath, and nothing here resets the folder pair when the folder changes.
	 */
	private long restoredFiles;
	private long restoredFilesForFolder;
	private long totalNoOfFilesForRestore;
	private long totalNoOfRestoreFilesForFolder;
	private long totalRestorableSize;
	/**
	 * The getter is getTotalsize with a lower-case s, so its bean property is totalsize, unlike
	 * totalRestorableSize.
	 */
	private long totalsize;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public long getTotalRestorableSize() {
		return totalRestorableSize;
	}

	public void setTotalRestorableSize(long totalRestorableSize) {
		this.totalRestorableSize = totalRestorableSize;
	}

	public long getTotalsize() {
		return totalsize;
	}

	public void setTotalsize(long totalsize) {
		this.totalsize = totalsize;
	}

}
