/*
 * Records one chunk of a deleted backup file for later removal from external storage. It writes a
 * raw document with the chunk name, owner, MD5 and the time of the call into a dedicated MongoDB
 * collection.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.DeleteExternalStorageDao;
import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DeleteExternalStorageDaoImpl implements DeleteExternalStorageDao {

	/**
	 * Raw Document entries are written here by name, because no mapped class selects the
	 * collection for them.
	 */
	public static final String COLLECTION = "backupFileForDeletion";

	@Autowired
	private MongoTemplate mongoTemplate;

	// a stored chunk of a deleted backup file, queued for removal from external storage
	@Override
	public void insertBackupFileForDeletion(int cloudId, String chunkFileName, String userName, String md5) {
		// createdTime holds the epoch milliseconds at the moment of this call.
		Document document = new Document("chunkFileName", chunkFileName).append("userName", userName).append("md5", md5)
				.append("createdTime", System.currentTimeMillis());
		// insert always adds a new document with a fresh _id, so queuing the same chunk twice
		// leaves two entries.
		mongoTemplate.insert(document, COLLECTION);
	}
}
