/*
 * Bean grouping what an OAuth client needs for one Microsoft account: access and refresh tokens,
 * client id and secret, redirect URI, account id, SharePoint URL and a cloud name. It only stores
 * values, so whoever refreshes a token must write the new access token back through the setters,
 * and the refresh token too when the refresh returns a new one.
 */
package com.zallavia.pcbd.domain;

public class MSGTokens {

	private String accessToken;
	private String refreshToken;
	private String clientId;
	/**
	 * The secret and tokens come back from the getters as plain strings, so logging this object
	 * whole exposes them.
	 */
	private String clientSecret;
	private String redirectUri;
	private String accountId;
	private String sharePointUrl;
	private String cloudName;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSharePointUrl() {
		return sharePointUrl;
	}

	public void setSharePointUrl(String sharePointUrl) {
		this.sharePointUrl = sharePointUrl;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

}
