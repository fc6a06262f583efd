/*
 * Plain pair of a user name and a cloud storage path, with only getters and setters.
 */
package com.zallavia.pcbd.domain;

public class BlocklistedFolders {

	private String userName;
	private String cloudStoragePath;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}
}
