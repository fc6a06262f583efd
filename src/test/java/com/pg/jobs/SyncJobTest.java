/*
 * Drives the sync endpoints over HTTP the way the sync client, the command line and the portal
 * call them, then checks the records in MongoDB and the files on disk that the server leaves
 * behind. syncUsers seeds a normal sync user and an over-quota user once per database. The tests
 * cover single and chunked uploads, multipart batches, command-line drops that a portal upload
 * then consumes, cancelling a staged chunk, and ransomware sample registration. Helpers build each
 * request, and assertStored waits for the stored image before checking the local storage target.
 */
package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pg.jobs.AgentRequests.base64;
import static com.pg.jobs.AgentRequests.body;
import static com.pg.jobs.AgentRequests.file;
import static com.pg.jobs.AgentRequests.part;
import static com.pg.jobs.AgentRequests.syncFileHeaders;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.pg.ApplicationTestBase;
import com.zallavia.pcbd.dao.impl.SyncBackUpImageDAOImpl;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;

/**
 * Sync jobs (shared/JOBS.md 8-11) as the sync client and the portal call them.
 */
class SyncJobTest extends ApplicationTestBase {

	/**
	 * Holds only a sync policy, so every upload made for it is expected to succeed.
	 */
	static final String USER = "h18-sync-user";
	static final String FULL_USER = "h18-full-user";
	static final String DEVICE = "h18-sync-device";

	@BeforeEach
	void syncUsers() {
		// This runs before the early return, so every test points storage at the local target even
		// when the users already exist.
		useLocalStorage(mongoTemplate);
		// Only USER's presence is checked: once an earlier test has seeded both users and their
		// policies, nothing is saved again, which avoids duplicate records.
		if (mongoTemplate.findOne(new Query(Criteria.where("userName").is(USER)), User.class) != null) {
			return;
		}
		SyncPolicy syncPolicy = new SyncPolicy();
		syncPolicy.setPolicyName("h18-sync-policy");
		mongoTemplate.save(syncPolicy);
		User user = new User();
		user.setUserName(USER);
		user.setSyncPolicyName("h18-sync-policy");
		mongoTemplate.save(user);
		// over its quota: 1 MB allowed by its policy, 2 MB already used by its sync files
		BackupPolicy quota = new BackupPolicy();
		quota.setPolicyName("h18-quota-policy");
		quota.setPolicyStorageSizeAllowed(1);
		mongoTemplate.save(quota);
		UserSyncOverView used = new UserSyncOverView();
		used.setStorageUtilized(2048);
		mongoTemplate.save(used);
		User full = new User();
		full.setUserName(FULL_USER);
		full.setSyncPolicyName("h18-sync-policy");
		full.setPolicyName("h18-quota-policy");
		full.setUserSyncOverView(used);
		mongoTemplate.save(full);
	}

