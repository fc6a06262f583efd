/*
 * Contract for Microsoft Graph work on ODB, OneDrive and SP. It covers uploading files, getting
 * access tokens, counting files in a storage folder, deleting files, checking folders and removing
 * a user's folder data. Most calls take a PciAuthorizationTokenElement or a drive id, and every
 * upload method returns a FileStatusElement. Only uploadFileToODB and uploadFileToSP also take one
 * in.
 */
package com.pg.service;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface GraphUploadService {

	FileStatusElement uploadFileToODB(PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
			String cloudStoragePath, String deviceUUID, String gateWayName, String uploadingFileName,
			FileStatusElement fileStatusElement, String driveId, GraphServiceClient<Request> graphClient,
			OkHttpClient okHttpClient, boolean isSync);

	/**
	 * It takes a token element and returns one, so callers should keep the returned element
	 * instead of assuming the argument was changed in place.
	 */
	PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);

	long getThreadSize(String cloudName);

	int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath,
			String deviceUUID, boolean isSync);

	FileStatusElement deleteFileFromODB(String fileName, String cloudStoragePath, String deviceUUID, String driveId);

	String checkOdbFolders(PciAuthorizationTokenElement authorizationTokenElement, String folderUrl,
			Map<String, Long> foldersMap, StringBuilder response);

	FileStatusElement uploadToOneDriveUsingGraph(PciAuthorizationTokenElement pciTokenElement, File file,
			String uploadingFileName, String accountId, String userName, String cloudStoragePath, String driveId,
			boolean encodeFileName, boolean isSIEMClient, boolean c2cRestore);

	FileStatusElement uploadToSPUsingGraph(PciAuthorizationTokenElement pciTokenElement, File file,
			String uploadingFileName, String accountId, String userName, String cloudStoragePath, String driveId);

	boolean deleteUserFolderInsidePBData(ChunkDetail chunkDetail);

	FileStatusElement uploadFileToSP(String driveId, File encryptedFile, String userStoragePath, String deviceUUID,
			String gateWayName, String uploadingFileName, FileStatusElement fileStatusElement,
			GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient, String storagePoolDestination,
			String userName);
}
