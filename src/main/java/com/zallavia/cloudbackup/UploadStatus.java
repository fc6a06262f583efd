/*
 * An immutable value object: the constructor sets the item id, the success flag, the status code
 * and the size once, and each getter only reads one of them back.
 */
package com.zallavia.cloudbackup;

/**
 * Outcome of backing up one Office 365 item through CloudBackupStorageBridge.notifyService.
 */
public class UploadStatus {

	private final String itemId;
	private final boolean success;
	private final int statusCode;
	private final long size;

	public UploadStatus(String itemId, boolean success, int statusCode, long size) {
		this.itemId = itemId;
		this.success = success;
		this.statusCode = statusCode;
		this.size = size;
	}

	public String getItemId() {
		return itemId;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public long getSize() {
		return size;
	}
}
