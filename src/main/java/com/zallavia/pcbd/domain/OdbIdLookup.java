/*
 * Groups a user name, email id, login id and drive id as four strings that start null. Its fields
 * overlap DeletedUser, whose drive id getter is spelled getOdbDriveid instead of getOdbDriveId.
 */
package com.zallavia.pcbd.domain;

public class OdbIdLookup {

	private String userName;
	private String emailId;
	private String odbLoginId;
	private String odbDriveId;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getOdbDriveId() {
		return odbDriveId;
	}

	public void setOdbDriveId(String odbDriveId) {
		this.odbDriveId = odbDriveId;
	}

}
