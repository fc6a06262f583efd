/*
 * Checks that the agent upload skips ransomware detection when the detection licence detail is
 * absent, even though the user's policy enables it. Before any test runs, ent and a model script
 * are put where the detection branch expects them; if ent is missing, the whole class is skipped.
 * The test saves a policy, user, Windows device and batch, then uploads 20000 random bytes as
 * locked.docx. The result is checked in three places: the model's input file never appears, the
 * stored version's fileInfected flag is false, and the batch has no numberOfFilesInfected.
 */
package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.pg.ApplicationTestBase;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

/**
 * The ransomware-detection branch of the agent upload. It runs only with the "RW License
 * Allowed" licence detail, which no test adds: with ent and the model stand-in in place and a policy that asks
 * for detection, an encrypted-looking file is backed up without being examined.
 */
class RansomwareDetectionJobTest extends ApplicationTestBase {

	private static final String USER = "h21-rw-user";
	private static final String DEVICE = "h21-rw-device";
	/**
	 * The detection branch would write its model input here, so the file's absence after the
	 * upload shows the model never ran.
	 */
	private static final File MODEL_INPUT = new File("/zallavia/RWdetection/source_oct/inputFile.txt");

	@BeforeAll
	static void programsInPlace() throws Exception {
		// An assumption failing in a static @BeforeAll aborts every test of the class as skipped
		// rather than failed.
		assumeTrue(new File("/usr/bin/ent").canExecute(), "Debian's ent is not installed (.ci/run installs it)");
		File ent = new File(BASE, "RWdetection/source_oct/ent");
		ent.getParentFile().mkdirs();
		// REPLACE_EXISTING lets repeated runs overwrite the copy left by an earlier run.
		Files.copy(Paths.get("/usr/bin/ent"), ent.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Sets the executable bit explicitly, whatever permissions the copy kept.
		ent.setExecutable(true);
		MODEL_INPUT.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/rw/run_model.py"), new File(MODEL_INPUT.getParentFile(), "run_model.py").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	void detectionIsSkippedWithoutTheRwLicence() throws Exception {
		useLocalStorage(mongoTemplate);
		BackupPolicy policy = new BackupPolicy();
		policy.setPolicyName("h21-rw-policy");
		// Detection is switched on in the policy, so the missing licence detail is the only thing
		// keeping the file from being examined.
		policy.setRwDetectionEnabled(true);
		mongoTemplate.save(policy);
		User user = new User();
		user.setUserName(USER);
		user.setPolicyName("h21-rw-policy");
		mongoTemplate.save(user);
		Device device = new Device();
		device.setDeviceUUID(DEVICE);
		device.setDeviceName("h21-rw-pc");
		device.setUserName(USER);
		device.setOsType("windows");
		device.setDestCollection("h21RwImages");
		mongoTemplate.save(device);
		BackupBatch batch = new BackupBatch();
		batch.setUserName(USER);
		batch.setDeviceUUID(DEVICE);
		mongoTemplate.save(batch);
		Files.deleteIfExists(MODEL_INPUT.toPath());

		byte[] data = new byte[20000];
		// The fixed seed gives the same 20000 bytes on every run; uniformly random bytes have the
		// high entropy of encrypted content.
		new Random(9).nextBytes(data);
		assertEquals(200, upload(batch.getId().toHexString(), "locked.docx", data));

		assertFalse(MODEL_INPUT.exists());
		Document version = mongoTemplate.findOne(new Query(Criteria.where("fileName").is("locked.docx")), Document.class,
				"h21RwImages");
		assertNotNull(version);
		// Comparing with Boolean.FALSE requires the field to be present and false; a missing field
		// (null) would fail.
		assertEquals(Boolean.FALSE, version.get("fileInfected"));
		Document stored = mongoTemplate.findOne(new Query(Criteria.where("_id").is(batch.getId())), Document.class,
				mongoTemplate.getCollectionName(BackupBatch.class));
		assertNotNull(stored);
		// The batch never gains an infected-file count when no file was examined.
		assertNull(stored.get("numberOfFilesInfected"));
	}

	/**
	 * Sends one file as a single part of the agent batch upload and returns the HTTP status.
	 * Headers carry the data's length and MD5, a fixed modification time in epoch milliseconds,
	 * and a C:/h21 file path.
	 */
	private int upload(String batchId, String name, byte[] data) {
		Map<String, String> headers = AgentRequests.pairs("deviceUUID", DEVICE, "backupBatchId", batchId, "userName",
				USER, "cloudName", "pg", "file-name", name, "file-path", "C:/h21/" + name, "file-size",
				String.valueOf(data.length), "fileMD5", DigestUtils.md5Hex(data), "modified", "1700000000000",
				"restartId", "1", "isNormalFile", "true", "isCompressed", "false", "osType", "windows");
		return AgentRequests.post(rest, "/upload/files/all", AgentRequests.body(AgentRequests.part(headers, data)))
				.getStatusCodeValue();
	}
}
