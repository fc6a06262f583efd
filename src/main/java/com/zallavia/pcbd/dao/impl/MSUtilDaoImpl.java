/*
 * Finds the OneDrive item id of a backed-up folder on a device. It first resolves the device to
 * choose the backup collection, then looks for the folder's own entry. Only if no such entry
 * carries an item id does it fall back to the parent item id recorded on a backed-up child inside
 * that folder.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import java.util.Arrays;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class MSUtilDaoImpl implements MSUtilDao {

	/**
	 * $nin with null and "" rejects entries whose id field is missing, null or empty, so only
	 * entries with a usable id are picked.
	 */
	private static final List<String> NO_ID = Arrays.asList(null, "");

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * The OneDrive item id of the folder at path (folder's devicePath + "/" + its name) of a OneDrive device, as
	 * backed up: the folder's own entry, else the parent item id its backed-up children carry. Null when unknown.
	 */
	@Override
	public String getFolderItemId(String path, String deviceUUID) {
		Device device = mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(deviceUUID)), Device.class);
		// An unknown device UUID still runs the search, in the default backup collection, rather
		// than returning early.
		String collectionName = device != null ? BackUpImageDaoImpl.collectionName(device)
				: BackUpImageDaoImpl.DEFAULT_COLLECTION;
		int lastSlash = path.lastIndexOf('/');
		// Splits at the last slash: "C:/Docs/Work" gives the parent "C:/Docs" and the name "Work".
		// A path with no slash gives a null parent and the whole path as the name, so it only
		// matches entries stored with a null devicePath.
		String parentPath = lastSlash == -1 ? null : path.substring(0, lastSlash);
		Criteria folder = Criteria.where("deviceUUID").is(deviceUUID).and("devicePath").is(parentPath).and("fileName")
				.is(path.substring(lastSlash + 1)).and("folder").is(true).and("odItemId").nin(NO_ID);
		BackUpImage folderImage = mongoTemplate.findOne(BackUpImageDaoImpl.newestFirst(folder), BackUpImage.class,
				collectionName);
		if (folderImage != null) {
			return folderImage.getOdItemId();
		}
		// Children sit at a devicePath equal to the folder's full path, so any one of them names
		// the folder as its parent item.
		Criteria child = Criteria.where("deviceUUID").is(deviceUUID).and("devicePath").is(path).and("odParentItemId")
				.nin(NO_ID);
		BackUpImage childImage = mongoTemplate.findOne(BackUpImageDaoImpl.newestFirst(child), BackUpImage.class,
				collectionName);
		return childImage != null ? childImage.getOdParentItemId() : null;
	}
}
