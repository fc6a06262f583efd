/*
 * Holds one upload record as a plain mutable bean: ids, file name and path, checksum, device and
 * user, size, times, a compression flag and the chunks the content was stored as. Each getter and
 * setter stores or returns its field as is, with nothing validated or derived. The DAOs in this
 * document import a BackupFile from another package, not this class.
 */
package com.pg.domain;

import java.util.List;

import org.bson.types.ObjectId;

public class BackupFile {

	/**
	 * id is a String while backupId is an ObjectId, so the two can't be compared without
	 * converting one of them.
	 */
	private String id;
	private ObjectId backupId;
	private String dedupBackupId;
	private String fileName;
	private String filePath;
	private String md5;
	private String deviceUUID;
	private String userName;
	private String ewsId;
	/**
	 * The longs read 0 and compressed reads false until they are set, so an unset value looks the
	 * same as a real zero.
	 */
	private long size;
	private long uploadedTimestamp;
	private long lastServerModifiedTime;
	private boolean compressed;
	/**
	 * There are two separate chunk lists, and both stay null until set. The setters keep the
	 * caller's list rather than a copy, so later changes to that list show here.
	 */
	private List<ChunkFile> chunkFiles;
	private List<ChunkFile> attachChunkFiles;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ObjectId getBackupId() {
		return backupId;
	}

	public void setBackupId(ObjectId backupId) {
		this.backupId = backupId;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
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

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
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

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public List<ChunkFile> getAttachChunkFiles() {
		return attachChunkFiles;
	}

	public void setAttachChunkFiles(List<ChunkFile> attachChunkFiles) {
		this.attachChunkFiles = attachChunkFiles;
	}

}
