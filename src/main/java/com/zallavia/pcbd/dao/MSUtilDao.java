/*
 * Maps a path on one device, given by UUID, to a folder item id.
 */
package com.zallavia.pcbd.dao;

public interface MSUtilDao {

	String getFolderItemId(String path, String deviceUUID);
}