	@Test
	void syncClientUploadsAFileAndItsChunks() throws Exception {
		byte[] data = "sync file body".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(data);
		// syncForm supplies the fields shared by sync uploads; the file part itself is added
		// separately.
		MultiValueMap<String, Object> form = AgentRequests.syncForm(USER, DEVICE, "/docs", "a.txt", data.length, md5);
		form.add("file", file(data, "a.txt"));
		ResponseEntity<String> single = rest.postForEntity("/sync/upload/file/", form, String.class);
		assertEquals(200, single.getStatusCodeValue());
		// assertStored returns the sync image, and assertRevision then looks up its _id in the
		// revision collection.
		assertRevision(assertStored(USER, "/docs", "a.txt"));

		byte[] first = "first chunk ".getBytes(StandardCharsets.UTF_8);
		byte[] second = "second chunk".getBytes(StandardCharsets.UTF_8);
		String firstName = DigestUtils.md5Hex(first);
		String secondName = DigestUtils.md5Hex(second);
		// whole is the 24-byte target b.txt ("first chunk " plus "second chunk", 12 bytes each);
		// its length and MD5 describe the file, while each chunk is named by its own MD5.
		byte[] whole = (new String(first, StandardCharsets.UTF_8) + new String(second, StandardCharsets.UTF_8))
				.getBytes(StandardCharsets.UTF_8);
		ResponseEntity<String> firstAnswer = rest.postForEntity("/sync/upload/file/chunks/",
				chunkForm(firstName, firstName + "," + secondName, whole, first), String.class);
		assertEquals(200, firstAnswer.getStatusCodeValue());
		// After the first chunk the server names the chunk it still expects in the nextChunk
		// header; after the last one it answers "-1".
		assertEquals(secondName, firstAnswer.getHeaders().getFirst("nextChunk"));
		ResponseEntity<String> lastAnswer = rest.postForEntity("/sync/upload/file/chunks/",
				chunkForm(secondName, firstName + "," + secondName, whole, second), String.class);
		assertEquals(200, lastAnswer.getStatusCodeValue());
		assertEquals("-1", lastAnswer.getHeaders().getFirst("nextChunk"));
		assertRevision(assertStored(USER, "/docs", "b.txt"));
	}

	@Test
	void syncClientSendsABatchOfFilesAndIsRefusedOverQuota() {
		byte[] one = "first file of the batch".getBytes(StandardCharsets.UTF_8);
		byte[] two = "second file of the batch".getBytes(StandardCharsets.UTF_8);
		// body joins both parts into one request body, so a single POST carries both files.
		byte[] batch = body(syncBatch(USER, "one.txt", one), syncBatch(USER, "two.txt", two));
		assertEquals(200, postBatch(batch));
		assertRevision(assertStored(USER, "/batch", "one.txt"));
		assertRevision(assertStored(USER, "/batch", "two.txt"));

		byte[] full = body(syncBatch(FULL_USER, "three.txt", one));
		// FULL_USER's recorded usage exceeds its policy allowance, so the batch is expected to get
		// 449 and to leave no sync image for that user.
		assertEquals(449, postBatch(full));
		assertEquals(0, mongoTemplate.count(new Query(Criteria.where("userName").is(FULL_USER)),
				SyncBackUpImageDAOImpl.DEFAULT_COLLECTION));
	}

	@Test
	void portalAndCommandLineUploadsAndCancel() throws Exception {
		// the command line's drop folder goes to the OS group zallavia, which a PG machine has
		assertEquals(0, new ProcessBuilder("sh", "-c", "getent group zallavia || groupadd zallavia").start().waitFor());
		// Uploads are disallowed for this MiniCloud, which the 405 case below relies on.
		MiniCloud refusing = new MiniCloud();
		refusing.setMiniCloudName("_mc_h18full");
		refusing.setAllowUpload(false);
		mongoTemplate.save(refusing);
		byte[] data = "dropped by the command line".getBytes(StandardCharsets.UTF_8);

		// drop answers the absolute path the command-line upload landed at, and portalUpload
		// passes that path on as the temporary file.
		String dropped = drop("c.txt", data);
		ResponseEntity<String> upload = portalUpload(dropped, "c.txt", "/portal/cmd", null);
		assertEquals(200, upload.getStatusCodeValue());
		// The revision id the portal returns in the syncRevisionId header must equal the _id of
		// the stored sync image.
		assertEquals(upload.getHeaders().getFirst("syncRevisionId"),
				assertStored(USER, "/portal/cmd", "c.txt").get("_id").toString());
		// A successful portal upload consumes the dropped file.
		assertTrue(!new File(dropped).exists());
		// Uploading the same name to the same path a second time is expected to answer 448.
		assertEquals(448, portalUpload(drop("c.txt", data), "c.txt", "/portal/cmd", null).getStatusCodeValue());
		// A file name containing '*' is expected to be refused with 406.
		assertEquals(406, portalUpload(drop("d.txt", data), "d*.txt", "/portal/cmd", null).getStatusCodeValue());
		HttpHeaders underMiniCloud = new HttpHeaders();
		underMiniCloud.add("fileUnderMC", "true");
		underMiniCloud.add("mcName", "_mc_h18full");
		// The fileUnderMC and mcName headers aim the upload at the refusing MiniCloud, so 405 is
		// expected.
		assertEquals(405, portalUpload(drop("e.txt", data), "e.txt", "/ZallaVia/_mc_h18full", underMiniCloud)
				.getStatusCodeValue());

		// The staged chunk is named by the same value sent as fileMD5, and the test expects the
		// cancel call to delete it.
		File staged = new File(BASE, "pg/upload/Portal/chunk/h18-cancelled-chunk");
		staged.getParentFile().mkdirs();
		Files.write(staged.toPath(), data);
		HttpHeaders cancel = new HttpHeaders();
		cancel.add("userName", USER);
		cancel.add("file-name", "f.txt");
		cancel.add("file-path", "/portal/cmd");
		cancel.add("file-size", String.valueOf(data.length));
		cancel.add("fileMD5", "h18-cancelled-chunk");
		assertEquals(200, rest.postForEntity("/cloud/pg/sync/portal/upload/cancel/", new HttpEntity<>(cancel),
				String.class).getStatusCodeValue());
		assertTrue(!staged.exists());
	}

