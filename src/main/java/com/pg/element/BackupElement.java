/*
 * Carries one backed-up item's metadata as a plain mutable bean. It holds file identity and path,
 * owner, checksum, gateway and container, item ids, size, times and flags. It also holds mail,
 * task and contact fields that are filled only for some items. Each accessor stores or returns its
 * field unchanged, and no field is computed from another.
 */
package com.pg.element;

import java.util.Date;
import java.util.List;

public class BackupElement {

	/**
	 * backupId is a String here, while BackupFile holds it as an ObjectId.
	 */
	private String backupId;
	private String fileName;
	private String fileCompletePath;
	private String fileUserOwner;
	private String md5Checksum;
	private String gatewayName;
	private String containerName;
	private String containerType;
	private String ewsId;
	private String odItemId;
	private String parentItemId;
	/**
	 * Size and the four time values are longs that read 0 until set, so 0 can't be told apart from
	 * unset.
	 */
	private long size;
	private long accessTime;
	private long creationTime;
	private long lastClientModifiedTime;
	private long crawlTimestamp;
	/**
	 * folder, present and baseBackup use the isX accessor form, while isSync uses getIsSync.
	 */
	private boolean folder;
	private boolean present;
	private boolean baseBackup;
	private boolean isSync;
	private String subject;
	private String from;
	/**
	 * bodyContent and displayContent are separate fields, and neither is computed from the other.
	 */
	private String bodyContent;
	private String displayContent;
	private String toRecipients;
	private String ccRecipients;
	private String bccRecipients;
	/**
	 * sentDate is kept as a String, while the task dates below are Date objects; nothing here
	 * parses or formats either one.
	 */
	private String sentDate;
	private boolean hasAttachments;
	/**
	 * These are element types, not the MailAttachment and OutlookEmailAddress types that FileInfo
	 * uses, so moving values between the two needs a mapping.
	 */
	private List<MailAttachmentElement> attachments;
	private OutlookEmailAddressElement fromEmailAddress;
	private List<OutlookEmailAddressElement> toRecipientsAddress;
	private List<OutlookEmailAddressElement> ccRecipientsAddress;
	private List<OutlookEmailAddressElement> bccRecipientsAddress;
	/**
	 * taskSubject is separate from subject, and neither fills the other.
	 */
	private String taskSubject;
	/**
	 * Date is mutable, and the accessors store and return the same object, so changing a returned
	 * Date changes this element.
	 */
	private Date taskStartDate;
	private Date taskReminderTime;
	private Date taskDueDate;
	private String contactMobile;
	private String contactAddrStreet;
	private String contactAddrCity;
	private String contactAddrState;
	private String contactAddrCountry;
	private String contactAddrPostalCode;

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getFileUserOwner() {
		return fileUserOwner;
	}

	public void setFileUserOwner(String fileUserOwner) {
		this.fileUserOwner = fileUserOwner;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getParentItemId() {
		return parentItemId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public long getCrawlTimestamp() {
		return crawlTimestamp;
	}

	public void setCrawlTimestamp(long crawlTimestamp) {
		this.crawlTimestamp = crawlTimestamp;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	/**
	 * The accessors getIsSync and setIsSync make bean-naming mappers see the property as isSync
	 * rather than sync. This matters when matching serialized field names.
	 */
	public boolean getIsSync() {
		return isSync;
	}

	public void setIsSync(boolean isSync) {
		this.isSync = isSync;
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

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public String getDisplayContent() {
		return displayContent;
	}

	public void setDisplayContent(String displayContent) {
		this.displayContent = displayContent;
	}

	public String getToRecipients() {
		return toRecipients;
	}

	public void setToRecipients(String toRecipients) {
		this.toRecipients = toRecipients;
	}

	public String getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(String ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	public String getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(String bccRecipients) {
		this.bccRecipients = bccRecipients;
	}

	public String getSentDate() {
		return sentDate;
	}

	public void setSentDate(String sentDate) {
		this.sentDate = sentDate;
	}

	/**
	 * isHasAttachments exposes the property as hasAttachments.
	 */
	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	/**
	 * Returns the stored list itself, or null when none was set.
	 */
	public List<MailAttachmentElement> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<MailAttachmentElement> attachments) {
		this.attachments = attachments;
	}

	public OutlookEmailAddressElement getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(OutlookEmailAddressElement fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public List<OutlookEmailAddressElement> getToRecipientsAddress() {
		return toRecipientsAddress;
	}

	public void setToRecipientsAddress(List<OutlookEmailAddressElement> toRecipientsAddress) {
		this.toRecipientsAddress = toRecipientsAddress;
	}

	public List<OutlookEmailAddressElement> getCcRecipientsAddress() {
		return ccRecipientsAddress;
	}

	public void setCcRecipientsAddress(List<OutlookEmailAddressElement> ccRecipientsAddress) {
		this.ccRecipientsAddress = ccRecipientsAddress;
	}

	public List<OutlookEmailAddressElement> getBccRecipientsAddress() {
		return bccRecipientsAddress;
	}

	public void setBccRecipientsAddress(List<OutlookEmailAddressElement> bccRecipientsAddress) {
		this.bccRecipientsAddress = bccRecipientsAddress;
	}

	public String getTaskSubject() {
		return taskSubject;
	}

	public void setTaskSubject(String taskSubject) {
		this.taskSubject = taskSubject;
	}

	public Date getTaskStartDate() {
		return taskStartDate;
	}

	public void setTaskStartDate(Date taskStartDate) {
		this.taskStartDate = taskStartDate;
	}

	public Date getTaskReminderTime() {
		return taskReminderTime;
	}

	public void setTaskReminderTime(Date taskReminderTime) {
		this.taskReminderTime = taskReminderTime;
	}

	public Date getTaskDueDate() {
		return taskDueDate;
	}

	public void setTaskDueDate(Date taskDueDate) {
		this.taskDueDate = taskDueDate;
	}

	public String getContactMobile() {
		return contactMobile;
	}

	public void setContactMobile(String contactMobile) {
		this.contactMobile = contactMobile;
	}

	public String getContactAddrStreet() {
		return contactAddrStreet;
	}

	public void setContactAddrStreet(String contactAddrStreet) {
		this.contactAddrStreet = contactAddrStreet;
	}

	public String getContactAddrCity() {
		return contactAddrCity;
	}

	public void setContactAddrCity(String contactAddrCity) {
		this.contactAddrCity = contactAddrCity;
	}

	public String getContactAddrState() {
		return contactAddrState;
	}

	public void setContactAddrState(String contactAddrState) {
		this.contactAddrState = contactAddrState;
	}

	public String getContactAddrCountry() {
		return contactAddrCountry;
	}

	public void setContactAddrCountry(String contactAddrCountry) {
		this.contactAddrCountry = contactAddrCountry;
	}

	public String getContactAddrPostalCode() {
		return contactAddrPostalCode;
	}

	/**
	 * The contact setters store values as given, and no address field is checked against another.
	 */
	public void setContactAddrPostalCode(String contactAddrPostalCode) {
		this.contactAddrPostalCode = contactAddrPostalCode;
	}

}
