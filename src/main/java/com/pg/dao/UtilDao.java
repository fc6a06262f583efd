/*
 * Shared lookups over per-cloud data: users, devices, policies, tokens, encryption keys, event
 * hubs, backup jobs and versions. Nearly every method takes the int cloud id, first in all but
 * registerJob. The last four serve the SIEM upload and take no cloud id.
 */
package com.pg.dao;

import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.SIEMCredentials;
import com.zallavia.pcbd.domain.User;
import java.util.List;
import org.bson.types.ObjectId;

public interface UtilDao {

	User getUserForName(int cloudId, String userName);

	/**
	 * Looks a user up by name and user id together, unlike getUserForName.
	 */
	User getUserInfo(int cloudId, String userName, String userId);

	List<User> getAllUsers(int cloudId);

	void saveUser(int cloudId, User user);

	DeletedUser getDeletedUserForName(int cloudId, String userName);

	void updateAzureProperties(int cloudId, String userName, String driveId);

	void updateBkpTargetStatus(int cloudId, String userName);

	List<Device> getAllDevicesForUser(int cloudId, String userName);

	BackupPolicy getBackupPolicy(int cloudId, String policyName);

	/**
	 * OneDrive and SharePoint policies have separate lookups, both by policy name and both
	 * returning OfficeBackupPolicy.
	 */
	OfficeBackupPolicy getODBBackupPolicy(int cloudId, String policyName);

	OfficeBackupPolicy getSpBackupPolicy(int cloudId, String policyName);

	BluKryptStorageMapping getBluKryptStorageMapping(int cloudId);

	PciAuthorizationTokens getPciAuthorizationTokens(int cloudId);

	/**
	 * Tokens can be fetched per cloud, or per cloud and user name.
	 */
	PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName);

	/**
	 * The decrypt key is selected by a timestamp and a user name alongside the cloud id.
	 */
	EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp, String userName);

	List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);

	DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, ObjectId jobId);

	void registerJob(DeviceBackupJob deviceBackupJob, int cloudId);

	List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String devicePath, Device device);

	BackupFile getLastBackupFile(int cloudId, String cloudName, String userName);

	void moveChunkDetailToDeleteCollection(int cloudId, ChunkDetail chunkDetail);

	/**
	 * The SIEM upload keeps one last-uploaded timestamp, and audit history is fetched from a given
	 * timestamp.
	 */
	long getLastUploadedTimestampForSIEM();

	void updateLastUploadedTimestamp(long timestamp);

	List<AuditHistory> getAuditHistoryForRange(long fromTimestamp);

	SIEMCredentials getSIEMCredentials();
}
