/*
 * Keeps per-device retry settings in MongoDB and turns them into Failsafe retry policies. It also
 * keeps the lookup records that tie a user to the OneDrive logins and drives holding their files,
 * and maps a top-level OneDrive folder name back to its owner. A policy read falls back from the
 * device's record to the shared default record, and then to built-in values. Saving reuses the id
 * of the device's stored record, so a second save replaces that record instead of adding one.
 * Folder owners are found by recomputing a hash-derived name for every device and user and
 * comparing it.
 */
package com.pg.service.impl;

import com.pg.helper.utils.MD5Generator;
import com.pg.service.RetryService;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.zallavia.pcbd.domain.User;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;

import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class RetryServiceImpl implements RetryService {

	private static final Logger logger = LogManager.getLogger(RetryServiceImpl.class);

	/** The policy that applies to every device without one of its own. */
	private static final String DEFAULT_DEVICE_ID = "";

	/**
	 * Built-in policy used when no record is stored for the device or the default: 3 retries, the
	 * first wait 1 s and each later one doubled up to 30 s. Through valueOf this gives waits of 1
	 * s, 2 s and 4 s.
	 */
	private static final int DEFAULT_MAX_RETRIES = 3;
	private static final long DEFAULT_DELAY_MILLIS = 1000L;
	private static final long DEFAULT_MAX_DELAY_MILLIS = 30 * 1000L;
	private static final double DEFAULT_DELAY_FACTOR = 2;

	/**
	 * Document field names that the queries below match on.
	 */
	private static final String UNIQUE_DEVICE_ID = "uniqueDeviceId";
	private static final String USER_NAME = "userName";
	private static final String ODB_LOGIN_ID = "odbLoginId";

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * The policy stored for the device, else the default one (uniqueDeviceId ""), else the built-in default.
	 */
	@Override
	public RetryPolicyTable getRetryPolicyTable(int customerId, String uniqueDeviceId) {
		// A null device id reads the default policy directly.
		String deviceId = uniqueDeviceId == null ? DEFAULT_DEVICE_ID : uniqueDeviceId;
		RetryPolicyTable retryPolicyTable = findRetryPolicy(deviceId);
		// The second lookup runs only when the first was for a specific device; for the default id
		// it would repeat the same query.
		if (retryPolicyTable == null && !DEFAULT_DEVICE_ID.equals(deviceId)) {
			retryPolicyTable = findRetryPolicy(DEFAULT_DEVICE_ID);
		}
		// With nothing stored, a fresh built-in table is returned without being saved, so the
		// collection stays as it was.
		if (retryPolicyTable == null) {
			retryPolicyTable = defaultRetryPolicyTable();
		}
		return retryPolicyTable;
	}

	/**
	 * Changes the passed table in place. A null device id makes it the default policy, and a table
	 * without an id takes the id of the record already stored for its device, so
	 * mongoTemplate.save replaces that record instead of inserting a second one for the same
	 * device.
	 */
	@Override
	public void saveRetryPolicy(int customerId, RetryPolicyTable retryPolicyTable) {
		if (retryPolicyTable.getUniqueDeviceId() == null) {
			retryPolicyTable.setUniqueDeviceId(DEFAULT_DEVICE_ID);
		}
		if (retryPolicyTable.getId() == null) {
			RetryPolicyTable existing = findRetryPolicy(retryPolicyTable.getUniqueDeviceId());
			if (existing != null) {
				retryPolicyTable.setId(existing.getId());
			}
		}
		mongoTemplate.save(retryPolicyTable);
	}

	/**
	 * A new policy on every call: callers add their own result handlers and listeners to it.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public RetryPolicy valueOf(RetryPolicyTable retryPolicyTable) {
		// A null table gives the built-in values.
		RetryPolicyTable table = retryPolicyTable == null ? defaultRetryPolicyTable() : retryPolicyTable;
		RetryPolicy<Object> retryPolicy = new RetryPolicy<Object>().withMaxRetries(table.getMaxRetries());
		long delay = table.getDelayMillis();
		// A delay of zero or less sets no delay, so the retries follow one another at once.
		if (delay > 0) {
			// Backoff needs a ceiling above the first delay and a factor above 1; anything else
			// gets a fixed delay. Example: delay 500 and max 500 give fixed 500 ms waits, while
			// delay 500, max 4000 and factor 2 give 500, 1000, 2000, 4000, 4000 ms.
			if (table.getMaxDelayMillis() > delay && table.getDelayFactor() > 1) {
				retryPolicy.withBackoff(delay, table.getMaxDelayMillis(), ChronoUnit.MILLIS, table.getDelayFactor());
			} else {
				retryPolicy.withDelay(Duration.ofMillis(delay));
			}
		}
		return retryPolicy;
	}

	/**
	 * The OneDrive accounts the user's files have been stored in.
	 */
	@Override
	public List<OdbIdLookup> getOdbIdsForLookup(int customerId, String customerUniqueName) {
		// Every lookup record whose userName equals the given name, or an empty list.
		return mongoTemplate.find(new Query(Criteria.where(USER_NAME).is(customerUniqueName)), OdbIdLookup.class);
	}

	/**
	 * The owner of a top-level OneDrive folder: the folder is named after the device (backups) or the user
	 * (sync), as getUniqueODUserFolder computes it in the OneDrive upload code.
	 */
	@Override
	public String getuserNameFromOdbFolderName(int customerId, String odbFolderName) {
		// A null or empty name matches nothing and returns null without querying.
		if (StringUtils.isEmpty(odbFolderName)) {
			return null;
		}
		// Only the two needed fields are loaded, but every device is scanned and its folder name
		// recomputed, so the cost grows with the number of devices.
		Query deviceQuery = new Query();
		deviceQuery.fields().include("deviceUUID").include(USER_NAME);
		for (Device device : mongoTemplate.find(deviceQuery, Device.class)) {
			if (odbFolderName.equals(uniqueOdbFolderName(device.getDeviceUUID()))) {
				return device.getUserName();
			}
		}
		// Devices are checked before users, so a name that matches both resolves to the device's
		// user.
		Query userQuery = new Query();
		userQuery.fields().include(USER_NAME);
		for (User user : mongoTemplate.find(userQuery, User.class)) {
			if (odbFolderName.equals(uniqueOdbFolderName(user.getUserName()))) {
				return user.getUserName();
			}
		}
		logger.debug("no device or user for OneDrive folder " + odbFolderName);
		return null;
	}

	/**
	 * One record per user and OneDrive login: saving again updates its email id and drive id.
	 */
	@Override
	public void saveOdbIdsForLookup(int customerId, OdbIdLookup odbIdsForLookup) {
		// Matches on user and OneDrive login together. The upsert sets emailId and odbDriveId on
		// the first match, or inserts a document holding the two query fields and the two set
		// fields when nothing matches.
		Query query = new Query(Criteria.where(USER_NAME).is(odbIdsForLookup.getUserName()).and(ODB_LOGIN_ID)
				.is(odbIdsForLookup.getOdbLoginId()));
		Update update = new Update().set("emailId", odbIdsForLookup.getEmailId()).set("odbDriveId",
				odbIdsForLookup.getOdbDriveId());
		mongoTemplate.upsert(query, update, OdbIdLookup.class);
	}

	/**
	 * The first record stored for the device id, or null.
	 */
	private RetryPolicyTable findRetryPolicy(String uniqueDeviceId) {
		return mongoTemplate.findOne(new Query(Criteria.where(UNIQUE_DEVICE_ID).is(uniqueDeviceId)),
				RetryPolicyTable.class);
	}

	/**
	 * A new object on each call, so callers can change it without affecting later defaults.
	 */
	private static RetryPolicyTable defaultRetryPolicyTable() {
		RetryPolicyTable retryPolicyTable = new RetryPolicyTable();
		retryPolicyTable.setUniqueDeviceId(DEFAULT_DEVICE_ID);
		retryPolicyTable.setMaxRetries(DEFAULT_MAX_RETRIES);
		retryPolicyTable.setDelayMillis(DEFAULT_DELAY_MILLIS);
		retryPolicyTable.setMaxDelayMillis(DEFAULT_MAX_DELAY_MILLIS);
		retryPolicyTable.setDelayFactor(DEFAULT_DELAY_FACTOR);
		return retryPolicyTable;
	}

	/**
	 * Takes the string MD5Generator returns, reads its first eight bytes as a big-endian signed
	 * long, and writes that in base 36, so the name can start with a minus sign. Any change here
	 * stops it matching folders that are already named. Fewer than eight bytes would make getLong
	 * throw BufferUnderflowException.
	 */
	private static String uniqueOdbFolderName(String uniqueId) {
		if (StringUtils.isEmpty(uniqueId)) {
			return "";
		}
		String md5Val = MD5Generator.generateMD5OfString(uniqueId);
		return Long.toString(ByteBuffer.wrap(md5Val.getBytes()).getLong(), 36);
	}
}
