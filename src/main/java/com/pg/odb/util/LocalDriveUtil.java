/*
 * Chooses the folder for a user's next local backup file. Folders under <bkpPath>/<userName> are
 * numbered, and the choice moves to the next number once a folder holds getMaxFileCount() entries.
 * The single instance remembers, per user folder, the storage path it last returned.
 * getNextFolderPath is synchronized, so the map read, the counting, the folder creation and the
 * map update happen for one caller at a time. A user's first call trusts the caller's count for
 * filePath; later calls ignore filePath and recount the remembered folder on disk.
 */
package com.pg.odb.util;

import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalDriveUtil {

	private static final Logger logger = LogManager.getLogger(LocalDriveUtil.class);

	private static LocalDriveUtil singleton = new LocalDriveUtil();

	// last folder handed out per user folder (<bkpPath>/<userName>), so full folders are not listed again
	private Map<String, String> currentFolderMap = new ConcurrentHashMap<>();

	private LocalDriveUtil() {
	}

	public static LocalDriveUtil getInstance() {
		return singleton;
	}

	public int getMaxFileCount() {
		int maxFileCount = PCHelperConstant.getLocalStorageMaxFileCount();
		// A limit below 1 is rejected because every folder count is at least 0, so the search loop
		// would never end.
		if (maxFileCount < 1) {
			throw new IllegalStateException("LocalStorageMaxFileCount must be at least 1: " + maxFileCount);
		}
		return maxFileCount;
	}

	/**
	 * filePath is the full folder <bkpPath>/<userName>/<storage path>; returns the storage path
	 * (relative to <bkpPath>/<userName>, e.g. "2" or "1/2") of the first numbered folder after it
	 * that holds fewer than getMaxFileCount() files, creating that folder.
	 */
	public synchronized String getNextFolderPath(String userName, boolean isSync, String cloudName, String bkpPath,
			String filePath, int filesInFolderCount) {
		int maxFileCount = getMaxFileCount();
		String userFolder = bkpPath + "/" + userName;
		String storagePath = currentFolderMap.get(userFolder);
		int count;
		if (storagePath == null) {
			storagePath = getStoragePath(userFolder, filePath);
			count = filesInFolderCount;
		} else {
			count = getFileCount(userFolder + "/" + storagePath);
		}
		// With a limit of 1000 and a full folder 1/2, the search tries 1/3, then 1/4, and so on. A
		// folder that does not exist yet counts as 0 and ends the search.
		while (count >= maxFileCount) {
			storagePath = getFollowingStoragePath(storagePath);
			count = getFileCount(userFolder + "/" + storagePath);
		}
		File folder = new File(userFolder + "/" + storagePath);
		// A failed mkdirs is only logged; the path is still cached and returned.
		if (!folder.exists() && !folder.mkdirs()) {
			logger.error("...unable to create local storage folder ..." + folder.getPath());
		}
		currentFolderMap.put(userFolder, storagePath);
		logger.debug(cloudName + "...next local storage folder for " + userName + "...sync..." + isSync + "..."
				+ storagePath + "...files..." + count);
		return storagePath;
	}

	private String getStoragePath(String userFolder, String filePath) {
		String prefix = userFolder + "/";
		if (filePath.startsWith(prefix)) {
			return filePath.substring(prefix.length());
		}
		return new File(filePath).getName();
	}

	/**
	 * 1/9 becomes 1/10 and 7 becomes 8. A non-numeric last part gains a level, so abc becomes
	 * abc/1, and an empty path becomes 1.
	 */
	private String getFollowingStoragePath(String storagePath) {
		int separator = storagePath.lastIndexOf('/');
		String parent = separator < 0 ? "" : storagePath.substring(0, separator + 1);
		String last = storagePath.substring(separator + 1);
		try {
			return parent + (Integer.parseInt(last) + 1);
		} catch (NumberFormatException e) {
			return storagePath.isEmpty() ? "1" : storagePath + "/1";
		}
	}

	private int getFileCount(String folderPath) {
		// Files and subfolders are counted alike. list returns null for a missing folder or a path
		// that is not a directory, and that is read here as 0.
		String[] names = new File(folderPath).list();
		return names == null ? 0 : names.length;
	}
}
