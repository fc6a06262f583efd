/*
 * Adds one file's reference to a deduplicated chunk's stored detail record, building a new record
 * when no usable one exists. updateRefChunks reads the record and then does one of two things: it
 * starts a fresh record with a count of one, or it adds to the existing counts. New records, and
 * existing ones that lack a location, get the chunk's storage location through setCloudLocation
 * before the save. Saves are optimistic: when another writer changed the record first, the whole
 * read-modify-save cycle repeats on a freshly read record, up to a configured number of tries.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.OptimisticLockingFailureException;

public abstract class BaseUploadService {

	private static final Logger logger = LogManager.getLogger(BaseUploadService.class);

	private static final String DELETE_PROCESS_SUFFIX = "_1";

	/**
	 * The record is selected only by cloud id, md5, dedup type and user. The location arguments
	 * matter only when setCloudLocation runs. The caller gets either a saved record or the
	 * OptimisticLockingFailureException from the last try.
	 */
	protected void updateRefChunks(ChunkFile chunkFile, FileInfo fileInfo,
			ExternalStorageBackupFileDao externalStorageBackupFileDao, String containerName, String dedupType,
			String userName, boolean isFullBackup, boolean isRebackupFile, String deviceUUID, Cloud cloud,
			long fileSize, String gatewayName, String odbLoginId, String driveId) {
		int cloudId = cloud.getCloudId();
		String md5 = chunkFile.getMd5();
		int maxTries = PCHelperConstant.getMaxRetryForChunkUpdate();
		int count = 0;
		// Each pass rereads the record, so counts added after a lost save are computed on the
		// winning writer's values rather than on stale ones.
		while (true) {
			ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkForUpdateRefCount(cloudId, md5, dedupType,
					userName, true, false);
			// When the first lookup finds nothing, a second one with the last flag set is tried
			// before a new record is built.
			if (chunkDetail == null) {
				chunkDetail = externalStorageBackupFileDao.getChunkForUpdateRefCount(cloudId, md5, dedupType,
						userName, true, true);
			}
			// A missing record, or one isBeingDeleted rejects, is not revived; a new record with a
			// count of one is built and saved instead.
			if (chunkDetail == null || isBeingDeleted(chunkDetail)) {
				chunkDetail = new ChunkDetail();
				chunkDetail.setMd5(md5);
				chunkDetail.setUserName(userName);
				// The chunk's own upload time is kept when positive; zero or less falls back to
				// the current clock.
				chunkDetail.setChunkCreatedTime(chunkFile.getUploadedTimeStamp() > 0
						? chunkFile.getUploadedTimeStamp() : System.currentTimeMillis());
				setCloudLocation(chunkDetail, chunkFile, containerName, deviceUUID, fileSize, odbLoginId, driveId);
				chunkDetail.setRefCount(1);
			} else {
				// A pre-entry record, or one with no cloud chunk name, takes its location from
				// this chunk and stops being a pre-entry, so later files only add counts.
				if (chunkDetail.isPreEntry() || StringUtils.isEmpty(chunkDetail.getCloudChunkName())) {
					setCloudLocation(chunkDetail, chunkFile, containerName, deviceUUID, fileSize, odbLoginId,
							driveId);
					chunkDetail.setPreEntry(false);
				}
				// References the client already counted are folded in. Example: a client dedup
				// count of 3 adds 3 when client dedup is on and 4 when it is off; a count of 0
				// adds 1 either way.
				int addedRefs = chunkDetail.getClientDedupRefCount();
				if (!fileInfo.isClientDedupEnabled() || addedRefs <= 0) {
					addedRefs++;
				}
				chunkDetail.setRefCount(chunkDetail.getRefCount() + addedRefs);
				// Zeroed after folding so the next file does not add the same client count again.
				chunkDetail.setClientDedupRefCount(0);
			}
			try {
				externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetail);
				logger.debug(md5 + " chunk reference saved, refCount " + chunkDetail.getRefCount() + " for user "
						+ userName);
				return;
			} catch (OptimisticLockingFailureException e) {
				if (++count >= maxTries) {
					logger.error(md5 + " chunk reference could not be saved after " + count + " tries: "
							+ e.getMessage());
					throw e;
				}
				logger.debug(md5 + " chunk detail changed concurrently, retry " + count);
			}
		}
	}

	/**
	 * True when deletion has started, or when a record that is not a pre-entry has neither plain
	 * nor client dedup references left; a pre-entry with zero counts stays usable.
	 */
	private boolean isBeingDeleted(ChunkDetail chunkDetail) {
		return chunkDetail.isDeleteProcessStarted() || (!chunkDetail.isPreEntry() && chunkDetail.getRefCount() <= 0
				&& chunkDetail.getClientDedupRefCount() <= 0);
	}

	/**
	 * Copies the chunk's storage location onto the record. Example: file name abc with encoded
	 * name abc_1 stores cloud chunk name abc_1; any other encoded name leaves the cloud name as
	 * abc.
	 */
	private void setCloudLocation(ChunkDetail chunkDetail, ChunkFile chunkFile, String containerName,
			String deviceUUID, long fileSize, String odbLoginId, String driveId) {
		String cloudChunkName = chunkFile.getFileName();
		// a chunk uploaded while an older copy awaits deletion is stored under a "_1" suffixed name
		if (cloudChunkName != null && (cloudChunkName + DELETE_PROCESS_SUFFIX).equals(chunkFile.getEncodedName())) {
			cloudChunkName = chunkFile.getEncodedName();
		}
		chunkDetail.setCloudChunkName(cloudChunkName);
		chunkDetail.setEncodedName(chunkFile.getEncodedName());
		chunkDetail.setCloudStoragePath(chunkFile.getCloudStoragePath());
		chunkDetail.setFsPath(chunkFile.getfSPath());
		chunkDetail.setFileId(chunkFile.getFileId());
		chunkDetail.setProductType(chunkFile.getProductType());
		chunkDetail.setContainerName(containerName);
		chunkDetail.setDeviceUUID(deviceUUID);
		chunkDetail.setSize(fileSize);
		chunkDetail.setOdbLoginId(odbLoginId);
		chunkDetail.setDriveId(driveId);
	}
}
