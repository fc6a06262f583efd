/*
 * Singleton enum that runs four periodic jobs on a shared daemon thread pool. initialize must
 * succeed before run, because the jobs read the bridge and util service it stores. Each job starts
 * again a fixed delay after its previous run ends, so runs of one job never overlap, and an
 * exception is logged without stopping later runs. The Office 365 job feeds queued items through
 * the bridge and the upload job drains the upload queue. The cleanup and SIEM jobs hand their work
 * to Spring beans taken from the controller's context. shutdown sets a flag that the loops check
 * between items.
 */
package com.zallavia.cloudbackup;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PciAuthorizationTokens.CloudStorageType;
import com.zallavia.pcbd.domain.SIEMCredentials;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.CloudBackupController;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ComponentSettingService;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.JobConfigService;
import com.pg.service.SIEMService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The PG's background jobs, each on its own interval: backup of the queued Microsoft 365 items, the
 * upload engine (queued files to the storage target), the chunk garbage collection and the SIEM export.
 */
public enum StorageService {
	GETINST;

	private static final Logger logger = LogManager.getLogger(StorageService.class);
	/**
	 * Cloud id used for every lookup in these jobs.
	 */
	private static final int CLOUD_ID = 1;
	/**
	 * Status codes from notifyService that backUp treats specially. Storage full stops the run,
	 * while already backed up and not found both count as done without a failure record.
	 */
	private static final int STORAGE_FULL = 507;
	private static final int ALREADY_BACKED_UP = 409;
	private static final int ITEM_NOT_FOUND = 555;

	/**
	 * Set by initialize; the jobs use them without null checks.
	 */
	CloudBackupStorageBridge bridge;
	UtilService utilServiceObj;
	/**
	 * Volatile because shutdown() runs on a different thread from the pool threads that read it.
	 */
	volatile boolean shutdown = false;
	private ScheduledExecutorService scheduler;
	/**
	 * Read and written only by the upload job, which fixed-delay scheduling never runs twice at
	 * once. It is true for the first call only.
	 */
	private boolean firstUploadRound = true;

	/**
	 * Returns false and changes nothing when either required argument is null.
	 */
	public boolean initialize(final CloudBackupStorageBridge bridge, final UtilService utilService,
			final ComponentSettingService componentSettingService, final JobConfigService jobConfigService) {
		if (bridge == null || utilService == null) {
			logger.error("Storage service needs the bridge and the util service!");
			return false;
		}
		this.bridge = bridge;
		this.utilServiceObj = utilService;
		return true;
	}

	public void run() {
		ThreadFactoryBuilder factoryBuilder = new ThreadFactoryBuilder().setNameFormat("storage-service-%d").setDaemon(true);
		// Four threads, one per job, so a long job does not hold up the others. Daemon threads do
		// not keep the JVM alive.
		scheduler = Executors.newScheduledThreadPool(4, factoryBuilder.build());
		schedule("Office 365 backup", PCHelperConstant.getStorageServiceIntervalSeconds(), this::backUpQueuedItems);
		schedule("Upload engine", PCHelperConstant.getUploadEngineIntervalSeconds(), this::uploadQueuedFiles);
		schedule("Chunk cleanup", PCHelperConstant.getChunkCleanupIntervalSeconds(), this::deleteUnreferencedChunks);
		schedule("SIEM export", PCHelperConstant.getSIEMExportIntervalSeconds(), this::exportAuditHistoryToSIEM);
		logger.info("Storage service jobs started");
	}

	public void shutdown() {
		// The flag is set first so that running loops stop at their next item. scheduler.shutdown
		// lets a running job finish but starts no further runs.
		shutdown = true;
		if (scheduler != null) {
			scheduler.shutdown();
		}
	}

