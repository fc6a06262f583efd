/*
 * Stores chunk records, the unreferenced-chunk records derived from them, block-listed folders,
 * and backup files looked up by dedup id. Every method takes cloudId first. The chunk lookups are
 * keyed on an MD5 together with dedupValue, the user name, an external-storage flag and
 * ignoreCase, and the client-dedup variant adds a batch id. The deletion methods take a gateway
 * name, a result limit, a collection name and a list of ObjectIds to leave out of the results.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BlocklistedFolders;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.UnreferencedChunkDetail;
import java.util.List;
import org.bson.types.ObjectId;

public interface ExternalStorageBackupFileDao {

	/**
	 * Separate save paths exist for ordinary chunks and for chunks from client-side dedup.
	 */
	void saveChunkDetail(int cloudId, ChunkDetail chunkDetail);

	void saveChunkDetailForClientDedup(int cloudId, ChunkDetail chunkDetail);

	void deleteChunkDetail(int cloudId, ChunkDetail chunkDetail);

	/**
	 * Looks a chunk up by MD5 and user alone, without the dedup, storage or case parameters.
	 */
	ChunkDetail getChunkDetailForMd5AndUserName(int cloudId, String md5, String userName);

	/**
	 * Returns every matching chunk in a list; the overloads below return a single ChunkDetail for
	 * the same key.
	 */
	List<ChunkDetail> getChunkDetailForMd5ToUpload(int cloudId, String md5, String dedupValue, String userName,
			boolean isExternalStorage, boolean ignoreCase);

	ChunkDetail getChunkDetailForMd51(int cloudId, String md5, String dedupValue, String userName,
			boolean isExternalStorage, boolean ignoreCase);

	ChunkDetail getChunkForUpdateRefCount(int cloudId, String md5, String dedupValue, String userName,
			boolean isExternalStorage, boolean ignoreCase);

	ChunkDetail getChunkDetailForMd5ForClientDedup(int cloudId, String md5, String dedupValue, String userName,
			boolean isExternalStorage, boolean ignoreCase, String batchId);

	List<ChunkDetail> getChunkDetailListForMd5(int cloudId, String md5, String dedupValue, String userName,
			boolean isExternalStorage, boolean ignoreCase);

	ChunkDetail getChunkDetailById(int cloudId, ObjectId id, String collectionName);

	/**
	 * limit caps how many chunks one call returns, and excludedIds keeps the listed ids out of the
	 * result.
	 */
	List<ChunkDetail> getChunksToDelete(int cloudId, String gatewayName, int limit, String collectionName,
			List<ObjectId> excludedIds);

	/**
	 * Returns a boolean, so the caller learns whether the gateway name was recorded on the chunk.
	 */
	boolean updateChunkWithGatewayName(int cloudId, ChunkDetail chunkDetail, String gatewayName,
			String collectionName);

	/**
	 * deleteProcessStarted is written as given, so passing false clears the mark.
	 */
	void updateChunkAsDeleteStarted(int cloudId, ChunkDetail chunkDetail, boolean deleteProcessStarted);

	List<ChunkDetail> getUnReferencedChunks(int cloudId, String collectionName, List<ObjectId> excludedIds);

	/**
	 * Unreferenced chunks are also saved as separate UnreferencedChunkDetail records, which have
	 * their own list and delete methods below.
	 */
	void saveDereferancedChunkDetail(int cloudId, UnreferencedChunkDetail unreferencedChunkDetail);

	List<UnreferencedChunkDetail> getUnReferencedChunksFromNewColl(int cloudId, List<ObjectId> excludedIds);

	void deleteUnrefrancedChunkById(int cloudId, ObjectId id);

	/**
	 * Removes by id from the chunk collection named by collectionName, unlike
	 * deleteUnrefrancedChunkById.
	 */
	void deleteUnReferencedChunksByIdInChunkDetail(int cloudId, ObjectId id, String collectionName);

	List<BlocklistedFolders> getAllBlacklistFolders(int cloudId);

	void saveBlockListedFolders(int cloudId, BlocklistedFolders blocklistedFolders);

	BackupFile getBackupFileForDedupBackupId(int cloudId, String cloudName, String userName, String dedupBackupId);

	void deleteBackupFile(int cloudId, String cloudName, String userName, String backupFileId);
}
