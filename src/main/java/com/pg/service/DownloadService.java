/*
 * Declares the operations that restore and download backed-up files and folders, and that look up
 * the backup images, device folders and file records used to find them. Most methods take a
 * customerId or a Cloud together with a user name, and six of them also receive the
 * HttpServletResponse of the request being served. The methods ending in Latest work with
 * RestoreBackUpImage where their counterparts use BackUpImage. Only the contracts are declared
 * here, so the behaviour comes entirely from an implementing class.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface DownloadService {

	/**
	 * Takes both a versionId and a downloadLatest flag, so callers pass two separate inputs that
	 * bear on which version is restored.
	 */
	public DownloadTO restoreFileForExternalStorage(
			PciAuthorizationTokenElement pciAuthorizationTokenElement, String fileKey,
			String backupSetId, String userName, String backUpImageId,
			String destinationPath,String versionId,boolean downloadLatest);

	/**
	 * The count is returned as a long, so totals above Integer.MAX_VALUE can be represented.
	 */
	public long countOfFilesToDownload(int  customerId, RestoreElement restoreElement, String userKey);

	/**
	 * Sizes and the result are longs, and filesMapToDownload is passed by reference, so any
	 * entries the implementation adds or changes are visible to the caller after the call.
	 */
	public long restoreFilesFromCloud(Cloud cloud,
			List<RestoreElement> restoreElements, String basePath,
			HttpServletResponse response,int customerId, long maxChunkSize, long bufferSize,Map<String,Long> filesMapToDownload,boolean fromWebRestore,String consumerKey);

	/**
	 * The trailing parameters differ from restoreFilesFromCloud: consumerKey comes before
	 * fromWebRestore here, and userName, downloadLatest and isOdbSite are added at the end.
	 * Because String and boolean are distinct types, a call copied from the older method with its
	 * arguments left in the old order fails to compile instead of silently swapping them.
	 */
	public long restoreFilesFromCloudNew(Cloud cloud,
			List<RestoreElement> restoreElements, String basePath,
			HttpServletResponse response,int customerId, long maxChunkSize, long bufferSize,Map<String,Long> filesMapToDownload,String consumerKey,boolean fromWebRestore, String userName,boolean downloadLatest,boolean isOdbSite);

	public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFileTO, Cloud dcloud, String domain, HttpServletResponse response, String userName);

	public byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFileTO, Cloud dcloud, String userName,String userKey);

	public File getDecryptedFileForPortal(String userName, String userKey, String imageId, 
			String domain, BufferedInputStream bufferedInputStream, String temp,
			String userPassword,ChunkFile chunkFile, int customerId, ChunkDetail chunkDetail);

	public DownloadTO restoreFolderForPortal(Cloud dcloud, String domain,
			String userName, String versionNumber, String folderItem, String userKey,String backupSetName,String consumerKey,String restorePath,boolean compress,HttpServletResponse response, String userPassword);

	public DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud dcloud, HttpServletResponse response, String userName, boolean compress);

	public BackupFile getBackupFileForId(int customerId, String cloudId, String userName);

	/**
	 * Returns nothing, so any results can reach the caller only through the supplied listOfImages
	 * list or through other side effects.
	 */
	public void getAllFolderChildrenByDevicePath(String userName, String deviceUUID, String path, Device device, int customerId, 
				List<BackUpImage> listOfImages, boolean checkRangeFile);

	public BackUpImage getBackupImageForId(int customerId, Device device, String imageId);

	public List<BackUpImage> getBackupFilesForBasePath(int customerId, String basePath, String userName, Device device, String domain) ;

	public List<BackUpImage> getBaseFoldersForDevice(int customerId, Device device);

	/**
	 * Shares its name with UploadService.getFileFromPG but takes an int customerId, domain and
	 * root. The two interfaces are separate, so these methods do not overload each other.
	 */
	public FileInfo getFileFromPG(int customerId, String domain, String root);

	/**
	 * Counterpart of getAllFolderChildrenByDevicePath that fills a list of RestoreBackUpImage
	 * instead of BackUpImage.
	 */
	public void getAllFolderChildrenByDevicePathLatest(String userName, String deviceUUID, String path, Device device, int customerId, 
			List<RestoreBackUpImage> listOfImages, boolean checkRangeFile);

	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int customerId, Device device);

	public List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int customerId, String customerUUID, String deviceUUID,
			Device device, String parentPath);

	/**
	 * Declared without public, which changes nothing in an interface: the method is still public
	 * and abstract.
	 */
	DownloadTO downloadPstBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud dcloud, HttpServletResponse response,
			String userName, String domain,boolean compress);

	public void getLatestFolderListRecursive(int customerId, String userName, Device device, String path, 
			long previousTimestamp, List<BackUpImage> listOfImages);
	void updateModifiedTimeForFileAndParentFolder(DownloadFileTO downloadFileTO, Cloud dcloud, long previousTimestamp, String imageId,
			boolean isOffice);
	
	
}