	private void schedule(String jobName, long intervalSeconds, Runnable job) {
		// A zero or negative interval turns that job off.
		if (intervalSeconds <= 0) {
			logger.info(jobName + " is off (interval " + intervalSeconds + ")");
			return;
		}
		// The first run waits one interval. The catch matters because an exception escaping a
		// periodic task would cancel all of its later runs.
		scheduler.scheduleWithFixedDelay(() -> {
			if (shutdown) {
				return;
			}
			try {
				job.run();
			} catch (Exception e) {
				logger.error(jobName + " failed: " + e.getMessage(), e);
			}
		}, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
		logger.info(jobName + " runs every " + intervalSeconds + " seconds");
	}

	// batch by batch for each Office 365 policy, a batch going when none of its items is left; then the items of no listed batch
	private void backUpQueuedItems() {
		for (OfficeBackupPolicy policy : utilServiceObj.getPolicyForBluKrypt(CLOUD_ID)) {
			for (ODBBackupBatch batch : bridge.getODBBatchList(CLOUD_ID, policy.getPolicyName())) {
				String batchId = batch.getId().toHexString();
				// A stop, from shutdown or full storage, ends the whole job and leaves later
				// batches and unbatched items for the next run.
				if (!backUp(bridge.getDriveFileInfoFromListForBatchId(CLOUD_ID, batchId))) {
					return;
				}
				// The batch is deleted only when its count reaches zero after this pass; a batch
				// with items still counted stays for a later run.
				if (bridge.getTotalFilesCountByBatchId(CLOUD_ID, batchId) == 0) {
					bridge.deleteBatchFromOdServer(batch.getId(), policy.getPolicyName());
					logger.info("Office 365 batch " + batchId + " of policy " + policy.getPolicyName() + " is done");
				}
			}
		}
		// The result is ignored because this is the last step either way.
		backUp(bridge.getDriveFileInfoList(CLOUD_ID));
	}

	// false when the run has to stop: shutdown, or no room left on this PG
	private boolean backUp(List<DriveFileInfo> items) {
		for (DriveFileInfo item : items) {
			// Shutdown is checked before each item, so at most the current item finishes.
			if (shutdown || !backUp(item)) {
				return false;
			}
		}
		return true;
	}

	private boolean backUp(DriveFileInfo item) {
		// Mail, contact and task items use the Exchange policy and are removed through the Outlook
		// path.
		boolean outlookItem = isType(item, DriveFileInfo.TYPE.MAIL) || isType(item, DriveFileInfo.TYPE.CONTACT)
				|| isType(item, DriveFileInfo.TYPE.TASK);
		User user = null;
		UploadStatus status;
		try {
			// join blocks this pool thread until the bridge is done. Any exception, including one
			// from the user lookup, becomes status 500; the item is then recorded as failed,
			// possibly with a null user.
			user = utilServiceObj.getUserInfoByName(CLOUD_ID, item.getUserName());
			// notifyService fetches the item from Microsoft Graph itself (by itemID) and reads no stream
			status = bridge.notifyService(headers(item), null, user).join();
		} catch (Exception e) {
			logger.error("Backup of Office 365 item " + item.getItemId() + " failed: " + e.getMessage(), e);
			status = new UploadStatus(item.getItemId(), false, 500, 0);
		}
		// Not removed, so the item stays queued for a later run.
		if (status.getStatusCode() == STORAGE_FULL) {
			logger.error("No room left on this PG, Office 365 item " + item.getItemId() + " stays queued");
			return false;
		}
		// Only real failures are recorded, since 409 and 555 count as done. Every item except a
		// storage-full one leaves the queue, whether it succeeded or failed.
		if (!status.isSuccess() && status.getStatusCode() != ALREADY_BACKED_UP
				&& status.getStatusCode() != ITEM_NOT_FOUND) {
			logger.error("Office 365 item " + item.getItemId() + " of " + item.getUserName() + " failed with "
					+ status.getStatusCode());
			bridge.addFailedFiles(item, policyName(item, user, outlookItem));
		}
		bridge.removeDriveItem(item.getId(), outlookItem);
		return true;
	}

	private static Map<String, Object> headers(DriveFileInfo item) {
		// Fields handed to notifyService. messageID and itemID carry the same id, and
		// isInPlaceArchive is always false here.
		Map<String, Object> headers = new HashMap<>();
		headers.put("messageID", item.getItemId());
		headers.put("itemID", item.getItemId());
		headers.put("driveFileInfoId", item.getId());
		headers.put("backupBatchId", item.getBatchId());
		headers.put("userName", item.getUserName());
		headers.put("deviceUUID", item.getDeviceUUID());
		headers.put("file-name", item.getFileName());
		headers.put("file-path", item.getFilePath());
		headers.put("parentItemID", item.getParentItemId());
		headers.put("driveId", item.getDriveId());
		headers.put("siteId", item.getSiteId());
		headers.put("listId", item.getListId());
		headers.put("graphUserId", item.getGraphUserId());
		headers.put("isFullBackup", item.isFullBackup());
		headers.put("isSharePoint", isType(item, DriveFileInfo.TYPE.SHAREPOINT));
		headers.put("isMail", isType(item, DriveFileInfo.TYPE.MAIL));
		headers.put("isContact", isType(item, DriveFileInfo.TYPE.CONTACT));
		headers.put("isTasks", isType(item, DriveFileInfo.TYPE.TASK));
		headers.put("isInPlaceArchive", false);
		return headers;
	}

	private static boolean isType(DriveFileInfo item, DriveFileInfo.TYPE type) {
		// Case-insensitive match of the stored type string against the enum name; a null type
		// matches nothing.
		return type.name().equalsIgnoreCase(item.getType());
	}

	private static String policyName(DriveFileInfo item, User user, boolean outlookItem) {
		// Without a user, for example after a failed lookup, the failure is recorded with no
		// policy name. SharePoint items use the SharePoint policy and all other non-Outlook items
		// the OneDrive policy.
		if (user == null) {
			return null;
		}
		if (outlookItem) {
			return user.getExchangePolicyName();
		}
		return isType(item, DriveFileInfo.TYPE.SHAREPOINT) ? user.getSpPolicyName() : user.getOneDrivePolicyName();
	}

	// files that failed last round go back to the queue first, so each gets one try a round
	private void uploadQueuedFiles() {
		// Looked up from the controller's Spring context on every run, since the enum itself is
		// not a Spring bean.
		UploadService uploadService = CloudBackupController.getContext().getBean(UploadService.class);
		Cloud cloud = utilServiceObj.getCloud(CLOUD_ID);
		String cloudName = cloud.getCloudName();
		for (FileInfo failedFile : uploadService.getFaileFilesForReUpload(cloudName)) {
			uploadService.moveFailedFilesToBkpQueue(cloudName, failedFile, false);
		}
		List<FileInfo> files = uploadService.getFilesForUpload(cloudName, firstUploadRound);
		// After this the flag stays false, so only the first call after start passes true.
		firstUploadRound = false;
		for (FileInfo fileInfo : files) {
			if (shutdown) {
				return;
			}
			// The file is marked busy before the upload. On success its uploaded data is deleted.
			// A failed sync file goes back to the queue, while a failed backup file moves to the
			// failed queue and returns at the top of the next run. An exception sends either kind
			// back to the queue.
			uploadService.saveFileInfoBusy(cloudName, fileInfo.getUserName(), fileInfo);
			try {
				// no throttle: the upload path hands the limiter on but takes no permits from it
				FileStatusElement status = uploadService.uploadAllFilesToCloud(cloudName, fileInfo, cloud, null);
				if (status.isUploadStatus()) {
					uploadService.deleteUploadedFiles(fileInfo, cloudName);
				} else if (fileInfo.isSync()) {
					uploadService.restoreQueue(fileInfo, cloud);
				} else {
					uploadService.moveFailedFilesToDiffQueueAndDeleteInLocal(cloudName, fileInfo, false);
				}
			} catch (Exception e) {
				logger.error("Upload of " + fileInfo.getId() + " failed: " + e.getMessage(), e);
				uploadService.restoreQueue(fileInfo, cloud);
			}
		}
	}

	private void deleteUnreferencedChunks() {
		DeleteExternalStorageDataService deleteService = CloudBackupController.getContext()
				.getBean(DeleteExternalStorageDataService.class);
		// Deleting the stored data is left entirely to the service.
		deleteService.deleteExternalStorageData(utilServiceObj.getCloud(CLOUD_ID));
	}

	// the audit history since the last export, as a CEF file uploaded to the SIEM target
	private void exportAuditHistoryToSIEM() {
		SIEMService siemService = CloudBackupController.getContext().getBean(SIEMService.class);
		SIEMCredentials credentials = siemService.getSIEMCredentials();
		if (credentials == null) {
			logger.debug("No SIEM target configured, audit history is not exported");
			return;
		}
		// The timestamp is taken before the conversion and stored only after a successful upload,
		// so after a failure the next export covers the same period again.
		long jobTimestamp = System.currentTimeMillis();
		Cloud cloud = utilServiceObj.getCloud(CLOUD_ID);
		String cefFile = siemService.convertAuditHistoryToCEF(cloud.getCloudName(), jobTimestamp);
		// A null file name ends the run without moving the timestamp.
		if (cefFile == null) {
			return;
		}
		// An empty file is deleted and the timestamp is not moved.
		if (new File(cefFile).length() == 0) {
			new File(cefFile).delete();
			return;
		}
		// provider "OneDrive" (the code's name for the OneDrive token type): the OneDrive of the account in identity
		boolean uploaded = CloudStorageType.ONEDRIVE.getName().equalsIgnoreCase(credentials.getProvider())
				? siemService.uploadFileToODB(cloud, cefFile, credentials.getIdentity())
				: siemService.uploadFileToCloud(credentials, cefFile);
		if (uploaded) {
			siemService.updateLastUploadedTimestamp(jobTimestamp);
		} else {
			logger.error("SIEM upload of " + cefFile + " failed, its audit history goes with the next export");
		}
	}
}
