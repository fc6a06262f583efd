/*
 * Plain mutable holder that carries one file's details between callers: the cloud, user, gateway
 * and device it belongs to, its name and three path forms, container details, size, a modification
 * value and a sync flag. It does no checking or conversion, so each setter stores its argument as
 * given and each getter returns it unchanged. Fields never set stay at the Java defaults: null for
 * the strings, 0 for the two longs and false for the flag, and readers must expect these.
 */
package com.pg.element;

public class BluKryptElement {

	private String cloudName;
	private String userName;
	private String gatewayName;
	private String deviceUUID;
	private String osType;
	private String fileName;
	private String filePath;
	private String fileCompletePath;
	private String fileTmpPath;
	/**
	 * Held as text rather than a number and never parsed here, so any numeric use must convert it
	 * and must handle null or non-numeric content itself.
	 */
	private String versionsToKeep;
	private String containerName;
	private String containerType;
	private long fileSize;
	private long modified;
	private boolean isSync;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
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

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getFileTmpPath() {
		return fileTmpPath;
	}

	public void setFileTmpPath(String fileTmpPath) {
		this.fileTmpPath = fileTmpPath;
	}

	public String getVersionsToKeep() {
		return versionsToKeep;
	}

	public void setVersionsToKeep(String versionsToKeep) {
		this.versionsToKeep = versionsToKeep;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	/**
	 * The boolean accessor uses a get prefix on the field name, so the pair is getIsSync and
	 * setIsSync rather than isSync.
	 */
	public boolean getIsSync() {
		return isSync;
	}

	public void setIsSync(boolean isSync) {
		this.isSync = isSync;
	}

}
