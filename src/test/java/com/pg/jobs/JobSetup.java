package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.zallavia.pcbd.dao.impl.SyncBackUpImageDAOImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;

/**
 * The records the job tests create for a backup agent (policy, user, device, batch, storage used), the cloud's storage
 * credential swapped for one test, and the waits for the upload engine and for the servers the tests start.
 */
public final class JobSetup {

	/**
	 * The one cloud record the jobs read. Every write here uses updateFirst, so only the first
	 * record with cloudId 1 changes.
	 */
	private static final Query CLOUD = Query.query(Criteria.where("cloudId").is(1));

	private JobSetup() {
	}

	/**
	 * storageAllowedInMb is stored as given. The chunk sizes and the version count are the same
	 * for every test policy.
	 */
	public static void savePolicy(MongoTemplate mongoTemplate, String name, long storageAllowedInMb) {
		BackupPolicy policy = new BackupPolicy();
		policy.setPolicyName(name);
		policy.setDedup("USER");
		policy.setFileChunkableSize(4);
		policy.setPftSize(4);
		policy.setMaxVersions(10);
		policy.setPolicyStorageSizeAllowed(storageAllowedInMb);
		mongoTemplate.save(policy);
	}

	public static void saveUserAndDevice(MongoTemplate mongoTemplate, String userName, String deviceUUID,
			String policyName, boolean suspended) {
		User user = new User();
		user.setUserName(userName);
		user.setEmailId(userName + "@example.com");
		user.setPolicyName(policyName);
		user.setSuspended(suspended);
		user.setBackupTargetAssigned(true);
		mongoTemplate.save(user);
		Device device = new Device();
		device.setDeviceUUID(deviceUUID);
		device.setDeviceName(deviceUUID + "-laptop");
		device.setDeviceType("LAPTOP");
		device.setOsType("Linux");
		device.setUserName(userName);
		mongoTemplate.save(device);
	}

	/** The device's backups already use storageUtilized (KB). */
	public static void saveStorageUtilized(MongoTemplate mongoTemplate, String deviceUUID, long storageUtilized) {
		DeviceBackupOverView overview = new DeviceBackupOverView();
		overview.setDeviceUUID(deviceUUID);
		overview.setStorageUtilized(storageUtilized);
		mongoTemplate.save(overview);
	}

	/** A started backup batch; answers its id. */
	public static String saveBatch(MongoTemplate mongoTemplate, String userName, String deviceUUID) {
		BackupBatch batch = new BackupBatch();
		// The id is set before saving so that the returned hex string is the saved record's id.
		batch.setId(new ObjectId());
		batch.setUserName(userName);
		batch.setDeviceUUID(deviceUUID);
		batch.setStatus("STARTED");
		batch.setJobType("BACKUP");
		mongoTemplate.save(batch);
		return batch.getId().toHexString();
	}

	/** Sets the cloud's storage credentials to target alone; answers the ones it had, for putBackStorageTargets. */
	public static Object useOnlyStorageTarget(MongoTemplate mongoTemplate, Document target) {
		// Throws NullPointerException when there is no cloud record. A missing cloudCredentials
		// field comes back as null, and putBackStorageTargets then stores an explicit null.
		Object credentials = mongoTemplate.findOne(CLOUD, Document.class, "cloud").get("cloudCredentials");
		// A one-element list, so the upload engine has only this target to choose.
		mongoTemplate.updateFirst(CLOUD, Update.update("cloudCredentials", Collections.singletonList(target)), "cloud");
		return credentials;
	}

	public static void putBackStorageTargets(MongoTemplate mongoTemplate, Object credentials) {
		mongoTemplate.updateFirst(CLOUD, Update.update("cloudCredentials", credentials), "cloud");
	}

	/** The device's version of the file, once the upload engine moved it to the storage target. */
	public static BackUpImage storedVersion(MongoTemplate mongoTemplate, String deviceUUID, String fileName) {
		// Expects one version of fileName on the device; with several, any one of them may be
		// returned.
		BackUpImage image = mongoTemplate.findOne(Query.query(Criteria.where("deviceUUID").is(deviceUUID)
				.and("fileName").is(fileName)), BackUpImage.class, "backUpImage");
		assertNotNull(image, fileName + " has no version");
		// The record read above predates the upload, so it is read again after the wait to get its
		// storagePlace and flags.
		awaitInCloud(mongoTemplate, image.getId().toHexString());
		return mongoTemplate.findById(image.getId(), BackUpImage.class, "backUpImage");
	}

	/** Waits until the upload engine moved the versions to the storage target and took them off its queue. */
	public static void awaitInCloud(MongoTemplate mongoTemplate, String... ids) {
		// Every id is checked on each poll. An empty ids passes at once, and an id that is not 24
		// hex digits throws.
		await(() -> Arrays.stream(ids).allMatch(id -> {
			BackUpImage image = mongoTemplate.findById(new ObjectId(id), BackUpImage.class, "backUpImage");
			return image != null && "CLOUD".equals(image.getStoragePlace()) && !image.isBusy()
					&& mongoTemplate.findById(id, Document.class, "fileInfo") == null;
		}), "versions " + Arrays.toString(ids) + " moved to the storage target");
	}

	/** The latest sync revision of the file, once the upload engine moved it to the storage target. */
	public static Document awaitSyncStored(MongoTemplate mongoTemplate, String userName, String path, String fileName) {
		// Newest first by lastServerModifiedTime, so findOne takes the latest revision.
		Query latest = new Query(Criteria.where("userName").is(userName).and("devicePath").is(path).and("fileName")
				.is(fileName)).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		Document image = mongoTemplate.findOne(latest, Document.class, SyncBackUpImageDAOImpl.DEFAULT_COLLECTION);
		assertNotNull(image, fileName + " has no revision");
		Object id = image.get("_id");
		// If the revision is removed while waiting, findById gives null and the lambda throws,
		// which fails the test at once.
		await(() -> "CLOUD".equals(mongoTemplate.findById(id, Document.class, SyncBackUpImageDAOImpl.DEFAULT_COLLECTION)
				.get("storagePlace")), fileName + " reached the storage target");
		return mongoTemplate.findById(id, Document.class, SyncBackUpImageDAOImpl.DEFAULT_COLLECTION);
	}

	/** Waits until the process the test started listens on the port of 127.0.0.1. */
	public static void awaitListening(Process process, int port, String program, File log) {
		await(() -> {
			try (Socket socket = new Socket()) {
				// A 200 ms connect timeout keeps each poll short; a refused connection also lands
				// in the catch.
				socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
				return true;
			} catch (IOException e) {
				// Fails with the log's path as soon as the process has exited, rather than after
				// the full wait.
				assertTrue(process.isAlive(), program + " stopped: " + log);
				return false;
			}
		}, program + " listening on " + port);
	}

	/**
	 * Polls every 50 ms for up to 60 s. The condition runs at least once, and the deadline is
	 * checked only after a false result, so a slow condition can overrun it. Exceptions from the
	 * condition propagate at once.
	 */
	public static void await(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before failing, so the runner still sees the
				// interrupt.
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Unchecked, so callers can use it inside lambdas.
	 */
	public static byte[] readFile(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
