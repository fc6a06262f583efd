/*
 * Uploads encrypted files to Google Drive into numbered folders such as "37" or "4/12", and keeps
 * each folder under 5000 files by caching, per user name, a running file count and the current
 * folder path. uploadToGD first builds that cache entry through setUserElement, which asks
 * GoogleDriveService for the folder's file count and steps forward to a folder that is not full.
 * Once an entry exists, it instead bumps the cached count through setCountForUser and
 * updateGDCount. Moving to a new folder goes through splitPathAndGetFolderDepth and
 * checkGoogleDriveStoragePathAndCount, and the new path is saved with
 * UtilService.updateUserStoragePath. The upload itself then uses the storage path reloaded from
 * the user record, and one shared instance from getInstance holds both maps for all callers.
 */
package com.pg.odb.util;

import com.zallavia.pcbd.domain.User;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.GoogleDriveService;
import com.pg.service.UtilService;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class GoogleDriveUtil {

	/**
	 * Number of files at which a folder counts as full; reaching this value, not only going past
	 * it, moves uploads to the next folder.
	 */
	private static final int MAX_FILE_COUNT = 5000;
	/**
	 * Cache keyed by user name, holding the file count taken to be in the user's current folder
	 * and that folder's path; setCountForUser and updateGDCount read the entry without a null
	 * check, so it must exist before they run.
	 */
	Map<String, UserOdbElement> userCountMap = new ConcurrentHashMap<>();
	/**
	 * Lock objects keyed by email id and created on first use, so recounts for one account run one
	 * at a time while other accounts proceed.
	 */
	Map<String, Object> userObjectMap = new ConcurrentHashMap<>();

	/**
	 * Setters let the services be supplied to the shared instance, which is built with new inside
	 * this class.
	 */
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setGoogleDriveService(GoogleDriveService googleDriveService) {
		this.googleDriveService = googleDriveService;
	}

	@Autowired
	private UtilService utilService;
	@Autowired
	private GoogleDriveService googleDriveService;

	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance,
	 * so both maps are shared by every caller.
	 */
	private static GoogleDriveUtil singleton = new GoogleDriveUtil();

	/* A private Constructor prevents any other class from instantiating. */
	private GoogleDriveUtil() {
	}

	private static Logger logger = LogManager.getLogger(GoogleDriveUtil.class);

	public static GoogleDriveUtil getInstance() {
		return singleton;
	}

	/**
	 * Returns true when a fresh count from Drive is wanted: when no entry exists for the name,
	 * when the cached count has reached 5000, or when it is an exact multiple of the configured
	 * call frequency. For example, a cached count of 5000 gives true, and a count of 0 also gives
	 * true because 0 is a multiple of any nonzero frequency.
	 */
	public boolean isGDCountApiCallReq(String userName) {
		boolean isODBCountApiCallReq = true;
		if(userCountMap.get(userName) != null ) {
			logger.debug("...isGDCountApiCallReq.." + userCountMap.get(userName) + "....." + userCountMap.get(userName).getCount() + "...mod .... " + userCountMap.get(userName).getCount() % PCHelperConstant.getODBCallFrequency());	
		}
		if (userCountMap.get(userName) != null 
				&&
			!(userCountMap.get(userName).getCount() >= MAX_FILE_COUNT || 
			userCountMap.get(userName).getCount() % PCHelperConstant.getODBCallFrequency() == 0)
			) {
			isODBCountApiCallReq = false;
		}
		return isODBCountApiCallReq;
	}

	/**
	 * Acts only for a user with no cache entry, and holds the instance lock so two first uploads
	 * cannot both build it. The start path is the user's sync or backup path, with "1" as the
	 * default. While that folder holds 5000 or more files, the path is advanced, saved to the user
	 * record and recounted, and these later counts pass an empty parent folder id. The final
	 * count, the current time and the path become the new entry.
	 */
	private synchronized void setUserElement(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			String emailId, User user, String deviceUUID, String actualUserName, String gdParentFolderId) {
		logger.error("MAP-VAL................" + userCountMap  + "...." + emailId);
		if (userCountMap.get(actualUserName) == null) {
			logger.debug("inside getUserElement nulll " + actualUserName);
			String lastCloudStoragePath = checkGoogleDriveStoragePath(pciTokenElement.getCloudName(), user, isSync);
			int count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID,
					user.getUserName(), gdParentFolderId,isSync);
			logger.debug(".......folder count before assigning setuserElement..... " + count);
			// Example: path "37" holding 5000 files moves to "38"; if "38" holds 120 files, the
			// loop stops and the entry gets count 120 and path "38".
			while(count >= MAX_FILE_COUNT){
				ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
				lastCloudStoragePath = checkGoogleDriveStoragePathAndCount(folderNameList, count);
				utilService.updateUserStoragePath(1, user.getUserName(), lastCloudStoragePath, isSync);
				logger.debug("......count >= MAX_FILE_COUNT.....");
				count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID,
						user.getUserName(),"",isSync);
				if(count < MAX_FILE_COUNT){
					break;
				}
			}
			logger.debug(".......folder count after assigning setuserElement..... " + count + "......." + lastCloudStoragePath);
			UserOdbElement userOdbElement = new UserOdbElement(count, System.currentTimeMillis(), lastCloudStoragePath);
			userCountMap.put(actualUserName, userOdbElement);
		}
	}

	/**
	 * Expects a cache entry for actualUserName, which even the log line reads. When a recount is
	 * requested, the per-email lock is held while Drive is asked for the folder's count, and a
	 * result of zero or less keeps the cached count instead. In every branch, updateGDCount then
	 * records the upload.
	 */
	private void setCountForUser(PciAuthorizationTokenElement pciTokenElement, boolean isSync, String userName,
			boolean isOdbApiCallRequired, String emailId, String deviceUUID, String actualUserName, String gdParentFolderId) {
		if (!userObjectMap.containsKey(emailId)) {
			Object object = new Object();
			userObjectMap.put(emailId, object);
		}
		Object obj = userObjectMap.get(emailId);
		logger.debug(obj + "..... obj synchronized ....." + emailId + "......" + userCountMap.get(actualUserName).getCount());
		if (isOdbApiCallRequired) {
			synchronized (obj) {
				if(isGDCountApiCallReq(actualUserName)) {
					int count = getCountOFFilesInFolder(pciTokenElement, userCountMap.get(actualUserName).getPath(), deviceUUID,
							actualUserName,gdParentFolderId,isSync);				
					if(count <= 0){
						count = userCountMap.get(actualUserName).getCount();	
					}
					updateGDCount(isSync, userName, count, emailId, pciTokenElement, deviceUUID,actualUserName, gdParentFolderId);	
				}else {
					updateGDCount(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId, pciTokenElement, deviceUUID,actualUserName, gdParentFolderId);
				}
			}
			logger.debug("INSID isOdbApiCallRequired.....");
		} else {
			updateGDCount(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId, pciTokenElement, deviceUUID,actualUserName, gdParentFolderId);
		}
	}

	/**
	 * Records one more file for the user. Below 5000 cached files, the count becomes count + 1,
	 * where count is the value passed in, either cached or freshly counted. At 5000 or more, the
	 * next folder is computed and counted on Drive. A partly filled folder sets the count to its
	 * file count + 1, while an empty or full one leads to the path search below.
	 */
	private void updateGDCount(boolean isSync, String userName, int count, String emailId,
			PciAuthorizationTokenElement pciTokenElement, String deviceUUID, String actualUserName, String gdParentFolderId) {
		if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
			ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName).getPath());
			String cloudStoragePath = checkGoogleDriveStoragePathAndCount(folderNameList,userCountMap.get(actualUserName).getCount());
			int filesInFoldercount = getCountOFFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID,
					actualUserName,"",isSync);
			logger.debug(".......folder count before assigning..... " + cloudStoragePath + ".....filescount...." + filesInFoldercount);
			if (filesInFoldercount == 0 || filesInFoldercount >= MAX_FILE_COUNT) {
				// Locks on the path string itself. Inside, full folders are skipped one by one;
				// then the count restarts at 1 for the file about to be uploaded, and the new path
				// is cached and saved to the user record.
				synchronized (cloudStoragePath) {
					while (filesInFoldercount >= MAX_FILE_COUNT) {
						logger.error("...greater than 4000.....check here... " + emailId);
						folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
						cloudStoragePath = checkGoogleDriveStoragePathAndCount(folderNameList, filesInFoldercount);
						filesInFoldercount = getCountOFFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID,
								actualUserName,"",isSync);
						if(filesInFoldercount < MAX_FILE_COUNT){
							break;
						}
					}
					logger.debug(".......folder count after finding correct path..... " + cloudStoragePath + ".....filescount...." + filesInFoldercount);
					userCountMap.get(actualUserName).setCount(1);
					userCountMap.get(actualUserName).setPath(cloudStoragePath);
					utilService.updateUserStoragePath(1, userName, userCountMap.get(actualUserName).getPath(), isSync);
				}
			} else {
				userCountMap.get(actualUserName).setCount(filesInFoldercount + 1);
			}
		} else {
			userCountMap.get(actualUserName).setCount(count + 1);
		}
	}

	/**
	 * Uses the ODB login id as the account id when it is set and the email otherwise. It then
	 * builds or updates the cache entry, reloads the user, uploads to the sync or backup path, and
	 * fills fileStatusElement with that path and the returned file id.
	 */
	public FileStatusElement uploadToGD(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePathForSameFile,
			String cloudChunkName, String deviceUUID, User user) {
				
		String emailId = user.getOdbLoginId();
		if(StringUtils.isEmpty(emailId)) {
			emailId = user.getEmailId();
		}
		logger.debug("Email Id>>>>>" + emailId + "....user name:" + user.getUserName());
		boolean isOdbApiCallRequired = isGDCountApiCallReq(emailId);

		// The flag is forced to false here, so setCountForUser always records the upload from the
		// cached count, with no Drive recount.
		isOdbApiCallRequired = false;
		if (userCountMap.get(user.getUserName()) == null) {
			setUserElement(pciTokenElement, isSync, emailId, user, deviceUUID,user.getUserName(),user.getGdParentFolderId());
		} else {
			setCountForUser(pciTokenElement, isSync, pciTokenElement.getUserName(), isOdbApiCallRequired, emailId,
					deviceUUID,user.getUserName(),user.getGdParentFolderId());
		}
		logger.debug(emailId + " before  setCountForUser.......... " + isOdbApiCallRequired);
		// Reloaded after the cache step because setUserElement and updateGDCount may have written
		// a new storage path to the user record.
		user = utilService.getUserInfoByName(1,user.getUserName());
		String gdParentFolderId = user.getGdParentFolderId();
		logger.debug("....gd parentFolder id ....." + gdParentFolderId);
		// The cached path read here is replaced right below by the sync or backup path from the
		// reloaded user record.
		String userStoragepath =  userCountMap.get(user.getUserName()).getPath();
		if(isSync){
			userStoragepath = user.getCloudSyncStoragePath();
		}else{
			userStoragepath = user.getCloudBkpStoragePath();
		}
		
		
		// Falls back to folder "1" when the user record holds no path, as
		// checkGoogleDriveStoragePath does.
		if(StringUtils.isEmpty(userStoragepath)){
			userStoragepath = "1";
		}
		logger.debug("....user storagepath for user ..." + user.getUserName() + "....path...." + userStoragepath);

		logger.error(userStoragepath +" latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + userCountMap.get(user.getUserName()).getCount());
		String encodedFileName = googleDriveService.uploadFileToGD(pciTokenElement.getAccessToken(), pciTokenElement,
				encryptedFile, userStoragepath, cloudChunkName, deviceUUID, gdParentFolderId, isSync);
		logger.debug(" END OF next file ..... " + userStoragepath);
		fileStatusElement.setCloudStoragePath(userStoragepath);
		fileStatusElement.setUploadStatus(true);
		fileStatusElement.setFileId(encodedFileName);
		// An empty or null file id from the upload marks the status as failed; the storage path is
		// set in every case.
		if (StringUtils.isEmpty(encodedFileName)) {
			fileStatusElement.setUploadStatus(false);
		}
		return fileStatusElement;

	}
	
	/**
	 * Every count goes through GoogleDriveService here; the parent folder id is passed as given,
	 * and callers pass an empty one when counting a newly computed folder.
	 */
	private int getCountOFFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String lastCloudStoragePath,
			String deviceUUID, String userName, String gdParentFolderId, boolean isSync) {
		return googleDriveService.getCountOfFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID, userName,gdParentFolderId, isSync);
	}


	/**
	 * Returns the user's saved sync path when isSync is true and the saved backup path otherwise,
	 * or "1" when that path is empty; cloudName is not used.
	 */
	private synchronized String checkGoogleDriveStoragePath(String cloudName, User user, boolean isSync) {

		String cloudStoragePath = "1";
		if(isSync){
			if (!StringUtils.isEmpty(user.getCloudSyncStoragePath())) {
				cloudStoragePath = user.getCloudSyncStoragePath();
			}	
		}
		else{
			if (!StringUtils.isEmpty(user.getCloudBkpStoragePath())) {
				cloudStoragePath = user.getCloudBkpStoragePath();
			}
		}
		if(StringUtils.isEmpty(cloudStoragePath)){
			cloudStoragePath = "1";
		}
		logger.debug(user.getUserName() +"Inside check google drive path>>>>>>>>>>>>" + cloudStoragePath);
		return cloudStoragePath;

	}

	/* Moves to the next folder once a folder is full; after folder 900 it rolls over to a deeper level. */
	private synchronized String checkGoogleDriveStoragePathAndCount(ArrayList<Integer> folderNameList, int count) {

		// Works only on the last one or two path segments, with folder numbers from 1 to 900.
		// Examples with count 5000: "37" gives "38", "900" gives "1/1", "4/12" gives "4/13", and
		// "4/900" gives "5/1". With a count under 5000 the same path comes back. A last number
		// above 900 matches no branch, so an empty string is returned. folderNameList is updated
		// in place to the new segments.
		int countTemp = count;
		String cloudStoragePath = "";

		int folderDepthSize = folderNameList.size();
		if (folderDepthSize == 1) {
			int folderValue = folderNameList.get(0);
			logger.debug("Folder DEpth Size 1 folder value>>>>>>" + folderValue);
			if (folderValue <= 900) {
				if (countTemp < MAX_FILE_COUNT) {
					cloudStoragePath = String.valueOf(folderValue);
					logger.debug("Folder DEpth Size 1 folder value count less than 500>>>>>>." + countTemp);
				} else {
					if (folderValue < 900) {
						countTemp = 0;
						folderNameList.set(0, folderValue + 1);
						cloudStoragePath = String.valueOf(folderValue + 1);
						logger.debug("count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
					} else if (folderValue >= 900) {
						folderNameList.clear();
						countTemp = 0;
						folderNameList.add(0, 1);
						folderNameList.add(1, 1);
						cloudStoragePath = "1/1";
						logger.debug("folderValue >= 900 ........... " + cloudStoragePath);
					}
				}
			}

			countTemp++;
		} else {
			int lastFolder = folderNameList.get(folderDepthSize - 1);
			int previousFolder = folderNameList.get(folderDepthSize - 2);
			if (lastFolder <= 900) {
				if (countTemp < MAX_FILE_COUNT) {
					cloudStoragePath = String.valueOf(previousFolder + "/" + lastFolder);
					logger.debug("else count < MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else {
					if (lastFolder < 900) {
						countTemp = 0;
						folderNameList.set(folderDepthSize - 1, lastFolder + 1);
						lastFolder = lastFolder + 1;
						cloudStoragePath = String.valueOf(previousFolder + "/" + lastFolder);
						logger.debug("else count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
					} else if (lastFolder >= 900) {
						countTemp = 0;
						folderNameList.set(folderDepthSize - 1, 1);
						folderNameList.set(folderDepthSize - 2, previousFolder + 1);
						previousFolder = previousFolder + 1;
						cloudStoragePath = previousFolder + "/1";
						logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);
					}

				}
			}
			countTemp++;
		}
		logger.debug("5000 max size " + cloudStoragePath + " endo of method ........" + countTemp);
		return cloudStoragePath;

	}

	/**
	 * Splits a path such as "4/12" into [4, 12]; an empty or null path gives an empty list, and a
	 * non-numeric segment makes Integer.parseInt throw NumberFormatException.
	 */
	private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath) {
		ArrayList<Integer> pathListNumbers = new ArrayList<>();
		if (!StringUtils.isEmpty(cloudStoragePath)) {
			String[] pathList = cloudStoragePath.split("/");
			for (String path : pathList) {
				pathListNumbers.add(Integer.parseInt(path));
			}
		}
		return pathListNumbers;
	}

	/**
	 * Download and delete both pass straight through to GoogleDriveService with the same token and
	 * service-account flag.
	 */
	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciTokenElement,
			String fileNameToDownload, boolean isGDServiceAcctEnabled) {
			return googleDriveService.downloadFileFromGD(pciTokenElement, fileNameToDownload, isGDServiceAcctEnabled);		
	}
	
	public boolean deleteFromGD(PciAuthorizationTokenElement pciTokenElement,
			String fileNameToDownload, boolean isGDServiceAcctEnabled) {			
		return googleDriveService.deleteFromGD(pciTokenElement, fileNameToDownload, isGDServiceAcctEnabled);
	}

	/**
	 * Mutable cache entry for one user, an inner class tied to the outer instance; timeMillis is
	 * set when setUserElement creates the entry, while count and path change as uploads are
	 * recorded and folders fill.
	 */
	public class UserOdbElement {
		Integer count;
		Long timeMillis;
		String path;

		public UserOdbElement(Integer count, Long timeMillis, String path) {
			this.count = count;
			this.timeMillis = timeMillis;
			this.path = path;
		}

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}

		public Long getTimeMillis() {
			return timeMillis;
		}

		public void setTimeMillis(Long timeMillis) {
			this.timeMillis = timeMillis;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

	}

}
