package com.pg.dao.impl;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;
import com.pg.dao.FileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.dao.impl.SyncBackUpImageDAOImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * The PG's interim queue of files (FileInfo) waiting to be moved to the cloud, its failed and black-listed
 * queues, the Office 365 item queues, and the per-batch temp collections of content chunking.
 */
@Repository
public class FileDaoImpl implements FileDao {

	/**
	 * Shared by every method below, whichever queue or temp collection it works on.
	 */
	private static final Logger logger = LogManager.getLogger(FileDaoImpl.class);

	public static final String UPLOAD_QUEUE = "fileInfo";
	public static final String FAILED_QUEUE = "failedFileInfo";
	public static final String SYNC_FAILED_QUEUE = "syncFailedFileInfo";
	// files of users the upload job black-listed (user unknown, ODB target 403/404), parked until the user is usable
	public static final String BLACK_LIST_QUEUE = "blackListUserFileInfo";
	// Office 365 items queued by the backup engine: OneDrive/SharePoint items, and mail items
	public static final String DRIVE_ITEM_QUEUE = "driveFileInfo";
	public static final String MAIL_ITEM_QUEUE = "mailDriveFileInfo";
	public static final String FAILED_DRIVE_ITEMS = "failedDriveFileInfo";
	private static final String CHUNK_DETAIL_TYPE = "chunkDetail";
	private static final String BUSY = "busy";
	private static final String ID = "id";
	/**
	 * The largest page any one read returns: the upload queue, the failed queue and the content
	 * chunk status pages all stop at it.
	 */
	private static final int PAGE_SIZE = 1000;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private UserDao userDao;

	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	@Autowired
	private BackupOverViewDao backupOverViewDao;

	// lazily: UtilService uses this DAO
	@Lazy
	@Autowired
	private UtilService utilService;

	/**
	 * Spring Data maps the "id" property to the stored _id, so this matches the record's key.
	 */
	private static Query byId(String id) {
		return new Query(Criteria.where(ID).is(id));
	}

	// the temp collection of a content-chunked batch: its ContentChunkFile rows, or the ChunkDetails it references
	private static String tempCollection(String tableName, String collectionType) {
		// For example, table "batch1" with type chunkDetail gives "batch1_chunkDetail"; any other
		// type, null included, gives "batch1".
		return CHUNK_DETAIL_TYPE.equals(collectionType) ? tableName + "_" + CHUNK_DETAIL_TYPE : tableName;
	}

	/**
	 * The black-list wins over sync: a sync file of a black-listed user is parked with the others,
	 * not in the sync failed queue.
	 */
	private static String failedQueue(boolean isBlackListUser, boolean isSync) {
		if (isBlackListUser) {
			return BLACK_LIST_QUEUE;
		}
		return isSync ? SYNC_FAILED_QUEUE : FAILED_QUEUE;
	}

	// a file and the user/gateway it was queued for (both optional)
	private static Query queued(String field, String value, String userName, String gatewayName) {
		Criteria criteria = Criteria.where(field).is(value);
		// A blank user or gateway adds no filter, so the file matches whoever it was queued for.
		if (StringUtils.hasText(userName)) {
			criteria.and("userName").is(userName);
		}
		if (StringUtils.hasText(gatewayName)) {
			criteria.and("gatewayName").is(gatewayName);
		}
		return new Query(criteria);
	}

	private Document toDocument(Object entity) {
		return toDocument(mongoTemplate, entity);
	}

	/**
	 * Only converts with the template's mapping (field names, _id); nothing is written to the
	 * database.
	 */
	static Document toDocument(MongoTemplate mongoTemplate, Object entity) {
		Document document = new Document();
		mongoTemplate.getConverter().write(entity, document);
		return document;
	}

