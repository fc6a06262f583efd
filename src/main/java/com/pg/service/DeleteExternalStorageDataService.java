/*
 * Contract for cleaning up chunks and external storage data. It lists at most limit ChunkDetail
 * records for a cloud id and a list of ObjectIds, and deletes one chunk from a Cloud given a list
 * of blocklisted folders. It also sets a chunk's delete-started flag, marks chunks for deleted
 * backup files, and decides whether a zeroed chunk detail is deleted.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.BlocklistedFolders;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.element.FileStatusElement;

import java.util.List;

import org.bson.types.ObjectId;

public interface DeleteExternalStorageDataService {

	List<ChunkDetail> getUnreferencedChunks(int cloudId, List<ObjectId> objectIds, int limit);

	FileStatusElement deleteChunkFromCloud(Cloud cloud, ChunkDetail chunkDetail,
			List<BlocklistedFolders> blockListFolders);

	void deleteExternalStorageData(Cloud cloud);

	void deleteODTableEntriesAndMarkchunksToDelete(int cloudId, String cloudName, String userName,
			List<BackupFile> deletedBackupFiles);

	void updateChunkAsDeleteStarted(int cloudId, ChunkDetail chunkDetail, boolean deleteProcessStarted);

	boolean deleteZeroedChunkDetailOnlyIfReferencedMoreThanOnce(int cloudId, ChunkDetail chunkDetail,
			boolean skipThisChunk);
}
