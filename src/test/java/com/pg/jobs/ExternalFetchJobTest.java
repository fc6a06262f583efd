/*
 * Checks two PG paths that call out to the portal: fetching a backed-up file for external storage,
 * and refusing an upload over quota. A PortalStandIn server is started before the tests, seeded
 * with the PG's own encryption key as salt key and with an access token. The PG is pointed at it
 * through the system property named by PORTAL_URL, whose earlier value is put back afterwards.
 * Each test then checks the answer and looks for the calls the server recorded.
 */
package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.pg.ApplicationTestBase;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.BackUpImage;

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
		useLocalStorage(mongoTemplate);
		Properties seed = new Properties();
		// The salt key is the PG's own key from getEncryptionKey, so the stored file can be
		// rebuilt with what the portal hands back.
		seed.setProperty("saltKey", utilService.getEncryptionKey(1, "backup"));
		seed.setProperty("pcitoken.accessToken", "h19-access-token");
		portal = new PortalStandIn(0, seed);
		// setProperty answers the previous value, kept so stopPortal can restore or clear it.
		previousPortalUrl = System.setProperty(PORTAL_URL, "http://127.0.0.1:" + portal.port());
		JobSetup.savePolicy(mongoTemplate, "h19-fetch-policy", 0);
		JobSetup.saveUserAndDevice(mongoTemplate, USER, DEVICE, "h19-fetch-policy", false);
		JobSetup.savePolicy(mongoTemplate, "h19-fetch-small-quota", 1);
		JobSetup.saveUserAndDevice(mongoTemplate, FULL_USER, "h19-fetch-device-full", "h19-fetch-small-quota", false);
		// The full device has 2048 recorded as used under the small-quota policy, which the
		// over-quota test expects to be refused.
		JobSetup.saveStorageUtilized(mongoTemplate, "h19-fetch-device-full", 2048);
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
		BackUpImage image = JobSetup.storedVersion(mongoTemplate, DEVICE, "fetched.txt");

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
		// The fetch answers the md5 and size of the rebuilt file in headers, to compare with
		// CONTENT.
		assertEquals(DigestUtils.md5Hex(CONTENT), fetch.getHeaders().getFirst("fileMD5"));
		assertEquals(String.valueOf(CONTENT.length), fetch.getHeaders().getFirst("file-size"));
		// The PG must have asked for a token for the user and for the encryption key of cloud pg.
		assertTrue(received("pcitoken", call -> USER.equals(call.headers.get("username"))));
		assertTrue(received("load/encryptionKey/", call -> "pg".equals(call.cloudName)));
		// a fetch that fails answers so
		headers.set("deviceUUID", "h19-unknown-device");
		assertEquals(500, rest.exchange("/download/externalFile/", HttpMethod.GET, new HttpEntity<>(headers),
				String.class).getStatusCodeValue());
	}

	@Test
	void overQuotaUploadIsRefusedAndMailedToThePortal() throws Exception {
		// 449 is the over-quota answer, and the PG mails the portal a backup-limit-reached action
		// for the user.
		assertEquals(449, upload(FULL_USER, "h19-fetch-device-full").getStatusCodeValue());
		assertTrue(received("mail", call -> "backup-limit-reached".equals(call.fields.get("action"))
				&& FULL_USER.equals(call.fields.get("actionOn"))));
	}

	/**
	 * True if any call recorded so far, from this test or an earlier one, has this name and passes
	 * the predicate.
	 */
	private boolean received(String call, Predicate<PortalStandIn.Call> matches) {
		List<PortalStandIn.Call> calls = portal.received();
		return calls.stream().anyMatch(received -> received.call.equals(call) && matches.test(received));
	}

	private ResponseEntity<byte[]> upload(String userName, String deviceUUID) {
		// Each upload gets a fresh batch for its user and device.
		return AgentRequests.upload(rest, userName, deviceUUID, JobSetup.saveBatch(mongoTemplate, userName, deviceUUID),
				PATH, "fetched.txt", CONTENT);
	}
}
