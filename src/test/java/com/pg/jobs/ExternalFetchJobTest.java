package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import com.pg.ApplicationTestBase;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.User;

import standin.PortalStandIn;

/**
 * External-storage fetch: a file the agent backed up is rebuilt from the storage target with the token and salt key
 * the paracloud portal (its stand-in) hands out; an over-quota upload tells the portal by mail.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExternalFetchJobTest extends ApplicationTestBase {

	private static final String USER = "h19-fetch";
	private static final String DEVICE = "h19-fetch-device";
	private static final String FULL_USER = "h19-fetch-full";
	private static final String PATH = "/home/h19/docs";
	private static final String PORTAL_URL = "PropertyFileValueForParacloudUrl";
	private static final byte[] CONTENT = "A file fetched for an external storage.\n".getBytes(StandardCharsets.UTF_8);

	@Autowired
	private UtilService utilService;

	private PortalStandIn portal;
	private String previousPortalUrl;

	@BeforeAll
	void startPortalAndCreateData() throws Exception {
		Document localStorage = new Document("cloudName", "localStorage").append("endPointUrl",
				new File(BASE, "local-storage").getAbsolutePath());
		mongoTemplate.updateFirst(Query.query(Criteria.where("cloudId").is(1).and("cloudCredentials.cloudName").ne("localStorage")),
				new Update().push("cloudCredentials", localStorage), "cloud");
		if (mongoTemplate.count(new Query(), EncryptionKey.class) == 0) {
			EncryptionKey key = new EncryptionKey();
			key.setSaltKey("salt-key-of-the-test-cloud");
			mongoTemplate.save(key);
		}
		Properties seed = new Properties();
		seed.setProperty("saltKey", utilService.getEncryptionKey(1, "backup"));
		seed.setProperty("pcitoken.accessToken", "h19-access-token");
		portal = new PortalStandIn(0, seed);
		previousPortalUrl = System.setProperty(PORTAL_URL, "http://127.0.0.1:" + portal.port());
		saveUser(USER, DEVICE, "h19-fetch-policy", 0);
		saveUser(FULL_USER, "h19-fetch-device-full", "h19-fetch-small-quota", 1);
		DeviceBackupOverView overview = new DeviceBackupOverView();
		overview.setDeviceUUID("h19-fetch-device-full");
		overview.setStorageUtilized(2048);
		mongoTemplate.save(overview);
	}

	@AfterAll
	void stopPortal() throws Exception {
		if (previousPortalUrl == null) {
			System.clearProperty(PORTAL_URL);
		} else {
			System.setProperty(PORTAL_URL, previousPortalUrl);
		}
		portal.stop();
	}

	@Test
	void backedUpFileIsFetchedWithThePortalsTokenAndSaltKey() throws Exception {
		assertEquals(200, upload(USER, DEVICE).getStatusCodeValue());
		BackUpImage image = mongoTemplate.findOne(Query.query(Criteria.where("deviceUUID").is(DEVICE).and("fileName").is("fetched.txt")), BackUpImage.class,
				"backUpImage");
		long end = System.currentTimeMillis() + 60000;
		while (!"CLOUD".equals(image.getStoragePlace())
				|| mongoTemplate.findById(image.getId().toHexString(), Document.class, "fileInfo") != null) {
			assertTrue(System.currentTimeMillis() < end, "the upload engine did not store " + image.getId());
			Thread.sleep(100);
			image = mongoTemplate.findById(image.getId(), BackUpImage.class, "backUpImage");
		}

		HttpHeaders headers = new HttpHeaders();
		headers.set("file-name", "fetched.txt");
		headers.set("file-path", PATH);
		headers.set("deviceUUID", DEVICE);
		headers.set("cloudName", "pg");
		headers.set("userName", USER);
		headers.set("backupId", image.getId().toHexString());
		ResponseEntity<String> fetch = rest.exchange("/download/externalFile/", HttpMethod.GET, new HttpEntity<>(headers),
				String.class);
		assertEquals(200, fetch.getStatusCodeValue());
		assertEquals(DigestUtils.md5Hex(CONTENT), fetch.getHeaders().getFirst("fileMD5"));
		assertEquals(String.valueOf(CONTENT.length), fetch.getHeaders().getFirst("file-size"));
		assertTrue(received("pcitoken", call -> USER.equals(call.headers.get("username"))));
		assertTrue(received("load/encryptionKey/", call -> "pg".equals(call.cloudName)));
	}

	@Test
	void overQuotaUploadIsRefusedAndMailedToThePortal() throws Exception {
		assertEquals(449, upload(FULL_USER, "h19-fetch-device-full").getStatusCodeValue());
		assertTrue(received("mail", call -> "backup-limit-reached".equals(call.fields.get("action"))
				&& FULL_USER.equals(call.fields.get("actionOn"))));
	}

	private boolean received(String call, Predicate<PortalStandIn.Call> matches) {
		List<PortalStandIn.Call> calls = portal.received();
		return calls.stream().anyMatch(received -> received.call.equals(call) && matches.test(received));
	}

	private void saveUser(String userName, String deviceUUID, String policyName, long storageAllowedInMb) {
		BackupPolicy policy = new BackupPolicy();
		policy.setPolicyName(policyName);
		policy.setDedup("USER");
		policy.setFileChunkableSize(4);
		policy.setPftSize(4);
		policy.setPolicyStorageSizeAllowed(storageAllowedInMb);
		mongoTemplate.save(policy);
		User user = new User();
		user.setUserName(userName);
		user.setEmailId(userName + "@example.com");
		user.setPolicyName(policyName);
		user.setBackupTargetAssigned(true);
		mongoTemplate.save(user);
		Device device = new Device();
		device.setDeviceUUID(deviceUUID);
		device.setDeviceName(deviceUUID);
		device.setOsType("Linux");
		device.setUserName(userName);
		mongoTemplate.save(device);
	}

	// one file in the agent's multipart form: a header block, then the Base64 content
	private ResponseEntity<byte[]> upload(String userName, String deviceUUID) throws Exception {
		BackupBatch batch = new BackupBatch();
		batch.setId(new ObjectId());
		batch.setUserName(userName);
		batch.setDeviceUUID(deviceUUID);
		batch.setStatus("STARTED");
		batch.setJobType("BACKUP");
		mongoTemplate.save(batch);
		String[] partHeaders = { "deviceUUID", deviceUUID, "backupBatchId", batch.getId().toHexString(), "userName",
				userName, "cloudName", "pg", "gatewayName", "pg1", "restartId", "0", "osType", "Linux", "file-name",
				"fetched.txt", "file-path", PATH, "file-size", String.valueOf(CONTENT.length), "fileMD5",
				DigestUtils.md5Hex(CONTENT), "modified", "1700000000000", "is-exists", "true", "is-folder", "false",
				"isCompressed", "false" };
		StringBuilder head = new StringBuilder("\r\n----PARABLUEOF\r\n");
		for (int i = 0; i < partHeaders.length; i += 2) {
			head.append(partHeaders[i]).append(": ").append(partHeaders[i + 1]).append("\r\n");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		body.write(Base64.getEncoder().encode(CONTENT));
		body.write("\r\n----PARABLUEOF--\r\n".getBytes(StandardCharsets.UTF_8));
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
		return rest.exchange("/upload/files/all", HttpMethod.POST, new HttpEntity<>(body.toByteArray(), headers),
				byte[].class);
	}
}