	@Test
	void ransomwareSampleIsRegisteredUpToFifty() throws Exception {
		File sample = new File(BASE, "h18-sample.bin");
		Files.write(sample.toPath(), "encrypted looking sample".getBytes(StandardCharsets.UTF_8));
		// The MD5 is taken before posting, because a successful registration deletes the sample
		// file.
		String md5 = DigestUtils.md5Hex(Files.readAllBytes(sample.toPath()));
		assertEquals(200, postSample(sample));
		assertTrue(!sample.exists());
		RwSampleFileInfo registered = mongoTemplate.findOne(new Query(Criteria.where("md5Checksum").is(md5)),
				RwSampleFileInfo.class);
		assertEquals("h18-sample.bin", registered.getFileName());
		// a file outside the mount point is neither registered nor deleted, nor taken as a portal upload
		File outside = Files.createTempFile("pg-outside", ".bin").toFile();
		assertEquals(403, postSample(outside));
		assertEquals(403, portalUpload(outside.getAbsolutePath(), "outside.bin", "/portal/cmd", null).getStatusCodeValue());
		assertTrue(outside.exists());

		Query fillers = new Query(Criteria.where("fileName").is("h18-filler"));
		try {
			// Fillers are added until the collection holds 50 records, whatever it held before, so
			// the next sample would be the 51st; the finally block removes only the fillers and
			// keeps the sample registered above.
			while (mongoTemplate.count(new Query(), RwSampleFileInfo.class) < 50) {
				RwSampleFileInfo filler = new RwSampleFileInfo();
				filler.setFileName("h18-filler");
				mongoTemplate.insert(filler);
			}
			// New content gives the sample an MD5 that differs from the one registered above.
			Files.write(sample.toPath(), "one sample too many".getBytes(StandardCharsets.UTF_8));
			assertEquals(417, postSample(sample));
		} finally {
			mongoTemplate.remove(fillers, RwSampleFileInfo.class);
		}
	}

	private int postSample(File sample) {
		HttpHeaders headers = new HttpHeaders();
		// The only input is the Base64-encoded absolute path in the file-path header; the request
		// has no body.
		headers.add("file-path", base64(sample.getAbsolutePath()));
		return rest.postForEntity("/versions/1/clouds/pg/rwsample/upload/file/", new HttpEntity<>(headers), String.class)
				.getStatusCodeValue();
	}

