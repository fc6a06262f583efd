package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import com.pg.ApplicationTestBase;
import com.zallavia.pcbd.domain.BackUpImage;

import standin.B2StandIn;
import standin.SwiftStandIn;

/**
 * An agent backup whose chunks the upload engine stores in a Backblaze B2 target or an OpenStack Swift target (the
 * stand-ins, started here) and the restore stream reads back; and the FTP copy the upload engine adds when
 * PropertyFileValueSyncFtpEnabled is set (Debian's python3-pyftpdlib, started here on port 21, the port the code
 * connects to). The cloud's storage credential is set for each target and put back afterwards.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OtherStorageTargetJobTest extends ApplicationTestBase {

	private static final String USER = "h23-agent";
	private static final String DEVICE = "h23-agent-device";
	private static final String PATH = "/home/h23/docs";
	private static final String BUCKET = "h23-pg-chunks";
	private static final String TENANT = "h23tenant";

	private B2StandIn b2;
	private SwiftStandIn swift;
	private Process ftp;
	private String batchId;

	@BeforeAll
	void startStandInsAndCreateAgentData() throws IOException {
		b2 = new B2StandIn(0);
		swift = new SwiftStandIn(0);
		// jclouds takes these endpoints from system properties: the code sets none for providers b2 and openstack-swift
		System.setProperty("b2.endpoint", "http://127.0.0.1:" + b2.port() + "/");
		System.setProperty("openstack-swift.endpoint", "http://127.0.0.1:" + swift.port() + "/v2.0/");
		saveEncryptionKey(mongoTemplate);
		JobSetup.savePolicy(mongoTemplate, "h23-policy", 0);
		JobSetup.saveUserAndDevice(mongoTemplate, USER, DEVICE, "h23-policy", false);
		batchId = JobSetup.saveBatch(mongoTemplate, USER, DEVICE);
	}

	@AfterAll
	void stopStandIns() {
		b2.stop();
		swift.stop();
		System.clearProperty("b2.endpoint");
		System.clearProperty("openstack-swift.endpoint");
		// The FTP server is started only by the FTP test, and not at all when pyftpdlib is
		// missing, so ftp may still be null here.
		if (ftp != null) {
			ftp.destroy();
		}
	}

	// a file over 5 MiB goes to B2 as a large file (BackBlazeUtil), a small one by jclouds' single upload
	@Test
	void b2TargetStoresSmallAndLargeChunksAndTheRestoreReadsThemBack() throws IOException {
		Document target = b2Target();
		// This file is under 5 MiB, so it goes by jclouds' single upload.
		roundTrip(target, "b2-small.txt", "A file the agent backs up to the B2 target.\n".getBytes(StandardCharsets.UTF_8),
				() -> b2.files(BUCKET));
		// 6 * 1024 * 1024 + 100 = 6,291,556 bytes, past the 5 MiB line; the fixed seed gives the
		// same content every run.
		byte[] large = new byte[6 * 1024 * 1024 + 100];
		new Random(23).nextBytes(large);
		// stored encrypted: 1 format byte, 16-byte IV, the ciphertext and a 32-byte tag
		assertEquals(large.length + 49, roundTrip(target, "b2-large.bin", large, () -> b2.files(BUCKET)).length);
	}

	@Test
	void swiftTargetStoresTheChunksAndTheRestoreReadsThemBack() throws IOException {
		// The identity takes the form tenant:user; the Swift store is then listed by TENANT and by
		// USER, the agent's user.
		Document target = new Document("cloudName", "h23-swift").append("provider", "openstack-swift")
				.append("identity", TENANT + ":h23-user").append("credential", "h23-password");
		roundTrip(target, "swift.txt", "A file the agent backs up to the Swift target.\n".getBytes(StandardCharsets.UTF_8),
				() -> swift.objects(TENANT, USER));
	}

	// the FTP setting is named for sync, but the upload engine sends every chunk there beside the credential's target;
	// the restore reads the credential's target (its FTP fetch writes to a sync folder the restore does not read)
	@Test
	void ftpGetsACopyOfEachChunkBesideTheCredentialTarget() throws Exception {
		File root = Files.createTempDirectory(BASE.toPath(), "ftp").toFile();
		// the code stores at <PropertyFileValueSyncUploadPath>/<chunk> on the FTP server
		File folder = new File(root, System.getProperty("PropertyFileValueSyncUploadPath"));
		assertTrue(folder.mkdirs());
		ftp = startFtp(root);
		// The FTP settings are set only once the server listens, and they are cleared in the
		// finally, so the other tests upload without an FTP copy.
		System.setProperty("PropertyFileValueSyncFtpEnabled", "true");
		System.setProperty("SyncFtpHostProperty", "127.0.0.1");
		System.setProperty("SyncFtpUserProperty", "h23-ftp");
		System.setProperty("SyncFtpPwdProperty", "h23-ftp-password");
		try {
			// The store given here is the FTP folder, so the one new object counted and returned
			// is the FTP copy.
			byte[] copy = roundTrip(b2Target(), "ftp.txt", "A file the agent backs up with the FTP copy on.\n"
					.getBytes(StandardCharsets.UTF_8), () -> {
						Map<String, byte[]> files = new HashMap<>();
						for (File file : folder.listFiles()) {
							files.put(file.getName(), JobSetup.readFile(file));
						}
						return files;
					});
			assertTrue(b2.files(BUCKET).values().stream().anyMatch(object -> Arrays.equals(object, copy)),
					"the FTP copy is the chunk stored in B2");
		} finally {
			for (String setting : new String[] { "PropertyFileValueSyncFtpEnabled", "SyncFtpHostProperty",
					"SyncFtpUserProperty", "SyncFtpPwdProperty" }) {
				System.clearProperty(setting);
			}
		}
	}

	private static Document b2Target() {
		return new Document("cloudName", "h23-b2").append("provider", "b2").append("identity", "h23-key-id")
				.append("credential", "h23-application-key").append("containerName", BUCKET);
	}

	/**
	 * Backs the file up with the cloud's storage credential set to target, sees one new object in the store, then
	 * restores the file; puts the cloud back. Answers the new object's bytes.
	 */
	private byte[] roundTrip(Document target, String fileName, byte[] content, Supplier<Map<String, byte[]>> store)
			throws IOException {
		// The previous storage credentials are kept and put back in the finally, so a failed
		// assertion does not leave this target in place for the next test.
		Object credentials = JobSetup.useOnlyStorageTarget(mongoTemplate, target);
		try {
			// Objects left by earlier uploads to the same store are taken off below, so only this
			// upload's object is counted.
			Set<String> before = store.get().keySet();
			assertEquals(200, AgentRequests.upload(rest, USER, DEVICE, batchId, PATH, fileName, content)
					.getStatusCodeValue());
			BackUpImage image = JobSetup.storedVersion(mongoTemplate, DEVICE, fileName);
			Map<String, byte[]> after = store.get();
			after.keySet().removeAll(before);
			// Even the 6 MiB file must land as a single object.
			assertEquals(1, after.size(), "new objects " + after.keySet());
			assertArrayEquals(content,
					AgentRequests.restore(rest, DEVICE, PATH, fileName, image.getId().toHexString()).get(fileName));
			return after.values().iterator().next();
		} finally {
			JobSetup.putBackStorageTargets(mongoTemplate, credentials);
		}
	}

	// Debian's python3-pyftpdlib lives in the system Python, which may not be the first python3 on the PATH
	private static Process startFtp(File root) throws Exception {
		String python = null;
		for (String candidate : new String[] { "/usr/bin/python3", "python3" }) {
			try {
				// An exit status of 0 means the import worked with this interpreter.
				if (new ProcessBuilder(candidate, "-c", "import pyftpdlib").start().waitFor() == 0) {
					python = candidate;
					break;
				}
			} catch (IOException e) {
				// not there, try the next
			}
		}
		// A missing pyftpdlib skips the test instead of failing it, and ftp stays null.
		assumeTrue(python != null, "python3-pyftpdlib is not installed");
		File log = new File(BASE, "pyftpdlib.log");
		// The -w flag allows uploads. The user and password must match SyncFtpUserProperty and
		// SyncFtpPwdProperty as the test sets them, and port 21 is the one the code connects to.
		Process process = new ProcessBuilder(python, "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "21", "-w", "-d",
				root.getPath(), "-u", "h23-ftp", "-P", "h23-ftp-password").redirectErrorStream(true).redirectOutput(log).start();
		// Uploads wait until port 21 accepts connections; the log is passed along for the case
		// where it never does.
		JobSetup.awaitListening(process, 21, "pyftpdlib", log);
		return process;
	}
}
