/*
 * Stores backup image records in MongoDB. A file can have several records, one per version. The
 * collection is the device's destCollection, or backUpImage when that is blank. Single-file
 * lookups match deviceUUID, devicePath and fileName exactly and sort by lastServerModifiedTime
 * descending, so the first hit is the newest version. Folder listings go through getChildren,
 * which keeps one record per child. The cloudId, cloudName and isExternalStorage parameters are
 * accepted but not used, and point-in-time listings take their time as a millisecond string.
 */
package com.zallavia.pcbd.dao.impl;

import com.mongodb.ReadPreference;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class BackUpImageDaoImpl implements BackUpImageDao {

	public static final String DEFAULT_COLLECTION = "backUpImage";

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * hasText is false for null, empty or whitespace-only values, so a destCollection of "  " also
	 * falls back to backUpImage.
	 */
	public static String collectionName(Device device) {
		return StringUtils.hasText(device.getDestCollection()) ? device.getDestCollection() : DEFAULT_COLLECTION;
	}

	/**
	 * Newest first: findOne and findLatest take the top document, and getChildren relies on this
	 * order to pick the latest version of each child.
	 */
	static Query newestFirst(Criteria criteria) {
		return new Query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
	}

	// readPreference asks for a secondary member (PCHelperConstant.isReadPreferenceFromSecondary)
	static BackUpImage findLatest(MongoTemplate mongoTemplate, Criteria criteria, String collectionName,
			boolean readPreference) {
		Query query = newestFirst(criteria);
		// Without the flag, the template reads with its default read preference.
		if (!readPreference) {
			return mongoTemplate.findOne(query, BackUpImage.class, collectionName);
		}
		// withReadPreference returns a separate collection handle, so secondaryPreferred applies
		// to this one query only. The raw document is then mapped through the template's converter
		// so that it comes back as a BackUpImage like the other path.
		Document document = mongoTemplate.getCollection(collectionName)
				.withReadPreference(ReadPreference.secondaryPreferred()).find(query.getQueryObject())
				.sort(query.getSortObject()).first();
		// Gives null when no record matches, the same as findOne on the other path.
		return document == null ? null : mongoTemplate.getConverter().read(BackUpImage.class, document);
	}

	/**
	 * A null devicePath makes MongoDB match records whose devicePath is null or missing.
	 */
	private static Criteria file(Device device, String devicePath, String fileName) {
		return Criteria.where("deviceUUID").is(device.getDeviceUUID()).and("devicePath").is(devicePath).and("fileName")
				.is(fileName);
	}

	private static boolean isDeleted(BackUpImage image) {
		// A record counts as deleted when present is false or when its status equals DELETED,
		// ignoring case.
		return !image.isPresent() || PCHelperConstant.REVISION_STATUS.DELETED.toString().equalsIgnoreCase(image.getStatus());
	}

	/**
	 * Surrounding spaces are trimmed, so " 1500 " gives 1500; "abc" raises
	 * IllegalArgumentException with the bad text in its message.
	 */
	private static long timestamp(String serverModifiedTime) {
		try {
			return Long.parseLong(serverModifiedTime.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Point in time is not a time in milliseconds: " + serverModifiedTime, e);
		}
	}

	/**
	 * The children of one folder (devicePath null: the device's base folders), one per file: its newest version
	 * saved at or before {@code before} (0: no limit). A child whose newest version is deleted is left out, or,
	 * with restoreDeletedFiles, given by its newest version that is not deleted.
	 */
	private List<BackUpImage> getChildren(Device device, String devicePath, long before, boolean restoreDeletedFiles) {
		// devicePath is matched exactly, so only direct children of the folder are returned, not
		// records further down.
		Criteria criteria = Criteria.where("deviceUUID").is(device.getDeviceUUID()).and("devicePath").is(devicePath);
		// A time of 0 or below leaves the listing without a time bound.
		if (before > 0) {
			criteria.and("lastServerModifiedTime").lte(before);
		}
		// A LinkedHashMap keeps the children in newest-first order of the version that was chosen
		// for each.
		Map<String, BackUpImage> children = new LinkedHashMap<>();
		// Holds the keys whose newest version seen so far is deleted, so older live versions of
		// those children can be held back.
		Set<String> deleted = new HashSet<>();
		for (BackUpImage image : mongoTemplate.find(newestFirst(criteria), BackUpImage.class, collectionName(device))) {
			// mails share subjects: they are told apart by their EWS id
			String key = StringUtils.hasText(image.getEwsId()) ? "ews:" + image.getEwsId() : "file:" + image.getFileName();
			// Once a child has its version, every older record with the same key is ignored.
			if (children.containsKey(key)) {
				continue;
			}
			// Versions of a.txt, newest first: deleted, live t2, live t1. Without
			// restoreDeletedFiles the deleted version marks the key and both live ones are
			// skipped, so a.txt is absent. With the flag, t2 becomes the child and t1 is skipped.
			if (isDeleted(image)) {
				deleted.add(key);
			} else if (restoreDeletedFiles || !deleted.contains(key)) {
				children.put(key, image);
			}
		}
		return new ArrayList<>(children.values());
	}

	@Override
	public List<BackUpImage> getVersionsBeforeInsert(int cloudId, String cloudName, String fileName, String devicePath,
			Device device) {
		return mongoTemplate.find(newestFirst(file(device, devicePath, fileName)), BackUpImage.class,
				collectionName(device));
	}

	@Override
	public List<BackUpImage> getVersionsEwsId(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, String ewsId) {
		Criteria criteria = file(device, devicePath, fileName);
		if (StringUtils.hasText(ewsId)) {
			criteria.and("ewsId").is(ewsId);
		}
		return mongoTemplate.find(newestFirst(criteria), BackUpImage.class, collectionName(device));
	}

	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {
		// MongoTemplate.save inserts a record without an id and replaces the record with the same
		// id otherwise.
		mongoTemplate.save(backUpImage, collectionName(device));
	}

	@Override
	public void saveImageToBackUpDao(int cloudId, String cloudName, BackUpImage backUpImage, Device device) {
		// Same as saveImageToBackUp; cloudName is not used.
		saveImageToBackUp(cloudId, backUpImage, device);
	}

	@Override
	public BackUpImage getBackUpImageForFileWithNullPath(int cloudId, String cloudName, String fileName,
			Device device) {
		// Matches only records whose devicePath is null or missing, and uses the default read
		// preference.
		return findLatest(mongoTemplate, file(device, null, fileName), collectionName(device), false);
	}

	@Override
	public BackUpImage getBackUpImageForFile(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, boolean readPreference) {
		return findLatest(mongoTemplate, file(device, devicePath, fileName), collectionName(device), readPreference);
	}

	@Override
	public void deleteRevision(int cloudId, String cloudName, BackUpImage backUpImage, Device device) {
		// Removes only the one version with this id; the file's other versions stay.
		mongoTemplate.remove(new Query(Criteria.where("id").is(backUpImage.getId())), BackUpImage.class,
				collectionName(device));
	}

	@Override
	public List<BackUpImage> getBaseChildrenByDeviceandTimeStamp(int cloudId, String cloudName, Device device,
			String serverModifiedTime) {
		// Base folders at a point in time, never bringing back deleted files.
		return getChildren(device, null, timestamp(serverModifiedTime), false);
	}

	@Override
	public List<BackUpImage> getBaseChildrenByDevice(int cloudId, String cloudName, Device device,
			boolean isExternalStorage) {
		// No time bound and no deleted files.
		return getChildren(device, null, 0, false);
	}

	@Override
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(int cloudId, String cloudName,
			String folderPath, Device device, boolean isExternalStorage, String serverModifiedTime,
			boolean restoreDeletedFiles) {
		// A blank or non-numeric time string throws here, before any query runs.
		return getChildren(device, folderPath, timestamp(serverModifiedTime), restoreDeletedFiles);
	}

	@Override
	public List<BackUpImage> getChildrenByFolderForAgent(int cloudId, String cloudName, String folderPath,
			Device device, boolean isExternalStorage, boolean restoreDeletedFiles) {
		return getChildren(device, folderPath, 0, restoreDeletedFiles);
	}
}
