/*
 * Holds authorization data for one cloud storage account: access, authentication and refresh
 * tokens, client id and secret, redirect URI, email, account id, a SharePoint URL, a cloud name
 * and a userId ObjectId. The nested CloudStorageType enum tags which service the data belongs to
 * and gives each a display name. All fields are mutable and unchecked.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class PciAuthorizationTokens {

	/**
	 * Each constant carries a display string separate from its enum name: ONEDRIVE.getName()
	 * returns "OneDrive" while ONEDRIVE.name() returns "ONEDRIVE", so code reading stored text
	 * back must use the matching form.
	 */
	public enum CloudStorageType {
		ONEDRIVE("OneDrive"), GOOGLEDRIVE("GoogleDrive");

		/**
		 * Final and set once by the constructor, so a constant's display name never changes at
		 * runtime.
		 */
		private final String name;

		CloudStorageType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private String accessToken;
	private String authenticationToken;
	private String refreshToken;
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String emailId;
	/**
	 * Stored as the enum itself rather than a String, so only the two defined constants or null
	 * can be assigned.
	 */
	private CloudStorageType cloudStorageType;
	private String accountId;
	private String sharePointUrl;
	private String cloudName;
	private ObjectId userId;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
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

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public CloudStorageType getCloudStorageType() {
		return cloudStorageType;
	}

	public void setCloudStorageType(CloudStorageType cloudStorageType) {
		this.cloudStorageType = cloudStorageType;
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

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

}
