/*
 * Holds one salt key string; tests save one through MongoTemplate only when none exists.
 */
package com.zallavia.pcbd.domain;

public class EncryptionKey {

	private String saltKey;

	public String getSaltKey() {
		return saltKey;
	}

	public void setSaltKey(String saltKey) {
		this.saltKey = saltKey;
	}
}
