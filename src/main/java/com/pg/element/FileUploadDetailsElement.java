/*
 * Mutable holder that pairs an identifier string with two sizes. Nothing relates fileSize to
 * latestVersionSize, and both read 0 until set.
 */
package com.pg.element;

public class FileUploadDetailsElement {

	private String bkpId;
	private long fileSize;
	private long latestVersionSize;

	public String getBkpId() {
		return bkpId;
	}

	public void setBkpId(String bkpId) {
		this.bkpId = bkpId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getLatestVersionSize() {
		return latestVersionSize;
	}

	public void setLatestVersionSize(long latestVersionSize) {
		this.latestVersionSize = latestVersionSize;
	}

}
