/*
 * Drives admin endpoints of the full application and checks their side effects. updateProperties
 * must copy PGOverloadLimit from the cloud record into PCHelperConstant and open a window in which
 * agent uploads get 502; checkODBFolders must overwrite a report file; the demo-file upload must
 * land byte for byte in a temp file. graph and call talk to the seeded Microsoft 365 tenant
 * directly to build a OneDrive layout, and each test restores the properties, cloud fields and
 * records it changed, because the context and JVM properties are shared with other test classes.
 */
package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StreamUtils;

import com.pg.ApplicationTestBase;
import com.pg.MicrosoftStandIn;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import standin.M365StandIn;

/**
 * Admin calls (shared/JOBS.md job 6). checkODBFolders is tried without an ODB credential record (the report
 * says nothing was found), then with one: the PB library of the user's OneDrive is listed on the tenant's SharePoint
 * (the Microsoft 365 stand-in) and the folder over the item limit is named.
 */
class AdminCallsJobTest extends ApplicationTestBase {

	private static final String MAIL = "alexw@contoso.com";
	/**
	 * Selects the cloud record with cloudId 1 that ApplicationTestBase inserts.
	 */
	private static final Query CLOUD = new Query(Criteria.where("cloudId").is(1));

	@Test
	void updatePropertiesLoadsTheCloudSettingsAndHoldsBackupsBack() {
		String before = System.getProperty("PGOverloadLimit");
		mongoTemplate.updateFirst(CLOUD, new Update().set("PGOverloadLimit", 7), "cloud");
		try {
			assertEquals(200, rest.postForEntity("/cloud/pg/updateProperties", null, String.class).getStatusCodeValue());
			assertEquals(7, PCHelperConstant.getPGOverloadLimit());
			// for four minutes after a limit change the agents' uploads are answered 502
			assertEquals(502, upload());
			// Deleting the threadsCountModified entry ends the hold-back window at once, so the
			// same request is answered 400 instead of 502.
			MemoryStore.delete("threadsCountModified");
			assertEquals(400, upload());
		} finally {
			// Deleted again in case an assertion failed earlier, so later uploads elsewhere are
			// not answered 502.
			MemoryStore.delete("threadsCountModified");
			mongoTemplate.updateFirst(CLOUD, new Update().unset("PGOverloadLimit"), "cloud");
			if (before == null) {
				System.clearProperty("PGOverloadLimit");
			} else {
				System.setProperty("PGOverloadLimit", before);
			}
		}
	}

	@Test
	void checkOdbFoldersWritesItsReport() throws Exception {
		// The context is shared, so the user is saved only if no earlier test has added it.
		if (mongoTemplate.findOne(new Query(Criteria.where("userName").is("h21-admin-user")), User.class) == null) {
			User user = new User();
			user.setUserName("h21-admin-user");
			user.setEmailId(MAIL);
			mongoTemplate.save(user);
		}
		// The report sits at an absolute path outside the temp folder; seeding it with old text
		// lets the exact-match assertion prove the call rewrote the file rather than appending.
		File report = new File("/zallavia/reports/odbCheck.log");
		report.getParentFile().mkdirs();
		Files.write(report.toPath(), "old report".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, rest.postForEntity("/cloud/pg/checkODBFolders", null, String.class).getStatusCodeValue());
		assertEquals("No counterfeit found", new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));

