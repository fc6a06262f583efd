/*
 * Checks the portal-facing endpoints on files a sync user uploaded through /sync/upload/file/.
 * @BeforeAll saves a sync policy, the user with an email, a mailbox device and a sync device, and
 * uploads report.txt and notes.txt, waiting until each is stored. The tests then download a file
 * with and without an access key, download a folder as a zip, record and follow a restore, and
 * queue an in-place mail restore. Names in query strings go base64- and URL-encoded through
 * encode.
 */
package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

import com.pg.ApplicationTestBase;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

/**
 * Portal downloads and restores (shared/JOBS.md 13, 14, 16, 17) of files a sync user uploaded.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PortalDownloadJobTest extends ApplicationTestBase {

	static final String USER = "h18-portal-user";
	/**
	 * The email is also the key the OTP record is saved under.
	 */
	static final String EMAIL = "h18-portal-user@mail.example";
	static final String DEVICE = "h18-portal-device";
	static final String MAILBOX = "h18-mailbox-device";

	static final byte[] REPORT = "the quarterly report".getBytes(StandardCharsets.UTF_8);
	static final byte[] NOTES = "meeting notes".getBytes(StandardCharsets.UTF_8);

	String reportId;

	@BeforeAll
	void uploadFiles() {
		useLocalStorage(mongoTemplate);
		SyncPolicy syncPolicy = new SyncPolicy();
		syncPolicy.setPolicyName("h18-portal-policy");
		mongoTemplate.save(syncPolicy);
		User user = new User();
		user.setUserName(USER);
		user.setEmailId(EMAIL);
		user.setSyncPolicyName("h18-portal-policy");
		mongoTemplate.save(user);
		// The OUTLOOK device holds the mail the in-place restore test saves.
		saveDevice(MAILBOX, "OUTLOOK");
		// no Office 365 policy for its type: the restore engine leaves its restore events alone
		saveDevice(DEVICE, "ONEDRIVE");
		// Only report.txt's version id is kept; notes.txt is checked in the zip test.
		reportId = upload("report.txt", REPORT);
		upload("notes.txt", NOTES);
	}

	private void saveDevice(String deviceUUID, String type) {
		Device device = new Device();
		device.setDeviceUUID(deviceUUID);
		device.setUserName(USER);
		device.setDeviceType(type);
		mongoTemplate.save(device);
	}

	/** The sync client uploads the file; answers its version id once the upload engine stored it. */
	private String upload(String fileName, byte[] data) {
		// The form carries the file's folder, name, size and md5, and the file itself as a
		// separate part.
		MultiValueMap<String, Object> form = AgentRequests.syncForm(USER, DEVICE, "/Documents", fileName, data.length,
				DigestUtils.md5Hex(data));
		form.add("file", AgentRequests.file(data, fileName));
		assertEquals(200, rest.postForEntity("/sync/upload/file/", form, String.class).getStatusCodeValue());
		// awaitSyncStored answers the stored record once the engine has it; its _id becomes the
		// backup id later requests send.
		return JobSetup.awaitSyncStored(mongoTemplate, USER, "/Documents", fileName).get("_id").toString();
	}

	@Test
	void portalDownloadsAFileAndChecksTheAccessKey() {
		// The first download has no access key and is answered with the file's bytes.
		String url = "/cloud/pg/portal/download/files/?isSync=true&userName=" + encode(USER) + "&loginUserName="
				+ encode(USER) + "&backupID=" + reportId;
		ResponseEntity<byte[]> download = rest.getForEntity(URI.create(url), byte[].class);
		assertEquals(200, download.getStatusCodeValue());
		assertArrayEquals(REPORT, download.getBody());

		// An OTP saved for the user's email with the current time makes the key 482913 valid.
		OTPValidation otp = new OTPValidation();
		otp.setUniqueId(EMAIL);
		otp.setToken("482913");
		otp.setModifiedTime(System.currentTimeMillis());
		mongoTemplate.save(otp);
		String withKey = url + "&userId=" + USER + "&accessKey=482913";
		download = rest.getForEntity(URI.create(withKey), byte[].class);
		assertEquals(200, download.getStatusCodeValue());
		assertArrayEquals(REPORT, download.getBody());
		// Moving modifiedTime ten minutes, 600000 ms, into the past makes the same key answer 451.
		mongoTemplate.updateFirst(new Query(Criteria.where("uniqueId").is(EMAIL)),
				Update.update("modifiedTime", System.currentTimeMillis() - 10 * 60 * 1000), OTPValidation.class);
		assertEquals(451, rest.getForEntity(URI.create(withKey), byte[].class).getStatusCodeValue());
	}

	@Test
	void portalDownloadsAFolderAsZip() throws Exception {
		HttpHeaders browser = new HttpHeaders();
		browser.add("user-agent", "Mozilla/5.0 Chrome/120.0");
		URI folder = URI.create("/cloud/pg/download/folderAsZip/?isSync=true&isFolder=true&fileName="
				+ encode("Documents") + "&filePath=" + encode("/") + "&userName=" + encode(USER) + "&loginUserName="
				+ encode(USER));
		ResponseEntity<String> zip = rest.exchange(folder, HttpMethod.GET, new HttpEntity<>(browser), String.class);
		assertEquals(200, zip.getStatusCodeValue());
		// The answer holds the zip's path base64-encoded in the file-download-path header; the
		// delete call needs it decoded.
		String path = zip.getHeaders().getFirst("file-download-path");
		assertNotNull(path);
		HttpHeaders delete = new HttpHeaders();
		delete.add("filePath", new String(Base64.getDecoder().decode(path), StandardCharsets.UTF_8));
		// the delete call only tells whether the zip is still on the PG
		assertEquals(200, rest.exchange("/cloud/pg/delete/zipFile/", HttpMethod.DELETE, new HttpEntity<>(delete),
				String.class).getStatusCodeValue());

		// The base64 path is URL-encoded because base64 may contain +, / and =.
		ResponseEntity<byte[]> stream = rest.getForEntity(URI.create("/cloud/pg/get/fileAsStream/?browser-type=Chrome"
				+ "&file-download-path=" + URLEncoder.encode(path, "UTF-8")), byte[].class);
		assertEquals(200, stream.getStatusCodeValue());
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(stream.getBody()))) {
			// Each entry is read to its end; names carry the folder prefix Documents/.
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				entries.put(entry.getName(), IOUtils.toByteArray(in));
			}
		}
		assertEquals(2, entries.size(), entries.keySet().toString());
		assertArrayEquals(REPORT, entries.get("Documents/report.txt"));
		assertArrayEquals(NOTES, entries.get("Documents/notes.txt"));
		// a file outside the mount point is neither streamed nor removed
		File outside = File.createTempFile("pg-outside", ".zip");
		rest.getForEntity(URI.create("/cloud/pg/get/fileAsStream/?browser-type=Chrome&file-download-path=" + URLEncoder
				.encode(Base64.getEncoder().encodeToString(outside.getPath().getBytes(StandardCharsets.UTF_8)), "UTF-8")),
				byte[].class);
		assertTrue(outside.exists());
		// streamed zips are removed from the PG
		assertEquals(507, rest.exchange("/cloud/pg/delete/zipFile/", HttpMethod.DELETE, new HttpEntity<>(delete),
				String.class).getStatusCodeValue());
	}

	@Test
	void portalRecordsARestoreAndFollowsItsProgress() {
		Map<String, Object> event = new HashMap<>();
		event.put("actionBy", "h18-admin");
		event.put("actionOnDeviceUUID", "h18-unknown-device");
		event.put("fileElement", Collections.singletonMap("backupId", reportId));
		String restoreEvents = "/versions/1/clouds/pg/restoreEvents/";
		// An unknown destination device is refused with 406; the same event for DEVICE is recorded
		// with the file's id and the device's user name.
		assertEquals(406, rest.postForEntity(restoreEvents, event, String.class).getStatusCodeValue());
		event.put("actionOnDeviceUUID", DEVICE);
		assertEquals(200, rest.postForEntity(restoreEvents, event, String.class).getStatusCodeValue());
		RestoreEvents recorded = mongoTemplate.findOne(new Query(Criteria.where("destinationDeviceUUID").is(DEVICE)),
				RestoreEvents.class);
		assertEquals(reportId, recorded.getFileInfo().getId());
		assertEquals(USER, recorded.getUserName());

		String progress = "/versions/1/clouds/pg/restoreEventsProgress/" + DEVICE;
		// Before the agent restores there is no progress, so 204.
		assertEquals(204, rest.getForEntity(progress, String.class).getStatusCodeValue());
		// the agent restores with the progress of the restore in its request headers
		HttpHeaders agent = new HttpHeaders();
		agent.add("sourceDeviceUUID", DEVICE);
		agent.add("isSync", "true");
		// folders-to-restore-count 4 and restored-folders-count 1 come back in the progress as
		// totalNoOfFilesForRestore and totalNoOfRestoreFilesForFolder; the restore answer itself
		// is not checked.
		agent.add("folders-to-restore-count", "4");
		agent.add("restored-folders-count", "1");
		agent.add("restored-size", "20");
		Map<String, Object> element = new HashMap<>();
		element.put("deviceUUID", DEVICE);
		element.put("backupId", reportId);
		rest.postForEntity("/versions/1/cloud/pg/download/files/all",
				new HttpEntity<>(Collections.singletonMap("restoreElements", Collections.singletonList(element)), agent),
				String.class);
		ResponseEntity<Map> answer = rest.getForEntity(progress, Map.class);
		assertEquals(200, answer.getStatusCodeValue());
		// The answer is a map; its first value is taken as the device's progress.
		Map<?, ?> reported = (Map<?, ?>) answer.getBody().values().iterator().next();
		assertEquals(DEVICE, reported.get("deviceUUID"));
		assertEquals(4, reported.get("totalNoOfFilesForRestore"));
		assertEquals(1, reported.get("totalNoOfRestoreFilesForFolder"));
	}

	@Test
	void portalQueuesAnInPlaceMailRestoreOnce() {
		// A mail version marked present on the mailbox device is saved directly, without an
		// upload.
		BackUpImage mail = new BackUpImage();
		mail.setId(new ObjectId());
		mail.setFileName("Quarterly review");
		mail.setDevicePath("/Inbox");
		mail.setDeviceUUID(MAILBOX);
		mail.setUserName(USER);
		mail.setMail(true);
		mail.setPresent(true);
		mongoTemplate.save(mail, "backUpImage");
		String url = "/cloud/pg/inPlaceRestore/mail/?userName=" + USER + "&loginUserName=" + encode("h18-admin")
				+ "&backupID=" + mail.getId().toHexString();
		// The first request queues a MailBackupBatch for the mailbox with the mail's id and the
		// decoded login user name; the same request again answers 455.
		assertEquals(200, rest.getForEntity(URI.create(url), String.class).getStatusCodeValue());
		MailBackupBatch queued = mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(MAILBOX)),
				MailBackupBatch.class);
		assertEquals(mail.getId().toHexString(), queued.getBackupId());
		assertEquals("h18-admin", queued.getRestoreByUserName());
		assertEquals(455, rest.getForEntity(URI.create(url), String.class).getStatusCodeValue());
	}

	/** Base64 as the portal sends names in query parameters, URL-encoded; such URLs go as java.net.URI as they are. */
	static String encode(String value) {
		// UTF-8 is a charset every Java platform supports, so the checked exception does not occur
		// and is rethrown unchecked.
		try {
			return URLEncoder.encode(AgentRequests.base64(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
