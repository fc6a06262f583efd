/*
 * Looks up mini clouds and sync upload records in MongoDB through the injected MongoTemplate. Mini
 * clouds come from MiniCloud's own collection, found by name ignoring case or by id. Sync uploads
 * are BackupFile documents read from the separate syncBackupFile collection, newest first.
 */
package com.pg.dao.impl;

import com.pg.dao.SyncFileDao;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.MiniCloud;
import java.util.List;
import java.util.regex.Pattern;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class SyncFileDaoImpl implements SyncFileDao {

	// the upload records (BackupFile) of sync files; those of backups are in the BackupFile class's collection
	public static final String SYNC_BACKUP_FILE = "syncBackupFile";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<MiniCloud> getAllMiniClouds(int cloudId) {
		return mongoTemplate.findAll(MiniCloud.class);
	}

	// mini cloud names are compared ignoring case, as the paths that name them are
	@Override
	public MiniCloud getMiniCloudByName(int cloudId, String miniCloudName) {
		// Pattern.quote makes characters such as '.' match literally, and the anchors require the
		// whole name, so "Team.A" matches "team.a" but not "TeamXA" or "Team.AB".
		Query query = new Query(Criteria.where("miniCloudName").regex("^" + Pattern.quote(miniCloudName) + "$", "i"));
		return mongoTemplate.findOne(query, MiniCloud.class);
	}

	@Override
	public MiniCloud getMiniCloudById(int cloudId, String miniCloudId) {
		// A string that is not a valid ObjectId gives null instead of the exception the ObjectId
		// constructor would throw.
		return ObjectId.isValid(miniCloudId) ? mongoTemplate.findById(new ObjectId(miniCloudId), MiniCloud.class) : null;
	}

	@Override
	public BackupFile getLastSyncFile(int cloudId, String cloudName, String userName) {
		// Sorting _id descending puts the most recently created record first, since an ObjectId
		// begins with its creation second; the result is null when the user has no record.
		Query query = new Query(Criteria.where("userName").is(userName)).with(Sort.by(Sort.Direction.DESC, "_id"));
		return mongoTemplate.findOne(query, BackupFile.class, SYNC_BACKUP_FILE);
	}
}
