/*
 * Contract for moving files between local storage and cloud targets: uploads, downloads returned
 * as a BufferedInputStream, deletes, folder file counts, folder checks, and restore uploads to
 * OneDrive and SP. Several methods take a Microsoft Graph client and an OkHttpClient from the
 * caller, so one client pair can be passed to many calls.
 */
package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface CloudSupportService {

	/**
	 * This uploadToCloud overload takes the provider, credentials and endpoint directly and
	 * reports a boolean. The overload below takes a Cloud and a User and returns a
	 * FileStatusElement.
	 */
	boolean uploadToCloud(String provider, String identity, String passKey, String endpointUrl,
			String containerName, File file, String directoryName, boolean isSync, Cloud cloud,
			boolean isChunkDeleteProcessStarted, String blobTagName);

	/**
	 * The Guava RateLimiter is supplied by the caller, so one limiter can pace several uploads
	 * together.
	 */
	FileStatusElement uploadToCloud(Cloud cloud, String containerName, File encryptedFile, User user, boolean isSync,
			String lastStoragePathForSameFile, RateLimiter rateLimiter, BackupFile backupFile, String gateWayName,
			boolean isChunkDeleteProcessStarted, GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient);

	BufferedInputStream downloadFile(Cloud cloud, String restorePathDir, String fileNameToDownload,
			String userName, String deviceUUID, String containerName, ChunkFile chunkFile,
			boolean isSyncRequest, BackupFile backupFile, FileStatusElement fileStatusElement, String folderName,
			ChunkDetail chunkDetail, String driveId, GraphServiceClient<Request> graphClient,
			OkHttpClient okHttpClient);

	FileStatusElement deleteFromCloud(Cloud cloud, String containerName, String fileName, String userName,
			boolean isSync, ChunkDetail chunkDetail);

	void deleteFile(Cloud cloud, BackupFile backupFile);

	int getCountOfFilesInFolder(Cloud cloud, String cloudStoragePath, String deviceUUID, String userName,
			boolean isSync);

	String checkOdbFolders(Cloud cloud, String userName, String odbLoginId, Map<String, Long> foldersMap,
			StringBuilder response);

	void uploadToOneDrive(int cloudId, String userName, File decryptedFile, BackupFile backupFile,
			String customPath, boolean inplaceRestore, String driveId, boolean c2cRestore);

	void uploadToSP(int cloudId, String userName, File decryptedFile, BackupFile backupFile, String customPath,
			boolean inplaceRestore, String driveId);

	/**
	 * It returns void, so a failed connection check can reach the caller only as an exception or a
	 * side effect.
	 */
	void checkAzureBlobConnection(Cloud cloud);

	boolean deleteUserFolderInsidePB(ChunkDetail chunkDetail);
}
