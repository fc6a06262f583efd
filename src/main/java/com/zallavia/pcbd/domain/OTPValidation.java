/*
 * Holds a unique id, a token string and a long modified time that starts at 0; the unit of that
 * time is not fixed by this class.
 */
package com.zallavia.pcbd.domain;

public class OTPValidation {

	private String uniqueId;
	private String token;
	private long modifiedTime;

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

}