	// stores the document as it is, by its id (no version check: copies keep the version of the chunk they copy)
	static void replaceById(MongoTemplate mongoTemplate, Document document, String collectionName) {
		// The driver adds a generated _id to a document inserted without one.
		if (document.get("_id") == null) {
			mongoTemplate.getCollection(collectionName).insertOne(document);
		} else {
			// An id not yet stored is inserted with that id, so the call never fails for a missing
			// record.
			mongoTemplate.getCollection(collectionName).replaceOne(Filters.eq("_id", document.get("_id")), document,
					new ReplaceOptions().upsert(true));
		}
	}

	// writes the entity's non-null properties into the stored document matched by filter, keeping its other fields
	private long setFields(Bson filter, Object entity, String collectionName, boolean upsert) {
		Document fields = toDocument(entity);
		Document update = new Document("$set", fields);
		// The _id cannot be part of $set, since a stored document's _id never changes; on an
		// upsert an equality filter on _id still supplies it.
		if (fields.remove("_id") == null && upsert) {
			// an id made here, so that rows read back by id come in the order they were first written
			update.append("$setOnInsert", new Document("_id", new ObjectId()));
		}
		// The matched count is 0 both when nothing matched and when the upsert inserted a new row.
		return mongoTemplate.getCollection(collectionName)
				.updateOne(filter, update, new UpdateOptions().upsert(upsert)).getMatchedCount();
	}

	// saving a file (re)queues it: the whole record is replaced, so it is no longer busy
	private boolean queue(FileInfo fileInfo, String collectionName) {
		// Save replaces the stored record, or inserts it when new; a failure is logged and left to
		// the caller.
		try {
			mongoTemplate.save(fileInfo, collectionName);
			return true;
		} catch (RuntimeException e) {
			logger.error("unable to queue file " + fileInfo.getId() + " in " + collectionName, e);
			return false;
		}
	}

	private void move(FileInfo fileInfo, String from, String to, boolean removeFromSource) {
		// The source copy goes only after the target write succeeded: a failed write leaves the
		// file where it was, a stop in between leaves it in both.
		if (queue(fileInfo, to) && removeFromSource) {
			mongoTemplate.remove(byId(fileInfo.getId()), FileInfo.class, from);
		}
	}

	@Override
	public boolean saveFileInfo(FileInfo fileInfo, String cloudName, String userName) {
		// A user name the file already carries is kept; the argument only fills a blank one.
		if (!StringUtils.hasText(fileInfo.getUserName())) {
			fileInfo.setUserName(userName);
		}
		return queue(fileInfo, UPLOAD_QUEUE);
	}

	@Override
	public boolean saveFileInfoForSync(FileInfo fileInfo, String cloudName, String gatewayName) {
		// Set before queueing, so a later failure of this file picks the sync failed queue.
		fileInfo.setSync(true);
		if (!StringUtils.hasText(fileInfo.getGatewayName())) {
			fileInfo.setGatewayName(gatewayName);
		}
		return queue(fileInfo, UPLOAD_QUEUE);
	}

	// the Office 365 item is handed over to the PG queue, so it leaves the engine's item queue
	@Override
	public boolean saveFileInfoForODB(String cloudName, String userName, FileInfo fileInfo, String driveFileInfoId,
			boolean isMail) {
		boolean saved = saveFileInfo(fileInfo, cloudName, userName);
		// Only after the save succeeded; otherwise the item stays in the engine queue to be taken
		// again.
		if (saved && StringUtils.hasText(driveFileInfoId)) {
			removeFileInfoForAlreadyExists(driveFileInfoId, isMail);
		}
		return saved;
	}

	@Override
	public void saveFileInfoBusy(FileInfo fileInfo, String cloudName) {
		// Only the busy flag changes; a file no longer queued is left as it is.
		mongoTemplate.updateFirst(byId(fileInfo.getId()), new Update().set(BUSY, true), FileInfo.class, UPLOAD_QUEUE);
	}

