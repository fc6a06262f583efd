package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.MultipartStream;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import com.pg.ApplicationTestBase;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.User;

import standin.B2StandIn;
import standin.SwiftStandIn;

/**
 * An agent backup whose chunks the upload engine stores in a Backblaze B2 target or an OpenStack Swift target (the
 * stand-ins, started here) and the restore stream reads back; and the FTP copy the upload engine adds when
 * PropertyFileValueSyncFtpEnabled is set (Debian's python3-pyftpdlib, started here on port 21, the port the code
 * connects to). The cloud's storage credential is set for each target and put back afterwards.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OtherStorageTargetJobTest extends ApplicationTestBase {

	private static final String USER = "h23-agent";
	private static final String DEVICE = "h23-agent-device";
	private static final String PATH = "/home/h23/docs";
	private static final String BOUNDARY = "----PARABLUEOF";
	private static final String BUCKET = "h23-pg-chunks";
	private static final String TENANT = "h23tenant";

	private B2StandIn b2;
	private SwiftStandIn swift;
	private Process ftp;
	private String batchId;

	@BeforeAll
	void startStandInsAndCreateAgentData() throws IOException {
		b2 = new B2StandIn(0);
		swift = new SwiftStandIn(0);
		// jclouds takes these endpoints from system properties: the code sets none for providers b2 and openstack-swift
		System.setProperty("b2.endpoint", "http://127.0.0.1:" + b2.port() + "/");
		System.setProperty("openstack-swift.endpoint", "http://127.0.0.1:" + swift.port() + "/v2.0/");
		if (mongoTemplate.count(new Query(), EncryptionKey.class) == 0) {
			EncryptionKey key = new EncryptionKey();
			key.setSaltKey("salt-key-of-the-test-cloud");
			mongoTemplate.save(key);
		}
		BackupPolicy policy = new BackupPolicy();
		policy.setPolicyName("h23-policy");
		policy.setDedup("USER");
		policy.setFileChunkableSize(4);
		policy.setPftSize(4);
		mongoTemplate.save(policy);
		User user = new User();
		user.setUserName(USER);
		user.setEmailId(USER + "@example.com");
		user.setPolicyName("h23-policy");
		user.setBackupTargetAssigned(true);
		mongoTemplate.save(user);
		Device device = new Device();
		device.setDeviceUUID(DEVICE);
		device.setDeviceName(DEVICE + "-laptop");
		device.setDeviceType("LAPTOP");
		device.setOsType("Linux");
		device.setUserName(USER);
		mongoTemplate.save(device);
		BackupBatch batch = new BackupBatch();
		batch.setId(new ObjectId());
		batch.setUserName(USER);
		batch.setDeviceUUID(DEVICE);
		batch.setStatus("STARTED");
		batch.setJobType("BACKUP");
		mongoTemplate.save(batch);
		batchId = batch.getId().toHexString();
	}

	@AfterAll
	void stopStandIns() {
		b2.stop();
		swift.stop();
		System.clearProperty("b2.endpoint");
		System.clearProperty("openstack-swift.endpoint");
		if (ftp != null) {
			ftp.destroy();
		}
	}

	// a file over 5 MiB goes to B2 as a large file (BackBlazeUtil), a small one by jclouds' single upload
	@Test
	void b2TargetStoresSmallAndLargeChunksAndTheRestoreReadsThemBack() throws IOException {
		Document target = b2Target();
		roundTrip(target, "b2-small.txt", "A file the agent backs up to the B2 target.\n".getBytes(StandardCharsets.UTF_8),
				() -> b2.files(BUCKET));
		byte[] large = new byte[6 * 1024 * 1024 + 100];
		new Random(23).nextBytes(large);
		// stored encrypted: 1 format byte, 16-byte IV, the ciphertext and a 32-byte tag
		assertEquals(large.length + 49, roundTrip(target, "b2-large.bin", large, () -> b2.files(BUCKET)).length);
	}

	@Test
	void swiftTargetStoresTheChunksAndTheRestoreReadsThemBack() throws IOException {
		Document target = new Document("cloudName", "h23-swift").append("provider", "openstack-swift")
				.append("identity", TENANT + ":h23-user").append("credential", "h23-password");
		roundTrip(target, "swift.txt", "A file the agent backs up to the Swift target.\n".getBytes(StandardCharsets.UTF_8),
				() -> swift.objects(TENANT, USER));
	}

	// the FTP setting is named for sync, but the upload engine sends every chunk there beside the credential's target;
	// the restore reads the credential's target (its FTP fetch writes to a sync folder the restore does not read)
	@Test
	void ftpGetsACopyOfEachChunkBesideTheCredentialTarget() throws Exception {
		File root = Files.createTempDirectory(BASE.toPath(), "ftp").toFile();
		// the code stores at <PropertyFileValueSyncUploadPath>/<chunk> on the FTP server
		File folder = new File(root, System.getProperty("PropertyFileValueSyncUploadPath"));
		assertTrue(folder.mkdirs());
		ftp = startFtp(root);
		System.setProperty("PropertyFileValueSyncFtpEnabled", "true");
		System.setProperty("SyncFtpHostProperty", "127.0.0.1");
		System.setProperty("SyncFtpUserProperty", "h23-ftp");
		System.setProperty("SyncFtpPwdProperty", "h23-ftp-password");
		try {
			byte[] copy = roundTrip(b2Target(), "ftp.txt", "A file the agent backs up with the FTP copy on.\n"
					.getBytes(StandardCharsets.UTF_8), () -> {
						Map<String, byte[]> files = new HashMap<>();
						for (File file : folder.listFiles()) {
							files.put(file.getName(), readFile(file));
						}
						return files;
					});
			assertTrue(b2.files(BUCKET).values().stream().anyMatch(object -> Arrays.equals(object, copy)),
					"the FTP copy is the chunk stored in B2");
		} finally {
			for (String setting : new String[] { "PropertyFileValueSyncFtpEnabled", "SyncFtpHostProperty",
					"SyncFtpUserProperty", "SyncFtpPwdProperty" }) {
				System.clearProperty(setting);
			}
		}
	}

	private static Document b2Target() {
		return new Document("cloudName", "h23-b2").append("provider", "b2").append("identity", "h23-key-id")
				.append("credential", "h23-application-key").append("containerName", BUCKET);
	}

	/**
	 * Backs the file up with the cloud's storage credential set to target, sees one new object in the store, then
	 * restores the file; puts the cloud back. Answers the new object's bytes.
	 */
	private byte[] roundTrip(Document target, String fileName, byte[] content, Supplier<Map<String, byte[]>> store)
			throws IOException {
		Query cloud = Query.query(Criteria.where("cloudId").is(1));
		Object credentials = mongoTemplate.findOne(cloud, Document.class, "cloud").get("cloudCredentials");
		mongoTemplate.updateFirst(cloud, Update.update("cloudCredentials", Collections.singletonList(target)), "cloud");
		try {
			Set<String> before = store.get().keySet();
			assertEquals(200, upload(fileName, content).getStatusCodeValue());
			BackUpImage image = mongoTemplate.findOne(Query.query(Criteria.where("deviceUUID").is(DEVICE)
					.and("fileName").is(fileName)), BackUpImage.class, "backUpImage");
			await(() -> {
				BackUpImage stored = mongoTemplate.findById(image.getId(), BackUpImage.class, "backUpImage");
				return "CLOUD".equals(stored.getStoragePlace()) && !stored.isBusy();
			}, fileName + " moved to " + target.getString("cloudName"));
			Map<String, byte[]> after = store.get();
			after.keySet().removeAll(before);
			assertEquals(1, after.size(), "new objects " + after.keySet());

			HttpHeaders headers = new HttpHeaders();
			headers.add("deviceUUID", DEVICE);
			headers.add("sourceDeviceUUID", DEVICE);
			headers.add("cloudName", "pg");
			headers.add("devicePath", PATH);
			headers.add("fileName", fileName);
			headers.add("backupId", image.getId().toHexString());
			ResponseEntity<byte[]> restore = rest.exchange("/download/files/", HttpMethod.GET, new HttpEntity<>(headers),
					byte[].class);
			assertEquals(200, restore.getStatusCodeValue());
			assertArrayEquals(content, restoredFiles(restore.getBody()).get(fileName));
			return after.values().iterator().next();
		} finally {
			mongoTemplate.updateFirst(cloud, Update.update("cloudCredentials", credentials), "cloud");
		}
	}

	private ResponseEntity<byte[]> upload(String fileName, byte[] content) throws IOException {
		StringBuilder head = new StringBuilder("\r\n").append(BOUNDARY).append("\r\n");
		String[] headers = { "deviceUUID", DEVICE, "backupBatchId", batchId, "userName", USER, "cloudName", "pg",
				"gatewayName", "pg1", "restartId", "0", "osType", "Linux", "file-name", fileName, "file-path", PATH,
				"file-size", String.valueOf(content.length), "fileMD5", DigestUtils.md5Hex(content), "modified",
				"1700000000000", "is-exists", "true", "is-folder", "false", "isCompressed", "false" };
		for (int i = 0; i < headers.length; i += 2) {
			head.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		body.write(Base64.getEncoder().encode(content));
		body.write(("\r\n" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
		return rest.exchange("/upload/files/all", HttpMethod.POST, new HttpEntity<>(body.toByteArray(), httpHeaders),
				byte[].class);
	}

	// the restore stream's parts: file name to bytes
	private static Map<String, byte[]> restoredFiles(byte[] stream) throws IOException {
		MultipartStream multipart = new MultipartStream(new ByteArrayInputStream(stream),
				BOUNDARY.substring(2).getBytes(StandardCharsets.UTF_8), 4096, null);
		Map<String, byte[]> files = new HashMap<>();
		boolean next = multipart.skipPreamble();
		while (next) {
			Map<String, String> headers = new HashMap<>();
			for (String line : multipart.readHeaders().split("\r\n")) {
				String[] pair = line.split(":", 2);
				if (pair.length == 2) {
					headers.put(pair[0].trim(), pair[1].trim());
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			multipart.readBodyData(body);
			String name = headers.get("file-name");
			if ("base64".equals(headers.get("header-encoding"))) {
				name = new String(Base64.getDecoder().decode(name), StandardCharsets.UTF_8);
			}
			files.put(name, Base64.getMimeDecoder().decode(body.toByteArray()));
			next = multipart.readBoundary();
		}
		return files;
	}

	// Debian's python3-pyftpdlib lives in the system Python, which may not be the first python3 on the PATH
	private static Process startFtp(File root) throws Exception {
		String python = null;
		for (String candidate : new String[] { "/usr/bin/python3", "python3" }) {
			try {
				if (new ProcessBuilder(candidate, "-c", "import pyftpdlib").start().waitFor() == 0) {
					python = candidate;
					break;
				}
			} catch (IOException e) {
				// not there, try the next
			}
		}
		assumeTrue(python != null, "python3-pyftpdlib is not installed");
		File log = new File(BASE, "pyftpdlib.log");
		Process process = new ProcessBuilder(python, "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "21", "-w", "-d",
				root.getPath(), "-u", "h23-ftp", "-P", "h23-ftp-password").redirectErrorStream(true).redirectOutput(log).start();
		await(() -> {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", 21), 200);
				return true;
			} catch (IOException e) {
				assertTrue(process.isAlive(), "pyftpdlib stopped: " + log);
				return false;
			}
		}, "pyftpdlib listening on 21");
		return process;
	}

	private static byte[] readFile(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void await(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
	}
}
