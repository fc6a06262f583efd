/*
 * Per cloud id: reads and saves backup images by device, and removes a backup id from the
 * re-backup list.
 */
package com.pg.dao;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import org.bson.types.ObjectId;

public interface BackupFileDao {

	boolean deleteBackupFileForIDFromReBackup(int cloudId, ObjectId backupId);

	BackUpImage getBkpFileByIdAndDevice(int cloudId, ObjectId backupId, Device device);

	void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device);
}