	// the queued record takes the file's current values; what the file does not carry (busy, uploaded chunks) stays
	@Override
	public void updateFileInfo(String cloudName, String gatewayName, FileInfo fileInfo) {
		// A blank gateway keeps the one the file already has.
		if (StringUtils.hasText(gatewayName)) {
			fileInfo.setGatewayName(gatewayName);
		}
		// Upsert: a file that has left the queue is written back as a new record.
		setFields(Filters.eq("_id", toDocument(fileInfo).get("_id")), fileInfo, UPLOAD_QUEUE, true);
	}

	// a version of the user's by id; the caller knows neither its device nor its product (backup or sync)
	@Override
	public BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		// An id that is not an ObjectId would make the query throw, so it finds nothing instead.
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		// The first collection holding the id wins, in the order versionCollections builds.
		for (String collectionName : versionCollections()) {
			BackUpImage image = mongoTemplate.findOne(version(userName, backupId), BackUpImage.class, collectionName);
			if (image != null) {
				BackupFile backupFile = new BackupFile();
				backupFile.setId(backupId);
				backupFile.setBackupId(image.getId());
				backupFile.setFileName(image.getFileName());
				backupFile.setFilePath(image.getDevicePath());
				backupFile.setDeviceUUID(image.getDeviceUUID());
				backupFile.setUserName(image.getUserName());
				backupFile.setMd5(image.getMd5Checksum());
				backupFile.setSize(image.getSize());
				return backupFile;
			}
		}
		return null;
	}

	// the version goes, its chunks each lose the reference it held (the chunk clean-up removes the unreferenced ones)
	// and a backup's device stops counting its size
	@Override
	public void deleteBackupFile(String userName, String cloudName, String backupId, String accessToken) {
		if (!ObjectId.isValid(backupId)) {
			return;
		}
		for (String collectionName : versionCollections()) {
			// The removed image is returned, so its chunks and size are still at hand below.
			BackUpImage image = mongoTemplate.findAndRemove(version(userName, backupId), BackUpImage.class,
					collectionName);
			if (image != null) {
				dereferenceChunks(image);
				// Sync versions and empty files leave the device overview as it was.
				if (!image.isSync() && image.getSize() > 0) {
					backupOverViewDao.updateSizeDeviceBackupOverView(1, image.getDeviceUUID(), -image.getSize(), null,
							null, null);
				}
				// An id is removed from one collection only; the rest are not searched.
				return;
			}
		}
	}

	private static Query version(String userName, String backupId) {
		// Callers check the id with ObjectId.isValid first, since this constructor throws on an
		// invalid one.
		Criteria criteria = Criteria.where(ID).is(new ObjectId(backupId));
		if (StringUtils.hasText(userName)) {
			criteria.and("userName").is(userName);
		}
		return new Query(criteria);
	}

	private Set<String> versionCollections() {
		// Insertion order is the search order: backup default, device destinations, sync default,
		// then user and mini cloud sync destinations; a name used by several appears once.
		Set<String> collectionNames = new LinkedHashSet<>();
		collectionNames.add(BackUpImageDaoImpl.DEFAULT_COLLECTION);
		collectionNames.addAll(mongoTemplate.findDistinct(new Query(), "destCollection", Device.class, String.class));
		collectionNames.add(SyncBackUpImageDAOImpl.DEFAULT_COLLECTION);
		collectionNames.addAll(mongoTemplate.findDistinct(new Query(), "syncDestinationCollection", User.class,
				String.class));
		collectionNames.addAll(mongoTemplate.findDistinct(new Query(), "syncDestinationCollection", MiniCloud.class,
				String.class));
		// Devices or users without a destination of their own give null or blank names, which are
		// not collections.
		collectionNames.remove(null);
		collectionNames.remove("");
		return collectionNames;
	}

	// each chunk record is the one the version was restored from (UtilService), under the dedup scope of its policy
	private void dereferenceChunks(BackUpImage image) {
		if (image.getChunkFiles() == null) {
			return;
		}
		// Null when the user or its policy is missing; the lookup then runs with no dedup scope.
		String dedup = getDedupValue(image.getUserName(), image.isSync());
		for (com.zallavia.pcbd.domain.ChunkFile chunkFile : image.getChunkFiles()) {
			// At least one try even when the configured retry count is 0 or negative.
			for (int tries = 0; tries < Math.max(1, PCHelperConstant.getMaxRetryForChunkUpdate()); tries++) {
				// Read again on each try, so the decrement applies to the chunk's latest refCount.
				ChunkDetail chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(
						image.getUserName(), dedup, chunkFile.getMd5(), image.getLastServerModifiedTime(), null, true);
				if (chunkDetail == null) {
					logger.debug("no chunk record for " + chunkFile.getMd5() + " of deleted version " + image.getId());
					break;
				}
				chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
				try {
					externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
					break;
				} catch (OptimisticLockingFailureException e) {
					logger.debug(chunkFile.getMd5() + " chunk changed concurrently, retry " + (tries + 1));
				}
			}
		}
	}

	private String getDedupValue(String userName, boolean isSync) {
		User user = userDao.getUserByName(1, userName);
		if (user == null) {
			return null;
		}
		if (isSync) {
			// A blank policy name is not looked up, and null comes back.
			SyncPolicy policy = StringUtils.hasText(user.getSyncPolicyName())
					? userDao.getSyncPolicyByPolicyName(1, user.getSyncPolicyName()) : null;
			return policy == null ? null : policy.getDedup();
		}
		BackupPolicy policy = StringUtils.hasText(user.getPolicyName())
				? userDao.getBackupPolicyByPolicyName(1, user.getPolicyName()) : null;
		return policy == null ? null : policy.getDedup();
	}

	// a queued file that was deduplicated against the given backup
	@Override
	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId) {
		return mongoTemplate.findOne(queued("dedupBackupId", dedupifiedBackupId, userName, gatewayName), FileInfo.class,
				UPLOAD_QUEUE);
	}

	@Override
	public FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId) {
		return mongoTemplate.findOne(queued(ID, dedupifiedBackupId, userName, gatewayName), FileInfo.class, UPLOAD_QUEUE);
	}

	@Override
	public FileInfo getFileFromPG(String cloudName, String backupId) {
		return mongoTemplate.findOne(byId(backupId), FileInfo.class, UPLOAD_QUEUE);
	}

	@Override
	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync) {
		Query query = queued(ID, id, userName, null);
		// A record of the other product (backup or sync) with the same id is not returned.
		query.addCriteria(Criteria.where("sync").is(sync));
		return mongoTemplate.findOne(query, FileInfo.class, UPLOAD_QUEUE);
	}

	@Override
	public void deleteFile(FileInfo fileInfo, String cloudName) {
		mongoTemplate.remove(byId(fileInfo.getId()), FileInfo.class, UPLOAD_QUEUE);
	}

	/**
	 * The next files to move to the cloud, oldest first: not busy, and not already found missing on this gateway
	 * (processedPgList). The first call after a start takes back the files a stopped run left busy.
	 */
	@Override
	public List<FileInfo> getFilesForUpload(String cloudName, boolean firstTime) {
		if (firstTime) {
			// Only the first call after a start clears busy; later calls would otherwise take back
			// files that other threads are uploading.
			mongoTemplate.updateMulti(new Query(Criteria.where(BUSY).is(true)), new Update().set(BUSY, false),
					FileInfo.class, UPLOAD_QUEUE);
		}
		// ne(true) also matches records that have no busy field yet.
		Criteria criteria = Criteria.where(BUSY).ne(true);
		String gatewayName = PCHelperConstant.getPropertyFileValueGatewayname();
		if (StringUtils.hasText(gatewayName)) {
			// On an array field ne matches only when no element equals the gateway.
			criteria.and("processedPgList").ne(gatewayName);
		}
		Query query = new Query(criteria);
		// ObjectIds rise with creation time, so ascending id is oldest first; at most 1000 per
		// call.
		query.with(Sort.by(Sort.Direction.ASC, ID)).limit(PAGE_SIZE);
		return mongoTemplate.find(query, FileInfo.class, UPLOAD_QUEUE);
	}

	@Override
	public List<FileInfo> getFaileFilesForReUpload(String cloudName) {
		// Failed files carry no busy flag here: the same oldest 1000 come back until they leave
		// the queue.
		Query query = new Query().with(Sort.by(Sort.Direction.ASC, ID)).limit(PAGE_SIZE);
		return mongoTemplate.find(query, FileInfo.class, FAILED_QUEUE);
	}

	@Override
	public void updateUploadedChunks(String cloudName, Map<String, ChunkFile> uploadedFiles, FileInfo fileInfo) {
		// The whole map is replaced, not merged with the stored one.
		mongoTemplate.updateFirst(byId(fileInfo.getId()), new Update().set("uploadedChunks", uploadedFiles),
				FileInfo.class, UPLOAD_QUEUE);
	}

	// sizeInCloud is what the last chunk added in the cloud
	@Override
	public void updateUploadedChunksAndSize(Cloud cloud, Long sizeInCloud, FileInfo fileInfo,
			Map<String, ChunkFile> uploadedFiles) {
		Update update = new Update().set("uploadedChunks", uploadedFiles);
		if (sizeInCloud != null) {
			// inc starts from 0 on a missing field; a null size leaves the total as it was.
			update.inc("storageUtilizedInCloud", sizeInCloud);
		}
		mongoTemplate.updateFirst(byId(fileInfo.getId()), update, FileInfo.class, UPLOAD_QUEUE);
	}

	// a file whose upload stopped is offered to the upload job again; false when it is no longer queued
	@Override
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
		return mongoTemplate.updateFirst(byId(fileInfo.getId()), new Update().set(BUSY, false), FileInfo.class,
				UPLOAD_QUEUE).getMatchedCount() > 0;
	}

	// tries the user again with one parked file; false when none is parked
	@Override
	public boolean restoreOneFileForBlackListUser(String userName, Cloud cloud) {
		// The oldest parked file first.
		Query query = new Query(Criteria.where("userName").is(userName)).with(Sort.by(Sort.Direction.ASC, ID));
		FileInfo fileInfo = mongoTemplate.findOne(query, FileInfo.class, BLACK_LIST_QUEUE);
		// If requeueing fails, the file stays parked and the user is not retried.
		if (fileInfo == null || !queue(fileInfo, UPLOAD_QUEUE)) {
			return false;
		}
		mongoTemplate.remove(byId(fileInfo.getId()), FileInfo.class, BLACK_LIST_QUEUE);
		return true;
	}

	@Override
	public void moveFailedFilesToBkpQueue(FileInfo fileInfo, String cloudName, boolean isBlackListUser) {
		// The file's own sync flag picks the queue it comes from.
		move(fileInfo, failedQueue(isBlackListUser, fileInfo.isSync()), UPLOAD_QUEUE, true);
	}

	// back to the upload queue; deleteInLocal also drops it from the failed (or black-list) queue it came from
	@Override
	public void moveFailedFilesToBkpQueueAndDeleteInLocal(FileInfo fileInfo, String cloudName, boolean isBlackListUser,
			boolean deleteInLocal, boolean isSync) {
		// With deleteInLocal false a copy stays in the source queue as well as the upload queue.
		move(fileInfo, failedQueue(isBlackListUser, isSync), UPLOAD_QUEUE, deleteInLocal);
	}

	@Override
	public void moveFailedFilesToBkpQueueAndDeleteInLocalForSync(FileInfo fileInfo, String cloudName,
			boolean isBlackListUser) {
		moveFailedFilesToBkpQueueAndDeleteInLocal(fileInfo, cloudName, isBlackListUser, true, true);
	}

	// out of the upload queue into the failed queue (or the black-list queue)
	@Override
	public void moveFailedFilesToDiffQueueAndDeleteInLocal(FileInfo fileInfo, String cloudName,
			boolean isBlackListUser) {
		move(fileInfo, UPLOAD_QUEUE, failedQueue(isBlackListUser, fileInfo.isSync()), true);
	}

	// a sync upload that could not be queued: its revision goes, and its consolidated image unless another revision has it
	@Override
	public void removeSyncFile(int cloudId, String syncRevisionId, String consolidatedImageId) {
		// Both ids must be ObjectIds or this throws. The revision goes first, so the check below
		// no longer counts it.
		mongoTemplate.remove(new Query(Criteria.where(ID).is(new ObjectId(syncRevisionId))), FileRevision.class);
		ObjectId imageId = new ObjectId(consolidatedImageId);
		if (!mongoTemplate.exists(new Query(Criteria.where("consolidatedImage.id").is(imageId)), FileRevision.class)) {
			mongoTemplate.remove(new Query(Criteria.where(ID).is(imageId)), ConsolidatedImage.class);
		}
	}

	// the caller does not know the user: every sync destination collection is looked at
	@Override
	public void removeSyncBackUpImageFile(int cloudId, String syncBackUpImageId) {
		Set<String> collectionNames = new LinkedHashSet<>();
		collectionNames.add(SyncBackUpImageDAOImpl.DEFAULT_COLLECTION);
		collectionNames.addAll(mongoTemplate.findDistinct(new Query(), "syncDestinationCollection", User.class,
				String.class));
		collectionNames.addAll(mongoTemplate.findDistinct(new Query(), "syncDestinationCollection", MiniCloud.class,
				String.class));
		Query query = new Query(Criteria.where(ID).is(new ObjectId(syncBackUpImageId)));
		for (String collectionName : collectionNames) {
			// Users and mini clouds without a destination of their own give null or blank names,
			// which are skipped.
			if (StringUtils.hasText(collectionName)) {
				mongoTemplate.remove(query, BackUpImage.class, collectionName);
			}
		}
	}

	@Override
	public void removeBackupFile(int cloudId, String backupId, String destCollection) {
		// A blank destination means the default backup collection.
		String collectionName = StringUtils.hasText(destCollection) ? destCollection
				: BackUpImageDaoImpl.DEFAULT_COLLECTION;
		mongoTemplate.remove(new Query(Criteria.where(ID).is(new ObjectId(backupId))), BackUpImage.class,
				collectionName);
	}

	@Override
	public void removeFileInfoForAlreadyExists(String driveFileInfoId, boolean isMail) {
		mongoTemplate.remove(byId(driveFileInfoId), DriveFileInfo.class, isMail ? MAIL_ITEM_QUEUE : DRIVE_ITEM_QUEUE);
	}

	// the number of upload threads configured for the cloud (0: none, the caller then uses the ThreadLimit setting)
	@Override
	public long getThreadSize(String cloudName) {
		// Read as a plain document, so a missing cloud, a missing field or a non-numeric value all
		// give 0.
		Document cloud = mongoTemplate.findOne(new Query(Criteria.where("cloudName").is(cloudName)), Document.class,
				mongoTemplate.getCollectionName(Cloud.class));
		Object threadSize = cloud == null ? null : cloud.get("threadSize");
		return threadSize instanceof Number ? ((Number) threadSize).longValue() : 0;
	}

	/**
	 * Rows are keyed by chunk file name within the batch's table. isUpdate (a re-sent missing chunk) only changes
	 * the existing row; otherwise the row is written, inserted when new.
	 */
	@Override
	public boolean saveContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tableName,
			String cloudName, boolean isUpdate) {
		try {
			// An update does not upsert, and reports false when no row had the name; any other
			// write is true even when it inserted.
			long matched = setFields(Filters.eq("fileName", contentChunkFile.getFileName()), contentChunkFile, tableName,
					!isUpdate);
			return !isUpdate || matched > 0;
		} catch (RuntimeException e) {
			logger.error("unable to save content chunk " + contentChunkFile.getFileName() + " in " + tableName, e);
			return false;
		}
	}

	@Override
	public ContentChunkFile getContentChunkFileInfoInMongo(String tableName, String fileName, String cloudName) {
		return mongoTemplate.findOne(new Query(Criteria.where("fileName").is(fileName)), ContentChunkFile.class,
				tableName);
	}

	/**
	 * A page of the table's rows in the order they were written, from skipValue on. All rows are read whatever
	 * the queryParam: the poller pages with a running skip, so the result must not shrink as rows get processed.
	 */
	@Override
	public List<ContentChunkFile> getFilesForContentChunkStatus(String tableName, String queryParam, int skipValue) {
		// _id order is first-write order because setFields gives new rows a fresh ObjectId. With
		// skipValue 2000, rows 2001 to 3000 come back.
		Query query = new Query().with(Sort.by(Sort.Direction.ASC, "_id")).skip(skipValue).limit(PAGE_SIZE);
		return mongoTemplate.find(query, ContentChunkFile.class, tableName);
	}

	@Override
	public void removeContentChunkFileByName(String fileName, String tableName, String cloudName) {
		mongoTemplate.remove(new Query(Criteria.where("fileName").is(fileName)), ContentChunkFile.class, tableName);
	}

	@Override
	public void removeContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tableName,
			String cloudName) {
		removeContentChunkFileByName(contentChunkFile.getFileName(), tableName, cloudName);
	}

	@Override
	public void dropContentChunkFileCollectionInMongo(String tableName, String cloudName, String collectionType) {
		// Type chunkDetail drops the batch's chunk detail collection; any other type drops the
		// table itself.
		mongoTemplate.dropCollection(tempCollection(tableName, collectionType));
	}

	// a batch sent again under the same hash starts from empty temp collections
	@Override
	public void delCollIfSameNameExists(String tableName) {
		// Both collections of the batch go, whether one or both exist.
		for (String collectionName : new String[] { tableName, tempCollection(tableName, CHUNK_DETAIL_TYPE) }) {
			if (mongoTemplate.collectionExists(collectionName)) {
				mongoTemplate.dropCollection(collectionName);
			}
		}
	}

	@Override
	public boolean isCollExists(String tableName) {
		return mongoTemplate.collectionExists(tableName);
	}

	@Override
	public ChunkDetail getChunkDetailFromLocalMongo(String tableName, String md5) {
		return mongoTemplate.findOne(new Query(Criteria.where("md5").is(md5)), ChunkDetail.class,
				tempCollection(tableName, CHUNK_DETAIL_TYPE));
	}

	@Override
	public void saveChunkDetailFromLocalMongo(String tableName, ChunkDetail chunkDetail) {
		// Stored as it is, keeping the chunk's version.
		replaceById(mongoTemplate, toDocument(chunkDetail), tempCollection(tableName, CHUNK_DETAIL_TYPE));
	}

	@Override
	public List<ChunkDetail> getAllChunkDetailsFromLocalMongo(String tableName) {
		// Not paged: every chunk detail of the batch is read at once.
		return mongoTemplate.findAll(ChunkDetail.class, tempCollection(tableName, CHUNK_DETAIL_TYPE));
	}

	@Override
	public void addFailedFiles(DriveFileInfo driveFileInfo, String policyName) {
		Document document = toDocument(driveFileInfo);
		// The policy name is added to the stored document only, not to the DriveFileInfo.
		document.put("policyName", policyName);
		// A failure with the same id replaces the one stored before.
		replaceById(mongoTemplate, document, FAILED_DRIVE_ITEMS);
	}

	@Override
	public List<DriveFileInfo> getFailedFiles(String deviceUUID) {
		return mongoTemplate.find(new Query(Criteria.where("deviceUUID").is(deviceUUID)), DriveFileInfo.class,
				FAILED_DRIVE_ITEMS);
	}
}
