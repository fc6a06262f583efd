/*
 * Bundles four strings for an application registration: tenant id, client id, client secret key
 * and account id. No field is final and none is checked, so any may be null or empty when read.
 */
package com.zallavia.pcbd.domain;

public class EWSAppSetting {

	private String tenantId;
	private String clientId;
	private String clientSecretKey;
	private String accountId;

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecretKey() {
		return clientSecretKey;
	}

	public void setClientSecretKey(String clientSecretKey) {
		this.clientSecretKey = clientSecretKey;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
