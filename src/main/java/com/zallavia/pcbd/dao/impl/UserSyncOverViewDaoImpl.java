/*
 * Writes a UserSyncOverView with MongoTemplate.save to the collection mapped from its class,
 * inserting it or replacing the stored entry with the same id.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.UserSyncOverView;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class UserSyncOverViewDaoImpl implements UserSyncOverViewDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void saveUserSyncOverViewToDB(int cloudId, UserSyncOverView userSyncOverView) {
		mongoTemplate.save(userSyncOverView);
	}
}
