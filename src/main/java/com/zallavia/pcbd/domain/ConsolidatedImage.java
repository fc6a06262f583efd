/*
 * Mutable bean pairing a BSON ObjectId with two flags; the id starts null and both flags start
 * false until their setters are called.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class ConsolidatedImage {

	private ObjectId id;
	private boolean fileInfected;
	private boolean miniCloud;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public boolean isFileInfected() {
		return fileInfected;
	}

	public void setFileInfected(boolean fileInfected) {
		this.fileInfected = fileInfected;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}
}
