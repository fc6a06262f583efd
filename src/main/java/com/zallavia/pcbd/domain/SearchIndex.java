/*
 * One index entry that can describe a stored file or folder by cloud, device, user and path, or a
 * mail message by subject, parties, body and attachments. Boolean flags mark which source the
 * entry comes from and whether it is a folder or still present. All values are stored as set, with
 * no check that the flags agree with which fields are filled.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

public class SearchIndex {

	/**
	 * Primitive int that reads 0 when unset, while cloudName is a separate String the class never
	 * derives from it.
	 */
	private int cloudId;
	/**
	 * Two BSON ObjectIds linking this entry to a consolidated image and a device; both stay null
	 * until set.
	 */
	private ObjectId consolidatedImageId;
	private ObjectId deviceId;
	private String deviceUUID;
	private String deviceType;
	private String deviceName;
	private String cloudName;
	private String userName;
	private String abstractFolderUrl;
	private String fileName;
	private String fsPath;
	/**
	 * Size and last modified time are Strings, so sorting or range filters on them compare text:
	 * "9" sorts after "10" because '9' is greater than '1'.
	 */
	private String size;
	private String lastModifiedTime;
	private String status;
	/**
	 * Eight primitive flags, each false until set; nothing here enforces that only one of backup,
	 * sync, miniCloud, oneDrive, sharePoint or mail is true.
	 */
	private boolean present;
	private boolean folder;
	private boolean backup;
	private boolean sync;
	private boolean miniCloud;
	private boolean oneDrive;
	private boolean sharePoint;
	private boolean mail;
	private String subject;
	/**
	 * Each party has two plain Strings, a display field such as from or toRecipients and a
	 * matching Addr field; the class keeps them independent and fixes no format for several
	 * recipients.
	 */
	private String from;
	private String fromAddr;
	private String toRecipients;
	private String toRecipientsAddr;
	private String ccRecipients;
	private String ccRecipientsAddr;
	private String bccRecipients;
	private String bccRecipientsAddr;
	/**
	 * Body text is kept whole as one String, with no length limit applied here.
	 */
	private String bodyContent;
	/**
	 * Set independently of attachments, so hasAttachments can be true while the list is null or
	 * empty, and the reverse.
	 */
	private boolean hasAttachments;
	/**
	 * Stored and returned by reference, so adding to the list from getAttachments() changes this
	 * entry; each MailAttachment may also carry its own chunk file names.
	 */
	private List<MailAttachment> attachments;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public ObjectId getConsolidatedImageId() {
		return consolidatedImageId;
	}

	public void setConsolidatedImageId(ObjectId consolidatedImageId) {
		this.consolidatedImageId = consolidatedImageId;
	}

	public ObjectId getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(ObjectId deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAbstractFolderUrl() {
		return abstractFolderUrl;
	}

	public void setAbstractFolderUrl(String abstractFolderUrl) {
		this.abstractFolderUrl = abstractFolderUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFsPath() {
		return fsPath;
	}

	public void setFsPath(String fsPath) {
		this.fsPath = fsPath;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isBackup() {
		return backup;
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public boolean isOneDrive() {
		return oneDrive;
	}

	public void setOneDrive(boolean oneDrive) {
		this.oneDrive = oneDrive;
	}

	public boolean isSharePoint() {
		return sharePoint;
	}

	public void setSharePoint(boolean sharePoint) {
		this.sharePoint = sharePoint;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromAddr() {
		return fromAddr;
	}

	public void setFromAddr(String fromAddr) {
		this.fromAddr = fromAddr;
	}

	public String getToRecipients() {
		return toRecipients;
	}

	public void setToRecipients(String toRecipients) {
		this.toRecipients = toRecipients;
	}

	public String getToRecipientsAddr() {
		return toRecipientsAddr;
	}

	public void setToRecipientsAddr(String toRecipientsAddr) {
		this.toRecipientsAddr = toRecipientsAddr;
	}

	public String getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(String ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	public String getCcRecipientsAddr() {
		return ccRecipientsAddr;
	}

	public void setCcRecipientsAddr(String ccRecipientsAddr) {
		this.ccRecipientsAddr = ccRecipientsAddr;
	}

	public String getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(String bccRecipients) {
		this.bccRecipients = bccRecipients;
	}

	public String getBccRecipientsAddr() {
		return bccRecipientsAddr;
	}

	public void setBccRecipientsAddr(String bccRecipientsAddr) {
		this.bccRecipientsAddr = bccRecipientsAddr;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	/**
	 * The getter name isHasAttachments follows the field name, so JavaBeans introspection sees the
	 * property as hasAttachments.
	 */
	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public List<MailAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<MailAttachment> attachments) {
		this.attachments = attachments;
	}

}
