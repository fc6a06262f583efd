/*
 * Drives the PG's agent endpoints over HTTP through rest, in the order @Order sets, and checks the
 * results in MongoDB through mongoTemplate and on disk in the user's local-storage folder. The
 * per-class lifecycle keeps one instance, so ids one test records (smallId, bigId, lostId) are
 * read by later tests. The stored-file counts also build up across tests: 3 after the first
 * uploads, 4 once lost.txt is stored, 5 after content.bin and 4 after the clean-up. Request bodies
 * are built with the AgentRequests helpers from seeded chunks, so every run sends the same bytes
 * and md5 names.
 */
package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pg.jobs.AgentRequests.base64;
import static com.pg.jobs.AgentRequests.body;
import static com.pg.jobs.AgentRequests.fileHeaders;
import static com.pg.jobs.AgentRequests.headers;
import static com.pg.jobs.AgentRequests.part;
import static com.pg.jobs.AgentRequests.restoredFiles;
import static com.pg.jobs.JobSetup.await;
import static com.pg.jobs.JobSetup.awaitInCloud;
import static com.pg.jobs.JobSetup.readFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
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
import com.pg.service.DeleteExternalStorageDataService;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;

/**
 * A backup agent's round trip against the local-storage target: admission, upload of a small file and a file cut
 * into chunks, the upload engine, re-backup, content-chunk upload, restore, metadata, delete and chunk clean-up.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentBackupJobTest extends ApplicationTestBase {

	/**
	 * The h17 prefix keeps these names apart from the h18 and h19 names the other job tests use.
	 */
	private static final String USER = "h17-agent";
	private static final String DEVICE = "h17-device";
	private static final String PATH = "/home/h17/docs";
	// storage-target file = 1 format byte + 16-byte IV + ciphertext + 32-byte tag
	private static final int ENCRYPTION_OVERHEAD = 49;

	/**
	 * SMALL is 42 bytes, so its stored file is 42 + 49 = 91 bytes; LOST is 53 bytes and is stored
	 * as 102.
	 */
	private static final byte[] SMALL = "A small text file backed up by the agent.\n".getBytes(StandardCharsets.UTF_8);
	private static final byte[] LOST = "This file lost its staged chunk before it was moved.\n".getBytes(StandardCharsets.UTF_8);
	/**
	 * Fixed seeds give the same chunks, and so the same md5 names, on every run, and the distinct
	 * seeds give three different chunks of 3000, 2000 and 1000 bytes.
	 */
	private static final byte[] CHUNK_A = randomBytes(1, 3000);
	private static final byte[] CHUNK_B = randomBytes(2, 2000);
	private static final byte[] CHUNK_C = randomBytes(3, 1000);
	/**
	 * BIG is A, B, A, 8000 bytes with A twice, so it needs only two chunk files on the target;
	 * CONTENT is C, A, 4000 bytes, and shares A with BIG.
	 */
	private static final byte[] BIG = concat(CHUNK_A, CHUNK_B, CHUNK_A);
	private static final byte[] CONTENT = concat(CHUNK_C, CHUNK_A);

	/**
	 * Runs the chunk clean-up on demand in the delete test.
	 */
	@Autowired
	private DeleteExternalStorageDataService deleteExternalStorageDataService;

	// the user's first folder in the local-storage target
	private File userFolder;
	private String batchId;
	/**
	 * Hex ids of stored versions, set by the upload and re-backup tests and read by later ones;
	 * they stay null if those tests did not get that far.
	 */
	private String smallId;
	private String bigId;
	private String lostId;

	@BeforeAll
	void createAgentData() {
		// The storage target must be local storage before the user folder is resolved from it.
		useLocalStorage(mongoTemplate);
		// Chunk files are listed directly in this folder, so its file count and sizes show what
		// the engine stored.
		userFolder = new File(localStorageTarget(mongoTemplate), "backup/" + USER + "/1");
		JobSetup.savePolicy(mongoTemplate, "h17-policy", 0);
		JobSetup.saveUserAndDevice(mongoTemplate, USER, DEVICE, "h17-policy", false);
		// Saved with true where the agent user has false; the upload test expects this user's
		// upload to be refused.
		JobSetup.saveUserAndDevice(mongoTemplate, "h17-suspended", "h17-device-suspended", "h17-policy", true);
		batchId = JobSetup.saveBatch(mongoTemplate, USER, DEVICE);
	}

	@Test
	@Order(1)
	void handshakeAdmitsAKnownDeviceOnly() {
		// A known device is admitted with 200; an unknown deviceUUID gets 400.
		assertEquals(200, get("/confirm/handshake", headers("deviceUUID", DEVICE, "gatewayType", "Full")).getStatusCodeValue());
		assertEquals(400, get("/confirm/handshake", headers("deviceUUID", "h17-no-such-device")).getStatusCodeValue());
	}

	@Test
	@Order(2)
	void uploadQueuesVersionsAndRefusesSuspendedUsers() throws Exception {
		// small.txt goes as one part; big.bin as three chunk parts and a chunk list in one body.
		assertEquals(200, upload("/upload/files/all", smallFile(USER, DEVICE)).getStatusCodeValue());
		assertEquals(200, upload("/upload/files/all", bigFile()).getStatusCodeValue());
		// version fails unless exactly one record exists per file name, so these also check that
		// each upload made one version.
		BackUpImage small = version("small.txt");
		BackUpImage big = version("big.bin");
		assertEquals("ADDED", small.getStatus());
		assertEquals(SMALL.length, small.getSizeInBytes());
		assertEquals(BIG.length, big.getSizeInBytes());
		smallId = small.getId().toHexString();
		bigId = big.getId().toHexString();

		// Sending identical content again is answered 200 but makes no second version.
		assertEquals(200, upload("/upload/files/all", smallFile(USER, DEVICE)).getStatusCodeValue());
		assertEquals(1, versions("small.txt").size());

		assertEquals(400, upload("/upload/files/all", smallFile("h17-suspended", "h17-device-suspended")).getStatusCodeValue());
	}

	@Test
	@Order(2)
	void versionsPastThePolicyMaximumArePruned() {
		// The policy is saved and then updated to allow two versions, so three uploads of
		// notes.txt with different content must leave two records.
		JobSetup.savePolicy(mongoTemplate, "h17-two-versions", 0);
		mongoTemplate.updateFirst(Query.query(Criteria.where("policyName").is("h17-two-versions")),
				new Update().set("maxVersions", 2), BackupPolicy.class);
		JobSetup.saveUserAndDevice(mongoTemplate, "h17-pruned", "h17-device-pruned", "h17-two-versions", false);
		for (String content : new String[] { "first", "second", "third" }) {
			byte[] bytes = content.getBytes();
			assertEquals(200, upload("/upload/files/all",
					body(part(fileHeaders("h17-pruned", "h17-device-pruned", batchId, PATH, "notes.txt", bytes), bytes)))
							.getStatusCodeValue());
		}
		// Counting 2 of 3 shows one version went; which one is not checked.
		List<BackUpImage> kept = mongoTemplate.find(Query.query(Criteria.where("deviceUUID").is("h17-device-pruned")
				.and("fileName").is("notes.txt")), BackUpImage.class, "backUpImage");
		assertEquals(2, kept.size());
	}

	@Test
	@Order(3)
	void uploadEngineStoresEachDistinctChunkOnceEncrypted() {
		// The engine works in the background, so the folder is only read once both versions are
		// stored in the cloud.
		awaitInCloud(mongoTemplate, smallId, bigId);
		File[] stored = userFolder.listFiles();
		assertNotNull(stored);
		// Three files: small.txt, B and A, since the second A of big.bin is stored once. The array
		// is printed if the count differs.
		assertEquals(3, stored.length, Arrays.toString(stored));
		// Sorted sizes must be 91, 2049 and 3049: each plaintext length plus the 49 bytes of
		// encryption overhead.
		List<Long> sizes = Arrays.stream(stored).map(File::length).sorted().collect(Collectors.toList());
		assertEquals(Arrays.asList((long) SMALL.length + ENCRYPTION_OVERHEAD, (long) CHUNK_B.length + ENCRYPTION_OVERHEAD,
				(long) CHUNK_A.length + ENCRYPTION_OVERHEAD), sizes);
		for (File file : stored) {
			byte[] bytes = readFile(file);
			// No stored file may contain the first 64 bytes of chunk A or the first 16 bytes of
			// SMALL in plain form.
			assertFalse(contains(bytes, Arrays.copyOf(CHUNK_A, 64)) || contains(bytes, Arrays.copyOf(SMALL, 16)),
					file + " is not encrypted");
		}
	}

	/*
	 * lost.txt loses its staged chunk before the upload engine moves it (this runs while the engine rests after the
	 * round that moved small.txt and big.bin); the engine drops it from the queue, the agent sends it again.
	 */
	@Test
	@Order(4)
	void rebackupSendsALostFileAgainAndRestartIdIsLogged() throws IOException {
		assertEquals(200, upload("/upload/files/all", lostFile(null)).getStatusCodeValue());
		lostId = version("lost.txt").getId().toHexString();
		// The delete must succeed or the test stops here; it removes the data the engine would
		// move.
		assertTrue(lostChunk().delete());
		// await polls until the fileInfo queue record of lost.txt is gone; its version must then
		// still be outside the cloud.
		await(() -> mongoTemplate.findById(lostId, Document.class, "fileInfo") == null, "lost.txt left the queue");
		assertFalse("CLOUD".equals(version("lost.txt").getStoragePlace()));

		// The re-backup sends lostFile with the backupId of the version made above.
		assertEquals(200, upload("/upload/files/rebkp", lostFile(lostId)).getStatusCodeValue());

		// restartId goes as the header string "7" and is read back from the backupLog record whose
		// _id is the batch id as the number 7, together with the device.
		assertEquals(200, rest.exchange("/update/restartid", HttpMethod.POST, new HttpEntity<>(headers("restartId", "7",
				"backupBatchId", batchId, "cloudName", "pg", "deviceUUID", DEVICE)), String.class).getStatusCodeValue());
		Document log = mongoTemplate.findById(new ObjectId(batchId), Document.class, "backupLog");
		assertEquals(7, log.get("restartId"));
		assertEquals(DEVICE, log.get("deviceUUID"));
	}

	// lost.txt is queued again, until the engine's next round
	@Test
	@Order(5)
	void metadataOfQueuedAndStoredVersions() throws IOException {
		// Before the engine's next round lost.txt is a queued fileInfo record flagged as a
		// re-backup.
		@SuppressWarnings("unchecked")
		Map<String, Object> queued = rest.exchange("/get/fileInfo/", HttpMethod.GET,
				new HttpEntity<>(headers("cloudName", "pg", "backupId", lostId)), Map.class).getBody();
		assertNotNull(queued);
		assertEquals(true, queued.get("rebackupFile"));
		assertEquals("lost.txt", queued.get("fileName"));
		// The re-backup staged the chunk again, and the PG hands out its bytes for a path under
		// its mount point.
		String staged = lostChunk().getAbsolutePath();
		assertArrayEquals(LOST, get("/download/frompg/", headers("filePath", staged)).getBody());
		// a file outside the mount point is not handed out
		String outside = Files.createTempFile("pg-outside", ".txt").toString();
		assertEquals(204, get("/download/frompg/", headers("filePath", outside)).getStatusCodeValue());

		// details takes base64 header values and answers with base64 fileName and filePath
		// headers, while sizeInBytes is plain: 8000 for big.bin.
		ResponseEntity<byte[]> details = get("/fileInfo/details", headers("deviceUUID", base64(DEVICE), "userName",
				base64(USER), "odItemId", base64(bigId)));
		assertEquals(200, details.getStatusCodeValue());
		assertEquals("big.bin", new String(Base64.getDecoder().decode(details.getHeaders().getFirst("fileName")),
				StandardCharsets.UTF_8));
		assertEquals(PATH, new String(Base64.getDecoder().decode(details.getHeaders().getFirst("filePath")),
				StandardCharsets.UTF_8));
		assertEquals(String.valueOf(BIG.length), details.getHeaders().getFirst("sizeInBytes"));
		// A fresh ObjectId matches no version, so the answer is 204.
		assertEquals(204, get("/fileInfo/details", headers("deviceUUID", base64(DEVICE), "userName", base64(USER),
				"odItemId", base64(new ObjectId().toHexString()))).getStatusCodeValue());

		// Once lost.txt is stored, its queue record and staged chunk are gone, so both calls
		// answer 204 and the folder holds four files.
		awaitInCloud(mongoTemplate, lostId);
		assertEquals(204, get("/get/fileInfo/", headers("cloudName", "pg", "backupId", lostId)).getStatusCodeValue());
		assertEquals(204, get("/download/frompg/", headers("filePath", staged)).getStatusCodeValue());
		assertEquals(4, userFolder.list().length);
	}

	/**
	 * Where the upload stages the single chunk of lost.txt: under BASE, by device and batch, named
	 * by the md5 of its bytes.
	 */
	private File lostChunk() {
		return new File(BASE, "pg/upload/" + DEVICE + "/" + batchId + "/chunk/" + DigestUtils.md5Hex(LOST));
	}

	/**
	 * A one-part body for lost.txt; with a backupId it serves the re-backup, with null the first
	 * upload.
	 */
	private byte[] lostFile(String backupId) {
		Map<String, String> headers = fileHeaders(USER, DEVICE, batchId, PATH, "lost.txt", LOST);
		if (backupId != null) {
			headers.put("backupId", backupId);
		}
		return body(part(headers, LOST));
	}

	// content.bin = chunk C, sent, and chunk A, which the PG already has and so goes without its data
	@Test
	@Order(6)
	void contentChunkUploadReferencesAChunkTheTargetAlreadyHas() throws IOException {
		// Chunk C is sent with its data and chunk A only by name and md5, since the target already
		// holds A from big.bin; content-chunk-data-present tells the PG which is which.
		StringBuilder parts = new StringBuilder();
		byte[][] chunks = { CHUNK_C, CHUNK_A };
		List<String> names = new ArrayList<>();
		for (int i = 0; i < chunks.length; i++) {
			// Names are part, a nine-digit index from 1, a dot and the chunk's md5, so chunk C is
			// part000000001 followed by its md5.
			String name = String.format("part%09d.%s", i + 1, DigestUtils.md5Hex(chunks[i]));
			names.add(name);
			Map<String, String> headers = contentChunkHeaders();
			headers.put("isAChunkFile", "true");
			headers.put("isNormalFile", "false");
			headers.put("isChunkList", "false");
			headers.put("chunkFileName", name);
			headers.put("chunkFileMD5", DigestUtils.md5Hex(chunks[i]));
			headers.put("content-chunk-data-present", String.valueOf(i == 0));
			// Offsets count from the start of content.bin: C covers 0 to 1000 and A 1000 to 4000.
			// i * CHUNK_C.length gives this only because C comes first.
			headers.put("offset", String.valueOf(i * CHUNK_C.length));
			headers.put("endOffset", String.valueOf(i * CHUNK_C.length + chunks[i].length));
			// Chunk A goes with an empty body.
			parts.append(part(headers, i == 0 ? chunks[i] : new byte[0]));
		}
		Map<String, String> headers = contentChunkHeaders();
		headers.put("isAChunkFile", "false");
		headers.put("isNormalFile", "false");
		headers.put("isChunkList", "true");
		headers.put("content-chunk-data-present", "false");
		// The chunk list part names both chunks, comma-separated, in file order.
		parts.append(part(headers, String.join(",", names).getBytes(StandardCharsets.UTF_8)));
		ResponseEntity<String> response = rest.exchange("/upload/files/all/contentchunk", HttpMethod.POST,
				new HttpEntity<>(body(parts.toString()), headers(HttpHeaders.CONTENT_TYPE,
						MediaType.APPLICATION_OCTET_STREAM_VALUE)), String.class);
		assertEquals(200, response.getStatusCodeValue());
		// the lines that keep the agent waiting for the chunk check, and no chunk listed as missing
		assertFalse(response.getBody().contains("|"), response.getBody());

		// content.bin's version has the full 4000 bytes, though only 1000 were sent.
		BackUpImage content = version("content.bin");
		assertEquals(CONTENT.length, content.getSizeInBytes());
		awaitInCloud(mongoTemplate, content.getId().toHexString());
		// Only chunk C adds a file, giving five.
		assertEquals(5, userFolder.list().length);
	}

	@Test
	@Order(7)
	void restoreStreamsGiveBackTheBackedUpBytes() throws IOException {
		HttpHeaders restore = headers("deviceUUID", DEVICE, "sourceDeviceUUID", DEVICE, "cloudName", "pg", "devicePath",
				PATH);
		// restoredFiles splits the stream into names and bytes; the path holds four files and each
		// must match its source, big.bin rebuilt from A, B, A.
		Map<String, byte[]> files = restoredFiles(get("/download/files/", restore).getBody());
		assertEquals(4, files.size(), files.keySet().toString());
		assertArrayEquals(SMALL, files.get("small.txt"));
		assertArrayEquals(BIG, files.get("big.bin"));
		assertArrayEquals(CONTENT, files.get("content.bin"));
		assertArrayEquals(LOST, files.get("lost.txt"));

		// The versioned endpoint with the same headers is checked only for two of the files.
		files = restoredFiles(get("/versions/1/cloud/pg/download/files", restore).getBody());
		assertArrayEquals(SMALL, files.get("small.txt"));
		assertArrayEquals(BIG, files.get("big.bin"));

		// One element picks big.bin by path and name, the other small.txt by backupId; the answer
		// must hold just these two.
		String request = "{\"restoreElements\":[{\"deviceUUID\":\"" + DEVICE + "\",\"cloudName\":\"pg\",\"devicePath\":\""
				+ PATH + "\",\"fileName\":\"big.bin\"},{\"deviceUUID\":\"" + DEVICE + "\",\"cloudName\":\"pg\",\"backupId\":\""
				+ smallId + "\"}]}";
		HttpHeaders json = headers("sourceDeviceUUID", DEVICE);
		json.setContentType(MediaType.APPLICATION_JSON);
		files = restoredFiles(rest.exchange("/versions/1/cloud/pg/download/files/all", HttpMethod.POST,
				new HttpEntity<>(request, json), byte[].class).getBody());
		assertEquals(2, files.size(), files.keySet().toString());
		assertArrayEquals(SMALL, files.get("small.txt"));
		assertArrayEquals(BIG, files.get("big.bin"));
	}

	// big.bin is A, B, A; content.bin keeps A, so only B becomes unreferenced
	@Test
	@Order(8)
	void deletedVersionLosesItsUnreferencedChunksInTheCleanup() throws IOException {
		// A request without gatewayName and with an id of no version is refused with 400.
		assertEquals(400, get("/delete/file?cloudName=pg&userName=" + USER + "&backupId=" + new ObjectId(),
				new HttpHeaders()).getStatusCodeValue());
		// Deleting big.bin removes its version record.
		assertEquals(200, get("/delete/file?cloudName=pg&userName=" + USER + "&gatewayName=pg1&backupId=" + bigId,
				new HttpHeaders()).getStatusCodeValue());
		assertTrue(versions("big.bin").isEmpty());

		// The clean-up runs for the cloud with cloudId 1; chunk B is the one chunk no remaining
		// version uses.
		deleteExternalStorageDataService.deleteExternalStorageData(mongoTemplate.findOne(Query.query(Criteria.where(
				"cloudId").is(1)), com.zallavia.pcbd.domain.Cloud.class));
		List<Long> sizes = Arrays.stream(userFolder.listFiles()).map(File::length).sorted().collect(Collectors.toList());
		// Left are 91, 102, 1049 and 3049 bytes: small.txt, lost.txt, C and A, each plus 49.
		assertEquals(Arrays.asList((long) SMALL.length + ENCRYPTION_OVERHEAD, (long) LOST.length + ENCRYPTION_OVERHEAD,
				(long) CHUNK_C.length + ENCRYPTION_OVERHEAD, (long) CHUNK_A.length + ENCRYPTION_OVERHEAD), sizes);
		// Restore no longer gives big.bin, while content.bin still comes back whole from C and the
		// kept A.
		Map<String, byte[]> files = restoredFiles(get("/download/files/", headers("deviceUUID", DEVICE,
				"sourceDeviceUUID", DEVICE, "cloudName", "pg", "devicePath", PATH)).getBody());
		assertNull(files.get("big.bin"));
		assertArrayEquals(CONTENT, files.get("content.bin"));
	}

	/**
	 * Headers shared by every part of content.bin: the whole-file headers for its 4000 bytes, the
	 * content-chunking flag and a table name hash of h17 and the md5 of the file's full path.
	 */
	private Map<String, String> contentChunkHeaders() {
		Map<String, String> headers = fileHeaders(USER, DEVICE, batchId, PATH, "content.bin", CONTENT);
		headers.put("content-chunking", "true");
		headers.put("tableNameHash", "h17" + DigestUtils.md5Hex(PATH + "/content.bin"));
		return headers;
	}

	// ---- helpers

	private List<BackUpImage> versions(String fileName) {
		// Matches one file of the agent's device and path in backUpImage, so the pruned user's
		// notes.txt is never counted here.
		return mongoTemplate.find(Query.query(Criteria.where("deviceUUID").is(DEVICE).and("devicePath").is(PATH)
				.and("fileName").is(fileName)), BackUpImage.class, "backUpImage");
	}

	/**
	 * Fails the test with the file name unless there is exactly one version.
	 */
	private BackUpImage version(String fileName) {
		List<BackUpImage> versions = versions(fileName);
		assertEquals(1, versions.size(), fileName);
		return versions.get(0);
	}

	private ResponseEntity<byte[]> get(String url, HttpHeaders headers) {
		// Bodies are read as bytes so restore streams and downloads come back unchanged.
		return rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
	}

	private ResponseEntity<byte[]> upload(String url, byte[] body) {
		return AgentRequests.post(rest, url, body);
	}

	private byte[] smallFile(String userName, String deviceUUID) {
		// Parameterised by user and device so the suspended user can send the same file.
		return body(part(fileHeaders(userName, deviceUUID, batchId, PATH, "small.txt", SMALL), SMALL));
	}

	// the chunks of big.bin, then its chunk list
	private byte[] bigFile() {
		// Each chunk part carries the whole file's headers, with BIG's name and size, plus its
		// chunk name and md5; the two A parts differ only in the index of their names.
		StringBuilder parts = new StringBuilder();
		List<String> names = new ArrayList<>();
		byte[][] chunks = { CHUNK_A, CHUNK_B, CHUNK_A };
		for (int i = 0; i < chunks.length; i++) {
			String name = String.format("part%09d.%s", i + 1, DigestUtils.md5Hex(chunks[i]));
			names.add(name);
			Map<String, String> headers = fileHeaders(USER, DEVICE, batchId, PATH, "big.bin", BIG);
			headers.put("isAChunkFile", "true");
			headers.put("isNormalFile", "false");
			headers.put("chunkFileName", name);
			headers.put("chunkFileMD5", DigestUtils.md5Hex(chunks[i]));
			parts.append(part(headers, chunks[i]));
		}
		Map<String, String> headers = fileHeaders(USER, DEVICE, batchId, PATH, "big.bin", BIG);
		headers.put("isAChunkFile", "false");
		headers.put("isNormalFile", "false");
		parts.append(part(headers, String.join(",", names).getBytes(StandardCharsets.UTF_8)));
		return body(parts.toString());
	}

	private static byte[] randomBytes(long seed, int length) {
		byte[] bytes = new byte[length];
		new Random(seed).nextBytes(bytes);
		return bytes;
	}

	private static byte[] concat(byte[]... parts) {
		// ByteArrayOutputStream.write with an offset declares no IOException, so none is handled.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private static boolean contains(byte[] haystack, byte[] needle) {
		// Each start offset where the needle still fits is compared byte by byte, and a mismatch
		// moves to the next offset; an empty needle matches at once and a needle longer than the
		// haystack never does.
		outer: for (int i = 0; i + needle.length <= haystack.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (haystack[i + j] != needle[j]) {
					continue outer;
				}
			}
			return true;
		}
		return false;
	}
}
