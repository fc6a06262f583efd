/*
 * Reads the cloud-wide Microsoft Graph tokens, meaning the OneDrive token entry that has no user
 * id. It loads them as MSGTokens from the collection Spring maps to PciAuthorizationTokens, so
 * both classes read the same stored documents.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class PciAuthorizationTokensDaoImpl implements PciAuthorizationTokensDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	// the Microsoft Graph tokens of the cloud: its OneDrive token record that belongs to no single user
	@Override
	public MSGTokens getMSGTokens(int cloudId) {
		// The storage type is matched as the enum constant's name string. is(null) on userId also
		// matches entries without that field, so per-user tokens are left out.
		Query query = new Query(Criteria.where("cloudStorageType")
				.is(PciAuthorizationTokens.CloudStorageType.ONEDRIVE.name()).and("userId").is(null));
		// findOne returns null when no such entry exists; if several match, whichever one MongoDB
		// returns first is used.
		return mongoTemplate.findOne(query, MSGTokens.class, mongoTemplate.getCollectionName(PciAuthorizationTokens.class));
	}
}
