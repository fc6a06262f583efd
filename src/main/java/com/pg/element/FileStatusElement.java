/*
 * Mutable result holder for one file's upload and delete outcome. Each outcome has a boolean flag
 * and a separate int code, alongside a storage path, an encoded name, several identifiers and
 * three sizes. Nothing ties a flag to its code, so callers must set both, and unset values read as
 * false, 0 or null.
 */
package com.pg.element;

public class FileStatusElement {

	private boolean uploadStatus;
	/**
	 * Kept apart from uploadStatus, so a caller may record any code with either flag value. It is
	 * 0 until set.
	 */
	private int uploadStatuscode;
	private boolean deleteStatus;
	private int deleteStatuscode;
	private boolean chunkAlreadyExist;
	/**
	 * Only stored here, never acted on by this class. It reads false unless a caller sets it, so
	 * readers take the false branch by default.
	 */
	private boolean calculateEncodedNameOldWay;
	private String cloudStoragePath;
	private String encodedFileName;
	private String fileId;
	private String driveId;
	private String fileOwner;
	private String odbLoginId;
	/**
	 * The three sizes are independent longs with no rule relating them; for example, nothing
	 * checks that uploadedFileSize stays within fileSize. Each is 0 until set.
	 */
	private long fileSize;
	private long uploadedFileSize;
	private long pgFileSize;

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public int getUploadStatuscode() {
		return uploadStatuscode;
	}

	public void setUploadStatuscode(int uploadStatuscode) {
		this.uploadStatuscode = uploadStatuscode;
	}

	public boolean isDeleteStatus() {
		return deleteStatus;
	}

	public void setDeleteStatus(boolean deleteStatus) {
		this.deleteStatus = deleteStatus;
	}

	public int getDeleteStatuscode() {
		return deleteStatuscode;
	}

	public void setDeleteStatuscode(int deleteStatuscode) {
		this.deleteStatuscode = deleteStatuscode;
	}

	public boolean isChunkAlreadyExist() {
		return chunkAlreadyExist;
	}

	public void setChunkAlreadyExist(boolean chunkAlreadyExist) {
		this.chunkAlreadyExist = chunkAlreadyExist;
	}

	public boolean isCalculateEncodedNameOldWay() {
		return calculateEncodedNameOldWay;
	}

	public void setCalculateEncodedNameOldWay(boolean calculateEncodedNameOldWay) {
		this.calculateEncodedNameOldWay = calculateEncodedNameOldWay;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getEncodedFileName() {
		return encodedFileName;
	}

	public void setEncodedFileName(String encodedFileName) {
		this.encodedFileName = encodedFileName;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getDriveId() {
		return driveId;
	}

	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}

	public String getFileOwner() {
		return fileOwner;
	}

	public void setFileOwner(String fileOwner) {
		this.fileOwner = fileOwner;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getUploadedFileSize() {
		return uploadedFileSize;
	}

	public void setUploadedFileSize(long uploadedFileSize) {
		this.uploadedFileSize = uploadedFileSize;
	}

	public long getPgFileSize() {
		return pgFileSize;
	}

	public void setPgFileSize(long pgFileSize) {
		this.pgFileSize = pgFileSize;
	}

}
