/*
 * Minimal bean pairing a BSON ObjectId with a policy name string; both start null.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class ODBBackupBatch {

	private ObjectId id;
	private String policyName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

}
