/*
 * Records a restore between a source and a restoring side: the source user, device name and UUID,
 * the restoring user, device name and UUID, source and destination folders, a restored size and a
 * different-path flag. Every field except the ObjectId and the flag is a String.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class RestoreHistory {

	private ObjectId id;
	private String userName;
	private String deviceName;
	private String deviceUUID;
	private String restoreByUserName;
	private String restoreByDeviceName;
	private String restoreByDeviceUUID;
	private String restoreFolder;
	private String destFolder;
	/**
	 * Size is text, not a number, so sums or comparisons across records need parsing first, and
	 * its unit is whatever the setter received.
	 */
	private String restoredSize;
	/**
	 * Primitive boolean that reads false for any record where setRestoredInDiffPath was never
	 * called, even if destFolder differs from restoreFolder; nothing here derives it from the
	 * folders.
	 */
	private boolean restoredInDiffPath;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getRestoreByUserName() {
		return restoreByUserName;
	}

	public void setRestoreByUserName(String restoreByUserName) {
		this.restoreByUserName = restoreByUserName;
	}

	public String getRestoreByDeviceName() {
		return restoreByDeviceName;
	}

	public void setRestoreByDeviceName(String restoreByDeviceName) {
		this.restoreByDeviceName = restoreByDeviceName;
	}

	public String getRestoreByDeviceUUID() {
		return restoreByDeviceUUID;
	}

	public void setRestoreByDeviceUUID(String restoreByDeviceUUID) {
		this.restoreByDeviceUUID = restoreByDeviceUUID;
	}

	public String getRestoreFolder() {
		return restoreFolder;
	}

	public void setRestoreFolder(String restoreFolder) {
		this.restoreFolder = restoreFolder;
	}

	public String getDestFolder() {
		return destFolder;
	}

	public void setDestFolder(String destFolder) {
		this.destFolder = destFolder;
	}

	public String getRestoredSize() {
		return restoredSize;
	}

	public void setRestoredSize(String restoredSize) {
		this.restoredSize = restoredSize;
	}

	public boolean isRestoredInDiffPath() {
		return restoredInDiffPath;
	}

	public void setRestoredInDiffPath(boolean restoredInDiffPath) {
		this.restoredInDiffPath = restoredInDiffPath;
	}

}
