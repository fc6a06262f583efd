/*
 * Declares Google Drive operations, each authorised by a PciAuthorizationTokenElement: an upload
 * that returns a String, a file count for a folder, a download returned as a BufferedInputStream,
 * and a delete by id.
 */
package com.pg.service;

import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;
import java.io.File;

public interface GoogleDriveService {

	public String uploadFileToGD(String filePath, PciAuthorizationTokenElement pciAuthorizationTokenElement,
			File file_content, String folderName, String systemAlias, String userName, String path, boolean recursive);

	public int getCountOfFilesInFolder(PciAuthorizationTokenElement pciAuthorizationTokenElement, String folderId, String systemAlias, 
			String path, String fileName, boolean uplodaFile);

	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciAuthorizationTokenElement, String fileId,
			boolean binary);

	/**
	 * Reports its outcome only as a boolean, so callers get no detail about why a delete failed.
	 */
	public boolean deleteFromGD(PciAuthorizationTokenElement pciAuthorizationTokenElement, String idToRemove, boolean recursive);

	

}
