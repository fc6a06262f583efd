/*
 * Backs an agent file up to two object storage servers started as child processes, s3rver for S3
 * and azurite for Azure Blob, then restores it. Each test picks a free port and a temporary data
 * folder, starts the server, waits until it listens, builds a cloud storage credential for it and
 * calls roundTrip. roundTrip swaps the cloud's credentials for that one target, uploads, and waits
 * for the version to reach the target. It then counts the target's objects through a test-specific
 * supplier, restores and compares bytes, and puts the old credentials back even on failure. A
 * missing binary skips the test, and the servers that were started are destroyed after all tests.
 */
package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import com.pg.ApplicationTestBase;
import com.zallavia.pcbd.domain.BackUpImage;

/**
 * An agent backup whose chunks the upload engine stores in an S3 target (npm's s3rver) or an Azure Blob target
 * (npm's azurite), and the restore stream reads back. Both servers are started here from stubs/node_modules
 * (.ci/run installs them); the cloud's storage credential is set for each target and put back afterwards.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ObjectStorageTargetJobTest extends ApplicationTestBase {

	private static final String USER = "h22-objstore";
	private static final String DEVICE = "h22-objstore-device";
	private static final String PATH = "/home/h22/docs";
	/**
	 * Relative to the working folder; start looks each program up here.
	 */
	private static final File BIN = new File("stubs/node_modules/.bin");
	/**
	 * Bucket named in the S3 credential; s3rver's data folder gets a folder of this name.
	 */
	private static final String S3_BUCKET = "pg-chunks";
	// azurite's well-known development account
	private static final String AZURE_ACCOUNT = "devstoreaccount1";
	/**
	 * Base64 account key that accountSas decodes to sign the SAS.
	 */
	private static final String AZURE_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

	/**
	 * Null until its test starts it; stopServers skips the nulls.
	 */
	private Process s3rver;
	private Process azurite;
	/**
	 * Id of the one started batch that both tests upload into.
	 */
	private String batchId;

	@BeforeAll
	void createAgentData() {
		saveEncryptionKey(mongoTemplate);
		JobSetup.savePolicy(mongoTemplate, "h22-policy", 0);
		JobSetup.saveUserAndDevice(mongoTemplate, USER, DEVICE, "h22-policy", false);
		batchId = JobSetup.saveBatch(mongoTemplate, USER, DEVICE);
	}

	@AfterAll
	void stopServers() {
		for (Process process : new Process[] { s3rver, azurite }) {
			if (process != null) {
				process.destroy();
			}
		}
	}

	@Test
	void s3TargetStoresTheChunksAndTheRestoreReadsThemBack() throws Exception {
		File data = Files.createTempDirectory(BASE.toPath(), "s3rver").toFile();
		int port = freePort();
		s3rver = start(port, "s3rver", "-d", data.getPath(), "-a", "127.0.0.1", "-p", String.valueOf(port), "-s",
				"--allow-mismatched-signatures");
		// identity and credential are fixed values passed as they stand; endPointUrl points at the
		// server's local port.
		Document s3 = new Document("cloudName", "s3rver").append("provider", "s3").append("identity", "S3RVER")
				.append("credential", "S3RVER").append("endPointUrl", "http://127.0.0.1:" + port)
				.append("containerName", S3_BUCKET);
		byte[] content = "A file the agent backs up to the S3 target.\n".getBytes(StandardCharsets.UTF_8);
		// s3rver keeps an object as <bucket>/<key>._S3rver_object
		File userFolder = new File(data, S3_BUCKET + "/" + USER);
		roundTrip(s3, "s3.txt", content, () -> {
			String[] objects = userFolder.list((dir, name) -> name.endsWith("._S3rver_object"));
			return objects == null ? 0 : objects.length;
		});
	}

	@Test
	void azureBlobTargetStoresTheChunksAndTheRestoreReadsThemBack() throws Exception {
		File data = Files.createTempDirectory(BASE.toPath(), "azurite").toFile();
		int port = freePort();
		azurite = start(port, "azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port), "-l",
				data.getPath(), "--disableTelemetry", "-s");
		// jclouds takes the Azure endpoint from this property; azurite reads the account from the host name
		System.setProperty("azureblob.endpoint", "http://" + AZURE_ACCOUNT + ".localhost:" + port);
		// The same SAS is the target's credential and authorises the listing below.
		String sas = accountSas();
		Document azure = new Document("cloudName", "azurite").append("provider", "azureblob")
				.append("identity", AZURE_ACCOUNT).append("credential", sas);
		byte[] content = "A file the agent backs up to the Azure Blob target.\n".getBytes(StandardCharsets.UTF_8);
		// the blobs of the user's container, listed through azurite's path-style API
		URL list = new URL("http://127.0.0.1:" + port + "/" + AZURE_ACCOUNT + "/" + USER
				+ "?restype=container&comp=list&" + sas);
		roundTrip(azure, "azure.txt", content, () -> {
			try {
				// Counts "<Blob>" tags: splitting with limit -1 keeps empty pieces, so the piece
				// count minus one is the tag count, e.g. "x<Blob>y" gives 2 pieces, so 1.
				return IOUtils.toString(list, StandardCharsets.UTF_8).split("<Blob>", -1).length - 1;
			} catch (IOException e) {
				// IntSupplier cannot throw checked exceptions, so the IOException is wrapped.
				throw new IllegalStateException(e);
			}
		});
	}

	/** Backs the file up with the cloud's storage credential set to target, then restores it; puts the cloud back. */
	private void roundTrip(Document target, String fileName, byte[] content, IntSupplier objectsInTarget)
			throws IOException {
		// Replaces cloudCredentials with a one-element list holding target and returns the
		// previous value.
		Object credentials = JobSetup.useOnlyStorageTarget(mongoTemplate, target);
		try {
			assertEquals(200, AgentRequests.upload(rest, USER, DEVICE, batchId, PATH, fileName, content)
					.getStatusCodeValue());
			BackUpImage image = JobSetup.storedVersion(mongoTemplate, DEVICE, fileName);
			// One small file is expected to produce exactly one stored object.
			assertEquals(1, objectsInTarget.getAsInt(), "objects in " + target.getString("cloudName"));
			assertArrayEquals(content,
					AgentRequests.restore(rest, DEVICE, PATH, fileName, image.getId().toHexString()).get(fileName));
		} finally {
			// Runs in finally, so a failed assertion does not leave the cloud pointed at a server
			// that stopServers will kill.
			JobSetup.putBackStorageTargets(mongoTemplate, credentials);
		}
	}

	// an account SAS for blobs, signed with the development account's key (jclouds sends it as the query string)
	private static String accountSas() throws Exception {
		String version = "2019-02-02";
		String expiry = "2099-01-01T00:00:00Z";
		// Fields to sign, one per line: account, permissions rwdlac, service b, resource types
		// sco, empty start, expiry, empty IP range, empty protocol, version, and an empty last
		// field that ends the string with a newline; the query string below must repeat the same
		// values, or the signature does not match.
		String toSign = String.join("\n", AZURE_ACCOUNT, "rwdlac", "b", "sco", "", expiry, "", "", version, "");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Base64.getDecoder().decode(AZURE_KEY), "HmacSHA256"));
		// HMAC-SHA256 of the UTF-8 string under the decoded key, Base64-encoded.
		String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
		// The signature is URL-encoded because Base64 can contain +, / and =.
		return "sv=" + version + "&ss=b&srt=sco&sp=rwdlac&se=" + expiry + "&sig="
				+ URLEncoder.encode(signature, "UTF-8");
	}

	private static Process start(int port, String program, String... args) throws IOException {
		File binary = new File(BIN, program);
		// assumeTrue aborts the test as skipped, not failed, when the program is not installed.
		assumeTrue(binary.canExecute(), binary + " is not installed (npm install --prefix stubs)");
		List<String> command = Stream.concat(Stream.of(binary.getAbsolutePath()), Stream.of(args))
				.collect(Collectors.toList());
		// Output and errors go to one log under BASE; if the process dies before it listens,
		// awaitListening fails and names this log.
		File log = new File(BASE, program + ".log");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		JobSetup.awaitListening(process, port, program, log);
		return process;
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed before the port is handed
		// to the server.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
