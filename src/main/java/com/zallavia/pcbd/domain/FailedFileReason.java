/*
 * Records why one file failed: the user, device UUID and OS type, the file name and path, a reason
 * text, a batch id and an int response code. All values are stored exactly as set.
 */
package com.zallavia.pcbd.domain;

public class FailedFileReason {

	private String userName;
	/**
	 * A primitive int, so an unset code reads as 0 rather than null and cannot be told apart from
	 * a real 0.
	 */
	private int responseCode;
	private String fileName;
	private String filePath;
	private String osType;
	private String deviceUUID;
	private String reason;
	private String batchId;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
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

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}
}
