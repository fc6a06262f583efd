/*
 * Keeps block-list records in the BlackListUser collection; reads and response-code updates match
 * user name and gateway, while deletes match the name alone.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.domain.BlackListUser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class BlackListUserDaoImpl implements BlackListUserDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	// a user is block-listed per gateway (localHost is the gateway's component name)
	private static Query byUserAndHost(String userName, String localHost) {
		return new Query(Criteria.where("userName").is(userName).and("localHost").is(localHost));
	}

	@Override
	public BlackListUser getBlackListUserbyName(int cloudId, String userName, String localHost) {
		// Returns one matching record or null; if several exist, which one comes back is not
		// specified.
		return mongoTemplate.findOne(byUserAndHost(userName, localHost), BlackListUser.class);
	}

	@Override
	public void saveBlackListUser(int cloudId, BlackListUser blackListUser) {
		// insert does not look for an existing record with the same user and gateway first.
		mongoTemplate.insert(blackListUser);
	}

	@Override
	public void updateBlackListUserWithCode(int cloudId, String userName, String localHost, String responseCode) {
		// updateMulti writes the code into every matching record, so duplicates stay in step.
		mongoTemplate.updateMulti(byUserAndHost(userName, localHost), new Update().set("responseCode", responseCode),
				BlackListUser.class);
	}

	// on every gateway
	@Override
	public void deleteBlackListUserByUserName(int cloudId, String userName) {
		mongoTemplate.remove(new Query(Criteria.where("userName").is(userName)), BlackListUser.class);
	}
}
