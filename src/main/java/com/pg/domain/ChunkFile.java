/*
 * Describes one stored chunk as a plain bean: its name and checksum, where it was placed (paths,
 * file and drive ids, gateway, login id), and its size and upload time. BackupFile keeps lists of
 * these, and FileInfo maps strings to them. No field here is checked or derived.
 */
package com.pg.domain;

public class ChunkFile {

	private String fileName;
	private String md5;
	private String fSPath;
	private String fileId;
	private String driveId;
	private String encodedName;
	private String cloudStoragePath;
	private String gatewayName;
	private String odbLoginId;
	/**
	 * size and uploadedTimeStamp read 0 until set, so an unset value looks like a real zero.
	 */
	private long size;
	private long uploadedTimeStamp;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * getfSPath and setfSPath keep the field's lowercase first letter, so mappers that follow bean
	 * naming see the property as fSPath.
	 */
	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getDriveId() {
		return driveId;
	}

	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getUploadedTimeStamp() {
		return uploadedTimeStamp;
	}

	public void setUploadedTimeStamp(long uploadedTimeStamp) {
		this.uploadedTimeStamp = uploadedTimeStamp;
	}

}
