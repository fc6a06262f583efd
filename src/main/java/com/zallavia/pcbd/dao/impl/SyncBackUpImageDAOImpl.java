/*
 * Stores and reads sync entries, held as BackUpImage records, for files and folders. Each call
 * first picks its collection from the mini cloud, then from the user, then falls back to a
 * default. Queries narrow to a device path and file name, and add the owner's user name only
 * outside a mini cloud. Single-record lookups go through BackUpImageDaoImpl.findLatest and version
 * lists through its newestFirst, so ordering is decided there. Writes must pass the same user and
 * mini cloud as the reads, or they land in a different collection.
 */
package com.zallavia.pcbd.dao.impl;

import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;
import java.util.Arrays;
import java.util.List;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class SyncBackUpImageDAOImpl implements SyncBackUpImageDAO {

	/**
	 * Used when neither the mini cloud nor the user names a sync collection.
	 */
	public static final String DEFAULT_COLLECTION = "syncBackUpImage";

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * The mini cloud's non-blank collection wins, then the user's, then DEFAULT_COLLECTION. For
	 * example, a mini cloud whose value is "  " fails hasText, so a user value "userSync" is used
	 * instead; with both null the result is "syncBackUpImage".
	 */
	public static String collectionName(User user, MiniCloud miniCloud) {
		if (miniCloud != null && StringUtils.hasText(miniCloud.getSyncDestinationCollection())) {
			return miniCloud.getSyncDestinationCollection();
		}
		if (user != null && StringUtils.hasText(user.getSyncDestinationCollection())) {
			return user.getSyncDestinationCollection();
		}
		return DEFAULT_COLLECTION;
	}

	// a mini cloud's files are shared by its members; a user's own files are told apart by the user name
	private static Criteria file(String userName, String devicePath, String fileName, User user, MiniCloud miniCloud) {
		// is() with a null devicePath matches stored entries whose devicePath is null or absent,
		// and getSyncBackUpImageWithNullPath relies on this.
		Criteria criteria = Criteria.where("devicePath").is(devicePath).and("fileName").is(fileName);
		// An explicit userName wins over the User's name. When both are blank, no owner filter is
		// added and entries of every user match.
		String owner = StringUtils.hasText(userName) ? userName : (user != null ? user.getUserName() : null);
		if (miniCloud == null && StringUtils.hasText(owner)) {
			criteria.and("userName").is(owner);
		}
		return criteria;
	}

	private BackUpImage findLatest(Criteria criteria, User user, MiniCloud miniCloud, boolean readPreference) {
		// readPreference is passed through unchanged; BackUpImageDaoImpl.findLatest decides how it
		// affects the read.
		return BackUpImageDaoImpl.findLatest(mongoTemplate, criteria, collectionName(user, miniCloud), readPreference);
	}

	@Override
	public void saveToBackUpImageDB(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
		// save inserts when the entry's id is null and replaces the stored entry with that id
		// otherwise.
		mongoTemplate.save(backUpImage, collectionName(user, miniCloud));
	}

	@Override
	public void deleteBackUpImageRevision(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
		// Removes only the entry with this id, and only from the collection chosen for this user
		// and mini cloud; an entry saved under another collection stays.
		mongoTemplate.remove(new Query(Criteria.where("id").is(backUpImage.getId())), BackUpImage.class,
				collectionName(user, miniCloud));
	}

	@Override
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String userName, String fileName,
			String devicePath, User user, MiniCloud miniCloud) {
		// Returns all versions of the file, whatever their status, in the order newestFirst sets.
		// A file with no match gives an empty list.
		return mongoTemplate.find(BackUpImageDaoImpl.newestFirst(file(userName, devicePath, fileName, user, miniCloud)),
				BackUpImage.class, collectionName(user, miniCloud));
	}

	// versions that count against the policy's limit: deleted and restored entries do not
	@Override
	public long getCountOfVersionsForFile(int cloudId, BackUpImage backUpImage, User user, MiniCloud miniCloud) {
		// Owner, path and name are taken from the given entry. For example, five versions of which
		// one is DELETED and one is RESTORED count as 3.
		Criteria criteria = file(backUpImage.getUserName(), backUpImage.getDevicePath(), backUpImage.getFileName(), user,
				miniCloud).and("status").nin(Arrays.asList(PCHelperConstant.REVISION_STATUS.DELETED.toString(),
						PCHelperConstant.REVISION_STATUS.RESTORED.toString()));
		return mongoTemplate.count(new Query(criteria), BackUpImage.class, collectionName(user, miniCloud));
	}

	@Override
	public BackUpImage getSyncBackUpImageForFile(int cloudId, String cloudName, String fileName, String devicePath,
			boolean readPreference, User user, MiniCloud miniCloud) {
		// Passes no user name, so the owner filter comes from the User alone.
		return findLatest(file(null, devicePath, fileName, user, miniCloud), user, miniCloud, readPreference);
	}

	@Override
	public BackUpImage getSyncBackUpImageWithNullPath(int cloudId, String cloudName, String fileName, User user,
			MiniCloud miniCloud) {
		// A null devicePath restricts the match to entries stored without a path.
		return findLatest(file(null, null, fileName, user, miniCloud), user, miniCloud, false);
	}

	@Override
	public BackUpImage getBackUpImageDBRecordByDevicePath(int cloudId, String userName, String cloudName,
			String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return findLatest(file(userName, devicePath, fileName, user, miniCloud), user, miniCloud, false);
	}

	// a folder entry that is there now (not deleted)
	@Override
	public BackUpImage getExistingBackUpImageDBRecordByDevicePathForFolder(int cloudId, String userName,
			String cloudName, String devicePath, String fileName, User user, MiniCloud miniCloud) {
		// Both flags must be true. A newest entry whose present flag is false is skipped, so an
		// older present entry may be returned instead.
		Criteria criteria = file(userName, devicePath, fileName, user, miniCloud).and("folder").is(true).and("present")
				.is(true);
		return findLatest(criteria, user, miniCloud, false);
	}

	// the newest folder entry, deleted or not
	@Override
	public BackUpImage getExistingBackUpImageDBRecordByDevicePathForFolderLatest(int cloudId, String userName,
			String cloudName, String devicePath, String fileName, User user, MiniCloud miniCloud) {
		return findLatest(file(userName, devicePath, fileName, user, miniCloud).and("folder").is(true), user, miniCloud,
				false);
	}

	// a deleted folder gets a file again: it is there again
	@Override
	public void updateDeletedFolder(int cloudId, ObjectId folderId, User user, MiniCloud miniCloud) {
		// updateFirst changes at most one entry, and only its present flag; an id that is not in
		// this collection changes nothing.
		mongoTemplate.updateFirst(new Query(Criteria.where("id").is(folderId)), new Update().set("present", true),
				BackUpImage.class, collectionName(user, miniCloud));
	}
}
