/*
 * Service for sync uploads. It sends queued files to the storage cloud and records each uploaded
 * sync file as a new catalogue version, together with its parent folders, a revision and a
 * consolidated image. It also answers the lookups the upload job needs: chunk sizes, sync policy,
 * mini clouds, the failed queue and sample file counts. Most methods pass straight through to
 * UtilService, UploadService, SyncFileDao or MongoTemplate. insertSyncEntryForFile is the one with
 * logic of its own; it makes its writes one after another as separate saves, so a failure partway
 * leaves the earlier records stored.
 */
package com.pg.sync.service.impl;

import com.pg.dao.SyncFileDao;
import com.pg.dao.impl.FileDaoImpl;
import com.pg.domain.FileInfo;
import com.pg.element.SyncFileElement;
import com.pg.exception.BaseException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.service.impl.DownloadServiceImpl;
import com.pg.sync.service.SyncUploadService;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class SyncUploadServiceImpl implements SyncUploadService {

	private static final Logger logger = LogManager.getLogger(SyncUploadServiceImpl.class);

	/**
	 * Used for both chunk sizes when the user or their backup policy is not found.
	 */
	private static final int DEFAULT_CHUNK_SIZE = 4;

	@Autowired
	private UtilService utilService;

	@Autowired
	private UploadService uploadService;

	@Autowired
	private SyncFileDao syncFileDao;

	@Autowired
	private DownloadServiceImpl downloadService;

	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public boolean uploadAllSyncFilesToLocalStorage(String userId, FileInfo fileInfo, String deviceName) {
		// Uploads always go to the cloud with id 1.
		Cloud cloud = utilService.getCloud(1);
		return uploadService.uploadAllFilesToCloud(cloud.getCloudName(), fileInfo, cloud, null).isUploadStatus();
	}

	/**
	 * Records an uploaded sync file as a new version (a BackUpImage in the user's or mini cloud's sync collection,
	 * the record the upload job looks up by the revision id) and as a FileRevision of the file's consolidated image.
	 * Missing parent folders are added; existing ones are marked present and modified now.
	 */
	@Override
	public FileRevision insertSyncEntryForFile(int cloudId, String cloudName, Cloud cloud, SyncFileElement fileElement,
			int miniCloudId, String deviceUUID, boolean isCompressed, boolean isFileInfected) throws BaseException {
		String userName = fileElement.getUserName();
		// A positive miniCloudId loads that mini cloud; otherwise the file's path decides whether
		// it lies inside one. The user is looked up only when there is no mini cloud, so after the
		// check below exactly one of miniCloud and user is non-null.
		MiniCloud miniCloud = miniCloudId > 0 ? syncFileDao.getMiniCloudById(cloudId, String.valueOf(miniCloudId))
				: downloadService.getMiniCloudForPath(cloudId, fileElement.getFileCompletePath());
		User user = miniCloud == null ? utilService.getUserInfoByName(cloudId, userName) : null;
		if (miniCloud == null && user == null) {
			throw new BaseException("Unknown sync user " + userName);
		}
		// The owner name is null for mini-cloud files.
		String ownerName = miniCloud == null ? userName : null;
		// The device path is stored and looked up without a trailing slash; for example /Docs/
		// becomes /Docs.
		String devicePath = StringUtils.removeEnd(fileElement.getFileCompletePath(), "/");
		// One timestamp shared by the folders and the file of this entry.
		long now = System.currentTimeMillis();

		BackUpImage previous = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId, ownerName, cloudName,
				devicePath, fileElement.getFileName(), user, miniCloud);
		// The status is MODIFIED only when an earlier version exists and is still present; a
		// missing or no-longer-present earlier version makes this one ADDED.
		String status = previous != null && previous.isPresent() ? PCHelperConstant.REVISION_STATUS.MODIFIED.toString()
				: PCHelperConstant.REVISION_STATUS.ADDED.toString();

		// Walks every folder of the path. For /a/b the parts are an empty first segment, a and b,
		// so folder a is looked up under the empty parent and folder b under /a. Without a leading
		// slash the first segment gets no record of its own.
		String[] parts = devicePath.split("/");
		String parentPath = parts[0];
		for (int i = 1; i < parts.length; i++) {
			// An existing folder is reused: it is marked present and touched even if it was not
			// present before, then saved again.
			BackUpImage folder = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolderLatest(cloudId,
					ownerName, cloudName, parentPath, parts[i], user, miniCloud);
			if (folder == null) {
				folder = newImage(parentPath, parts[i], userName, deviceUUID, fileElement.getGatewayName(), now);
				folder.setFolder(true);
				folder.setStatus(PCHelperConstant.REVISION_STATUS.ADDED.toString());
			}
			folder.setPresent(true);
			folder.setLastServerModifiedTime(now);
			syncBackUpImageDAO.saveToBackUpImageDB(cloudId, folder, user, miniCloud);
			// The next level's parent is the path built so far.
			parentPath = parentPath + "/" + parts[i];
		}

		// The file always gets a new record with a fresh ObjectId, so each upload is a separate
		// version. That id is also the revision's id and, for a first version, the consolidated
		// image's id.
		BackUpImage image = newImage(devicePath, fileElement.getFileName(), userName, deviceUUID,
				fileElement.getGatewayName(), now);
		image.setId(new ObjectId());
		image.setStatus(status);
		// A null folder flag counts as a file.
		image.setFolder(Boolean.TRUE.equals(fileElement.getFolder()));
		image.setCompressed(isCompressed);
		image.setFileInfected(isFileInfected);
		image.setMd5Checksum(fileElement.getMd5checksum());
		// The size string is parsed leniently, so null or non-numeric text gives 0. Size is in KB
		// rounded up: 1500 bytes gives 2, 1024 gives 1 and 0 gives 0.
		long sizeInBytes = NumberUtils.toLong(fileElement.getSize(), 0);
		image.setSizeInBytes(sizeInBytes);
		image.setSize((long) Math.ceil(sizeInBytes / 1024.0));
		// Without a client timestamp the field keeps the BackUpImage default.
		if (fileElement.getLastModifiedTimestamp() != null) {
			image.setLastClientModifiedTime(fileElement.getLastModifiedTimestamp());
		}
		syncBackUpImageDAO.saveToBackUpImageDB(cloudId, image, user, miniCloud);

		// The earlier revision is found by the earlier image's id, because a revision shares its
		// image's id. Its consolidated image is carried over, so every version of a file points at
		// one consolidated image; a first version creates one with its own id.
		FileRevision previousRevision = previous == null ? null
				: mongoTemplate.findById(previous.getId(), FileRevision.class);
		ConsolidatedImage consolidatedImage = previousRevision != null ? previousRevision.getConsolidatedImage() : null;
		if (consolidatedImage == null) {
			consolidatedImage = new ConsolidatedImage();
			consolidatedImage.setId(image.getId());
		}
		// Both flags are overwritten on every version, so the latest upload decides whether the
		// consolidated image is marked infected.
		consolidatedImage.setMiniCloud(miniCloud != null);
		consolidatedImage.setFileInfected(isFileInfected);
		mongoTemplate.save(consolidatedImage);

		// The revision's id equals the new image's id, the link that the next version's
		// previousRevision lookup follows.
		FileRevision revision = new FileRevision();
		revision.setId(image.getId());
		revision.setConsolidatedImage(consolidatedImage);
		revision.setCompressed(isCompressed);
		mongoTemplate.save(revision);
		logger.debug(status + " sync revision " + revision.getId() + " for " + devicePath + "/"
				+ fileElement.getFileName() + " of " + userName);
		return revision;
	}

	private static BackUpImage newImage(String devicePath, String fileName, String userName, String deviceUUID,
			String gatewayName, long now) {
		BackUpImage image = new BackUpImage();
		image.setDevicePath(devicePath);
		image.setFileName(fileName);
		image.setUserName(userName);
		image.setDeviceUUID(deviceUUID);
		image.setGatewayName(gatewayName);
		image.setSync(true);
		image.setPresent(true);
		image.setCrawlStartTimestamp(now);
		image.setLastServerModifiedTime(now);
		return image;
	}

	// the mini cloud is named by the second segment of the path, as the upload job reads it
	@Override
	public int[] getChunkSizeForSyncUser(int userId, String bucketName, String zallaviaSystemGUID) {
		// bucketName is used as the user name. The result is fileChunkableSize and pftSize of the
		// user's backup policy, or 4 and 4 when the user or policy is missing.
		User user = utilService.getUserInfoByName(userId, bucketName);
		BackupPolicy policy = user == null ? null : utilService.getBackupPolicy(userId, user.getPolicyName());
		return policy == null ? new int[] { DEFAULT_CHUNK_SIZE, DEFAULT_CHUNK_SIZE }
				: new int[] { policy.getFileChunkableSize(), policy.getPftSize() };
	}

	@Override
	public List<FileInfo> getSyncFailFilesForReUpload(String zallaviaSystemGUID) {
		// All documents of the sync-failed queue collection.
		return mongoTemplate.findAll(FileInfo.class, FileDaoImpl.SYNC_FAILED_QUEUE);
	}

	@Override
	public boolean restoreSyncFailedFiles(FileInfo fileInfo, Cloud destinationCloud) {
		// Saved to the upload queue before being removed from the failed queue by id. Returns true
		// only when a document was actually removed.
		mongoTemplate.save(fileInfo, FileDaoImpl.UPLOAD_QUEUE);
		return mongoTemplate.remove(new Query(Criteria.where("id").is(fileInfo.getId())), FileInfo.class,
				FileDaoImpl.SYNC_FAILED_QUEUE).getDeletedCount() > 0;
	}

	// a user without a sync policy gets the defaults: no search filters, no indexing, no AV scan
	@Override
	public SyncPolicy getSyncPolicyForUser(int cloudId, String userName) {
		User user = utilService.getUserInfoByName(cloudId, userName);
		SyncPolicy syncPolicy = user == null ? null : utilService.getSyncPolicy(cloudId, user.getSyncPolicyName());
		// Never returns null.
		return syncPolicy != null ? syncPolicy : new SyncPolicy();
	}

	@Override
	public MiniCloud getMiniCloudByName(int cloudId, String mcName) {
		// A null or empty name gives null without a lookup.
		return StringUtils.isEmpty(mcName) ? null : syncFileDao.getMiniCloudByName(cloudId, mcName);
	}

	@Override
	public boolean isPathInsideMC(int miniCloudId, String path) {
		// True when the path resolves to some mini cloud.
		return downloadService.getMiniCloudForPath(miniCloudId, path) != null;
	}

	@Override
	public long getRWSampleFilesCount(int cloudId) {
		// Counts every stored sample file record.
		return mongoTemplate.count(new Query(), RwSampleFileInfo.class);
	}

	@Override
	public void saveRWSampleFile(int cloudId, RwSampleFileInfo rwSampleFile) {
		// Insert, not save, so a record whose id already exists fails with a duplicate key error
		// instead of being replaced.
		mongoTemplate.insert(rwSampleFile);
	}

	@Override
	public void deleteUploadedFiles(FileInfo fileInfo, String bucketName, String parablusystemguid) {
		uploadService.deleteUploadedFiles(fileInfo, bucketName);
	}

	@Override
	public long getThreadSize(String bucketName) {
		// Thread size for the bucket on cloud 1.
		return utilService.getThreadSize(1, bucketName);
	}
}
