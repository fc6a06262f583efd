/*
 * Plain record that ties a file name and its owner to a dedup backup id and the chunk files the
 * file was stored as. It has no logic beyond its getters and setters.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

public class BackupFile {

	private ObjectId id;
	private String dedupBackupId;
	private String fileName;
	private String userName;
	/**
	 * Unlike BackUpImage.chunkFiles, this list starts null, so callers must handle a null list on
	 * a new object.
	 */
	private List<ChunkFile> chunkFiles;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

}
