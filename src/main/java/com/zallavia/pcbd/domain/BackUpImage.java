/*
 * One stored entry for a backed-up or synced item: a file or folder identified by device path and
 * name. It also carries chunk, storage and OneDrive data, plus mail, task and contact fields for
 * other kinds of item. SyncBackUpImageDAOImpl uses it as the mapped type for the sync collections,
 * and MSUtilDaoImpl reads it from the backup collections; each call picks its collection. Every
 * version of a file is its own entry with its own id, so several entries can share one path and
 * name. All fields are plain data whose getters and setters store and return values as given, with
 * no copies or checks.
 */
package com.zallavia.pcbd.domain;

import java.util.Date;
import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class BackUpImage {

	/**
	 * Null on a new entry, so MongoTemplate.save inserts it. The revision delete and the folder
	 * update in SyncBackUpImageDAOImpl match on this value alone.
	 */
	private ObjectId id;
	private String fileName;
	/**
	 * Holds the path of the containing folder, not of the entry itself. getFolderItemId splits
	 * "C:/Docs/Work" into devicePath "C:/Docs" and fileName "Work", and the children of that
	 * folder carry devicePath "C:/Docs/Work".
	 */
	private String devicePath;
	private String deviceUUID;
	/**
	 * The owner. Sync queries filter on it only outside a mini cloud, where the entries of all
	 * members are shared.
	 */
	private String userName;
	/**
	 * Kept as a string and compared with REVISION_STATUS names; entries that are DELETED or
	 * RESTORED are left out of the version count.
	 */
	private String status;
	/**
	 * Lookups for a current folder require this to be true, and updateDeletedFolder sets it back
	 * to true.
	 */
	private boolean present;
	/**
	 * Folder lookups, including getFolderItemId, require this to be true.
	 */
	private boolean folder;
	private boolean busy;
	private boolean sync;
	private boolean compressed;
	private boolean baseBackup;
	private boolean externalStorage;
	private boolean fileEncrypted;
	private boolean fileInfected;
	private boolean mail;
	/**
	 * size and sizeInBytes are separate fields, and nothing here derives one from the other.
	 */
	private long size;
	private long sizeInBytes;
	/**
	 * These times are primitive longs, so an entry whose time was never set reads 0 rather than
	 * null.
	 */
	private long lastServerModifiedTime;
	private long lastClientModifiedTime;
	private long crawlStartTimestamp;
	private long accessTime;
	private long creationTime;
	private String md5Checksum;
	private String fSPath;
	/**
	 * Starts as an empty list, so a new entry returns null here only if setChunkFiles is given
	 * null. The getter returns the live list, so adding to it changes this entry.
	 */
	private List<ChunkFile> chunkFiles = new ArrayList<>();
	private String storagePlace;
	private String gatewayName;
	private String containerName;
	private String containerType;
	/**
	 * getFolderItemId treats a null or empty value of either of these ids as unknown and skips
	 * such entries.
	 */
	private String odItemId;
	private String odParentItemId;
	private String ewsId;
	/**
	 * The recipient strings and the OutlookEmailAddress lists below are set separately; changing
	 * one does not update the other.
	 */
	private String subject;
	private String from;
	private String bodyContent;
	private String toRecipients;
	private String ccRecipients;
	private String bccRecipients;
	/**
	 * Set independently of attachments, which starts null, so the flag can be true while the list
	 * is null or empty.
	 */
	private boolean hasAttachments;
	private List<MailAttachment> attachments;
	private OutlookEmailAddress fromEmailAddress;
	private List<OutlookEmailAddress> toRecipientsAddress;
	private List<OutlookEmailAddress> ccRecipientsAddress;
	private List<OutlookEmailAddress> bccRecipientsAddress;
	/**
	 * Each Date is stored and returned as the same instance, so changing a returned Date changes
	 * this entry.
	 */
	private Date sentDate;
	private String taskSubject;
	private Date taskStartDate;
	private Date taskReminderTime;
	private Date taskDueDate;
	private String contactMobile;
	private String contactAddrStreet;
	private String contactAddrCity;
	private String contactAddrState;
	private String contactAddrCountry;
	private String contactAddrPostalCode;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public boolean isExternalStorage() {
		return externalStorage;
	}

	public void setExternalStorage(boolean externalStorage) {
		this.externalStorage = externalStorage;
	}

	public boolean isFileEncrypted() {
		return fileEncrypted;
	}

	public void setFileEncrypted(boolean fileEncrypted) {
		this.fileEncrypted = fileEncrypted;
	}

	public boolean isFileInfected() {
		return fileInfected;
	}

	public void setFileInfected(boolean fileInfected) {
		this.fileInfected = fileInfected;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public long getCrawlStartTimestamp() {
		return crawlStartTimestamp;
	}

	public void setCrawlStartTimestamp(long crawlStartTimestamp) {
		this.crawlStartTimestamp = crawlStartTimestamp;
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

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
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

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getOdParentItemId() {
		return odParentItemId;
	}

	public void setOdParentItemId(String odParentItemId) {
		this.odParentItemId = odParentItemId;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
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

	public OutlookEmailAddress getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(OutlookEmailAddress fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public List<OutlookEmailAddress> getToRecipientsAddress() {
		return toRecipientsAddress;
	}

	public void setToRecipientsAddress(List<OutlookEmailAddress> toRecipientsAddress) {
		this.toRecipientsAddress = toRecipientsAddress;
	}

	public List<OutlookEmailAddress> getCcRecipientsAddress() {
		return ccRecipientsAddress;
	}

	public void setCcRecipientsAddress(List<OutlookEmailAddress> ccRecipientsAddress) {
		this.ccRecipientsAddress = ccRecipientsAddress;
	}

	public List<OutlookEmailAddress> getBccRecipientsAddress() {
		return bccRecipientsAddress;
	}

	public void setBccRecipientsAddress(List<OutlookEmailAddress> bccRecipientsAddress) {
		this.bccRecipientsAddress = bccRecipientsAddress;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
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

	public void setContactAddrPostalCode(String contactAddrPostalCode) {
		this.contactAddrPostalCode = contactAddrPostalCode;
	}
}
