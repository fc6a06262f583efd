/*
 * Declares the upload-side operations for a OneDrive store: refreshing an access token, reading a
 * per-customer thread size, counting folder contents, deleting and uploading files, and checking
 * folders. The delete and upload methods both return a FileStatusElement and take a
 * referenceFileNotFound flag.
 */
package com.pg.service;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.util.Map;

public interface Office365UploadService {

	/**
	 * Takes a token element and returns one, so callers should use the returned element rather
	 * than assume the argument was updated in place.
	 */
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);

	public long getThreadSize(String customerUUID);
	
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement pciAuthorizationTokenElement, String folderId, 
			String path, boolean recursive);

	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement pciAuthorizationTokenElement,
			String folderId, String fileId, String encFileName, boolean referenceFileNotFound);

	public FileStatusElement uploadFileToODB(String filePath,
			PciAuthorizationTokenElement pciAuthorizationTokenElement, File file_content, String filePathHash,
			String userName, String blobName, String blockBlobName, FileStatusElement fileStatusElement,
			boolean referenceFileNotFound, boolean folderExists);

	/**
	 * totalSpaceReceived is a mutable StringBuilder, so the implementation can append to it
	 * alongside the returned String. userNames maps String keys to Long values.
	 */
	String checkOdbFolders(PciAuthorizationTokenElement oneDrivePciAuthorizationTokenElement, String customerUUID,
			Map<String, Long> userNames, StringBuilder totalSpaceReceived);
}
