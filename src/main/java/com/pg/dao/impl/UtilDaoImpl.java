/*
 * Reads and writes the program's MongoDB collections through one injected MongoTemplate. It covers
 * users, devices, backup and Office policies, authorization tokens, encryption keys, event hub
 * entries, backup jobs, file versions, chunk details and audit history. Most user-scoped queries
 * come from byUserName, so they match userName exactly. Token lookups either resolve the User
 * first and then find the token by the user's id, or take the earliest token record that has a
 * userId. The SIEM progress is a single document that is read, upserted and then used as the lower
 * bound for getAuditHistoryForRange, so a caller fetches only newer records.
 */
package com.pg.dao.impl;

import com.pg.dao.UtilDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class UtilDaoImpl implements UtilDao {

	private static final Logger logger = LogManager.getLogger(UtilDaoImpl.class);

	// chunks whose owner is gone, kept aside instead of being deleted from the cloud
	public static final String DELETED_CHUNK_DETAIL = "deletedChunkDetail";
	// {_id: "auditHistory", lastUploadedTimestamp}: how far the SIEM job has sent the audit history
	public static final String SIEM_UPLOAD_STATUS = "siemUploadStatus";
	/**
	 * This is the fixed _id of the one status document: siemStatusQuery matches it and the upsert
	 * creates the document with it, so the collection holds a single progress record.
	 */
	private static final String SIEM_AUDIT_HISTORY = "auditHistory";
	private static final String LAST_UPLOADED_TIMESTAMP = "lastUploadedTimestamp";
	private static final String USER_NAME = "userName";
	private static final String POLICY_NAME = "policyName";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	/**
	 * The match is exact equality on userName with no case folding, unlike the mini cloud name
	 * lookup.
	 */
	private static Query byUserName(String userName) {
		return new Query(Criteria.where(USER_NAME).is(userName));
	}

	/**
	 * The cloud's service-account token: the first token record stored that belongs to a user (callers read its
	 * userId); records without a user are the Graph app tokens (MSGTokens).
	 */
	static Query serviceAccountTokenQuery() {
		// ne(null) also skips records with no userId field, and ascending _id makes findOne return
		// the earliest created record that remains.
		return new Query(Criteria.where("userId").ne(null)).with(Sort.by(Sort.Direction.ASC, "_id"));
	}

	private static Query siemStatusQuery() {
		return new Query(Criteria.where("_id").is(SIEM_AUDIT_HISTORY));
	}

	/**
	 * Both the name and the type string must match exactly. getODBBackupPolicy passes the enum
	 * constant's name, and getSpBackupPolicy passes a fixed string.
	 */
	private OfficeBackupPolicy getOfficeBackupPolicy(String policyName, String type) {
		Query query = new Query(Criteria.where(POLICY_NAME).is(policyName).and("type").is(type));
		return mongoTemplate.findOne(query, OfficeBackupPolicy.class);
	}

	@Override
	public User getUserForName(int cloudId, String userName) {
		return mongoTemplate.findOne(byUserName(userName), User.class);
	}

	// by id when one is given (token records point at their user by id), else by name
	@Override
	public User getUserInfo(int cloudId, String userName, String userId) {
		// hasText treats a null, empty or blank id as absent, and only then is the name used. A
		// non-blank id that isn't a valid ObjectId returns null without trying the name.
		if (StringUtils.hasText(userId)) {
			return ObjectId.isValid(userId) ? mongoTemplate.findById(new ObjectId(userId), User.class) : null;
		}
		return getUserForName(cloudId, userName);
	}

	@Override
	public List<User> getAllUsers(int cloudId) {
		return mongoTemplate.findAll(User.class);
	}

	@Override
	public void saveUser(int cloudId, User user) {
		// save inserts when the id is null; otherwise it replaces the whole stored document that
		// has that id.
		mongoTemplate.save(user);
	}

	@Override
	public DeletedUser getDeletedUserForName(int cloudId, String userName) {
		return mongoTemplate.findOne(byUserName(userName), DeletedUser.class);
	}

	// the user's ODB/SharePoint drive found in Azure
	@Override
	public void updateAzureProperties(int cloudId, String userName, String driveId) {
		// updateFirst changes only the first user with that name and inserts nothing when there is
		// no such user.
		mongoTemplate.updateFirst(byUserName(userName), new Update().set("odbDriveid", driveId), User.class);
	}

	// a chunk reached the user's backup target, so the target works again
	@Override
	public void updateBkpTargetStatus(int cloudId, String userName) {
		// The flag and the error code reset to 0 are written in one update, so the user record
		// never shows one changed without the other.
		mongoTemplate.updateFirst(byUserName(userName),
				new Update().set("backupTargetAssigned", true).set("backupTargetErrorCode", 0), User.class);
	}

	@Override
	public List<Device> getAllDevicesForUser(int cloudId, String userName) {
		return mongoTemplate.find(byUserName(userName), Device.class);
	}

	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String policyName) {
		return mongoTemplate.findOne(new Query(Criteria.where(POLICY_NAME).is(policyName)), BackupPolicy.class);
	}

	@Override
	public OfficeBackupPolicy getODBBackupPolicy(int cloudId, String policyName) {
		return getOfficeBackupPolicy(policyName, OfficeBackupPolicy.TYPE.ODB.name());
	}

	@Override
	public OfficeBackupPolicy getSpBackupPolicy(int cloudId, String policyName) {
		return getOfficeBackupPolicy(policyName, "Sharepoint");
	}

	@Override
	public BluKryptStorageMapping getBluKryptStorageMapping(int cloudId) {
		return mongoTemplate.findOne(new Query(), BluKryptStorageMapping.class);
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokens(int cloudId) {
		return mongoTemplate.findOne(serviceAccountTokenQuery(), PciAuthorizationTokens.class);
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName) {
		// Two lookups: the user by name, then the token whose userId equals that user's id. The
		// result is null when either is missing, and only the first case is logged.
		User user = getUserForName(cloudId, userName);
		if (user == null) {
			logger.debug("no user " + userName + " for a token");
			return null;
		}
		return mongoTemplate.findOne(new Query(Criteria.where("userId").is(user.getId())), PciAuthorizationTokens.class);
	}

	/**
	 * The key that was current at timeStamp: the newest key created (its id's time) by then, or the oldest key
	 * for a time before all of them.
	 */
	@Override
	public EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp, String userName) {
		// Builds the smallest ObjectId of the second after timeStamp: the milliseconds become
		// seconds, plus one, written as 8 hex digits followed by 16 zeros. For timeStamp 1500 the
		// seconds value is 2, giving "00000002" plus zeros, so keys created in seconds 0 and 1
		// match. The seconds value must be non-negative and fit in 8 hex digits, or else the
		// string is not 24 characters long and the constructor throws.
		ObjectId firstIdAfter = new ObjectId(String.format("%08x", timeStamp / 1000 + 1) + "0000000000000000");
		Query query = new Query(Criteria.where("_id").lt(firstIdAfter)).with(Sort.by(Sort.Direction.DESC, "_id"));
		EncryptionKey encryptionKey = mongoTemplate.findOne(query, EncryptionKey.class);
		// When no key was created by then, the oldest key is used instead, so null comes back only
		// when there are no keys at all.
		if (encryptionKey == null) {
			encryptionKey = mongoTemplate.findOne(new Query().with(Sort.by(Sort.Direction.ASC, "_id")),
					EncryptionKey.class);
		}
		return encryptionKey;
	}

	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.find(new Query(Criteria.where("actionToDeviceUUID").is(deviceUUID)), EventHub.class);
	}

	@Override
	public DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, ObjectId jobId) {
		// The result is null when no job has that id; the device id appears only in the log
		// message.
		DeviceBackupJob deviceBackupJob = mongoTemplate.findById(jobId, DeviceBackupJob.class);
		if (deviceBackupJob == null) {
			logger.debug("no backup job " + jobId + " for device " + deviceUUID);
		}
		return deviceBackupJob;
	}

	@Override
	public void registerJob(DeviceBackupJob deviceBackupJob, int cloudId) {
		mongoTemplate.save(deviceBackupJob);
	}

	// all versions of one file of the device, newest first
	@Override
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String devicePath,
			Device device) {
		// The device must be non-null, and it selects the collection through
		// BackUpImageDaoImpl.collectionName. All three fields must match exactly.
		Query query = new Query(Criteria.where("deviceUUID").is(device.getDeviceUUID()).and("fileName").is(fileName)
				.and("devicePath").is(devicePath)).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		return mongoTemplate.find(query, BackUpImage.class, BackUpImageDaoImpl.collectionName(device));
	}

	@Override
	public BackupFile getLastBackupFile(int cloudId, String cloudName, String userName) {
		// This reads BackupFile's default collection only; sync uploads in syncBackupFile are read
		// by SyncFileDaoImpl.getLastSyncFile instead.
		return mongoTemplate.findOne(byUserName(userName).with(Sort.by(Sort.Direction.DESC, "_id")), BackupFile.class);
	}

	@Override
	public void moveChunkDetailToDeleteCollection(int cloudId, ChunkDetail chunkDetail) {
		// The copy into deletedChunkDetail is written before the original is deleted, so if
		// writing the copy throws, the delete is never reached.
		FileDaoImpl.replaceById(mongoTemplate, FileDaoImpl.toDocument(mongoTemplate, chunkDetail), DELETED_CHUNK_DETAIL);
		externalStorageBackupFileDao.deleteChunkDetail(cloudId, chunkDetail);
	}

	@Override
	public long getLastUploadedTimestampForSIEM() {
		Document status = mongoTemplate.findOne(siemStatusQuery(), Document.class, SIEM_UPLOAD_STATUS);
		// A missing document or a non-numeric field gives 0, so the first caller asks for every
		// audit record after 0. Any stored Number type is accepted and converted with longValue.
		Object timestamp = status == null ? null : status.get(LAST_UPLOADED_TIMESTAMP);
		return timestamp instanceof Number ? ((Number) timestamp).longValue() : 0;
	}

	@Override
	public void updateLastUploadedTimestamp(long timestamp) {
		// The upsert creates the status document with _id "auditHistory" the first time; after
		// that it only overwrites the timestamp.
		mongoTemplate.upsert(siemStatusQuery(),
				new Update().set(LAST_UPLOADED_TIMESTAMP, timestamp), SIEM_UPLOAD_STATUS);
	}

	// the audit records written after fromTimestamp, oldest first
	@Override
	public List<AuditHistory> getAuditHistoryForRange(long fromTimestamp) {
		// gt is strict, so the record at exactly fromTimestamp, the last one already recorded as
		// sent, is not returned again.
		Query query = new Query(Criteria.where("timestamp").gt(fromTimestamp))
				.with(Sort.by(Sort.Direction.ASC, "timestamp"));
		return mongoTemplate.find(query, AuditHistory.class);
	}

	@Override
	public SIEMCredentials getSIEMCredentials() {
		return mongoTemplate.findOne(new Query(), SIEMCredentials.class);
	}
}
