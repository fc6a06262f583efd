/*
 * Plain holder tying a user name and local host string to a response code and a wait time; the
 * long wait time defaults to 0 and no unit is fixed here.
 */
package com.zallavia.pcbd.domain;

public class BlackListUser {

	private String userName;
	private String localHost;
	private String responseCode;
	private long waitTime;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLocalHost() {
		return localHost;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public long getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}
}
