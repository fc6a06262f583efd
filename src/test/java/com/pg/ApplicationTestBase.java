package com.pg;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

import org.bson.Document;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import com.zallavia.pcbd.domain.EncryptionKey;

/**
 * Starts the whole application on a random port against the in-process MongoDB stand-in, with
 * the program's folders in a temp folder. Every test class extending it shares one context.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApplicationTestBase {

	/**
	 * Bound once per JVM in a static initializer on a free port. Every subclass and context reuses
	 * this one in-memory server, and mongo() reads its port back.
	 */
	private static final InetSocketAddress MONGO = new MongoServer(new MemoryBackend()).bind();
	protected static final File BASE;

	static {
		// These must be set before Spring reads them. A static block runs at class load, ahead of
		// context start.
		try {
			BASE = Files.createTempDirectory("pg-test").toFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Each path setting below sits under this folder. With cloud name pg, the upload path
		// becomes BASE/pg/upload/, which is where AgentBackupJobTest looks for staged chunks.
		String base = BASE.getAbsolutePath() + "/";
		System.setProperty("PropertyFileValueParacloudMountPoint", base);
		System.setProperty("ZallaviaFolderBasePath", base);
		System.setProperty("MntTempChunkPath", base + "tempchunk/");
		System.setProperty("PropertyFileValueDefaultUploadPath", base + "{cloudName}/upload/");
		System.setProperty("PropertyFileValueDefaultSyncUploadPath", base + "{cloudName}/sync-upload/");
		System.setProperty("PropertyFileSIEMPath", base + "{cloudName}/siem/");
		System.setProperty("PropertyFileValueSyncUploadPath", base + "syncupload");
		// the upload engine moves queued files to the storage target every 2 seconds instead of every 30
		System.setProperty("UploadEngineIntervalSeconds", "2");
		// the Office 365 backup takes the queued Microsoft 365 items every 2 seconds instead of every minute
		System.setProperty("StorageServiceIntervalSeconds", "2");
		// the SIEM export every 2 seconds instead of every hour (it does nothing while no SIEM credentials are stored)
		System.setProperty("SIEMExportIntervalSeconds", "2");
		// the cloud record the engines read when the application starts (the restore engine keeps this copy), its
		// storage target local storage
		try (MongoClient client = new MongoClient(new ServerAddress(MONGO))) {
			// This goes through the driver directly because no context exists yet. cloudId 1 is
			// the record that useLocalStorage and localStorageTarget look up later.
			client.getDatabase("pg").getCollection("cloud").insertOne(new Document("cloudId", 1).append("cloudName", "pg")
					.append("cloudCustomisableDetails", Collections.emptyList())
					.append("cloudCredentials", Collections.singletonList(new Document("cloudName", "localStorage")
							.append("endPointUrl", new File(BASE, "local-storage").getAbsolutePath()))));
		}
	}

	@DynamicPropertySource
	static void mongo(DynamicPropertyRegistry registry) {
		// The supplier runs while the context is built, after the static block has bound MONGO, so
		// the port is already known.
		registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO.getPort() + "/pg");
	}

	@Autowired
	protected TestRestTemplate rest;

	@Autowired
	protected MongoTemplate mongoTemplate;

	/** Chunks are encrypted with the newest encryption key: one is added if there is none. */
	protected static void saveEncryptionKey(MongoTemplate mongoTemplate) {
		// Only the count is checked. Any existing key is kept, so repeated calls add at most one.
		if (mongoTemplate.count(new Query(), EncryptionKey.class) == 0) {
			EncryptionKey key = new EncryptionKey();
			key.setSaltKey("salt-key-of-the-test-cloud");
			mongoTemplate.save(key);
		}
	}

	/**
	 * The cloud's storage target is local storage (a credential record, not a licence detail), with an encryption key;
	 * both added once, whoever comes first.
	 */
	protected static void useLocalStorage(MongoTemplate mongoTemplate) {
		saveEncryptionKey(mongoTemplate);
		Document localStorage = new Document("cloudName", "localStorage").append("endPointUrl",
				new File(BASE, "local-storage").getAbsolutePath());
		// The ne filter on cloudCredentials.cloudName matches only when no credential named
		// localStorage exists. The static block already adds one, so this push normally matches
		// nothing and never adds a duplicate.
		mongoTemplate.updateFirst(
				new Query(Criteria.where("cloudId").is(1).and("cloudCredentials.cloudName").ne("localStorage")),
				new Update().push("cloudCredentials", localStorage), "cloud");
	}

	/**
	 * Throws NullPointerException when there is no cloudId 1 record, and NoSuchElementException
	 * when that record has no localStorage credential.
	 */
	protected static File localStorageTarget(MongoTemplate mongoTemplate) {
		Document cloud = mongoTemplate.findOne(new Query(Criteria.where("cloudId").is(1)), Document.class, "cloud");
		return new File(cloud.getList("cloudCredentials", Document.class).stream()
				.filter(credential -> "localStorage".equals(credential.get("cloudName"))).findFirst().get()
				.getString("endPointUrl"));
	}
}
