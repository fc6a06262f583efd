/*
 * Contract for the shared persistence and bookkeeping the services rely on. It covers cloud
 * settings and keys, users and block lists, devices and their backup overviews, policies and
 * storage limits, and backup batches, images, files and chunks. It also covers restore events,
 * progress and history. Most methods take the integer cloud id first, a few take a Cloud object,
 * and some take no cloud at all. The interface fixes only signatures, so lookups, storage and
 * failure handling are left to implementations.
 */
package com.pg.service;

import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.element.PciAuthorizationTokenElement;

import java.util.List;

import org.bson.types.ObjectId;

public interface UtilService {

	/**
	 * Interface methods are public and abstract by default, so the public modifier on each
	 * declaration has no effect.
	 */
	public Cloud getCloud(int cloudId);

	public List<CloudCustomisableDetails> getCloudLicenseDetails(String cloudName);

	public void initiateCloudProperties(int cloudId);

	/**
	 * This takes both the cloud id and the cloud name, while GraphUploadService.getThreadSize
	 * takes only the name.
	 */
	public long getThreadSize(int cloudId, String cloudName);

	public String getEncryptionKey(int cloudId, String type);

	public EWSAppSetting getEwsAppSettingDetail(int cloudId);

	public List<PrivacyGateway> getAllPrivacyGateways(int cloudId);

	public User getUserInfoByName(int cloudId, String userName);

	public long countOfPresentUsers(int cloudId, String userName);

	public OTPValidation getOTPForUniqueId(int cloudId, String uniqueId);

