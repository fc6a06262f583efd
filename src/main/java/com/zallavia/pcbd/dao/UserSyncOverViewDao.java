/*
 * Stores one UserSyncOverView record under a cloud id.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.UserSyncOverView;

public interface UserSyncOverViewDao {

	void saveUserSyncOverViewToDB(int cloudId, UserSyncOverView userSyncOverView);
}
