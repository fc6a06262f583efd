package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static com.pg.jobs.AgentRequests.base64;
import static com.pg.jobs.JobSetup.await;
import static com.pg.jobs.JobSetup.awaitListening;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import org.springframework.http.MediaType;

import com.pg.ApplicationTestBase;
import com.pg.MicrosoftStandIn;
import com.pg.controller.Graph;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.DeleteExternalStorageDataService;
import com.zallavia.pcbd.dao.impl.ExternalStorageBackupFileDaoImpl;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BlocklistedFolders;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SIEMCredentials;
import com.zallavia.pcbd.domain.User;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.M365StandIn;

/**
 * The SIEM export (shared/JOBS.md 24) as StorageService runs it (every 2 seconds in the tests): the audit history
 * that requests wrote since the last export goes as a CEF file to the target of the stored SIEM credentials, an S3
 * bucket (npm's s3rver, started here) or the OneDrive of an account of the Microsoft 365 stand-in. And the chunk
 * clean-up (shared/JOBS.md 23) on the OneDrive for Business target.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SiemAndCleanupJobTest extends ApplicationTestBase {

	private static final String SIEM_USER = "h25-siem-user";
	private static final String MINI_CLOUD = "_mc_h25full";
	private static final String MAIL = "alexw@contoso.com";
	private static final String SIEM_BUCKET = "h25-siem";
	private static final String GC_USER = "h25-gc-user";
	private static final String GC_DEVICE = "h25-gc-device";
	private static final File BIN = new File("stubs/node_modules/.bin");

	@Autowired
	private DeleteExternalStorageDataService deleteExternalStorageDataService;

	private M365StandIn m365;
	private Process s3rver;

	@BeforeAll
	void startStandIns() throws Exception {
		m365 = MicrosoftStandIn.start();
		User user = new User();
		user.setUserName(SIEM_USER);
		mongoTemplate.save(user);
		MiniCloud refusing = new MiniCloud();
		refusing.setMiniCloudName(MINI_CLOUD);
		refusing.setAllowUpload(false);
		mongoTemplate.save(refusing);
	}

	@AfterAll
	void stopStandIns() {
		m365.stop();
		if (s3rver != null) {
			s3rver.destroy();
		}
	}

	@Test
	void siemExportSendsTheAuditHistorySinceTheLastExport() throws Exception {
		File data = Files.createTempDirectory(BASE.toPath(), "s3rver").toFile();
		int port = freePort();
		s3rver = start(port, "s3rver", "-d", data.getPath(), "-a", "127.0.0.1", "-p", String.valueOf(port), "-s",
				"--allow-mismatched-signatures");
		Query cloud = Query.query(Criteria.where("cloudId").is(1));
		Object graphApiEnabled = mongoTemplate.findOne(cloud, Document.class, "cloud").get("graphApiEnabled");
		SIEMCredentials s3 = new SIEMCredentials();
		s3.setProvider("s3");
		s3.setIdentity("S3RVER");
		s3.setCredential("S3RVER");
		s3.setEndPointUrl("http://127.0.0.1:" + port);
		s3.setContainerName(SIEM_BUCKET);
		try {
			long before = awaitExport(-1);
			refusedUpload("siem-a.txt");
			mongoTemplate.save(s3);
			long first = awaitExport(before);
			String firstFile = s3Object(data, first);
			AuditHistory audit = mongoTemplate.findOne(Query.query(Criteria.where("actionOnObject").regex("siem-a")),
					AuditHistory.class);
			assertTrue(firstFile.contains(new SimpleDateFormat("MMM dd HH:mm:ss").format(new Date(audit.getTimestamp()))
					+ " host CEF:1|Zallavia|BluVault|1.0|107|uploaded a file but failed due to minicloud size limit reached"
					+ "|LOW|suser=" + SIEM_USER + " cs1= (/ZallaVia/" + MINI_CLOUD + "siem-a.txt) "), firstFile);

			refusedUpload("siem-b.txt");
			long second = awaitExport(first);
			String secondFile = s3Object(data, second);
			assertTrue(secondFile.contains("siem-b.txt"), secondFile);
			assertFalse(secondFile.contains("siem-a.txt"), secondFile);

			// the OneDrive upload is a Graph call, made when the cloud has the Graph API on (a setting)
			mongoTemplate.updateFirst(cloud, Update.update("graphApiEnabled", 1), "cloud");
			SIEMCredentials oneDrive = new SIEMCredentials();
			oneDrive.setProvider("OneDrive");
			oneDrive.setIdentity(MAIL);
			mongoTemplate.remove(new Query(), SIEMCredentials.class);
			mongoTemplate.save(oneDrive);
			// a run that read the S3 credentials has ended
			Thread.sleep(3000);
			refusedUpload("siem-c.txt");
			long third = awaitExport(second);
			String thirdFile = oneDriveFile("Zallavia-SIEM/" + third + "/" + third + ".log");
			assertTrue(thirdFile.contains("siem-c.txt"), thirdFile);
			assertFalse(thirdFile.contains("siem-b.txt"), thirdFile);
		} finally {
			mongoTemplate.remove(new Query(), SIEMCredentials.class);
			mongoTemplate.updateFirst(cloud, Update.update("graphApiEnabled", graphApiEnabled == null ? 0 : graphApiEnabled),
					"cloud");
		}
	}

	/*
	 * The chunk clean-up on the OneDrive for Business target, chosen by a storage mapping (data, not a licence detail):
	 * chunks placed in the "PB" library the gateway makes in the owner's OneDrive site, and in the catalogue as the
	 * upload engine records them. Unreferenced chunks leave both; one in a block-listed folder stays, as do a
	 * referenced one and one whose file is gone from the library (tried again next time).
	 */
	@Test
	void chunkCleanupDeletesUnreferencedChunksFromTheOneDriveLibrary() throws Exception {
		User owner = new User();
		owner.setUserName(GC_USER);
		owner.setEmailId(MAIL);
		mongoTemplate.save(owner);
		String pbDrive = OneDriveUtil.getPBFolderItemIdWithErrorCode(MAIL);
		ChunkDetail unreferenced = chunk("unreferenced", "1", 0, true);
		ChunkDetail blocked = chunk("block-listed", "2", 0, true);
		ChunkDetail referenced = chunk("referenced", "1", 1, true);
		ChunkDetail gone = chunk("gone from the library", "1", 0, false);
		BlocklistedFolders folder = new BlocklistedFolders();
		folder.setUserName(GC_USER);
		folder.setCloudStoragePath(userFolder(GC_DEVICE) + "/2");
		mongoTemplate.save(folder);
		for (ChunkDetail chunk : new ChunkDetail[] { unreferenced, blocked, referenced }) {
			assertEquals(201, graph("PUT", "drives/" + pbDrive + "/root:/" + libraryPath(chunk) + ":/content",
					chunk.getMd5().getBytes(StandardCharsets.UTF_8)));
		}
		Query cloud = Query.query(Criteria.where("cloudId").is(1));
		BluKryptStorageMapping mapping = new BluKryptStorageMapping();
		mapping.setODBEnabled(true);
		mongoTemplate.save(mapping);
		mongoTemplate.updateFirst(cloud, Update.update("blukryptStorageEnabled", 1), "cloud");
		try {
			// the member the clean-up job of StorageService calls (hourly)
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> deleteExternalStorageDataService
					.deleteExternalStorageData(mongoTemplate.findOne(cloud, Cloud.class)));
		} finally {
			mongoTemplate.remove(new Query(), BluKryptStorageMapping.class);
			mongoTemplate.updateFirst(cloud, Update.update("blukryptStorageEnabled", 0), "cloud");
		}
		assertEquals(404, graph("GET", "drives/" + pbDrive + "/root:/" + libraryPath(unreferenced), null));
		assertFalse(inCatalogue(unreferenced));
		for (ChunkDetail kept : new ChunkDetail[] { blocked, referenced }) {
			assertEquals(200, graph("GET", "drives/" + pbDrive + "/root:/" + libraryPath(kept), null));
			assertTrue(inCatalogue(kept), kept.getCloudChunkName());
		}
		assertTrue(inCatalogue(gone));
	}

	// a backup chunk of the device as the upload engine records it, in the library when stored
	private ChunkDetail chunk(String content, String cloudStoragePath, int refCount, boolean stored) {
		ChunkDetail chunk = new ChunkDetail();
		chunk.setMd5(DigestUtils.md5Hex(content));
		chunk.setUserName(GC_USER);
		chunk.setContainerName(GC_USER);
		chunk.setDeviceUUID(GC_DEVICE);
		chunk.setRefCount(refCount);
		chunk.setCloudChunkName(chunk.getMd5() + "." + new ObjectId());
		chunk.setCloudStoragePath(cloudStoragePath);
		chunk.setEncodedName(encodedName(chunk.getMd5()));
		chunk.setOdbLoginId(MAIL);
		chunk.setProductType("BACKUP");
		chunk.setSize(content.length());
		mongoTemplate.save(chunk, ExternalStorageBackupFileDaoImpl.chunkCollectionName(chunk.getMd5()));
		return chunk;
	}

	private boolean inCatalogue(ChunkDetail chunk) {
		return mongoTemplate.findById(chunk.getId(), ChunkDetail.class,
				ExternalStorageBackupFileDaoImpl.chunkCollectionName(chunk.getMd5())) != null;
	}

	// <device folder>/<storage path>/<name>: a chunk's place in the PB library (GraphUploadServiceImpl.upload)
	private static String libraryPath(ChunkDetail chunk) {
		return userFolder(chunk.getDeviceUUID()) + "/" + chunk.getCloudStoragePath() + "/" + chunk.getEncodedName();
	}

	// the device's folder: the first 8 characters of its MD5 (hex) as a number, in base 36
	private static String userFolder(String deviceUUID) {
		return Long.toString(ByteBuffer.wrap(DigestUtils.md5Hex(deviceUUID).getBytes(StandardCharsets.UTF_8)).getLong(),
				36);
	}

	// the chunk's name in the library: the MD5 of its MD5 in Base64, without the padding, "/" as "_"
	private static String encodedName(String md5) {
		String base64 = Base64.getEncoder().encodeToString(DigestUtils.md5(md5));
		return base64.substring(0, base64.length() - 2).replace('/', '_');
	}

	// Microsoft Graph with the program's client of the stand-in's application; answers the status
	private static int graph(String method, String path, byte[] body) throws IOException {
		Request request = new Request.Builder().url("https://graph.microsoft.com/v1.0/" + path)
				.method(method, body == null ? null : RequestBody.create(body)).build();
		try (Response response = Graph.getInstance().getOkHttpClient().newCall(request).execute()) {
			return response.code();
		}
	}

	// a portal upload into a mini cloud that takes no uploads: refused with 405, and written to the audit history
	private void refusedUpload(String fileName) throws IOException {
		File file = new File(BASE, "h25-" + fileName);
		Files.write(file.toPath(), "a file for a full mini cloud".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> body = new HashMap<>();
		body.put("fileTmpPath", file.getAbsolutePath());
		body.put("fileName", base64(fileName));
		body.put("fileCompletePath", base64("/ZallaVia/" + MINI_CLOUD));
		body.put("fileSize", file.length());
		body.put("userName", SIEM_USER);
		body.put("gatewayName", "pg1");
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("fileUnderMC", "true");
		headers.add("mcName", MINI_CLOUD);
		assertEquals(405, rest.postForEntity("/cloud/pg/sync/portal/new/upload/file/", new HttpEntity<>(body, headers),
				String.class).getStatusCodeValue());
	}

	/** Waits for the SIEM job to record an export after the one at previous; answers its timestamp. */
	private long awaitExport(long previous) {
		long[] timestamp = new long[1];
		await(() -> {
			Document status = mongoTemplate.findById("auditHistory", Document.class, "siemUploadStatus");
			timestamp[0] = status == null ? 0 : ((Number) status.get("lastUploadedTimestamp")).longValue();
			return timestamp[0] > previous;
		}, "a SIEM export after " + previous);
		return timestamp[0];
	}

	// s3rver keeps an object as <bucket>/<key>._S3rver_object; the key is zallavia-siem/<timestamp>/<timestamp>.log
	private static String s3Object(File data, long timestamp) throws IOException {
		File object = new File(data, SIEM_BUCKET + "/zallavia-siem/" + timestamp + "/" + timestamp + ".log._S3rver_object");
		assertTrue(object.isFile(), object + " is not in s3rver");
		return new String(Files.readAllBytes(object.toPath()), StandardCharsets.UTF_8);
	}

	// read through Microsoft Graph with the program's client of the stand-in's application
	private static String oneDriveFile(String path) throws IOException {
		Request request = new Request.Builder()
				.url("https://graph.microsoft.com/v1.0/users/" + MAIL + "/drive/root:/" + path + ":/content").build();
		try (Response response = Graph.getInstance().getOkHttpClient().newCall(request).execute()) {
			assertEquals(200, response.code(), path);
			return response.body().string();
		}
	}

	private static Process start(int port, String program, String... args) throws IOException {
		File binary = new File(BIN, program);
		assumeTrue(binary.canExecute(), binary + " is not installed (npm install --prefix stubs)");
		File log = new File(BASE, "h25-" + program + ".log");
		Process process = new ProcessBuilder(Stream.concat(Stream.of(binary.getAbsolutePath()), Stream.of(args))
				.collect(Collectors.toList())).redirectErrorStream(true).redirectOutput(log).start();
		awaitListening(process, port, program, log);
		return process;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
