/*
 * Fetches users, looks up their backup, sync and Office policies by name, and updates a user's
 * storage path.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

public interface UserDao {

	User getUserByName(int cloudId, String userName);

	BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName);

	SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName);

	/**
	 * An Office policy is picked by its name together with a policy type.
	 */
	OfficeBackupPolicy getOfficeBackupPolicyForPolicyName(int cloudId, String policyName, String policyType);

	/**
	 * isSync states whether the path being written belongs to sync or to backup.
	 */
	void updateUserStoragePath(int cloudId, String userName, String cloudStoragePath, boolean isSync);
}
