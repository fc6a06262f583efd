/*
 * Declares a single write keyed by cloud id and device UUID, taking four boxed Long sizes.
 */
package com.zallavia.pcbd.dao;

public interface BackupOverViewDao {

	void updateSizeDeviceBackupOverView(int cloudId, String deviceUUID, Long sizeToUpdatePG,
			Long sizeToUpdateInCloud, Long latestVersionSize, Long pgCompressedSize);
}
