/*
 * Summary bean for one device, identified by deviceUUID alongside a BSON ObjectId, carrying a
 * first-backup end time, a restore count and a storage figure. Setters store values unchecked.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class DeviceBackupOverView {

	private ObjectId id;
	private String deviceUUID;
	/**
	 * The end time is kept as a String, so any ordering or date arithmetic on it needs parsing by
	 * the caller.
	 */
	private String firstBkpEndTime;
	private long noOfSuccessfulRestores;
	private long storageUtilized;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFirstBkpEndTime() {
		return firstBkpEndTime;
	}

	public void setFirstBkpEndTime(String firstBkpEndTime) {
		this.firstBkpEndTime = firstBkpEndTime;
	}

	public long getNoOfSuccessfulRestores() {
		return noOfSuccessfulRestores;
	}

	public void setNoOfSuccessfulRestores(long noOfSuccessfulRestores) {
		this.noOfSuccessfulRestores = noOfSuccessfulRestores;
	}

	public long getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(long storageUtilized) {
		this.storageUtilized = storageUtilized;
	}
}
