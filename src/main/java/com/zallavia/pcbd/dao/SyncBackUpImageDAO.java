/*
 * Reads and writes sync backup image records. Every method takes the cloud id together with a User
 * and a MiniCloud, which play the role the Device plays in BackUpImageDao. Records are found by
 * user name, cloud name, device path and file name, or by an ObjectId when a folder is marked
 * deleted.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;
import java.util.List;
import org.bson.types.ObjectId;

public interface SyncBackUpImageDAO {

	void saveToBackUpImageDB(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud);

	/**
	 * Removes the one revision record passed in.
	 */
	void deleteBackUpImageRevision(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud);

	List<BackUpImage> getVersions(int cloudId, String cloudName, String userName, String fileName, String devicePath,
			User user, MiniCloud miniCloud);

	/**
	 * Counts the stored versions of the file that the given record belongs to.
	 */
	long getCountOfVersionsForFile(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud);

	/**
	 * readPreference is passed through as a flag, as in BackUpImageDao.getBackUpImageForFile.
	 */
	BackUpImage getSyncBackUpImageForFile(int cloudId, String cloudName, String fileName, String devicePath,
			boolean readPreference, User user, MiniCloud miniCloud);

	/**
	 * Looks up a record whose device path is null.
	 */
	BackUpImage getSyncBackUpImageWithNullPath(int cloudId, String cloudName, String fileName, User user,
			MiniCloud miniCloud);

	BackUpImage getBackUpImageDBRecordByDevicePath(int cloudId, String userName, String cloudName, String devicePath,
			String fileName, User user, MiniCloud miniCloud);

	/**
	 * Two folder lookups with the same parameters; callers choose between them by name.
	 */
	BackUpImage getExistingBackUpImageDBRecordByDevicePathForFolder(int cloudId, String userName, String cloudName,
			String devicePath, String fileName, User user, MiniCloud miniCloud);

	BackUpImage getExistingBackUpImageDBRecordByDevicePathForFolderLatest(int cloudId, String userName,
			String cloudName, String devicePath, String fileName, User user, MiniCloud miniCloud);

	/**
	 * Marks the folder with this ObjectId as deleted.
	 */
	void updateDeletedFolder(int cloudId, ObjectId folderId, User user, MiniCloud miniCloud);
}
