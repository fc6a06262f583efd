/*
 * Minimal bean holding a BSON ObjectId and a long byte count that starts at 0 and can exceed int's
 * 2,147,483,647 limit.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class DeviceBackupJob {

	private ObjectId id;
	private long backupSizeOnCloudInBytes;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public long getBackupSizeOnCloudInBytes() {
		return backupSizeOnCloudInBytes;
	}

	public void setBackupSizeOnCloudInBytes(long backupSizeOnCloudInBytes) {
		this.backupSizeOnCloudInBytes = backupSizeOnCloudInBytes;
	}
}
