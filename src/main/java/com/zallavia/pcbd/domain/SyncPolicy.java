/*
 * A mutable holder for a named policy's settings, with one getter and one setter per field and no
 * validation, so any value, null included, is stored exactly as given.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

public class SyncPolicy {

	private String policyName;
	/**
	 * An int that stays 0 until setMaxVersions is called, and no range is enforced on it.
	 */
	private int maxVersions;
	private String dedup;
	private boolean contentIndexEnabled;
	private boolean enableAVScan;
	/**
	 * The setter keeps the caller's list itself, so later changes to that list show through
	 * getSearchInclusionFilter, and the field is null until set.
	 */
	private List<InclusionFilter> searchInclusionFilter;
	/**
	 * Two separate free-form strings; nothing here ties searchFilterType to searchInclusionFilter
	 * or to filterType.
	 */
	private String searchFilterType;
	private String filterType;

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public int getMaxVersions() {
		return maxVersions;
	}

	public void setMaxVersions(int maxVersions) {
		this.maxVersions = maxVersions;
	}

	public String getDedup() {
		return dedup;
	}

	public void setDedup(String dedup) {
		this.dedup = dedup;
	}

	public boolean isContentIndexEnabled() {
		return contentIndexEnabled;
	}

	public void setContentIndexEnabled(boolean contentIndexEnabled) {
		this.contentIndexEnabled = contentIndexEnabled;
	}

	public boolean isEnableAVScan() {
		return enableAVScan;
	}

	public void setEnableAVScan(boolean enableAVScan) {
		this.enableAVScan = enableAVScan;
	}

	public List<InclusionFilter> getSearchInclusionFilter() {
		return searchInclusionFilter;
	}

	public void setSearchInclusionFilter(List<InclusionFilter> searchInclusionFilter) {
		this.searchInclusionFilter = searchInclusionFilter;
	}

	public String getSearchFilterType() {
		return searchFilterType;
	}

	public void setSearchFilterType(String searchFilterType) {
		this.searchFilterType = searchFilterType;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

}