	/** The command line drops a file on the PG; answers where it landed. */
	private String drop(String fileName, byte[] data) {
		HttpHeaders headers = new HttpHeaders();
		headers.add("userName", USER);
		headers.add("cloudName", "pg");
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("file", file(data, fileName));
		ResponseEntity<String> answer = rest.postForEntity("/cloud/pg/sync/cmd/new/upload/file/",
				new HttpEntity<>(form, headers), String.class);
		// The drop is expected to answer 202 and to leave the file at Portal/<Base64 user>/<name>
		// under BASE's sync-upload folder.
		assertEquals(202, answer.getStatusCodeValue());
		File dropped = new File(BASE, "pg/sync-upload/Portal/" + base64(USER) + "/" + fileName);
		assertTrue(dropped.isFile());
		return dropped.getAbsolutePath();
	}

	/**
	 * tmpPath is sent as given, while the name and path are Base64-encoded. fileSize is read from
	 * disk, so a missing file reports 0. When headers is not null, that same object gets the
	 * content type and the command-line flag.
	 */
	private ResponseEntity<String> portalUpload(String tmpPath, String fileName, String path, HttpHeaders headers) {
		Map<String, Object> body = new HashMap<>();
		body.put("fileTmpPath", tmpPath);
		body.put("fileName", base64(fileName));
		body.put("fileCompletePath", base64(path));
		body.put("fileSize", new File(tmpPath).length());
		body.put("userName", USER);
		body.put("gatewayName", "pg1");
		HttpHeaders all = headers == null ? new HttpHeaders() : headers;
		all.setContentType(MediaType.APPLICATION_JSON);
		all.add("isCmdLineExecution", "true");
		return rest.postForEntity("/cloud/pg/sync/portal/new/upload/file/", new HttpEntity<>(body, all), String.class);
	}

	/** One --PARABLUEOF part of the batch: a header block, then the file's bytes in Base64. */
	private static String syncBatch(String userName, String fileName, byte[] data) {
		// Every batch part uses the fixed path "/batch", which is where the tests look for the
		// stored files.
		return part(syncFileHeaders(userName, DEVICE, "h18-batch", "/batch", fileName, data), data);
	}

	private int postBatch(byte[] body) {
		// Only the status code is returned, because the batch tests check nothing else in the
		// answer.
		return AgentRequests.post(rest, "/sync/upload/files/all", body).getStatusCodeValue();
	}

	/**
	 * The size and MD5 passed to syncForm describe the whole file, while fileName and checkSum
	 * describe only this chunk; fileChunkNames lists every chunk in order.
	 */
	private MultiValueMap<String, Object> chunkForm(String chunkName, String chunkNames, byte[] whole, byte[] chunk) {
		MultiValueMap<String, Object> form = AgentRequests.syncForm(USER, DEVICE, "/docs", "b.txt", whole.length,
				DigestUtils.md5Hex(whole));
		form.add("token", "h18-token");
		form.add("fileChunkNames", chunkNames);
		form.add("fileName", chunkName);
		form.add("originalFileName", "b.txt");
		form.add("fileCompletePath", "/docs/b.txt");
		form.add("checkSum", DigestUtils.md5Hex(chunk));
		form.add("file", file(chunk, chunkName));
		return form;
	}

	/** The latest revision of the file is recorded and the upload engine moves its chunks to local storage. */
	private Document assertStored(String userName, String path, String fileName) {
		// JobSetup waits until the sync image for this user, path and name is recorded and returns
		// it.
		Document image = JobSetup.awaitSyncStored(mongoTemplate, userName, path, fileName);
		// Only checks that the local target's sync/<user>/1 folder is not empty; it does not check
		// which file is there.
		assertTrue(new File(localStorageTarget(mongoTemplate), "sync/" + userName + "/1").list().length > 0);
		return image;
	}

	private void assertRevision(Document image) {
		// A revision must exist in the fileRevision collection under the same _id as the sync
		// image.
		assertNotNull(mongoTemplate.findById(image.get("_id"), Document.class, "fileRevision"));
	}
}
