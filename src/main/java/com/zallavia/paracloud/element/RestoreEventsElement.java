/*
 * A mutable carrier for the options of one restore request. Every field has a plain getter and
 * setter with no checks or defaults of its own. Until a setter runs, the strings and the
 * FileElement are null, the four flags are false and restoreDataBefore is 0. Nothing here ties one
 * field to another, so a caller must fill in whichever combination its restore needs.
 */
package com.zallavia.paracloud.element;

import com.pg.element.FileElement;

public class RestoreEventsElement {

	private String userName;
	private String actionBy;
	private String actionOnDeviceUUID;
	private String destinationDeviceUUID;
	/**
	 * Set independently of inPlaceRestore; nothing here clears or checks the destination fields
	 * when that flag is true.
	 */
	private String destinationPath;
	private String destinationUserIdForOneDriveRestore;
	private String officePolicyName;
	/**
	 * Only the reference is stored, so later changes to the same FileElement object are seen
	 * through getFileElement.
	 */
	private FileElement fileElement;
	private boolean inPlaceRestore;
	private boolean suspendBackup;
	private boolean restoreAllVersions;
	private boolean restoreDeletedFiles;
	/**
	 * A raw long with no unit or range check; any value, including a negative one, is kept exactly
	 * as it was set.
	 */
	private long restoreDataBefore;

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

	public FileElement getFileElement() {
		return fileElement;
	}

	/**
	 * No copy is taken; the caller and this object share the FileElement.
	 */
	public void setFileElement(FileElement fileElement) {
		this.fileElement = fileElement;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public void setInPlaceRestore(boolean inPlaceRestore) {
		this.inPlaceRestore = inPlaceRestore;
	}

	public boolean isSuspendBackup() {
		return suspendBackup;
	}

	public void setSuspendBackup(boolean suspendBackup) {
		this.suspendBackup = suspendBackup;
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

	/**
	 * Stored unchanged, so whoever reads it must decide what 0 or a negative value means.
	 */
	public void setRestoreDataBefore(long restoreDataBefore) {
		this.restoreDataBefore = restoreDataBefore;
	}

}
