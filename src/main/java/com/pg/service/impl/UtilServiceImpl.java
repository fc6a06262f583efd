/*
 * Gives the backup, sync and restore code one service for reading and writing clouds, users,
 * devices, policies, batches, backup image versions, chunk records, upload queues and restore
 * events, mostly through a MongoTemplate and in places through DAOs. Most writes are field-level
 * $set, $inc or $push updates, often as upserts, so fields kept by other writers are left as they
 * are. Backup images live in per-device collections chosen by backupCollection, sync images in
 * collections chosen by SyncBackUpImageDAOImpl, and queued items in FileDaoImpl's queue
 * collections. Storage quotas compare policy limits in MB with per-device and sync usage in KB.
 * Restore requests become RestoreEvents plus EventHub rows, and progress is tracked in
 * RestoreProgressEvents keyed by device and, optionally, user.
 */
package com.pg.service.impl;

import com.pg.dao.FileDao;
import com.pg.dao.UtilDao;
import com.pg.dao.impl.FileDaoImpl;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.dao.impl.SyncBackUpImageDAOImpl;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapping.MongoPersistentEntity;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.util.CloseableIterator;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Registered under the bean name UtilServiceImpl, so anything that injects this bean by name
 * depends on this exact string.
 */
@Service("UtilServiceImpl")
public class UtilServiceImpl implements UtilService {

	private static final Logger logger = LogManager.getLogger(UtilServiceImpl.class);

	/**
	 * Sync totals are written to this collection by name rather than through a mapped class, with
	 * one document per cloudId (see saveSyncOverview).
	 */
	private static final String SYNC_OVERVIEW_COLLECTION = "syncOverView";
	/**
	 * storagePlace value written on an image once all of its chunks are recorded as being in the
	 * storage target.
	 */
	private static final String STORAGE_PLACE_CLOUD = "CLOUD";
	/**
	 * Batch states used by updateInterruptedBackBatch: a device's STARTED batch that is not a
	 * restore is rewritten as INTERRUPTED.
	 */
	private static final String STATUS_STARTED = "STARTED";
	private static final String STATUS_INTERRUPTED = "INTERRUPTED";
	/**
	 * jobType marking restore batches; getLastRestoreBatch selects only these, and
	 * updateInterruptedBackBatch leaves them alone.
	 */
	private static final String JOB_TYPE_RESTORE = "RESTORE";
	/**
	 * Office policy name that getRestorePolicyName assigns when the device type is BACKUP, without
	 * any user lookup.
	 */
	private static final String ENDPOINT_TO_ONEDRIVE_POLICY = "pb-endpoint-to-onedrive-restore";
	/**
	 * EventHub action saved in addition to RESTORE_CREATED when the restore request asks for
	 * backup to be suspended.
	 */
	private static final String STOP_BACKUP_WHILE_RESTORE = "STOP_BACKUP_WHILE_RESTORE";
	/**
	 * Name of the subfolder of the staging path that holds a queued file's chunks;
	 * removeBackupFromTempDb builds paths with it.
	 */
	private static final String CHUNK_FOLDER = "chunk";
	/**
	 * updateUserBackupTargetStatus sets backupTargetAssigned true only for this status, and it
	 * stores every status, this one included, in backupTargetErrorCode.
	 */
	private static final int HTTP_OK = 200;
	/**
	 * A double divisor, so usage in KB converts to fractional MB. For example, 1536 KB becomes 1.5
	 * MB instead of being truncated to 1.
	 */
	private static final double KB_IN_MB = 1024.0;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private UserDao userDao;

	@Autowired
	private UtilDao utilDao;

	@Autowired
	private DeviceDao deviceDao;

	@Autowired
	private BlackListUserDao blackListUserDao;

	@Autowired
	private BackupOverViewDao backupOverViewDao;

	@Autowired
	private BackUpImageDao backUpImageDao;

	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	@Autowired
	private FileDao fileDao;

	/**
	 * Falls back to the first Cloud document when none has this cloudId, so a mismatched id still
	 * yields a cloud whenever one exists. The result is null only when the collection is empty.
	 */
	@Override
	public Cloud getCloud(int cloudId) {
		Cloud cloud = mongoTemplate.findOne(new Query(Criteria.where("cloudId").is(cloudId)), Cloud.class);
		if (cloud == null) {
			cloud = mongoTemplate.findOne(new Query(), Cloud.class);
		}
		return cloud;
	}

	@Override
	public List<CloudCustomisableDetails> getCloudLicenseDetails(String cloudName) {
		Cloud cloud = mongoTemplate.findOne(new Query(Criteria.where("cloudName").is(cloudName)), Cloud.class);
		// An unknown cloudName or a cloud with no customisable details both give an empty list, so
		// callers can iterate without a null check.
		if (cloud == null || cloud.getCloudCustomisableDetails() == null) {
			return new ArrayList<>();
		}
		return cloud.getCloudCustomisableDetails();
	}

