/*
 * A mutable holder pairing an ObjectId and a device UUID with a restart id and the BackupFile
 * entries that failed; plain accessors with no validation.
 */
package com.pg.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class BackupLog {

	private ObjectId id;
	private String deviceUUID;
	private int restartId;
	/**
	 * Starts as an empty list so a new log can take failed files at once; setFailedFiles may still
	 * replace it with null.
	 */
	private List<BackupFile> failedFiles = new ArrayList<>();

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public int getRestartId() {
		return restartId;
	}

	public void setRestartId(int restartId) {
		this.restartId = restartId;
	}

	public List<BackupFile> getFailedFiles() {
		return failedFiles;
	}

	public void setFailedFiles(List<BackupFile> failedFiles) {
		this.failedFiles = failedFiles;
	}

}
