/*
 * Stores backup and sync revisions of files, mail items and folders sent by agents, and lists
 * stored entries back to them. An upload enters through uploadExternalFileToBackUp. It normalizes
 * the path and loads earlier versions from the backup, sync or mail store. It then decides whether
 * the content is unchanged, new or modified, and prunes old versions under the user's policy while
 * lowering chunk reference counts. Finally it builds and saves a new BackUpImage after creating
 * any missing parent folder records. Sync uploads go through SyncBackUpImageDAO and keep a
 * per-user storage total in a UserSyncOverView; other uploads go through BackUpImageDao.
 * getChildrenForAgent turns stored images back into BackupElements, and runRwDetectionScript runs
 * an external Python model on a file and reads its verdict.
 */
package com.pg.service.impl;

import com.google.common.util.concurrent.RateLimiter;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.OutlookEmailAddress;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.pg.controller.BaseController;
import com.pg.dao.SyncFileDao;
import com.pg.element.BackupElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.element.MailAttachmentElement;
import com.pg.element.OutlookEmailAddressElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.BackupService;
import com.pg.service.UtilService;
import com.pg.util.PathConversionHelper;
import com.pg.util.PathGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonMaximumSizeExceededException;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("BackupServiceImpl")
public class BackupServiceImpl implements BackupService {

	private static Logger logger = LogManager
			.getLogger(BackupServiceImpl.class);

	/**
	 * Store for non-sync and mail revisions, used for version lookups, saves and deletes.
	 */
	private BackUpImageDao backUpImageDao;
	/**
	 * Holds the chunk details whose reference counts are lowered when old versions are pruned.
	 */
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	/**
	 * Used only to resolve folder item ids for new parent folders on ONEDRIVE devices.
	 */
	private MSUtilDao msUtilDao;
	/**
	 * Source of users and of their backup, sync and office policies.
	 */
	private UserDao userDao;
	/**
	 * Finds chunk details by owner, dedup setting, MD5 and upload time when chunk references are
	 * released.
	 */
	@Autowired
	private UtilService utilService;

	/**
	 * Store for sync revisions, scoped either by user or by mini cloud.
	 */
	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	/**
	 * Supplies the mini cloud list and lookups for sync uploads.
	 */
	@Autowired
	private SyncFileDao syncFileDao;

	/**
	 * Persists the per-user sync storage totals.
	 */
	@Autowired
	private UserSyncOverViewDao userSyncOverViewDao;

	/**
	 * Platform line separator used to join the result lines collected by runRwDetectionScript.
	 */
	final static String NEWLINE = System.getProperty("line.separator");

