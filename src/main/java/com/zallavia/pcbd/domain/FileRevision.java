/*
 * Bean tying a BSON ObjectId to a nested ConsolidatedImage and a compressed flag; the image is
 * held by reference, so changes made through getConsolidatedImage() are seen by every holder of
 * that object.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class FileRevision {

	private ObjectId id;
	private ConsolidatedImage consolidatedImage;
	private boolean compressed;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public ConsolidatedImage getConsolidatedImage() {
		return consolidatedImage;
	}

	public void setConsolidatedImage(ConsolidatedImage consolidatedImage) {
		this.consolidatedImage = consolidatedImage;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}
}
