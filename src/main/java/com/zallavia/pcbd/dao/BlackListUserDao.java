/*
 * Reads, inserts, updates and removes block-listed user records; lookups and updates match user
 * name and localHost, deletes match the name alone.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BlackListUser;

public interface BlackListUserDao {

	BlackListUser getBlackListUserbyName(int cloudId, String userName, String localHost);

	void saveBlackListUser(int cloudId, BlackListUser blackListUser);

	void updateBlackListUserWithCode(int cloudId, String userName, String localHost, String responseCode);

	void deleteBlackListUserByUserName(int cloudId, String userName);
}
