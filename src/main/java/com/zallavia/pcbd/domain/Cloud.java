/*
 * Configuration of one cloud: its numeric id and name, lists of credentials and customisation
 * details, and four feature settings held as ints. Nothing is computed. The getters return the
 * stored lists themselves, so changing a returned list changes this object.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

public class Cloud {

	/**
	 * A plain int id that starts at 0 on a new object.
	 */
	private int cloudId;
	private String cloudName;
	/**
	 * Both lists start null rather than empty.
	 */
	private List<CloudCredentials> cloudCredentials;
	private List<CloudCustomisableDetails> cloudCustomisableDetails;
	/**
	 * The feature settings are ints, not booleans, and start at 0; this class defines no meaning
	 * for particular values.
	 */
	private int blukryptStorageEnabled;
	private int contentSearchEnabled;
	private int graphApiEnabled;
	private int versioningEnabled;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public List<CloudCredentials> getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(List<CloudCredentials> cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}

	public int getBlukryptStorageEnabled() {
		return blukryptStorageEnabled;
	}

	public void setBlukryptStorageEnabled(int blukryptStorageEnabled) {
		this.blukryptStorageEnabled = blukryptStorageEnabled;
	}

	public int getContentSearchEnabled() {
		return contentSearchEnabled;
	}

	public void setContentSearchEnabled(int contentSearchEnabled) {
		this.contentSearchEnabled = contentSearchEnabled;
	}

	public int getGraphApiEnabled() {
		return graphApiEnabled;
	}

	public void setGraphApiEnabled(int graphApiEnabled) {
		this.graphApiEnabled = graphApiEnabled;
	}

	public int getVersioningEnabled() {
		return versioningEnabled;
	}

	public void setVersioningEnabled(int versioningEnabled) {
		this.versioningEnabled = versioningEnabled;
	}
}
