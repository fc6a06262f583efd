/*
 * Settings of one backup policy, which UserDaoImpl looks up by exact policyName. It holds storage
 * credentials, dedup and chunking sizes, a version limit, a storage quota, search inclusion
 * filters, feature switches and privacy gateways. It only holds these values and checks none of
 * them.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

public class BackupPolicy {

	/**
	 * The lookup key: getBackupPolicyByPolicyName matches it exactly, so a name that differs in
	 * case or spacing finds nothing.
	 */
	private String policyName;
	private CloudCredentials cloudCredentials;
	/**
	 * Kept as a string, not a boolean; this class gives it no meaning.
	 */
	private String dedup;
	/**
	 * These sizes are ints, so each is capped at 2,147,483,647, while policyStorageSizeAllowed is
	 * a long.
	 */
	private int fileChunkableSize;
	private int pftSize;
	/**
	 * A plain int with no check; 0 or a negative value is stored as given.
	 */
	private int maxVersions;
	private long policyStorageSizeAllowed;
	/**
	 * filterType is a separate string alongside searchInclusionFilter, and that list starts null.
	 */
	private String filterType;
	private List<InclusionFilter> searchInclusionFilter;
	/**
	 * Primitive flags that start false on a new object.
	 */
	private boolean contentIndexEnabled;
	private boolean legalHoldEnabled;
	private boolean rwDetectionEnabled;
	private String searchAlgoForPg;
	/**
	 * Starts null rather than as an empty list.
	 */
	private List<PrivacyGateway> privacyGateways;

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public CloudCredentials getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(CloudCredentials cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}

	public String getDedup() {
		return dedup;
	}

	public void setDedup(String dedup) {
		this.dedup = dedup;
	}

	public int getFileChunkableSize() {
		return fileChunkableSize;
	}

	public void setFileChunkableSize(int fileChunkableSize) {
		this.fileChunkableSize = fileChunkableSize;
	}

	public int getPftSize() {
		return pftSize;
	}

	public void setPftSize(int pftSize) {
		this.pftSize = pftSize;
	}

	public int getMaxVersions() {
		return maxVersions;
	}

	public void setMaxVersions(int maxVersions) {
		this.maxVersions = maxVersions;
	}

	public long getPolicyStorageSizeAllowed() {
		return policyStorageSizeAllowed;
	}

	public void setPolicyStorageSizeAllowed(long policyStorageSizeAllowed) {
		this.policyStorageSizeAllowed = policyStorageSizeAllowed;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public List<InclusionFilter> getSearchInclusionFilter() {
		return searchInclusionFilter;
	}

	public void setSearchInclusionFilter(List<InclusionFilter> searchInclusionFilter) {
		this.searchInclusionFilter = searchInclusionFilter;
	}

	public boolean isContentIndexEnabled() {
		return contentIndexEnabled;
	}

	public void setContentIndexEnabled(boolean contentIndexEnabled) {
		this.contentIndexEnabled = contentIndexEnabled;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}

	public boolean isRwDetectionEnabled() {
		return rwDetectionEnabled;
	}

	public void setRwDetectionEnabled(boolean rwDetectionEnabled) {
		this.rwDetectionEnabled = rwDetectionEnabled;
	}

	public String getSearchAlgoForPg() {
		return searchAlgoForPg;
	}

	public void setSearchAlgoForPg(String searchAlgoForPg) {
		this.searchAlgoForPg = searchAlgoForPg;
	}

	public List<PrivacyGateway> getPrivacyGateways() {
		return privacyGateways;
	}

	public void setPrivacyGateways(List<PrivacyGateway> privacyGateways) {
		this.privacyGateways = privacyGateways;
	}
}
