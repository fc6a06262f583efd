package com.pg.jobs;

import static com.pg.jobs.AgentRequests.restore;
import static com.pg.jobs.AgentRequests.upload;
import static com.pg.jobs.JobSetup.saveBatch;
import static com.pg.jobs.JobSetup.savePolicy;
import static com.pg.jobs.JobSetup.saveUserAndDevice;
import static com.pg.jobs.JobSetup.storedVersion;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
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
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import com.pg.ApplicationTestBase;
import com.pg.MicrosoftStandIn;
import com.pg.controller.Graph;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import okhttp3.Request;
import okhttp3.Response;
import standin.M365StandIn;

/**
 * Google Drive as the storage target (shared/JOBS.md 7), reached through a BluKryptStorageMapping, not a licence
 * detail: an agent backup's chunk goes to the Google Drive of the user's token record (the Microsoft 365 stand-in's
 * Google account, stubs/m365-seed.json) and the restore reads it back. Without the mapping the same user's chunks go
 * to the cloud's credential target, and neither Google Drive nor OneDrive gets anything.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GoogleDriveTargetJobTest extends ApplicationTestBase {

	/**
	 * User, device and path shared by both tests' uploads; the restore is asked for with the same
	 * device and path.
	 */
	private static final String USER = "h25-gd-user";
	private static final String DEVICE = "h25-gd-device";
	private static final String PATH = "/home/h25/drive";
	// the stand-in's Microsoft 365 user and Google account
	private static final String MAIL = "alexw@contoso.com";
	/**
	 * These three values go both into the token record and into the refresh-token grant that
	 * googleFiles sends.
	 */
	private static final String GOOGLE_CLIENT = "pg-stand-in.apps.googleusercontent.com";
	private static final String GOOGLE_SECRET = "pg-google-stand-in-secret";
	private static final String GOOGLE_REFRESH_TOKEN = "stand-in-google-refresh-token";
	/**
	 * Drive MIME type of folders, excluded by googleFiles so that only stored files are compared.
	 */
	private static final String FOLDER = "application/vnd.google-apps.folder";

	/**
	 * Used only by googleFiles, with absolute URLs for the Google token and Drive endpoints.
	 */
	private final RestTemplate google = new RestTemplate();
	private M365StandIn m365;
	/**
	 * Id of the one started batch that both tests upload into.
	 */
	private String batchId;

	@BeforeAll
	void startStandInAndCreateAgentData() throws Exception {
		m365 = MicrosoftStandIn.start();
		useLocalStorage(mongoTemplate);
		savePolicy(mongoTemplate, "h25-gd-policy", 0);
		saveUserAndDevice(mongoTemplate, USER, DEVICE, "h25-gd-policy", false);
		mongoTemplate.updateFirst(Query.query(Criteria.where("userName").is(USER)), Update.update("emailId", MAIL),
				User.class);
		batchId = saveBatch(mongoTemplate, USER, DEVICE);
		PciAuthorizationTokens token = new PciAuthorizationTokens();
		// The user's id is read back by name, because saveUserAndDevice does not return it.
		token.setUserId(mongoTemplate.findOne(Query.query(Criteria.where("userName").is(USER)), User.class).getId());
		token.setCloudStorageType(PciAuthorizationTokens.CloudStorageType.GOOGLEDRIVE);
		token.setEmailId(MAIL);
		token.setClientId(GOOGLE_CLIENT);
		token.setClientSecret(GOOGLE_SECRET);
		token.setRefreshToken(GOOGLE_REFRESH_TOKEN);
		mongoTemplate.save(token);
	}

	@AfterAll
	void stopStandIn() {
		m365.stop();
	}

	@Test
	void withoutMappingNothingGoesToGoogleDriveOrOneDrive() throws IOException {
		// Snapshot of the Drive's files, so files left by earlier tests or runs don't count.
		Map<String, byte[]> before = googleFiles();
		byte[] content = "A file backed up without a storage mapping.\n".getBytes(StandardCharsets.UTF_8);
		assertEquals(200, upload(rest, USER, DEVICE, batchId, PATH, "local.txt", content).getStatusCodeValue());
		// Blocks for up to 60 seconds until the version is in CLOUD, not busy and off the fileInfo
		// queue; fails if no version record exists.
		storedVersion(mongoTemplate, DEVICE, "local.txt");
		// The file went to the cloud's credential target instead: the user's backup folder there
		// holds exactly one entry.
		assertEquals(1, new File(localStorageTarget(mongoTemplate), "backup/" + USER + "/1").list().length);
		// Only ids are compared, so this checks that no Drive file was added or removed.
		assertEquals(before.keySet(), googleFiles().keySet());
		JSONArray drives = new JSONObject(graph("users/" + MAIL + "/drives")).getJSONArray("value");
		for (int i = 0; i < drives.length(); i++) {
			// No drive of the user may end in /PB, the library Office365JobTest checks as the
			// OneDrive for Business target; the failure message prints all drives.
			assertFalse(drives.getJSONObject(i).getString("webUrl").endsWith("/PB"), drives.toString());
		}
	}

	@Test
	void mappingSendsTheChunksToGoogleDriveAndTheRestoreReadsThemBack() throws IOException {
		// Cloud record 1, read and updated as a raw document in the "cloud" collection.
		Query cloud = Query.query(Criteria.where("cloudId").is(1));
		// The flag's previous value, which the finally block writes back (0 if it was absent).
		Object blukryptStorageEnabled = mongoTemplate.findOne(cloud, Document.class, "cloud").get("blukryptStorageEnabled");
		BluKryptStorageMapping mapping = new BluKryptStorageMapping();
		mapping.setGDEnabled(true);
		mongoTemplate.save(mapping);
		// The test turns on both the mapping and the cloud flag before uploading.
		mongoTemplate.updateFirst(cloud, Update.update("blukryptStorageEnabled", 1), "cloud");
		try {
			Map<String, byte[]> before = googleFiles();
			byte[] content = "A file backed up to Google Drive.\n".getBytes(StandardCharsets.UTF_8);
			assertEquals(200, upload(rest, USER, DEVICE, batchId, PATH, "drive.txt", content).getStatusCodeValue());
			String backupId = storedVersion(mongoTemplate, DEVICE, "drive.txt").getId().toHexString();
			Map<String, byte[]> added = googleFiles();
			// Leaves only the ids that were not there before the upload.
			added.keySet().removeAll(before.keySet());
			// One small file must add exactly one Drive file; the message lists the new ids.
			assertEquals(1, added.size(), added.keySet().toString());
			// stored encrypted: 1 format byte, 16-byte IV, the ciphertext and a 32-byte tag
			assertEquals(content.length + 49, added.values().iterator().next().length);

			// The restore answers bytes by file name, and they must equal the original plaintext.
			assertArrayEquals(content, restore(rest, DEVICE, PATH, "drive.txt", backupId).get("drive.txt"));
		} finally {
			// Removes every mapping document, not only the one saved here, so later tests see no
			// mapping.
			mongoTemplate.remove(new Query(), BluKryptStorageMapping.class);
			mongoTemplate.updateFirst(cloud, Update.update("blukryptStorageEnabled",
					blukryptStorageEnabled == null ? 0 : blukryptStorageEnabled), "cloud");
		}
	}

	/** The files (not folders) in the stand-in's Google Drive, by id, read with the account's refresh token. */
	private Map<String, byte[]> googleFiles() {
		// A MultiValueMap body makes RestTemplate send the grant as a form; the refresh-token
		// grant answers an access token for the Drive calls.
		MultiValueMap<String, String> grant = new LinkedMultiValueMap<>();
		grant.add("client_id", GOOGLE_CLIENT);
		grant.add("client_secret", GOOGLE_SECRET);
		grant.add("refresh_token", GOOGLE_REFRESH_TOKEN);
		grant.add("grant_type", "refresh_token");
		HttpHeaders bearer = new HttpHeaders();
		bearer.setBearerAuth(new JSONObject(google.postForObject("https://oauth2.googleapis.com/token", grant,
				String.class)).getString("access_token"));
		// One entity carrying the bearer header serves the listing and every download.
		HttpEntity<Void> request = new HttpEntity<>(bearer);
		// RestTemplate expands and encodes the q template variable; the query keeps files that are
		// neither folders nor trashed.
		JSONArray files = new JSONObject(google.exchange("https://www.googleapis.com/drive/v3/files?q={q}",
				HttpMethod.GET, request, String.class, "mimeType != '" + FOLDER + "' and trashed = false").getBody())
						.getJSONArray("files");
		Map<String, byte[]> contents = new HashMap<>();
		for (int i = 0; i < files.length(); i++) {
			String id = files.getJSONObject(i).getString("id");
			// alt=media answers the file's bytes rather than its metadata.
			contents.put(id, google.exchange("https://www.googleapis.com/drive/v3/files/{id}?alt=media", HttpMethod.GET,
					request, byte[].class, id).getBody());
		}
		return contents;
	}

	// read through Microsoft Graph with the program's client of the stand-in's application
	private static String graph(String path) throws IOException {
		Request request = new Request.Builder().url("https://graph.microsoft.com/v1.0/" + path).build();
		// Asserts 200, with the path as the message, and returns the body text; try-with-resources
		// closes the response in either case.
		try (Response response = Graph.getInstance().getOkHttpClient().newCall(request).execute()) {
			assertEquals(200, response.code(), path);
			return response.body().string();
		}
	}
}
