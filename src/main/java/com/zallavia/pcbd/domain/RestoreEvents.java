/*
 * Describes one restore request: who asked, the source and destination device UUIDs and path, a
 * destination user id, the office policy both by name and as a nested OfficeBackupPolicy, the item
 * to restore as a RestoreFileInfo, and four flags plus a long cutoff that shape the restore. The
 * class only stores these values and does not check that they agree with each other.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class RestoreEvents {

	/**
	 * Static nested class, so it can be created without a RestoreEvents instance; it names one
	 * item by string id and marks whether that item is a folder.
	 */
	public static class RestoreFileInfo {

		private String id;
		private boolean folder;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public boolean isFolder() {
			return folder;
		}

		public void setFolder(boolean folder) {
			this.folder = folder;
		}
	}

	private ObjectId id;
	private String userName;
	private String actionBy;
	private String actionOnDeviceUUID;
	private String destinationDeviceUUID;
	private String destinationPath;
	private String destinationUserIdForOneDriveRestore;
	/**
	 * Set independently of officeBackupPolicy, so the name may be filled while the object is null,
	 * or differ from officeBackupPolicy.getPolicyName().
	 */
	private String officePolicyName;
	private OfficeBackupPolicy officeBackupPolicy;
	/**
	 * Held by reference and null until set, so callers of getFileInfo().getId() must check for
	 * null first.
	 */
	private RestoreFileInfo fileInfo;
	/**
	 * Four primitive flags, each false until set, so a new RestoreEvents asks for none of device,
	 * in-place, all-versions or deleted-file handling.
	 */
	private boolean device;
	private boolean inPlaceRestore;
	private boolean restoreAllVersions;
	private boolean restoreDeletedFiles;
	/**
	 * A long starting at 0; its unit is not set by this class, so readers must agree with whoever
	 * calls setRestoreDataBefore on what it holds.
	 */
	private long restoreDataBefore;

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

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionOnDeviceUUID() {
		return actionOnDeviceUUID;
	}

	public void setActionOnDeviceUUID(String actionOnDeviceUUID) {
		this.actionOnDeviceUUID = actionOnDeviceUUID;
	}

	public String getDestinationDeviceUUID() {
		return destinationDeviceUUID;
	}

	public void setDestinationDeviceUUID(String destinationDeviceUUID) {
		this.destinationDeviceUUID = destinationDeviceUUID;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public String getDestinationUserIdForOneDriveRestore() {
		return destinationUserIdForOneDriveRestore;
	}

	public void setDestinationUserIdForOneDriveRestore(String destinationUserIdForOneDriveRestore) {
		this.destinationUserIdForOneDriveRestore = destinationUserIdForOneDriveRestore;
	}

	public String getOfficePolicyName() {
		return officePolicyName;
	}

	public void setOfficePolicyName(String officePolicyName) {
		this.officePolicyName = officePolicyName;
	}

	public OfficeBackupPolicy getOfficeBackupPolicy() {
		return officeBackupPolicy;
	}

	public void setOfficeBackupPolicy(OfficeBackupPolicy officeBackupPolicy) {
		this.officeBackupPolicy = officeBackupPolicy;
	}

	public RestoreFileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(RestoreFileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public boolean isDevice() {
		return device;
	}

	public void setDevice(boolean device) {
		this.device = device;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public void setInPlaceRestore(boolean inPlaceRestore) {
		this.inPlaceRestore = inPlaceRestore;
	}

	public boolean isRestoreAllVersions() {
		return restoreAllVersions;
	}

	public void setRestoreAllVersions(boolean restoreAllVersions) {
		this.restoreAllVersions = restoreAllVersions;
	}

	public boolean isRestoreDeletedFiles() {
		return restoreDeletedFiles;
	}

	public void setRestoreDeletedFiles(boolean restoreDeletedFiles) {
		this.restoreDeletedFiles = restoreDeletedFiles;
	}

	public long getRestoreDataBefore() {
		return restoreDataBefore;
	}

	public void setRestoreDataBefore(long restoreDataBefore) {
		this.restoreDataBefore = restoreDataBefore;
	}

}