		// with an ODB credential record the PB library of each user's OneDrive is listed on the tenant's SharePoint
		M365StandIn m365 = MicrosoftStandIn.start();
		String before = System.getProperty("CountOfODBFiles");
		// A fixed-time id so the finally block can remove exactly this record.
		ObjectId tokenId = new ObjectId(new Date(1000));
		try {
			String site = graph(m365, "GET", "/v1.0/sites?search=Alex", null).getJSONArray("value").getJSONObject(0)
					.getString("id");
			graph(m365, "POST", "/v1.0/sites/" + site + "/lists", "{\"displayName\":\"PB\",\"list\":{\"template\":\"documentLibrary\"}}");
			JSONArray drives = graph(m365, "GET", "/v1.0/users/" + MAIL + "/drives", null).getJSONArray("value");
			String pb = null;
			// The new library appears among the user's drives; the one whose webUrl ends in /PB is
			// kept, the last if several match.
			for (int i = 0; i < drives.length(); i++) {
				if (drives.getJSONObject(i).getString("webUrl").endsWith("/PB")) {
					pb = drives.getJSONObject(i).getString("id");
				}
			}
			// Three files in h27-big and one in h27-small; with CountOfODBFiles set to 2 below,
			// the count 3 is over the limit and reported, 1 is not.
			for (String file : new String[] { "h27-big/a.txt", "h27-big/b.txt", "h27-big/c.txt", "h27-small/a.txt" }) {
				graph(m365, "PUT", "/v1.0/drives/" + pb + "/root:/" + file + ":/content", "x");
			}
			// Raw document in the collection mapped to PciAuthorizationTokens, linking the user by
			// id to the tenant's SharePoint URL with the seeded refresh token, so the endpoint can
			// reach that OneDrive.
			Document token = new Document("_id", tokenId).append("userId",
					mongoTemplate.findOne(new Query(Criteria.where("userName").is("h21-admin-user")), User.class).getId())
					.append("cloudStorageType", "ONEDRIVE").append("sharePointUrl", m365.programSettings().get("MSSharePointUrl"))
					.append("refreshToken", "stand-in-seed-refresh-token");
			mongoTemplate.insert(token, mongoTemplate.getCollectionName(PciAuthorizationTokens.class));
			System.setProperty("CountOfODBFiles", "2");
			assertEquals(200, rest.postForEntity("/cloud/pg/checkODBFolders", null, String.class).getStatusCodeValue());
			String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
			assertTrue(text.contains(MAIL + " Path ('/personal/alexw_contoso_com/PB/h27-big' count 3"), text);
			assertFalse(text.contains("h27-small"), text);
		} finally {
			// Cleanup runs even on failure: the token record goes, the property is restored and
			// the server stops, freeing its port.
			mongoTemplate.remove(new Query(Criteria.where("_id").is(tokenId)), PciAuthorizationTokens.class);
			if (before == null) {
				System.clearProperty("CountOfODBFiles");
			} else {
				System.setProperty("CountOfODBFiles", before);
			}
			m365.stop();
		}
	}

	@Test
	void demoFileIsWrittenToTheTempFile() throws Exception {
		new File("/zallavia").mkdirs();
		byte[] data = new byte[10000];
		// A fixed seed gives the same 10000 bytes each run, and the temp file must hold exactly
		// them.
		new Random(21).nextBytes(data);
		assertEquals(200, rest.postForEntity("/cloud/pg/upload/demoFile", data, String.class).getStatusCodeValue());
		assertArrayEquals(data, Files.readAllBytes(new File("/zallavia/temp.tmp").toPath()));
	}

	/**
	 * Fetches a fresh app-only token by the client-credentials grant on every call, then sends the
	 * Graph request with it; the secret is URL-encoded because it travels in a form body, and the
	 * answer must parse as a JSON object.
	 */
	private static JSONObject graph(M365StandIn m365, String method, String path, String body) throws IOException {
		Map<String, String> settings = m365.programSettings();
		String token = new JSONObject(call("POST", "https://" + M365StandIn.LOGIN + "/" + settings.get("MSTenantId")
				+ "/oauth2/v2.0/token", null, "grant_type=client_credentials&client_id=" + settings.get("MSClientId")
						+ "&client_secret=" + URLEncoder.encode(settings.get("MSClientSecret"), "UTF-8")
						+ "&scope=https%3A%2F%2Fgraph.microsoft.com%2F.default")).getString("access_token");
		return new JSONObject(call(method, "https://" + M365StandIn.GRAPH + path, token, body));
	}

	private static String call(String method, String url, String token, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
		connection.setRequestMethod(method);
		if (token != null) {
			connection.setRequestProperty("Authorization", "Bearer " + token);
			connection.setRequestProperty("Content-Type", "application/json");
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getResponseCode sends the request; any status of 300 or above fails the test, naming
		// method, URL and code.
		assertTrue(connection.getResponseCode() < 300, method + " " + url + ": " + connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new String(StreamUtils.copyToByteArray(in), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Posts a one-part multipart body holding one byte, for a device UUID this class never saves
	 * and batch id 1, and returns only the HTTP status.
	 */
	private int upload() {
		byte[] body = AgentRequests.body(AgentRequests.part(AgentRequests.pairs("deviceUUID", "h21-no-such-device",
				"backupBatchId", "1"), new byte[1]));
		return AgentRequests.post(rest, "/upload/files/all", body).getStatusCodeValue();
	}
}
