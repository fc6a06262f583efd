/*
 * Declares the contract for sync uploads, mixing int and String user ids across its methods. It
 * covers sync entries, chunk sizing, failed-file re-upload, sync policy and mini-cloud lookup, all
 * left to an implementation.
 */
package com.pg.sync.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.pg.domain.FileInfo;
import com.pg.element.SyncFileElement;
import com.pg.exception.BaseException;

import java.util.List;

public interface SyncUploadService {

	public boolean uploadAllSyncFilesToLocalStorage(String userId, FileInfo fileInfo, String deviceName);

	/**
	 * The only method here declared to throw BaseException.
	 */
	public FileRevision insertSyncEntryForFile(int userId, String deviceId, Cloud cloud, SyncFileElement fileElement,
			int miniCloudId, String filePath, boolean isMetaDataSync, boolean isDeltaChunk) throws BaseException;

	/**
	 * Returns the chunk sizes as an int array whose length is not fixed by this signature.
	 */
	int[] getChunkSizeForSyncUser(int userId, String bucketName, String zallaviaSystemGUID);

	List<FileInfo> getSyncFailFilesForReUpload(String zallaviaSystemGUID);

	public boolean restoreSyncFailedFiles(FileInfo fileInfo, Cloud destinationCloud);

	public SyncPolicy getSyncPolicyForUser(int userID, String deviceType);

	/**
	 * The name lookup takes an int for the name and a String user id.
	 */
	MiniCloud getMiniCloudByName(int mcName, String userId);

	boolean isPathInsideMC(int miniCloudId, String path);

	public long getRWSampleFilesCount(int userId);

	public void saveRWSampleFile(int userId, RwSampleFileInfo rwSampleFile);

	public void deleteUploadedFiles(FileInfo fileInfo, String bucketName,String parablusystemguid);

	long getThreadSize(String bucketName);
	

}