	public UtilService getUtilService() {
		return utilService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	public void setExternalStorageBackupFileDao(
			ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setMsUtilDao(MSUtilDao msUtilDao) {
		this.msUtilDao = msUtilDao;
	}

	/**
	 * Created lazily by setRateLimiter on the first upload and then shared by every later call on
	 * this service, so all uploads draw from one permit budget.
	 */
	private RateLimiter limiter = null;

	@Override
	public FileUploadDetailsElement uploadExternalFileToBackUp(int cloudId,
			String cloudName, BackupElement fileElement, Device device,
			String userUnderLegalHold, boolean isFullBackup, boolean isEncrypted) {

		FileUploadDetailsElement fileUploadDetailsElement = new FileUploadDetailsElement();
		ObjectId id = null;
		String fileName = null;
		String newStatus = null;
		BackUpImage backUpImage = null;
		User user = null;	
		MiniCloud miniCloud = null;
		boolean isSync = fileElement.getIsSync();

		try {
			// Must run first: the version lookups and the saved record both use the converted,
			// possibly lowercased path that this writes back into fileElement.
			convertToServerPath(fileElement, device);
			fileName = fileElement.getFileName();
			long storageUtilized = 0L;
			logger.debug(" Before calling getVersions ........device id ..."
					+ device.getId() + " PATH "
					+ fileElement.getFileCompletePath() + " FILE NAME "
					+ fileName);
			boolean isMail = false;
			// Mail devices are recognised by the OUTLOOK OS type, compared ignoring case; their
			// versions are looked up by ews id rather than by owner.
			if (device.getOsType().equalsIgnoreCase("OUTLOOK")) {
				isMail = true;
			}
			List<BackUpImage> backUpImagesList = new ArrayList<>();
			logger.debug(" end of calling getVersions ..... ewsid......"
					+ fileElement.getEwsId());
			// acquire blocks until a permit is free and returns the seconds spent waiting, which
			// is what gets logged; this throttles the version queries below.
			setRateLimiter();
			logger.debug("%%% PVN ACQ for version in secs:"
					+ limiter.acquire());
			// Three lookups. Plain backup searches by device and path; mail searches by ews id.
			// Sync searches by owner and path, scoped either to a mini cloud or to the owning
			// user. When the path's first segment names a mini cloud, the file is stored under
			// that mini cloud and user stays null. Otherwise the owner User is loaded and
			// miniCloud stays null.
			if (!isMail && !isSync) {
				backUpImagesList = backUpImageDao.getVersionsBeforeInsert(
						cloudId, cloudName, fileName,
						fileElement.getFileCompletePath(), device);
			} else if (!isMail && isSync) {
				List<MiniCloud> allMiniCloudsList = syncFileDao.getAllMiniClouds(cloudId);
				boolean isFileUnderMC = isFileUnderMC(allMiniCloudsList, fileElement.getFileCompletePath());
				if(isFileUnderMC) {
					String mcName = getMCName(fileElement.getFileCompletePath());
					miniCloud = syncFileDao.getMiniCloudByName(cloudId, mcName);
				} else {
					user = userDao.getUserByName(cloudId, fileElement.getFileUserOwner());
				}
				backUpImagesList = syncBackUpImageDAO.getVersions(cloudId, cloudName, fileElement.getFileUserOwner(),
						fileName, fileElement.getFileCompletePath(), user, miniCloud);
			} 
			else
				backUpImagesList = backUpImageDao
						.getVersionsEwsId(cloudId, cloudName, fileName,
								fileElement.getFileCompletePath(), device,
								fileElement.getEwsId());
			// lastRecordPresent depends only on the head of the list: it is true when that element
			// exists and is not DELETED. prevVersionSize comes from the first non-deleted element,
			// which may sit later in the list.
			boolean lastRecordPresent = false;
			long prevVersionSize = 0;
			if (!CollectionUtils.isEmpty(backUpImagesList)) {
				logger.debug("...backup images size .... "
						+ backUpImagesList.size());
				backUpImage = backUpImagesList.get(0);
				if (backUpImage != null
						&& !backUpImage
								.getStatus()
								.equalsIgnoreCase(
										PCHelperConstant.REVISION_STATUS.DELETED
												.toString())) {
					logger.debug(backUpImage.getDevicePath()
							+ " *&*&*&*file already present .............."
							+ backUpImage.getFileName());
					lastRecordPresent = true;
				}
				for (BackUpImage bkp : backUpImagesList) {
					if (bkp != null
							&& !bkp.getStatus()
									.equalsIgnoreCase(
											PCHelperConstant.REVISION_STATUS.DELETED
													.toString())) {
						prevVersionSize = bkp.getSize();
						break;
					}
				}

				logger.debug("................prevVersionSize......"
						+ prevVersionSize);
			} else {
				logger.debug(" no versions present...............");
			}
			// noChange is true when both entries are folders or their MD5 checksums match. In that
			// case nothing is saved and the caller gets the literal ALREADY_EXISTS in place of an
			// id.
			boolean noChange = false;
			if (lastRecordPresent) {
				noChange = checkIfRevisionHasBeenModified(fileElement,
						backUpImage);
			}
			if (lastRecordPresent && noChange) {
				String alreadyExist = "ALREADY_EXISTS";
				id = backUpImage.getId();
				fileUploadDetailsElement.setBkpId(alreadyExist);
				return fileUploadDetailsElement;
			}

			// A live head record makes this a MODIFIED revision; no versions, or a DELETED head,
			// make it ADDED.
			if (lastRecordPresent) {
				newStatus = PCHelperConstant.REVISION_STATUS.MODIFIED
						.toString();
			} else {
				newStatus = PCHelperConstant.REVISION_STATUS.ADDED.toString();
			}
			logger.debug(lastRecordPresent
					+ " ############### newStatus    " + newStatus + "....ew.."
					+ fileElement.getEwsId());
			long fileSizeinBytes = fileElement.getSize();
			BaseController.printLogs("...fileinbytes...." + fileSizeinBytes,
					PCHelperConstant.isBrevityLogging());
			// Sizes are kept in KB by integer division, so 5000 bytes become 4 KB.
			// latestVersionSize is the growth over the previous live version: a 10 KB upload over
			// a 7 KB version gives 3.
			long filesizeInKB = fileSizeinBytes / 1024;
			long latestVersionSize = filesizeInKB - prevVersionSize;
			// For a modified sync file, old versions are pruned and the owner's total grows by the
			// full new size, while storageUtilized stays 0. The owner is reloaded only when user
			// was set, so mini cloud files leave the total untouched. For other modified files,
			// storageUtilized is the new size less the sizes of pruned versions.
			if (lastRecordPresent) {
				if(isSync) {
					handleVersioning(cloudId, cloudName, backUpImage.getUserName(), backUpImagesList, user, miniCloud);
					updateUserSyncOverview(cloudId, user != null ? userDao.getUserByName(cloudId, fileElement.getFileUserOwner()) : null, filesizeInKB);
				} else {
					storageUtilized = getStorageUtilizedAfterRevisionChange(
							cloudId, cloudName, backUpImage.getUserName(),
							filesizeInKB, backUpImagesList, userUnderLegalHold,
							device, isSync);
				}
			} else {
				// A first revision counts in full for both values, e.g. 4 KB for each.
				storageUtilized = filesizeInKB;
				latestVersionSize = filesizeInKB;
				if(isSync) {
					updateUserSyncOverview(cloudId, user, filesizeInKB);
				}
			}
			// Builds and saves the new revision after creating its missing parents; the returned
			// ObjectId becomes the bkpId once the try block ends.
			id = uploadExternalFile(cloudId, cloudName, fileElement, device,
					fileName, newStatus, user, miniCloud, isEncrypted);
			fileUploadDetailsElement.setFileSize(storageUtilized);
			fileUploadDetailsElement.setLatestVersionSize(latestVersionSize);
			BaseController.printLogs("!!!Insert to Backup    completed  "
					+ newStatus + " ... id.... " + id,
					PCHelperConstant.isBrevityLogging());
		} catch (ParacloudBackupException e) {
			// The exception is rewrapped with its original response code. BSON size errors pass
			// through unchanged, and any other failure becomes the same exception type with code
			// 500.
			logger.error("@ResourceFunnelException@", e);
			throw new ParacloudBackupException("Exception occured in uploadImpl"
					+ e, e.getResponseCode());
		} catch (BsonMaximumSizeExceededException e) {
			logger.error("@Exception@", e);
			throw e;
		} catch (Exception e) {
			logger.error("@Exception@", e);
			throw new ParacloudBackupException("Exception occured in uploadImpl"
					+ e, 500);
		}
		// Stays unset when the save left no id on the record.
		if (id != null) {
			fileUploadDetailsElement.setBkpId(id.toString());
		}
		return fileUploadDetailsElement;
	}

	/**
	 * Creates the limiter only once, with permits per second taken from
	 * PCHelperConstant.getNumOfHitsToDBForContentChunkCheck(); later calls keep that first rate.
	 */
	private void setRateLimiter() {
		if (limiter == null) {
			limiter = RateLimiter.create(PCHelperConstant
					.getNumOfHitsToDBForContentChunkCheck());
			logger.debug("....Rate limiter value:" + limiter.getRate());
		}
	}

	/**
	 * Adds the new file's KB to the user's sync storage total, or starts a new overview holding
	 * just that size, then saves it. For example, 120 KB stored plus a 20 KB upload gives 140. A
	 * null user, as for mini cloud files, changes nothing.
	 */
	private void updateUserSyncOverview(int cloudId, User user, long filesizeInKB) {
		if(user != null) {
			UserSyncOverView userSyncOverView = user.getUserSyncOverView();
			double syncUserStorage;
			if(userSyncOverView != null) {
				syncUserStorage = userSyncOverView.getStorageUtilized();
				syncUserStorage = syncUserStorage + filesizeInKB;
			} else {
				userSyncOverView = new UserSyncOverView();
				syncUserStorage = filesizeInKB;
			}
			userSyncOverView.setStorageUtilized(syncUserStorage);
			userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId, userSyncOverView);
		}
	}

	/**
	 * Prunes older sync versions before a modified file is saved. Active versions are those
	 * neither DELETED nor RESTORED. The limit is 2 unless the owner has a sync policy, and -1
	 * means unlimited. Walking oldest first, active versions are removed while the count is at or
	 * above the limit, so the new upload brings the total back to the limit. With a limit of 2 and
	 * 3 active versions, two are removed and one remains. A limit of 0 removes every version that
	 * is not busy.
	 */
	private void handleVersioning(int cloudId, String cloudName, String userName, List<BackUpImage> backUpImagesList,
			User user, MiniCloud miniCloud) {
		int currentNumberOfVersions = (int) backUpImagesList.stream()
				.filter(backupImage -> !backupImage.getStatus().equalsIgnoreCase("DELETED") && !backupImage.getStatus().equalsIgnoreCase("RESTORED")).count();
		User userByName = userDao.getUserByName(cloudId, userName);
		int maxVersionsToKeep = 2;
		if (userByName != null && !StringUtils.isEmpty(userByName.getSyncPolicyName())) {
			SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloudId, userByName.getSyncPolicyName());
			maxVersionsToKeep = syncPolicy.getMaxVersions();
		}
		if(maxVersionsToKeep == -1) {
			logger.debug("Maxversions Unlimited...................");
		} else {
			List<BackUpImage> backUpImagesSorted = backUpImagesList.stream()
					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime)).collect(Collectors.toList());
			for (BackUpImage backUpImage : backUpImagesSorted) {
				logger.debug("BackUpImage : " + backUpImage.getId() + " status : " + backUpImage.getStatus()
						+ " current number of versions : " + currentNumberOfVersions);
				// Below the limit, inactive records met along the way are removed and the walk
				// stops at the first active version.
				if(maxVersionsToKeep > currentNumberOfVersions && maxVersionsToKeep != 0) {
					if(backUpImage.getStatus().equalsIgnoreCase("DELETED") || backUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
						removeSyncBackUpImage(backUpImage, cloudId, cloudName, user, miniCloud);
					} else {
						break;
					}
				}
				// Busy images are never removed and do not lower the count, so a busy old version
				// can cause a newer active one to be removed in its place.
				if (backUpImage.isBusy()) {
					logger.debug("BackUpImage is busy, will not delete : " + backUpImage.getId());
				} else if (!backUpImage.getStatus().equalsIgnoreCase("DELETED") && !backUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
					removeSyncBackUpImage(backUpImage, cloudId, cloudName, user, miniCloud);
					currentNumberOfVersions--;
					// Each removed active version is subtracted from the owner's sync storage
					// total, using the overview attached to the loaded user.
					if(userByName != null) {
						UserSyncOverView userSyncOverView = userByName.getUserSyncOverView();
						if(userSyncOverView != null) {
							double storageUtilized = userSyncOverView.getStorageUtilized();
							storageUtilized = storageUtilized - backUpImage.getSize();
							userSyncOverView.setStorageUtilized(storageUtilized);
							userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId, userSyncOverView);
						}
					}
				} else {
					removeSyncBackUpImage(backUpImage, cloudId, cloudName, user, miniCloud);
				}
			}
		}
	}

	/**
	 * Deletes the revision record, then releases one reference on each content chunk of an active
	 * revision. A chunk detail is matched by owner, dedup setting, chunk MD5 and the revision's
	 * upload time, first by exact user name and then ignoring case. Chunks with no match are
	 * skipped.
	 */
	private void removeSyncBackUpImage(BackUpImage backUpImage, int cloudId, String cloudName, User user, MiniCloud miniCloud) {
		syncBackUpImageDAO.deleteBackUpImageRevision(cloudId, backUpImage, user, miniCloud);
		if(!backUpImage.getStatus().equalsIgnoreCase("DELETED") && !backUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
			List<ChunkFile> chunkFiles = backUpImage.getChunkFiles();
			for(ChunkFile chunkFile : chunkFiles) {
				String dedupVal = getDedupValue(backUpImage.getUserName(), true);
				ChunkDetail chunkDetail = null;
				chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(backUpImage.getUserName(), dedupVal, chunkFile.getMd5(), backUpImage.getLastServerModifiedTime(), chunkDetail, false);
				if(chunkDetail == null) {
					logger.debug("................chunk detail is empty for userName "+backUpImage.getUserName()+" so search with userName case insesitive...........");
					chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(backUpImage.getUserName(), dedupVal, chunkFile.getMd5(), backUpImage.getLastServerModifiedTime(), chunkDetail, true);
				}
				
				if(chunkDetail != null) {
					try {
						chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
						externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetail);
						logger.debug("--- Chunk details updated successfully ---");
					} catch(OptimisticLockingFailureException e) {
						int count = 0;
						int maxRetries = PCHelperConstant.getMaxRetryForChunkUpdate();
						while (true) {
							try {
								logger.debug("--- Retry chunk detail update --- "+ chunkFile.getMd5() + " --- Retry count ---" + count);
								ChunkDetail chunkDetailRetry = externalStorageBackupFileDao.getChunkDetailForMd5AndUserName(cloudId, chunkDetail.getMd5(), chunkDetail.getUserName());
								chunkDetailRetry.setRefCount(chunkDetailRetry.getRefCount() - 1);
								externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetailRetry);
							} catch(Exception ex) {
								logger.error("--- Exception during retry chunk details update --- " + ex.getMessage());
								logger.trace("--- Exception stack trace --- ", ex);
								if (++count != maxRetries) {
									continue;
								}
							}
							logger.error("--- Exception while handling version for Image --- " + e.getMessage());
							logger.trace("--- Exception stack trace --- ", e);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * True when the path's first segment equals, ignoring case, the name of any mini cloud in the
	 * list; an empty list or an empty segment gives false.
	 */
	private boolean isFileUnderMC(List<MiniCloud> allMiniClouds, String path) {
		boolean isFileUnderMC = false;
		for (MiniCloud mcElement : allMiniClouds) {
			String mcName = getMCName(path);
			logger.debug(" MC name ...... " + mcName);
			if (mcName != null && !"".equals(mcName) && mcName.equalsIgnoreCase(mcElement.getMiniCloudName())) {
				isFileUnderMC = true;
				break;
			}
		}
		logger.debug(" file under mc ..... " + isFileUnderMC);
		return isFileUnderMC;
	}
	
	/**
	 * Returns the segment after the first slash: "/mc1/docs/a.txt" splits into "", "mc1", "docs"
	 * and "a.txt" and yields mc1. A string with no slash splits into one part and gives an empty
	 * string.
	 */
	private static String getMCName(String path) {
		String[] list = path.split("/");
		if(list != null && list.length == 1) {
			return "";
		}
		return list[1];
	}

	/**
	 * A null OS type is treated like Android when choosing the conversion. Lowercasing is applied
	 * afterwards, only for devices that enable it, and the result overwrites the element's path in
	 * place.
	 */
	private void convertToServerPath(BackupElement fileElement, Device device) {
		String ostype = device.getOsType();
		boolean type = ostype != null ? ostype.equals("Android") : true;
		String convertedPath = PathConversionHelper.getServerCompatiblePath(
				fileElement.getFileCompletePath(), type);
		if (device.isLowercasePathConversionEnabled()) {
			convertedPath = PathConversionHelper
					.getLowercaseConvertedPath(convertedPath);
		}
		fileElement.setFileCompletePath(convertedPath);
	}

	/**
	 * Returns true when the revision is unchanged: both entries are folders, or the stored and
	 * incoming MD5 checksums are equal.
	 */
	private boolean checkIfRevisionHasBeenModified(BackupElement fileElement,
			BackUpImage backUpImage) {
		if (backUpImage.isFolder() && fileElement.isFolder()) {
			return true;
		} else if (backUpImage.getMd5Checksum().equals(
				fileElement.getMd5Checksum())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Prunes old versions before a modified file is saved and returns the net KB added. Active
	 * versions exclude DELETED, and also RESTORED when isSync. The limit defaults to 2 and comes
	 * from the user's backup or sync policy. On ONEDRIVE devices the office policy replaces it. If
	 * the chosen policy has legal hold, fileSize is returned untouched without pruning. With 50 KB
	 * new and pruned versions of 20 and 10 KB, the result is 20.
	 */
	public long getStorageUtilizedAfterRevisionChange(int cloudId,
			String cloudName, String userName, Long fileSize,
			List<BackUpImage> backUpImages, String userUnderLegalHold,
			Device device, boolean isSync) {
		long storageUtilized = 0L;
		int currentNoOfVersions = 0;
		if (isSync) {
			currentNoOfVersions = (int) backUpImages
					.stream()
					.filter(backupImage -> !backupImage.getStatus()
							.equalsIgnoreCase("DELETED")
							&& !backupImage.getStatus().equalsIgnoreCase("RESTORED"))
					.count();

		} else {
			currentNoOfVersions = backUpImages.stream()
					.filter(backupImage -> !backupImage.getStatus()
							.equalsIgnoreCase("DELETED"))
					.collect(Collectors.toList()).size();
		}
		boolean isUserUnderLegalHold = false;

		logger.debug(" User under legal hold from agent .... "
				+ userUnderLegalHold);

		int maxVersionsToKeep = 2;

		storageUtilized = fileSize;

		User userByName = userDao.getUserByName(cloudId, userName);

		boolean isOneDriveDevice = false;
		if (!isSync && userByName != null
				&& !StringUtils.isEmpty(userByName.getPolicyName())) {
			BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(
					cloudId, userByName.getPolicyName());
			isUserUnderLegalHold = backupPolicy.isLegalHoldEnabled();
			maxVersionsToKeep = backupPolicy.getMaxVersions();
		} else if (isSync && userByName != null
				&& !StringUtils.isEmpty(userByName.getPolicyName())) {
			SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloudId,
					userByName.getSyncPolicyName());
			maxVersionsToKeep = syncPolicy.getMaxVersions();
		}
		if (!StringUtils.isEmpty(device.getOsType())
				&& Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(
						device.getOsType())) {
			isOneDriveDevice = true;
			OfficeBackupPolicy backupPolicy = userDao
					.getOfficeBackupPolicyForPolicyName(
							cloudId,
							userByName.getOneDrivePolicyName(),
							OfficeBackupPolicy.TYPE.ODB.toString());
			isUserUnderLegalHold = backupPolicy.isLegalHoldEnabled();
			maxVersionsToKeep = backupPolicy.getMaxVersions();
			logger.debug("....officepolicy...." + maxVersionsToKeep);

		}
		logger.debug(isOneDriveDevice + " Is User under legal hold .... "
				+ isUserUnderLegalHold);
		if (isUserUnderLegalHold) {
			return storageUtilized;
		}
		logger.debug("maxVersionsToKeep..................." + maxVersionsToKeep
				+ "current no of versions........" + currentNoOfVersions);
		// Same oldest-first walk as handleVersioning, except that it stops as soon as the limit
		// exceeds the active count. Busy images are skipped. Only active removals lower the count
		// and add to deleteFileSize; DELETED records are removed without affecting either.
		if (maxVersionsToKeep != -1) {
			long deleteFileSize = 0;
			List<BackUpImage> bkpImageList = backUpImages
					.stream()
					.sorted(Comparator
							.comparing(BackUpImage::getLastServerModifiedTime))
					.collect(Collectors.toList());
			for (BackUpImage bkpImage : bkpImageList) {
				logger.debug("bkpImage " + bkpImage.getId() + " ...bkpImage...status..."
						+ bkpImage.getStatus() + "...currentNoOfVersions.."
						+ currentNoOfVersions);
				if (maxVersionsToKeep > currentNoOfVersions
						&& maxVersionsToKeep != 0) {
					break;
				}
				if (bkpImage.isBusy()){
					logger.debug("bkp image is busy so don't delete:"+bkpImage.getId());
				} else if (!bkpImage.getStatus().equals("DELETED")) {
					removeBackupImage(bkpImage, cloudId, cloudName, device,
							isSync);
					currentNoOfVersions--;
					deleteFileSize = deleteFileSize + bkpImage.getSize();
				} else {
					removeBackupImage(bkpImage, cloudId, cloudName, device,
							isSync);
				}
			}
			storageUtilized = fileSize - deleteFileSize;
			logger.debug(fileSize + "..." + deleteFileSize
					+ ".........versionupdated size.... " + storageUtilized);
			return storageUtilized;
		}
		logger.debug("Maxversions Unlimited...................");
		return storageUtilized;
	}

	/**
	 * Builds the new revision record from the element. Common fields come from
	 * convertToBackUpImage, then size in KB and bytes, the encryption flag, and the mail, task and
	 * contact fields are added. Attachments and each address list are copied property by property
	 * into fresh domain objects.
	 */
	private ObjectId uploadExternalFile(int cloudId, String cloudName,
			BackupElement fileElement, Device device, String fileName,
			String newStatus, User user, MiniCloud miniCloud, boolean isEncrypted)
			throws IOException, NoSuchAlgorithmException {

		String tempPath = device.getDeviceTempPath();
		String intermediateUploadFolder = tempPath
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "backup";
		File intermediateFile = new File(intermediateUploadFolder
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);

		BackUpImage backUpImage = new BackUpImage();
		// The storage path is derived from the content MD5 by PathGenerator.
		String fsPath = getFsPathForFile(fileElement.getMd5Checksum());
		convertToBackUpImage(fileElement, device.getDeviceUUID(), backUpImage,
				device, fileElement.isBaseBackup(), fsPath, newStatus);
		long fileSizeinBytes = fileElement.getSize();
		long filesizeInKB = fileSizeinBytes / 1024;
		backUpImage.setFileEncrypted(isEncrypted);
		// Replaces the raw size set by convertToBackUpImage with KB, keeping the exact byte count
		// alongside it.
		backUpImage.setSize(filesizeInKB);
		backUpImage.setSizeInBytes(fileSizeinBytes);
		backUpImage.setGatewayName(fileElement.getGatewayName());
		backUpImage.setSubject(fileElement.getSubject());
		backUpImage.setFrom(fileElement.getFrom());
		backUpImage.setBodyContent(fileElement.getBodyContent());
		backUpImage.setBccRecipients(fileElement.getBccRecipients());
		backUpImage.setCcRecipients(fileElement.getCcRecipients());
		backUpImage.setToRecipients(fileElement.getToRecipients());
		backUpImage.setHasAttachments(fileElement.isHasAttachments());
		/* Tasks and contacts */
		backUpImage.setTaskSubject(fileElement.getTaskSubject());
		backUpImage.setTaskStartDate(fileElement.getTaskStartDate());
		backUpImage.setTaskReminderTime(fileElement.getTaskReminderTime());
		backUpImage.setTaskDueDate(fileElement.getTaskDueDate());
		backUpImage.setContactMobile(fileElement.getContactMobile());
		backUpImage.setContactAddrStreet(fileElement.getContactAddrStreet());
		backUpImage.setContactAddrCity(fileElement.getContactAddrCity());
		backUpImage.setContactAddrState(fileElement.getContactAddrState());
		backUpImage.setContactAddrCountry(fileElement.getContactAddrCountry());
		backUpImage.setContactAddrPostalCode(fileElement
				.getContactAddrPostalCode());
		logger.debug("..taskkduedate..." + fileElement.getTaskDueDate());
		boolean isMail = false;
		if (device.getOsType().equalsIgnoreCase("OUTLOOK")) {
			isMail = true;
			backUpImage.setEwsId(fileElement.getEwsId());
		}
		backUpImage.setMail(isMail);
		List<MailAttachment> attachments = new ArrayList<>();
		// Attachments are set only when the element has some, so the record keeps its own default
		// otherwise.
		if (!CollectionUtils.isEmpty(fileElement.getAttachments())) {
			MailAttachment mailAttachment;
			for (MailAttachmentElement elementattachment : fileElement
					.getAttachments()) {
				logger.debug("..mailattachment..." + elementattachment);
				mailAttachment = new MailAttachment();
				BeanUtils.copyProperties(elementattachment, mailAttachment);
				logger.debug("..mailattachment val... ..."
						+ elementattachment.getName());
				attachments.add(mailAttachment);
			}
			backUpImage.setAttachments(attachments);
		}

		// Outlook sender and recipient addresses

		if (fileElement.getFromEmailAddress() != null) {

			OutlookEmailAddress outlookEmailAddress = new OutlookEmailAddress();
			BeanUtils.copyProperties(fileElement.getFromEmailAddress(),
					outlookEmailAddress);
			backUpImage.setFromEmailAddress(outlookEmailAddress);
		}

		// A new list is made for each recipient kind, so the to, cc and bcc fields never share one
		// list.
		List<OutlookEmailAddress> addresses = new ArrayList<OutlookEmailAddress>();

		if (!CollectionUtils.isEmpty(fileElement.getToRecipientsAddress())) {

			OutlookEmailAddress emailAddress;
			for (OutlookEmailAddressElement address : fileElement
					.getToRecipientsAddress()) {
				emailAddress = new OutlookEmailAddress();
				BeanUtils.copyProperties(address, emailAddress);
				addresses.add(emailAddress);
			}
			backUpImage.setToRecipientsAddress(addresses);
		}

		if (!CollectionUtils.isEmpty(fileElement.getCcRecipientsAddress())) {
			addresses = new ArrayList<>();
			OutlookEmailAddress emailAddress;
			for (OutlookEmailAddressElement address : fileElement
					.getCcRecipientsAddress()) {
				emailAddress = new OutlookEmailAddress();
				BeanUtils.copyProperties(address, emailAddress);
				addresses.add(emailAddress);
			}
			backUpImage.setCcRecipientsAddress(addresses);
		}

		if (!CollectionUtils.isEmpty(fileElement.getBccRecipientsAddress())) {
			addresses = new ArrayList<>();
			OutlookEmailAddress emailAddress;
			for (OutlookEmailAddressElement address : fileElement
					.getBccRecipientsAddress()) {
				emailAddress = new OutlookEmailAddress();
				BeanUtils.copyProperties(address, emailAddress);
				addresses.add(emailAddress);
			}
			backUpImage.setBccRecipientsAddress(addresses);
		}

		// The sent date must match dd-MMM-yyyy HH:mm:ss; a value that fails to parse is ignored
		// and no sent date is stored.
		if (fileElement.getSentDate() != null) {
			Date sentDate = null;
			try {
				SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				sentDate = f.parse(fileElement.getSentDate());
				backUpImage.setSentDate(sentDate);
			} catch (ParseException e) {
			}
			if ((sentDate != null
					|| !StringUtils.isEmpty(fileElement.getSubject()) || !StringUtils
						.isEmpty(fileElement.getBodyContent()))
					&& sentDate != null) {
				backUpImage.setLastServerModifiedTime(sentDate.getTime());
			}
		}
		backUpImage.setLastServerModifiedTime(System.currentTimeMillis());
		return createRevisionForExternalBackupFile(cloudId, cloudName,
				intermediateFile, backUpImage, filesizeInKB, device, user, miniCloud, fileElement.getIsSync());
	}

	private String getFsPathForFile(String md5) {
		return PathGenerator.getFsPath(md5);
	}

	/**
	 * Fills the fields shared by uploaded revisions and generated parent folders. The server
	 * modified time and the crawl start timestamp get the same current millisecond. Access and
	 * creation times are copied only when non-zero, and container name and type only when
	 * non-empty, so earlier values on the object survive otherwise. Size is copied as given,
	 * without KB conversion.
	 */
	public static void convertToBackUpImage(BackupElement fileElement,
			String regID, BackUpImage backUpImage, Device device,
			boolean isBaseBackupFolder, String fsPath, String status) {
		long timeMilliSec = System.currentTimeMillis();
		backUpImage.setDevicePath(fileElement.getFileCompletePath());
		backUpImage.setFileName(fileElement.getFileName());
		backUpImage.setDeviceUUID(device.getDeviceUUID());
		backUpImage.setLastServerModifiedTime(timeMilliSec);
		backUpImage.setFolder(fileElement.isFolder());
		backUpImage.setMd5Checksum(fileElement.getMd5Checksum());
		backUpImage.setPresent(fileElement.isPresent());
		backUpImage.setfSPath(fsPath);
		backUpImage.setStatus(status);
		backUpImage.setLastClientModifiedTime(fileElement
				.getLastClientModifiedTime());
		backUpImage.setBaseBackup(isBaseBackupFolder);
		backUpImage.setSize(fileElement.getSize());
		backUpImage.setOdItemId(fileElement.getOdItemId());
		backUpImage.setEwsId(fileElement.getEwsId());
		backUpImage.setOdParentItemId(fileElement.getParentItemId());
		backUpImage.setUserName(device.getUserName());
		if(fileElement.getAccessTime() != 0) {
			backUpImage.setAccessTime(fileElement.getAccessTime());
		}
		if(fileElement.getCreationTime() != 0) {
			backUpImage.setCreationTime(fileElement.getCreationTime());
		}
		if (!StringUtils.isEmpty(fileElement.getContainerName())) {
			backUpImage.setContainerName(fileElement.getContainerName());
		}
		if (!StringUtils.isEmpty(fileElement.getContainerType())) {
			backUpImage.setContainerType(fileElement.getContainerType());
		}
		backUpImage.setSync(fileElement.getIsSync());
		backUpImage.setCrawlStartTimestamp(timeMilliSec);
	}

	/**
	 * Delegates to createParentsAndSaveEntryForExternalBackup with the same record and sync scope.
	 */
	public ObjectId createRevisionForExternalBackupFile(int cloudId,
			String cloudName, File intermediateUploadPath,
			BackUpImage backUpImage, long fileSize, Device device, User user, MiniCloud miniCloud, boolean isSync)
			throws IOException {

		return createParentsAndSaveEntryForExternalBackup(cloudId, cloudName,
				backUpImage, device, user, miniCloud, isSync);

	}

	/**
	 * Ensures the chain of parent folder records exists before saving the revision. Only when the
	 * immediate parent folder is missing or not present is the list of missing ancestors built and
	 * saved. Container details are then checked, the record is flagged as external storage and
	 * saved through the sync or backup DAO. The id read back from the record is returned.
	 */
	public ObjectId createParentsAndSaveEntryForExternalBackup(int cloudId,
			String cloudName, BackUpImage backUpImage, Device device, User user, MiniCloud miniCloud, boolean isSync) {
		// The sync root is recognised by this fixed path string, compared ignoring case, and gets
		// no parent records.
		if (isSync && backUpImage.getDevicePath().equalsIgnoreCase("ZallaVia")) {
			logger.debug("Base path : ZallaVia, not adding to image list");
		} else {
			BackUpImage parentBackUpImage = getParentFile(cloudId, cloudName,
					backUpImage, device, user, miniCloud, isSync);
			BaseController.printLogs(backUpImage.getEwsId() + "... parent file path ews.... "
					+ backUpImage.getDevicePath(), PCHelperConstant.isBrevityLogging());
			if (parentBackUpImage == null || !parentBackUpImage.isPresent()) {
				List<BackupElement> fileElementList = getParentFolders(cloudId,
						cloudName, backUpImage.getDevicePath(), device,
						backUpImage.getContainerName(),
						backUpImage.getContainerType(), user, miniCloud, isSync);
				if (fileElementList != null && !fileElementList.isEmpty()) {
					createParentFolders(cloudId, cloudName, fileElementList,
							device, backUpImage.getOdParentItemId(), user, miniCloud, isSync);
				}
			}
		}
		if (!StringUtils.isEmpty(backUpImage.getContainerName())) {
			setContainerDetailsForBackupImage(backUpImage);
		}
		backUpImage.setExternalStorage(true);
		if (isSync) {
			syncBackUpImageDAO.saveToBackUpImageDB(cloudId, backUpImage, user, miniCloud);
		} else {
			backUpImageDao.saveImageToBackUp(cloudId, backUpImage, device);
		}
		BaseController.printLogs("...ewwsssiiiddd...." + backUpImage.getEwsId() + "....id... "
				+ backUpImage.getId(), PCHelperConstant.isBrevityLogging());
		return backUpImage.getId();
	}

	/**
	 * Saves an ADDED folder record for each element, unless a present record already exists at
	 * that name and path. Elements with a null path, the level above ROOT, use the null-path
	 * lookups. The secondary read flag comes from configuration.
	 */
	public void createParentFolders(int cloudId, String cloudName,
			List<BackupElement> fileElementList, Device device, String parentItemId, User user, MiniCloud miniCloud, boolean isSync) {
		BackUpImage oldBckupImage;
		for (BackupElement fileElement : fileElementList) {
			if (fileElement.getFileCompletePath() == null) {
				if (isSync) {
					oldBckupImage = syncBackUpImageDAO.getSyncBackUpImageWithNullPath(
							cloudId, cloudName, fileElement.getFileName(), user, miniCloud);
				} else {
					oldBckupImage = backUpImageDao
							.getBackUpImageForFileWithNullPath(cloudId,
									cloudName, fileElement.getFileName(),
									device);
				}
			} else {
				boolean readPreference = false;
				if (PCHelperConstant.isReadPreferenceFromSecondary()) {
					logger.debug(" Readpreference to Secondary createParentFolders .......");
					readPreference = true;
				}
				if (isSync) {
					oldBckupImage = syncBackUpImageDAO.getSyncBackUpImageForFile(
							cloudId, cloudName, fileElement.getFileName(),
							fileElement.getFileCompletePath(), readPreference, user, miniCloud);
				} else {
					oldBckupImage = backUpImageDao.getBackUpImageForFile(
							cloudId, cloudName, fileElement.getFileName(),
							fileElement.getFileCompletePath(), device, readPreference);
				}
			}
			if (oldBckupImage == null || !oldBckupImage.isPresent()) {
				BackUpImage backUpImage = new BackUpImage();
				convertToBackUpImage(
						fileElement,
						device.getDeviceUUID(),
						backUpImage,
						device,
						false,
						PathGenerator
								.getFsPath(fileElement.getMd5Checksum()),
						PCHelperConstant.REVISION_STATUS.ADDED.toString());
				// On ONEDRIVE devices each new folder needs an item id. A folder named Files gets
				// an empty one; others use the id found for their full path, falling back to the
				// uploaded item's parent id.
				if (Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(
						device.getDeviceType())) {
					if (!"Files".equalsIgnoreCase(backUpImage.getFileName())) {
						String path = backUpImage.getDevicePath() + "/"
								+ backUpImage.getFileName();
						logger.debug("....before getting  path itemidfor folder ..... ");
						String folderItemId = msUtilDao.getFolderItemId(path,
								device.getDeviceUUID());
						logger.debug("....after path itemidfor folder ..... "
								+ path + "...... " + folderItemId);
						if (!StringUtils.isEmpty(folderItemId)) {
							backUpImage.setOdItemId(folderItemId);
						} else {
							backUpImage.setOdItemId(parentItemId);
						}
					} else {
						backUpImage.setOdItemId("");
					}
				}
				if (isSync) {
					syncBackUpImageDAO.saveToBackUpImageDB(cloudId, backUpImage, user, miniCloud);
				} else {
					backUpImageDao.saveImageToBackUpDao(cloudId, cloudName,
							backUpImage, device);
				}
				
			}
		}
	}

	/**
	 * Splits the child's device path into a folder name and the path above it, then looks that
	 * folder up. "/a/b/c" gives c under "/a/b". A trailing slash is dropped first, so "/a/b/c/"
	 * gives the same result. A path without a slash gives the whole string as the name and a null
	 * folder path. A null or empty path returns null.
	 */
	private BackUpImage getParentFile(int cloudId, String cloudName,
			BackUpImage childBackUpImage, Device device, User user, MiniCloud miniCloud, boolean isSync) {
		String parentFileName = null;
		String parentFilePath = childBackUpImage.getDevicePath();
		if (parentFilePath == null) {
			return null;
		}
		int lastIndex = parentFilePath.lastIndexOf('/');
		if (lastIndex == -1 && "".equals(parentFilePath)) {
			return null;
		}
		if (parentFilePath.endsWith("/")) {
			parentFilePath = parentFilePath.substring(0, lastIndex);
			lastIndex = parentFilePath.lastIndexOf('/');
			parentFileName = parentFilePath.substring(lastIndex + 1);
		} else {
			parentFileName = parentFilePath.substring(lastIndex + 1);
		}
		String filePath = null;
		if (lastIndex != -1) {
			filePath = parentFilePath.substring(0, parentFilePath.length()
					- parentFileName.length() - 1);
		}

		return getBackUpImage(cloudId, cloudName, parentFileName, filePath,
				device, user, miniCloud, isSync);
	}

	/**
	 * Routes the lookup to the sync or backup DAO; reading from a secondary is chosen by
	 * configuration.
	 */
	public BackUpImage getBackUpImage(int cloudId, String cloudName,
			String fileName, String folderPath, Device device, User user, MiniCloud miniCloud, boolean isSync) {
		boolean readPreference = false;
		if (PCHelperConstant.isReadPreferenceFromSecondary()) {
			logger.debug(" Readpreference to Secondary getBackUpImage .......");
			readPreference = true;
		}
		if (isSync) {
			return syncBackUpImageDAO.getSyncBackUpImageForFile(cloudId, cloudName,
					fileName, folderPath, readPreference, user, miniCloud);
		} else {
			return backUpImageDao.getBackUpImageForFile(cloudId, cloudName,
				fileName, folderPath, device, readPreference);
		}
	}

	/**
	 * Walks up from a device path collecting a folder element for every ancestor without a present
	 * record, nearest first, and stops at the first present ancestor. For "/a/b" with nothing
	 * stored it yields b under /a, a under ROOT, then ROOT with a null path. It stops when the
	 * path becomes null. Each element is a present folder of size 0 whose MD5 is the text null.
	 */
	private List<BackupElement> getParentFolders(int cloudId, String cloudName,
			String parentFilePathTemp, Device device, String containerName,
			String containerType, User user, MiniCloud miniCloud, boolean isSync) {
		String parentFileName = null;
		List<BackupElement> elements = new ArrayList<BackupElement>();
		BackupElement fileElement = new BackupElement();

		if (parentFilePathTemp == null) {
			return null;
		}

		int lastIndex = parentFilePathTemp.lastIndexOf('/');
		if (lastIndex == -1 && "".equals(parentFilePathTemp)) {
			return null;
		}

		if (parentFilePathTemp.endsWith("/")) {
			parentFilePathTemp = parentFilePathTemp.substring(0, lastIndex);
			lastIndex = parentFilePathTemp.lastIndexOf('/');
			parentFileName = parentFilePathTemp.substring(lastIndex + 1);
		} else {
			parentFileName = parentFilePathTemp.substring(lastIndex + 1);
		}
		// Sync walks end at the sync root, so no element is produced for it.
		if(isSync && parentFilePathTemp.equalsIgnoreCase("ZallaVia")) {
			return null;
		}
		String filePath = null;
		if (lastIndex != -1) {
			filePath = parentFilePathTemp.substring(0,
					parentFilePathTemp.length() - parentFileName.length() - 1);
		}
		BackUpImage backUpImage = getBackUpImage(cloudId, cloudName,
				parentFileName, filePath, device, user, miniCloud, isSync);
		if (backUpImage != null && backUpImage.isPresent()) {
			return null;
		}
		fileElement.setFileName(parentFileName);
		fileElement.setFolder(true);
		// An empty path above a top-level folder becomes ROOT, which is then looked up and, if
		// absent, added one level higher with a null path.
		if (filePath != null && filePath.isEmpty()) {
			filePath = "ROOT";
		}
		fileElement.setFileCompletePath(filePath);
		fileElement.setMd5Checksum("null");
		fileElement.setPresent(true);
		fileElement.setSize(0);
		fileElement.setIsSync(isSync);

		// The container name stays only on the ancestor whose path ends with it; other ancestors
		// get null.
		if (containerName != null && fileElement.getFileCompletePath() != null) {
			if (!fileElement.getFileCompletePath().endsWith(containerName)) {
				fileElement.setContainerName(null);
			} else {
				fileElement.setContainerName(containerName);
			}
		}
		elements.add(fileElement);

		List<BackupElement> elements2 = getParentFolders(cloudId, cloudName,
				fileElement.getFileCompletePath(), device, containerName,
				containerType, user, miniCloud, isSync);
		if (elements2 != null) {
			elements.addAll(elements2);
		}
		return elements;
	}

	/**
	 * Deletes a non-sync revision and releases one reference on each of its chunks, whatever the
	 * revision's status. It uses the same chunk lookup as the sync variant: exact user name first,
	 * then ignoring case.
	 */
	private void removeBackupImage(BackUpImage toDeleteBackupImage,
			int cloudId, String cloudName, Device device, boolean isSync) {

		backUpImageDao.deleteRevision(cloudId, cloudName,
				toDeleteBackupImage, device);
		List<ChunkFile> chunkFiles = toDeleteBackupImage.getChunkFiles();
		String userName = toDeleteBackupImage.getUserName();
		String dedupVal = getDedupValue(userName, isSync);
		for (ChunkFile chunkFile : chunkFiles) {
			ChunkDetail chunkDetail = null;
			chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(
					toDeleteBackupImage.getUserName(),
					dedupVal,
					chunkFile.getMd5(),
					toDeleteBackupImage.getLastServerModifiedTime(),
					chunkDetail, false);
			if (chunkDetail == null) {
				logger.debug("................chunk detail is empty for userName "
						+ toDeleteBackupImage.getUserName()
						+ " so search with userName case insesitive...........");
				chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(
						toDeleteBackupImage.getUserName(),
						dedupVal,
						chunkFile.getMd5(),
						toDeleteBackupImage.getLastServerModifiedTime(),
						chunkDetail, true);
			}
			if (chunkDetail != null) {
				try {
					chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
					externalStorageBackupFileDao.saveChunkDetail(1,
							chunkDetail);
					logger.debug(" Chunk updated succcessfully for delete ..........");
				} catch (OptimisticLockingFailureException e) {
					logger.trace("" + e);
					logger.error("Exception while removing backup image :"
							+ e.getMessage());
					int count = 0;
					int maxTries = PCHelperConstant.getMaxRetryForChunkUpdate();
					while (true) {
						try {
							logger.debug(" retry chunk update ..............."
									+ chunkFile.getMd5());
							ChunkDetail chunkDetailObj = null;
							chunkDetailObj = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(
									toDeleteBackupImage.getUserName(),
									dedupVal,
									chunkFile.getMd5(),
									toDeleteBackupImage
											.getLastServerModifiedTime(),
									chunkDetailObj, false);
							if (chunkDetailObj == null) {
								logger.debug("................chunk detail is empty for userName "
										+ toDeleteBackupImage.getUserName()
										+ " so search with userName case insesitive...........");
								chunkDetailObj = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(
										toDeleteBackupImage.getUserName(),
										dedupVal,
										chunkFile.getMd5(),
										toDeleteBackupImage
												.getLastServerModifiedTime(),
										chunkDetailObj, true);
							}
							chunkDetailObj
									.setRefCount(chunkDetailObj.getRefCount() - 1);
							logger.debug(chunkFile.getMd5()
									+ " @@@@@@ ................ retry count "
									+ count);
							externalStorageBackupFileDao.saveChunkDetail(1,
									chunkDetailObj);
							break;
						} catch (Exception ex) {
							logger.trace("" + ex);
							logger.error(" ex ..." + ex.getMessage());
							count++;
							if (count == maxTries) {
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Lists stored entries for the agent. With a null or empty folderPath it lists the base
	 * children of the device; otherwise it lists children of that folder. Either query is limited
	 * by serverModifiedTime when one is given. Returns null when the query finds nothing, but an
	 * empty list when every record found is filtered out.
	 */
	@Override
	public List<BackupElement> getChildrenForAgent(int cloudId,
			String cloudName, String folderPath, Device device,
			boolean isExternalStorage, String serverModifiedTime,
			boolean restoreDeletedFiles) {
		List<BackupElement> backupElements = new ArrayList<>();
		List<BackUpImage> backUpImages;

		if (folderPath == null || "".equals(folderPath)) {
			logger.debug("..inside device...");
			if (!StringUtils.isEmpty(serverModifiedTime)) {
				backUpImages = backUpImageDao
						.getBaseChildrenByDeviceandTimeStamp(cloudId,
								cloudName, device, serverModifiedTime);
			} else {
				backUpImages = backUpImageDao.getBaseChildrenByDevice(cloudId,
						cloudName, device, true);
			}
		} else {
			logger.debug("..inside folderpath..." + serverModifiedTime);
			if (!StringUtils.isEmpty(serverModifiedTime)) {
				backUpImages = backUpImageDao
						.getRestBackupFilesForGivenPathfromBackupImage(cloudId,
								cloudName, folderPath, device,
								isExternalStorage, serverModifiedTime,
								restoreDeletedFiles);
			} else {
				backUpImages = backUpImageDao.getChildrenByFolderForAgent(
						cloudId, cloudName, folderPath, device,
						isExternalStorage, restoreDeletedFiles);
			}
		}

		if (backUpImages != null && !backUpImages.isEmpty()) {
			logger.debug("backup images from DB: " + backUpImages.size());

			BackupElement backupElement;
			for (BackUpImage b : backUpImages) {

				if (b == null
						|| (!b.isFolder()
								&& StringUtils.isEmpty(b.getGatewayName()) && StringUtils
									.isEmpty(b.getStoragePlace()))) {
					// old files in pg cannot restore
					logger.debug("old files in pg cannot restore............");
				}

				// Only folders, and files with a gateway name or storage place, are returned;
				// other files are logged and skipped.
				if (b != null
						&& (b.isFolder()
								|| !StringUtils.isEmpty(b.getGatewayName()) || !StringUtils
									.isEmpty(b.getStoragePlace()))) {

					backupElement = new BackupElement();

					BeanUtils.copyProperties(b, backupElement);
					// Records with size 0 but a byte count get a KB size. The division is integer
					// before ceil, so 3000 bytes give 2, and 500 bytes give 0, which is raised to
					// 1.
					if (!b.isFolder() && b.getSize() == 0
							&& (b.getSizeInBytes()) > 0) {
						long filesizeInKB = (long) Math.ceil((b
								.getSizeInBytes()) / 1024);
						if (filesizeInKB <= 0) {
							filesizeInKB = 1;
						}
						backupElement.setSize(filesizeInKB);
					}
					backupElement.setFileCompletePath(b.getDevicePath());
					String MailExt = "";
					// Entries with a subject are mail items and are listed with an .eml suffix on
					// the name.
					if (!b.isFolder() && !StringUtils.isEmpty(b.getSubject()))
						MailExt = ".eml";

					backupElement.setFileName(b.getFileName() + MailExt);
					backupElement.setFileUserOwner(b.getUserName());
					backupElement.setBackupId(b.getId().toString());
					backupElement.setGatewayName(b.getGatewayName());
					backupElements.add(backupElement);
				}
			}
			return backupElements;
		}
		logger.debug("NO FILES FOR PATH ...." + folderPath + " device UUID "
				+ device.getDeviceUUID());
		return null;
	}

	/**
	 * Keeps the container name and type only when the last segment of the device path equals the
	 * container name, ignoring case. Path /data/box with container box keeps them; /data/box/x
	 * clears both.
	 */
	private void setContainerDetailsForBackupImage(BackUpImage backUpImage) {
		Path p = Paths.get(backUpImage.getDevicePath());
		String parentFile = p.getFileName().toString();
		if (!parentFile.equalsIgnoreCase(backUpImage.getContainerName())) {
			backUpImage.setContainerName(null);
			backUpImage.setContainerType(null);
		}
	}

	/**
	 * Reads the dedup setting from the user's backup policy, or from the sync policy when isSync.
	 * Returns null when the user or the relevant policy name is missing. The user and policy
	 * lookups use cloud id 1.
	 */
	private String getDedupValue(String userName, boolean isSync) {
		String dedupVal = null;
		User userByName = userDao.getUserByName(1, userName);
		if (!isSync && userByName != null
				&& !StringUtils.isEmpty(userByName.getPolicyName())) {
			BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(1,
					userByName.getPolicyName());
			dedupVal = backupPolicy.getDedup();
		} else if (isSync && userByName != null
				&& !StringUtils.isEmpty(userByName.getSyncPolicyName())) {
			SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(1,
					userByName.getSyncPolicyName());
			dedupVal = syncPolicy.getDedup();
		}
		return dedupVal;
	}

	/**
	 * Runs python3 with a model script, a model file and the input path, and scans its standard
	 * output for a line containing result::. After removing that marker, the rest is split on ::,
	 * and the method returns true only when the second field is encrypted, ignoring case. For
	 * example, "result::x::encrypted" yields x and encrypted, so the result is true. It returns
	 * false when no such line appears or when the process cannot be started.
	 */
	@Override
	public boolean runRwDetectionScript(File inputFile) {
		try {
			String[] cmd = {
					"python3",
					"/zallavia/RWdetection/source_oct/run_model.py",
					"/zallavia/RWdetection/source_oct/newmodel.model",
					inputFile.getPath() };

			logger.debug("  inputFile path" + inputFile.getPath());
			// create runtime to execute external command
			Runtime r = Runtime.getRuntime();
			Process p = r.exec(cmd);

			// read output
			StringBuilder data = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			String s;
			// Only standard output is read, and the first result line with two or more fields
			// decides the answer; any later output is left unread.
			while ((s = in.readLine()) != null) {
				System.out.println(s);
				logger.debug(s + "  output...");
				if (s.contains("result::")) { // result line
					data.append(s).append(NEWLINE);
					s = s.replace("result::", "");
					List<String> results = Arrays.asList(s.split("::"));
					// A result line with a single field is ignored and scanning continues.
					if (results.size() > 1) {
						if (results.get(1).equalsIgnoreCase("encrypted")) {
							return true;
						} else {
							return false;
						}
					}
				}
			}
			logger.debug(data + " ...........");
		} catch (IOException e) {
			logger.error("error to run python file ......" + e.getMessage());
			e.printStackTrace();
			return false;
		}
		return false;
	}
}
