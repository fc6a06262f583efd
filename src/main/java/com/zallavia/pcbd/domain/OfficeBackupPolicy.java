/*
 * Describes one backup policy: a name, a type string, a version limit, a file-size limit kept as
 * text, a list of InclusionFilter entries with a filter type, and two boolean switches. Values are
 * stored as given and nothing is validated.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

public class OfficeBackupPolicy {

	/**
	 * The type field is a String, so holding one of these constants means storing its name() text,
	 * for example "EXCHANGE".
	 */
	public enum TYPE {
		ODB, EXCHANGE
	}

	private String policyName;
	private String type;
	/**
	 * Primitive int defaulting to 0 when never set.
	 */
	private int maxVersions;
	private String maxFileSize;
	/**
	 * The list is stored and returned by reference, so it may be null and edits made through the
	 * getter change this policy.
	 */
	private List<InclusionFilter> inclusionFilter;
	private String filterType;
	private boolean contentIndexEnabled;
	private boolean legalHoldEnabled;

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getMaxVersions() {
		return maxVersions;
	}

	public void setMaxVersions(int maxVersions) {
		this.maxVersions = maxVersions;
	}

	public String getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(String maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public List<InclusionFilter> getInclusionFilter() {
		return inclusionFilter;
	}

	public void setInclusionFilter(List<InclusionFilter> inclusionFilter) {
		this.inclusionFilter = inclusionFilter;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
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

}
