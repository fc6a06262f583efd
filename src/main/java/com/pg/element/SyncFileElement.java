/*
 * Mutable holder for one entry's name, path, metadata text, checksum, size, timestamp, existence
 * and folder flags, and its owning user and gateway. Setters store values as given.
 */
package com.pg.element;

public class SyncFileElement {

	private String fileName;
	private String fileCompletePath;
	private String metaData;
	private String md5checksum;
	/**
	 * Size is kept as text, not as a number, so callers must parse it and handle null or
	 * non-numeric content.
	 */
	private String size;
	/**
	 * These three use boxed types, unlike the primitives in the other holders, so each can be null
	 * to mean not set. Unboxing a null one into long or boolean throws NullPointerException.
	 */
	private Long lastModifiedTimestamp;
	private Boolean exists;
	private Boolean folder;
	private String userName;
	private String gatewayName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public Long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(Long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public Boolean getExists() {
		return exists;
	}

	public void setExists(Boolean exists) {
		this.exists = exists;
	}

	public Boolean getFolder() {
		return folder;
	}

	public void setFolder(Boolean folder) {
		this.folder = folder;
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

}
