/*
 * Reads users and their backup, sync and Office backup policies by name from the collections
 * Spring maps to each class. It also records which storage path a user's sync or backup chunks
 * currently use. The lookups return null when nothing matches.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class UserDaoImpl implements UserDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Shared by the backup and sync lookups. Each class still reads its own mapped collection, so
	 * the same policy name can exist in both.
	 */
	private static Query byPolicyName(String policyName) {
		return new Query(Criteria.where("policyName").is(policyName));
	}

	@Override
	public User getUserByName(int cloudId, String userName) {
		// findOne returns null for an unknown user name.
		return mongoTemplate.findOne(new Query(Criteria.where("userName").is(userName)), User.class);
	}

	@Override
	public BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName) {
		return mongoTemplate.findOne(byPolicyName(policyName), BackupPolicy.class);
	}

	@Override
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
		return mongoTemplate.findOne(byPolicyName(policyName), SyncPolicy.class);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForPolicyName(int cloudId, String policyName, String policyType) {
		// An Office policy must match both name and type; the right name with another type returns
		// null.
		Query query = new Query(Criteria.where("policyName").is(policyName).and("type").is(policyType));
		return mongoTemplate.findOne(query, OfficeBackupPolicy.class);
	}

	// the storage folder the user's chunks currently go to, one for sync and one for backup
	@Override
	public void updateUserStoragePath(int cloudId, String userName, String cloudStoragePath, boolean isSync) {
		// isSync chooses which of the two path fields is written; the other field keeps its value.
		String field = isSync ? "cloudSyncStoragePath" : "cloudBkpStoragePath";
		// updateFirst changes only the first user with this name and inserts nothing when no user
		// matches.
		mongoTemplate.updateFirst(new Query(Criteria.where("userName").is(userName)),
				new Update().set(field, cloudStoragePath), User.class);
	}
}
