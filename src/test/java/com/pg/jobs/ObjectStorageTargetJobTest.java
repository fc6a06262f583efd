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
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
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

/**
 * An agent backup whose chunks the upload engine stores in an S3 target (npm's s3rver) or an Azure Blob target
 * (npm's azurite), and the restore stream reads back. Both servers are started here from stubs/node_modules
 * (.ci/run installs them); the cloud's storage credential is set for each target and put back afterwards.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ObjectStorageTargetJobTest extends ApplicationTestBase {

	private static final String USER = "h22-objstore";
	private static final String DEVICE = "h22-objstore-device";
	private static final String PATH = "/home/h22/docs";
	private static final String BOUNDARY = "----PARABLUEOF";
	private static final File BIN = new File("stubs/node_modules/.bin");
	private static final String S3_BUCKET = "pg-chunks";
	// azurite's well-known development account
	private static final String AZURE_ACCOUNT = "devstoreaccount1";
	private static final String AZURE_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

	private Process s3rver;
	private Process azurite;
	private String batchId;

	@BeforeAll
	void createAgentData() {
		if (mongoTemplate.count(new Query(), EncryptionKey.class) == 0) {
			EncryptionKey key = new EncryptionKey();
			key.setSaltKey("salt-key-of-the-test-cloud");
			mongoTemplate.save(key);
		}
		BackupPolicy policy = new BackupPolicy();
		policy.setPolicyName("h22-policy");
		policy.setDedup("USER");
		policy.setFileChunkableSize(4);
		policy.setPftSize(4);
		mongoTemplate.save(policy);
		User user = new User();
		user.setUserName(USER);
		user.setEmailId(USER + "@example.com");
		user.setPolicyName("h22-policy");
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
	void stopServers() {
		for (Process process : new Process[] { s3rver, azurite }) {
			if (process != null) {
				process.destroy();
			}
		}
	}

	@Test
	void s3TargetStoresTheChunksAndTheRestoreReadsThemBack() throws Exception {
		File data = Files.createTempDirectory(BASE.toPath(), "s3rver").toFile();
		int port = freePort();
		s3rver = start(port, "s3rver", "-d", data.getPath(), "-a", "127.0.0.1", "-p", String.valueOf(port), "-s",
				"--allow-mismatched-signatures");
		Document s3 = new Document("cloudName", "s3rver").append("provider", "s3").append("identity", "S3RVER")
				.append("credential", "S3RVER").append("endPointUrl", "http://127.0.0.1:" + port)
				.append("containerName", S3_BUCKET);
		byte[] content = "A file the agent backs up to the S3 target.\n".getBytes(StandardCharsets.UTF_8);
		// s3rver keeps an object as <bucket>/<key>._S3rver_object
		File userFolder = new File(data, S3_BUCKET + "/" + USER);
		roundTrip(s3, "s3.txt", content, () -> {
			String[] objects = userFolder.list((dir, name) -> name.endsWith("._S3rver_object"));
			return objects == null ? 0 : objects.length;
		});
	}

	@Test
	void azureBlobTargetStoresTheChunksAndTheRestoreReadsThemBack() throws Exception {
		File data = Files.createTempDirectory(BASE.toPath(), "azurite").toFile();
		int port = freePort();
		azurite = start(port, "azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port), "-l",
				data.getPath(), "--disableTelemetry", "-s");
		// jclouds takes the Azure endpoint from this property; azurite reads the account from the host name
		System.setProperty("azureblob.endpoint", "http://" + AZURE_ACCOUNT + ".localhost:" + port);
		String sas = accountSas();
		Document azure = new Document("cloudName", "azurite").append("provider", "azureblob")
				.append("identity", AZURE_ACCOUNT).append("credential", sas);
		byte[] content = "A file the agent backs up to the Azure Blob target.\n".getBytes(StandardCharsets.UTF_8);
		// the blobs of the user's container, listed through azurite's path-style API
		URL list = new URL("http://127.0.0.1:" + port + "/" + AZURE_ACCOUNT + "/" + USER
				+ "?restype=container&comp=list&" + sas);
		roundTrip(azure, "azure.txt", content, () -> {
			try {
				return IOUtils.toString(list, StandardCharsets.UTF_8).split("<Blob>", -1).length - 1;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Backs the file up with the cloud's storage credential set to target, then restores it; puts the cloud back. */
	private void roundTrip(Document target, String fileName, byte[] content, IntSupplier objectsInTarget)
			throws IOException {
		Query cloud = Query.query(Criteria.where("cloudId").is(1));
		Object credentials = mongoTemplate.findOne(cloud, Document.class, "cloud").get("cloudCredentials");
		mongoTemplate.updateFirst(cloud, Update.update("cloudCredentials", Collections.singletonList(target)), "cloud");
		try {
			assertEquals(200, upload(fileName, content).getStatusCodeValue());
			BackUpImage image = mongoTemplate.findOne(Query.query(Criteria.where("deviceUUID").is(DEVICE)
					.and("fileName").is(fileName)), BackUpImage.class, "backUpImage");
			await(() -> {
				BackUpImage stored = mongoTemplate.findById(image.getId(), BackUpImage.class, "backUpImage");
				return "CLOUD".equals(stored.getStoragePlace()) && !stored.isBusy();
			}, fileName + " moved to " + target.getString("cloudName"));
			assertEquals(1, objectsInTarget.getAsInt(), "objects in " + target.getString("cloudName"));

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

	// an account SAS for blobs, signed with the development account's key (jclouds sends it as the query string)
	private static String accountSas() throws Exception {
		String version = "2019-02-02";
		String expiry = "2099-01-01T00:00:00Z";
		String toSign = String.join("\n", AZURE_ACCOUNT, "rwdlac", "b", "sco", "", expiry, "", "", version, "");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Base64.getDecoder().decode(AZURE_KEY), "HmacSHA256"));
		String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
		return "sv=" + version + "&ss=b&srt=sco&sp=rwdlac&se=" + expiry + "&sig="
				+ URLEncoder.encode(signature, "UTF-8");
	}

	private static Process start(int port, String program, String... args) throws IOException {
		File binary = new File(BIN, program);
		assumeTrue(binary.canExecute(), binary + " is not installed (npm install --prefix stubs)");
		List<String> command = Stream.concat(Stream.of(binary.getAbsolutePath()), Stream.of(args))
				.collect(Collectors.toList());
		Path log = BASE.toPath().resolve(program + ".log");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		await(() -> {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
				return true;
			} catch (IOException e) {
				assertTrue(process.isAlive(), program + " stopped: " + log);
				return false;
			}
		}, program + " listening on " + port);
		return process;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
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
