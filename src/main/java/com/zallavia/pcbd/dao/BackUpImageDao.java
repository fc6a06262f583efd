/*
 * Reads and writes backup image records for one device. Several records can share a file name and
 * path, each being one version. In BackUpImageDaoImpl the Device alone picks the collection, while
 * cloudId and cloudName are accepted but not used.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import java.util.List;

public interface BackUpImageDao {

	/**
	 * Returns every version of one file at one path, newest first in BackUpImageDaoImpl.
	 */
	List<BackUpImage> getVersionsBeforeInsert(int cloudId, String cloudName, String fileName, String devicePath,
			Device device);

	/**
	 * Narrows the version list by ewsId when ewsId has text; otherwise it acts like
	 * getVersionsBeforeInsert.
	 */
	List<BackUpImage> getVersionsEwsId(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, String ewsId);

	void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device);

	void saveImageToBackUpDao(int cloudId, String cloudName, BackUpImage backUpImage, Device device);

	/**
	 * Looks for the newest version whose devicePath is null.
	 */
	BackUpImage getBackUpImageForFileWithNullPath(int cloudId, String cloudName, String fileName, Device device);

	BackUpImage getBackUpImageForFile(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, boolean readPreference);

	void deleteRevision(int cloudId, String cloudName, BackUpImage backUpImage, Device device);

	/**
	 * serverModifiedTime is a decimal count of milliseconds given as a string.
	 */
	List<BackUpImage> getBaseChildrenByDeviceandTimeStamp(int cloudId, String cloudName, Device device,
			String serverModifiedTime);

	List<BackUpImage> getBaseChildrenByDevice(int cloudId, String cloudName, Device device,
			boolean isExternalStorage);

	/**
	 * Lists one child record per file in a folder as of serverModifiedTime, optionally bringing
	 * back deleted files.
	 */
	List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(int cloudId, String cloudName,
			String folderPath, Device device, boolean isExternalStorage, String serverModifiedTime,
			boolean restoreDeletedFiles);

	List<BackUpImage> getChildrenByFolderForAgent(int cloudId, String cloudName, String folderPath, Device device,
			boolean isExternalStorage, boolean restoreDeletedFiles);
}
