/*
 * Plain mutable record of five strings naming a user, an email id, a source and a destination
 * login id, and a drive id; every field starts null and the setters store values unchecked.
 */
package com.zallavia.pcbd.domain;

public class DeletedUser {

	private String userName;
	private String emailId;
	private String odbLoginId;
	private String destOdbLoginId;
	/**
	 * The accessors follow this spelling, getOdbDriveid, which differs in case from getOdbDriveId
	 * in OdbIdLookup.
	 */
	private String odbDriveid;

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

	public String getDestOdbLoginId() {
		return destOdbLoginId;
	}

	public void setDestOdbLoginId(String destOdbLoginId) {
		this.destOdbLoginId = destOdbLoginId;
	}

	public String getOdbDriveid() {
		return odbDriveid;
	}

	public void setOdbDriveid(String odbDriveid) {
		this.odbDriveid = odbDriveid;
	}
}
