/*
 * Persistence contract for the gateway's FileInfo records, keyed by cloud name plus a user or
 * gateway name. It also covers upload queues, requeueing of failed files, content-chunk tables and
 * chunk details. Most methods take the cloud name as a string. updateUploadedChunksAndSize and
 * restoreQueue take a Cloud object instead, and the remove methods take an int cloud id.
 */
package com.pg.dao;

import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import java.util.List;
import java.util.Map;

public interface FileDao {

	/**
	 * The three save variants differ in their keys: a user name, a gateway name, or a user name
	 * with a drive file info id and a mail flag.
	 */
	boolean saveFileInfo(FileInfo fileInfo, String cloudName, String userName);

	boolean saveFileInfoForSync(FileInfo fileInfo, String cloudName, String gatewayName);

	boolean saveFileInfoForODB(String cloudName, String userName, FileInfo fileInfo, String driveFileInfoId,
			boolean isMail);

	void saveFileInfoBusy(FileInfo fileInfo, String cloudName);

	void updateFileInfo(String cloudName, String gatewayName, FileInfo fileInfo);

	/**
	 * Backup ids, including dedupifiedBackupId, are passed here as strings, unlike the ObjectId
	 * used by BackupFileDao.
	 */
	BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName);

	void deleteBackupFile(String userName, String cloudName, String backupId, String accessToken);

	FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId);

	FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId);

	FileInfo getFileFromPG(String cloudName, String backupId);

	/**
	 * The second overload of getFileFromPG adds a user name and a sync flag to the lookup by cloud
	 * name and id.
	 */
	FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync);

	void deleteFile(FileInfo fileInfo, String cloudName);

	List<FileInfo> getFilesForUpload(String cloudName, boolean firstTime);

	List<FileInfo> getFaileFilesForReUpload(String cloudName);

	void updateUploadedChunks(String cloudName, Map<String, ChunkFile> uploadedFiles, FileInfo fileInfo);

	void updateUploadedChunksAndSize(Cloud cloud, Long sizeInCloud, FileInfo fileInfo,
			Map<String, ChunkFile> uploadedFiles);

	boolean restoreQueue(FileInfo fileInfo, Cloud cloud);

	boolean restoreOneFileForBlackListUser(String userName, Cloud cloud);

	void moveFailedFilesToBkpQueue(FileInfo fileInfo, String cloudName, boolean isBlackListUser);

	/**
	 * Of the requeue methods, only this one takes deleteInLocal and isSync as flags; the others
	 * carry those choices in their names.
	 */
	void moveFailedFilesToBkpQueueAndDeleteInLocal(FileInfo fileInfo, String cloudName, boolean isBlackListUser,
			boolean deleteInLocal, boolean isSync);

	void moveFailedFilesToBkpQueueAndDeleteInLocalForSync(FileInfo fileInfo, String cloudName,
			boolean isBlackListUser);

	void moveFailedFilesToDiffQueueAndDeleteInLocal(FileInfo fileInfo, String cloudName, boolean isBlackListUser);

	void removeSyncFile(int cloudId, String syncRevisionId, String consolidatedImageId);

	void removeSyncBackUpImageFile(int cloudId, String syncBackUpImageId);

	void removeBackupFile(int cloudId, String backupId, String destCollection);

	void removeFileInfoForAlreadyExists(String driveFileInfoId, boolean isMail);

	long getThreadSize(String cloudName);

	/**
	 * The content-chunk methods address their records by tableName.
	 * dropContentChunkFileCollectionInMongo also takes a collection type.
	 */
	boolean saveContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tableName, String cloudName,
			boolean isUpdate);

	ContentChunkFile getContentChunkFileInfoInMongo(String tableName, String fileName, String cloudName);

	List<ContentChunkFile> getFilesForContentChunkStatus(String tableName, String queryParam, int skipValue);

	void removeContentChunkFileByName(String fileName, String tableName, String cloudName);

	void removeContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tableName, String cloudName);

	void dropContentChunkFileCollectionInMongo(String tableName, String cloudName, String collectionType);

	void delCollIfSameNameExists(String tableName);

	boolean isCollExists(String tableName);

	/**
	 * Chunk details are read and written by table name, and a single detail is found by its md5.
	 */
	ChunkDetail getChunkDetailFromLocalMongo(String tableName, String md5);

	void saveChunkDetailFromLocalMongo(String tableName, ChunkDetail chunkDetail);

	List<ChunkDetail> getAllChunkDetailsFromLocalMongo(String tableName);

	/**
	 * Failed DriveFileInfo records are added under a policy name but read back by device UUID.
	 */
	void addFailedFiles(DriveFileInfo driveFileInfo, String policyName);

	List<DriveFileInfo> getFailedFiles(String deviceUUID);
}
