/*
 * Mutable record of one backup batch for a user's device: identity, status, job type, error code,
 * policy name, start and end timestamps, and progress figures. Spring Data MongoDB maps the
 * ObjectId field named id to the document's _id, so a null id on save gets a generated one.
 * Nothing here checks or derives values; each setter stores what it is given.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupBatch {

	private ObjectId id;
	private String userName;
	private String deviceName;
	private String deviceUUID;
	private String status;
	private String jobType;
	private String errorCode;
	private String odbPolicyName;
	/**
	 * Both timestamps are plain longs with no unit fixed here; an unset one reads 0, so 0 cannot
	 * be told apart from a missing value.
	 */
	private long batchStartTimestamp;
	private long batchEndTimestamp;
	/**
	 * noOfFiles and totalSizeToUpload are numbers, while totalNoOfFiles, uploadedFiles and
	 * uploadedSize are kept as strings, so comparing uploaded with total needs parsing first, and
	 * the strings can be null where the longs default to 0.
	 */
	private long noOfFiles;
	private String totalNoOfFiles;
	private String uploadedFiles;
	private long totalSizeToUpload;
	private String uploadedSize;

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

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getOdbPolicyName() {
		return odbPolicyName;
	}

	public void setOdbPolicyName(String odbPolicyName) {
		this.odbPolicyName = odbPolicyName;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}

	public long getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public String getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(String uploadedSize) {
		this.uploadedSize = uploadedSize;
	}
}
