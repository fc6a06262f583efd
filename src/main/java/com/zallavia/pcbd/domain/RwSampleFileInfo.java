/*
 * Holds a file name, a checksum string and a long timestamp; the checksum is stored as given text,
 * so its case and encoding are whatever the caller set.
 */
package com.zallavia.pcbd.domain;

public class RwSampleFileInfo {

	private String fileName;
	private String md5Checksum;
	private long timestamp;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
