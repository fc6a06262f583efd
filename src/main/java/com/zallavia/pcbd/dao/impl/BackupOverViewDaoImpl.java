/*
 * Adjusts the running size totals of one device's DeviceBackupOverView record with one increment
 * update, and makes no database call when nothing would change.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class BackupOverViewDaoImpl implements BackupOverViewDao {

	private static final Logger logger = LogManager.getLogger(BackupOverViewDaoImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	private static void add(Update update, String field, Long size) {
		// Both null and 0 leave the field out of the update; -512 lowers the total by 512.
		if (size != null && size != 0) {
			update.inc(field, size);
		}
	}

	// each size is a change (KB, may be negative) to the device's totals; null leaves a total as it is
	@Override
	public void updateSizeDeviceBackupOverView(int cloudId, String deviceUUID, Long sizeToUpdatePG,
			Long sizeToUpdateInCloud, Long latestVersionSize, Long pgCompressedSize) {
		Update update = new Update();
		add(update, "storageUtilized", sizeToUpdatePG);
		add(update, "storageUtilizedInCloud", sizeToUpdateInCloud);
		add(update, "latestVersionSize", latestVersionSize);
		add(update, "pgCompressedSize", pgCompressedSize);
		// With all four sizes null or 0, the update is empty and no query is sent.
		if (update.getUpdateObject().isEmpty()) {
			logger.debug("no size change for device backup overview " + deviceUUID);
			return;
		}
		// updateFirst changes at most one record and does not create one, so a device with no
		// overview record is left unchanged.
		mongoTemplate.updateFirst(new Query(Criteria.where("deviceUUID").is(deviceUUID)), update,
				DeviceBackupOverView.class);
	}
}
