/*
 * Declares the persistence and upload operations behind backup: saving, reading and deleting
 * FileInfo and BackupFile records per user and device, moving failed files between queues,
 * uploading to a Cloud, and tracking chunk and content-chunk status. It also exposes lookups for
 * backup policies, event hubs, versions and mini clouds. Records are addressed by user name with a
 * device UUID, relative path or file name, or by a bson ObjectId. Several operations come in pairs
 * or triples that differ only by a flag or a target queue, so callers pick the variant explicitly.
 */
package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public interface UploadService {

	public boolean saveFileInfo(String userName, String deviceUUID, FileInfo fileInfo);

	public void saveFileInfoBusy(String userName, String deviceUUID, FileInfo fileInfo);

	BackupFile getBackupFile(String userName, String relPath, String fileName, String deviceUUID);

	public void deleteBackupFile(String userName, String relPath, String fileName, String deviceUUID);
	
	public FileInfo getFileInfo(String systemName, String relPath, String fileName, String deviceUUID);

	public FileInfo getBackupFileInfo(String systemName, String relPath, String fileName, String deviceUUID);

	public boolean saveFileInfoForSync(String userName, String publicIp, FileInfo fileInfo);

	public void deleteUploadedFiles(FileInfo fileInfo, String customerUUID);

	/**
	 * The caller supplies the Guava RateLimiter, so one limiter can be shared across several calls
	 * to throttle them together.
	 */
	public FileStatusElement uploadAllFilesToCloud(String userName, FileInfo fileInfo, Cloud cloud, RateLimiter rateLimiter);

	/**
	 * Overloaded by getFileFromPG(String, String) below. Java picks the overload by argument
	 * count, so a two-argument call never reaches this one.
	 */
	public FileInfo getFileFromPG(String userName, String deviceUUID, String path, boolean forDelete);

	public void updateFileInfo(String userName, String deviceUUID, FileInfo fileInfo);

	public void moveFailedFilesToBkpQueue(String userName, FileInfo fileInfo, boolean forSync);

	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud);

	/**
	 * Identifies the record by a bson ObjectId rather than by path, and reports the outcome as a
	 * boolean.
	 */
	public boolean deleteFileInfoFromReBackup(String userName, ObjectId id);

	public List<FileInfo> getFilesForUpload(String userName, boolean restore);

	public List<FileInfo> getFaileFilesForReUpload(String userName);

	public void restoreFailedFiles(FileInfo fileInfo, Cloud cloud);

	public void removeSyncFile(int customerId, String userName, String systemName);

	public void removeSyncBackUpImage(int customerId, String userName);

	public void removeBackupFile(int customerId, String userName, String systemName);

	/**
	 * Takes a map from String keys to ChunkFile values together with the FileInfo those chunks
	 * belong to.
	 */
	public void updateUploadedChunks(String userName, Map<String, ChunkFile> updateChunkCountOnCloudWithStatus, FileInfo subfileInfo);

	public boolean saveFileInfoForODB(String userName, String deviceUUID, FileInfo fileInfo, String oneDriveSkuId, boolean dbInsert);

	public void removeFileInfoForAlreadyExists(String userName, boolean restore);

	/**
	 * The ObjectId parameter is named userNamePlusSystemName, but its type is still a bson
	 * ObjectId, not a String.
	 */
	public void removeBackupFromTempDb(Cloud cloud, ObjectId userNamePlusSystemName);

	public void restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud);

	public BackUpImage getBkpFileByIdAndDevice(int customerId, ObjectId imageId, Device device);

	public void saveImageToBackUp(int customerId, BackUpImage image, Device device);

	public String getOneDriveAccessToken(PciAuthorizationTokenElement ptokeElement);

	boolean restoreOneFileForBlackListUser(String customerUUID, Cloud cloud);
	/**
	 * Returns a StringBuilder and also receives one. Since the argument is mutable, the caller's
	 * totalSpaceReceived can be changed by the call.
	 */
	public StringBuilder checkOdbFolders(Cloud cloud, StringBuilder totalSpaceReceived);

	BackupPolicy getBackupPolicyForUser(int customerId, String uniqueDeviceId);

	OfficeBackupPolicy getOfficeBackupPolicyForUser(int customerId, String uniqueDeviceId);

	List<EventHub> getEventHubForDeviceUUID(int customerId, String hubsUUID);

	public List<BackUpImage> getVersions(int customerId, String userName, String deviceUUID,
			String fileName, Device device);

	public boolean saveContentChunkFileInfo(String userName, String deviceUUID, ContentChunkFile contentChunkFile,
			boolean backupFile);

	public List<ContentChunkFile> getFilesForContentChnkStatus(String userName, String pstSyncPrefix,int  customerId);

	// Updates the status of a content chunk file
	public void updateStatusOfContentChnkFile(String userName, ContentChunkFile contentChunkFile,String eventFile,
			List<ContentChunkFile> contentFiles, String status);

	public void removeContentChunkTableFromMongo(String userName,String timestamp);

	public ContentChunkFile getContentChunkFileInfo(String userName, String deviceUUID, String filePath);

	public boolean removeContentChunkFileByName(String userName, String deviceUUID, String userNameAsFolderName);

	public boolean removeContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String userName,
			String deviceUUID);

	/**
	 * Keyed only by a sha256 string, with no user or device, so every entry sharing that hash is
	 * in scope.
	 */
	public void deleteTablenChunkEntriesIfExistsWithSameHash(String sha256);

	public boolean isCollExists(String tempTableName);

	/**
	 * Takes the same kind of tempTableName string as isCollExists and reports the outcome as a
	 * boolean.
	 */
	public boolean moveChunkDetailFromTempColl(String tempTableName);

	/**
	 * Same signature as moveFailedFilesToBkpQueue; the two differ only in name.
	 */
	public void moveFailedFilesToBkpQueueAndDeleteInLocal(String userName, FileInfo fileInfo, boolean forSync);

	/**
	 * Same parameters as the backup-queue variant above, but the name points to a different queue.
	 */
	public void moveFailedFilesToDiffQueueAndDeleteInLocal(String userName, FileInfo fileInfo, boolean forSync);

	void addFailedFiles(DriveFileInfo fileInfo, String category);

	List<DriveFileInfo> getFailedFiles(String userName);
	
	 public FileInfo getFileFromPG(String userName, String filePath);
	
	/**
	 * Returns void, so a failed connection can reach the caller only as an exception or some other
	 * side effect.
	 */
	public void checkAzureBlobConnection(Cloud cloud) ;

	public boolean deleteUserFolderInsidePB(ChunkDetail chunkDetail);

	public MiniCloud getMiniCloudById(int customerId, String blobConnection);
	
	/**
	 * One of three ways to fetch an OfficeBackupPolicy: by device id, by site id here, or by
	 * device id plus a product name.
	 */
	public OfficeBackupPolicy getOfficeBackupPolicyForUserSite(int customerId, String uniqueSiteId);

	OfficeBackupPolicy getOfficeBackupPolicyForUserDeviceProduct(int customerId, String uniqueDeviceId,
			String ODBProdcutName);
}
