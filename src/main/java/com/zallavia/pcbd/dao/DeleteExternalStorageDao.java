/*
 * Records one chunk file, its user and its MD5 for deletion.
 */
package com.zallavia.pcbd.dao;

public interface DeleteExternalStorageDao {

	void insertBackupFileForDeletion(int cloudId, String chunkFileName, String userName, String md5);
}
