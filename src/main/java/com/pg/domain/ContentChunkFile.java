/*
 * One row of a content-chunked batch's temp collection, keyed by fileName; FileDaoImpl upserts
 * rows with $set and pages them in _id order, and with no id property here the _id is made at
 * insert, so that order is first-write order.
 */
package com.pg.domain;

public class ContentChunkFile {

	private String fileName;
	private String md5;
	private String userName;
	private String fSPath;
	/**
	 * Primitive fields are never null, so each $set save writes offset, size and the flags as
	 * held, even on an isUpdate save.
	 */
	private long offset;
	private long size;
	private boolean chunkFound;
	private boolean contentPresent;
	private boolean processed;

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isChunkFound() {
		return chunkFound;
	}

	public void setChunkFound(boolean chunkFound) {
		this.chunkFound = chunkFound;
	}

	public boolean isContentPresent() {
		return contentPresent;
	}

	public void setContentPresent(boolean contentPresent) {
		this.contentPresent = contentPresent;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

}
