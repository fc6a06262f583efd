/*
 * Pairs a MongoDB ObjectId with a storage-utilised figure held as a double, which defaults to 0.0;
 * no unit is fixed here.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class UserSyncOverView {

	private ObjectId id;
	private double storageUtilized;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public double getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(double storageUtilized) {
		this.storageUtilized = storageUtilized;
	}

}
