/*
 * Carries the state of one file through backup as a plain mutable bean. It holds backup, batch and
 * job ids, the source file, device and user, size and cloud usage, processing flags, chunk names
 * and uploaded chunks. For mail and contact items it also holds header, body, attachment and
 * address fields. Every accessor stores or returns the field itself, so lists and maps passed in
 * or out are shared with the caller. Nothing is derived between fields, so a caller must set each
 * one it needs.
 */
package com.pg.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.OutlookEmailAddress;

public class FileInfo {

	/**
	 * These are four separate string ids, and none is set from another.
	 */
	private String id;
	private String prevBackupId;
	private String dedupBackupId;
	private String batchId;
	private String serverBackupJobId;
	private String fileName;
	private String filePath;
	private String deviceUUID;
	private String osType;
	private String userName;
	private String gatewayName;
	private String md5;
	/**
	 * size and storageUtilizedInCloud are independent of each other, and both read 0 until set.
	 */
	private long size;
	private long storageUtilizedInCloud;
	/**
	 * All six flags start false, so an unset flag means the same as an explicit false.
	 */
	private boolean compressed;
	private boolean sync;
	private boolean fullBackup;
	private boolean rebackupFile;
	private boolean reducePGSize;
	private boolean clientDedupEnabled;
	/**
	 * This is the only collection given an initial value: a new FileInfo returns an empty list
	 * from getChunkFiles, but setChunkFiles(null) makes it null again.
	 */
	private List<String> chunkFiles = new ArrayList<>();
	/**
	 * uploadedChunks and processedPgList start null, so callers must check them before use.
	 */
	private Map<String, ChunkFile> uploadedChunks;
	private List<String> processedPgList;
	/**
	 * Each mail header is held as two strings, such as from and fromAddr, and again as
	 * OutlookEmailAddress objects below. This class doesn't keep the forms in step.
	 */
	private String subject;
	private String from;
	private String fromAddr;
	private String toRecipients;
	private String toRecipientsAddr;
	private String ccRecipients;
	private String ccRecipientsAddr;
	private String bccRecipients;
	private String bccRecipientsAddr;
	private String bodyContent;
	/**
	 * hasAttachments is a separate flag that isn't computed from the attachments list, which stays
	 * null until set.
	 */
	private boolean hasAttachments;
	private List<MailAttachment> attachments;
	private OutlookEmailAddress fromEmailAddress;
	private List<OutlookEmailAddress> toRecipientsAddress;
	private List<OutlookEmailAddress> ccRecipientsAddress;
	private List<OutlookEmailAddress> bccRecipientsAddress;
	/**
	 * The contact fields are plain strings that stay null until set.
	 */
	private String contactMobile;
	private String contactAddrStreet;
	private String contactAddrCity;
	private String contactAddrState;
	private String contactAddrCountry;
	private String contactAddrPostalCode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrevBackupId() {
		return prevBackupId;
	}

	public void setPrevBackupId(String prevBackupId) {
		this.prevBackupId = prevBackupId;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getServerBackupJobId() {
		return serverBackupJobId;
	}

	public void setServerBackupJobId(String serverBackupJobId) {
		this.serverBackupJobId = serverBackupJobId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getStorageUtilizedInCloud() {
		return storageUtilizedInCloud;
	}

	public void setStorageUtilizedInCloud(long storageUtilizedInCloud) {
		this.storageUtilizedInCloud = storageUtilizedInCloud;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public boolean isRebackupFile() {
		return rebackupFile;
	}

	public void setRebackupFile(boolean rebackupFile) {
		this.rebackupFile = rebackupFile;
	}

	public boolean isReducePGSize() {
		return reducePGSize;
	}

	public void setReducePGSize(boolean reducePGSize) {
		this.reducePGSize = reducePGSize;
	}

	public boolean isClientDedupEnabled() {
		return clientDedupEnabled;
	}

	public void setClientDedupEnabled(boolean clientDedupEnabled) {
		this.clientDedupEnabled = clientDedupEnabled;
	}

	/**
	 * Returns the live list, so adding to it changes this FileInfo.
	 */
	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	/**
	 * Returns null until setUploadedChunks is called; the map is stored and returned as is.
	 */
	public Map<String, ChunkFile> getUploadedChunks() {
		return uploadedChunks;
	}

	public void setUploadedChunks(Map<String, ChunkFile> uploadedChunks) {
		this.uploadedChunks = uploadedChunks;
	}

	public List<String> getProcessedPgList() {
		return processedPgList;
	}

	public void setProcessedPgList(List<String> processedPgList) {
		this.processedPgList = processedPgList;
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
	 * The accessor is named isHasAttachments, so mappers that follow bean naming see the property
	 * as hasAttachments.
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

	/**
	 * Keeps the caller's list rather than a copy.
	 */
	public void setAttachments(List<MailAttachment> attachments) {
		this.attachments = attachments;
	}

	public OutlookEmailAddress getFromEmailAddress() {
		return fromEmailAddress;
	}

	public void setFromEmailAddress(OutlookEmailAddress fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	/**
	 * The three recipient lists are independent of the matching string fields.
	 */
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
	 * Like every setter here, this stores the value unchanged, with no trimming or checks.
	 */
	public void setContactAddrPostalCode(String contactAddrPostalCode) {
		this.contactAddrPostalCode = contactAddrPostalCode;
	}

}
