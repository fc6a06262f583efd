package com.pg.dao.impl;

import com.pg.dao.BackupFileDao;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class BackupFileDaoImpl implements BackupFileDao {

	// {_id: backup id}: files the server asked the agent to back up again (their chunks were lost)
	public static final String RE_BACKUP_QUEUE = "reBackupFileInfo";

	@Autowired
	private MongoTemplate mongoTemplate;

	// the re-sent file has arrived: it leaves the re-backup list; false when it was not listed
	@Override
	public boolean deleteBackupFileForIDFromReBackup(int cloudId, ObjectId backupId) {
		return mongoTemplate.remove(new Query(Criteria.where("_id").is(backupId)), RE_BACKUP_QUEUE)
				.getDeletedCount() > 0;
	}

	@Override
	public BackUpImage getBkpFileByIdAndDevice(int cloudId, ObjectId backupId, Device device) {
		return mongoTemplate.findOne(new Query(Criteria.where("id").is(backupId).and("deviceUUID")
				.is(device.getDeviceUUID())), BackUpImage.class, BackUpImageDaoImpl.collectionName(device));
	}

	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {
		mongoTemplate.save(backUpImage, BackUpImageDaoImpl.collectionName(device));
	}
}
