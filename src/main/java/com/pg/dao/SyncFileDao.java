/*
 * Sync lookups per cloud id: mini clouds (all of them, by name or by id) and a user's last sync
 * file.
 */
package com.pg.dao;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.MiniCloud;
import java.util.List;

public interface SyncFileDao {

	List<MiniCloud> getAllMiniClouds(int cloudId);

	MiniCloud getMiniCloudByName(int cloudId, String miniCloudName);

	MiniCloud getMiniCloudById(int cloudId, String miniCloudId);

	BackupFile getLastSyncFile(int cloudId, String cloudName, String userName);
}
