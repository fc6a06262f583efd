/*
 * Three-string record of a user name, a response code and a local host value; responseCode is a
 * String here, unlike the int in FailedFileReason.
 */
package com.zallavia.pcbd.domain;

public class O365BlackListUser {

	private String userName;
	private String responseCode;
	private String localHost;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getLocalHost() {
		return localHost;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}

}
