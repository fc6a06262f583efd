/*
 * Lists every device registered under one user name in a cloud.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.Device;
import java.util.List;

public interface DeviceDao {

	List<Device> getAllDeviceByUserName(int cloudId, String userName);
}
