package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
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
		SyncJobTest.useLocalStorage(mongoTemplate);
		SyncPolicy policy = new SyncPolicy();
		policy.setPolicyName("h21-av-policy");
		policy.setEnableAVScan(true);
		mongoTemplate.save(policy);
		User user = new User();
		user.setUserName("h21-av-user");
		user.setSyncPolicyName("h21-av-policy");
		mongoTemplate.save(user);

		byte[] data = EICAR.getBytes(StandardCharsets.US_ASCII);
		String[] headers = { "cloudName: pg", "userName: h21-av-user", "gatewayName: pg1", "deviceUUID: h21-av-device",
				"file-name: eicar.com", "file-path: /av", "file-size: " + data.length, "fileMD5: " + DigestUtils.md5Hex(data),
				"meta-data: x", "is-exists: false", "is-folder: false", "modified: 1700000000000",
				"backupBatchId: h21-av-batch" };
		String body = "\r\n----PARABLUEOF\r\n" + String.join("\r\n", headers) + "\r\n\r\n"
				+ Base64.getEncoder().encodeToString(data) + "\r\n----PARABLUEOF--\r\n";
		assertEquals(200, rest.postForEntity("/sync/upload/files/all", body.getBytes(StandardCharsets.US_ASCII),
				String.class).getStatusCodeValue());
		Document revision = mongoTemplate.findOne(
				new Query(Criteria.where("userName").is("h21-av-user").and("fileName").is("eicar.com")), Document.class,
				SyncBackUpImageDAOImpl.DEFAULT_COLLECTION);
		assertNotNull(revision);
	}
}
