/*
 * Holds a list of cloud credential strings and two on/off switches, with accessors only.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

public class BluKryptStorageMapping {

	/**
	 * Plain strings here, unlike the CloudCredentials objects held by BackupPolicy and Cloud; the
	 * list starts null.
	 */
	private List<String> cloudCredentials;
	/**
	 * Both switches start false on a new object.
	 */
	private boolean odbEnabled;
	private boolean gdEnabled;

	public List<String> getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(List<String> cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}

	public boolean isODBEnabled() {
		return odbEnabled;
	}

	public void setODBEnabled(boolean odbEnabled) {
		this.odbEnabled = odbEnabled;
	}

	public boolean isGDEnabled() {
		return gdEnabled;
	}

	public void setGDEnabled(boolean gdEnabled) {
		this.gdEnabled = gdEnabled;
	}
}
