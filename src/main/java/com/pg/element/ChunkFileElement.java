/*
 * Mutable holder that ties a device and a file path to a checksum string and a list of chunk
 * strings. Setters store values as given, with no validation.
 */
package com.pg.element;

import java.util.List;

public class ChunkFileElement {

	private String deviceUUID;
	private String fileName;
	private String fileCompletePath;
	private String md5checksum;
	/**
	 * The setter keeps the caller's list object itself and the getter hands back that same object,
	 * so a change made through either side shows in both. It is null until set.
	 */
	private List<String> fileChunks;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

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

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public List<String> getFileChunks() {
		return fileChunks;
	}

	public void setFileChunks(List<String> fileChunks) {
		this.fileChunks = fileChunks;
	}

}
