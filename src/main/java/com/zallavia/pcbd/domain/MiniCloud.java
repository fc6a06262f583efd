/*
 * Describes one mini cloud by BSON ObjectId and name, with an owner string, a sync destination
 * collection name and an allowUpload flag. Setters store values unchecked.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class MiniCloud {

	private ObjectId id;
	private String miniCloudName;
	private String owner;
	private String syncDestinationCollection;
	/**
	 * Primitive boolean, so a MiniCloud built without calling setAllowUpload(true) reports
	 * isAllowUpload() as false.
	 */
	private boolean allowUpload;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getSyncDestinationCollection() {
		return syncDestinationCollection;
	}

	public void setSyncDestinationCollection(String syncDestinationCollection) {
		this.syncDestinationCollection = syncDestinationCollection;
	}

	public boolean isAllowUpload() {
		return allowUpload;
	}

	public void setAllowUpload(boolean allowUpload) {
		this.allowUpload = allowUpload;
	}

}