	public void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync);

	public void updateUserBackupTargetStatus(int cloudId, String userName, int status);

	public void updateAzureProperties(int cloudId, String userName, String driveId);

	public void updateSiteId(int cloudId, String userName, String siteId);

	public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement, String userName);

	public Device getDeviceForUUID(int cloudId, String deviceUUID);

	/**
	 * Device lookups key on the device UUID string. This method returns Strings rather than Device
	 * objects.
	 */
	public List<String> getAllDeviceByUserName(int cloudId, String userName);

	public String getUserNameFromDevice(int cloudId, String deviceUUID);

	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID);

	public List<DeviceBackupOverView> getDeviceBkpOverviewForPolicyName(int cloudId, String policyName);

	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView);

	/**
	 * Block-list records are keyed by user name and localHost together.
	 * updateBlackListUserWithCode sets a String responseCode on that pair, while
	 * deleteBlackListUserByUserName takes only the user name.
	 */
	public BlackListUser getBlackListUserbyNameAndLocalHost(int cloudId, String userName, String localHost);

	public void saveBlackListUser(int cloudId, BlackListUser blackListUser);

	public void updateBlackListUserWithCode(int cloudId, String userName, String localHost, String responseCode);

	public void deleteBlackListUserByUserName(int cloudId, String userName);

	public void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser);

	/**
	 * Policies are fetched by name. getOfficeBackupPolicy also needs a type, and
	 * getO365BackupPolicy finds one by user name and type instead.
	 */
	public BackupPolicy getBackupPolicy(int cloudId, String policyName);

	public SyncPolicy getSyncPolicy(int cloudId, String policyName);

	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId, String policyName, String type);

	public OfficeBackupPolicy getO365BackupPolicy(int cloudId, String userName, String type);

	public List<OfficeBackupPolicy> getPolicyForBluKrypt(int cloudId);

	/**
	 * The limit checks take the file size as a double fileSizeInMb. The user check needs a User
	 * and a device UUID, and the sync check a user name and cloud name.
	 */
	public boolean isUserStorageLimitReached(int cloudId, double fileSizeInMb, User user, String deviceUUID);

	public boolean isSyncUserStorageLimitReached(int cloudId, double fileSizeInMb, String userName, String cloudName);

	/**
	 * This takes no cloud id: the allowed size, the file size and the used total are all passed
	 * in, as longs and a double.
	 */
	public boolean isMSPPolicyStorageLimitReached(long policyStorageSizeAllowed, double fileSizeInMb, long totalStorageUsed);

	public double userStorageLimit(int cloudId, String cloudName, Device device);

	public double userSyncStorageLimit(int cloudId, String userName);

	/**
	 * pgChunkSize is a boxed Long, unlike the other sizes, so it can be null, and unboxing a null
	 * throws NullPointerException.
	 */
	public void updateStorageUtilized(int cloudId, String deviceUUID, long fileSize, long latestVersionSize, Long pgChunkSize);

	/**
	 * All four figures are longs, and the size parameters carry KB in their names.
	 */
	public void saveSyncOverview(int cloudId, long uploadedSizeInKB, long downloadedSizeInKB, long noOfUploads,
			long noOfDownloads);

	public BackupBatch getBackupBatchById(int cloudId, String batchId);

	public BackupBatch getLastRestoreBatch(int cloudId, String deviceUUID);

	public void saveBackupBatch(int cloudId, BackupBatch backupBatch);

	/**
	 * updateBackupBatch is overloaded: this one takes an ObjectId batch id with a status and an
	 * error code, and the next takes a String batch id with upload figures.
	 */
	public void updateBackupBatch(int cloudId, ObjectId batchId, String status, int errorCode);

	public void updateBackupBatch(int cloudId, String batchId, int uploadedFiles, long uploadedSize,
			long numberOfFilesInfected);

	public void updateBackBatchAndOverview(int cloudId, String batchId, int totalNoOfFiles, long totalSize, String deviceUUID,
			long totalSizeToUpload, long numberOfFilesInfected);

	public void updateInterruptedBackBatch(int cloudId, String deviceUUID);

	public void updateUplodedFilesInBackupOverView(int cloudId, String deviceUUID, int uploadedFiles, long uploadedSize,
			long totalSizeToUpload);

	public void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog);

	public void saveAudit(int cloudId, AuditHistory auditHistory);

	public void saveFailedFilesReason(int cloudId, FailedFileReason failedFileReason);

	/**
	 * Image reads and writes come in two forms: the device ones take a Device, and the sync ones
	 * take a User and a MiniCloud.
	 */
	public BackUpImage getBackupImageFile(int cloudId, String backupId, Device device);

	public BackUpImage getSyncBackUpImageFile(int cloudId, String backupId, User user, MiniCloud miniCloud);

	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device);

	public void saveSyncBackUpImageToDB(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud);

	public void updateGatewayInBackupImage(String backupId, String gatewayName);

	public List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String devicePath, String fileName, Device device);

	/**
	 * restoreDataBefore is a String, so its time format is whatever callers and the implementation
	 * agree on.
	 */
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(int cloudId, String cloudName, String path,
			Device device, boolean isExternalStorage, String restoreDataBefore, boolean restoreDeletedFiles);

	/**
	 * It returns a long array, and neither the length nor the meaning of each slot is fixed by the
	 * signature.
	 */
	public long[] getLatestRestorableSizeRecursive(int cloudId, String cloudName, Device device, String path,
			String restoreDataBefore, boolean restoreDeletedFiles);

	public BackupFile getBackupFileForId(int cloudId, String userName, Device device, String backupId);

	public void deleteBackupFile(int cloudId, String backupId, Device device);

	/**
	 * This takes both backupId and dedupBackupId, plus cloud name and user name, while
	 * deleteBackupFile takes only the backup id and the Device.
	 */
	public void deleteBackupFiles(int cloudId, String cloudName, String userName, String backupId, String dedupBackupId,
			Device device);

	public void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId);

	/**
	 * It takes a Cloud and an ObjectId instead of a cloud id and a String, plus a deleteLocalFiles
	 * flag.
	 */
	public void removeBackupFromTempDb(Cloud cloud, ObjectId backupId, boolean deleteLocalFiles);

	/**
	 * The widest call here: it takes the Cloud, BackupFile, FileInfo, User, Device and MiniCloud
	 * together with both uploadedFileSize and pgFileSize.
	 */
	public void saveChunksAndUpdateStorageForBackup(Cloud cloud, BackupFile backupFile, String cloudName, String userName,
			String gatewayName, boolean isFullBackup, Device device, long uploadedFileSize, long pgFileSize, FileInfo fileInfo,
			User user, MiniCloud miniCloud);

	/**
	 * It takes no cloud id; it receives a ChunkDetail, returns one, and has an ignoreCase flag.
	 */
	public ChunkDetail getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(String userName, String dedupVal, String md5,
			long lastServerModifiedTime, ChunkDetail chunkDetail, boolean ignoreCase);

	public FileInfo getFileInfoFromMongo(int cloudId, String cloudName, String fileInfoId);

	/**
	 * saveFileInfoInMongo and addFileToTable take no cloud id; addFileToTable gets a cloud name
	 * instead.
	 */
	public void saveFileInfoInMongo(FileInfo fileInfo);

	public void addFileToTable(SearchIndex searchIndex, String cloudName);

	/**
	 * The drive file info methods key on a String batch id or take no argument; only the OneDrive
	 * variant also takes a cloud id.
	 */
	public List<DriveFileInfo> getDriveFileInfoList();

	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId);

	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId);

	public long getTotalFilesCountByBatchId(String batchId);

	public List<ODBBackupBatch> getODBBatchList(String policyName);

	/**
	 * This overload of getODBBatchList adds an int limit; neither overload takes a cloud id.
	 */
	public List<ODBBackupBatch> getODBBatchList(String policyName, int limit);

	public void deleteBatchFromOdServer(ObjectId id, String policyName);

	public List<MailBackupBatch> getMailBatchList(int cloudId, String policyName);

	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID);

	public void saveMailBackupBatch(int cloudId, MailBackupBatch mailBackupBatch, EventHub eventHub);

	public void deleteMailRestoreBatch(int cloudId, ObjectId batchId, String policyName);

	public PstBatch getPstBatch(String batchId);

	public List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName);

	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID);

	/**
	 * It takes a RestoreEventsElement and returns one, so callers should keep the returned
	 * instance.
	 */
	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String userName,
			String deviceType);

	/**
	 * Restore events and event hub entries are removed per device UUID, narrowed by a policy name
	 * or an action status respectively.
	 */
	public void deleteRestoreEventForDeviceUUID(int cloudId, String deviceUUID, String policyName);

	public void deleteEventHubForDeviceUUID(int cloudId, String deviceUUID, String actionStatus);

	/**
	 * Progress is fetched by device UUID, with either actionBy or a user name as the second key.
	 */
	public RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId, String deviceUUID, String actionBy);

	public RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId, String deviceUUID, String userName);

	public void saveRestoreProgressForDevice(int cloudId, RestoreProgressEvents restoreProgressEvents);

	public void saveOrUpdateRestoreForEndPoint(int cloudId, RestoreProgressEvents restoreProgressEvents);

	/**
	 * restoredSize is an int here while updateBackupBatchForRestore takes a long, so this call can
	 * carry only values in the int range.
	 */
	public void updateRestoreProgress(int cloudId, int restoredFiles, int restoredSize, long currentFolderRestoredFiles,
			String currentRestorePath, String deviceUUID, String fileName, String actionBy);

	public void updateRapidRestoreProgress(int cloudId, String deviceUUID, String actionBy, String currentRestorePath,
			long restoredFiles, String status);

	public void removeRestoreProgress(int cloudId, String deviceUUID);

	public void updateBackupBatchForRestore(int cloudId, String batchId, int restoredFiles, long restoredSize);

	public RestoreHistory getRestoreHistoryById(int cloudId, ObjectId id);

	public void saveRestoreHistory(int cloudId, RestoreHistory restoreHistory);

	/**
	 * Office restore file info entries are listed by String batch id and removed by a String id.
	 */
	public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId);

	public void saveOfficeRestoreFileInfo(int cloudId, OfficeRestoreFileInfo officeRestoreFileInfo);

	public void removeOfficeRestoreDriveItem(int cloudId, String id);
}
