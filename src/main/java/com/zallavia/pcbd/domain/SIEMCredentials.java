/*
 * Holds five connection strings: provider, identity, credential, endpoint URL and container name.
 * It matches CloudCredentials field for field but has no cloud name or blob tag name, and the two
 * types are unrelated, so neither can be passed for the other.
 */
package com.zallavia.pcbd.domain;

public class SIEMCredentials {

	private String provider;
	private String identity;
	private String credential;
	private String endPointUrl;
	private String containerName;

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

}
