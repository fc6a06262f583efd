/*
 * Describes one restorable item: a BSON ObjectId, file name, device path and device UUID, a long
 * size, a long server modified time, an item id string and a sent date.
 */
package com.zallavia.pcbd.domain;

import java.util.Date;

import org.bson.types.ObjectId;

public class RestoreBackUpImage {

	private ObjectId id;
	private String fileName;
	private String devicePath;
	private String deviceUUID;
	/**
	 * Primitive longs default to 0, so an unset size or time reads as 0.
	 */
	private long size;
	private long lastServerModifiedTime;
	private String odItemId;
	/**
	 * java.util.Date is mutable and the setter and getter pass the same object through, so
	 * changing the returned Date changes this record.
	 */
	private Date sentDate;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

}
