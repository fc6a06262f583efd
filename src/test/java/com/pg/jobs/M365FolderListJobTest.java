package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static com.pg.jobs.AgentRequests.base64;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.pg.ApplicationTestBase;
import com.pg.MicrosoftStandIn;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import standin.M365StandIn;

/**
 * Microsoft 365 destination folder lists (shared/JOBS.md 18) of the mailbox, OneDrive and SharePoint site of the
 * Microsoft 365 stand-in's seeded user (stubs/m365-seed.json).
 */
class M365FolderListJobTest extends ApplicationTestBase {

	static final String USER = "h20-m365-user";
	static final String DEVICE = "h20-m365-device";
	static final String MAIL = "alexw@contoso.com";
	/**
	 * Site id stored on the user; the site folder list is read for it.
	 */
	static final String SITE = "contoso.sharepoint.com,4f1c2b3a-7d6e-4a59-8c0b-1e2d3f4a5b6c,9a8b7c6d-5e4f-4321-a0b9-c8d7e6f5a4b3";

	static M365StandIn m365;

	@BeforeAll
	static void startMicrosoft365() throws Exception {
		m365 = MicrosoftStandIn.start();
	}

	@AfterAll
	static void stopMicrosoft365() {
		m365.stop();
	}

	@BeforeEach
	void m365User() {
		// Graph calls are made when the cloud has the Graph API turned on (a setting, not a licence detail)
		mongoTemplate.updateFirst(new Query(Criteria.where("cloudId").is(1)), new Update().set("graphApiEnabled", 1),
				"cloud");
		// The user and device are created only once and the second test reuses them, while the
		// Graph flag is still set before every test.
		if (mongoTemplate.findOne(new Query(Criteria.where("userName").is(USER)), User.class) != null) {
			return;
		}
		User user = new User();
		user.setUserName(USER);
		user.setEmailId(MAIL);
		user.setSiteId(SITE);
		mongoTemplate.save(user);
		Device device = new Device();
		device.setDeviceUUID(DEVICE);
		device.setUserName(USER);
		mongoTemplate.save(device);
	}

	@Test
	void listsTheMailboxOneDriveAndSiteFolders() {
		// Top-level lists are compared in the order the endpoint answers them.
		assertEquals(Arrays.asList("Inbox", "Sent Items", "Drafts", "Deleted Items"), folders("mail/folders/" + DEVICE, null));
		// Here folderpath is sent as plain text, with the device in the URL path.
		assertEquals(Collections.singletonList("Projects"), folders("mail/folders/" + DEVICE, header("folderpath", "Inbox")));
		assertEquals(Arrays.asList("Documents", "Photos"), folders("onedrive/folders/" + DEVICE, null));
		assertEquals(Collections.singletonList("Reports"),
				folders("onedrive/folders/" + DEVICE, header("folderpath", "Documents")));
		assertEquals(Collections.singletonList("Documents"), folders("site/folders/" + DEVICE, null));
		// Without a device in the URL path, the user is named by a Base64 userName header, and the
		// folder path is Base64 as well.
		HttpHeaders byUserName = header("userName", base64(USER));
		byUserName.set("folderpath", base64("Documents"));
		assertEquals(Collections.singletonList("Reports"), folders("onedrive/folders", byUserName));
	}

	@Test
	void refusesAnUnknownDevice() {
		assertEquals(406, get("mail/folders/h20-no-such-device", null).getStatusCodeValue());
	}

	/**
	 * Asserts 200, with the body as the message, and returns the answer's stringList array.
	 */
	private List<Object> folders(String path, HttpHeaders headers) {
		ResponseEntity<String> answer = get(path, headers);
		assertEquals(200, answer.getStatusCodeValue(), answer.getBody());
		return new JSONObject(answer.getBody()).getJSONArray("stringList").toList();
	}

	private ResponseEntity<String> get(String path, HttpHeaders headers) {
		// A null headers argument sends the request without extra headers.
		return rest.exchange("/versions/1/clouds/pg/" + path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
	}

	private static HttpHeaders header(String name, String value) {
		HttpHeaders headers = new HttpHeaders();
		headers.set(name, value);
		return headers;
	}
}
