package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.pg.ApplicationTestBase;
import com.zallavia.pcbd.dao.impl.SyncBackUpImageDAOImpl;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

/**
 * Every call to clamd (CheckClamAV) sits behind the "AV Scan Enabled" licence detail, which no test adds: a sync
 * upload of the EICAR test file by a user whose sync policy asks for scans is stored unscanned, although clamd
 * (stubs/clamd.sh, started by .ci/run) would flag it.
 */
class AntivirusJobTest extends ApplicationTestBase {

	private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	@Test
	void eicarIsNotScannedWithoutTheAvLicence() {
		// Stores uploads in the local storage target.
		useLocalStorage(mongoTemplate);
		SyncPolicy policy = new SyncPolicy();
		policy.setPolicyName("h21-av-policy");
		// The policy asks for scans; the stored revision below shows no scan blocked the upload.
		policy.setEnableAVScan(true);
		mongoTemplate.save(policy);
		User user = new User();
		user.setUserName("h21-av-user");
		user.setSyncPolicyName("h21-av-policy");
		mongoTemplate.save(user);

		byte[] data = EICAR.getBytes(StandardCharsets.US_ASCII);
		Map<String, String> headers = AgentRequests.syncFileHeaders("h21-av-user", "h21-av-device", "h21-av-batch", "/av",
				"eicar.com", data);
		// Replaces the current time with a fixed one; the header keeps its place in the block.
		headers.put("modified", "1700000000000");
		assertEquals(200, AgentRequests.post(rest, "/sync/upload/files/all",
				AgentRequests.body(AgentRequests.part(headers, data))).getStatusCodeValue());
		Document revision = mongoTemplate.findOne(
				new Query(Criteria.where("userName").is("h21-av-user").and("fileName").is("eicar.com")), Document.class,
				SyncBackUpImageDAOImpl.DEFAULT_COLLECTION);
		// EICAR content was stored, because the scan only runs with the licence detail.
		assertNotNull(revision);
	}
}