	/**
	 * Settings the portal keeps on the cloud's document (fields that are not Cloud properties, like the
	 * threadSize FileDao reads) are applied as the JVM system properties PCHelperConstant reads before its file.
	 */
	@Override
	public void initiateCloudProperties(int cloudId) {
		// Reads the raw Document rather than the Cloud class, so that keys the Cloud mapping does
		// not declare are still visible.
		String collection = mongoTemplate.getCollectionName(Cloud.class);
		Document cloud = mongoTemplate.findOne(new Query(Criteria.where("cloudId").is(cloudId)), Document.class, collection);
		// Uses the same fallback as getCloud: with no cloud for the id, the first cloud document
		// is used.
		if (cloud == null) {
			cloud = mongoTemplate.findOne(new Query(), Document.class, collection);
		}
		if (cloud == null) {
			logger.error("No cloud record, settings unchanged");
			return;
		}
		// The mapping metadata shows which keys are Cloud properties; those keys are skipped
		// below, so only the extra settings reach the system properties.
		MongoPersistentEntity<?> cloudEntity = mongoTemplate.getConverter().getMappingContext()
				.getRequiredPersistentEntity(Cloud.class);
		for (Map.Entry<String, Object> entry : cloud.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// Skips underscore keys such as _id, mapped properties, null values, and nested
			// documents or arrays, since none of these has a single string form.
			if (key.startsWith("_") || cloudEntity.getPersistentProperty(key) != null || value == null
					|| value instanceof Document || value instanceof List) {
				continue;
			}
			String setting = value.toString();
			// A whole number stored as a floating value, such as 8.0, is written as "8" so that
			// integer parsing of the property works. A value such as 8.5 keeps its toString form.
			if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())) {
				setting = String.valueOf(((Number) value).longValue());
			}
			// Overwrites any system property of the same name for the whole JVM, and it stays
			// until something else sets it again.
			System.setProperty(key, setting);
			logger.debug("setting " + key + " loaded from the cloud record: " + setting);
		}
	}

	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		return fileDao.getThreadSize(cloudName);
	}

	/**
	 * The current key is the newest one (keys are told apart by creation, as UtilDao.getKeyForDecrypt reads them);
	 * backup and sync share it.
	 */
	@Override
	public String getEncryptionKey(int cloudId, String type) {
		// Sorting by _id descending returns the most recently created key, because ObjectIds begin
		// with their creation time. The result is null when no key exists at all, so callers must
		// handle a missing key.
		EncryptionKey encryptionKey = mongoTemplate.findOne(new Query().with(Sort.by(Sort.Direction.DESC, "_id")),
				EncryptionKey.class);
		if (encryptionKey == null) {
			logger.error("No encryption key for " + type);
			return null;
		}
		return encryptionKey.getSaltKey();
	}

	@Override
	public EWSAppSetting getEwsAppSettingDetail(int cloudId) {
		// Returns the first EWSAppSetting document found, with no filter applied.
		return mongoTemplate.findOne(new Query(), EWSAppSetting.class);
	}

	@Override
	public List<PrivacyGateway> getAllPrivacyGateways(int cloudId) {
		// Ascending _id returns gateways in creation order, so the list keeps the same order from
		// one call to the next.
		return mongoTemplate.find(new Query().with(Sort.by(Sort.Direction.ASC, "_id")), PrivacyGateway.class);
	}

	@Override
	public User getUserInfoByName(int cloudId, String userName) {
		// An empty or null name returns null without querying.
		if (StringUtils.isEmpty(userName)) {
			return null;
		}
		return userDao.getUserByName(cloudId, userName);
	}

	@Override
	public long countOfPresentUsers(int cloudId, String userName) {
		// Counts names equal to userName, ignoring case. Because the pattern is quoted and
		// anchored, "ann" does not count "joanne" and "a.b" does not count "axb". A null name
		// becomes an empty pattern that matches only empty names.
		return mongoTemplate.count(new Query(Criteria.where("userName").regex(exactIgnoreCase(userName))), User.class);
	}

	@Override
	public OTPValidation getOTPForUniqueId(int cloudId, String uniqueId) {
		// When several OTP records share the uniqueId, the one with the latest modifiedTime is
		// returned.
		Query query = new Query(Criteria.where("uniqueId").is(uniqueId)).with(Sort.by(Sort.Direction.DESC, "modifiedTime"));
		return mongoTemplate.findOne(query, OTPValidation.class);
	}

	@Override
	public void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync) {
		userDao.updateUserStoragePath(cloudId, userName, path, isSync);
	}

	@Override
	public void updateUserBackupTargetStatus(int cloudId, String userName, int status) {
		// For example, status 200 marks the target assigned and stores 200, while 403 marks it
		// unassigned and keeps 403 as the error code.
		Update update = new Update().set("backupTargetAssigned", status == HTTP_OK).set("backupTargetErrorCode", status);
		// Updates every user document whose userName equals the given name exactly. This match is
		// case sensitive, unlike the one in countOfPresentUsers.
		mongoTemplate.updateMulti(userQuery(userName), update, User.class);
	}

	@Override
	public void updateAzureProperties(int cloudId, String userName, String driveId) {
		utilDao.updateAzureProperties(cloudId, userName, driveId);
	}

	@Override
	public void updateSiteId(int cloudId, String userName, String siteId) {
		// Uses the same exact, case-sensitive name match, and sets siteId on every matching user.
		mongoTemplate.updateMulti(userQuery(userName), new Update().set("siteId", siteId), User.class);
	}

	/**
	 * A user's own tokens are the PciAuthorizationTokens document whose userId is the user's id.
	 */
	@Override
	public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement, String userName) {
		User user = getUserInfoByName(1, userName);
		if (user == null || user.getId() == null) {
			logger.error("Unable to save the refreshed token, no user " + userName);
			return;
		}
		// accessToken is always replaced, but refreshToken only when a non-empty one is supplied,
		// so a refresh that returns no new refresh token keeps the stored one.
		Update update = new Update().set("accessToken", pciAuthorizationTokenElement.getAccessToken());
		if (StringUtils.isNotEmpty(pciAuthorizationTokenElement.getRefreshToken())) {
			update.set("refreshToken", pciAuthorizationTokenElement.getRefreshToken());
		}
		// updateFirst does not insert, so if the user has no token document, nothing is written
		// and nothing is logged.
		mongoTemplate.updateFirst(new Query(Criteria.where("userId").is(user.getId())), update, PciAuthorizationTokens.class);
	}

	@Override
	public Device getDeviceForUUID(int cloudId, String deviceUUID) {
		// An empty or null UUID returns null without querying.
		if (StringUtils.isEmpty(deviceUUID)) {
			return null;
		}
		return mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(deviceUUID)), Device.class);
	}

	@Override
	public List<String> getAllDeviceByUserName(int cloudId, String userName) {
		List<Device> devices = deviceDao.getAllDeviceByUserName(cloudId, userName);
		// A null result from the DAO becomes an empty list; otherwise the UUIDs follow the DAO's
		// device order.
		if (devices == null) {
			return new ArrayList<>();
		}
		return devices.stream().map(Device::getDeviceUUID).collect(Collectors.toList());
	}

	@Override
	public String getUserNameFromDevice(int cloudId, String deviceUUID) {
		Device device = getDeviceForUUID(cloudId, deviceUUID);
		// Returns null both for an unknown device and for a device that has no userName.
		return device == null ? null : device.getUserName();
	}

	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(deviceUUID)), DeviceBackupOverView.class);
	}

	@Override
	public List<DeviceBackupOverView> getDeviceBkpOverviewForPolicyName(int cloudId, String policyName) {
		// Runs in steps: users on the policy (fetching only userName), then their devices, then
		// those devices' overviews. When a step finds nothing, the helpers return empty without
		// querying, so an unused policy costs one query.
		Query userQuery = new Query(Criteria.where("policyName").is(policyName));
		userQuery.fields().include("userName");
		List<String> userNames = mongoTemplate.find(userQuery, User.class).stream().map(User::getUserName)
				.collect(Collectors.toList());
		return getOverviews(getDeviceUUIDs(userNames));
	}

	/**
	 * Writes the overview's own fields; the storage counters are left to the increments that maintain them, and
	 * counters kept by the DAO beside the mapped fields survive.
	 */
	@Override
	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView) {
		// Only noOfSuccessfulRestores and, when non-empty, firstBkpEndTime are set, so an empty
		// firstBkpEndTime leaves the stored one in place. The upsert creates the overview for a
		// device that has none.
		Update update = new Update().set("noOfSuccessfulRestores", deviceBackupOverView.getNoOfSuccessfulRestores());
		if (StringUtils.isNotEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
			update.set("firstBkpEndTime", deviceBackupOverView.getFirstBkpEndTime());
		}
		mongoTemplate.upsert(new Query(Criteria.where("deviceUUID").is(deviceBackupOverView.getDeviceUUID())), update,
				DeviceBackupOverView.class);
	}

	@Override
	public BlackListUser getBlackListUserbyNameAndLocalHost(int cloudId, String userName, String localHost) {
		return blackListUserDao.getBlackListUserbyName(cloudId, userName, localHost);
	}

	@Override
	public void saveBlackListUser(int cloudId, BlackListUser blackListUser) {
		blackListUserDao.saveBlackListUser(cloudId, blackListUser);
	}

	@Override
	public void updateBlackListUserWithCode(int cloudId, String userName, String localHost, String responseCode) {
		blackListUserDao.updateBlackListUserWithCode(cloudId, userName, localHost, responseCode);
	}

	@Override
	public void deleteBlackListUserByUserName(int cloudId, String userName) {
		blackListUserDao.deleteBlackListUserByUserName(cloudId, userName);
	}

	@Override
	public void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser) {
		// Keyed on userName plus localHost, which gives one entry per user per host. The first
		// call creates it, and later calls only refresh responseCode.
		Query query = new Query(Criteria.where("userName").is(o365BlackListUser.getUserName()).and("localHost")
				.is(o365BlackListUser.getLocalHost()));
		mongoTemplate.upsert(query, new Update().set("responseCode", o365BlackListUser.getResponseCode()),
				O365BlackListUser.class);
	}

	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String policyName) {
		return userDao.getBackupPolicyByPolicyName(cloudId, policyName);
	}

	@Override
	public SyncPolicy getSyncPolicy(int cloudId, String policyName) {
		return userDao.getSyncPolicyByPolicyName(cloudId, policyName);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId, String policyName, String type) {
		// type matches exactly but ignoring case. With no type, the first policy with this name is
		// returned, whatever its type.
		Criteria criteria = Criteria.where("policyName").is(policyName);
		if (StringUtils.isNotEmpty(type)) {
			criteria.and("type").regex(exactIgnoreCase(type));
		}
		return mongoTemplate.findOne(new Query(criteria), OfficeBackupPolicy.class);
	}

	@Override
	public OfficeBackupPolicy getO365BackupPolicy(int cloudId, String userName, String type) {
		User user = getUserInfoByName(cloudId, userName);
		if (user == null) {
			return null;
		}
		String policyName;
		// EXCHANGE selects the exchange policy name and SHAREPOINT the name from getSpPolicyName;
		// any other type, null included, falls to getOneDrivePolicyName. The same type then
		// filters the policy lookup.
		if (OfficeBackupPolicy.TYPE.EXCHANGE.name().equalsIgnoreCase(type)) {
			policyName = user.getExchangePolicyName();
		} else if (Device.TYPE.SHAREPOINT.name().equalsIgnoreCase(type)) {
			policyName = user.getSpPolicyName();
		} else {
			policyName = user.getOneDrivePolicyName();
		}
		return getOfficeBackupPolicy(cloudId, policyName, type);
	}

	@Override
	public List<OfficeBackupPolicy> getPolicyForBluKrypt(int cloudId) {
		// Returns every OfficeBackupPolicy document, with no filter.
		return mongoTemplate.findAll(OfficeBackupPolicy.class);
	}

	@Override
	public boolean isUserStorageLimitReached(int cloudId, double fileSizeInMb, User user, String deviceUUID) {
		// Without a User, the owner is found through the device. An unknown device gives a null
		// user, which counts as having no quota, so the limit is reported as not reached.
		if (user == null) {
			user = getUserInfoByName(cloudId, getUserNameFromDevice(cloudId, deviceUUID));
		}
		return isUserQuotaExceeded(cloudId, user, fileSizeInMb);
	}

	@Override
	public boolean isSyncUserStorageLimitReached(int cloudId, double fileSizeInMb, String userName, String cloudName) {
		return isUserQuotaExceeded(cloudId, getUserInfoByName(cloudId, userName), fileSizeInMb);
	}

	@Override
	public boolean isMSPPolicyStorageLimitReached(long policyStorageSizeAllowed, double fileSizeInMb, long totalStorageUsed) {
		// Applies the same test as the user quota, but with totals supplied by the caller:
		// totalStorageUsed in KB, the allowance in MB, and 0 meaning no limit.
		return isLimitExceeded(policyStorageSizeAllowed, totalStorageUsed, fileSizeInMb);
	}

	@Override
	public double userStorageLimit(int cloudId, String cloudName, Device device) {
		// A null device gives 0, the same value that stands for no quota.
		if (device == null) {
			return 0;
		}
		return getUserQuotaInMb(cloudId, getUserInfoByName(cloudId, device.getUserName()));
	}

	@Override
	public double userSyncStorageLimit(int cloudId, String userName) {
		return getUserQuotaInMb(cloudId, getUserInfoByName(cloudId, userName));
	}

	/**
	 * A user's quota is policyStorageSizeAllowed (MB; 0 = none) of the user's backup policy, against what the
	 * user's devices and sync files use (DeviceBackupOverView / UserSyncOverView storageUtilized, KB).
	 */
	private boolean isUserQuotaExceeded(int cloudId, User user, double fileSizeInMb) {
		// No user, no policy name, a missing policy or a zero allowance all give 0 here, and
		// anything of 0 or less means unlimited.
		long quotaInMb = getUserQuotaInMb(cloudId, user);
		if (quotaInMb <= 0) {
			return false;
		}
		long usedInKb = 0;
		// Sums storageUtilized over every device the user owns; a device with no overview adds
		// nothing.
		List<DeviceBackupOverView> overviews = getOverviews(getDeviceUUIDs(Collections.singletonList(user.getUserName())));
		for (DeviceBackupOverView overview : overviews) {
			usedInKb += overview.getStorageUtilized();
		}
		if (user.getUserSyncOverView() != null) {
			// Sync usage is truncated to whole KB before it is added.
			usedInKb += (long) user.getUserSyncOverView().getStorageUtilized();
		}
		// Example: a 100 MB quota with devices using 92160 KB (90 MB) and a 12 MB file gives 102 >
		// 100, so the limit is reached. A 10 MB file gives exactly 100, which is not over the
		// limit.
		boolean reached = isLimitExceeded(quotaInMb, usedInKb, fileSizeInMb);
		logger.debug(user.getUserName() + " uses " + usedInKb + " KB of " + quotaInMb + " MB, limit reached " + reached);
		return reached;
	}

	private long getUserQuotaInMb(int cloudId, User user) {
		if (user == null || StringUtils.isEmpty(user.getPolicyName())) {
			return 0;
		}
		BackupPolicy policy = getBackupPolicy(cloudId, user.getPolicyName());
		// The allowance comes from the user's backup policy, read through userDao; a missing
		// policy counts as no quota.
		return policy == null ? 0 : policy.getPolicyStorageSizeAllowed();
	}

	private boolean isLimitExceeded(long allowedInMb, long usedInKb, double fileSizeInMb) {
		// The incoming file's size is added before comparing, so the test asks whether storing the
		// file would exceed the allowance. Landing exactly on the allowance passes.
		return allowedInMb > 0 && usedInKb / KB_IN_MB + fileSizeInMb > allowedInMb;
	}

	@Override
	public void updateStorageUtilized(int cloudId, String deviceUUID, long fileSize, long latestVersionSize, Long pgChunkSize) {
		// fileSize goes in the first size slot, latestVersionSize in the third and pgChunkSize in
		// the fourth; the second slot is null. deleteBackupFiles and
		// saveChunksAndUpdateStorageForBackup fill other slots of the same call.
		backupOverViewDao.updateSizeDeviceBackupOverView(cloudId, deviceUUID, fileSize, null, latestVersionSize, pgChunkSize);
	}

	@Override
	public void saveSyncOverview(int cloudId, long uploadedSizeInKB, long downloadedSizeInKB, long noOfUploads,
			long noOfDownloads) {
		// $inc adds these deltas to running totals, so concurrent callers accumulate instead of
		// overwriting each other. On first use the upsert creates the cloud's document, with the
		// deltas as its starting values.
		Update update = new Update().inc("uploadedSizeInKB", uploadedSizeInKB).inc("downloadedSizeInKB", downloadedSizeInKB)
				.inc("noOfUploads", noOfUploads).inc("noOfDownloads", noOfDownloads)
				.set("lastUpdatedTimestamp", System.currentTimeMillis());
		mongoTemplate.upsert(new Query(Criteria.where("cloudId").is(cloudId)), update, SYNC_OVERVIEW_COLLECTION);
	}

	@Override
	public BackupBatch getBackupBatchById(int cloudId, String batchId) {
		// An id that is not a valid ObjectId returns null instead of letting the ObjectId
		// constructor throw.
		if (!ObjectId.isValid(batchId)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(batchId), BackupBatch.class);
	}

	@Override
	public BackupBatch getLastRestoreBatch(int cloudId, String deviceUUID) {
		// Returns the device's newest restore batch by batchStartTimestamp, or null if the device
		// has never restored.
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID).and("jobType").is(JOB_TYPE_RESTORE))
				.with(Sort.by(Sort.Direction.DESC, "batchStartTimestamp"));
		return mongoTemplate.findOne(query, BackupBatch.class);
	}

	@Override
	public void saveBackupBatch(int cloudId, BackupBatch backupBatch) {
		// save inserts a new batch or replaces a stored one with the same id.
		mongoTemplate.save(backupBatch);
	}

	@Override
	public void updateBackupBatch(int cloudId, ObjectId batchId, String status, int errorCode) {
		// An errorCode of 0 means no error and leaves any stored errorCode untouched; other codes
		// are stored as strings.
		Update update = new Update().set("status", status).set("batchEndTimestamp", System.currentTimeMillis());
		if (errorCode != 0) {
			update.set("errorCode", String.valueOf(errorCode));
		}
		mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(batchId)), update, BackupBatch.class);
	}

	@Override
	public void updateBackupBatch(int cloudId, String batchId, int uploadedFiles, long uploadedSize,
			long numberOfFilesInfected) {
		BackupBatch batch = getBackupBatchById(cloudId, batchId);
		if (batch == null) {
			logger.error("No backup batch " + batchId + " to update");
			return;
		}
		// uploadedFiles and uploadedSize are absolute here and overwrite the stored values, unlike
		// updateBackBatchAndOverview, which adds to what is stored.
		Update update = batchProgressUpdate(batch, uploadedFiles, uploadedSize);
		// Only a positive count is written, so passing 0 keeps the stored infected count.
		if (numberOfFilesInfected > 0) {
			update.set("numberOfFilesInfected", numberOfFilesInfected);
		}
		mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(batch.getId())), update, BackupBatch.class);
	}

	@Override
	public void updateBackBatchAndOverview(int cloudId, String batchId, int totalNoOfFiles, long totalSize, String deviceUUID,
			long totalSizeToUpload, long numberOfFilesInfected) {
		BackupBatch batch = getBackupBatchById(cloudId, batchId);
		if (batch == null) {
			logger.error("No backup batch " + batchId + " for device " + deviceUUID);
			return;
		}
		// uploadedFiles is stored as "done/total". The done part is parsed and the new files are
		// added: for example, a stored "40/100" plus 10 gives 50, written back as "50/100".
		int uploadedFiles = getUploadedCount(batch.getUploadedFiles()) + totalNoOfFiles;
		// uploadedSize is stored as a string; a missing or non-numeric value counts as 0.
		long uploadedSize = NumberUtils.toLong(batch.getUploadedSize(), 0) + totalSize;
		Update update = batchProgressUpdate(batch, uploadedFiles, uploadedSize);
		// A positive totalSizeToUpload replaces the stored value, and the overview below gets the
		// same value, or the batch's stored one when none is passed.
		if (totalSizeToUpload > 0) {
			update.set("totalSizeToUpload", totalSizeToUpload);
		}
		if (numberOfFilesInfected > 0) {
			// Here the infected count is incremented, whereas the other updateBackupBatch overload
			// sets it.
			update.inc("numberOfFilesInfected", numberOfFilesInfected);
		}
		mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(batch.getId())), update, BackupBatch.class);
		long sizeToUpload = totalSizeToUpload > 0 ? totalSizeToUpload : batch.getTotalSizeToUpload();
		// The device overview is given the same cumulative totals that were just written to the
		// batch.
		updateUplodedFilesInBackupOverView(cloudId, deviceUUID, uploadedFiles, uploadedSize, sizeToUpload);
	}

	@Override
	public void updateInterruptedBackBatch(int cloudId, String deviceUUID) {
		// Every STARTED batch of the device that is not a restore is closed with the current time;
		// restore batches are left as they are.
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID).and("status").is(STATUS_STARTED).and("jobType")
				.ne(JOB_TYPE_RESTORE));
		Update update = new Update().set("status", STATUS_INTERRUPTED).set("batchEndTimestamp", System.currentTimeMillis());
		mongoTemplate.updateMulti(query, update, BackupBatch.class);
	}

	@Override
	public void updateUplodedFilesInBackupOverView(int cloudId, String deviceUUID, int uploadedFiles, long uploadedSize,
			long totalSizeToUpload) {
		// Overwrites the three progress fields, and the upsert creates the device's overview when
		// it is missing.
		Update update = new Update().set("uploadedFiles", uploadedFiles).set("uploadedSize", uploadedSize)
				.set("totalSizeToUpload", totalSizeToUpload);
		mongoTemplate.upsert(new Query(Criteria.where("deviceUUID").is(deviceUUID)), update, DeviceBackupOverView.class);
	}

	@Override
	public void updateBackupBatchForRestore(int cloudId, String batchId, int restoredFiles, long restoredSize) {
		// Restores reuse the batch progress fields: restoredFiles and restoredSize are written as
		// uploadedFiles and uploadedSize, and no infected count is recorded.
		updateBackupBatch(cloudId, batchId, restoredFiles, restoredSize, 0);
	}

	@Override
	public void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog) {
		// deviceUUID and restartId are overwritten, while failedFiles are appended with $push
		// $each, so earlier failures stay and repeated entries are stored again. The upsert
		// creates the log under its id.
		Update update = new Update().set("deviceUUID", backupLog.getDeviceUUID()).set("restartId", backupLog.getRestartId());
		if (!CollectionUtils.isEmpty(backupLog.getFailedFiles())) {
			update.push("failedFiles").each(backupLog.getFailedFiles().toArray());
		}
		mongoTemplate.upsert(new Query(Criteria.where("_id").is(backupLog.getId())), update, BackupLog.class);
	}

	private Update batchProgressUpdate(BackupBatch batch, int uploadedFiles, long uploadedSize) {
		// The total after the slash comes from totalNoOfFiles, else from the total already in
		// uploadedFiles, else from noOfFiles. For example, an empty totalNoOfFiles with
		// uploadedFiles "12/30" keeps 30.
		String total = batch.getTotalNoOfFiles();
		if (StringUtils.isEmpty(total) && StringUtils.contains(batch.getUploadedFiles(), "/")) {
			total = StringUtils.substringAfter(batch.getUploadedFiles(), "/");
		}
		if (StringUtils.isEmpty(total)) {
			total = String.valueOf(batch.getNoOfFiles());
		}
		// uploadedSize is written as a string, the form updateBackBatchAndOverview parses back.
		// batchEndTimestamp moves forward on every progress write.
		return new Update().set("uploadedFiles", uploadedFiles + "/" + total).set("uploadedSize", String.valueOf(uploadedSize))
				.set("batchEndTimestamp", System.currentTimeMillis());
	}

	private int getUploadedCount(String uploadedFiles) {
		// Takes the trimmed text before "/". A null value becomes "", and anything unparsable
		// gives 0; for example, " 7 /20" gives 7.
		return NumberUtils.toInt(StringUtils.substringBefore(StringUtils.defaultString(uploadedFiles), "/").trim(), 0);
	}

	@Override
	public void saveAudit(int cloudId, AuditHistory auditHistory) {
		mongoTemplate.save(auditHistory);
	}

	@Override
	public void saveFailedFilesReason(int cloudId, FailedFileReason failedFileReason) {
		mongoTemplate.save(failedFileReason);
	}

	@Override
	public void addFileToTable(SearchIndex searchIndex, String cloudName) {
		// cloudName is filled in only when the entry has none, so a name already set is kept.
		if (StringUtils.isEmpty(searchIndex.getCloudName())) {
			searchIndex.setCloudName(cloudName);
		}
		mongoTemplate.save(searchIndex);
	}

	@Override
	public BackUpImage getBackupImageFile(int cloudId, String backupId, Device device) {
		if (StringUtils.isEmpty(backupId)) {
			return null;
		}
		// Looks in the device's collection, or in the default collection when there is no device.
		// A valid ObjectId is looked up by _id, and any other id is treated as an odItemId.
		String collection = backupCollection(device);
		if (ObjectId.isValid(backupId)) {
			return mongoTemplate.findById(new ObjectId(backupId), BackUpImage.class, collection);
		}
		Criteria criteria = Criteria.where("odItemId").is(backupId);
		if (device != null) {
			criteria.and("deviceUUID").is(device.getDeviceUUID());
		}
		// Several versions can share an odItemId, so the newest by lastServerModifiedTime wins,
		// limited to the device when one is given.
		Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		return mongoTemplate.findOne(query, BackUpImage.class, collection);
	}

	@Override
	public BackUpImage getSyncBackUpImageFile(int cloudId, String backupId, User user, MiniCloud miniCloud) {
		// An invalid id returns null without querying.
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(backupId), BackUpImage.class,
				SyncBackUpImageDAOImpl.collectionName(user, miniCloud));
	}

	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {
		// With no device, the image goes straight into the default collection; otherwise the DAO
		// chooses the device's collection.
		if (device == null) {
			mongoTemplate.save(backUpImage, BackUpImageDaoImpl.DEFAULT_COLLECTION);
			return;
		}
		backUpImageDao.saveImageToBackUp(cloudId, backUpImage, device);
	}

	@Override
	public void saveSyncBackUpImageToDB(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
		syncBackUpImageDAO.saveToBackUpImageDB(cloudId, backUpImage, user, miniCloud);
	}

	@Override
	public void updateGatewayInBackupImage(String backupId, String gatewayName) {
		if (!ObjectId.isValid(backupId)) {
			return;
		}
		Query query = new Query(Criteria.where("_id").is(new ObjectId(backupId)));
		Update update = new Update().set("gatewayName", gatewayName);
		// The image's collection is unknown here, so the default collection is tried first and
		// then each device destCollection in turn. The loop stops at the first collection where
		// the id matches, and if none matches, an error is logged.
		for (String collection : backupCollections()) {
			if (mongoTemplate.updateFirst(query, update, BackUpImage.class, collection).getMatchedCount() > 0) {
				return;
			}
		}
		logger.error("No backup image " + backupId + " to set gateway " + gatewayName);
	}

	@Override
	public List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String devicePath, String fileName, Device device) {
		// Selects the versions of one file on the device: same name and path, not a folder, not
		// marked deleted, newest first. device is dereferenced, so it must not be null.
		Criteria criteria = Criteria.where("deviceUUID").is(device.getDeviceUUID()).and("fileName").is(fileName)
				.and("devicePath").is(devicePath).and("folder").is(false).and("status")
				.ne(PCHelperConstant.REVISION_STATUS.DELETED.toString());
		Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		return mongoTemplate.find(query, BackUpImage.class, backupCollection(device));
	}

	@Override
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(int cloudId, String cloudName, String path,
			Device device, boolean isExternalStorage, String restoreDataBefore, boolean restoreDeletedFiles) {
		return backUpImageDao.getRestBackupFilesForGivenPathfromBackupImage(cloudId, cloudName, path, device,
				isExternalStorage, restoreDataBefore, restoreDeletedFiles);
	}

	/**
	 * Size (sum of BackUpImage.size) and count of the files under path that a restore of the device as it was at
	 * restoreDataBefore (0 = now) brings back: per file the newest version not after that time, skipping files
	 * whose newest version is a deletion unless deleted files are restored too (then their last real version).
	 */
	@Override
	public long[] getLatestRestorableSizeRecursive(int cloudId, String cloudName, Device device, String path,
			String restoreDataBefore, boolean restoreDeletedFiles) {
		Criteria criteria = Criteria.where("deviceUUID").is(device.getDeviceUUID()).and("folder").is(false);
		if (StringUtils.isNotEmpty(path)) {
			// With a path, the query matches the path itself and everything below it. The regex is
			// quoted and anchored at the start, so with "/" as the separator, "/a" includes "/a/b"
			// but not "/ab". An empty path covers the whole device.
			criteria.orOperator(Criteria.where("devicePath").is(path),
					Criteria.where("devicePath").regex("^" + Pattern.quote(path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR)));
		}
		// A missing or non-numeric restoreDataBefore counts as 0, which applies no time limit.
		long before = NumberUtils.toLong(restoreDataBefore, 0);
		if (before > 0) {
			criteria.and("lastServerModifiedTime").lte(before);
		}
		Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		// Only the fields the loop reads are fetched.
		query.fields().include("devicePath").include("fileName").include("ewsId").include("size").include("status")
				.include("present").include("lastServerModifiedTime");
		String deleted = PCHelperConstant.REVISION_STATUS.DELETED.toString();
		Set<String> doneFiles = new HashSet<>();
		long[] sizeAndCount = new long[2];
		// Versions are streamed through a cursor instead of being loaded all at once, and
		// try-with-resources closes the cursor even if the loop throws.
		try (CloseableIterator<BackUpImage> versions = mongoTemplate.stream(query, BackUpImage.class, backupCollection(device))) {
			while (versions.hasNext()) {
				BackUpImage version = versions.next();
				// A file is keyed by its path plus its ewsId when set, else its file name, so all
				// versions of one item share a key.
				String key = version.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ StringUtils.defaultIfEmpty(version.getEwsId(), version.getFileName());
				// Versions arrive newest first, so the first version counted for a key is the one
				// restored, and older ones are skipped.
				if (doneFiles.contains(key)) {
					continue;
				}
				// Example with versions newest first: deleted, 5 KB, 3 KB. Without
				// restoreDeletedFiles the key is closed and nothing is counted; with it, the key
				// stays open and the 5 KB version is counted once.
				if (!version.isPresent() || deleted.equalsIgnoreCase(version.getStatus())) {
					if (!restoreDeletedFiles) {
						doneFiles.add(key);
					}
					continue;
				}
				doneFiles.add(key);
				sizeAndCount[0] += version.getSize();
				sizeAndCount[1]++;
			}
		}
		// Index 0 holds the total size and index 1 the file count.
		return sizeAndCount;
	}

	@Override
	public BackupFile getBackupFileForId(int cloudId, String userName, Device device, String backupId) {
		BackUpImage image = getBackupImageFile(cloudId, backupId, device);
		if (image == null) {
			return null;
		}
		// After conversion, size and uploadedTimestamp are taken from the image.
		BackupFile backupFile = DownloadServiceImpl.toBackupFile(image, userName);
		backupFile.setSize(image.getSize());
		backupFile.setUploadedTimestamp(image.getLastServerModifiedTime());
		return backupFile;
	}

	@Override
	public void deleteBackupFile(int cloudId, String backupId, Device device) {
		if (!ObjectId.isValid(backupId)) {
			return;
		}
		// An invalid id is ignored; with no device, the DAO receives a null collection.
		fileDao.removeBackupFile(cloudId, backupId, device == null ? null : device.getDestCollection());
	}

	/**
	 * Drops a version whose staged chunks are gone: the version, its dedup record, and its share of the device's
	 * storage (BackUpImage.size, KB).
	 */
	@Override
	public void deleteBackupFiles(int cloudId, String cloudName, String userName, String backupId, String dedupBackupId,
			Device device) {
		BackUpImage image = getBackupImageFile(cloudId, backupId, device);
		if (image != null) {
			// The size is passed negated, so the device's storage goes down by exactly what this
			// version added. Images of size 0, or with no device, change no counter.
			mongoTemplate.remove(new Query(Criteria.where("_id").is(image.getId())), BackUpImage.class, backupCollection(device));
			if (image.getSize() > 0 && device != null) {
				backupOverViewDao.updateSizeDeviceBackupOverView(cloudId, device.getDeviceUUID(), -image.getSize(), null, null,
						null);
			}
		}
		// The dedup record is removed even when no image was found.
		if (StringUtils.isNotEmpty(dedupBackupId)) {
			externalStorageBackupFileDao.deleteBackupFile(cloudId, cloudName, userName, dedupBackupId);
		}
	}

	@Override
	public void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId) {
		fileDao.removeSyncFile(cloudId, syncRevisionId, consolidatedImageId);
	}

	@Override
	public void removeBackupFromTempDb(Cloud cloud, ObjectId backupId, boolean deleteLocalFiles) {
		FileInfo fileInfo = fileDao.getFileFromPG(cloud.getCloudName(), backupId.toString());
		if (fileInfo == null) {
			logger.debug("No queued file " + backupId);
			return;
		}
		// Staged chunks sit at the upload path, then deviceUUID, then batchId when the file has
		// one, then the chunk folder. Without local deletion, only the queue entry is removed.
		if (deleteLocalFiles && !CollectionUtils.isEmpty(fileInfo.getChunkFiles())) {
			String chunkFolder = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloud.getCloudName())
					+ fileInfo.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			if (StringUtils.isNotEmpty(fileInfo.getBatchId())) {
				chunkFolder += fileInfo.getBatchId() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			}
			chunkFolder += CHUNK_FOLDER + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			for (String chunkName : fileInfo.getChunkFiles()) {
				if (StringUtils.isEmpty(chunkName)) {
					continue;
				}
				// queued chunk names carry ".<backupId>" after the md5; the staged file does not
				String stagedName = StringUtils.countMatches(chunkName, ".") > 1 || chunkName.endsWith("." + backupId)
						? chunkName.substring(0, chunkName.lastIndexOf('.')) : chunkName;
				// Examples of the name rule above: "m.b" with backupId b gives "m", and "m.x.y"
				// gives "m.x". A single-dot name that does not end in the backup id, such as
				// "m.x", is used as it stands.
				File chunk = new File(chunkFolder + stagedName);
				// A chunk that is already gone is not an error. A failed delete is logged and the
				// loop continues, and the queue entry is removed either way.
				if (chunk.exists() && !chunk.delete()) {
					logger.error("Unable to delete staged chunk " + chunk.getAbsolutePath());
				}
			}
		}
		fileDao.deleteFile(fileInfo, cloud.getCloudName());
	}

	/**
	 * After every chunk of a version is in the storage target: the version gets the chunks' cloud locations and
	 * storagePlace CLOUD, and the device overview gains the bytes now in the cloud and loses the staged chunks.
	 */
	@Override
	public void saveChunksAndUpdateStorageForBackup(Cloud cloud, BackupFile backupFile, String cloudName, String userName,
			String gatewayName, boolean isFullBackup, Device device, long uploadedFileSize, long pgFileSize, FileInfo fileInfo,
			User user, MiniCloud miniCloud) {
		int cloudId = cloud.getCloudId();
		boolean isSync = fileInfo.isSync();
		// Sync files are looked up in the user's sync collection, and backup files in the device's
		// collection.
		BackUpImage image = isSync ? getSyncBackUpImageFile(cloudId, backupFile.getId(), user, miniCloud)
				: getBackupImageFile(cloudId, backupFile.getId(), device);
		if (image == null) {
			// A missing image aborts with an exception before any write, so no storage counter
			// changes.
			throw new IllegalStateException("No backup image " + backupFile.getId() + " to record uploaded chunks");
		}
		// Each chunk entry is copied by same-named properties into a new ChunkFile, so the image
		// stores its own chunk type rather than the BackupFile's elements.
		image.setChunkFiles(copyChunkFiles(backupFile.getChunkFiles(), ChunkFile::new));
		image.setStoragePlace(STORAGE_PLACE_CLOUD);
		image.setBusy(false);
		// An empty gatewayName leaves the image's current gateway in place.
		if (StringUtils.isNotEmpty(gatewayName)) {
			image.setGatewayName(gatewayName);
		}
		if (isSync) {
			saveSyncBackUpImageToDB(cloudId, image, user, miniCloud);
		} else {
			saveImageToBackUp(cloudId, image, device);
			// Only backup images move counters: uploadedFileSize goes in the second size slot and
			// the negated pgFileSize in the fourth. Sync images change no device overview.
			backupOverViewDao.updateSizeDeviceBackupOverView(cloudId, image.getDeviceUUID(), null, uploadedFileSize, null,
					-pgFileSize);
		}
		logger.debug(userName + " chunks recorded for " + backupFile.getId() + ", full backup " + isFullBackup);
	}

	/**
	 * The chunk a version references: of the chunk records for the md5, the newest created at or before the
	 * version's time, else the first created after it; records being deleted only when nothing else is there.
	 */
	@Override
	public ChunkDetail getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(String userName, String dedupVal, String md5,
			long lastServerModifiedTime, ChunkDetail chunkDetail, boolean ignoreCase) {
		List<ChunkDetail> candidates = externalStorageBackupFileDao.getChunkDetailListForMd5(1, md5, dedupVal, userName, true,
				ignoreCase);
		// When no chunk record matches, the caller's chunkDetail is returned unchanged, and it may
		// be null.
		if (CollectionUtils.isEmpty(candidates)) {
			return chunkDetail;
		}
		// Records whose delete has started are dropped, unless every record has, in which case all
		// of them are still considered.
		List<ChunkDetail> live = candidates.stream().filter(detail -> !detail.isDeleteProcessStarted())
				.collect(Collectors.toList());
		if (!live.isEmpty()) {
			candidates = live;
		}
		ChunkDetail before = null;
		ChunkDetail after = null;
		for (ChunkDetail candidate : candidates) {
			long created = candidate.getChunkCreatedTime();
			// A chunk created at exactly the version's time counts as before. Example: with a
			// version time of 100 and chunks created at 50, 90 and 120, the chunk at 90 is chosen;
			// with only 120 and 150, the chunk at 120 is chosen.
			if (created <= lastServerModifiedTime) {
				if (before == null || created > before.getChunkCreatedTime()) {
					before = candidate;
				}
			} else if (after == null || created < after.getChunkCreatedTime()) {
				after = candidate;
			}
		}
		return before != null ? before : after;
	}

	@Override
	public FileInfo getFileInfoFromMongo(int cloudId, String cloudName, String fileInfoId) {
		return fileDao.getFileFromPG(cloudName, fileInfoId);
	}

	@Override
	public void saveFileInfoInMongo(FileInfo fileInfo) {
		// The record is saved into FileDao's upload queue collection, replacing any stored record
		// with the same id.
		mongoTemplate.save(fileInfo, FileDaoImpl.UPLOAD_QUEUE);
	}

	// queued Microsoft 365 items: OneDrive/SharePoint items and mail items, in FileDao's two queues

	@Override
	public List<DriveFileInfo> getDriveFileInfoList() {
		// Returns drive-queue items first and then mail-queue items, each list in _id order; the
		// two lists are appended, not merged.
		return findQueuedItems(new Query(), FileDaoImpl.DRIVE_ITEM_QUEUE, FileDaoImpl.MAIL_ITEM_QUEUE);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId) {
		return findQueuedItems(batchQuery(batchId), FileDaoImpl.DRIVE_ITEM_QUEUE, FileDaoImpl.MAIL_ITEM_QUEUE);
	}

	@Override
	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId) {
		return findQueuedItems(batchQuery(batchId), FileDaoImpl.DRIVE_ITEM_QUEUE);
	}

	@Override
	public long getTotalFilesCountByBatchId(String batchId) {
		// The count covers both queues, so it matches the length of
		// getDriveFileInfoFromListForBatchId's list.
		return mongoTemplate.count(batchQuery(batchId), FileDaoImpl.DRIVE_ITEM_QUEUE)
				+ mongoTemplate.count(batchQuery(batchId), FileDaoImpl.MAIL_ITEM_QUEUE);
	}

	private Query batchQuery(String batchId) {
		return new Query(Criteria.where("batchId").is(batchId));
	}

	private List<DriveFileInfo> findQueuedItems(Query query, String... queues) {
		// Adds the sort to the caller's Query in place, then reuses that same Query for each
		// queue.
		query.with(Sort.by(Sort.Direction.ASC, "_id"));
		List<DriveFileInfo> items = new ArrayList<>();
		for (String queue : queues) {
			items.addAll(mongoTemplate.find(query, DriveFileInfo.class, queue));
		}
		return items;
	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(String policyName) {
		return mongoTemplate.find(odbBatchQuery(policyName), ODBBackupBatch.class);
	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(String policyName, int limit) {
		// The limit keeps the oldest batches first, because the query sorts by ascending _id.
		return mongoTemplate.find(odbBatchQuery(policyName).limit(limit), ODBBackupBatch.class);
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId id, String policyName) {
		mongoTemplate.remove(new Query(Criteria.where("_id").is(id)), ODBBackupBatch.class);
	}

	private Query odbBatchQuery(String policyName) {
		return new Query(Criteria.where("policyName").is(policyName)).with(Sort.by(Sort.Direction.ASC, "_id"));
	}

	@Override
	public List<MailBackupBatch> getMailBatchList(int cloudId, String policyName) {
		// No sort is applied, so the batches come back in the store's natural order.
		return mongoTemplate.find(new Query(Criteria.where("officePolicyName").is(policyName)), MailBackupBatch.class);
	}

	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(deviceUUID)), MailBackupBatch.class);
	}

	@Override
	public void saveMailBackupBatch(int cloudId, MailBackupBatch mailBackupBatch, EventHub eventHub) {
		// The mail batch is saved first and the event after it, when one is given; these are two
		// separate writes.
		mongoTemplate.save(mailBackupBatch);
		if (eventHub != null) {
			mongoTemplate.save(eventHub);
		}
	}

	/**
	 * The batch OfficeRestoreService runs is the restore event with that id.
	 */
	@Override
	public void deleteMailRestoreBatch(int cloudId, ObjectId batchId, String policyName) {
		// With a policy name, the event must also belong to that office policy; without one, the
		// id alone decides.
		mongoTemplate.remove(new Query(withPolicy(Criteria.where("_id").is(batchId), policyName)), RestoreEvents.class);
	}

	@Override
	public PstBatch getPstBatch(String batchId) {
		if (!ObjectId.isValid(batchId)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(batchId), PstBatch.class);
	}

	@Override
	public List<RestoreEvents> getRestoreEventsList(int cloudId, String policyName) {
		Query query = new Query(Criteria.where("officePolicyName").is(policyName)).with(Sort.by(Sort.Direction.ASC, "_id"));
		return mongoTemplate.find(query, RestoreEvents.class);
	}

	@Override
	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID) {
		// Keyed on the destination device, which is the key updateRestoreEvents uses to refuse a
		// second queued restore.
		return mongoTemplate.findOne(new Query(Criteria.where("destinationDeviceUUID").is(deviceUUID)), RestoreEvents.class);
	}

	/**
	 * Queues the restore for OfficeRestoreService. Answers null when queued, or the element back when the
	 * destination device already has a restore queued.
	 */
	@Override
	public RestoreEventsElement updateRestoreEvents(int cloudId, RestoreEventsElement restoreEventsElement, String userName,
			String deviceType) {
		RestoreEvents restoreEvents = new RestoreEvents();
		// Copies same-named properties from the element; the file element and the device flag
		// differ in shape, so they are mapped by hand below.
		BeanUtils.copyProperties(restoreEventsElement, restoreEvents);
		restoreEvents.setUserName(userName);
		if (StringUtils.isEmpty(restoreEvents.getDestinationDeviceUUID())) {
			// A request without a destination restores onto the device it acts on.
			restoreEvents.setDestinationDeviceUUID(restoreEvents.getActionOnDeviceUUID());
		}
		// The duplicate check runs after the destination is defaulted, so a request without a
		// destination is checked against the device it acts on.
		if (getRestoreEventByUUID(cloudId, restoreEvents.getDestinationDeviceUUID()) != null) {
			logger.error("A restore is already queued for " + restoreEvents.getDestinationDeviceUUID());
			return restoreEventsElement;
		}
		if (restoreEventsElement.getFileElement() != null) {
			RestoreEvents.RestoreFileInfo fileInfo = new RestoreEvents.RestoreFileInfo();
			fileInfo.setId(restoreEventsElement.getFileElement().getBackupId());
			fileInfo.setFolder(restoreEventsElement.getFileElement().isFolder());
			restoreEvents.setFileInfo(fileInfo);
			restoreEvents.setDevice(restoreEventsElement.getFileElement().isDevice());
		}
		if (StringUtils.isEmpty(restoreEvents.getOfficePolicyName())) {
			restoreEvents.setOfficePolicyName(getRestorePolicyName(cloudId, userName, deviceType));
		}
		// The event is saved before the hub rows. Those rows are upserts keyed by the acted-on
		// device and the action, so repeating a restore reuses the same rows.
		mongoTemplate.save(restoreEvents);
		saveRestoreEventHub(restoreEvents, PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
		if (restoreEventsElement.isSuspendBackup()) {
			saveRestoreEventHub(restoreEvents, STOP_BACKUP_WHILE_RESTORE);
		}
		return null;
	}

	@Override
	public void deleteRestoreEventForDeviceUUID(int cloudId, String deviceUUID, String policyName) {
		// Removes every restore event for the destination device, narrowed to one office policy
		// when a name is given.
		Criteria criteria = withPolicy(Criteria.where("destinationDeviceUUID").is(deviceUUID), policyName);
		mongoTemplate.remove(new Query(criteria), RestoreEvents.class);
	}

	@Override
	public void deleteEventHubForDeviceUUID(int cloudId, String deviceUUID, String actionStatus) {
		Query query = new Query(Criteria.where("actionToDeviceUUID").is(deviceUUID).and("actionStatus").is(actionStatus));
		mongoTemplate.remove(query, EventHub.class);
	}

	@Override
	public RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId, String deviceUUID, String actionBy) {
		return findRestoreProgress(deviceUUID, actionBy);
	}

	@Override
	public RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId, String deviceUUID, String userName) {
		return findRestoreProgress(deviceUUID, userName);
	}

	@Override
	public void saveRestoreProgressForDevice(int cloudId, RestoreProgressEvents restoreProgressEvents) {
		mongoTemplate.save(restoreProgressEvents);
	}

	@Override
	public void saveOrUpdateRestoreForEndPoint(int cloudId, RestoreProgressEvents restoreProgressEvents) {
		// Upserts only the totals, keyed by deviceUUID alone, so counters written by
		// updateRestoreProgress keep their values.
		Update update = new Update().set("totalsize", restoreProgressEvents.getTotalsize())
				.set("totalNoOfFilesForRestore", restoreProgressEvents.getTotalNoOfFilesForRestore())
				.set("totalNoOfRestoreFilesForFolder", restoreProgressEvents.getTotalNoOfRestoreFilesForFolder())
				.set("totalRestorableSize", restoreProgressEvents.getTotalRestorableSize());
		Query query = new Query(Criteria.where("deviceUUID").is(restoreProgressEvents.getDeviceUUID()));
		mongoTemplate.upsert(query, update, RestoreProgressEvents.class);
	}

	@Override
	public void updateRestoreProgress(int cloudId, int restoredFiles, int restoredSize, long currentFolderRestoredFiles,
			String currentRestorePath, String deviceUUID, String fileName, String actionBy) {
		// Counts passed as int are widened to long before storing. Every progress record of the
		// device is updated, or only the actionBy user's record when actionBy is given.
		Update update = new Update().set("restoredFiles", (long) restoredFiles).set("size", (long) restoredSize)
				.set("restoredFilesForFolder", currentFolderRestoredFiles).set("currentFolderPath", currentRestorePath)
				.set("subject", fileName);
		mongoTemplate.updateMulti(restoreProgressQuery(deviceUUID, actionBy), update, RestoreProgressEvents.class);
	}

	@Override
	public void updateRapidRestoreProgress(int cloudId, String deviceUUID, String actionBy, String currentRestorePath,
			long restoredFiles, String status) {
		Update update = new Update().set("rapidRestoreStatus", status).set("rapidRestoredFiles", restoredFiles)
				.set("rapidRestorePath", currentRestorePath);
		// When nothing matches, the upsert creates a record from the query's equality fields:
		// deviceUUID, plus userName set to actionBy when given.
		mongoTemplate.upsert(restoreProgressQuery(deviceUUID, actionBy), update, RestoreProgressEvents.class);
	}

	@Override
	public void removeRestoreProgress(int cloudId, String deviceUUID) {
		// Removes all progress records of the device, whatever their user.
		mongoTemplate.remove(new Query(Criteria.where("deviceUUID").is(deviceUUID)), RestoreProgressEvents.class);
	}

	@Override
	public RestoreHistory getRestoreHistoryById(int cloudId, ObjectId id) {
		return mongoTemplate.findById(id, RestoreHistory.class);
	}

	@Override
	public void saveRestoreHistory(int cloudId, RestoreHistory restoreHistory) {
		mongoTemplate.save(restoreHistory);
	}

	@Override
	public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId) {
		Query query = new Query(Criteria.where("restoreEventId").is(batchId)).with(Sort.by(Sort.Direction.ASC, "_id"));
		return mongoTemplate.find(query, OfficeRestoreFileInfo.class);
	}

	@Override
	public void saveOfficeRestoreFileInfo(int cloudId, OfficeRestoreFileInfo officeRestoreFileInfo) {
		mongoTemplate.save(officeRestoreFileInfo);
	}

	@Override
	public void removeOfficeRestoreDriveItem(int cloudId, String id) {
		// Ids that parse as an ObjectId are matched as an ObjectId and other ids as plain strings,
		// so both kinds of _id can be removed.
		Object key = ObjectId.isValid(id) ? new ObjectId(id) : id;
		mongoTemplate.remove(new Query(Criteria.where("_id").is(key)), OfficeRestoreFileInfo.class);
	}

	private String getRestorePolicyName(int cloudId, String userName, String deviceType) {
		// A BACKUP device gets the fixed policy without a user lookup. OUTLOOK and SHAREPOINT use
		// the user's matching policy names, and any other type uses getOneDrivePolicyName; all of
		// these give null when the user is unknown.
		if (Device.TYPE.BACKUP.name().equalsIgnoreCase(deviceType)) {
			return ENDPOINT_TO_ONEDRIVE_POLICY;
		}
		User user = getUserInfoByName(cloudId, userName);
		if (user == null) {
			return null;
		}
		if (Device.TYPE.OUTLOOK.name().equalsIgnoreCase(deviceType)) {
			return user.getExchangePolicyName();
		}
		if (Device.TYPE.SHAREPOINT.name().equalsIgnoreCase(deviceType)) {
			return user.getSpPolicyName();
		}
		return user.getOneDrivePolicyName();
	}

	private void saveRestoreEventHub(RestoreEvents restoreEvents, String action) {
		Query query = new Query(Criteria.where("actionToDeviceUUID").is(restoreEvents.getActionOnDeviceUUID()).and("action")
				.is(action));
		// actionStatus is set to the action text, which is the field deleteEventHubForDeviceUUID
		// matches on; odStatus starts at RESTORE_STARTED.
		Update update = new Update().set("actionStatus", action).set("actionBy", restoreEvents.getActionBy())
				.set("actionToUserName", restoreEvents.getUserName())
				.set("odStatus", EventHub.ODSTATUS.RESTORE_STARTED.toString());
		mongoTemplate.upsert(query, update, EventHub.class);
	}

	private RestoreProgressEvents findRestoreProgress(String deviceUUID, String userName) {
		RestoreProgressEvents progress = mongoTemplate.findOne(restoreProgressQuery(deviceUUID, userName),
				RestoreProgressEvents.class);
		// Tries the user's own record first and then any record for the device; an empty userName
		// makes a single query with no user filter.
		if (progress == null && StringUtils.isNotEmpty(userName)) {
			progress = mongoTemplate.findOne(restoreProgressQuery(deviceUUID, null), RestoreProgressEvents.class);
		}
		return progress;
	}

	private Query restoreProgressQuery(String deviceUUID, String userName) {
		Criteria criteria = Criteria.where("deviceUUID").is(deviceUUID);
		// An empty userName leaves out the user filter, which matches any record for the device.
		if (StringUtils.isNotEmpty(userName)) {
			criteria.and("userName").is(userName);
		}
		return new Query(criteria);
	}

	private Query userQuery(String userName) {
		// Matches the name exactly and case sensitively.
		return new Query(Criteria.where("userName").is(userName));
	}

	private Criteria withPolicy(Criteria criteria, String policyName) {
		// Adds the filter to the passed criteria in place and returns that same object; an empty
		// policy name adds nothing.
		if (StringUtils.isNotEmpty(policyName)) {
			criteria.and("officePolicyName").is(policyName);
		}
		return criteria;
	}

	private static Pattern exactIgnoreCase(String value) {
		// Quoting makes regex characters in the value match literally, anchoring requires a
		// whole-string match, and a null value is treated as empty.
		return Pattern.compile("^" + Pattern.quote(StringUtils.defaultString(value)) + "$", Pattern.CASE_INSENSITIVE);
	}

	private List<String> getDeviceUUIDs(List<String> userNames) {
		// Returns early so no query is run with an empty $in list.
		if (userNames.isEmpty()) {
			return new ArrayList<>();
		}
		Query query = new Query(Criteria.where("userName").in(userNames));
		query.fields().include("deviceUUID");
		return mongoTemplate.find(query, Device.class).stream().map(Device::getDeviceUUID).collect(Collectors.toList());
	}

	private List<DeviceBackupOverView> getOverviews(List<String> deviceUUIDs) {
		if (deviceUUIDs.isEmpty()) {
			return new ArrayList<>();
		}
		return mongoTemplate.find(new Query(Criteria.where("deviceUUID").in(deviceUUIDs)), DeviceBackupOverView.class);
	}

	private String backupCollection(Device device) {
		// A null device maps to the default collection, the same rule saveImageToBackUp applies
		// when it has no device.
		return device == null ? BackUpImageDaoImpl.DEFAULT_COLLECTION : BackUpImageDaoImpl.collectionName(device);
	}

	private Set<String> backupCollections() {
		// The LinkedHashSet keeps the default collection first and drops duplicate and empty
		// collection names.
		Set<String> collections = new LinkedHashSet<>();
		collections.add(BackUpImageDaoImpl.DEFAULT_COLLECTION);
		for (String collection : mongoTemplate.findDistinct(new Query(), "destCollection", Device.class, String.class)) {
			if (StringUtils.isNotEmpty(collection)) {
				collections.add(collection);
			}
		}
		return collections;
	}

	private static <T> List<T> copyChunkFiles(List<?> chunkFiles, Supplier<T> factory) {
		// A null list gives an empty list. Each element is copied by same-named properties into a
		// fresh object from the factory, so later changes to the source do not reach the copies.
		List<T> copies = new ArrayList<>();
		if (chunkFiles != null) {
			for (Object chunkFile : chunkFiles) {
				T copy = factory.get();
				BeanUtils.copyProperties(chunkFile, copy);
				copies.add(copy);
			}
		}
		return copies;
	}
}
