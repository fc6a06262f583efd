/*
 * Uploads staged backup and sync file versions from the gateway's local upload folders to the
 * storage target, chunk by chunk, and keeps chunk reference counts, per-file upload progress and
 * storage totals in step. uploadAllFilesToCloud resolves the device, or the user and mini cloud,
 * and loads the backup image. It then either releases the leftovers when the image is gone, or
 * marks the image busy and hands over to uploadAllChunksToCloud. That method reuses stored chunks
 * with the same md5, skips chunks already recorded, and sends the rest through uploadFileToCloud,
 * which encrypts and uploads them. Progress is saved after each chunk so a later run can resume,
 * and MemoryStore holds a shared job-running flag and blacklisted users.
 */
package com.pg.service.impl;

import com.google.common.util.concurrent.RateLimiter;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.Graph;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.OneDriveDao;
import com.pg.dao.SyncFileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BaseException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("UploadService")
public class UploadServiceImpl extends BaseUploadService implements
		UploadService {

	private static Logger logger = LogManager
			.getLogger(UploadServiceImpl.class);
	
	/**
	 * Result code set when a chunk is missing locally but the backup image's storage place is
	 * "CLOUD"; uploadAllFilesToCloud then skips chunk saving and takes its not-present branch
	 * instead.
	 */
	public static final int HTTP_FILE_ALREADY_MOVED = 555;
	/**
	 * Result code for a chunk that is neither staged on disk nor known as a stored chunk;
	 * uploadAllFilesToCloud never clears the image's busy flag for this code.
	 */
	public static final int HTTP_FILE_NOT_PRESENT_LOCALLY = 556;
	/**
	 * MemoryStore key of a set of lower-cased user names that had no user record;
	 * uploadAllChunksToCloud adds to it and stores it again with a four-minute lifetime.
	 */
	private final static String BLACK_LIST_USERS = "BlackListUsers";
	/**
	 * Path segments joined as base + cloud name + UPLOAD + device UUID (+ "/" + batch id) + CHUNK
	 * or ENCRYPTED, giving the folders that hold a staged chunk and its encrypted copy.
	 */
	private final static String UPLOAD = "/upload/";
	public static final String ENCRYPTED = "/encrypted/";
	public static final String CHUNK = "/chunk/";
	@Autowired
	private FileDao fileDao;
	@Autowired
	private OneDriveDao oneDriveDao;
	@Autowired
	private FileEncryptionService fileEncryptionService;

	@Autowired
	private UtilService utilService;
	
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	
	@Autowired
	private BackupFileDao backupFileDao;
	
	@Autowired
	private UtilDao utilDao;

	/**
	 * Key passed to getEncryptionKey for backup files; SYNC below selects the key for sync files.
	 */
	private static final String BACKUP = "backup";
	
	/**
	 * MemoryStore key of a Boolean; a stored false stops uploads before the next chunk and stops
	 * recording an uploaded chunk, while an absent value counts as running.
	 */
	private static final String IS_JOB_RUNNING = "isJobRunning";

	private static final String SYNC = "sync";
	
	@Autowired
	private CloudSupportService cloudSupportService;
	
	@Autowired
	private BlackListUserDao blackListUserDao;

	/**
	 * Dedup scopes compared by name with the policy's dedup string; an empty or DISABLED value
	 * becomes USER when the "ODB Enabled" setting is on.
	 */
	enum DEDUP {
		DISABLED, USER, GLOBAL
	}
	
	@Autowired
	private SyncFileDao syncFileDao;
	
	/**
	 * Built on the first content-chunk status check by setRateLimiter and shared by every later
	 * call, so the first configured rate stays in force.
	 */
	private RateLimiter limiter = null;

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setCloudSupportService(CloudSupportService cloudSupportService) {
		this.cloudSupportService = cloudSupportService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setOneDriveDao(OneDriveDao oneDriveDao) {
		this.oneDriveDao = oneDriveDao;
	}

	public void setFileEncryptionService(
			FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}

	@Override
	public boolean saveFileInfo(String cloudName, String userName,
			FileInfo fileInfo) {
		return fileDao.saveFileInfo(fileInfo, cloudName, userName);
	}

	@Override
	public boolean saveFileInfoForSync(String cloudName, String gatewayName,
			FileInfo fileInfo) {
		return fileDao.saveFileInfoForSync(fileInfo, cloudName, gatewayName);

	}

	@Override
	public BackupFile getBackupFile(String userName, String cloudName,
			String backupId, final String gatewayName) {
		return fileDao.getBackupFile(userName, cloudName, backupId, gatewayName);

	}

	@Override
	public String getOneDriveAccessToken(
			PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		return oneDriveDao.getOneDriveAccessToken(pciAuthorizationTokenElement);
	}

	@Override
	public void deleteBackupFile(String userName, String cloudName,
			String backupId, String accessToken) {
		fileDao.deleteBackupFile(userName, cloudName, backupId, accessToken);
	}

	@Override
	public FileInfo getFileInfo(String cloudName, final String userName,
			final String gatewayName, final String dedupifiedBackupId) {

		return fileDao.getFileInfo(cloudName, userName, gatewayName,
				dedupifiedBackupId);
	}

	@Override
	public FileInfo getBackupFileInfo(String cloudName, final String userName,
			final String gatewayName, String dedupifiedBackupId) {
		return fileDao.getBackupFileInfo(cloudName, userName, gatewayName,
				dedupifiedBackupId);
	}

	@Override
	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName) {
		fileDao.deleteFile(fileInfo, cloudName);
	}

	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId,
			String deviceUUID) {
		return utilDao.getEventHubForDeviceUUID(cloudId, deviceUUID);
	}
	
	/**
	 * True only when the path's mini-cloud segment, as picked by getMCName, equals the name of one
	 * of this cloud's mini clouds, ignoring case; for "/team/docs/a.txt" the candidate is "team".
	 * An empty candidate returns false without loading the mini clouds.
	 */
	public boolean isPathInsideMC(int cloudId, final String path) {
		String mcNameFromPath = getMCName(path);
		if(StringUtils.isEmpty(mcNameFromPath)) {
			return false;
		}
		List<MiniCloud> cloudElementList = syncFileDao.getAllMiniClouds(cloudId);
		boolean isPathInsideMC = false;
		for(MiniCloud miniCloudElement : cloudElementList) {
			if(mcNameFromPath.equalsIgnoreCase(miniCloudElement.getMiniCloudName())) {
				isPathInsideMC = true;
				break;
			}
		}
		return isPathInsideMC;
	}
	
	/**
	 * Returns the element at index 1 of the '/' split, so a leading slash is expected: "/team/a"
	 * gives "team" but "team/a" gives "a". A string with no separator yields an empty name.
	 */
	private static String getMCName(String path) {
		String[] list = path.split("/");
		if(list!=null && list.length==1) {
			return "";
		}
		return list[1];
	}

	@Override
	public FileStatusElement uploadAllFilesToCloud(String cloudName,
			FileInfo fileInfo, Cloud cloud, RateLimiter rateLimiter)
					{
		logger.debug("  INSIDE uploadAllFilesToCloud..... " + fileInfo.getId());
		FileStatusElement fileStatusElement = new FileStatusElement();
		String deviceTempPath = null;
		User user = null;
		MiniCloud miniCloud = null;
		logger.debug("--- File Info isSync --- "+fileInfo.isSync());
		// Paths inside a mini cloud load that mini cloud and leave user null; all other paths load
		// the user by name, and these two values pick the sync image and destination collections
		// later.
		if(isPathInsideMC(cloud.getCloudId(), fileInfo.getFilePath())) {
			String mcName = getMCName(fileInfo.getFilePath());
			miniCloud = syncFileDao.getMiniCloudByName(cloud.getCloudId(), mcName);
		} else {
			user = utilService.getUserInfoByName(1, fileInfo.getUserName());
		}
		// The staging folder is the cloud's default upload path plus the device UUID, with one
		// more level for a batch id, e.g. <upload path>dev1/b7; the chunk subfolder below it is
		// where uploadAllChunksToCloud reads each chunk.
		deviceTempPath = PCHelperConstant
				.getPropertyFileValueDefaultUploadPath(cloudName)+fileInfo.getDeviceUUID();
		String batchId = fileInfo.getBatchId();
		logger.debug("@#@#@#Inside uploadAllChunksToCloud ..... "+batchId);

		if(!StringUtils.isEmpty(batchId)) {
			deviceTempPath = PCHelperConstant
					.getPropertyFileValueDefaultUploadPath(cloudName)
					+fileInfo.getDeviceUUID()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId;
		}
		logger.debug("@#@#@#Inside devicetempath ..... "+deviceTempPath);
		final String chunkFilePath = deviceTempPath
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ "chunk";
		// Collects the ChunkFile records of this version; uploadAllChunksToCloud fills its chunk
		// lists and saveChunksAndUpdateStorageForBackup stores it.
		BackupFile backupFile = new BackupFile();
		/* chunk file added to backupfile */
		backupFile.setChunkFiles(new ArrayList<ChunkFile>());
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFilePath());
		backupFile.setMd5(fileInfo.getMd5());
		backupFile.setSize(fileInfo.getSize());
		backupFile.setBackupId(new ObjectId(fileInfo.getId()));
		backupFile.setDeviceUUID(fileInfo.getDeviceUUID());
		backupFile.setCompressed(fileInfo.isCompressed());
		backupFile.setId(fileInfo.getId());
		backupFile.setBackupId(new ObjectId(fileInfo.getId()));

		final String userName =  fileInfo.getUserName();
		final String gatewayName = fileInfo.getGatewayName();
		logger.debug("@#@#@# before Inside uploadAllChunksToCloud ..... "+fileInfo.getBatchId());
		Device device = null;
		// For backups, an unknown device with client dedup off, or a device marked deleted, ends
		// the call with success and code 200 and nothing is uploaded. Client dedup is turned off
		// first when the user owns no devices, so an unknown device of such a user always takes
		// this exit.
		if(!fileInfo.isSync() ) {
			device = utilService.getDeviceForUUID(cloud.getCloudId(), fileInfo.getDeviceUUID());
			if(!fileInfo.isSync() && device==null) {
				List<String> list = utilService.getAllDeviceByUserName(cloud.getCloudId(), fileInfo.getUserName());
				if(CollectionUtils.isEmpty(list)) {
					fileInfo.setClientDedupEnabled(false);
				}
			}
			if (!fileInfo.isClientDedupEnabled() && device == null
					|| (device != null && device.isDeleted())) {
				fileStatusElement.setUploadStatus(true);
				fileStatusElement.setUploadStatuscode(200);
				return fileStatusElement;
			}
		}
		BackUpImage backUpImage = null;
		
		// Backup images are found by device, sync images by user or mini cloud.
		if(!fileInfo.isSync()) {
			backUpImage = utilService.getBackupImageFile(cloud.getCloudId(),
					fileInfo.getId(), device);
				
		}else {
			backUpImage = utilService.getSyncBackUpImageFile(cloud.getCloudId(), fileInfo.getId(), user, miniCloud);
		}
				
				
		// With no image the staged chunks are released instead of uploaded and the call returns
		// success; code 203 is set when at least one stored chunk was dereferenced.
		if (backUpImage == null) {
			logger.debug(".....................Backup image is missing................");
			long chunksSize = 0;
			String dedupVal = null;
			// The dedup scope comes from the user's backup or sync policy; with no user record it
			// stays null and null is passed to the chunk lookups.
			User policyUser = (user != null) ? user : utilService.getUserInfoByName(1, userName);
			if(policyUser == null) {
				logger.debug("user is not found so no dedup value for " + userName);
			} else if(!fileInfo.isSync()) {
				BackupPolicy backupPolicy = utilService.getBackupPolicy(1, policyUser.getPolicyName());
				dedupVal = getDedupValue(backupPolicy);
			}else {
				SyncPolicy syncPolicy = utilService.getSyncPolicy(1, policyUser.getSyncPolicyName());
				dedupVal = getDedupValue(syncPolicy);
			}
			if(fileInfo.isClientDedupEnabled()) {
				logger.debug(".....client dedup.....");
				// Each chunk of a client-dedup file releases one client-dedup reference on the
				// first stored chunk with its md5 that still has any reference. A name with two or
				// more dots also loses its last segment, e.g. "part000000001.abc.5f1d" becomes
				// "part000000001.abc" before its size is read or it is deleted.
				for(String fileName: fileInfo.getChunkFiles()) {
					logger.debug("missingget backup image is null so delete and de reference pre entry chunks");
					logger.debug("missingget chunk size..."+chunksSize);
					int occurance = StringUtils.countMatches(fileName, ".");
					String md5 = getMd5FromFileName(fileName,occurance);
					if(occurance > 1)
						fileName = fileName.substring(0, fileName.lastIndexOf('.'));
					ChunkDetail chunkDetail  = null;
					
					// The lookup with the exact-case user name runs first; the case-insensitive
					// one runs only when the first returns nothing.
					List<ChunkDetail> chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, md5, dedupVal, userName, true, false);
					if (CollectionUtils.isEmpty(chunkDetailList)) {
						logger.debug("................chunk detail is empty for userName " + userName
								+ " so search with userName case insesitive...........");
						chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, md5, dedupVal, userName, true, true);
					}
					if(!CollectionUtils.isEmpty(chunkDetailList)) {
						for (ChunkDetail detailFromDB : chunkDetailList) {
							if (detailFromDB.getRefCount() > 0
									|| detailFromDB.getClientDedupRefCount() > 0) {
								chunkDetail = detailFromDB;
								break;
							}
						}
					}
					logger.debug("get backup image is null so delete and de reference pre entry chunks and chunk detail:"+chunkDetail);
					// When the client-dedup count reaches zero the staged chunk, its encrypted
					// copy and the staged whole file are deleted, and the chunk's size is added to
					// the total to take off the device overview. The chunk detail is saved whether
					// or not its count reached zero.
					if (chunkDetail != null) {
						fileStatusElement
								.setUploadStatuscode(203);
						if (chunkDetail.getClientDedupRefCount() > 0)
							chunkDetail.setClientDedupRefCount(chunkDetail
									.getClientDedupRefCount() - 1);
						logger.debug("After deref client dedup ref count:"+chunkDetail.getClientDedupRefCount());
						if (chunkDetail.getClientDedupRefCount() <= 0) {
							long indivChunkSize = getChunksSize(
									fileInfo.getDeviceUUID(),
									cloud.getCloudName(), fileName,
									fileInfo.getBatchId(), fileInfo.getFileName(),chunkDetail.getFsPath());
							// Sizes are summed in KB by integer division per chunk, so a
							// 3,000-byte chunk adds 2 and a 1,000-byte chunk adds 0.
							chunksSize = chunksSize + (indivChunkSize / 1024);
							logger.debug("........ eligible chunk size for deletion...."+fileName+"....."+indivChunkSize+"..overallsize... "+chunksSize);
							if(!fileInfo.isSync() && device != null)
								deleteUnReferencedChunk(device.getDeviceUUID(),
										cloud.getCloudName(), fileName,
										batchId, fileInfo.getFileName(),chunkDetail.getFsPath());
							else
								deleteUnReferencedChunk(
										fileInfo.getDeviceUUID(),
										cloud.getCloudName(), fileName,
										batchId, fileInfo.getFileName(), chunkDetail.getFsPath());
							logger.debug("..missing chunknane for path..."+ fileName+"....."+fileInfo.getDeviceUUID()+"....batch...."+fileInfo.getBatchId());
						}
						logger.debug("........not eligilble for deletion...."+chunkDetail.getClientDedupRefCount()+"....filename..."+fileName);
						externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
						logger.debug("After save or delete chunk detail..");
					} else {
						logger.debug(".....chunk null..... "+fileName);
					}
				}
			} else {
				logger.debug(".....client not dedup.....");
				// Without client dedup nothing is deleted; only the staged chunk sizes are summed,
				// with no fallback path given to getChunksSize.
				for(String fileName: fileInfo.getChunkFiles()) {
					logger.debug("missingget backup image is null so delete and de reference pre entry chunks" + fileName);
					int occurance = StringUtils.countMatches(fileName, ".");
					if(occurance > 1)
						fileName = fileName.substring(0, fileName.lastIndexOf('.'));
					logger.debug("filename..."+fileName);
					long independentChunkSize = getChunksSize(fileInfo.getDeviceUUID(), cloud.getCloudName(), fileName, fileInfo.getBatchId(), fileInfo.getFileName(),"");
					chunksSize = chunksSize + (independentChunkSize / 1024);
					logger.debug(independentChunkSize+"missingget chunk size..."+chunksSize);
				}
			}
			
			// For backups the summed KB go to the device backup overview as a negative change,
			// e.g. chunks of 2 KB and 5 KB give -7; sync files leave the overview untouched.
			if(chunksSize!=0 && !fileInfo.isSync()) {
				logger.debug("..file to reduce...."+fileInfo.getId()+"...name..."+fileInfo.getFileName()+"...size...."+fileInfo.getSize()+"...chunkssize...."+chunksSize);
				long fileUplaodedSize = -chunksSize;
				logger.debug("file size in bytes..."+chunksSize+".........updateSizeInDeviceBackupOverview....."+fileUplaodedSize+"....storageSizeInCloud ...");

				OneDriveUtil.getInstance()
				.updateSizeInDeviceBackupOverview(cloud.getCloudId(),
						backupFile.getDeviceUUID(),
						null,
						null,
						null,
						fileUplaodedSize);
			}
			fileStatusElement.setUploadStatus(true);
			return fileStatusElement;
		}
		
		// The image is marked busy and saved before any chunk is sent; it is cleared at the end
		// only when the upload failed with a code other than 556.
		backUpImage.setBusy(true);
		if(!fileInfo.isSync()) {
			utilService.saveImageToBackUp(
					cloud.getCloudId(), backUpImage, device);
		}else {
			utilService.saveSyncBackUpImageToDB(
					cloud.getCloudId(), backUpImage, user, miniCloud);
		}
		long storageInPG = 0;
		long storageInCloud = 0;
		// The two zero sizes are passed by value; the sizes that matter come back in the returned
		// status as uploadedFileSize and pgFileSize.
		fileStatusElement = uploadAllChunksToCloud(cloudName, userName,
				fileInfo, gatewayName, chunkFilePath, backupFile, cloud,
				rateLimiter, device,storageInPG,storageInCloud, backUpImage);
		boolean isFileUploaded = fileStatusElement.isUploadStatus();
		backupFile.setBackupId(new ObjectId(fileInfo.getId()));
		backupFile.setId(fileInfo.getId());
		// Codes 555 and 556 both mean the chunks were not found on this gateway, so chunk saving
		// is skipped and the not-present handling runs.
		if (fileStatusElement.getUploadStatuscode() != HTTP_FILE_ALREADY_MOVED
				&& fileStatusElement.getUploadStatuscode() != HTTP_FILE_NOT_PRESENT_LOCALLY) {
			if (isFileUploaded) {
				if(!fileInfo.isSync()) {
					logger.debug(fileInfo.getId()
							+ "update maindb2....."
							+ ((device!=null) ? device.getDestCollection() : null));
				} else {
					logger.debug(fileInfo.getId()
							+ "update maindb2..... user destination collection : "
							+ ((user!=null) ? user.getSyncDestinationCollection() : null) + " minicloud destination collection : "
							+ ((miniCloud!=null) ? miniCloud.getSyncDestinationCollection() : null));
				}
				try {
					// A file not flagged for reducing the PG size passes 0 as the local size to
					// saveChunksAndUpdateStorageForBackup.
					if (!fileInfo.isReducePGSize()) {
						logger.debug("Its old file so no need to reduse pgCompressed Size..........");
						fileStatusElement.setPgFileSize(0);
					}
					// Chunks and storage totals are saved before the temp entry is removed; any
					// exception here marks the upload failed, leaves the temp entry, and lets the
					// busy flag be cleared below.
					utilService.saveChunksAndUpdateStorageForBackup(cloud,
							backupFile, cloudName, userName, gatewayName,
							fileInfo.isFullBackup(), device,
							fileStatusElement.getUploadedFileSize(),
							fileStatusElement.getPgFileSize(),fileInfo,
							user, miniCloud);
					logger.debug("after update saveChunksAndUpdateStorageForBackup....");
					if (!CollectionUtils.isEmpty(backupFile
							.getAttachChunkFiles())) {
						for (ChunkFile chunkFile : backupFile
								.getAttachChunkFiles()) {
							logger.debug("...ATttacccccc.... "
									+ chunkFile.getFileName() + "...... "
									+ chunkFile.getCloudStoragePath());
						}
					} else {
						logger.debug("..... no attachments .... .");
					}
					logger.debug("update removeBackupFromTempDb.....");
					if(backupFile.getBackupId() !=null) {
						utilService.removeBackupFromTempDb(cloud,
								backupFile.getBackupId(),true);
					}
					logger.debug("after removeBackupFromTempDb.....");
				} catch (Exception e) {
					isFileUploaded = false;
					fileStatusElement.setUploadStatus(false);
					logger.debug(" trying to remove from tmp table....."+e);
					logger.error(" trying to remove from tmp table.....");
				}
			} else {
				logger.error("Unable to upload file ....");
			}
		} else {
			logger.debug("..file not present locally .. "
					+ fileStatusElement.getUploadStatuscode());
			// With the multi-gateway property on, this gateway's name is added to the file's
			// processed list, duplicates are dropped through a HashSet (which does not keep list
			// order), and the temp entry is kept; otherwise the temp entry is removed.
			if (PCHelperConstant
					.getPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv()) {
				logger.debug("inside update gateway name when pg not found");
				FileInfo fileInfoObj = utilService.getFileInfoFromMongo(
						cloud.getCloudId(), cloudName, fileInfo.getId());
				logger.debug("fileInfo:" + fileInfoObj);
				if (fileInfoObj != null) {
					List<String> processedFileList = null;
					if (CollectionUtils.isEmpty(fileInfoObj
							.getProcessedPgList())) {
						processedFileList = new ArrayList<>();
					} else {
						processedFileList = fileInfoObj.getProcessedPgList();
					}
					processedFileList.add(PCHelperConstant
							.getPropertyFileValueGatewayname());
					logger.debug("processed pg list before remove duplicates:"
							+ processedFileList.size());
					processedFileList = new ArrayList<String>(
							new HashSet<String>(processedFileList));
					logger.debug("processed pg list after remove duplicates:"
							+ processedFileList.size());
					fileInfoObj.setProcessedPgList(processedFileList);
					utilService
							.saveFileInfoInMongo(fileInfoObj);
				} else {
					logger.debug("fileInfo is null when taking from backup_pg");
				}

			} else {
				logger.debug(fileStatusElement.getUploadStatuscode()
						+ "...NOT PRESENT........."
						+ "status coode...."
						+ fileStatusElement.getUploadStatuscode());
				logger.debug("......FILE_INFO....."
						+ fileInfo.getFileName() + "...."
						+ fileInfo.getSize());
				if (fileStatusElement.getUploadStatuscode() == HTTP_FILE_NOT_PRESENT_LOCALLY
						&& backUpImage != null
						&& !"CLOUD".equals(
								backUpImage.getStoragePlace())) {
					long filesizeInKB = backupFile.getSize() / 1024;
					logger.debug(fileStatusElement.getUploadStatuscode()
							+ "...don't DELETE...... " + filesizeInKB
							+ "...." + fileInfo.getUserName());
					logger.debug("......completed updating deleted.....");
				}
				logger.debug(fileInfo.getUserName()
						+ "...deleting file......"
						+ fileInfo.getFileName());
				utilService.removeBackupFromTempDb(cloud,
						backupFile.getBackupId(), true);
			}
		}
		logger.debug("after upload....."+isFileUploaded);

		// A failed upload clears the busy flag and saves the image again; a 556 result leaves it
		// marked busy.
		if (fileStatusElement.getUploadStatuscode() != HTTP_FILE_NOT_PRESENT_LOCALLY
				&& !isFileUploaded) {
			backUpImage.setBusy(false);
			if(!fileInfo.isSync()) {
				utilService.saveImageToBackUp(
						cloud.getCloudId(), backUpImage, device);
			}else {
				utilService.saveSyncBackUpImageToDB(
						cloud.getCloudId(), backUpImage, user, miniCloud);
			}
		}
		
		return fileStatusElement;

	}

	/**
	 * Returns the byte length of the staged chunk under
	 * <base><cloud>/upload/<device>/[<batch>/]chunk/<name>, or of fsPath when that is missing. It
	 * returns 0 when neither file exists or the device UUID is empty.
	 */
	private long getChunksSize(String deviceUUID, String cloudName,
			String name, String batchId, String fileName, String fsPath) {
		long chunksSize=0;
		if (!StringUtils.isEmpty(deviceUUID)) {
			String zallaviaBaseMountFolder = PCHelperConstant
					.getZallaviaFolderBasePath();
			String chunkPath = zallaviaBaseMountFolder + cloudName + UPLOAD
					+ deviceUUID + CHUNK;
			if (!StringUtils.isEmpty(batchId)) {
				chunkPath = zallaviaBaseMountFolder + cloudName + UPLOAD
						+ deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ batchId + CHUNK;
			}
			// File errors are logged and leave the size at 0.
			try {
				File deleteChunkFile = new File(chunkPath + name);
				if (deleteChunkFile.exists()) {
					chunksSize = deleteChunkFile.length();
				} else {
					logger.debug(chunkPath + name+"... file in diff path.... "+fsPath );
					deleteChunkFile =new File(fsPath);
					if(deleteChunkFile.exists()){
						chunksSize = deleteChunkFile.length();
					}
				}
			} catch (Exception e) {
				logger.error("Error trying to clean files ..... "
						+ e.getMessage());
				logger.trace("" + e);
			}
		}
		return chunksSize;
	}

	/**
	 * Deletes the staged chunk, or the file at fsPath when the staged one is missing, then the
	 * encrypted copy of the same name and the staged whole file named fileName, all under the
	 * device folder and, with a batch id, its batch subfolder. Missing files are skipped and
	 * errors are only logged.
	 */
	private void deleteUnReferencedChunk(String deviceUUID, String cloudName,
			String name, String batchId, String fileName, String fsPath) {

		if (!StringUtils.isEmpty(deviceUUID)) {
			String zallaviaBaseMountFolder = PCHelperConstant
					.getZallaviaFolderBasePath();
			String chunkPath = zallaviaBaseMountFolder + cloudName + UPLOAD
					+ deviceUUID + CHUNK;
			String encryptedPath = zallaviaBaseMountFolder + cloudName + UPLOAD
					+ deviceUUID + ENCRYPTED;
			String filePath = zallaviaBaseMountFolder + cloudName + UPLOAD
					+ deviceUUID
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			
			if (!StringUtils.isEmpty(batchId)) {
				chunkPath = zallaviaBaseMountFolder + cloudName + UPLOAD
						+ deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ batchId + CHUNK;
				encryptedPath = zallaviaBaseMountFolder + cloudName + UPLOAD
						+ deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ batchId + ENCRYPTED;
				filePath = zallaviaBaseMountFolder + cloudName + UPLOAD
						+ deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ batchId + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
				
			}
			try {
				File deleteChunkFile = new File(chunkPath + name);
				File deleteEncryptedFile = new File(encryptedPath + name);
				logger.debug(fsPath+"......chunkpath to delete...."+chunkPath+name  );
				if (deleteChunkFile.exists()) {
					deleteChunkFile.delete();
				}else {
					File deleteChunkFileFromPath = new File(fsPath);
					if(deleteChunkFileFromPath.exists()){
						logger.debug("...deleleting chunk from diff path.... "+fsPath);

						deleteChunkFileFromPath.delete();
					}
				}
				if (deleteEncryptedFile.exists()) {
					deleteEncryptedFile.delete();
				}
				File deleteOrgFile = new File(filePath + fileName);
				if (deleteOrgFile.exists()) {
					deleteOrgFile.delete();
				}

			} catch (Exception e) {
				logger.error("Error trying to clean files ..... "
						+ e.getMessage());
				logger.trace("" + e);
			}
		}

	}

	/**
	 * Uploads every chunk of one version and returns the combined status: success only when all
	 * chunks and attachment chunks were sent or reused, uploadedFileSize from the file's
	 * storage-in-cloud total, and pgFileSize as the staged KB counted. It returns early on a
	 * missing user, an unresolved drive, a stopped job, a missing mount, a failed chunk, codes 555
	 * or 556, or once skipCount reaches the configured limit.
	 */
	private FileStatusElement uploadAllChunksToCloud(final String cloudName,
			final String userName, FileInfo fileInfo,
			final String gatewayName, String chunkFilePath,
			BackupFile backupFile, Cloud cloudTemp, RateLimiter rateLimiter,
			Device device,long storageInPG, long storageInCloud, BackUpImage backUpImage) {
		long pgFileSize = 0;
		long largeFileSize=0;
		int[] chunkDetails = new int[2];
		String driveId = "";
		PciAuthorizationTokenElement pciTokenElement = null;
		Cloud cloud = cloudTemp;
		// A user name with no record is added, lower-cased, to the MemoryStore set for 240,000 ms
		// (4 × 60 × 1000), and a new FileStatusElement is returned without uploading.
		User user = utilService.getUserInfoByName(1, userName);
		if(user == null ) {
			Set<String> blackUsersList = new HashSet<String>();
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if(obj != null){
				blackUsersList = (Set<String>) obj;
			}
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......user is not found so mark as blacklisted ..."+userName);
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 4*60*1000L);
			return new FileStatusElement();
		}
		boolean isSync = fileInfo.isSync();
		String dedupVal = null;
		BackupPolicy backupPolicy = null;
		SyncPolicy syncPolicy = null;
		// Backup files take the dedup scope from the backup policy, sync files from the sync
		// policy; backupPolicy stays null for sync files.
		if (!isSync) {
			backupPolicy = utilService.getBackupPolicy(1, user.getPolicyName());
			dedupVal = getDedupValue(backupPolicy);
		} else {
			syncPolicy = utilService.getSyncPolicy(1, user.getSyncPolicyName());
			dedupVal = getDedupValue(syncPolicy);
		}
				// When the cloud has the "ODB Enabled" or "SharePoint Dest Enabled" setting and
				// the user has no drive id yet, the drive id is looked up. The lookup answers with
				// an id or with the strings "404" or "403", and only other values are written with
				// updateAzureProperties.
				boolean isODBEnabled = isODBEnabled(cloudTemp
						.getCloudCustomisableDetails());
				boolean isSPDestEnabled = isSPDestEnabled(cloudTemp
						.getCloudCustomisableDetails());
				if ((isODBEnabled || isSPDestEnabled)
						&& StringUtils.isEmpty(user.getOdbDriveid())) {
			if (isSPDestEnabled) {
				String storagePooldestination = user.getOdbLoginId();
						driveId = com.pg.odb.util.OneDriveUtil
								.getPBFolderItemIdForSPWithErrorCode(storagePooldestination);
						logger.debug("....updateazureid for sharepoint...." + driveId);
				if (!"404".equals(driveId) && !"403".equals(driveId)) {
					utilService.updateAzureProperties(cloud.getCloudId(),
						userName, driveId);
				}
			} else {
				String emailId = user.getEmailId();
				boolean muxedEnabled = false;
				// MUX mode is on when the OneDrive backup type property equals "MUX", ignoring
				// case; a user without an ODB login id then gets target status 204 and the call
				// stops.
				if (StringUtils.isNotEmpty(PCHelperConstant
						.getOneDriveBackupType())
						&& PCHelperConstant.getOneDriveBackupType()
								.equalsIgnoreCase("MUX")) {
					muxedEnabled = true;
				}
				if (muxedEnabled && StringUtils.isEmpty(user.getOdbLoginId())) {
					utilService.updateUserBackupTargetStatus(1,
								user.getUserName(), 204);
					FileStatusElement fileStatusElement = new FileStatusElement();
					fileStatusElement.setUploadStatus(false);
						logger.debug("...muxedEnabled..." + muxedEnabled
								+ "...user OdbLoginId is empty or return...");
					return fileStatusElement;
				}
				// The drive owner starts as the email id, is replaced by the ODB login id and then
				// by the destination ODB login id when each is set, so the destination login wins.
				if (!StringUtils.isEmpty(user.getOdbLoginId())) {
								emailId = user.getOdbLoginId();
				}
						if (!StringUtils.isEmpty(user.getDestOdbLoginId())) {
					emailId = user.getDestOdbLoginId();
				}
						logger.debug("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%"
								+ emailId.toLowerCase());
				logger.debug(user.getUserName()
						+ "%%%%%%%%%%%%%%%%%%%%get drive for user%%%%%%%%%%%%%%%%%%"
						+ emailId);
						driveId = com.pg.odb.util.OneDriveUtil
								.getPBFolderItemIdWithErrorCode(emailId.toLowerCase());
				logger.debug("%%%%%%%%%%%%%%%%%%%%test%%%%%%%%%%%%%%%%%%"
						+ driveId);
						if (!StringUtils.isEmpty(driveId)
								&& !"404".equals(driveId)) {
					user.setOdbDriveid(driveId);
				}
						logger.debug(user.getOdbDriveid()
								+ "%%%%%%%%%%%%%^^^%%%%%%%%%%%%%%%%%%%%%%%%%"
								+ user.getAzureUniqueId() + "...driveid..."
								+ driveId);
						if (!StringUtils.isEmpty(driveId)) {
							BlackListUser blackListUserObj = blackListUserDao
									.getBlackListUserbyName(1, userName,
											PCHelperConstant.getComponentName());
							// On "404" the user is saved as having no backup target with error
							// 404, and the blacklist row for this component is created or has its
							// code changed to 404; the call then fails.
							if ("404".equals(driveId)) {
							FileStatusElement fileStatusElement = new FileStatusElement();
							fileStatusElement.setUploadStatus(false);
							user.setBackupTargetAssigned(false);
							user.setBackupTargetErrorCode(404);
							utilDao.saveUser(1, user);
							logger.debug("....driveid is 404....");
							if (blackListUserObj == null) {
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("404");
								blackListUser.setUserName(userName);
								blackListUser
										.setLocalHost(PCHelperConstant
												.getComponentName());
								blackListUserDao.saveBlackListUser(1, blackListUser);
							} else if (!blackListUserObj.getResponseCode()
									.equalsIgnoreCase("404")) {
								blackListUserDao
										.updateBlackListUserWithCode(
												1, userName,
														PCHelperConstant.getComponentName(),
														"404");
							}
							return fileStatusElement;
						} else if ("403".equals(driveId)) {
							FileStatusElement fileStatusElement = new FileStatusElement();
							fileStatusElement.setUploadStatus(false);
							user.setBackupTargetAssigned(false);
							user.setBackupTargetErrorCode(403);
							utilDao.saveUser(1, user);
							logger.debug("....driveid is 403....");
									String userBlockedForWrite = "403_"
											+ userName;
									Object obj = MemoryStore.get(BLACK_LIST_USERS);
									obj = MemoryStore.get(userBlockedForWrite);
									if (obj == null) {
										/* keep it for 30 min */
										MemoryStore.add(userBlockedForWrite, userName,
												30 * 60 * 1000L);
								if (blackListUserObj == null) {
									BlackListUser blackListUser = new BlackListUser();
									blackListUser.setResponseCode("403");
									blackListUser.setUserName(userName);
									blackListUser
											.setLocalHost(PCHelperConstant
													.getComponentName());
									blackListUserDao.saveBlackListUser(1, blackListUser);
								}
							}

									return fileStatusElement;
						}
					}
					if (!"404".equals(driveId) && !"403".equals(driveId)) {
						utilService.updateAzureProperties(cloud.getCloudId(),
								userName, driveId);
					}
				}
		}
		// One Graph client and one HTTP client are shared by every chunk upload of this call and
		// are built only for drive targets; other targets get nulls.
		GraphServiceClient<Request> graphClient = null;
		OkHttpClient okHttpClient = null;
		if(isODBEnabled || isSPDestEnabled) {
			graphClient = OneDriveUtil.getGraphClient();
			okHttpClient = Graph.getInstance().getOkHttpClient();
		}
		// The encryption property is set to "true" just before it is read, so the chunked,
		// encrypted path below is the one taken.
		PCHelperConstant.setPropertyFileValueEncryptionEnabled("true");
		if (!StringUtils.isEmpty(PCHelperConstant
				.getPropertyFileValueEncryptionEnabled()) && "true".equals(PCHelperConstant
						.getPropertyFileValueEncryptionEnabled())) {
			logger.debug(chunkFilePath+"...Inside uploadallchunkstocloud ....... "+fileInfo.getBatchId()+"....."+backupFile.getBackupId());
			// chunkDetails holds the policy's chunkable size and PFT size, or 4 and 4 when no
			// backup policy is loaded, as for every sync file.
			if(backupPolicy != null) {
				final int chunkSize = backupPolicy.getFileChunkableSize();
				final int pftSize = backupPolicy.getPftSize();
				chunkDetails[0] = chunkSize;
				chunkDetails[1] = pftSize;
				}else {
					logger.debug("User backup mapping policy is empty so set default values........so set deafilt chunk size 4 and ptf size as 4");
					chunkDetails[0] = 4;
					chunkDetails[1] = 4;
			}
			logger.debug(fileInfo.getSize()+"..chunk info ..... "+ chunkDetails[1]);
				logger.debug(fileInfo.getChunkFiles().size()
						+ "..chunk info1 ..... " + chunkDetails[1]);
				String largeFilePath = "";
				// The file info is reloaded from the PG store so that uploadedChunks reflects
				// progress saved by earlier runs.
				fileInfo = getFileFromPG(cloud.getCloudName(), fileInfo.getId());				
				FileStatusElement fileStatusElement = new FileStatusElement();
				// uploadedChunks maps a chunk name with dots replaced by underscores to its
				// ChunkFile, e.g. "part000000001.abc" is keyed "part000000001_abc". Chunks already
				// uploaded but still staged are counted into pgFileSize first, in KB.
				Map<String, ChunkFile> uploadedFiles = fileInfo
						.getUploadedChunks();
			if (CollectionUtils.isEmpty(uploadedFiles))
				uploadedFiles = new HashMap<String, ChunkFile>();
				for(Map.Entry<String, ChunkFile> entry : uploadedFiles.entrySet()) {
					ChunkFile chunkFile = entry.getValue();
					String fileName = chunkFile.getFileName();
					int occurance = StringUtils.countMatches(fileName, ".");
					String fileNameExcludeId = fileName;
					if (occurance > 1)
						fileNameExcludeId = fileName.substring(0,
								fileName.lastIndexOf('.'));
					File file = new File(chunkFilePath + "/" + fileNameExcludeId);
					if(file.exists()) {
						long fileSize1 = file.length();
				pgFileSize = pgFileSize + fileSize1 / 1024;
			}

				}
				// Drives the inner do-while: it stays true while an 8 MB cut of an office file
				// leaves bytes unread, so the same list entry is processed again for the next
				// part.
				boolean largeNonChunkedFile = false;
				logger.debug("..beforebefore..."+pgFileSize);
				int skipCount = 0;
				logger.debug(".........skiplargeupload...." + PCHelperConstant.getSkipOverloadCount());
			for (String fileName : fileInfo.getChunkFiles()) {
				long srcFileSize = 0L;
				long totalBytesRead = 0;
				if(StringUtils.isEmpty(fileName)) {
					continue;
				}
				do {
					boolean largeFileChunk = false;
					long eightmb = 8 * 1024 * 1024;
					int eightmbint = 8 * 1024 * 1024;
					RandomAccessFile raf = null;
					boolean officeProduct = false;
					// Office products are devices whose osType names the OUTLOOK, ONEDRIVE or
					// SHAREPOINT type, ignoring case.
					if(device !=null && (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name()) || device.getOsType()
							.equalsIgnoreCase(Device.TYPE.ONEDRIVE.name()) || device.getOsType()
							.equalsIgnoreCase(Device.TYPE.SHAREPOINT.name()))) {
						officeProduct = true;
						}
					// a single large office chunk is cut into 8 MB parts, one part per pass
					if ((officeProduct)
							&& fileInfo.getSize() > eightmb
							&& fileInfo.getChunkFiles().size() == 1) {
						long verifyoffset = 0;
						long verifynumberOfChunks = 0;
						try {
							int occuranceTemp = StringUtils.countMatches(
									fileInfo.getChunkFiles().get(0), ".");
							String fileNameExcludeIdTemp = fileInfo
									.getChunkFiles().get(0);
							if (occuranceTemp > 1)
								fileNameExcludeIdTemp = fileInfo.getChunkFiles()
										.get(0)
										.substring(
												0,
												fileInfo.getChunkFiles().get(0)
														.lastIndexOf('.'));
							logger.debug(fileInfo.getSize()
									+ "........source file ........."
									+ chunkFilePath + "/" + fileNameExcludeIdTemp);
							File sourceFile = new File(chunkFilePath + "/" + fileNameExcludeIdTemp);
							long offset = 0;
							int numberOfChunks = 0;
							// The read offset comes from the saved count of uploaded parts: with 3
							// saved the read starts at 3 × 8,388,608 = 25,165,824 bytes and the
							// new part is numbered 4.
							FileInfo updateInfo = fileDao.getFileFromPG(cloud.getCloudName(), fileInfo.getId());
							if (!CollectionUtils
									.isEmpty(updateInfo.getUploadedChunks())
									&& updateInfo.getUploadedChunks().size() > 0) {
								logger.debug("..updateinfo updloadedchunks val  .... "+updateInfo.getUploadedChunks().size()+"*"+eightmb);
								offset = updateInfo.getUploadedChunks().size()
										* eightmb;
								verifyoffset = offset;
								numberOfChunks = updateInfo
										.getUploadedChunks().size();
								verifynumberOfChunks = numberOfChunks;
							}
							numberOfChunks++;
							raf = new RandomAccessFile(sourceFile.getAbsolutePath(),
									"rw");
							raf.seek(offset);
							int length = eightmbint;
							largeFileSize = sourceFile.length();
							// The last part is cut to what remains, e.g. a 20,000,000-byte file at
							// offset 16,777,216 reads 3,222,784 bytes.
							if(offset+length > largeFileSize ) {
								length = (int)largeFileSize - (int)offset;
							}
							// Nothing left to read means the source was used up: an existing
							// source file is deleted, the status becomes success with code 555,
							// and continue jumps to the loop test.
							if(length <=0) {
								logger.error(totalBytesRead + "... looks like negative so come out...."+ offset+"....."+length+"...."+largeFileSize);
								if(sourceFile.exists()) {
									sourceFile.delete();
									fileStatusElement
											.setUploadStatus(true);
									fileStatusElement
											.setUploadStatuscode(HTTP_FILE_ALREADY_MOVED);
									continue;
								}
							} else {
								byte[] data = new byte[length];
								logger.debug(length+":length..............startOffset:"+offset);
								int bytesRead = raf.read(data,0,length);
								logger.debug("bytes read.++..." + bytesRead);
								raf.close();
								String md5 = generateMD5ForByteArray(data);
								// Each part is named "part", a nine-digit sequence number, a dot
								// and the MD5 of its bytes, written to the chunk folder, and then
								// handled like any other chunk under that name.
								String chunkName = String.format("part%09d.%s", numberOfChunks , md5);
								String path;
								path = chunkFilePath + "/" + chunkName;
								logger.debug("...newchunk..." + path);
								FileUtils.write(data, path);
								fileName = chunkName;
								totalBytesRead = offset + bytesRead;
								srcFileSize = sourceFile.length();
								logger.debug("....overallread..."+srcFileSize+"...."+totalBytesRead);
								largeFileChunk = true;
								// More bytes beyond this part keep the do-while going; reaching
								// the file's end ends it after this part.
								if(totalBytesRead < srcFileSize) {
									largeNonChunkedFile = true;
								}else {
									largeNonChunkedFile = false;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							
							logger.error("....GFILENAME....."+fileInfo.getFileName()+"..."+fileInfo.getUploadedChunks().size());
							logger.error(verifynumberOfChunks+ "..chunks and offset..."+verifyoffset+"....error trying to create chunks latest ..... "
									+ e.getMessage());
							if(raf!=null) {
								try {
									raf.close();
								} catch (IOException e1) {
									logger.error("....unable to close raf.....");
								}
							}
							fileStatusElement
									.setUploadStatus(false);
							return fileStatusElement;
						}
					}
				// The job flag is read before every chunk, so stopping the job takes effect
				// between chunks.
				boolean isJobRunning = true;
					if (MemoryStore.get(IS_JOB_RUNNING) != null) {
					isJobRunning = (boolean) MemoryStore.get(IS_JOB_RUNNING);
				}
				logger.debug("........Is-tomcat job running val........."
						+ isJobRunning);
				if (!isJobRunning) {
					logger.error("..Tomcat job is going to be stopped.. so stopping upload ....");
					fileStatusElement.setUploadStatus(false);
					return fileStatusElement;
				}
				logger.debug(fileInfo.getId()+"....inside Cloud upload  FILE started ..... "
						+ fileName+"..uploadedFiles.size().."+uploadedFiles.size());
				// A chunk already in uploadedChunks is not sent again; its stored ChunkFile is
				// added to backupFile so it is still saved with the version.
				String chunkNameInFileInfo = fileName.replaceAll("\\.", "_");
				if (!CollectionUtils.isEmpty(uploadedFiles)
						&& uploadedFiles.keySet().contains(
								chunkNameInFileInfo)) {
					logger.debug("fileName present in uploaded files list so skip...."
							+ chunkNameInFileInfo + "..uploadedFiles.size().."+uploadedFiles.size());
					backupFile.getChunkFiles().add(
							uploadedFiles.get(chunkNameInFileInfo));
						fileStatusElement.setUploadStatus(true);
				} else {
						fileStatusElement.setUploadStatus(false);
					// The md5 is taken from the name by getMd5FromFileName. Two or more dots mean
					// the last segment is stripped for the on-disk name, and a name with no dot
					// gets "." plus the backup id for its cloud name.
					int occurance = StringUtils.countMatches(fileName, ".");
					String md5 = getMd5FromFileName(fileName,occurance);
					String fileNameExcludeId = fileName;
					if (occurance > 1)
						fileNameExcludeId = fileName.substring(0,
								fileName.lastIndexOf('.'));
					else if (occurance == 0)
						fileName = fileName + "."
								+ backupFile.getBackupId().toString();
					// With a drive target an empty or DISABLED scope becomes USER, and the change
					// holds for the rest of this call, attachment chunks included.
					if ((StringUtils.isEmpty(dedupVal) || dedupVal
							.equalsIgnoreCase(DEDUP.DISABLED.toString()))
							&& isODBEnabled)
						dedupVal = DEDUP.USER.toString();
						logger.debug(dedupVal
								+ "...md5 before uploading.... " + md5);
					ChunkDetail chunkDetail = null;
						// As above, the exact-case user name is tried first and the
						// case-insensitive match only when nothing is found.
						List<ChunkDetail> chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, md5, dedupVal, userName, true, false);
						if (CollectionUtils.isEmpty(chunkDetailList)) {
								logger.debug("................chunk detail is empty for userName "
										+ userName
										+ " so search with userName case insesitive...........");
							chunkDetailList = externalStorageBackupFileDao.getChunkDetailForMd5ToUpload(1, md5, dedupVal, userName, true, true);
						}
					// Set when any stored non-pre-entry detail with this md5 has no references
					// left; it is passed on to the upload. The loop does not stop early, so the
					// last detail with references becomes chunkDetail.
					boolean isChunkDeleteProcessStarted = false;
					if (!CollectionUtils.isEmpty(chunkDetailList)) {
						for (ChunkDetail detailFromDB : chunkDetailList) {
							if (!detailFromDB.isPreEntry()
									&& detailFromDB.getRefCount() <= 0) {
								isChunkDeleteProcessStarted = true;
							}
							if (detailFromDB.getRefCount() > 0
									|| detailFromDB.getClientDedupRefCount() > 0) {
								chunkDetail = detailFromDB;
							}
						}
					}
						chunkDetailList = null;
					File file = new File(chunkFilePath + "/"
							+ fileNameExcludeId);
					// When the exact staged name is missing, the first file in the chunk folder
					// whose name starts with it is renamed to it, e.g. "abc.1" becomes "abc".
					if (!file.exists() && chunkDetail == null) {
						File dir = new File(chunkFilePath);
						String[] files = dir
								.list(new PrefixFileFilter(fileNameExcludeId));
						if (ArrayUtils.isNotEmpty(files)) {
							File fileDup = new File(chunkFilePath + "/"
									+ files[0]);
							if (!file.exists())
								fileDup.renameTo(file);
						}
					}

					// Still missing and not a stored chunk: for a file that is not a rebackup and
					// whose image storage place is "CLOUD", the call ends with success and code
					// 555.
					if (!file.exists() && chunkDetail == null) {
						logger.debug("....file does not exist..... ");
						if (!fileInfo.isRebackupFile()
								&& backUpImage != null
								&& "CLOUD"
										.equals(backUpImage.getStoragePlace())) {
							logger.debug(" File is already moved to cloud........ "
									+ fileInfo.getId());
							fileStatusElement.setUploadStatus(true);
							fileStatusElement.setUploadStatuscode(HTTP_FILE_ALREADY_MOVED);
							return fileStatusElement;
						}
					}
					logger.debug(md5
							+ ".....Cloud upload  FILE started after changed filename ..... "
							+ fileName);
					// A missing staged file has length 0, so it adds nothing to pgFileSize.
					long fileSize1 = file.length();
					logger.debug(fileName+".....filename and size..... "
							+ fileSize1 + "...filesize kb ..." + fileSize1/1024);
					pgFileSize = pgFileSize + fileSize1 / 1024;
						logger.debug(pgFileSize
								+ ".....uploadedFileSize before...."
								+ fileStatusElement.getUploadedFileSize());
						logger.debug(".....uploadedFileSize after...."
								+ fileStatusElement.getUploadedFileSize());
					// A stored non-pre-entry chunk is reused unless the file is a rebackup: a
					// ChunkFile pointing at the stored cloud path is recorded, references are
					// raised, progress is saved, and the staged copy is deleted, with nothing
					// uploaded.
					if (!fileInfo.isRebackupFile() && chunkDetail != null
							&& !chunkDetail.isPreEntry()) {
						if(chunkDetail != null ) {
							logger.debug("Chunk alreadyexists............jdx");
							File cFile = new File(chunkFilePath + "/"
									+ fileNameExcludeId);
							long fileSize11 = cFile.length();
							ChunkFile chunkFile = new ChunkFile();
							chunkFile.setFileName(fileName);
							chunkFile.setMd5(md5);
							chunkFile.setfSPath(chunkDetail.getCloudStoragePath());
							chunkFile.setFileId(fileName);
							chunkFile.setSize(fileSize11);
							chunkFile
							.setUploadedTimeStamp(System
									.currentTimeMillis());
							chunkFile
							.setCloudStoragePath(chunkDetail
									.getCloudStoragePath());
							backupFile.getChunkFiles().add(chunkFile);
								fileStatusElement.setUploadStatus(true);
							uploadedFiles.put(chunkNameInFileInfo.replaceAll("\\.", "_"),
									chunkFile);
						}
						if (chunkDetail != null) {
							updateRefChunks(userName, cloud, dedupVal, md5,
									chunkDetail, fileInfo);
							logger.debug(" chunkDetail already exists.... ");
							updateUploadedChunks(cloud.getCloudName(),
									uploadedFiles, fileInfo);
							if (file.exists())
								file.delete();
							continue;
						}
					}
					// A pre-entry chunk with no staged copy is read from the detail's fsPath;
					// after a successful upload that file is deleted.
					String preFSPath = "";
					boolean isPreEntry = false;
					if(!file.exists() && chunkDetail != null && chunkDetail.isPreEntry()) {
						logger.debug("cunk detail is pre entry..."	);
						file = new File(chunkDetail.getFsPath());
						if(file.exists()) {
							preFSPath = chunkDetail.getFsPath();
							isPreEntry=true;
						logger.debug(file.getName()+"...preentry chunk size ..."+fileSize1);
					}
					}
					// A chunk found nowhere fails the call when the default upload mount is
					// missing. Otherwise, with the delete property on and the image not in the
					// cloud, the backup's files and records are removed, any pre-entry detail is
					// deleted, and success with code 556 is returned.
					if (!file.exists()) {
							logger.error("File not present in the local mnt");
						File mntPath = new File(
								PCHelperConstant
										.getPropertyFileValueDefaultUploadPath(cloudName));
						boolean isMountPointAvailable = false;
						try {
							if (mntPath.exists()) {
								isMountPointAvailable = true;
							}
						} catch (Exception e) {
							logger.error(".......unable to check mount point..... ");
						}
						if(!isMountPointAvailable ) {
							logger.error(".../zallavia unmounted..............");
								fileStatusElement.setUploadStatus(false);
							return fileStatusElement;
						}
						if (PCHelperConstant
								.getPropertyFileValueDeleteBkptblWhenChunksNotFound()) {
							logger.debug("....file does not exist..... ");
							if (!fileInfo.isRebackupFile()
									&& backUpImage != null
									&& !"CLOUD".equals(
													backUpImage
															.getStoragePlace())) {
								deleteFilesAndDbEntries(cloudName, userName,
										fileInfo, device);
							}
						}
						if(chunkDetail != null && chunkDetail.isPreEntry()) {
							logger.debug("ChunkDetail is pre entry and file not present locally so delete...");
							externalStorageBackupFileDao.deleteChunkDetail(1, chunkDetail);
						}
						fileStatusElement.setUploadStatuscode(HTTP_FILE_NOT_PRESENT_LOCALLY);
						fileStatusElement.setUploadStatus(true);
						return fileStatusElement;
					}
					chunkDetail = null;
					logger.debug("Cloud upload  file.length() started.... "
							+ file.length());
					logger.debug("uploadAllChunksToCloud inside fileInfo.getServerBackupJobId()  ..... "
							+ fileInfo.getServerBackupJobId());
					// The cloud record is reloaded before each chunk upload and the fresh copy is
					// used for the rest of the call.
					cloud = utilService.getCloud(cloud.getCloudId());
						logger.debug(fileName
								+ "....RAMTRACK1...beforeupload.."
								+ fileInfo.getChunkFiles().size());
					fileStatusElement = checkNThrottleAndUploadChunkFileToCloud(
							cloudName, user, fileInfo, gatewayName, backupFile,
							fileName, file, fileSize1, cloud, rateLimiter,
							dedupVal, chunkNameInFileInfo, uploadedFiles,
								device, isChunkDeleteProcessStarted, graphClient, okHttpClient);
						skipCount++;
						logger.debug(fileName
								+ "....RAMTRACK2...afterupload.."
								+ fileInfo.getChunkFiles().size());					
						// Only newly stored chunks add their staged byte length to the server
						// backup job's cloud size; a chunk that already existed at the target adds
						// nothing.
						if (fileStatusElement.isUploadStatus()
								&& (!fileStatusElement.isChunkAlreadyExist())) {
						updateCloudStorageConsumed(fileInfo, file.length());
					}
						if (!fileStatusElement.isUploadStatus()) {
							logger.error("file upload to cloud exception so return false");
							return fileStatusElement;
						}
						// Pre-entry files and 8 MB parts are deleted once uploaded; ordinary
						// staged chunks are not deleted here.
						if (fileStatusElement.isUploadStatus()
								&& (isPreEntry || largeFileChunk)) {
							logger.debug("...... deleting preentryfile  or largechunkfile..... "+preFSPath);
						if (file.exists())
							file.delete();
						}
					}
				} while (largeNonChunkedFile);
				logger.debug("...skipcount val1...." + skipCount);
				// skipCount counts real uploads and is checked after each list entry; at the
				// configured limit the call returns a failure, while the chunks already sent stay
				// recorded in uploadedChunks.
				if (skipCount >= PCHelperConstant.getSkipOverloadCount()) {
					fileStatusElement.setUploadStatus(false);
					logger.debug("...skipcount val...more than 100chunksuploaded so skip");
					return fileStatusElement;
				}
			}
			// For an office file cut into parts, the local size becomes the source file's size in
			// KB instead of the summed parts, e.g. 20,000,000 bytes gives 19,531.
			if(largeFileSize > 0) {
				pgFileSize = largeFileSize / 1024;
				logger.debug("....largefile so reduce pg size.... "+pgFileSize);
			}
			logger.debug(largeFileSize+"... actualstorageinpg before ..."+pgFileSize);
			// Attachment chunks are handled only after every version chunk succeeded, and their
			// result replaces the status.
			if (fileStatusElement.isUploadStatus()) {
				fileStatusElement.setUploadStatus(uploadAttachChunksToCloud(cloudName, user, fileInfo, gatewayName,
						chunkFilePath, backupFile, cloud, rateLimiter, dedupVal, uploadedFiles, device, graphClient,
						okHttpClient));
			}
				if (fileStatusElement.isUploadStatus()) {
					logger.debug(largeFilePath
							+ "File uploaded successfully in blob.withutss........"
							+ backupFile.getBackupId().toString());
					if (!StringUtils.isEmpty(largeFilePath)) {
						File file = new File(largeFilePath);
						if (file.exists()) {
							logger.debug("....before delete.... " + file.length() + "..storeee..."+pgFileSize);
							file.delete();
						}
					}
				}

				logger.debug(storageInPG+"...acturalstorageinpg after ..."+pgFileSize);
				// The uploaded size is the file's storage-in-cloud total, which uploadFileToCloud
				// raises by each chunk's encrypted KB.
				fileStatusElement.setUploadedFileSize(fileInfo
						.getStorageUtilizedInCloud());
				fileStatusElement.setPgFileSize(pgFileSize);
				return fileStatusElement;
		} else {
			File file = new File(mergeAllChunksAndCreateSingleFile(fileInfo,
					chunkFilePath, cloudName));
			logger.debug("Cloud upload  FILE started inside no encryption..... "
					+ file.getName());
			logger.debug("Cloud upload  file.length() started inside no encryption..... "
					+ file.length());
			long fileSize = file.length();
			FileStatusElement fileStatusElement = new FileStatusElement();
			fileStatusElement.setUploadedFileSize(fileSize);
				try {
					fileStatusElement = checkNThrottleAndUploadChunkFileToCloud(
						cloudName, user, fileInfo, gatewayName, backupFile,
						file.getName(), file, fileSize, cloud, rateLimiter,
							dedupVal, null, null, device, false, graphClient, okHttpClient);
				} catch (Exception e) {
					logger.trace("" + e);
					logger.error("...error while uploading....." + e.getMessage());
				}
			if (fileStatusElement.isUploadStatus()) {
				updateCloudStorageConsumed(fileInfo, file.length());
		}
			return fileStatusElement;
		}
	}

	/**
	 * A mail's attachments and a contact's photo are staged beside the version's chunks as chunks of their own, named
	 * by their md5: each goes to the storage target like the version's chunks, or adds a reference to the stored chunk
	 * of the same md5, and is listed in the backup file's attachChunkFiles.
	 */
	private boolean uploadAttachChunksToCloud(String cloudName, User user, FileInfo fileInfo, String gatewayName,
			String chunkFilePath, BackupFile backupFile, Cloud cloud, RateLimiter rateLimiter, String dedupVal,
			Map<String, ChunkFile> uploadedFiles, Device device, GraphServiceClient<Request> graphClient,
			OkHttpClient okHttpClient) {
		// The attachment record is a property copy of backupFile with its own chunk list, and that
		// list is set as backupFile's attachChunkFiles before anything else, so a version with no
		// attachments still gets an empty list.
		BackupFile attachFile = new BackupFile();
		BeanUtils.copyProperties(backupFile, attachFile);
		attachFile.setChunkFiles(new ArrayList<ChunkFile>());
		backupFile.setAttachChunkFiles(attachFile.getChunkFiles());
		if (CollectionUtils.isEmpty(fileInfo.getAttachments())) {
			return true;
		}
		for (MailAttachment attachment : fileInfo.getAttachments()) {
			for (String fileName : attachment.getChunkFiles()) {
				File file = new File(chunkFilePath + "/" + fileName);
				ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd51(1, fileName, dedupVal,
						user.getUserName(), true, false);
				// A name already in uploadedFiles is reused first, then a stored non-pre-entry
				// chunk gains a reference, and a name with no staged file is only logged and left
				// out.
				if (uploadedFiles.containsKey(fileName)) {
					attachFile.getChunkFiles().add(uploadedFiles.get(fileName));
				} else if (chunkDetail != null && !chunkDetail.isPreEntry()) {
					updateRefChunks(user.getUserName(), cloud, dedupVal, fileName, chunkDetail, fileInfo);
					ChunkFile chunkFile = new ChunkFile();
					chunkFile.setFileName(chunkDetail.getCloudChunkName());
					chunkFile.setMd5(fileName);
					chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
					chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
					attachFile.getChunkFiles().add(chunkFile);
					uploadedFiles.put(fileName, chunkFile);
					updateUploadedChunks(cloud.getCloudName(), uploadedFiles, fileInfo);
				} else if (!file.exists()) {
					logger.error("Attachment chunk " + fileName + " of " + fileInfo.getId() + " is not staged, left out");
				} else if (!checkNThrottleAndUploadChunkFileToCloud(cloudName, user, fileInfo, gatewayName, attachFile,
						fileName, file, file.length(), cloud, rateLimiter, dedupVal, fileName, uploadedFiles, device,
						false, graphClient, okHttpClient).isUploadStatus()) {
					logger.error("Unable to upload attachment chunk " + fileName + " of " + fileInfo.getId());
					return false;
				}
				// The staged attachment file is deleted after every branch except a failed upload,
				// which returns first.
				file.delete();
			}
		}
		return true;
	}

	/**
	 * Folds the client-dedup references into the regular count and, when the file is not
	 * client-deduped, adds one more for this use: refCount 2 and clientDedupRefCount 1 become 4
	 * and 0 for a normal file, 3 and 0 for a client-deduped one.
	 */
	private void updateRefChunks(String userName, Cloud cloud, String dedupVal, String md5,
			ChunkDetail chunkDetail, FileInfo fileInfo) {
		try {
			chunkDetail.setRefCount(chunkDetail.getClientDedupRefCount()
					+ chunkDetail.getRefCount());
			if (!fileInfo.isClientDedupEnabled())
				chunkDetail.setRefCount(chunkDetail.getRefCount() + 1);
			chunkDetail.setClientDedupRefCount(0);
			externalStorageBackupFileDao.saveChunkDetail(
					cloud.getCloudId(), chunkDetail);
			logger.debug(" Chunk updated succcessfully  .........."
					+ chunkDetail.getCloudChunkName());
		} catch (OptimisticLockingFailureException e) {
			logger.trace("" + e);
			logger.error("Exception while updating ref chunks :" + e);
			int maxTries = 5;
			int count = 0;
			while (true) {
				try {
					Thread.sleep(2000);
					logger.debug(" retry chunk update ..............." + md5);
					ChunkDetail chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd51(1, md5, dedupVal, userName, true, false);
					if (chunkDetailObj == null) {
						logger.debug("................chunk detail is empty for userName "
								+ userName + " so search with userName case insesitive...........");
						chunkDetailObj = externalStorageBackupFileDao
								.getChunkDetailForMd51(1, md5, dedupVal, userName, true, true);
					}
					
					if(chunkDetail !=null && chunkDetail.isDeleteProcessStarted()) {
						logger.debug("................chunk detail is not empty and deleteProcessStarted is true");
						chunkDetail = externalStorageBackupFileDao.getChunkForUpdateRefCount(1, md5, dedupVal, userName, true, false);
						if(chunkDetail ==null) {
							chunkDetail = externalStorageBackupFileDao.getChunkForUpdateRefCount(1, md5, dedupVal, userName, true, true);
						}
					}
					chunkDetailObj.setRefCount(chunkDetailObj.getRefCount() + 1);
					externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
					break;
				} catch (Exception ex) {
					logger.trace("" + ex);
					logger.error(" ex ..." + ex.getMessage());
					if (++count == maxTries)
						break;
				}
			}
		}
	}

	/**
	 * Removes the backup's files and records through UtilService by its id and dedup id; failures
	 * are only logged, so the caller still returns code 556.
	 */
	private void deleteFilesAndDbEntries(String cloudName, String userName,
			FileInfo fileInfo, Device device) {
		try {
			utilService.deleteBackupFiles(1, cloudName, userName,
					fileInfo.getId(), fileInfo.getDedupBackupId(), device);
		} catch (Exception e) {
			logger.debug("Exception :"+e);
			logger.error("Exception :"+e.getMessage());
		}
	}

	private String mergeAllChunksAndCreateSingleFile(FileInfo fileInfo,
			String chunkFilePath, String cloudName) {
		logger.debug("inside merge into a single file............");
		String deviceTempPath = PCHelperConstant
				.getPropertyFileValueDefaultUploadPath(cloudName)
				+ fileInfo.getDeviceUUID();
		String destinationPath = deviceTempPath
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ "merge"
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ fileInfo.getFileName();
		FileUtils.merge(fileInfo.getChunkFiles(), chunkFilePath, destinationPath);
		return destinationPath;
	}

	/**
	 * Wraps uploadFileToCloud: any exception is logged and a new FileStatusElement is returned in
	 * place of the upload's result, so callers read failure from the status and never see the
	 * exception.
	 */
	private FileStatusElement checkNThrottleAndUploadChunkFileToCloud(String cloudName, User user,
			FileInfo fileInfo, String gatewayName, BackupFile backupFile,
			String fileName, File file, long fileSize, Cloud cloud,
			RateLimiter rateLimiter, String dedupType, String chunkName,
			Map<String, ChunkFile> uploadedFiles, Device device, boolean isChunkDeleteProcessStarted,
			GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient) 
					{
		FileStatusElement fileStatusElement = new FileStatusElement();
		try {
			fileStatusElement = uploadFileToCloud(cloudName, user, file, fileInfo.getDeviceUUID(), backupFile,
					gatewayName, false, fileName, cloud, fileInfo.getBatchId(),
					rateLimiter, dedupType, fileInfo.isFullBackup(), fileInfo.isRebackupFile(), fileInfo.getGatewayName(),
					chunkName, uploadedFiles, fileInfo, device, isChunkDeleteProcessStarted, graphClient, okHttpClient);
			logger.debug("......................" + fileStatusElement.isChunkAlreadyExist());
		} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Checking Throttle and Uploading Chunk File to Cloud :"
					+ e.getMessage());
			logger.debug(" UNABLE TO UPLOAD FILES ..... " + file.getName());
		}

		return fileStatusElement;

	}

	/**
	 * Encrypts one chunk into the encrypted folder, uploads it through CloudSupportService into
	 * the user's container and, on success, records a ChunkFile in backupFile, uploadedFiles and
	 * the chunk store, adding its encrypted KB to the file's cloud total. The encrypted file is
	 * deleted at the end whatever the outcome.
	 */
	private FileStatusElement uploadFileToCloud(String cloudName, User user, File file, String deviceUUID,
			BackupFile fileInfo, String gatewayName, boolean nonChunkable,
			String fileName, Cloud cloud, String batchId,
			RateLimiter actualLimiter, String dedupType, boolean isFullBackup,
			boolean isRebackupFile, final String gateWayName,
			final String chunkName, final Map<String, ChunkFile> uploadedFiles,
			final FileInfo localFileInfo, Device device, boolean isChunkDeleteProcessStarted,
			GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient)
					throws BaseException {
		// This staging base uses the mount-point property rather than the default upload path,
		// plus the batch subfolder when present; createFolders then makes its encrypted and chunk
		// subfolders.
		String pathname = PCHelperConstant.getPropertyFileValueParacloudMountPoint()
				+ cloudName
				+ UPLOAD
				+ deviceUUID
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

		if (!StringUtils.isEmpty(batchId)) {
			pathname += batchId + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

		}
		createFolders(pathname);
		File encryptedFile;
		String encryptedFileName = fileName;
		if(!StringUtils.isEmpty(PCHelperConstant
				.getPropertyFileValueEncryptionEnabled()) && "true".equals(PCHelperConstant
						.getPropertyFileValueEncryptionEnabled())) {
		encryptedFile = new File(pathname + "encrypted/" + encryptedFileName);
			// The salt key is chosen by product, SYNC for sync files and BACKUP otherwise, and is
			// passed with the user name to the encryption service.
			String saltKey;
			if (localFileInfo.isSync()) {
				saltKey = utilService.getEncryptionKey(1, SYNC);
			} else {
				saltKey = utilService.getEncryptionKey(1, BACKUP);
			}
			encryptedFile = fileEncryptionService.encrypt(saltKey,
				user.getUserName(), file, encryptedFile);
		logger.debug("after Encryption........^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
		} else {
			encryptedFile = file;
			logger.debug("fileName...."+encryptedFile.getName());
		}
		// fileSize is the encrypted size in KB, e.g. 5,000 bytes gives 4; it is what the reference
		// and cloud-size updates receive, and it becomes 0 when the target reports the chunk
		// already exists.
		long fileSize = 0;
		if(encryptedFile.exists()) {
		fileSize = encryptedFile.length()/1024;
			logger.debug(".........Encrypted file size........." + fileSize);
		} 
		// The container name is derived from the user name by checkPreConditionForCreateContainer.
		String containerName = checkPreConditionForCreateContainer(user.getUserName(), cloud);
		logger.debug(" Calling cloudsupportservice .........." + containerName);
		String lastStoragePathForSameFile = "";
		// The cloud path of the most recently uploaded chunk of this version is passed to the
		// upload; with no chunks yet it is the empty string.
		lastStoragePathForSameFile = getLastStoragePath(fileInfo,
				lastStoragePathForSameFile);
		String fileMd5 = "";
		long fileLength = 0;
		// The md5 and size recorded for the chunk are those of the unencrypted staged file; both
		// stay empty and 0 when that file is missing.
		if(file.exists()) {
			fileMd5 = MD5Generator.generateMD5OfFile(file);
			fileLength = file.length();
		}
		FileStatusElement fileStatusElement = cloudSupportService.uploadToCloud(
				cloud, containerName, encryptedFile, user, localFileInfo.isSync(), 
				lastStoragePathForSameFile,
				actualLimiter, fileInfo, gatewayName, isChunkDeleteProcessStarted,
				graphClient, okHttpClient);
		logger.debug(" end of uploading using  cloudsupportservice .........."
				+ fileStatusElement.isUploadStatus());
		if (fileStatusElement.isUploadStatus()) {
			try {
				logger.debug(fileInfo.getId()
						+ ">>>>>>>>>>>>>>>> BEFORE ...." + encryptedFileName);
				// The encoded name is the base64 MD5 of the encrypted file's name after
				// removeIdFromChunkName, with '/' replaced by '_'; a name returned by the upload
				// takes its place.
				String encodedNameInCloud = convertStringTOBase64(
						removeIdFromChunkName(fileInfo.getId(), encryptedFile))
						.replaceAll("/", "_");
				if (StringUtils.isNotEmpty(fileStatusElement.getEncodedFileName()))
					encodedNameInCloud = fileStatusElement.getEncodedFileName();
				String encodedFileName = convertStringTOBase64(encryptedFile.getName())
						.replaceAll("/", "_");
				logger.debug(fileStatusElement.getCloudStoragePath()
						+ "...>>>>>>>>>>>>>>> Before .... " + encryptedFileName);
				// The stored file name drops the text from the last underscore up to the last dot,
				// e.g. "abc_3.def" becomes "abc.def".
				if (encryptedFileName.contains("_")
						&& encryptedFileName.contains(".")) {
					String unwantedChar = encryptedFileName.substring(
							encryptedFileName.lastIndexOf("_"),
							encryptedFileName.lastIndexOf("."));
					if (!StringUtils.isEmpty(unwantedChar))
						encryptedFileName = encryptedFileName.replace(
								unwantedChar, "");
				}
				logger.debug(fileStatusElement.getCloudStoragePath()
						+ ">>>>>>>>>>>>>>> After path .... " + encryptedFileName);
				ChunkFile chunkFile = new ChunkFile();
				chunkFile.setFileName(encryptedFileName);
				chunkFile.setEncodedName(encodedNameInCloud);
				chunkFile.setfSPath(encodedFileName);
				chunkFile.setFileId(fileStatusElement.getFileId());
				chunkFile.setGatewayName(gateWayName);
				if (!StringUtils.isEmpty(fileStatusElement.getOdbLoginId()))
					chunkFile.setOdbLoginId(fileStatusElement.getOdbLoginId());
				if (fileStatusElement.isUploadStatus()) {
					chunkFile.setMd5(fileMd5);
					chunkFile.setSize(fileLength);
				}
				chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
				chunkFile.setCloudStoragePath(fileStatusElement
						.getCloudStoragePath());
				// The chunk-store copy takes the upload's file id as its name when the "Google
				// Drive Enabled" setting is on, and its product type ends as SYNC or BACKUP by the
				// file's kind.
				com.zallavia.pcbd.domain.ChunkFile chunkFileRef = new com.zallavia.pcbd.domain.ChunkFile();
				BeanUtils.copyProperties(chunkFile, chunkFileRef);
				boolean isGDEnabled = isGDEnabled(cloud
						.getCloudCustomisableDetails());
				if (isGDEnabled)
					chunkFileRef.setFileName(fileStatusElement.getFileId());
				if(device!=null && StringUtils.isNotEmpty(device.getDeviceType()) && device.getDeviceType().equals("ONEDRIVE")) {
					chunkFileRef.setProductType("ONEDRIVE");
				}
				if(localFileInfo.isSync()) {
					chunkFileRef.setProductType("SYNC");
				} else {
					chunkFileRef.setProductType("BACKUP");
				}
				// The chunk-store, progress and cloud-size records below are written only while
				// the job-running flag is not false.
				boolean isJobRunning = true;
				if (MemoryStore.get(IS_JOB_RUNNING) != null) {
					isJobRunning = (boolean) MemoryStore.get(IS_JOB_RUNNING);
				}
				logger.debug("........Is job running........." + isJobRunning);
				if (isJobRunning) {
					// The ODB login id, or the email id when it is empty, and the user's drive id
					// go with the reference update.
					String odbLoginId = user.getOdbLoginId();
					if(org.springframework.util.StringUtils.isEmpty(odbLoginId)) {
						odbLoginId = user.getEmailId();
					}
					updateRefChunks(chunkFileRef, localFileInfo, externalStorageBackupFileDao, containerName, dedupType,
							user.getUserName(), isFullBackup, isRebackupFile, deviceUUID, cloud, fileSize, gateWayName,
							odbLoginId, user.getOdbDriveid());
					// Recording order is chunk-store reference, then the uploadedFiles entry keyed
					// with dots as underscores, then progress and size saved, then the in-memory
					// lists; an exception part way marks the upload false while earlier writes
					// stay.
					uploadedFiles.put(chunkName.replaceAll("\\.", "_"), chunkFile);
					logger.debug("........updateRefChunks.....is completed ....");
					long sizeInCloud = localFileInfo.getStorageUtilizedInCloud();
					if(fileStatusElement.isChunkAlreadyExist()) {
						fileSize = 0;
					}
					updateUploadedChunksAndSize(cloud, uploadedFiles,localFileInfo,deviceUUID,fileSize);
					logger.debug("........updateUploadedChunksAndSize is completed.........");
					fileInfo.getChunkFiles().add(chunkFile);
					sizeInCloud += fileSize;
					localFileInfo.setStorageUtilizedInCloud(sizeInCloud);
				}
			} catch (Exception e) {
				logger.error(" JSON EXEPTION " + e);
				fileStatusElement.setUploadStatus(false);
			}
		} else {
			if (!CollectionUtils.isEmpty(fileInfo.getChunkFiles())) {
				for (ChunkFile chunk : fileInfo.getChunkFiles()) {
					com.zallavia.pcbd.domain.ChunkFile chunkFileRef = new com.zallavia.pcbd.domain.ChunkFile();
					BeanUtils.copyProperties(chunk, chunkFileRef);
				}
			}
		}
		// With encryption off, encryptedFile is the staged chunk itself, so this deletes the
		// staged chunk.
		if (encryptedFile.exists()) {
			logger.debug(encryptedFile.getName()+" Delete encryptedFile using delete method  ........  "+ encryptedFile.getPath());
			encryptedFile.delete();
		}
		return fileStatusElement;
	}

	/**
	 * Removes "." plus the backup id, matched as a regular expression in which '.' matches any
	 * character, then cuts from the first underscore: "part000000002.abc.ID_x" becomes
	 * "part000000002.abc". Errors are logged and return the name as far as it got.
	 */
	private String removeIdFromChunkName(String bkpFileId, File encryptedFile) {
		String encryptedFileName = encryptedFile.getName();
		try {
			logger.debug(encryptedFileName + ">>>>>>>>>>>>>>> BEFORE...."
					+ encryptedFileName);
			if (encryptedFileName.contains("." + bkpFileId)) {
				encryptedFileName = encryptedFileName.replaceAll("." + bkpFileId,
						"");
			}
			logger.debug(encryptedFileName);
			if (encryptedFileName.contains("_")) {
				encryptedFileName = encryptedFileName.substring(0,
						encryptedFileName.indexOf("_"));
			}
		} catch (Exception e) {
			logger.error("error in Encoding the chunk name " + encryptedFileName
					+ e.getMessage());
			logger.trace("" + e);
		}

		return encryptedFileName;
	}

	/**
	 * True when any non-null setting is named "ODB Enabled", ignoring case; an empty list gives
	 * false.
	 */
	private boolean isODBEnabled(
			List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null
					&& "ODB Enabled".equalsIgnoreCase(license.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}

	/**
	 * True when any non-null setting is named "Google Drive Enabled", ignoring case.
	 */
	private boolean isGDEnabled(
			List<CloudCustomisableDetails> licenseDetails) {
		boolean isGDEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null
					&& "Google Drive Enabled".equalsIgnoreCase(license
							.getName())) {
				isGDEnabled = true;
				break;
			}
		}
		return isGDEnabled;
	}

	/**
	 * Returns the policy's dedup string, or null when there is no policy; the sync overload below
	 * works the same way.
	 */
	private String getDedupValue(BackupPolicy backupPolicy) {
		String dedupVal = null;
		if (backupPolicy != null)
			dedupVal = backupPolicy.getDedup();
		return dedupVal;
	}

	private String getDedupValue(SyncPolicy syncPolicy) {
		String dedupVal = null;
		if (syncPolicy != null)
			dedupVal = syncPolicy.getDedup();
		return dedupVal;
	}

	/**
	 * Builds the container name from the lower-cased user name; names under three characters get a
	 * fixed suffix. For local storage every character other than letters, digits and commas
	 * becomes '-'; otherwise spaces become '-' and '.', '@' and '_' become fixed tokens, e.g.
	 * "a.b@c" becomes "a-46b-64c".
	 */
	private String checkPreConditionForCreateContainer(String userName,
			Cloud cloud) {
		userName = userName.toLowerCase();
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(userName)) {
			if (userName.length() < 3) {
				userName += "-zallavia";
			}
			boolean isLocalStorageEnabled = isLocalStorageEnabled(cloud);
			if (isLocalStorageEnabled) {
				userName = userName.replaceAll("[^A-Za-z0-9,]", "-");
				userName = userName.replaceAll(" ", "-");
			} else {
				userName = userName.replaceAll(" ", "-");
				userName = userName.replace(".", "-46");
				userName = userName.replace("@", "-64");
				userName = userName.replace("_", "-95");
			}
			sb.append(userName);
			return sb.toString();
		}
		return userName;

	}

	/**
	 * True when any non-null credential has the cloud name "localStorage", ignoring case.
	 */
	private boolean isLocalStorageEnabled(Cloud cloud) {
		boolean isLocalStorageEnabled = false;
		for (CloudCredentials cc : cloud.getCloudCredentials()) {
			if (cc != null
					&& "localStorage".equalsIgnoreCase(cc.getCloudName())) {
				isLocalStorageEnabled = true;
				break;
			}
		}
		return isLocalStorageEnabled;
	}

	/**
	 * Returns the base64 form of the MD5 of the given name, without the
	 * trailing padding, used as the encoded name.
	 */

	private String convertStringTOBase64(String name) {
		// An MD5 digest is 16 bytes, whose base64 form is 24 characters ending in "=="; cutting
		// the last two leaves 22.
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0,
					base64EncodeString.length() - 2);
			logger.debug("encoded value for given file is " + base64EncodeString);
		}
		return base64EncodeString;
	}

	/**
	 * mkdir creates one level only, so pathname itself must already exist for the encrypted and
	 * chunk subfolders to be made.
	 */
	public void createFolders(String pathname) {
		File encryptedDir = new File(pathname
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "encrypted");
		if (!encryptedDir.exists())
			encryptedDir.mkdir();
		File chunkDir = new File(pathname
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk");
		if (!chunkDir.exists())
			chunkDir.mkdir();
	}

	/**
	 * Sorts the backup file's chunk list in place, newest uploaded timestamp first, and returns
	 * the first entry's cloud path, or the passed default when the list is empty; the sorted order
	 * stays in the list that is later saved.
	 */
	private String getLastStoragePath(BackupFile fileInfo,
			final String lastStoragePathForSameFile) {
		List<ChunkFile> files = fileInfo.getChunkFiles();
		String lastStoragePathForSameFileTemp = lastStoragePathForSameFile;
		if (!CollectionUtils.isEmpty(files)) {
			Collections.sort(files, new Comparator<ChunkFile>() {

				@Override
				public int compare(ChunkFile c1, ChunkFile c2) {
					long t1 = c1.getUploadedTimeStamp();
					long t2 = c2.getUploadedTimeStamp();
					if (t2 > t1) {
						return 1;
					}
					if (t1 > t2) {
						return -1;
					}
					return 0;
				}
			});
			ChunkFile chunkFile = files.get(0);
			lastStoragePathForSameFileTemp = chunkFile.getCloudStoragePath();
		}
		return lastStoragePathForSameFileTemp;
	}

	@Override
	public FileInfo getFileFromPG(String userName, String cloudName,
			final String id, boolean sync) {
		return fileDao.getFileFromPG(userName, cloudName, id, sync);
	}

	/**
	 * Reads the md5 from a chunk name: "abc.ID" gives "abc", "part000000001.abc" gives "abc",
	 * "abc" stays "abc", and "part000000001.abc.ID" gives the middle "abc". Anything from the last
	 * underscore is then cut, e.g. "abc_2" becomes "abc".
	 */
	private static String getMd5FromFileName(String fileName, int occurance) {
		String md5 = "";
		if (occurance == 1 && !fileName.startsWith("part")) {
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		} else if (occurance == 1 && fileName.startsWith("part")) {
			md5 = fileName.substring(fileName.lastIndexOf('.') + 1);
		} else if (occurance == 0)
			md5 = fileName;
		else if (occurance > 1) {
			md5 = fileName.substring(fileName.indexOf('.') + 1,
					fileName.lastIndexOf('.'));
		}
		if (StringUtils.isNotEmpty(md5) && md5.contains("_"))
			md5 = md5.substring(0, md5.lastIndexOf("_"));
		return md5;
	}
	
	/**
	 * Adds the byte count to the server backup job's cloud size when the file carries a server
	 * backup job id; files without one change nothing.
	 */
	private void updateCloudStorageConsumed(FileInfo fileInfo,
			long fileSize) {
		logger.debug("updateCloudStorageConsumed > fileSize > " + fileSize);
		if (!StringUtils.isEmpty(fileInfo.getServerBackupJobId())) {
			ObjectId jobObjId = new ObjectId(fileInfo.getServerBackupJobId());
			DeviceBackupJob dbj = utilDao.getDeviceBackupJob(1, fileInfo.getDeviceUUID(), jobObjId);
			dbj.setBackupSizeOnCloudInBytes(dbj.getBackupSizeOnCloudInBytes() +
					fileSize);
			utilDao.registerJob(dbj, 1);
			logger.debug("updateCloudStorageConsumed > fileSize > dbj.getBackupSizeOnCloudInKB() > UPDATED > " +
					dbj.getBackupSizeOnCloudInBytes());
		}
	}

	private void deleteFileFromMnt(File file) {
		try {
			if (file.exists())
				org.apache.commons.io.FileUtils.forceDelete(file);
		} catch (IOException e) {
			logger.error("error in deleting file" + e.getMessage());
			logger.trace("" + e);
		}
	}

	@Override
	public void updateFileInfo(String cloudName, String gatewayName,
			FileInfo fileInfo) {
		fileDao.updateFileInfo(cloudName, gatewayName, fileInfo);
	}

	@Override
	public void moveFailedFilesToBkpQueue(String cloudName, FileInfo fileInfo,
			boolean isBlackListUser) {
		fileDao.moveFailedFilesToBkpQueue(fileInfo, cloudName, isBlackListUser);

	}

	@Override
	public boolean deleteFileInfoFromReBackup(String cloudName, ObjectId backupId) {
		return backupFileDao.deleteBackupFileForIDFromReBackup(1, backupId);
	}

	@Override
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
		return fileDao.restoreQueue(fileInfo, cloud);

	}

	@Override
	public List<FileInfo> getFilesForUpload(String cloudName, boolean firstTime) {
		return fileDao.getFilesForUpload(cloudName, firstTime);
	}

	/**
	 * Saves the whole uploadedFiles map as the file's progress; uploadAllChunksToCloud reads it
	 * back through getFileFromPG to skip finished chunks and to place the next 8 MB part.
	 */
	@Override
	public void updateUploadedChunks(String cloudName,
			Map<String, ChunkFile> uploadedFiles, FileInfo fileInfo) {
		logger.debug("Saving updateUploadedChunks in " + fileInfo.getId() + "....size is..." + uploadedFiles.size());
		fileDao.updateUploadedChunks(cloudName, uploadedFiles, fileInfo);

	}

	@Override
	public List<FileInfo> getFaileFilesForReUpload(String cloudName) {
		return fileDao.getFaileFilesForReUpload(cloudName);
	}

	@Override
	public void restoreFailedFiles(FileInfo fileInfo, Cloud cloud) {
		fileDao.moveFailedFilesToBkpQueueAndDeleteInLocal(fileInfo,
				cloud.getCloudName(), false, false,false);
	}

	@Override
	public void restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud) {
		fileDao.moveFailedFilesToBkpQueueAndDeleteInLocalForSync(fileInfo,
				cloud.getCloudName(), false);
	}

	/**
	 * Saves the progress map together with the size to add, in KB, which uploadFileToCloud passes
	 * as 0 for a chunk that already existed.
	 */
	public void updateUploadedChunksAndSize(Cloud cloud, Map<String, ChunkFile> uploadedFiles,
			FileInfo fileInfo,String deviceUUID,Long sizeInCloud) {
		logger.debug("Inside ....updateUploadedChunksAndSize ");
		fileDao.updateUploadedChunksAndSize(cloud,sizeInCloud,fileInfo,uploadedFiles);
	}

	@Override
	public void removeSyncFile(int cloudId, String syncrevisionId, String consolidatedImageId) {
		fileDao.removeSyncFile(cloudId,syncrevisionId,consolidatedImageId);
	}

	@Override
	public void removeSyncBackUpImage(int cloudId, String syncBackUpImageId) {
		fileDao.removeSyncBackUpImageFile(cloudId,syncBackUpImageId);
	}

	@Override
	public void removeBackupFile(int cloudId, String backupId, String destCollection) {
		fileDao.removeBackupFile(cloudId,backupId,destCollection);
	}

	@Override
	public boolean saveFileInfoForODB(String cloudName, String userName,
			FileInfo fileInfo, String driveFileInfoId,boolean isMail) {
		return fileDao.saveFileInfoForODB(cloudName, userName,fileInfo,driveFileInfoId,isMail);
	}

	@Override
	public void removeFileInfoForAlreadyExists(String driveFileInfoId,
			boolean isMail) {
		fileDao.removeFileInfoForAlreadyExists(driveFileInfoId,isMail);
	}

	@Override
	public void removeBackupFromTempDb(Cloud cloud, ObjectId backupId) {
		utilService.removeBackupFromTempDb(cloud, backupId, true);
		logger.debug("after removeBackupFromTempDb....."+backupId);
	}

	@Override
	public BackUpImage getBkpFileByIdAndDevice(int cloudId, ObjectId backupId, Device device) {
		return backupFileDao.getBkpFileByIdAndDevice(cloudId, backupId, device);
	}

	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {
		backupFileDao.saveImageToBackUp(cloudId, backUpImage,device);
		
	}

	@Override
	public boolean restoreOneFileForBlackListUser(String userName, Cloud cloud) {
		return fileDao.restoreOneFileForBlackListUser(userName, cloud);
	}

	/**
	 * Checks each owner's drive folders once: the ODB login id, or else the email id, is the key,
	 * so users sharing an owner are checked only for the first one. Results are appended to the
	 * given builder, which is returned.
	 */
	@Override
	public StringBuilder checkOdbFolders(Cloud cloud, StringBuilder result) {
		List<User> usersList = utilDao.getAllUsers(cloud.getCloudId());
		List<String> completedUsersList = new ArrayList<String>();
		for(User user : usersList) {
			if(user !=null) {
				String emailId = user.getEmailId();
				if(StringUtils.isNotEmpty(user.getOdbLoginId())) {
					emailId = user.getOdbLoginId();
				}
				if(!completedUsersList.contains(emailId)) {
					Map<String, Long> foldersMap = new HashMap<String, Long>();
					cloudSupportService.checkOdbFolders(cloud, user.getUserName(),emailId, foldersMap, result);
					completedUsersList.add(emailId);					
				} else {
					logger.debug("already checked "+emailId);
				}
				
		}
		}
		return result;
	}

	@Override
	public BackupPolicy getBackupPolicyForUser(int cloudId, String userName) {
		// The user is read from store 1, while the policy is read from the given cloud.
		User user = utilService.getUserInfoByName(1, userName);
		BackupPolicy backupPolicy = utilDao.getBackupPolicy(cloudId, user.getPolicyName());
		return backupPolicy;
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUser(int cloudId,
			String userName) {
		User user = utilService.getUserInfoByName(1, userName);
		OfficeBackupPolicy backupPolicy = utilDao.getODBBackupPolicy(cloudId, user.getOneDrivePolicyName());
		return backupPolicy;
	}

	/**
	 * Loads the images of one file path and keeps one per last-server-modified time, newest first.
	 */
	@Override
	public List<BackUpImage> getVersions(int cloudId, String cloudName,
			String fileName, String devicePath, Device device) {
		List<BackUpImage> backUpImagesList = utilDao.getVersions(cloudId, cloudName, fileName,devicePath, device);
		logger.debug("size before getFilteredBackupImageListForVersions "+backUpImagesList.size());
		backUpImagesList = getFilteredBackupImageListForVersions(backUpImagesList);
		logger.debug("size after getFilteredBackupImageListForVersions "+backUpImagesList.size());
		return backUpImagesList;
	}

	/**
	 * Groups by last-server-modified time, keeps the first image of each group in list order, and
	 * sorts the kept ones by that time descending, e.g. times 5, 5, 7 give the 7 image and then
	 * the first 5 image.
	 */
	private List<BackUpImage> getFilteredBackupImageListForVersions(List<BackUpImage> backUpImages) {
		logger.debug("Inside grouping backup images For versions");
		List<BackUpImage> iterateList = new ArrayList<BackUpImage>();
		backUpImages.stream().collect(Collectors.toList()).stream().collect(Collectors.groupingBy(BackUpImage::getLastServerModifiedTime)).entrySet().stream().forEach(p -> iterateList.add(p.getValue().stream().findFirst().get()));
		List<BackUpImage> filteredBackUpImages = iterateList.stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).collect(Collectors.toList());
		return filteredBackUpImages;
	}

	@Override
	public boolean saveContentChunkFileInfo(String cloudName, String fileName,
			ContentChunkFile fileInfo, boolean isUpdate) {
		return fileDao.saveContentChunkFileInfoInMongo(fileInfo, fileName,cloudName,isUpdate);
	}

	@Override
	public ContentChunkFile getContentChunkFileInfo(String tableName,
			String fileName, String cloudName) {
		return fileDao.getContentChunkFileInfoInMongo(tableName, fileName, cloudName);
	}

	@Override
	public List<ContentChunkFile> getFilesForContentChnkStatus(String tableNameHash, String queryParam,
			int skipValue) {
		return fileDao.getFilesForContentChunkStatus(tableNameHash,queryParam,skipValue);
	}

	/**
	 * Registers one client-dedup reference for a content chunk in the per-table chunk collection.
	 * A detail already in that collection is used first, then the main store's detail with its
	 * client count reset to 0, then a new pre-entry detail when the content is present. The chosen
	 * detail's client count rises by one and is saved; a chunk with neither content nor a found
	 * detail goes into noContentChunkFileList.
	 */
	@Override
	public void updateStatusOfContentChnkFile(String userName,
			ContentChunkFile contentChunkFile, String tableNameHash,
			List<ContentChunkFile> noContentChunkFileList, String batchId) {
		setRateLimiter();
		// acquire blocks until the limiter allows another lookup and returns the seconds waited.
		logger.debug("%%% JDX ACQ in secs:"+limiter.acquire());
		ChunkDetail chunkDetail = fileDao.getChunkDetailFromLocalMongo(tableNameHash, contentChunkFile.getMd5());
		if(chunkDetail != null) {
			contentChunkFile.setChunkFound(true);
		} else {
		chunkDetail = checkChunkDetail(userName, contentChunkFile, batchId);
			if (chunkDetail != null)
				chunkDetail.setClientDedupRefCount(0);
		}
			if (chunkDetail == null && contentChunkFile.isContentPresent()) {
				logger.debug("................chunk detail is nulllllll "
						+ chunkDetail + "content chunjk d etail...........");
				// A new pre-entry detail records the local fsPath so a later upload can read the
				// chunk from there.
				chunkDetail = new ChunkDetail();
				chunkDetail.setMd5(contentChunkFile.getMd5());
				chunkDetail.setFsPath(contentChunkFile.getfSPath());
				chunkDetail.setPreEntry(true);
				chunkDetail.setUserName(userName);
				chunkDetail.setChunkCreatedTime(System.currentTimeMillis());
				contentChunkFile.setChunkFound(true);
			}
			
			if(chunkDetail != null){
				chunkDetail.setClientDedupRefCount(chunkDetail.getClientDedupRefCount()+1);
				logger.debug("client dedup ref count..."+chunkDetail.getClientDedupRefCount());
				fileDao.saveChunkDetailFromLocalMongo(tableNameHash,chunkDetail);
			}
			contentChunkFile.setProcessed(true);
			if(!contentChunkFile.isContentPresent() && !contentChunkFile.isChunkFound()) {
				noContentChunkFileList.add(contentChunkFile);
			}
			saveContentChunkFileInfo("", tableNameHash, contentChunkFile,false);
	}
	
	/**
	 * Creates the limiter once, at the configured number of lookups per second.
	 */
	private void setRateLimiter() {
		if(limiter == null) {
			limiter = RateLimiter.create(PCHelperConstant.getNumOfHitsToDBForContentChunkCheck());
			logger.debug("....Rate limiter value:"+limiter.getRate());
		}
	}

	/**
	 * Copies every detail from the per-table collection into the main chunk store, then drops that
	 * collection. When a save fails the drop is skipped and the error logged, and the method
	 * returns true either way.
	 */
	@Override
	public boolean moveChunkDetailFromTempColl(String tableName) {
		try {
			List<ChunkDetail> chunkDetailList = fileDao
					.getAllChunkDetailsFromLocalMongo(tableName);
			for (ChunkDetail chunkDetail : chunkDetailList) {
				externalStorageBackupFileDao
						.saveChunkDetailForClientDedup(1,
								chunkDetail);
			}
			removeContentChunkTableFromMongo(tableName, "chunkDetail");
		} catch (Exception e) {
			logger.error("error in saving to chunkdetail from temp", e);
		}
		return true;
	}
	
	/**
	 * Looks up the main store's detail for the content chunk's md5 under the user's backup-policy
	 * dedup scope and batch, exact-case name first. A pre-entry detail whose fsPath file is gone
	 * is deleted and null returned with chunkFound false; any other detail found sets chunkFound
	 * true.
	 */
	private ChunkDetail checkChunkDetail(String userName , ContentChunkFile  contentChunkFile,String batchId){
		User user = utilService.getUserInfoByName(1, userName);
		BackupPolicy backupPolicy = utilService.getBackupPolicy(1, (user.getPolicyName()));
		String dedupVal = getDedupValue(backupPolicy);
		logger.debug(backupPolicy+"......"+dedupVal+" update jdxxxxxxxxxx............"+contentChunkFile.getMd5());
		ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForClientDedup(1, contentChunkFile.getMd5(),
				dedupVal, userName, true, false,batchId);
		if (chunkDetail == null) {
				logger.debug("................chunk detail is empty for userName "
						+ userName + " so search with userName case insesitive...........");
			chunkDetail = externalStorageBackupFileDao
					.getChunkDetailForMd5ForClientDedup(1, contentChunkFile.getMd5(), dedupVal, userName, true,
							true,batchId);
		}
		logger.debug("................chunk detail " + chunkDetail + "content chunjk d etail...........");
		if(chunkDetail != null ) {
			logger.debug("................chunk detail notttttt nulllllllllll" + chunkDetail + "content chunjk d etail...........");
			boolean isFileExists = true;
			contentChunkFile.setChunkFound(true);
			if(chunkDetail.isPreEntry() && !(new File(chunkDetail.getFsPath())).exists()) {
					isFileExists = false;
				externalStorageBackupFileDao.deleteChunkDetail(1, chunkDetail);
				contentChunkFile.setChunkFound(false);
				chunkDetail = null;
			}
			if(isFileExists) {
				logger.debug(" chunk found update jdxxxxxxxxxx............"+contentChunkFile.getMd5());
				contentChunkFile.setChunkFound(true);
				logger.debug(" update jdxxxxxxxxxx............"+contentChunkFile.isChunkFound());
			}
		}
		return chunkDetail;
	}
	
	@Override
	public void removeContentChunkTableFromMongo(String tableNameHash,String type){
		logger.debug("Before dropping the collection...."+tableNameHash);
		fileDao.dropContentChunkFileCollectionInMongo(tableNameHash,"",type);
	}

	@Override
	public boolean removeContentChunkFileByName(String fileName,
			String tableName, String cloudName) {
		fileDao.removeContentChunkFileByName(fileName, tableName, cloudName);
		return true;
	}

	@Override
	public boolean removeContentChunkFileInfoInMongo(
			ContentChunkFile contentChunkFile, String tableName, String cloudName) {
		fileDao.removeContentChunkFileInfoInMongo(contentChunkFile, tableName, cloudName);
		return false;
	}

	@Override
	public void deleteTablenChunkEntriesIfExistsWithSameHash(
			String tablenameHash) {
		fileDao.delCollIfSameNameExists(tablenameHash);
	}

	@Override
	public boolean isCollExists(String tableName) {
		return fileDao.isCollExists(tableName);
	}

	@Override
	public void moveFailedFilesToBkpQueueAndDeleteInLocal(String cloudName,
			FileInfo fileInfo, boolean isBlackListUser) {
		fileDao.moveFailedFilesToBkpQueueAndDeleteInLocal(fileInfo, cloudName,isBlackListUser,true,false);
	}

	@Override
	public void moveFailedFilesToDiffQueueAndDeleteInLocal(String cloudName,
			FileInfo fileInfo, boolean isBlackListUser) {
		fileDao.moveFailedFilesToDiffQueueAndDeleteInLocal(fileInfo, cloudName,isBlackListUser);
	}
	
	/**
	 * Returns the lowercase hex MD5 of the bytes, 32 characters long, or null when hashing fails.
	 */
	public static String generateMD5ForByteArray(byte[] bytes) {
		String md5 = null;
		try {
			md5 = new String(Hex.encodeHex(DigestUtils
					.md5(new ByteArrayInputStream(bytes))));
		} catch (Exception exception) {
			logger.trace(
					"execption while genrating MD5 for stream" + exception);
			logger.error(exception.getMessage());
		}
		return md5;
	}

	@Override
	public void addFailedFiles(DriveFileInfo item, String policyName) {
		fileDao.addFailedFiles(item , policyName);

	}

	@Override
	public List<DriveFileInfo> getFailedFiles(String deviceUUID) {
		return fileDao.getFailedFiles(deviceUUID);
	}
	
	/**
	 * Copies the token fields into a new element; with a user, the account id is replaced by the
	 * user's ODB login id, or the email id when that is empty, and the user name is set. A null
	 * token set returns an empty element.
	 */
	private PciAuthorizationTokenElement getMSGTokenElement(
			MSGTokens msgTokens, User user) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		if(msgTokens == null) {
			return tokenElement;
		}
			tokenElement.setAccessToken(msgTokens.getAccessToken());
		tokenElement.setClientId(msgTokens.getClientId());
		tokenElement.setClientSecret(msgTokens.getClientSecret());
		tokenElement.setRedirectUri(msgTokens.getRedirectUri());
		tokenElement.setRefreshToken(msgTokens.getRefreshToken());
		tokenElement.setAccountId(msgTokens.getAccountId());
		tokenElement.setSharePointUrl(msgTokens.getSharePointUrl());
		tokenElement.setCloudName(msgTokens.getCloudName());
		if (user != null) {
			if(StringUtils.isEmpty(user.getOdbLoginId())) {
		tokenElement.setAccountId(user.getEmailId());
			} else {
				tokenElement.setAccountId(user.getOdbLoginId());
	}
			tokenElement.setUserName(user.getUserName());
}
		return tokenElement;
	}

	@Override
	public FileInfo getFileFromPG(String cloudName, String backupId) {
		return fileDao.getFileFromPG(cloudName, backupId);
	}

	@Override
	public void saveFileInfoBusy(String cloudName, String userName,
			FileInfo fileInfo) {
		fileDao.saveFileInfoBusy(fileInfo, cloudName);
	}

	@Override
	public void checkAzureBlobConnection(Cloud cloud) {
		cloudSupportService.checkAzureBlobConnection(cloud);
	}

	@Override
	public boolean deleteUserFolderInsidePB(ChunkDetail chunkDetail) {
		return cloudSupportService.deleteUserFolderInsidePB(chunkDetail);
	}

	@Override
	public MiniCloud getMiniCloudById(int cloudId, String miniCloudId) {
		return syncFileDao.getMiniCloudById(cloudId,
				miniCloudId);
	}

	/**
	 * True when any non-null setting is named "SharePoint Dest Enabled", ignoring case.
	 */
	private boolean isSPDestEnabled(
			List<CloudCustomisableDetails> licenseDetails) {
		boolean isSPDestEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null
					&& "SharePoint Dest Enabled".equalsIgnoreCase(license
							.getName())) {
				isSPDestEnabled = true;
				break;
			}
		}
		return isSPDestEnabled;
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserSite(int cloudId,
			String userName) {
		User user = utilService.getUserInfoByName(1, userName);
		// The user is read from store 1 and the site policy from the given cloud, by the user's
		// SharePoint policy name.
		OfficeBackupPolicy backupPolicy = utilDao.getSpBackupPolicy(cloudId, user.getSpPolicyName());
		return backupPolicy;
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserDeviceProduct(int cloudId,
			String userName, String osType) {
		return null;
	}
}
