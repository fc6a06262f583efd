/*
 * Finds chunks whose reference count has fallen to zero, removes them from external cloud storage,
 * and removes the database records of backup files that were deleted. deleteExternalStorageData
 * first copies every zero-referenced chunk from each chunk collection into a separate
 * unreferenced-chunk collection. It then pages through that collection, skips chunks under
 * blocklisted folders, deletes each remaining chunk from the cloud and then its records, and
 * lowers the device's uploaded size. When a cloud delete fails on an ODB-enabled cloud, the
 * folder's item count decides whether the records are dropped anyway or the folder joins the
 * blocklist, which is checked for the rest of the run. The DAOs and CloudSupportService must be
 * injected before any public method is called.
 */
package com.pg.service.impl;

import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.DeleteExternalStorageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BlocklistedFolders;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.UnreferencedChunkDetail;
import com.pg.domain.BackupFile;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;
import com.pg.service.DeleteExternalStorageDataService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DeleteExternalStorageDataServiceImpl implements DeleteExternalStorageDataService {

	/**
	 * Prefix for the error log lines written by the catch blocks of deleteExternalStorageData,
	 * proccedToDeleteChunk and copyDerefencedChunkToNewCollection.
	 */
	public static final String ERROR_IN_DELETE_UNREFERENCED_CHUNKS = "Error in delete unreferenced chunks";
	private static Logger logger = LogManager.getLogger(DeleteExternalStorageDataServiceImpl.class);
	/**
	 * Base collection name; bucket collections add "_" and a zero-based index, e.g.
	 * CHUNK_DETAIL_3.
	 */
	public static final String CHUNK_DETAIL = "CHUNK_DETAIL";
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	private DeleteExternalStorageDao deleteExternalStorageDao;
	private BackupPolicyDao backupPolicyDao;
	
	/**
	 * Filled by autowiring or by the setter below; every cloud delete and folder item count goes
	 * through it.
	 */
	@Autowired
	private CloudSupportService cloudSupportService;

	public void setCloudSupportService(CloudSupportService cloudSupportSeervice) {
		this.cloudSupportService = cloudSupportSeervice;
	}

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public BackupPolicyDao getBackupPolicyDao() {
		return backupPolicyDao;
	}

	public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {
		this.backupPolicyDao = backupPolicyDao;
	}

	/**
	 * Lists the collections to scan: the plain CHUNK_DETAIL only when
	 * isChunkCollectionQueryRequired is true, then one per bucket. With 3 buckets and the flag
	 * set, the result is CHUNK_DETAIL, CHUNK_DETAIL_0, CHUNK_DETAIL_1, CHUNK_DETAIL_2; with 0
	 * buckets it holds at most the plain name.
	 */
	private List<String> getAllChunkBuketNames() {
		List<String> chunkCollectionNames = new ArrayList<>();
		int toatalChunkBuckets = PCHelperConstant.getChunkTotalBuckets();
		if (PCHelperConstant.isChunkCollectionQueryRequired())
			chunkCollectionNames.add(CHUNK_DETAIL);
		for (int chunkBucket = 0; chunkBucket < toatalChunkBuckets; chunkBucket++) {
			StringBuilder chunkBucketName = new StringBuilder();
			chunkBucketName.append(CHUNK_DETAIL).append("_").append(chunkBucket);
			chunkCollectionNames.add(chunkBucketName.toString());
		}
		return chunkCollectionNames;
	}

	/**
	 * Maps an md5 to one bucket collection. Java's % keeps the sign of the hash, so the remainder
	 * lies between -(n-1) and n-1, and Math.abs folds it into 0..n-1. For example, hash -7 with 4
	 * buckets gives -3, then 3, so CHUNK_DETAIL_3. A bucket count of 0 throws ArithmeticException.
	 */
	private String getChunkNewCollectionName(String md5) {
		int hashCode = Arrays.hashCode(md5.getBytes());
		int chunkDetailDest = Math.abs(hashCode % PCHelperConstant.getChunkTotalBuckets());
		StringBuilder destColleName = new StringBuilder().append(CHUNK_DETAIL).append("_").append(chunkDetailDest);
		return destColleName.toString();
	}

	/**
	 * Two passes. The first asks every collection for zero-referenced chunks tagged with this
	 * component's name and returns them if any are found. Otherwise a second pass queries with a
	 * null name, tags each hit with the component name, and returns only the chunks whose tag
	 * update succeeded. limit is given to each collection query separately, not to the combined
	 * list.
	 */
	@Override
	public List<ChunkDetail> getUnreferencedChunks(int cloudId, List<ObjectId> objectIds,int limit) {

		List<ChunkDetail> chunks = new ArrayList<>();
		List<String> chunkCollectionNames = getAllChunkBuketNames();
		List<ChunkDetail> chunksToDelete = new ArrayList<>();
		for (String collectionName : chunkCollectionNames) {
            List<ChunkDetail> chunksToDeletePerCollection = externalStorageBackupFileDao.getChunksToDelete(cloudId,PCHelperConstant.getComponentName(), limit,collectionName,objectIds);
            if(!CollectionUtils.isEmpty(chunksToDeletePerCollection))
            	chunksToDelete.addAll(chunksToDeletePerCollection);
		}
		// Reached only when no collection returned a chunk tagged with this component.
		if (CollectionUtils.isEmpty(chunksToDelete)) {
			logger.debug("Chunks with ref count 0 and ComponentName " + PCHelperConstant.getComponentName()
					+ " is empty so search with out gateway name");
			for (String collectionName : chunkCollectionNames) {
				List<ChunkDetail> chunksToDeletePerCollection = externalStorageBackupFileDao.getChunksToDelete(cloudId,
						null, limit,collectionName,objectIds);
				if (!CollectionUtils.isEmpty(chunksToDeletePerCollection))
					chunksToDelete.addAll(chunksToDeletePerCollection);
			}
			if (!CollectionUtils.isEmpty(chunksToDelete)) {
				logger.debug(
						"chunks with ref count is 0 and without gateway name so update gateway name as "+PCHelperConstant.getComponentName()+" for total "+chunksToDelete.size());
				// update component name to chunks so next time we can get it through gateway
				// name
				for (ChunkDetail chunkDetail : chunksToDelete) {
					// The collection for the tag update comes from the chunk's md5 through
					// getChunkNewCollectionName, not from the collection the chunk was read from.
					String collectionName = getChunkNewCollectionName(chunkDetail.getMd5());
					boolean result = externalStorageBackupFileDao.updateChunkWithGatewayName(cloudId, chunkDetail,
							PCHelperConstant.getComponentName(), collectionName);
					// A chunk whose update reports false is left out of this call's result.
					if (result)
						chunks.add(chunkDetail);
				}

				if (!CollectionUtils.isEmpty(chunks)) {
					return chunks;
				}
				return chunks;
			}
			logger.debug(" unrefranced chunks is empty....");

			return chunks;
		}

		logger.debug("chunks  to delete ...is found..." + chunksToDelete.size());
		return chunksToDelete;
	}

	/**
	 * For a chunk with refCount <= 0 and a path that is not blocklisted, deletes the cloud object,
	 * then on success deletes its chunk detail and lowers the device size. A chunk with a positive
	 * count only loses its unreferenced entry by id. When nothing is attempted, the returned
	 * element is a fresh default one.
	 */
	@Override
	public FileStatusElement deleteChunkFromCloud(Cloud cloud, ChunkDetail chunkDetail,
			List<BlocklistedFolders> blockListFolders) {
		FileStatusElement fileStatusElement = new FileStatusElement();

		if (chunkDetail != null && chunkDetail.getRefCount() <= 0) {

			logger.debug("...delete refcount <=0 ...." + chunkDetail.getUserName() + "....."
					+ chunkDetail.getContainerName());

			boolean isSync = false;
			// "SYNC" chunks build their blocklist path from the user name instead of the device
			// UUID, and the flag is also passed to the cloud delete.
			if (chunkDetail.getProductType() != null && "SYNC".equals(chunkDetail.getProductType())) {
				isSync = true;
			}
			boolean isChunkPathisBlocklisted = checkChunkPathIsBlocklisted(blockListFolders, chunkDetail, isSync);
			if (!isChunkPathisBlocklisted) {
				fileStatusElement = cloudSupportService.deleteFromCloud(cloud, chunkDetail.getContainerName(),
						chunkDetail.getCloudChunkName(), chunkDetail.getUserName(), isSync, chunkDetail);
				if (fileStatusElement.isDeleteStatus()) {
					externalStorageBackupFileDao.deleteChunkDetail(cloud.getCloudId(), chunkDetail);
					// Size is lowered only for chunks tied to a device and having a nonzero size.
					if (!StringUtils.isEmpty(chunkDetail.getDeviceUUID()) && chunkDetail.getSize() != 0) {
						// Uses the chunk's stored size as a negative delta, e.g. 2048 becomes
						// -2048. The loop in deleteExternalStorageData instead divides the
						// reported file size by 1024.
						long fileUplaodedSize = -(chunkDetail.getSize());
						logger.debug("Chunk removed from cloud so reduce size for " + chunkDetail.getDeviceUUID()
								+ "....." + fileUplaodedSize);
						OneDriveUtil.getInstance().updateSizeInDeviceBackupOverview(cloud.getCloudId(),
								chunkDetail.getDeviceUUID(), null, fileUplaodedSize, null, null);
					}
				} else {

					if (isODBEnabled(cloud)) {
					}
				}
			} else {
				logger.debug("......chunk is in blocklisted..." + chunkDetail.getId());
			}

		} else {
			logger.debug("...deleteUnrefrancedChunkById...");

			externalStorageBackupFileDao.deleteUnrefrancedChunkById(cloud.getCloudId(), chunkDetail.getId());
		}
		return fileStatusElement;
	}

	/**
	 * Runs the whole cleanup for one cloud. Any exception is logged and stops the rest of the run;
	 * nothing is thrown to the caller.
	 */
	@Override
	public void deleteExternalStorageData(Cloud cloud) {

		logger.debug("inside delete Cloud  DATA..............");
		try {
			// Must run first, because the loop below reads only from the unreferenced collection
			// that this step fills.
			copyDerefencedChunkToNewCollection(cloud);
			// Loaded once, then grown in memory as folders are blocklisted, so later chunks in the
			// same run are checked against the new entries.
			List<BlocklistedFolders> blockListFolders = externalStorageBackupFileDao
					.getAllBlacklistFolders(cloud.getCloudId());
			// Holds ids of entries left in place (blocklisted or failed deletes) and is passed to
			// each page query. The loop ends only on an empty page, so processed entries must be
			// deleted and skipped ones excluded through this list.
			List<ObjectId> chunksId = new ArrayList<>();
			boolean hasRecordsToProcess = true;
			while (hasRecordsToProcess) {
				List<UnreferencedChunkDetail> unReferencedChunksFromNewColl = externalStorageBackupFileDao
						.getUnReferencedChunksFromNewColl(cloud.getCloudId(), chunksId);
				if (CollectionUtils.isEmpty(unReferencedChunksFromNewColl))
					hasRecordsToProcess = false;
				for (UnreferencedChunkDetail unreferencedChunkDetail : unReferencedChunksFromNewColl) {

					// Re-reads the chunk from the collection it was copied from, to confirm its
					// count is still zero. If it is missing or referenced again, only the
					// unreferenced entry is removed.
					ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailById(cloud.getCloudId(),
							unreferencedChunkDetail.getId(), unreferencedChunkDetail.getDestCollection());
					if (chunkDetail != null && chunkDetail.getRefCount() <= 0) {
						boolean isChunkPathisBlocklisted = checkChunkPathIsBlocklisted(blockListFolders,
								unreferencedChunkDetail);
						if (!isChunkPathisBlocklisted) {
							// The cloud call takes a ChunkDetail, so properties with matching
							// names are copied over from the unreferenced entry.
							ChunkDetail chunk = new ChunkDetail();
							BeanUtils.copyProperties(unreferencedChunkDetail,chunk);
							boolean isSync = false;
							if (chunk.getProductType() != null
									&& "SYNC".equals(chunk.getProductType())) {
								isSync = true;
							}
							FileStatusElement fileStatusElement = cloudSupportService.deleteFromCloud(cloud,
									chunk.getContainerName(), chunk.getCloudChunkName(), chunk.getUserName(),
									isSync, chunk);
							// On success, both the original chunk record and its unreferenced
							// entry are deleted.
							if (fileStatusElement.isDeleteStatus()) {
								externalStorageBackupFileDao.deleteUnReferencedChunksByIdInChunkDetail(
										cloud.getCloudId(), unreferencedChunkDetail.getId(),
										unreferencedChunkDetail.getDestCollection());
								externalStorageBackupFileDao.deleteUnrefrancedChunkById(cloud.getCloudId(),
										unreferencedChunkDetail.getId());

								if (!StringUtils.isEmpty(chunk.getDeviceUUID())
										&& fileStatusElement.getFileSize() != 0) {
									// Integer division by 1024 turns a reported size into a
									// negative delta. 5120 gives -5, and 1000 gives 0, which still
									// calls the update because only fileSize is tested against
									// zero.
									long fileUplaodedSize = -(fileStatusElement.getFileSize() / 1024);
									logger.debug("Chunk removed from cloud so reduce size for "
											+ chunk.getDeviceUUID() + "....." + fileUplaodedSize);
									OneDriveUtil.getInstance().updateSizeInDeviceBackupOverview(cloud.getCloudId(),
											chunk.getDeviceUUID(), null, fileUplaodedSize, null, null);
								}
							} else {
								// Excludes this entry from later pages of this run; the list is
								// local, so a later run tries it again.
								chunksId.add(unreferencedChunkDetail.getId());
								// Only ODB-enabled clouds try this recovery; on other clouds the
								// failed chunk simply stays in both collections.
								if (isODBEnabled(cloud)) {

									logger.debug("....Fail to delete from ODB ....");
									int itemCount = cloudSupportService.getCountOfFilesInFolder(cloud,
											chunk.getCloudStoragePath(), chunk.getDeviceUUID(), chunk.getUserName(),
											isSync);
									logger.debug("....itemCount ...." + itemCount);
									// A count from 1 to 4999 drops both records without a
									// successful cloud delete; a count of 0, or of 5000 and above,
									// blocklists the folder instead.
									if (itemCount != 0 && itemCount < 5000) {

										logger.debug(
												".............item count is not zero but check not found....so delete the chunk");
										externalStorageBackupFileDao.deleteUnReferencedChunksByIdInChunkDetail(
												cloud.getCloudId(), unreferencedChunkDetail.getId(),
												unreferencedChunkDetail.getDestCollection());
										externalStorageBackupFileDao.deleteUnrefrancedChunkById(cloud.getCloudId(),
												unreferencedChunkDetail.getId());
									} else {
										logger.debug(
												"...item count is zero or greater than 5000 so block list folders...");

										// Builds the folder path the same way
										// checkChunkPathIsBlocklisted does, with a prefix from
										// getUniqueODUserFolder, so later checks match. A device
										// UUID is used for non-sync chunks and the user name for
										// sync chunks, e.g. "<prefix>/x/y" for storage path "x/y".
										BlocklistedFolders BlacklistedFolders = new BlocklistedFolders();
										String cloudStoragePath = chunk.getCloudStoragePath();
										if (!StringUtils.isEmpty(chunkDetail.getDeviceUUID()) && !isSync) {
											cloudStoragePath = getUniqueODUserFolder(chunkDetail.getDeviceUUID()) + "/"
													+ chunkDetail.getCloudStoragePath();
										} else if (!StringUtils.isEmpty(chunkDetail.getUserName()) && isSync) {
											cloudStoragePath = getUniqueODUserFolder(chunkDetail.getUserName()) + "/"
													+ chunkDetail.getCloudStoragePath();
										}

										BlacklistedFolders.setCloudStoragePath(cloudStoragePath);
										BlacklistedFolders.setUserName(chunk.getUserName());

										// The new entry is saved to the database first, then added
										// to the in-memory list.
										externalStorageBackupFileDao.saveBlockListedFolders(cloud.getCloudId(),
												BlacklistedFolders);
										// Adding it to the in-memory list makes the other chunks
										// in that folder skip at once, without reloading the
										// blocklist.
										blockListFolders.add(BlacklistedFolders);

									}

								}
							}
						} else {
							logger.debug("......chunk is in blocklisted..." + unreferencedChunkDetail.getId()+" form chunk coll "+unreferencedChunkDetail.getDestCollection());
							// Blocklisted entries stay in the collection and are only excluded
							// from later pages.
							chunksId.add(unreferencedChunkDetail.getId());
						}
					} else {
						externalStorageBackupFileDao.deleteUnrefrancedChunkById(cloud.getCloudId(),
								unreferencedChunkDetail.getId());
					}
				}
			}

		} catch (Exception e) {

			logger.debug(ERROR_IN_DELETE_UNREFERENCED_CHUNKS + e);
			logger.error(ERROR_IN_DELETE_UNREFERENCED_CHUNKS + e.getMessage());
		}
	}
	
	
	
	/**
	 * Does the same per-chunk work as the body of the loop in deleteExternalStorageData, with two
	 * differences: it does not re-read the chunk's reference count, and on success or recovery it
	 * removes only the unreferenced entry. It catches its own exceptions, so one chunk's failure
	 * does not escape.
	 */
	private void proccedToDeleteChunk(Cloud cloud, List<BlocklistedFolders> blockListFolders, List<ObjectId> chunksId,
			UnreferencedChunkDetail unreferencedChunkDetail) {
		try {
			boolean isChunkPathisBlocklisted = checkChunkPathIsBlocklisted(blockListFolders, unreferencedChunkDetail);
			if (!isChunkPathisBlocklisted) {
				ChunkDetail chunk = new ChunkDetail();
				BeanUtils.copyProperties(unreferencedChunkDetail,chunk);
				boolean isSync = false;
				if (chunk.getProductType() != null && "SYNC".equals(chunk.getProductType())) {
					isSync = true;
				}
				// Cloud delete runs only when the chunk's folder is not blocklisted.
				FileStatusElement fileStatusElement = cloudSupportService.deleteFromCloud(cloud,
						chunk.getContainerName(), chunk.getCloudChunkName(), chunk.getUserName(), isSync, chunk);
				if (fileStatusElement.isDeleteStatus()) {
					externalStorageBackupFileDao.deleteUnrefrancedChunkById(cloud.getCloudId(),
							unreferencedChunkDetail.getId());

					if (!StringUtils.isEmpty(chunk.getDeviceUUID()) && fileStatusElement.getFileSize() != 0) {
						// Negative delta in units of 1024; for example 3072 gives -3.
						long fileUplaodedSize = -(fileStatusElement.getFileSize() / 1024);
						logger.debug("Chunk removed from cloud so reduce size for " + chunk.getDeviceUUID() + "....."
								+ fileUplaodedSize);
						OneDriveUtil.getInstance().updateSizeInDeviceBackupOverview(cloud.getCloudId(),
								chunk.getDeviceUUID(), null, fileUplaodedSize, null, null);
					}
				} else {
					if (isODBEnabled(cloud)) {
						logger.debug("....Fail to delete from ODB so cehck item count....");
						int itemCount = cloudSupportService.getCountOfFilesInFolder(cloud, chunk.getCloudStoragePath(),
								chunk.getDeviceUUID(), chunk.getUserName(), isSync);
						logger.debug("....itemCount ...." + itemCount);
						// Same threshold as in deleteExternalStorageData: 1 to 4999 drops the
						// entry, anything else blocklists the folder.
						if (itemCount != 0 && itemCount < 5000) {
							logger.debug(
									".............item count is not zero but chenk not found....so delete the chunk");
							externalStorageBackupFileDao.deleteUnrefrancedChunkById(cloud.getCloudId(),
									unreferencedChunkDetail.getId());
						} else {
							logger.debug("...item count is zero so add folder to block list folders");
							BlocklistedFolders blocklistedFolders = new BlocklistedFolders();
							String cloudStoragePath = chunk.getCloudStoragePath();
							if (!StringUtils.isEmpty(chunk.getDeviceUUID()) && !isSync) {
								cloudStoragePath = getUniqueODUserFolder(chunk.getDeviceUUID()) + "/"
										+ chunk.getCloudStoragePath();
							} else if (!StringUtils.isEmpty(chunk.getUserName()) && isSync) {
								cloudStoragePath = getUniqueODUserFolder(chunk.getUserName()) + "/"
										+ chunk.getCloudStoragePath();
							}
							blocklistedFolders.setCloudStoragePath(cloudStoragePath);
							blocklistedFolders.setUserName(chunk.getUserName());
							externalStorageBackupFileDao.saveBlockListedFolders(cloud.getCloudId(), blocklistedFolders);
							// Later calls that share this list see the new entry.
							blockListFolders.add(blocklistedFolders);
						}
					}
				}
			} else {
				logger.debug("......chunk is in blocklisted..." + unreferencedChunkDetail.getId()+" form chunk coll "+unreferencedChunkDetail.getDestCollection());
				// The caller's id list is changed here so its paging skips this entry.
				chunksId.add(unreferencedChunkDetail.getId());
			}
		} catch (Exception e) {

			logger.debug("ERROR_IN_DELETE_UNREFERENCED_CHUNKS :" + e);
			logger.error(ERROR_IN_DELETE_UNREFERENCED_CHUNKS + e.getMessage());
		}
	}

	// folder name is the base-36 form of the first 8 bytes of the id's MD5 string
	private static String getUniqueODUserFolder(String uniqueId) {
		// Returns an empty string for a null or empty id; callers only call it with a non-empty
		// id.
		String convertedString = "";
		if (!StringUtils.isEmpty(uniqueId)) {
			String md5Val = MD5Generator.generateMD5OfString(uniqueId);
			// getLong reads big-endian, so the top byte comes from the first character. The long
			// can be negative, which makes the base-36 text start with '-'. An MD5 string shorter
			// than 8 bytes would throw BufferUnderflowException.
			Long md5Long = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			convertedString = Long.toString(md5Long, 36);
		}
		return convertedString;
	}

	/**
	 * Builds the chunk's full folder path, then looks for a blocklist entry whose user name
	 * matches ignoring case and whose path matches exactly. For example, user "Alice" matches an
	 * entry for "alice", but path "A/b" does not match "a/b". It returns false when the user name
	 * or the path is empty.
	 */
	private boolean checkChunkPathIsBlocklisted(List<BlocklistedFolders> blockListFolders,
			UnreferencedChunkDetail unreferencedChunkDetail) {
		boolean isSync = false;
		if (unreferencedChunkDetail.getProductType() != null
				&& "SYNC".equals(unreferencedChunkDetail.getProductType())) {
			isSync = true;
		}
		String cloudStoragePath = unreferencedChunkDetail.getCloudStoragePath();
		if (!StringUtils.isEmpty(unreferencedChunkDetail.getDeviceUUID()) && !isSync) {
			cloudStoragePath = getUniqueODUserFolder(unreferencedChunkDetail.getDeviceUUID()) + "/"
					+ unreferencedChunkDetail.getCloudStoragePath();
		} else if (!StringUtils.isEmpty(unreferencedChunkDetail.getUserName()) && isSync) {
			cloudStoragePath = getUniqueODUserFolder(unreferencedChunkDetail.getUserName()) + "/"
					+ unreferencedChunkDetail.getCloudStoragePath();
		}
		String cloudPath = cloudStoragePath;
		boolean isChunkPathisBlocklisted = false;
		if (!StringUtils.isEmpty(unreferencedChunkDetail.getUserName()) && !StringUtils.isEmpty(cloudPath)) {
			BlocklistedFolders blockListedFolder = blockListFolders.stream()
					.filter(folder -> (folder.getUserName().equalsIgnoreCase(unreferencedChunkDetail.getUserName())
							&& folder.getCloudStoragePath().equals(cloudPath)))
					.findFirst().orElse(null);

			if (blockListedFolder != null) {
				isChunkPathisBlocklisted = true;
			}
		}
		return isChunkPathisBlocklisted;
	}

	/**
	 * Same test as the overload above, but the sync flag comes from the caller instead of the
	 * chunk's product type.
	 */
	private boolean checkChunkPathIsBlocklisted(List<BlocklistedFolders> blockListFolders, ChunkDetail chunkdetail,
			boolean isSync) {

		String cloudStoragePath = chunkdetail.getCloudStoragePath();
		if (!StringUtils.isEmpty(chunkdetail.getDeviceUUID()) && !isSync) {
			cloudStoragePath = getUniqueODUserFolder(chunkdetail.getDeviceUUID()) + "/"
					+ chunkdetail.getCloudStoragePath();
		} else if (!StringUtils.isEmpty(chunkdetail.getUserName()) && isSync) {
			cloudStoragePath = getUniqueODUserFolder(chunkdetail.getUserName()) + "/"
					+ chunkdetail.getCloudStoragePath();
		}
		String cloudPath = cloudStoragePath;
		boolean isChunkPathisBlocklisted = false;
		if (!StringUtils.isEmpty(chunkdetail.getUserName()) && !StringUtils.isEmpty(cloudPath)) {
			BlocklistedFolders blockListedFolder = blockListFolders.stream()
					.filter(folder -> (folder.getUserName().equalsIgnoreCase(chunkdetail.getUserName())
							&& folder.getCloudStoragePath().equals(cloudPath)))
					.findFirst().orElse(null);

			if (blockListedFolder != null) {
				isChunkPathisBlocklisted = true;
			}
		}
		return isChunkPathisBlocklisted;
	}

	/**
	 * For each chunk collection, pages through zero-referenced chunks and saves each as an
	 * UnreferencedChunkDetail tagged with the dedup flag and its source collection. An exception
	 * stops the remaining collections but is only logged, so deleteExternalStorageData goes on
	 * with whatever was copied.
	 */
	private void copyDerefencedChunkToNewCollection(Cloud cloud) {
		logger.debug("moving derefrenced chunks from chunkDetail to new collection started stared......");
		List<String> queryTablesList = getChunkDeltailCollections();
		// Worked out once per run and stamped on every copied chunk.
		boolean isGlobalDedupEnabled = getdedupValue(cloud);
		try {
			for (String chunkCollection : queryTablesList) {
				logger.debug("moving derefrenced chunks for collection....." + chunkCollection);
				boolean hasRecordsToProcess = true;
				List<ObjectId> objectIds = new ArrayList<>();
				while (hasRecordsToProcess) {
					List<ChunkDetail> chunkDetailsList = externalStorageBackupFileDao
							.getUnReferencedChunks(cloud.getCloudId(), chunkCollection, objectIds);
					if (CollectionUtils.isEmpty(chunkDetailsList))
						hasRecordsToProcess = false;

					for (ChunkDetail chunkDetail : chunkDetailsList) {
						UnreferencedChunkDetail derfChnk = new UnreferencedChunkDetail();
						BeanUtils.copyProperties(chunkDetail,derfChnk);
						// set globalDedup value
						derfChnk.setGlobalDedup(isGlobalDedupEnabled);
						// set orginal coll name for delete
						derfChnk.setDestCollection(chunkCollection);
						// The source collection stored on the entry is what lets
						// deleteExternalStorageData re-read and delete the original record later.
						externalStorageBackupFileDao.saveDereferancedChunkDetail(cloud.getCloudId(), derfChnk);
					}
					// Ids of the page just copied are passed to the next query; chunks with a null
					// id are not added. The loop ends only when a query returns nothing.
					objectIds.addAll(chunkDetailsList.stream().filter(chunk -> Objects.nonNull(chunk.getId()))
							.map(chunk -> chunk.getId()).collect(Collectors.toList()));
				}
			}

		} catch (Exception e) {
			logger.debug("Error in " + "moveDerefencedChunkToNewCollection" + " Execption :" + e);
			logger.error(ERROR_IN_DELETE_UNREFERENCED_CHUNKS + e.getMessage());
		}
		logger.debug("moving derefrenced chunks from chunkDetail to derefrancedChunkDeails Ended......");
	}

	/**
	 * Global dedup is treated as enabled when the cloud has the "ODB Enabled" detail.
	 */
	private boolean getdedupValue(Cloud cloud) {
		// Nulls are removed from the list the getter returns, so a null list, or one that does not
		// support removal, makes this throw.
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		boolean isGlobalDedupEnabled = false;
		licenseDetails.removeAll(Collections.singleton(null));
		for (CloudCustomisableDetails cloudCustomisableDetails : licenseDetails) {
			if ("ODB Enabled".equals(cloudCustomisableDetails.getName())) {
				isGlobalDedupEnabled = true;
				break;
			}
		}
		return isGlobalDedupEnabled;
	}

	/**
	 * Same name test as getdedupValue, and the same in-place removal of nulls.
	 */
	private boolean isODBEnabled(Cloud cloud) {
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		boolean isODBEnabled = false;
		licenseDetails.removeAll(Collections.singleton(null));
		for (CloudCustomisableDetails cloudCustomisableDetails : licenseDetails) {
			if ("ODB Enabled".equals(cloudCustomisableDetails.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}

	/**
	 * Builds the same collection list as getAllChunkBuketNames, from the same settings.
	 */
	private List<String> getChunkDeltailCollections() {
		int toatalChunkBuckets = PCHelperConstant.getChunkTotalBuckets();
		List<String> queryTablesList = new ArrayList<>();
		if (PCHelperConstant.isChunkCollectionQueryRequired())
			queryTablesList.add(CHUNK_DETAIL);
		for (int chunkBucket = 0; chunkBucket < toatalChunkBuckets; chunkBucket++) {
			StringBuilder chunkBucketName = new StringBuilder();
			chunkBucketName.append(CHUNK_DETAIL).append("_").append(chunkBucket);
			queryTablesList.add(chunkBucketName.toString());
		}
		return queryTablesList;
	}

	
	/**
	 * For each deleted backup file that passes checkPrelimConditionsBeforeDelete, queues its chunk
	 * file for deletion when it has no dedup backup id, then deletes the backup file record. count
	 * counts only queued files, so the two log lines can differ.
	 */
	@Override
	public void deleteODTableEntriesAndMarkchunksToDelete(int cloudId, String cloudName, String userName,
			List<BackupFile> deletedBackupFiles) {
		int count = 0;
		logger.debug("backup file Count before>>>>>>>>>>>>>>>>> check" + deletedBackupFiles.size());

		for (BackupFile backupFile : deletedBackupFiles) {

			boolean canBeDeleted = checkPrelimConditionsBeforeDelete(cloudId, cloudName, userName, backupFile);
			if (canBeDeleted) {

				// Files with a dedup backup id only lose their record; no chunk file is queued for
				// them.
				if (org.springframework.util.StringUtils.isEmpty(backupFile.getDedupBackupId())) {
					count++;

					// checkPrelimConditionsBeforeDelete has already required exactly one chunk
					// file, so index 0 exists.
					StringBuilder chunkFileName = new StringBuilder(backupFile.getChunkFiles().get(0)
							.getFileName());

					// A name with no dot gets "." and the file id added, e.g. "abc" with id 42
					// becomes "abc.42"; "abc.bin" is left as it is.
					int occurance = StringUtils.countMatches(chunkFileName.toString(), ".");
					if (occurance == 0) {
						chunkFileName.append(".").append(backupFile.getId());
					}

					deleteExternalStorageDao.insertBackupFileForDeletion(cloudId, chunkFileName.toString(), userName,
							backupFile.getMd5());
				}

				externalStorageBackupFileDao.deleteBackupFile(cloudId, cloudName, userName, backupFile.getId());
			}
		}

		logger.debug("backup file Count After>>>>>>>>>>>>>> check" + count);
	}

	/**
	 * Allows deletion only when the file has exactly one chunk file and no other backup file names
	 * this file's id as its dedup backup id. Zero or several chunk files always give false.
	 */
	private boolean checkPrelimConditionsBeforeDelete(int cloudId, String cloudName, String userName,
			BackupFile backupFile) {
		boolean canBeDeleted = true;

		if (backupFile.getChunkFiles().size() == 1) {

			// Fully qualified because another BackupFile type is imported; the lookup is by this
			// file's id used as a dedup backup id.
			com.zallavia.pcbd.domain.BackupFile parentFile = externalStorageBackupFileDao
					.getBackupFileForDedupBackupId(cloudId, cloudName, userName, backupFile.getId());
			if (parentFile != null) {
				logger.debug("inside parent file is not null>>>>>>>>" + parentFile.getFileName());
				canBeDeleted = false;
			}
		} else {
			canBeDeleted = false;
		}
		return canBeDeleted;
	}

	public void setDeleteExternalStorageDao(DeleteExternalStorageDao deleteExternalStorageDao) {
		this.deleteExternalStorageDao = deleteExternalStorageDao;
	}

	@Override
	public void updateChunkAsDeleteStarted(int cloudId, ChunkDetail chunkDetail, boolean deleteProcessStarted) {
		// Passes the flag straight to the DAO; no checks are made here.
		externalStorageBackupFileDao.updateChunkAsDeleteStarted(cloudId,chunkDetail,deleteProcessStarted);
	}

	/**
	 * Looks up every chunk detail with the same md5 (empty strings and false flags as filters). If
	 * more than one exists, deletes this one and returns true. Otherwise it returns the caller's
	 * flag unchanged: 2 matches give true, while 1 match returns whatever was passed in.
	 */
	@Override
	public boolean deleteZeroedChunkDetailOnlyIfReferencedMoreThanOnce(int cloudId, ChunkDetail chunkDetail,
			boolean skipThisChunk) {
		List<ChunkDetail> chunkDetailList = externalStorageBackupFileDao.getChunkDetailListForMd5(cloudId,
				chunkDetail.getMd5(), "", "", false, false);
		if (chunkDetailList.size() > 1) {
			externalStorageBackupFileDao.deleteChunkDetail(cloudId, chunkDetail);// Delete zeroed chunk detail only if it is referenced more than once
			skipThisChunk = true;
		}
		return skipThisChunk;
	}

}
