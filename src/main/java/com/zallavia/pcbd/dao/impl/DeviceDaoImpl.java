/*
 * Reads Device records from the collection Spring maps to the Device class. It returns either
 * every device with a given user name or a single device by its UUID, and filters on that one
 * field only.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.domain.Device;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class DeviceDaoImpl implements DeviceDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<Device> getAllDeviceByUserName(int cloudId, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName));
		// Returns every matching device in the order MongoDB returns them; an unknown user gives
		// an empty list, not null.
		return mongoTemplate.find(query, Device.class);
	}

	public Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
		// findOne yields the first match, or null when no device has this UUID, so callers must
		// handle null.
		return mongoTemplate.findOne(query, Device.class);
	}
}
