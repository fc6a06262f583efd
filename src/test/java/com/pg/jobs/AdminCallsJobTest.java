package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.pg.ApplicationTestBase;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.zallavia.pcbd.domain.User;

/**
 * Admin calls (shared/JOBS.md job 6). checkODBFolders is tried without an ODB credential record: the
 * SharePoint folder listing it would make then is not reached, and the report says nothing was found.
 */
class AdminCallsJobTest extends ApplicationTestBase {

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
			MemoryStore.delete("threadsCountModified");
			assertEquals(400, upload());
		} finally {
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
		if (mongoTemplate.findOne(new Query(Criteria.where("userName").is("h21-admin-user")), User.class) == null) {
			User user = new User();
			user.setUserName("h21-admin-user");
			user.setEmailId("h21-admin-user@example.com");
			mongoTemplate.save(user);
		}
		File report = new File("/zallavia/reports/odbCheck.log");
		report.getParentFile().mkdirs();
		Files.write(report.toPath(), "old report".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, rest.postForEntity("/cloud/pg/checkODBFolders", null, String.class).getStatusCodeValue());
		assertEquals("No counterfeit found", new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void demoFileIsWrittenToTheTempFile() throws Exception {
		new File("/zallavia").mkdirs();
		byte[] data = new byte[10000];
		new Random(21).nextBytes(data);
		assertEquals(200, rest.postForEntity("/cloud/pg/upload/demoFile", data, String.class).getStatusCodeValue());
		assertArrayEquals(data, Files.readAllBytes(new File("/zallavia/temp.tmp").toPath()));
	}

	private int upload() {
		byte[] body = AgentRequests.body(AgentRequests.part(AgentRequests.pairs("deviceUUID", "h21-no-such-device",
				"backupBatchId", "1"), new byte[1]));
		return AgentRequests.post(rest, "/upload/files/all", body).getStatusCodeValue();
	}
}
