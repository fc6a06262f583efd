/*
 * A mutable account record, with a private field, a getter and a setter per property and no
 * checks, so each setter stores its argument as given and each reference field starts null. The
 * one link to another object, userSyncOverView, carries Spring Data MongoDB's @DBRef, so when the
 * record is mapped that field is saved as a reference to a separate document rather than embedded,
 * while every other field is a plain value. Five policy-name strings are held side by side, each
 * free-form, with nothing here tying it to a policy record.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class User {

	/**
	 * This field is null until setId is called; the class never generates an ObjectId itself.
	 */
	private ObjectId id;
	private String userName;
	private String emailId;
	/**
	 * This field is false until setSuspended(true) is called, and nothing in this class acts on
	 * it.
	 */
	private boolean suspended;
	private String policyName;
	private String syncPolicyName;
	private String oneDrivePolicyName;
	private String exchangePolicyName;
	private String spPolicyName;
	/**
	 * Three separate id strings; nothing here checks their format or that they agree with each
	 * other.
	 */
	private String odbLoginId;
	private String destOdbLoginId;
	private String odbDriveid;
	private String azureUniqueId;
	private String siteId;
	private String migratedFolderName;
	private String gdParentFolderId;
	private String cloudSyncStoragePath;
	private String cloudBkpStoragePath;
	private String syncDestinationCollection;
	private boolean backupTargetAssigned;
	/**
	 * An int that is 0 until set; this class gives no meaning to 0 and does not tie the code to
	 * backupTargetAssigned.
	 */
	private int backupTargetErrorCode;
	@DBRef
	private UserSyncOverView userSyncOverView;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getSyncPolicyName() {
		return syncPolicyName;
	}

	public void setSyncPolicyName(String syncPolicyName) {
		this.syncPolicyName = syncPolicyName;
	}

	public String getOneDrivePolicyName() {
		return oneDrivePolicyName;
	}

	public void setOneDrivePolicyName(String oneDrivePolicyName) {
		this.oneDrivePolicyName = oneDrivePolicyName;
	}

	public String getExchangePolicyName() {
		return exchangePolicyName;
	}

	public void setExchangePolicyName(String exchangePolicyName) {
		this.exchangePolicyName = exchangePolicyName;
	}

	public String getSpPolicyName() {
		return spPolicyName;
	}

	public void setSpPolicyName(String spPolicyName) {
		this.spPolicyName = spPolicyName;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getDestOdbLoginId() {
		return destOdbLoginId;
	}

	public void setDestOdbLoginId(String destOdbLoginId) {
		this.destOdbLoginId = destOdbLoginId;
	}

	public String getOdbDriveid() {
		return odbDriveid;
	}

	public void setOdbDriveid(String odbDriveid) {
		this.odbDriveid = odbDriveid;
	}

	public String getAzureUniqueId() {
		return azureUniqueId;
	}

	public void setAzureUniqueId(String azureUniqueId) {
		this.azureUniqueId = azureUniqueId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getMigratedFolderName() {
		return migratedFolderName;
	}

	public void setMigratedFolderName(String migratedFolderName) {
		this.migratedFolderName = migratedFolderName;
	}

	public String getGdParentFolderId() {
		return gdParentFolderId;
	}

	public void setGdParentFolderId(String gdParentFolderId) {
		this.gdParentFolderId = gdParentFolderId;
	}

	public String getCloudSyncStoragePath() {
		return cloudSyncStoragePath;
	}

	public void setCloudSyncStoragePath(String cloudSyncStoragePath) {
		this.cloudSyncStoragePath = cloudSyncStoragePath;
	}

	public String getCloudBkpStoragePath() {
		return cloudBkpStoragePath;
	}

	public void setCloudBkpStoragePath(String cloudBkpStoragePath) {
		this.cloudBkpStoragePath = cloudBkpStoragePath;
	}

	public String getSyncDestinationCollection() {
		return syncDestinationCollection;
	}

	public void setSyncDestinationCollection(String syncDestinationCollection) {
		this.syncDestinationCollection = syncDestinationCollection;
	}

	public boolean isBackupTargetAssigned() {
		return backupTargetAssigned;
	}

	public void setBackupTargetAssigned(boolean backupTargetAssigned) {
		this.backupTargetAssigned = backupTargetAssigned;
	}

	public int getBackupTargetErrorCode() {
		return backupTargetErrorCode;
	}

	public void setBackupTargetErrorCode(int backupTargetErrorCode) {
		this.backupTargetErrorCode = backupTargetErrorCode;
	}

	public UserSyncOverView getUserSyncOverView() {
		return userSyncOverView;
	}

	public void setUserSyncOverView(UserSyncOverView userSyncOverView) {
		this.userSyncOverView = userSyncOverView;
	}

}
