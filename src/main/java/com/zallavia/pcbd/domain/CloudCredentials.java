/*
 * Holds one cloud storage account's connection settings as mutable strings: a cloud name,
 * provider, identity and credential pair, endpoint URL, container name and blob tag name. Each
 * setter stores its argument as given and each getter returns it unchanged, so any field never set
 * stays null.
 */
package com.zallavia.pcbd.domain;

public class CloudCredentials {

	private String cloudName;
	private String provider;
	private String identity;
	private String credential;
	private String endPointUrl;
	private String containerName;
	/**
	 * Kept apart from containerName; nothing in this class links the two values or checks that
	 * either is filled.
	 */
	private String blobTagName;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

	public String getEndPointUrl() {
		return endPointUrl;
	}

	public void setEndPointUrl(String endPointUrl) {
		this.endPointUrl = endPointUrl;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getBlobTagName() {
		return blobTagName;
	}

	public void setBlobTagName(String blobTagName) {
		this.blobTagName = blobTagName;
	}
}
