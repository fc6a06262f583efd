/*
 * A mutable record of one chunk's details, with a private field, a getter and a setter per
 * property and no checks, so every value is stored as passed and every reference field starts
 * null.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class UnreferencedChunkDetail {

	/**
	 * An org.bson ObjectId that is null until setId is called; nothing in this class generates
	 * one.
	 */
	private ObjectId id;
	/**
	 * Kept as a plain String; its format and length are not checked.
	 */
	private String md5;
	private String userName;
	private String deviceUUID;
	private String productType;
	private String fsPath;
	private String containerName;
	/**
	 * These three names and paths are separate strings, and nothing here keeps them consistent
	 * with one another.
	 */
	private String cloudChunkName;
	private String cloudStoragePath;
	private String encodedName;
	private String driveId;
	private String fileId;
	private String odbLoginId;
	/**
	 * A long, so sizes beyond the int range fit; it is 0 until set, and negative values are not
	 * rejected.
	 */
	private long size;
	/**
	 * A free-form String; nothing here checks it against any existing collection.
	 */
	private String destCollection;
	/**
	 * This field is false until setGlobalDedup(true) is called, and its accessor is isGlobalDedup,
	 * the JavaBean form for a boolean.
	 */
	private boolean globalDedup;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getFsPath() {
		return fsPath;
	}

	public void setFsPath(String fsPath) {
		this.fsPath = fsPath;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getCloudChunkName() {
		return cloudChunkName;
	}

	public void setCloudChunkName(String cloudChunkName) {
		this.cloudChunkName = cloudChunkName;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}

	public String getDriveId() {
		return driveId;
	}

	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public boolean isGlobalDedup() {
		return globalDedup;
	}

	public void setGlobalDedup(boolean globalDedup) {
		this.globalDedup = globalDedup;
	}

}
