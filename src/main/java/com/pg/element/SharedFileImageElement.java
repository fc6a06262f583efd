/*
 * Mutable record of one shared file: its name and device path, the cloud and user it belongs to,
 * whether it is shared for download, and when it was shared.
 */
package com.pg.element;

public class SharedFileImageElement {

	private String fileName;
	private String cloudName;
	private String userName;
	private String devicePath;
	private boolean sharedForDownload;
	/**
	 * A primitive long, so an unset timestamp reads as 0; its unit is whatever the setter's caller
	 * uses.
	 */
	private long sharedTimeStamp;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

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

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public boolean isSharedForDownload() {
		return sharedForDownload;
	}

	public void setSharedForDownload(boolean sharedForDownload) {
		this.sharedForDownload = sharedForDownload;
	}

	public long getSharedTimeStamp() {
		return sharedTimeStamp;
	}

	public void setSharedTimeStamp(long sharedTimeStamp) {
		this.sharedTimeStamp = sharedTimeStamp;
	}

}
