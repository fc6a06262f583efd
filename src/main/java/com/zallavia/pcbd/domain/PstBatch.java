/*
 * Minimal bean pairing a BSON ObjectId with a device UUID string; both are null until set.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class PstBatch {

	private ObjectId id;
	private String deviceUUID;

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

}
