/*
 * Restores backed-up data from pending restore events into Exchange mailboxes through EWS, into
 * SharePoint sites, or into drives reached through Microsoft Graph, depending on the source device
 * type. initialize must run first, because every other method uses the services it stores. run
 * then keeps one worker job in flight: each job takes one event from the shared static batchList,
 * using batchUnderProcess to skip events already being worked on, and hands it to restoreBatch.
 * restoreBatch turns the event into stored per-item records, restores each file, and writes the
 * batch status, progress, history and a notification mail. While it runs, a separate thread writes
 * .url shortcut files into the destination drive, and each shortcut is deleted once the real file
 * lands there.
 */
package com.zallavia.cloudbackup;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.BaseController;
import com.pg.controller.C2CGraphClient;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;

/**
 * Enum with one constant, so GETINST is the single instance, and every field below is shared by
 * the polling timer, the worker jobs and the link-creation threads.
 */
public enum OfficeRestoreService {
	GETINST;

	/**
	 * Pattern used both for the default endpoint restore folder name and for the batch start time
	 * in notification mail.
	 */
	public static final String DD_MMM_YYYY_HH_MM_SS = "dd-MMM-yyyy HH:mm:ss";
	private static final String BACKUP = "BACKUP";
	private static final String COMPLETED = "COMPLETED";
	/**
	 * RESOURCE and AUTHORITY feed the client-credential token request in getEWSAccesToken; the
	 * token is then used against EWS_URL.
	 */
	private static final String RESOURCE = "https://outlook.office365.com";
	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	/**
	 * Prefix placed before the version number when several versions of one file are restored,
	 * giving names such as report(Version-2).txt.
	 */
	private static final String VERSION = "(Version-";

	/**
	 * A batch whose stored error code equals one of these strings is treated by restoreBatch as
	 * stopped or paused, and the string is parsed into the int errorCode it records.
	 */
	private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
	private static final String PAUSED_BACKUP_ERROR_CODE = "1992";
	private static final String STARTED = "STARTED";

	final static Logger logger = LogManager.getLogger(OfficeRestoreService.class);
	/**
	 * uploadService is used only to list restore events per policy name; the other three services
	 * do the lookups, downloads and destination writes.
	 */
	CloudBackupStorageBridge uploadService;
	UtilService utilServiceObj;
	SyncDownloadService syncDownloadService;
	DownloadService downloadService;
	/**
	 * Volatile so that a write made by shutdown() on one thread is seen by other threads.
	 */
	volatile boolean shutdown = false;
	static final String BASE_FOLDER = "Files/";
	/**
	 * Item backup ids are removed from fileUnderProcess when restoring that item throws.
	 */
	private Set<String> fileUnderProcess = new HashSet<>();
	/**
	 * Timer and task that resubmit worker jobs; checkThreadStatusAndStartUpload creates them once
	 * and reuses them on later calls.
	 */
	private TimerTask backupTimerTask = null;
	private Timer backupTimer = null;
	/**
	 * Ids of restore events that have been handed to a worker and not yet finished;
	 * getRestoreEventsFromOneDriveServer skips any event whose id is in here.
	 */
	private Set<String> batchUnderProcess = new HashSet<>();
	/**
	 * Static queue of pending restore events shared by all jobs, refilled by getBatchFromList
	 * whenever it runs empty.
	 */
	private static List<RestoreEvents> batchList = null;

	/**
	 * Only stores the four collaborators and returns true; it starts no threads, so run must be
	 * called separately afterwards.
	 */
	public boolean initialize(final CloudBackupStorageBridge uploadService, final UtilService utilService,
			final SyncDownloadService syncDownloadServiceObj, DownloadService downloadServiceObj) {
		try {
			logger.debug("OffilceRestore service!");
			this.uploadService = uploadService;
			this.utilServiceObj = utilService;
			this.syncDownloadService = syncDownloadServiceObj;
			this.downloadService = downloadServiceObj;
			logger.info("response handler started");
			return true;
		} catch (final Exception e) {
			logger.error("Failed to start the consumer! " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Reads the settings of cloud 1, sizes the worker pool, fills batchList and starts the
	 * resubmitting timer before the first job is submitted. The timer task blocks on pool.take(),
	 * so each finished job is replaced by a new one, and the restore cycle keeps going on the
	 * timer thread after run returns. The two enabled flags are only logged.
	 */
	public void run() {
		Cloud cloud = utilServiceObj.getCloud(1);
		boolean isExchangeBackupEnabled = isExchangeBackupEnabled(cloud);
		boolean isOneDriveForBusinessBackupEnabled = isOneDriveForBusinessBackupEnabled(cloud);
		logger.debug("Office service...." + isOneDriveForBusinessBackupEnabled);
		logger.debug("Restore service has started running! - " + Thread.currentThread().getName());
		logger.debug(isExchangeBackupEnabled + "...inside while loop check...." + "odb .." + isOneDriveForBusinessBackupEnabled);
		ExecutorService executor = null;
		long threadSize = 0;
		try {
			threadSize = utilServiceObj.getThreadSize(cloud.getCloudId(), cloud.getCloudName());
			if (threadSize == 0) {
				threadSize = PCHelperConstant.getThreadLimit();
			}
			// restores always run on a single worker thread
			threadSize = 1;
			logger.debug(" threads val........" + threadSize);
			int threadSizeVal = (int) threadSize;
			// threadSizeVal is 1 at this point, so the pool and the loop below start exactly one
			// job.
			executor = Executors.newFixedThreadPool(threadSizeVal);
			// getBatchFromList appends to the static list and returns that same object, so this
			// assignment keeps batchList pointing at the shared queue.
			batchList = getBatchFromList(cloud.getCloudId());
			CompletionService<String> pool = new ExecutorCompletionService<>(executor);
			// Started before the first submission so the first completed job is already being
			// waited for.
			checkThreadStatusAndStartUpload(cloud, executor, pool);
			for (int i = 0; i < threadSizeVal; i++) {
				logger.debug("Creating thread for first time>>>>>>>>> i value::" + i);
				callRestoreFiles(cloud, executor, pool);
			}
			logger.debug(" exit upload part..........");
		} catch (final Exception e) {
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		}
		logger.debug("Done!");
	}

	/**
	 * Returns true as soon as one customisable detail is named "Exchange Backup Enabled", ignoring
	 * case; only the name is checked, never a value. The removeAll call strips null entries from
	 * the cloud's own list in place.
	 */
	private boolean isExchangeBackupEnabled(Cloud cl) {
		boolean isExpiredFileDeleteEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
						&& "Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
					isExpiredFileDeleteEnabled = true;
					break;
				}
			}
		}

		return isExpiredFileDeleteEnabled;
	}

	/**
	 * Same check as isExchangeBackupEnabled, for the name "OneDrive Backup Enabled", and it also
	 * removes nulls from the cloud's list in place.
	 */
	private boolean isOneDriveForBusinessBackupEnabled(Cloud cl) {
		boolean isExpiredFileDeleteEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
						&& "OneDrive Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
					isExpiredFileDeleteEnabled = true;
					break;
				}
			}
		}

		return isExpiredFileDeleteEnabled;
	}

	/**
	 * Submitting through the CompletionService with a "" result puts a completed Future on its
	 * queue when restoreFiles returns, which is what the timer task in
	 * checkThreadStatusAndStartUpload waits for to submit the next job.
	 */
	private void callRestoreFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		BaseController.printLogs("Files to restore ............... :", PCHelperConstant.isBrevityLogging());
		final Runnable uploadJob = () -> {
			restoreFiles(cloud, executor, pool);
		};
		pool.submit(uploadJob, "");
	}

	/**
	 * One worker cycle: take at most one event, restore it, release its id and then pause.
	 * Exceptions from the restore are logged, not rethrown, so the job always completes and the
	 * timer can resubmit.
	 */
	private void restoreFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		logger.debug("....inside while loop restore..........");
		RestoreEvents restoreEvents = null;
		try {
			// Returns null when no event is pending; in that case the fetch has already slept for
			// 10 seconds before returning.
			restoreEvents = getRestoreEventsFromOneDriveServer();
			if (restoreEvents != null) {
				restoreBatch(restoreEvents, cloud);
				logger.error(restoreEvents.getActionOnDeviceUUID() + " %%%%%%% restore completed for file ....");
			} else {
				BaseController.printLogs("... no events for restore...", PCHelperConstant.isBrevityLogging());
			}
			if (!CollectionUtils.isEmpty(batchList)) {
				logger.debug("Thread ready for next File .... " + batchList.size());
			}
		} catch (Exception e) {
			logger.error("exception inside storageservice .... ", e);
			logger.trace("exception inside storageservice ...." + e);
		}
		// Runs after the try even when the restore failed, so a failed event does not block the
		// same id from being picked up by a later fetch.
		if (restoreEvents != null && restoreEvents.getId() != null) {
			batchUnderProcess.remove(restoreEvents.getId().toString());
		}
		BaseController.printLogs("no files to upload so wait and then retry>>>>", PCHelperConstant.isBrevityLogging());
		logger.error("no files to upload so wait and then retry>>>>");
		try {
			// A fixed 3-second pause between cycles; an interrupt only ends the pause early and is
			// ignored.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Restores one event from start to finish. It copies the event into a BackupBatch with the
	 * same id, detects a resumed batch, works out the device kind and what was selected, expands
	 * the selection into stored OfficeRestoreFileInfo records on a first run, and then walks those
	 * records. The walk restores each file to the Exchange, SharePoint or drive destination and
	 * updates progress as it goes. It ends by marking the batch COMPLETED or ABORTED, saving
	 * history and removing the event and progress records.
	 */
	public void restoreBatch(RestoreEvents restoreEvents, Cloud cloudval) {
		int cloudId = cloudval.getCloudId();
		logger.debug("... inside-restore ....." + restoreEvents.getId());
		String deviceUUID = restoreEvents.getActionOnDeviceUUID();
		BackupBatch backupBatch = new BackupBatch();
		// The batch reuses the event's id, so the batch, its history, the progress record and the
		// file records are all keyed by the same id.
		BeanUtils.copyProperties(restoreEvents, backupBatch);
		backupBatch.setId(restoreEvents.getId());
		String policyName = backupBatch.getOdbPolicyName();
		backupBatch.setUserName(restoreEvents.getActionBy());
		// A batch already stored under this id means an earlier run started this restore, which
		// turns the code below into a resume.
		BackupBatch pbBkpBatch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
		String destinationUserIdForOneDriveRestore = restoreEvents.getDestinationUserIdForOneDriveRestore();

		int uploadedFiles = 0;
		boolean c2cRestore = false;
		// Events from the endpoint-to-drive policy select the C2C drive lookup further down
		// instead of the per-user one.
		if (restoreEvents.getOfficePolicyName().equalsIgnoreCase("pb-endpoint-to-onedrive-restore")) {
			c2cRestore = true;
		}
		if (pbBkpBatch != null) {
			// The stored uploaded count is "done/total", so "12/40" gives 12; a value that does
			// not parse leaves uploadedFiles at 0.
			String[] parts = pbBkpBatch.getUploadedFiles().split("/");
			try {
				uploadedFiles = Integer.parseInt(parts[0]);
			} catch (Exception e) {
				logger.trace("Exception  :" + e);
				logger.error("Exception  :" + e.getMessage());
			}
			logger.debug(pbBkpBatch.getUploadedFiles() + "....prev files ... " + uploadedFiles);
		}
		logger.debug("....prev files ... " + uploadedFiles);
		Device device = utilServiceObj.getDeviceForUUID(cloudId, deviceUUID);
		boolean isOutlookDevice = false;
		boolean isSPDevice = false;
		ExchangeService service = null;
		Map<String, String> existingFolders = new HashMap<>();
		if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
			isSPDevice = true;
		}
		// Backup-type devices with no destination get a default folder, EndPointRestore/<device
		// name>/<date>, where getDateInFormat turns the time into dd-MMM-yyyy HH.mm.ss so no colon
		// appears in the path.
		if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.BACKUP.name())
				&& StringUtils.isEmpty(restoreEvents.getDestinationPath())) {
			restoreEvents
					.setDestinationPath("EndPointRestore/" + device.getDeviceName() + "/" + getDateInFormat(System.currentTimeMillis()));
		}
		// Mailbox restores need a token, an impersonating EWS service and a map of existing folder
		// ids to slash paths before any item can be placed.
		if (device.getDeviceType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
			isOutlookDevice = true;
			logger.debug("....before getting ews app....");
			EWSAppSetting appSetting = utilServiceObj.getEwsAppSettingDetail(cloudId);
			logger.debug("....before getting ews app....");
			String token = getEWSAccesToken(appSetting);
			logger.debug("....after1..." + device.getUserName());
			User userObj = utilServiceObj.getUserInfoByName(1, device.getUserName());
			logger.debug("....after2 latest..." + userObj);
			String userMail = userObj.getEmailId();
			// The user's email overrides the configured account id only when it is non-empty; the
			// service below then impersonates that account.
			if (!StringUtils.isEmpty(userMail)) {
				appSetting.setAccountId(userMail);
			}
			logger.debug("....after4..." + appSetting.getAccountId());
			service = getAuthenticatedService(token, appSetting.getAccountId());
			logger.debug("....after5..." + appSetting.getAccountId());
			existingFolders = getExistingFolders(service, userMail);
			logger.debug("....after6...");
		}
		String cloudName = cloudval.getCloudName();
		String userName = restoreEvents.getUserName();
		BackUpImage backupImage = null;
		logger.debug("....after5...");
		// Only non-device events point at one backup image; if it has disappeared, the method
		// returns before any batch, progress or history is written.
		if (!restoreEvents.isDevice()) {
			backupImage = downloadService.getBackupImageForId(cloudval.getCloudId(), device, restoreEvents.getFileInfo().getId());
			logger.debug("....after6...");
			if (backupImage == null) {
				logger.error("...... no file to restore....");
				return;
			}
		}
		logger.debug("....after7...");
		boolean isFolder = false;
		boolean isDevice = false;
		String restoreFolder = "";
		// A folder image named "Files" with no device path is the drive root, so it is handled
		// like a whole-device restore; any other folder is a folder restore and a non-folder image
		// is a single file.
		if (restoreEvents.isDevice()) {
			isDevice = true;
		} else if (backupImage.isFolder()) {
			if (!StringUtils.isEmpty(backupImage.getFileName()) && StringUtils.isEmpty(backupImage.getDevicePath())
					&& backupImage.getFileName().equalsIgnoreCase("Files")) {
				isDevice = true;
			} else {
				isFolder = true;
			}
		}
		logger.debug("......device or folder or file..." + isDevice + "...." + isFolder);
		if (isDevice) {
			restoreFolder = "All Folders";
		} else if (isFolder) {
			restoreFolder = backupImage.getDevicePath() + "/" + backupImage.getFileName();
		} else {
			restoreFolder = backupImage.getDevicePath() + "/" + backupImage.getFileName();
		}
		// A null device path concatenates as "null/", so for a null path and the name "Docs" the
		// label "null/Docs" becomes "Docs"; replaceAll removes every "null/" in the label, not
		// only the leading one.
		if (restoreFolder.startsWith("null" + "/")) {
			restoreFolder = restoreFolder.replaceAll("null" + "/", "");
		}
		Set<String> folderSet = new HashSet<>();
		// The restore item records are built only on the first run; on a resume they are already
		// stored, and only the items not yet processed remain because each one is deleted after it
		// is handled.
		if (pbBkpBatch == null) {
			RestoreBackUpImage restoreBackUpImage = new RestoreBackUpImage();
			if (backupImage != null) {
				BeanUtils.copyProperties(backupImage, restoreBackUpImage);
			}
			updateAllFilesforRestore(restoreEvents, cloudval, cloudId, device, cloudName, userName, restoreBackUpImage, isFolder, isDevice, folderSet, false);
			// Outlook restores that include deleted mail run the expansion a second time with the
			// deleted-items flag set, adding those items to the same records and folderSet.
			if (isOutlookDevice && restoreEvents.isRestoreDeletedFiles()) {
				updateAllFilesforRestore(restoreEvents, cloudval, cloudId, device, cloudName, userName, restoreBackUpImage, isFolder,
						isDevice, folderSet, restoreEvents.isRestoreDeletedFiles());
			}
		}
		List<OfficeRestoreFileInfo> fileInfoList = getOfficeRestoreFileInfoFromListForBatchId(1,
				restoreEvents.getId().toString());

		if (CollectionUtils.isEmpty(fileInfoList)) {
			fileInfoList = new ArrayList<>();
			logger.debug(".... no files to process for batch ... ");
		}
		long totalSizeToUpload = 0;
		long totalNumberOfFiles = 0;
		logger.debug(totalNumberOfFiles + "....total size to restore fdf.&*&*... " + totalSizeToUpload);
		backupBatch.setTotalSizeToUpload(totalSizeToUpload);
		// A resume keeps the totals and start time from the stored batch, so the progress shown
		// keeps its original denominator.
		if (pbBkpBatch != null) {
			backupBatch.setTotalSizeToUpload(pbBkpBatch.getTotalSizeToUpload());
			backupBatch.setTotalNoOfFiles(pbBkpBatch.getTotalNoOfFiles());
			backupBatch.setBatchStartTimestamp(pbBkpBatch.getBatchStartTimestamp());
			backupBatch.setUploadedSize(pbBkpBatch.getUploadedSize());
		} else {
			String path = restoreFolder;
			if (restoreFolder.equalsIgnoreCase("All Folders")) {
				path = "";
			}
			// Device and folder restores ask for the recursive size and count of restorable items
			// under the path (an empty path for "All Folders"), filtered by the cut-off time and
			// deleted-item flag; a single file counts as 1 with its own size.
			if (isDevice || backupImage.isFolder()) {
				String restoreDataBefore = String.valueOf(restoreEvents.getRestoreDataBefore());
				long[] longObj = utilServiceObj.getLatestRestorableSizeRecursive(cloudId, cloudName, device, path, restoreDataBefore,
						restoreEvents.isRestoreDeletedFiles());
				totalSizeToUpload = totalSizeToUpload + longObj[0];
				totalNumberOfFiles = totalNumberOfFiles + longObj[1];
			} else {
				totalSizeToUpload = backupImage.getSize();
				totalNumberOfFiles = 1;
			}
			// Outlook totals are divided by 1024 here, so a reported 2048000 is stored as 2000.
			if (device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
				totalSizeToUpload = totalSizeToUpload / 1024;
			}
			backupBatch.setTotalNoOfFiles("" + totalNumberOfFiles);
		}
		backupBatch.setDeviceUUID(device.getDeviceUUID());
		// Saves the batch with status STARTED and an uploaded field of "uploadedFiles/noOfFiles"
		// before any item is restored.
		startBackupBatch(backupBatch, cloudval, uploadedFiles);
		logger.debug(".... ss before save history...." + backupBatch.getUserName());
		String restorePath = "";
		boolean restoredInDiffPath = false;
		// In-place restores record the label "In place Restore" instead of a destination path, and
		// set the different-path flag to true.
		if (restoreEvents.isInPlaceRestore()) {
			restorePath = "In place Restore";
			restoredInDiffPath = true;
		} else {
			restorePath = restoreEvents.getDestinationPath();
		}
		String destinationDeviceUUID = restoreEvents.getDestinationDeviceUUID();
		logger.debug("..... device before restore..... " + destinationDeviceUUID);
		Device destDevice = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
		logger.debug("..... device after..... " + destDevice);
		logger.debug(".....#restoreFolder# 1..." + restoreFolder);
		backupBatch.setId(restoreEvents.getId());
		NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
		notifierEmailBodyElement.setDeviceName(device.getDeviceName());
		notifierEmailBodyElement.setRestoreFolder(restoreFolder);
		User user = utilServiceObj.getUserInfoByName(cloudId, userName);
		// The first history save also sends the "restore-initiated" mail, but only when no history
		// exists yet for this batch id.
		saveRestoreHistory(cloudId, restoreFolder, backupBatch, "" + totalSizeToUpload, restorePath, restoredInDiffPath, device, destDevice,
				cloudName, notifierEmailBodyElement, user, destinationUserIdForOneDriveRestore);
		logger.debug(".....#restoreFolder# 2..." + restoreEvents.getId() + "...batch..." + backupBatch);
		int totalNoOfFilesToRestore = Integer.parseInt(backupBatch.getTotalNoOfFiles());
		// The progress record is seeded with the count already restored before a resume, and the
		// restored counter below continues from the value read back.
		saveRestoreProgress(cloudId, device, fileInfoList, restoreEvents.getActionBy(), restoreEvents.getId().toString(),
				totalNoOfFilesToRestore, uploadedFiles);
		logger.debug(restoreEvents.getActionOnDeviceUUID() + "....deviceuuid..." + restoreEvents.getDestinationDeviceUUID());
		RestoreProgressEvents restoreProgressEvents = utilServiceObj.getRestoreProgresByDeviceUUID(cloudId, device.getDeviceUUID(),
				restoreEvents.getActionBy());
		logger.debug(restoreProgressEvents.getRestoredFiles() + "....after save history ...." + fileInfoList.size());
		int errorCode = 0;
		// Two independent iterators over the same list: iterator drives the real restore and
		// iterator1 drives the link-creation thread, so each walks every record at its own pace.
		Iterator<OfficeRestoreFileInfo> iterator = fileInfoList.iterator();
		Iterator<OfficeRestoreFileInfo> iterator1 = fileInfoList.iterator();
		int restoredFiles = (int) restoreProgressEvents.getRestoredFiles();
		long restoredSize = 0;
		String currentRestorePath = "";
		long currentFolderRestoredFiles = 0;
		boolean isBatchStopped = false;
		boolean isFoldersCreated = false;
		// Ten named threads used by the cloud-to-drive upload calls; the batch waits for this pool
		// to drain before it is marked completed.
		ThreadFactoryBuilder factoryBuilder = new ThreadFactoryBuilder().setNameFormat("c2cupload-$$%d$$");
		ExecutorService multiPartUploadService = Executors.newFixedThreadPool(10, factoryBuilder.build());
		CompletionService<String> pool = new ExecutorCompletionService<>(multiPartUploadService);
		// This local timer is passed to checkC2CUploadStatus, which schedules its polling task on
		// it, and it is cancelled after the loop.
		TimerTask backupTimerTask = null;
		Timer backupTimer = new Timer();
		// creates link files in the destination OneDrive in parallel with the actual restore
		Runnable runnable = () -> {
			// Reports link progress separately from the main restore: STARTED at the beginning,
			// then STARTED with counts as it goes, and COMPLETED at the end, or FAILED if the
			// destination drive lookup returns "404".
			utilServiceObj.updateRapidRestoreProgress(cloudId, destinationDeviceUUID, restoreEvents.getActionBy(), "", 0, STARTED);
			BackUpImage backupImage1 = null;
			String currentRestorePathForLink = "";
			String user1 = restoreEvents.getUserName();
			String driveUserName1 = "";
			String driveId1 = "";
			long totalNoOfRapidRestoredFiles = 0;
			String userName1 = restoreEvents.getUserName();
			if (!restoreEvents.isDevice()) {
				backupImage1 = downloadService.getBackupImageForId(cloudval.getCloudId(), device, restoreEvents.getFileInfo().getId());
				if (backupImage1 == null) {
					logger.debug("...... no file to restore....");
					return;
				}
			}
			// The destination user is the destination device's owner when it differs from the
			// source, and an explicit destination drive user always wins.
			if (!restoreEvents.getActionOnDeviceUUID().equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
				Device device21 = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
				if (device21 != null) {
					driveUserName1 = device21.getUserName();
				}
			}
			if (StringUtils.isNotEmpty(destinationUserIdForOneDriveRestore)) {
				driveUserName1 = destinationUserIdForOneDriveRestore;
			}
			User destUser1 = utilServiceObj.getUserInfoByName(cloudId, driveUserName1);
			driveId1 = OneDriveUtil.getDriveForC2CUser(cloudId, destUser1.getEmailId());
			if (driveId1.equalsIgnoreCase("404")) {
				utilServiceObj.updateRapidRestoreProgress(cloudId, destinationDeviceUUID, restoreEvents.getActionBy(), "", 0, "FAILED");
				return;
			}
			while (iterator1.hasNext()) {
				OfficeRestoreFileInfo item1 = iterator1.next();
				// Each item first checks that the restore event still exists; if the event has
				// been deleted, the link loop stops with a break.
				RestoreEvents restoreEventsObj1 = utilServiceObj.getRestoreEventByUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
				if (restoreEventsObj1 != null) {
					logger.debug(backupBatch.getId().toString() + "...inside while loop after msg ... " + item1);
					try {
						List<BackUpImage> backupImagesFolderFile1 = new ArrayList<>();
						// A single-file restore links just a copy of the selected image; other
						// restores list the contents under the item's path for the destination
						// device, applying the same cut-off and deleted-item flag as the main
						// loop.
						if (!restoreEvents.isDevice() && !backupImage1.isFolder()) {
							BackUpImage restoreBackUpImage1 = new BackUpImage();
							BeanUtils.copyProperties(backupImage1, restoreBackUpImage1);
							backupImagesFolderFile1.add(restoreBackUpImage1);
						} else {
							if (StringUtils.isNotEmpty(item1.getFilePath())) {
								logger.debug("....files2  ..." + item1.getFilePath());
								backupImagesFolderFile1 = utilServiceObj.getRestBackupFilesForGivenPathfromBackupImage(cloudId, cloudName,
										item1.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + item1.getFileName(), destDevice,
										false, String.valueOf(restoreEvents.getRestoreDataBefore()), restoreEvents.isRestoreDeletedFiles());
								logger.debug("....files2 completed ..." + item1.getFilePath());
							} else {
								logger.debug("...." + device.getDeviceUUID() + "....files3  ..." + item1.getFilePath() + "...."
										+ item1.getFileName());
								backupImagesFolderFile1 = utilServiceObj.getRestBackupFilesForGivenPathfromBackupImage(cloudId, cloudName,
										item1.getFileName(), destDevice, false, String.valueOf(restoreEvents.getRestoreDataBefore()),
										restoreEvents.isRestoreDeletedFiles());
								logger.debug("....files3 completed  ..." + item1.getFilePath() + "...." + item1.getFileName());
							}
						}
						logger.debug("backupImagesFolderFile list pvn:" + backupImagesFolderFile1.size());
						Iterator<BackUpImage> fileListIterator1 = backupImagesFolderFile1.iterator();
						while (fileListIterator1.hasNext()) {
							try {
								BackUpImage bkpImage1 = fileListIterator1.next();
								if (!bkpImage1.isFolder() && !"DELETED".equalsIgnoreCase(bkpImage1.getStatus())) {
									// Stored sizes are scaled by 1024 before use, so 3 becomes
									// 3072.
									bkpImage1.setSize(bkpImage1.getSize() * 1024);
									BackupFile backupFile1 = utilServiceObj.getBackupFileForId(cloudval.getCloudId(), userName1, device,
											bkpImage1.getId().toString());
									logger.debug(backupFile1.getFileName() + "...trying to download ... " + backupFile1.getFilePath());
									String path1 = backupFile1.getFilePath();
									// Maps the stored path onto the destination: the leading slash
									// is stripped, separators are made Unix style, "//" is
									// collapsed and spaces become %20. A device restore prefixes
									// the custom path, a single file is written straight into it,
									// and a folder keeps the tail from the folder's own name:
									// Files/Work/Reports with folder Work and custom path Restored
									// gives Restored/Work/Reports.
									if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {
										String customPath1 = restoreEvents.getDestinationPath();
										if (customPath1.startsWith("/")) {
											customPath1 = customPath1.substring(1);
										}
										customPath1 = FilenameUtils.separatorsToUnix(customPath1);
										customPath1 = customPath1.replaceAll("//", "/");
										logger.debug(
												restoreEvents.isDevice() + "....eventsss..." + restoreEvents.getFileInfo().isFolder());
										logger.debug("...beforecustompath..." + customPath1);
										customPath1 = customPath1.replaceAll(" ", "%20");
										logger.debug("...aftercustompath..." + customPath1);
										if (restoreEvents.isDevice()) {
											path1 = customPath1 + "/" + path1;
										} else if (restoreEvents.getFileInfo() != null && !restoreEvents.getFileInfo().isFolder()) {
											path1 = customPath1;
										} else if (restoreEvents.getFileInfo() != null && restoreEvents.getFileInfo().isFolder()) {
											logger.debug("..folderest.....");
											if (backupImage1 != null) {
												logger.debug(path1 + "..folderest1....." + backupImage1.getFileName());
												String finalPath1 = path1.substring(path1.indexOf(backupImage1.getFileName()));
												logger.debug(".....final path ....." + finalPath1.trim());
												path1 = customPath1 + "/" + finalPath1;
											}
										}
									}

									String drivUserName1 = user1;
									if (!restoreEvents.getActionOnDeviceUUID()
											.equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
										Device device21 = utilServiceObj.getDeviceForUUID(cloudId,
												restoreEvents.getDestinationDeviceUUID());
										if (device21 != null) {
											drivUserName1 = device21.getUserName();
										}
									}
									if (StringUtils.isNotEmpty(destinationUserIdForOneDriveRestore)) {
										drivUserName1 = destinationUserIdForOneDriveRestore;
									}
									logger.debug(" destination user name:" + drivUserName1 + restoreEvents.isInPlaceRestore()
											+ "..... beforepath...." + path1);
									// In-place restores drop the first "Files" from the path, so
									// Files/Work becomes /Work.
									if (restoreEvents.isInPlaceRestore()) {
										path1 = path1.replaceFirst("Files", "");
									}
									// Writes a .url shortcut for this file into the destination
									// drive; the main loop deletes it once the real file is
									// restored there.
									createLinkUrlInOnedrive(deviceUUID, user1, bkpImage1, path1, destUser1.getEmailId(), driveId1);
									logger.debug(".......devpath1..." + currentRestorePathForLink + "...." + backupFile1.getFilePath());
									currentRestorePathForLink = backupFile1.getFilePath() + "/" + backupFile1.getFileName();
									totalNoOfRapidRestoredFiles++;
									// When the batch has at least 10 files, progress is written
									// only on every tenth link, so 25 links update at 10 and 20;
									// smaller batches update on every link. The update after the
									// inner loop then reports the remainder.
									if (totalNoOfRapidRestoredFiles % 10 != 0
											&& Integer.valueOf(backupBatch.getTotalNoOfFiles()) >= 10) {
										continue;
									}
									utilServiceObj.updateRapidRestoreProgress(cloudId, destinationDeviceUUID, restoreEvents.getActionBy(),
											currentRestorePathForLink, totalNoOfRapidRestoredFiles, STARTED);
								}
							} catch (Exception e1) {
								logger.error("exception downloading...", e1);
							}
						}
						utilServiceObj.updateRapidRestoreProgress(cloudId, destinationDeviceUUID, restoreEvents.getActionBy(),
								currentRestorePathForLink, totalNoOfRapidRestoredFiles, STARTED);
					} catch (Exception e1) {
						logger.error("Failed to handle the message!", e1);
						// A failure on one item is logged and that item is skipped; the link loop
						// goes on to the next record.
						fileUnderProcess.remove(item1.getBackupId().toString());
					}
				} else {
					logger.error("... cancel the restore....");
					break;
				}
			}
			utilServiceObj.updateRapidRestoreProgress(cloudId, destinationDeviceUUID, restoreEvents.getActionBy(), "-",
					totalNoOfRapidRestoredFiles, "COMPLETED");
			logger.debug(".. batch id completed for link creation...." + backupBatch.getId());
		};
		// Runs on a plain unmanaged thread that is not joined, so link creation can finish before
		// or after the main loop.
		new Thread(runnable).start();
		// The main loop resolves the destination user with the same precedence as the link thread:
		// the destination device's owner, then the explicit destination drive user.
		String driveUserName = "";
		if (!restoreEvents.getActionOnDeviceUUID().equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
			Device device2 = utilServiceObj.getDeviceForUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
			if (device2 != null) {
				driveUserName = device2.getUserName();
			}
		}
		if (StringUtils.isNotEmpty(destinationUserIdForOneDriveRestore)) {
			driveUserName = destinationUserIdForOneDriveRestore;
		}
		User destUser = utilServiceObj.getUserInfoByName(cloudId, driveUserName);
		String driveId;
		if (c2cRestore) {
			driveId = OneDriveUtil.getDriveForC2CUser(cloudId, destUser.getEmailId());
		} else {
			driveId = OneDriveUtil.getDriveForUser(cloudId, destUser.getEmailId());
		}
		// The login used to find the source folder id prefers the drive login over the email, and
		// the destination drive login over both.
		String emailId = user.getEmailId();
		if (!StringUtils.isEmpty(user.getOdbLoginId())) {
			emailId = user.getOdbLoginId();
		}
		if (!StringUtils.isEmpty(user.getDestOdbLoginId())) {
			emailId = user.getDestOdbLoginId();
		}
		// Passed to the first cloud upload only; after each cloud upload it is replaced by that
		// file's dedup backup id, chaining each upload to the one before.
		String pbDriveIdforSource = OneDriveUtil.getPBFolderItemIdWithErrorCode(emailId);
		// The drive lookup reports a missing drive as the string "404"; the loop then exits before
		// its first item and the batch is aborted with error code 404.
		if (driveId.equalsIgnoreCase("404")) {
			isBatchStopped = true;
			errorCode = 404;
		}
		checkC2CUploadStatus(pool, backupTimerTask, backupTimer);
		while (iterator.hasNext()) {
			if (isBatchStopped) {
				break;
			}
			OfficeRestoreFileInfo item = iterator.next();
			// Deleting the restore event cancels the batch: the else branch records the stop code,
			// and the next pass of the loop breaks at the top.
			RestoreEvents restoreEventsObj = utilServiceObj.getRestoreEventByUUID(cloudId, restoreEvents.getDestinationDeviceUUID());
			if (restoreEventsObj != null) {
				// The stored batch is read again for every item, so a stop or pause written by
				// another party takes effect between items, not in the middle of one.
				pbBkpBatch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
				if (pbBkpBatch != null && StringUtils.isNotEmpty(pbBkpBatch.getErrorCode())
						&& (pbBkpBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)
								|| pbBkpBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE))) {
					// A stop sets the abort flag; a pause only records its code and leaves the
					// loop, so after the loop neither the ABORTED branch nor the empty-list branch
					// runs and the remaining item records are not removed there.
					if (pbBkpBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)) {
						errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
						isBatchStopped = true;
					} else {
						errorCode = Integer.parseInt(PAUSED_BACKUP_ERROR_CODE);
					}
					if (errorCode > 0) {
						break;
					}
					logger.debug(".....batch status current..." + pbBkpBatch.getErrorCode());
				}
				logger.debug(backupBatch.getId().toString() + "...inside while loop after msg ... " + item);
				try {
					List<BackUpImage> backupImagesFolderFile = new ArrayList<>();
					// A single-file restore uses a copy of the selected image; device and folder
					// restores list the files under the item's path on the source device, using
					// the cut-off time and deleted-item flag.
					if (!isDevice && !isFolder) {
						BackUpImage restoreBackUpImage = new BackUpImage();
						BeanUtils.copyProperties(backupImage, restoreBackUpImage);
						backupImagesFolderFile.add(restoreBackUpImage);
					} else {
						if (StringUtils.isNotEmpty(item.getFilePath())) {
							logger.debug("....files2  ..." + item.getFilePath());
							backupImagesFolderFile = utilServiceObj.getRestBackupFilesForGivenPathfromBackupImage(cloudId, cloudName,
									item.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + item.getFileName(), device, false,
									String.valueOf(restoreEvents.getRestoreDataBefore()), restoreEvents.isRestoreDeletedFiles());
							logger.debug("....files2 completed ..." + item.getFilePath());
						} else {
							logger.debug(userName + "...." + device.getDeviceUUID() + "....files3  ..." + item.getFilePath() + "...."
									+ item.getFileName());
							backupImagesFolderFile = utilServiceObj.getRestBackupFilesForGivenPathfromBackupImage(cloudId, cloudName,
									item.getFileName(), device, false, String.valueOf(restoreEvents.getRestoreDataBefore()),
									restoreEvents.isRestoreDeletedFiles());
							logger.debug("....files3 completed  ..." + item.getFilePath() + "...." + item.getFileName());
						}
					}
					logger.debug("backupImagesFolderFile list pvn:" + backupImagesFolderFile.size());
					Iterator<BackUpImage> fileListIterator = backupImagesFolderFile.iterator();
					while (fileListIterator.hasNext()) {
						try {
							BackUpImage bkpImage = fileListIterator.next();
							// Folders and items with status DELETED are skipped; only files count
							// toward the restored totals.
							if (!bkpImage.isFolder() && !"DELETED".equalsIgnoreCase(bkpImage.getStatus())) {
								bkpImage.setSize(bkpImage.getSize() * 1024);
								BackupFile backupFile = utilServiceObj.getBackupFileForId(cloudval.getCloudId(), userName, device,
										bkpImage.getId().toString());
								logger.debug(item.getFileName() + "...trying to download ... " + backupFile.getEwsId());
								// Outlook mailbox restore
								if (isOutlookDevice) {
									// The mailbox route maps paths like the drive routes do, but
									// without turning spaces into %20, because the result is
									// compared with mailbox folder paths.
									String path = backupFile.getFilePath();
									//destinationPath set by the restore events
									if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {
										String customPath = restoreEvents.getDestinationPath();
										if (customPath.startsWith("/")) {
											customPath = customPath.substring(1);
										}
										customPath = FilenameUtils.separatorsToUnix(customPath);
										customPath = customPath.replaceAll("//", "/");
										logger.debug(
												restoreEvents.isDevice() + "....eventsss..." + restoreEvents.getFileInfo().isFolder());
										if (restoreEvents.isDevice()) {
											path = customPath + "/" + path;
										} else if (restoreEvents.getFileInfo() != null && !restoreEvents.getFileInfo().isFolder()) {
											path = customPath;
										} else if (restoreEvents.getFileInfo() != null && restoreEvents.getFileInfo().isFolder()) {
											logger.debug("..folderest.....");
											if (backupImage != null) {
												logger.debug("..folderest1....." + backupImage.getFileName());
												String finalPath = path.substring(path.indexOf(backupImage.getFileName()));
												logger.debug(".....final path ....." + finalPath.trim());
												path = customPath + "/" + finalPath;
											}
										}
									}
									// The owner of the backed-up item decides which user's copy is
									// read; the target mailbox switches to the destination
									// device's owner when a different destination is chosen.
									userName = backupFile.getUserName();
									User userObj = utilServiceObj.getUserInfoByName(1, userName);
									String userMail = userObj.getEmailId();
									String mailUserName = userMail;
									if (!restoreEvents.getActionOnDeviceUUID()
											.equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
										Device device2 = utilServiceObj.getDeviceForUUID(cloudId,
												restoreEvents.getDestinationDeviceUUID());
										if (device2 != null) {
											userObj = utilServiceObj.getUserInfoByName(1, device2.getUserName());
											userMail = userObj.getEmailId();
											mailUserName = userMail;
										}
									}
									logger.debug(".....DOWNLOADCHUNKS...." + path + "...");
									// On the first file only, every folder gathered in folderSet
									// is made to exist in the target mailbox. The flag is set
									// inside the for loop but checked outside it, so all folders
									// are handled in that one pass.
									if (!isFoldersCreated) {
										for (String exiFolder : folderSet) {
											if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {
												String customPath = restoreEvents.getDestinationPath();
												customPath = FilenameUtils.separatorsToUnix(customPath);
												customPath = customPath.replaceAll("//", "/");
												if (customPath.startsWith("/")) {
													customPath = customPath.substring(1);
												}
												customPath = FilenameUtils.separatorsToUnix(customPath);
												customPath = customPath.replaceAll("//", "/");
												if (restoreEvents.isDevice()) {
													exiFolder = customPath + "/" + exiFolder;
												} else if (restoreEvents.getFileInfo() != null && !restoreEvents.getFileInfo().isFolder()) {
													exiFolder = customPath;
												} else if (restoreEvents.getFileInfo() != null && restoreEvents.getFileInfo().isFolder()) {
													logger.debug("..folderest22.....");
													if (backupImage != null) {
														logger.debug("..folderest33....." + backupImage.getFileName());
														String finalPath = path.substring(path.indexOf(backupImage.getFileName()));
														logger.debug(".....final path ....." + finalPath.trim());
														exiFolder = customPath + "/" + finalPath;
													}
												}
											}
											logger.debug("....exifolder values.." + exiFolder);
											String idForFolder = "";
											try {
												EWSAppSetting appSetting = utilServiceObj.getEwsAppSettingDetail(cloudId);
												String token = getEWSAccesToken(appSetting);
												logger.debug("...got ewstoken....");
												// A fresh token and service are built for the target
												// mailbox, and the folder map is reloaded, so
												// folders created in earlier steps are found.
												service = getAuthenticatedService(token, mailUserName);
												existingFolders = getExistingFolders(service, mailUserName);
												idForFolder = getKeyFromValue(existingFolders, exiFolder);
												if (StringUtils.isEmpty(idForFolder)) {
													createFoldersInMail(service, existingFolders, exiFolder, mailUserName);
													existingFolders = new HashMap<>();
													existingFolders = getExistingFolders(service, mailUserName);
													idForFolder = getKeyFromValue(existingFolders, exiFolder);
												}
											} catch (Exception e) {
												createFoldersInMail(service, existingFolders, exiFolder, mailUserName);
												existingFolders = new HashMap<>();
												existingFolders = getExistingFolders(service, mailUserName);
												idForFolder = getKeyFromValue(existingFolders, exiFolder);
											}
											logger.debug("... exist id exists .. " + idForFolder);
											isFoldersCreated = true;
										}
									}
									// Paths that contain "Contacts" go to the contact restore and
									// other paths that contain "Tasks" go to the task restore;
									// everything else is placed as mail in the folder whose id
									// matches the path, creating the folder when it is missing.
									if (!(path.contains("Tasks") || path.contains("Contacts"))) {
										String idForFolder = getKeyFromValue(existingFolders, path);
										if (StringUtils.isEmpty(idForFolder)) {
											logger.debug("..idforfolder is empty so create...");
											try {
												existingFolders = getExistingFolders(service, mailUserName);
												idForFolder = getKeyFromValue(existingFolders, path);
												if (StringUtils.isEmpty(idForFolder)) {
													createFoldersInMail(service, existingFolders, path, mailUserName);
													existingFolders = new HashMap<>();
													existingFolders = getExistingFolders(service, mailUserName);
													idForFolder = getKeyFromValue(existingFolders, path);
												}
											} catch (Exception e) {
												createFoldersInMail(service, existingFolders, path, mailUserName);
												existingFolders = new HashMap<>();
												existingFolders = getExistingFolders(service, mailUserName);
												idForFolder = getKeyFromValue(existingFolders, path);
											}
										}
										logger.debug(idForFolder + "..." + path + "..DOWNLOADCHUNKS for user...." + userName + "..."
												+ mailUserName);
										syncDownloadService.inPlaceRestoreForExchangeFromCloud(cloudval, userName, mailUserName, backupFile,
												idForFolder, device.getDestCollection());
									} else if (path.contains("Contacts")) {

										logger.debug("... trying to restore contacts ....");
										syncDownloadService.inPlaceRestoreForContactFromCloud(cloudval, userName, mailUserName, backupFile,
												device.getDestCollection(), bkpImage.getOdItemId());
									} else {
										logger.debug(".. trying to restore tasks..... ");
										boolean differentDest = false;
										// Tasks are flagged as going to a different destination
										// when the destination device's name differs from the
										// source device's name, ignoring case.
										if (!destDevice.getDeviceName().equalsIgnoreCase(device.getDeviceName())) {
											differentDest = true;
										}
										syncDownloadService.inPlaceRestoreForTasksFromCloud(cloudval, userName, mailUserName, backupFile,
												device.getDestCollection(), bkpImage.getOdItemId(), differentDest);
									}
								} else if (isSPDevice) {
									// The SharePoint route uses the same path mapping as the drive
									// route, including %20 for spaces, and writes to a site id
									// instead of a drive id.
									String path = backupFile.getFilePath();
									if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {
										String customPath = restoreEvents.getDestinationPath();
										if (customPath.startsWith("/")) {
											customPath = customPath.substring(1);
										}
										customPath = FilenameUtils.separatorsToUnix(customPath);
										customPath = customPath.replaceAll("//", "/");
										logger.debug(
												restoreEvents.isDevice() + "....eventsss..." + restoreEvents.getFileInfo().isFolder());
										logger.debug("...beforecustompath..." + customPath);
										customPath = customPath.replaceAll(" ", "%20");
										logger.debug("...aftercustompath..." + customPath);
										if (restoreEvents.isDevice()) {
											path = customPath + "/" + path;
										} else if (restoreEvents.getFileInfo() != null && !restoreEvents.getFileInfo().isFolder()) {
											path = customPath;
										} else if (restoreEvents.getFileInfo() != null && restoreEvents.getFileInfo().isFolder()) {
											logger.debug("..folderest.....");
											if (backupImage != null) {
												logger.debug("..folderest1....." + backupImage.getFileName());
												String finalPath = path.substring(path.indexOf(backupImage.getFileName()));
												logger.debug(".....final path ....." + finalPath.trim());
												path = customPath + "/" + finalPath;
											}
										}
									}
									String drivUserName = userName;
									// The site comes from the user who asked for the restore, and
									// switches to the destination device owner's site when a
									// different destination is chosen.
									String siteId = user.getSiteId();
									String siteName = user.getUserName();
									if (!restoreEvents.getActionOnDeviceUUID()
											.equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
										Device device2 = utilServiceObj.getDeviceForUUID(cloudId,
												restoreEvents.getDestinationDeviceUUID());
										if (device2 != null) {
											drivUserName = device2.getUserName();
											User userVal = utilServiceObj.getUserInfoByName(cloudId, drivUserName);
											logger.debug(drivUserName + "..... userval...." + userVal.getSiteId());
											siteId = userVal.getSiteId();
											siteName = user.getUserName();
										}
									}
									logger.debug(restoreEvents.isInPlaceRestore() + "..... beforepath...." + path);
									// In-place restores strip the first "Files", then the first
									// match of the site name and then the first "/Documents";
									// replaceFirst treats each of these as a regular expression.
									if (restoreEvents.isInPlaceRestore()) {
										path = path.replaceFirst("Files", "");
										path = path.replaceFirst(siteName, "");
										path = path.replaceFirst("/Documents", "");
									}
									logger.debug("..... afterpath...." + path);
									// An empty storage place sends the file through the
									// getFileFromPG download route; any other value uses the cloud
									// route, which shares the 10-thread upload pool.
									if (bkpImage != null && StringUtils.isEmpty(bkpImage.getStoragePlace())) {
										FileInfo fileInfo = downloadService.getFileFromPG(cloudId, userName, backupFile.getId().toString());
										logger.debug(
												user.getUserName() + ".....inPlaceRestoreForSPFromPg  file is in pg....." + path);
										syncDownloadService.inPlaceRestoreForSPFromPg(cloudval, backupFile, fileInfo, path, drivUserName,
												siteId);
									} else {
										logger.debug("..... file is in cloud....." + path);
										syncDownloadService.inPlaceRestoreForOndriveFromCloud(cloudval, backupFile, path, drivUserName,
												siteId, false, "SP", pool, "");
									}
								} else {
									String path = backupFile.getFilePath();
									if (!StringUtils.isEmpty(restoreEvents.getDestinationPath())) {
										String customPath = restoreEvents.getDestinationPath();
										if (customPath.startsWith("/")) {
											customPath = customPath.substring(1);
										}
										customPath = FilenameUtils.separatorsToUnix(customPath);
										customPath = customPath.replaceAll("//", "/");
										logger.debug(
												restoreEvents.isDevice() + "....eventsss..." + restoreEvents.getFileInfo().isFolder());
										logger.debug("...beforecustompath..." + customPath);
										customPath = customPath.replaceAll(" ", "%20");
										logger.debug("...aftercustompath..." + customPath);
										if (restoreEvents.isDevice()) {
											path = customPath + "/" + path;
										} else if (restoreEvents.getFileInfo() != null && !restoreEvents.getFileInfo().isFolder()) {
											path = customPath;
										} else if (restoreEvents.getFileInfo() != null && restoreEvents.getFileInfo().isFolder()) {
											logger.debug("..folderest.....");
											if (backupImage != null) {
												logger.debug("..folderest1....." + backupImage.getFileName());
												String finalPath = path.substring(path.indexOf(backupImage.getFileName()));
												logger.debug(".....final path ....." + finalPath.trim());
												path = customPath + "/" + finalPath;
											}
										}
									}
									String drivUserName = userName;
									if (!restoreEvents.getActionOnDeviceUUID()
											.equalsIgnoreCase(restoreEvents.getDestinationDeviceUUID())) {
										Device device2 = utilServiceObj.getDeviceForUUID(cloudId,
												restoreEvents.getDestinationDeviceUUID());
										if (device2 != null) {
											drivUserName = device2.getUserName();
										}
									}
									if (StringUtils.isNotEmpty(destinationUserIdForOneDriveRestore)) {
										drivUserName = destinationUserIdForOneDriveRestore;
									}
									logger.debug(" destination user name:" + drivUserName + restoreEvents.isInPlaceRestore()
											+ "..... beforepath...." + path);
									if (restoreEvents.isInPlaceRestore()) {
										path = path.replaceFirst("Files", "");
									}
									if (bkpImage != null && StringUtils.isEmpty(bkpImage.getStoragePlace())) {
										FileInfo fileInfo = downloadService.getFileFromPG(cloudId, userName, backupFile.getId().toString());
										logger.debug(bkpImage.isCompressed() + "..... file is in pggg....." + path);
										// The compression flag is copied from the image so the
										// download route can handle compressed content.
										backupFile.setCompressed(bkpImage.isCompressed());
										syncDownloadService.inPlaceRestoreForOndriveFromPg(cloudval, backupFile, fileInfo, path,
												drivUserName, driveId, true);
									} else {
										logger.debug("..... file is in cloud....." + path);
										syncDownloadService.inPlaceRestoreForOndriveFromCloud(cloudval, backupFile, path, drivUserName,
												driveId, true, "C2C", pool, pbDriveIdforSource);
										// The next cloud upload receives this file's dedup backup
										// id as its source id.
										pbDriveIdforSource = backupFile.getDedupBackupId();
									}
									// Removes the shortcut the link thread may have written for
									// this file, using the same path rewriting, so the real file
									// does not sit next to its link.
									deleteLinkFileIfExists(path, backupFile.getFileName(), driveId);
								}
								restoredFiles++;
								currentFolderRestoredFiles++;
								currentRestorePath = backupFile.getFilePath();
								logger.debug(".......devpath1..." + currentRestorePath + "...." + backupFile.getFilePath());
								restoredSize = restoredSize + bkpImage.getSize();
								// Progress is written every third restored file, and for each file
								// once fewer than three remain. With 10 files it is written at 3,
								// 6, 8, 9 and 10, because 7 still leaves 3 to go.
								if (restoredFiles % 3 != 0 && totalNoOfFilesToRestore - restoredFiles >= 3) {
									continue;
								}
								utilServiceObj.updateRestoreProgress(cloudId, restoredFiles, (int) restoredSize, currentFolderRestoredFiles,
										currentRestorePath, deviceUUID, backupFile.getFileName(), restoreEvents.getActionBy());

							}

						} catch (Exception e) {
							logger.error("exception downloading...", e);
						}
					}
					// After each record, the folder counter is reset and the counts are written to
					// both the progress record and the batch, so the final numbers survive even
					// when the per-file updates were skipped.
					currentFolderRestoredFiles = 0;
					utilServiceObj.updateRestoreProgress(cloudId, restoredFiles, (int) restoredSize, currentFolderRestoredFiles,
							currentRestorePath, deviceUUID, "", restoreEvents.getActionBy());
					utilServiceObj.updateBackupBatchForRestore(cloudId, String.valueOf(backupBatch.getId()), restoredFiles, restoredSize);

				} catch (Exception e) {
					logger.error("Failed to handle the message!", e);
					fileUnderProcess.remove(item.getBackupId().toString());
				}
			} else {
				logger.error("... cancel the restore....");
				errorCode = Integer.parseInt(STOPPED_BACKUP_ERROR_CODE);
				isBatchStopped = true;
				continue;
			}
			logger.debug(uploadedFiles + ".... before deleting batchid check..... " + backupBatch.getId());
			// The processed record is deleted so that a resumed run does not restore it again.
			utilServiceObj.removeOfficeRestoreDriveItem(cloudId, item.getId());
			logger.debug(item.getId() + ".. batch id completed...." + backupBatch.getId());
			// After the last record, the batch waits for queued uploads by shutting the pool down
			// and checking it once a second. It then cancels the timer, removes the progress and
			// event, marks the batch COMPLETED and increments the device's count of successful
			// restores.
			if (!iterator.hasNext()) {
				multiPartUploadService.shutdown();
				while (!multiPartUploadService.isTerminated()) {
					logger.debug("c2c upload is still happening so wait...");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				backupTimer.cancel();
				backupTimerTask = null;
				utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getDestinationDeviceUUID());
				utilServiceObj.deleteRestoreEventForDeviceUUID(cloudId, restoreEvents.getDestinationDeviceUUID(), policyName);
				batchUnderProcess.remove(backupBatch.getId().toString());
				updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), COMPLETED, backupBatch.getDeviceUUID(), errorCode,
						restoredFiles, restoredSize);
				DeviceBackupOverView overView = utilServiceObj.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
				long noOfSuccessfulRestores = overView.getNoOfSuccessfulRestores();
				overView.setNoOfSuccessfulRestores(noOfSuccessfulRestores + 1);
				utilServiceObj.updateDeviceBackupOverView(cloudId, overView);
				logger.debug(backupBatch.getTotalNoOfFiles() + ".. " + " completed...." + backupBatch.getId());
			}
		}
		// Shutting the pool down a second time has no further effect; this also covers loops left
		// through break, where the last-record block never ran.
		multiPartUploadService.shutdown();
		backupTimer.cancel();
		logger.debug("....error code..... " + errorCode);
		// An abort removes every record in the list, deletes the batch's mail restore entry and
		// marks the batch ABORTED with the recorded error code.
		if (isBatchStopped) {
			for (OfficeRestoreFileInfo item : fileInfoList) {
				utilServiceObj.removeOfficeRestoreDriveItem(cloudId, item.getId());
			}
			utilServiceObj.deleteMailRestoreBatch(cloudId, backupBatch.getId(), policyName);
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "ABORTED", backupBatch.getDeviceUUID(), errorCode,
					restoredFiles, restoredSize);
			batchUnderProcess.remove(backupBatch.getId().toString());
		} else if (CollectionUtils.isEmpty(fileInfoList)) {
			utilServiceObj.deleteMailRestoreBatch(cloudId, backupBatch.getId(), policyName);
			batchUnderProcess.remove(backupBatch.getId().toString());
			logger.debug(backupBatch.getDeviceUUID() + ".... update batch ... " + backupBatch.getId());
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), COMPLETED, backupBatch.getDeviceUUID(), errorCode,
					restoredFiles, restoredSize);
			utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getDestinationDeviceUUID());
		} else {
			logger.debug(".. debug bug .. 2450 .." + CollectionUtils.isEmpty(fileInfoList));
		}
		// History is saved again from the batch as stored now; if the first save created it, this
		// call takes the update branch and records the final uploaded size and destination without
		// sending mail.
		BackupBatch batch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
		if (batch != null) {
			logger.debug("....restored size..... " + batch.getUploadedSize());
			logger.debug(".....#restoreFolder#..." + restoreFolder);
			saveRestoreHistory(cloudId, restoreFolder, batch, "" + batch.getUploadedSize(), restorePath, restoredInDiffPath, device,
					destDevice, "", null, null, destinationUserIdForOneDriveRestore);
		}
		// Both cleanups run on every path out of the loop, removing the event for the destination
		// device and the progress for the source device.
		utilServiceObj.deleteRestoreEventForDeviceUUID(cloudId, restoreEvents.getDestinationDeviceUUID(), policyName);
		utilServiceObj.removeRestoreProgress(cloudId, restoreEvents.getActionOnDeviceUUID());
		logger.debug("....deletedevents..... " + restoreEvents.getDestinationDeviceUUID() + "..." + restoreEvents.getActionOnDeviceUUID());
	}

	/**
	 * The parameters are reassigned locally, so a timer or task created here is not seen by the
	 * caller. restoreBatch passes its own timer and a null task, so a new task is scheduled on
	 * that timer. Every second the task takes at most one completed future off the upload
	 * completion queue without blocking, and only logs it.
	 */
	public void checkC2CUploadStatus(CompletionService<String> pool, TimerTask backupTimerTask, Timer backupTimer) {
		if (backupTimer == null) {
			backupTimer = new Timer();
		}
		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						Future<String> future = pool.poll();
						if (future != null && future.isDone()) {
							logger.debug("c2c upload is done so wait for the next one >>>>>>>>>>>");

						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}
				}
			};
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}
	}

	/**
	 * Uses the same character substitutions as createLinkUrlInOnedrive, so the computed path
	 * matches the shortcut that was written: C:/Work#1 becomes C_Drive/Work_HASH1. Because % is
	 * replaced last, an encoded space %20 becomes _PERCENTAGE20. A Graph error such as a missing
	 * item is logged at debug level and ignored.
	 */
	private void deleteLinkFileIfExists(String path, String fileName, String driveId) {

		try {
			path = path.replaceAll(":", "_Drive");
			path = path.replaceAll("#", "_HASH");
			path = path.replaceAll("%", "_PERCENTAGE");
			OneDriveUtil.getC2CGraphClient().customRequest("/drives/" + driveId + "/root:/" + path + "/" + fileName + ".url", DriveItem.class)
					.buildRequest().delete();
		} catch (GraphServiceException ee) {
			logger.debug("....item not found...", ee);
		}
	}

	/**
	 * Base64 of the string's bytes in the platform default charset, so "abc" gives "YWJj"; if
	 * UTF-8 decoding of the result fails, the input is returned unchanged.
	 */
	protected String encodeBase64UTFString(final String value) {

		String encodedString = value;
		try {
			encodedString = new String(Base64.encodeBase64(value.getBytes()), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return encodedString;
	}

	/**
	 * Writes an Internet Shortcut file whose URL points to the portal's viewFile page. The user
	 * name, device UUID and image id are Base64 path segments, followed by a fixed final segment.
	 * The Graph content PUT goes straight under the drive root for images whose device path is
	 * "Files", and otherwise under the rewritten path using the root:/path: form. Only the
	 * response code is logged, and a failure does not stop the caller.
	 */
	private void createLinkUrlInOnedrive(String deviceUUID, String userName, BackUpImage bkpImage, String path, String drivUserName,
			String driveId) {
		String redirectURL = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/portal/viewFile/" + encodeBase64UTFString(userName)
				+ "/" + encodeBase64UTFString(deviceUUID) + "/" + encodeBase64UTFString(bkpImage.getId().toString())
				+ "/cmFwaWRSZXN0b3Jl";
		String fileUrl = "";
		if (StringUtils.isEmpty(driveId)) {
			// With no drive id given, the drive is looked up for cloud 1 using the name passed in
			// as drivUserName.
			driveId = OneDriveUtil.getDriveForC2CUser(1, drivUserName);
		}
		if (bkpImage.getDevicePath().equalsIgnoreCase("Files")) {
			fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/root/children/" + bkpImage.getFileName() + ".url" + "/content";
		} else {
			path = path.replaceAll(":", "_Drive");
			path = path.replaceAll("#", "_HASH");
			path = path.replaceAll("%", "_PERCENTAGE");
			fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/root:/" + path + "/" + bkpImage.getFileName() + ".url:"
					+ "/content";
		}

		logger.debug(bkpImage.getFileName() + "....file and url...." + fileUrl);
		logger.debug("....new redirect url Ttest...." + redirectURL);
		// The body is the two-line [InternetShortcut] / URL= format that desktop systems open as a
		// link.
		String bodyContent = "[InternetShortcut]\nURL=" + redirectURL + "";
		RequestBody body = RequestBody.create(bodyContent.getBytes());
		Request request = new Request.Builder().url(fileUrl).put(body).build();
		Call call = C2CGraphClient.getInstance().getOkHttpClient().newCall(request);
		Response response = null;
		try {
			response = call.execute();
			int responseCode = response.code();
			logger.debug(".....responsecode...." + responseCode);
		} catch (GraphServiceException e) {
			e.printStackTrace();
			logger.error(".....error in creating link to ...");
		} catch (IOException ee) {
			ee.printStackTrace();
		} finally {
			if (response != null) {
				response.close();
			}
			// The response is closed in finally even when the call throws, which releases its
			// connection.
			call = null;
		}
		logger.debug("..... afterpath...." + path);
	}

	/**
	 * A null or zero time gives "". Otherwise the time is formatted with DD_MMM_YYYY_HH_MM_SS and
	 * every colon becomes a dot, so the result can be used as a folder name; a formatting error
	 * also leaves "".
	 */
	private static String getDateInFormat(Long deviceCreatedDate) {
		String dateStringFormat = "";
		if (!(deviceCreatedDate == null || (deviceCreatedDate.longValue() == 0))) {
			try {

				SimpleDateFormat df2 = new SimpleDateFormat(DD_MMM_YYYY_HH_MM_SS);
				Date dateD = new Date(deviceCreatedDate.longValue());
				dateStringFormat = df2.format(dateD);
				dateStringFormat = dateStringFormat.replaceAll(":", ".");
			} catch (Exception e) {

			}
			return dateStringFormat;
		} else {
			return dateStringFormat;
		}

	}

	/**
	 * Expands one selection into stored OfficeRestoreFileInfo records for the batch. A folder
	 * contributes itself plus all its descendants, a device contributes its base folders plus each
	 * one's descendants, and a file contributes one record or one per version. The two list cases
	 * go through updateFilesForRestore, and every path that gets a record is added to folderSet
	 * for later mailbox folder creation.
	 */
	private void updateAllFilesforRestore(RestoreEvents restoreEvents, Cloud cloudval, int cloudId, Device device, String cloudName,
			String userName, RestoreBackUpImage backupImage, boolean isFolder, boolean isDevice, Set<String> folderSet,
			boolean isRestoreDeletedMail) {
		if (isFolder) {
			logger.debug("...issFOLDER .backupFile..." + backupImage.getId());
			List<RestoreBackUpImage> backupImages = new ArrayList<>();
			// The folder image itself is the first list entry, and the children are appended to
			// the same list by getAllFolderChildrenByDevicePathLatest.
			backupImages.add(backupImage);
			if (!StringUtils.isEmpty(backupImage.getDevicePath())) {
				logger.debug("... filespath not empty ...");
				// The query path is devicePath + separator + name, or just the name for a
				// top-level folder whose device path is empty.
				downloadService.getAllFolderChildrenByDevicePathLatest(cloudName, userName,
						backupImage.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupImage.getFileName(), device, cloudId,
						backupImages, isRestoreDeletedMail);
			} else {
				logger.debug("... filespath empty ...");
				downloadService.getAllFolderChildrenByDevicePathLatest(cloudName, userName, backupImage.getFileName(), device, cloudId,
						backupImages, isRestoreDeletedMail);
			}
			logger.debug(".....isfolder files... " + backupImages.size());
			updateFilesForRestore(restoreEvents, cloudId, device, cloudName, userName, backupImages, restoreEvents.getRestoreDataBefore(),
					folderSet);
		} else if (isDevice) {
			List<RestoreBackUpImage> backupImagesList = new ArrayList<>();
			List<RestoreBackUpImage> backupImages = downloadService.getBaseFoldersForDeviceLatest(cloudval.getCloudId(), device);
			backupImagesList.addAll(backupImages);
			logger.debug("..... isDEVICE " + "basefolderss... " + backupImagesList.size());
			for (RestoreBackUpImage backupImageObj : backupImages) {
				if (!StringUtils.isEmpty(backupImageObj.getDevicePath())) {
					logger.debug("... filespath not empty ...");
					downloadService.getAllFolderChildrenByDevicePathLatest(cloudName, userName,
							backupImageObj.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupImageObj.getFileName(),
							device, cloudId, backupImagesList, isRestoreDeletedMail);
				} else {
					logger.debug("... filespath empty ...");
					downloadService.getAllFolderChildrenByDevicePathLatest(cloudName, userName, backupImageObj.getFileName(), device, cloudId,
							backupImagesList, isRestoreDeletedMail);
				}
			}
			updateFilesForRestore(restoreEvents, cloudId, device, cloudName, userName, backupImagesList,
					restoreEvents.getRestoreDataBefore(), folderSet);
		} else {
			logger.debug(device + "....isFILEEEE.lastservermodified check..... " + device.getDestCollection());
			BackupFile backupFile = utilServiceObj.getBackupFileForId(cloudval.getCloudId(), userName, device, restoreEvents.getFileInfo().getId());
			logger.debug(device + "....isFILEEEE.lastservermodified check..... " + device.getDestCollection());
			logger.debug("..file restore ... " + restoreEvents.isRestoreAllVersions());
			// Restoring all versions hands the file to storeRestoreElementsForAllVersions and
			// skips the single record below.
			if (restoreEvents.isRestoreAllVersions()) {
				storeRestoreElementsForAllVersions(restoreEvents, cloudId, device, backupImage);
			} else {
				boolean restoreAllowed = true;
				// A cut-off of 0 or less means no limit; otherwise a file last modified after the
				// cut-off is left out, so with a cut-off of 1000 a file modified at 1200 gets no
				// record.
				if (restoreEvents.getRestoreDataBefore() > 0
						&& backupFile.getLastServerModifiedTime() > restoreEvents.getRestoreDataBefore()) {
					restoreAllowed = false;
				}
				if (restoreAllowed) {
					OfficeRestoreFileInfo officeRestoreFileInfo = new OfficeRestoreFileInfo();
					officeRestoreFileInfo.setBackupId(backupFile.getBackupId().toString());
					officeRestoreFileInfo.setFileName(backupImage.getFileName());
					officeRestoreFileInfo.setRestoreEventId(restoreEvents.getId().toString());
					officeRestoreFileInfo.setOdItemId(backupImage.getOdItemId());
					officeRestoreFileInfo.setFilePath(backupImage.getDevicePath());
					// Only this single-file record stores a size, scaled by 1024; records built by
					// updateFilesForRestore carry none.
					officeRestoreFileInfo.setSize(backupImage.getSize() * 1024);
					officeRestoreFileInfo.setDeviceUUID(backupImage.getDeviceUUID());
					folderSet.add(backupFile.getFilePath());
					utilServiceObj.saveOfficeRestoreFileInfo(cloudId, officeRestoreFileInfo);
				}
			}
		}
	}

	/**
	 * Sum of the record sizes; an empty list gives 0.
	 */
	long getTotalSize(List<OfficeRestoreFileInfo> fileInfoList) {
		long totalSize = 0;
		for (OfficeRestoreFileInfo fileInfo : fileInfoList) {
			totalSize += fileInfo.getSize();
		}
		return totalSize;
	}

	/**
	 * Creates or refreshes the progress record for this device and requesting user, storing the
	 * total to restore, the batch id and the count already restored, so a resumed batch continues
	 * from its earlier count.
	 */
	void saveRestoreProgress(int cloudId, Device device, List<OfficeRestoreFileInfo> fileInfoList, String actionBy, String batchId,
			int totalNoOfFilesForRestore, long restoredFiles) {
		RestoreProgressEvents restoreProgressEvents = utilServiceObj.getRestoreProgresByDeviceUUID(cloudId, device.getDeviceUUID(), actionBy);
		getTotalSize(fileInfoList);
		if (restoreProgressEvents == null) {
			restoreProgressEvents = new RestoreProgressEvents();
		} else {
			restoreProgressEvents.setId(restoreProgressEvents.getId());
		}
		restoreProgressEvents.setTotalNoOfFilesForRestore(totalNoOfFilesForRestore);
		restoreProgressEvents.setDeviceUUID(device.getDeviceUUID());
		restoreProgressEvents.setUserName(actionBy);
		restoreProgressEvents.setRestoredFiles(restoredFiles);
		restoreProgressEvents.setBatchId(batchId);
		utilServiceObj.saveRestoreProgressForDevice(cloudId, restoreProgressEvents);
	}

	/**
	 * Creates every missing level of a slash path in the mailbox. For Archive/Old/Q1 it checks
	 * Archive, then Archive/Old, then Archive/Old/Q1. A missing first level is created under the
	 * mailbox's root message folder, and a deeper one under the parent whose id is found by its
	 * path. Failures are logged per level and the loop continues.
	 */
	private void createFoldersInMail(ExchangeService service, Map<String, String> existingFolders, String exiFolder, String userMail) {
		// creating folders
		Path pathsp = Paths.get(exiFolder);
		// Path splits on the platform's separator and drops empty segments, so a leading or
		// doubled slash adds no empty level.
		String[] paths = StreamSupport.stream(pathsp.spliterator(), false).map(Path::toString).toArray(String[]::new);
		String checkPath = "";
		boolean isParent = false;
		for (String folPath : paths) {
			System.out.println("..... aaa .... " + folPath);
			if (!StringUtils.isEmpty(checkPath)) {
				checkPath = checkPath + "/" + folPath;
			} else {
				checkPath = folPath;
				// isParent is true only for the first segment and is reset at the end of each
				// pass.
				isParent = true;
			}
			boolean pathExists = existingFolders.containsValue(checkPath);
			logger.debug(checkPath + ".....pathexists.... " + pathExists);
			if (!pathExists) {
				try {
					if (isParent) {
						Folder folder = new Folder(service);
						folder.setDisplayName(checkPath.replaceAll("/", ""));
						Mailbox userMailboxObj = new Mailbox(userMail);
						FolderId parentId = new FolderId(WellKnownFolderName.MsgFolderRoot, userMailboxObj);
						service.createFolder(folder, parentId);
					} else {
						// The parent path is everything before the last slash; the parent must
						// already be in the map, which is why the map is reloaded after each
						// creation.
						String parentpath = checkPath.substring(0, checkPath.lastIndexOf('/'));
						String child = checkPath.substring(checkPath.lastIndexOf('/'));
						System.out.println(parentpath + "..." + child);
						Folder folder = new Folder(service);
						folder.setDisplayName(child.replaceAll("/", ""));
						FolderId parentId = new FolderId();
						String keyFromValue = getKeyFromValue(existingFolders, parentpath);
						parentId.setUniqueId(keyFromValue);
						service.createFolder(folder, parentId);
					}
					// The reload only replaces this method's copy of the map; callers reload their
					// own map after calling.
					existingFolders = new HashMap<>();
					existingFolders = getExistingFolders(service, userMail);
				} catch (Exception e1) {
					logger.error("... ERRORR...... " + e1.getMessage());
				}
			}
			isParent = false;
		}
	}

	/**
	 * Reverse lookup by linear scan: the first key whose value equals the given path, or null.
	 * HashMap iteration order is unspecified, so when two folders share a path either id may be
	 * returned.
	 */
	public static String getKeyFromValue(Map<String, String> folderMap, Object value) {
		for (String key : folderMap.keySet()) {
			if (folderMap.get(key).equals(value)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Static and synchronized, so token requests from all threads run one at a time. It asks the
	 * tenant's authority for a client-credential token for the Outlook resource and waits up to 30
	 * seconds. Any failure, timeout included, is logged and returns an empty string; the private
	 * two-thread executor is shut down in finally.
	 */
	public static synchronized String getEWSAccesToken(final EWSAppSetting ewsAppSetting) {
		String accessToken = "";
		ExecutorService es = null;
		try {
			es = Executors.newFixedThreadPool(2);
			final AuthenticationContext context = new AuthenticationContext(AUTHORITY + ewsAppSetting.getTenantId(), false, es);
			final AuthenticationCallback<AuthenticationResult> callback = new AuthenticationCallback<AuthenticationResult>() {
				@Override
				public void onSuccess(final AuthenticationResult result) {
					logger.debug("received token");
				}

				@Override
				public void onFailure(final Throwable exc) {
					throw new RuntimeException(exc);
				}
			};
			logger.debug("requesting token");
			final Future<AuthenticationResult> future = context.acquireToken(RESOURCE,
					new ClientCredential(ewsAppSetting.getClientId(), ewsAppSetting.getClientSecretKey()), callback);
			final AuthenticationResult result = future.get(30, TimeUnit.SECONDS);
			accessToken = result.getAccessToken();
		}

		catch (final Exception e) {
			logger.error("... ERRORR...... " + e.getMessage());
		} finally {
			if (es != null) {
				es.shutdown();
			}
		}
		return accessToken;

	}

	/**
	 * Builds an EWS client for Exchange 2010 SP2 that sends the bearer token, anchors on and
	 * impersonates the given address. An exception after construction returns the service as
	 * configured so far; one from the constructor returns null.
	 */
	public static ExchangeService getAuthenticatedService(final String token, final String senderAddr) {
		ExchangeService service = null;
		try {

			service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
			service.getHttpHeaders().put("Authorization", "Bearer " + token);
			service.getHttpHeaders().put("X-AnchorMailbox", senderAddr);
			service.setUrl(new URI(EWS_URL));
			service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, senderAddr));
		} catch (final Exception e) {
			logger.error("... ERRORR...... " + e.getMessage());
		}
		return service;
	}

	/**
	 * Returns a map from folder id to slash path for every folder under the mailbox's root message
	 * folder, using a deep traversal read in pages of 100. A folder gets a full path only if its
	 * parent was mapped earlier in the results; otherwise it keeps its bare display name, as
	 * top-level folders do. For example Inbox with child Projects becomes Inbox/Projects. Errors
	 * are logged and the map built so far is returned.
	 */
	private static Map<String, String> getExistingFolders(final ExchangeService service, String userMail) {
		logger.debug("....getexisting folders....");
		Map<String, String> folderMap = new HashMap<>();
		try {
			logger.debug("....getexisting foldersaa....");
			FolderView folderView = new FolderView(100);
			FolderId folderIds = new FolderId(WellKnownFolderName.MsgFolderRoot, new Mailbox(userMail));
			logger.debug("....getexisting foldersbb....");
			folderView.setTraversal(FolderTraversal.Deep);
			logger.debug("....getexisting folders1....");
			FindFoldersResults findFolders;
			do {
			findFolders = service.findFolders(folderIds, folderView);
			logger.debug("....getexisting folders2....");
			for (Folder folder : findFolders.getFolders()) {
				String folderName = folder.getDisplayName();
				logger.debug(folder.getChildFolderCount() + "..folders..." + folder.getDisplayName() + "...." + folder.getId().getUniqueId());
				if (folder.getParentFolderId() != null) {
					String parentName = folderMap.get(folder.getParentFolderId().getUniqueId());
					if (!StringUtils.isEmpty(parentName)) {
						logger.debug("...opareeeee ... " + parentName);
						folderName = parentName + "/" + folderName;
					}
				}
				folderMap.put(folder.getId().getUniqueId(), folderName);
			}
			// The offset moves to the next page only when more results exist; the do-while then
			// repeats the search from that offset.
			if (findFolders.isMoreAvailable()) {
				folderView.setOffset(findFolders.getNextPageOffset());
			}
			} while (findFolders.isMoreAvailable());
		} catch (RuntimeException ee) {
			logger.error("...runtime..." + ee.getMessage());

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("... ERRORR...... " + e.getMessage());
		} catch (Error ee) {
			ee.printStackTrace();

			logger.error("... ERRORR...... " + ee.getMessage());
		}
		return folderMap;
	}

	/**
	 * Restores every stored version of one file under distinct names. The first copy of each path
	 * and name keeps its name, and later copies get (Version-n) before the extension: three copies
	 * of report.txt become report.txt, report(Version-2).txt and report(Version-3).txt. A name
	 * without an extension gets the suffix at the end. Each version gets its own record unless it
	 * was modified after the cut-off.
	 */
	private void storeRestoreElementsForAllVersions(RestoreEvents restoreEvents, int cloudId, Device device, RestoreBackUpImage backupImage) {
		// get all versions, number duplicate file names and save each one
		Map<String, Long> fileVersionMapTemp = new HashedMap();
		List<BackUpImage> backUpImages = utilServiceObj.getAllVersionsFromBackupImage(cloudId, backupImage.getDevicePath(),
				backupImage.getFileName(), device);
		// add numbering
		logger.debug(".....versions.... " + backUpImages.size());
		for (BackUpImage backUpImage : backUpImages) {
			// The key joins path and name with no separator, and the versions are numbered in the
			// order the lookup returns them.
			String mapKey = backUpImage.getDevicePath() + backUpImage.getFileName();
			if (fileVersionMapTemp.containsKey(mapKey)) {
				Long versionVal = fileVersionMapTemp.get(mapKey);
				fileVersionMapTemp.remove(mapKey);
				long newVersion = versionVal + 1;
				fileVersionMapTemp.put(mapKey, newVersion);
				String newFileName;
				if (StringUtils.isNotEmpty(FilenameUtils.getExtension(backUpImage.getFileName()))) {
					int lastDot = backUpImage.getFileName().lastIndexOf('.');
					newFileName = backUpImage.getFileName().substring(0, lastDot) + VERSION + newVersion + ")"
							+ backUpImage.getFileName().substring(lastDot);
				} else {
					newFileName = backUpImage.getFileName() + VERSION + newVersion + ")";
				}
				logger.debug(".....new file name ... " + newFileName);
				backUpImage.setFileName(newFileName);
			} else {
				fileVersionMapTemp.put(mapKey, (long) 1);
			}
		}
		for (BackUpImage image : backUpImages) {
			boolean restoreAllowed = true;
			if (restoreEvents.getRestoreDataBefore() > 0
					&& image.getLastServerModifiedTime() > restoreEvents.getRestoreDataBefore()) {
				restoreAllowed = false;
			}
			if (restoreAllowed) {
				OfficeRestoreFileInfo officeRestoreFileInfo = new OfficeRestoreFileInfo();
				// Each record takes the version's id and renamed name, but the item id, size and
				// path of the image that was selected for restore.
				officeRestoreFileInfo.setBackupId(image.getId().toString());
				officeRestoreFileInfo.setFileName(image.getFileName());
				officeRestoreFileInfo.setRestoreEventId(restoreEvents.getId().toString());
				officeRestoreFileInfo.setOdItemId(backupImage.getOdItemId());
				officeRestoreFileInfo.setSize(backupImage.getSize());
				officeRestoreFileInfo.setFilePath(backupImage.getDevicePath());
				utilServiceObj.saveOfficeRestoreFileInfo(cloudId, officeRestoreFileInfo);
			}
		}

	}

	/**
	 * Source fields come from the backed-up device and the "restore by" fields from the
	 * destination device, while the user name comes from the batch.
	 */
	private void updateRestoreHistoryValues(BackupBatch backupBatch, Device device, String totalSizeRestore, String destFolder,
			boolean restoredInDiffPath, RestoreHistory restoreHistoy, Device destDevice) {
		restoreHistoy.setUserName(device.getUserName());
		restoreHistoy.setDeviceName(device.getDeviceName());
		restoreHistoy.setDeviceUUID(device.getDeviceUUID());
		restoreHistoy.setRestoreByDeviceName(destDevice.getDeviceName());
		restoreHistoy.setRestoreByUserName(backupBatch.getUserName());
		restoreHistoy.setRestoreByDeviceUUID(destDevice.getDeviceUUID());
		restoreHistoy.setRestoredSize(totalSizeRestore);
		restoreHistoy.setDestFolder(destFolder);
		restoreHistoy.setRestoredInDiffPath(restoredInDiffPath);
	}

	/**
	 * Keeps one history entry per batch id. With no entry yet, it copies the batch into a new one,
	 * sets the folder, size and destination, saves it and sends the restore mail. An existing
	 * entry only gets the uploaded size, destination and different-path flag updated. A batch with
	 * no id is saved without mail. Errors are logged, not rethrown.
	 */
	private void saveRestoreHistory(int cloudId, String restoreFolder, BackupBatch backupBatch, String totalSizeRestore, String destFolder,
			boolean restoredInDiffPath, Device device, Device destDevice, String cloudName,
			NotifierEmailBodyElement notifierEmailBodyElement, User user1, String destinationOneDriveUserId) {
		RestoreHistory restoreHistoy = new RestoreHistory();
		try {
			if (backupBatch.getId() != null) {
				RestoreHistory history = utilServiceObj.getRestoreHistoryById(cloudId, backupBatch.getId());
				if (history == null) {
					logger.debug(destDevice.getDeviceName() + "...totalSizeRestore...." + totalSizeRestore);
					BeanUtils.copyProperties(backupBatch, restoreHistoy);
					if (!StringUtils.isEmpty(restoreFolder)) {
						restoreHistoy.setRestoreFolder(restoreFolder);
					}
					updateRestoreHistoryValues(backupBatch, device, totalSizeRestore, destFolder, restoredInDiffPath, restoreHistoy,
							destDevice);
					if (StringUtils.isNotEmpty(destinationOneDriveUserId)) {
						// With a destination drive user, the "restore by" device name becomes
						// "<user>'s OneDrive" here, but just the bare user id in the branch for a
						// batch without an id.
						restoreHistoy.setRestoreByDeviceName(destinationOneDriveUserId + "'s OneDrive");
					}
					utilServiceObj.saveRestoreHistory(cloudId, restoreHistoy);
					sendEmailForRestore(cloudId, device, cloudName, notifierEmailBodyElement, user1, destDevice,
							restoreHistoy.getRestoreByUserName(), backupBatch);
				} else {
					logger.debug(backupBatch.getUploadedSize() + "......restore history already exists :" + backupBatch.getId() + "...."
							+ backupBatch.getStatus());
					history.setRestoredSize(backupBatch.getUploadedSize());
					history.setDestFolder(destFolder);
					history.setRestoredInDiffPath(restoredInDiffPath);
					utilServiceObj.saveRestoreHistory(cloudId, history);
				}
			} else {
				BeanUtils.copyProperties(backupBatch, restoreHistoy);
				updateRestoreHistoryValues(backupBatch, device, totalSizeRestore, destFolder, restoredInDiffPath, restoreHistoy, destDevice);
				if (StringUtils.isNotEmpty(destinationOneDriveUserId)) {
					restoreHistoy.setRestoreByDeviceName(destinationOneDriveUserId);
				}
				utilServiceObj.saveRestoreHistory(cloudId, restoreHistoy);
			}
		} catch (Exception e) {
			logger.trace("Error failed to saveRestoreHistory..." + e);
			logger.error("Error failed to saveRestoreHistory ..." + e.getMessage());
		}
	}

	/**
	 * Fills the mail element and sends the "restore-initiated" action. The recipient is the
	 * initiating user's email, unless the device belongs to someone else, in which case the device
	 * owner's email is used. The element's device name is overwritten with the destination
	 * device's name, and any error is logged.
	 */
	private void sendEmailForRestore(int cloudId, Device device, String cloudName, NotifierEmailBodyElement notifierEmailBodyElement,
			User user1, Device destDevice, String actionBy, BackupBatch backupBatch) {
		try {
			String userName = user1.getUserName();
			logger.debug(device.getUserName() + "...start mail restore... " + userName);
			String emailId = user1.getEmailId();
			String actionOn = device.getUserName();
			notifierEmailBodyElement.setRestoreDeviceName(device.getDeviceName());
			notifierEmailBodyElement.setNotifyAllAdmins(true);
			notifierEmailBodyElement.setUserName(userName);
			notifierEmailBodyElement.setCloudId(cloudId);
			notifierEmailBodyElement.setCloudName(cloudName);
			notifierEmailBodyElement.setDeviceName(destDevice.getDeviceName());
			notifierEmailBodyElement.setBatchStartTimestamp(backupBatch.getBatchStartTimestamp());
			if (!(device.getUserName().equalsIgnoreCase(userName))) {
				User user = utilServiceObj.getUserInfoByName(cloudId, device.getUserName());
				emailId = user.getEmailId();
			}
			notifierEmailBodyElement.setUserName(userName);
			sendEmail("restore-initiated", actionOn, actionBy, emailId, notifierEmailBodyElement, device.getDeviceUUID());
			logger.debug(userName + "...end mail restore... " + emailId);
		} catch (Exception e) {
			logger.error("error trying to send mail .." + e.getMessage());
		}
	}

	/**
	 * Keeps only the newest image, by last server modified time, for each file name among images
	 * with no device path, and for each path and name pair among the rest. Two a.txt images under
	 * Docs modified at 100 and 200 reduce to the one at 200. The output order follows the grouping
	 * maps, which is unspecified.
	 */
	private List<RestoreBackUpImage> getFilteredBackupImageListByGrouping(List<RestoreBackUpImage> backUpImages) {
		logger.debug("Inside grouping backup images");
		List<RestoreBackUpImage> filteredBackUpImages = new ArrayList<>();
		backUpImages.stream().filter(p -> p.getDevicePath() == null).collect(Collectors.toList()).stream()
				.collect(Collectors.groupingBy(RestoreBackUpImage::getFileName)).entrySet().stream()
				.forEach(p -> filteredBackUpImages.add(p.getValue().stream()
						.sorted(Comparator.comparing(RestoreBackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		Map<String, Map<String, List<RestoreBackUpImage>>> map = backUpImages.stream()
				.filter(p -> p.getDevicePath() != null).collect(Collectors.groupingBy(RestoreBackUpImage::getDevicePath,
						Collectors.groupingBy(RestoreBackUpImage::getFileName)));
		for (Map.Entry<String, Map<String, List<RestoreBackUpImage>>> entry : map.entrySet()) {
			entry.getValue().entrySet().stream().forEach(p -> filteredBackUpImages.add(p.getValue().stream()
					.sorted(Comparator.comparing(RestoreBackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		}
		return filteredBackUpImages;
	}

	/**
	 * Turns a list of images into one record each, or into versioned records, skipping anything
	 * newer than the cut-off. For Outlook devices the sent date, when present, replaces the
	 * modified time in that check: with a cut-off of 1000, a mail sent at 1500 is skipped. A
	 * cut-off of 0 or less disables the check.
	 */
	private void updateFilesForRestore(RestoreEvents restoreEvents, int cloudId, Device device, String cloudName, String userName,
			List<RestoreBackUpImage> backupImages, long restoreDateBefore, Set<String> folderSet) {
		logger.debug(restoreDateBefore + "....oveall files.. " + backupImages.size());
		if (!CollectionUtils.isEmpty(backupImages)) {
			for (RestoreBackUpImage backupImg : backupImages) {
				long serverModifiedTime = backupImg.getLastServerModifiedTime();
				boolean isOutlook = device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.toString());
				if (isOutlook && (backupImg.getSentDate() != null)) {
					serverModifiedTime = backupImg.getSentDate().getTime();
					Date date = new Date(serverModifiedTime);
					// The formatted date is only written to the log.
					SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					String dateText = df2.format(date);
					logger.debug("....outlook sent date ...." + dateText);
				}
				if (restoreDateBefore > 0) {
					if (serverModifiedTime > restoreDateBefore) {
						continue;
					}
				}
				if (restoreEvents.isRestoreAllVersions()) {
					storeRestoreElementsForAllVersions(restoreEvents, cloudId, device, backupImg);
				} else {
					OfficeRestoreFileInfo officeRestoreFileInfo = new OfficeRestoreFileInfo();
					officeRestoreFileInfo.setBackupId(backupImg.getId().toString());
					officeRestoreFileInfo.setRestoreEventId(restoreEvents.getId().toString());
					officeRestoreFileInfo.setFilePath(backupImg.getDevicePath());
					officeRestoreFileInfo.setFileName(backupImg.getFileName());
					officeRestoreFileInfo.setDeviceUUID(backupImg.getDeviceUUID());
					// Each record's device path goes into folderSet so the mailbox restore can
					// create all target folders before the first item is placed.
					folderSet.add(backupImg.getDevicePath());
					utilServiceObj.saveOfficeRestoreFileInfo(cloudId, officeRestoreFileInfo);
				}
			}
		}
	}

	/**
	 * Divides by 1024 and rounds to two decimals with DecimalFormat's default half-even rounding,
	 * so 1536 gives 1.5 and 1000 gives 0.98; the rounded text is parsed back with parseDouble.
	 */
	public static double getSizeinMb(long size) {
		double m = (size / 1024.0);
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(m));
	}

	/**
	 * Carries the values that sendEmail puts into the notification JSON. Being an inner class,
	 * each instance is tied to the enum instance.
	 */
	class NotifierEmailBodyElement {
		private int cloudId;
		private String cloudName;
		private String userName;
		private String deviceName;
		private String restoreDeviceName;
		private String restoreFolder;
		private String noOfFilesBackedUp;
		private String totalBackupSize;
		private boolean notifyAllAdmins;
		private long batchStartTimestamp;
		private long batchEndTimestamp;

		public long getBatchStartTimestamp() {
			return batchStartTimestamp;
		}

		public void setBatchStartTimestamp(long batchStartTimestamp) {
			this.batchStartTimestamp = batchStartTimestamp;
		}

		public long getBatchEndTimestamp() {
			return batchEndTimestamp;
		}

		public void setBatchEndTimestamp(long batchEndTimestamp) {
			this.batchEndTimestamp = batchEndTimestamp;
		}

		public String getDeviceName() {
			return deviceName;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}

		public String getRestoreDeviceName() {
			return restoreDeviceName;
		}

		public void setRestoreDeviceName(String restoreDeviceName) {
			this.restoreDeviceName = restoreDeviceName;
		}

		public String getRestoreFolder() {
			return restoreFolder;
		}

		public void setRestoreFolder(String restoreFolder) {
			this.restoreFolder = restoreFolder;
		}

		public String getTotalBackupSize() {
			return totalBackupSize;
		}

		public void setTotalBackupSize(String totalBackupSize) {
			this.totalBackupSize = totalBackupSize;
		}

		public String getNoOfFilesBackedUp() {
			return noOfFilesBackedUp;
		}

		public void setNoOfFilesBackedUp(String noOfFilesBackedUp) {
			this.noOfFilesBackedUp = noOfFilesBackedUp;
		}

		public boolean isNotifyAllAdmins() {
			return notifyAllAdmins;
		}

		public void setNotifyAllAdmins(boolean notifyAllAdmins) {
			this.notifyAllAdmins = notifyAllAdmins;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public int getCloudId() {
			return cloudId;
		}

		public void setCloudId(int cloudId) {
			this.cloudId = cloudId;
		}

		public String getCloudName() {
			return cloudName;
		}

		public void setCloudName(String cloudName) {
			this.cloudName = cloudName;
		}
	}

	/**
	 * Synchronized so that two jobs never take the same event at once. An empty queue is refilled
	 * first, and if it is still empty the method sleeps 10 seconds and returns null. The head
	 * event is taken and its id added to batchUnderProcess. If the head's id is already in
	 * progress, it is dropped, the method sleeps 5 seconds when that left the queue empty, and it
	 * calls itself again, which may trigger a refill.
	 */
	private synchronized RestoreEvents getRestoreEventsFromOneDriveServer() {
		// Events are always fetched for cloud 1, whatever cloud the caller is working on.
		int cloudId = 1;
		logger.debug("... inside getRestoreEventsFromOneDriveServer... ");
		if (CollectionUtils.isEmpty(batchList)) {
			batchList = getBatchFromList(cloudId);
			if (CollectionUtils.isEmpty(batchList)) {
				try {
					logger.debug("...batch Completed ... ");
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
				return null;
			}
		}
		RestoreEvents restoreEvents = batchList.get(0);
		if (restoreEvents != null) {
			if (batchUnderProcess.contains(restoreEvents.getId().toString())) {
				batchList.remove(restoreEvents);
				logger.debug(batchList.size()+"..only one 5...");
				if(batchList.size() == 0)
				{
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return getRestoreEventsFromOneDriveServer();
			}
			batchList.remove(restoreEvents);
			batchUnderProcess.add(restoreEvents.getId().toString());
		}
		logger.debug("...after bkp batch list size....." + batchList.size());
		return restoreEvents;
	}

	/**
	 * Runs once per instance, because both fields are reused after the first call. Each tick
	 * blocks the timer thread on pool.take() until a worker job finishes, then submits a
	 * replacement, which keeps the number of jobs in flight constant. A failure in one tick is
	 * logged and the next tick tries again.
	 */
	public void checkThreadStatusAndStartUpload(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		if (backupTimer == null) {
			backupTimer = new Timer();
		}
		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed>>>>>>>>");
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							callRestoreFiles(cloud, executor, pool);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}
				}
			};
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}
	}

	/**
	 * Appends to the shared batchList instead of replacing it, and returns that same list. For
	 * each policy, each event is copied and tagged with the policy's name and object. Events of
	 * the endpoint-to-drive policy are added only when this component is the chosen gateway. Under
	 * a PRIORITY search policy that is the first gateway in the policy's list; otherwise it is the
	 * first of all gateways for cloud 1.
	 */
	private List<RestoreEvents> getBatchFromList(int cloudId) {
		List<OfficeBackupPolicy> list = utilServiceObj.getPolicyForBluKrypt(cloudId);
		List<RestoreEvents> batchListVal = new ArrayList<>();
		if (batchList == null) {
			batchList = new ArrayList<>();
		}
		for (OfficeBackupPolicy oneDriveBackupPolicy : list) {
			batchListVal = uploadService.getRestoreEventsList(cloudId, oneDriveBackupPolicy.getPolicyName());
			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...mailrestorebatchsize.." + batchListVal.size(),
					PCHelperConstant.isBrevityLogging());
			for (RestoreEvents restoreEvents : batchListVal) {
				RestoreEvents newevents = new RestoreEvents();
				BeanUtils.copyProperties(restoreEvents, newevents);
				newevents.setOfficePolicyName(oneDriveBackupPolicy.getPolicyName());
				newevents.setOfficeBackupPolicy(oneDriveBackupPolicy);
				batchList.add(newevents);
			}
		}
		logger.debug("inside getting endpoint to onedrive restore events..");
		List<RestoreEvents> batchListValC2C = new ArrayList<>();
		batchListValC2C = uploadService.getRestoreEventsList(cloudId, "pb-endpoint-to-onedrive-restore");
		for (RestoreEvents restoreEvent : batchListValC2C) {
			logger.debug("current event:" + restoreEvent.getOfficePolicyName());
			// Events returned for this policy name are checked again by their own policy name
			// before use.
			if (restoreEvent.getOfficePolicyName().equalsIgnoreCase("pb-endpoint-to-onedrive-restore")) {
				String userName = restoreEvent.getUserName();
				logger.debug("userName:" + userName);
				User user = utilServiceObj.getUserInfoByName(1, userName);
				logger.debug(PCHelperConstant.getComponentName() + "...user..." + user.getPolicyName());
				BackupPolicy policy = utilServiceObj.getBackupPolicy(1, user.getPolicyName());
				logger.debug("policy..." + policy.getPolicyName() + "..." + policy.getSearchAlgoForPg());
				if (policy.getSearchAlgoForPg().equalsIgnoreCase("PRIORITY")) {
					logger.debug("inside prioirty..." + policy.getPolicyName() + "..." + policy.getSearchAlgoForPg());
					logger.debug("policy..." + policy.getPrivacyGateways().get(0).getGatewayName() + "..."
							+ PCHelperConstant.getComponentName());
					if (policy.getPrivacyGateways().get(0).getGatewayName()
							.equalsIgnoreCase(PCHelperConstant.getComponentName())) {
						batchList.add(restoreEvent);
					}
				} else {
					List<PrivacyGateway> gateways = utilServiceObj.getAllPrivacyGateways(1);
					String compName = gateways.get(0).getGatewayName();
					if (PCHelperConstant.getComponentName().equalsIgnoreCase(compName)) {
						batchList.add(restoreEvent);
					}
				}

			}
		}
		return batchList;
	}
	/**
	 * Two separate writes: first the status with the error code, then the restored count and size
	 * with a final 0 argument.
	 */
	private void updateBatchAndOverview(int cloudId, ObjectId backupBatchId, String status, String deviceUUID, int errorCode,
			int restoredFiles, long restoredSize) {

		utilServiceObj.updateBackupBatch(cloudId, backupBatchId, status, errorCode);
		utilServiceObj.updateBackupBatch(cloudId, String.valueOf(backupBatchId), restoredFiles, restoredSize, 0);
	}

	/**
	 * Only sets the flag; it does not stop the timer, the pool or a restore that is running.
	 */
	public void shutdown() {
		shutdown = true;
	}

	/**
	 * Turns a null or empty result into a new empty list, so callers can iterate without a null
	 * check.
	 */
	private List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(int cloudId, String batchId) {
		List<OfficeRestoreFileInfo> list = utilServiceObj.getOfficeRestoreFileInfoFromListForBatchId(cloudId, batchId);
		if (CollectionUtils.isEmpty(list)) {
			return new ArrayList<>();
		}
		return list;
	}

	/**
	 * Writes the uploaded count and size to both the batch and the device overview, passing the
	 * batch's total size for the overview. Any error is logged and not rethrown.
	 */
	public void updateBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, Long size) {
		logger.debug("calling backup Batch ..." + backupBatchOdb.getNoOfFiles());
		try {
			int cloudId = cloud.getCloudId();
			logger.debug(" ************ ");
			utilServiceObj.updateBackupBatch(cloudId, backupBatchOdb.getId().toString(), uploadedFiles, size, 0);
			utilServiceObj.updateUplodedFilesInBackupOverView(cloudId, backupBatchOdb.getDeviceUUID(), uploadedFiles, size,
					backupBatchOdb.getTotalSizeToUpload());
			logger.debug("[backupBatch][" + backupBatchOdb.getUserName() + "][" + backupBatchOdb.getDeviceUUID() + "]["
					+ backupBatchOdb.getId() + "][" + backupBatchOdb.getStatus() + "][" + backupBatchOdb.getBatchStartTimestamp() + "]["
					+ backupBatchOdb.getBatchEndTimestamp() + "]");
		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling backup Batch ...");
	}

	/**
	 * Reads the done count from a "done/total" string: empty input becomes "0/0" and gives 0, and
	 * "7/20" gives 7.
	 */
	long getActualUploadedFiles(String uploadedFiles) {
		if (StringUtils.isEmpty(uploadedFiles)) {
			uploadedFiles = "0/0";
		}
		String[] parts = uploadedFiles.split("/");
		return Long.parseLong(parts[0]);
	}

	/**
	 * Saves a fresh batch record under the same id with status STARTED, job type RESTORE and both
	 * timestamps set to now. The uploaded field is "uploadedFiles/noOfFiles", so 12 files done out
	 * of 40 gives "12/40". The device's RESTORE_CREATED event hub entries are then removed. Errors
	 * are logged, not rethrown.
	 */
	public void startBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles) {
		logger.debug("calling start restore backup Batch ...");
		try {
			int cloudId = cloud.getCloudId();
			String jobType = "RESTORE";
			String totalNoOfFiles = "" + backupBatchOdb.getNoOfFiles();
			String deviceUUID = backupBatchOdb.getDeviceUUID();
			Device device = utilServiceObj.getDeviceForUUID(cloudId, deviceUUID);
			BackupBatch backupBatch = new BackupBatch();
			backupBatch.setId(backupBatchOdb.getId());
			backupBatch.setUserName(backupBatchOdb.getUserName());
			backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
			backupBatch.setDeviceUUID(deviceUUID);
			backupBatch.setStatus(STARTED);
			backupBatch.setJobType(jobType);
			backupBatch.setBatchStartTimestamp(System.currentTimeMillis());
			backupBatch.setTotalNoOfFiles(backupBatchOdb.getTotalNoOfFiles());
			backupBatch.setUploadedFiles(uploadedFiles + "/" + totalNoOfFiles);
			backupBatch.setDeviceName(device.getDeviceName());
			backupBatch.setBatchEndTimestamp(System.currentTimeMillis());
			backupBatch.setNoOfFiles(backupBatchOdb.getNoOfFiles());
			backupBatch.setTotalSizeToUpload(backupBatchOdb.getTotalSizeToUpload());
			backupBatch.setUploadedSize(backupBatchOdb.getUploadedSize());
			utilServiceObj.saveBackupBatch(cloudId, backupBatch);
			logger.debug("[backupBatch][" + backupBatch.getUserName() + "][" + backupBatch.getDeviceUUID() + "][" + backupBatch.getId()
					+ "][" + backupBatch.getStatus() + "][" + backupBatch.getBatchStartTimestamp() + "]["
					+ backupBatch.getBatchEndTimestamp() + "]");
			logger.debug(" before updateoverview..");
			utilServiceObj.deleteEventHubForDeviceUUID(cloudId, deviceUUID,
					PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
			logger.debug(" after updateoverview..");
		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling method backup Batch ...");
	}

	private String gettimeZoneInUTC() {
		// zone offset of the current time, formatted like +0530
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		// A Date holds no zone and SimpleDateFormat uses the JVM default zone, so the GMT calendar
		// does not change the offset that is printed.
		Date currentLocalTime = calendar.getTime();
		logger.debug("currentLocalTime" + currentLocalTime);
		DateFormat date = new SimpleDateFormat("Z");
		String localTime = date.format(currentLocalTime);
		logger.debug("GMT" + localTime);
		return localTime;
	}

	/**
	 * Formats the time with DD_MMM_YYYY_HH_MM_SS in the JVM default zone, and returns null if
	 * formatting throws.
	 */
	private String getDateFromTimeStamp(long timestamp) {
		String bkpEndTime = null;
		try {
			logger.debug("bodyElement.getBatchStartTimestamp()" + timestamp);
			Date date = new Date(timestamp);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DD_MMM_YYYY_HH_MM_SS);
			bkpEndTime = simpleDateFormat.format(date);
		} catch (Exception e1) {
			logger.error("error....", e1);
			e1.printStackTrace();
		}
		return bkpEndTime;
	}

	/**
	 * Posts the notification as JSON to the portal's mail endpoint for this cloud, marked as an
	 * internal call, with the backups-done count sent both as a header and in the body. The start
	 * time is sent as the formatted time followed by "(GMT<offset>)", or as an empty string when
	 * formatting failed. Only IOException is caught, and the response status is only logged.
	 */
	private void sendEmail(String action, String actionOn, String actionBy, String emailId, NotifierEmailBodyElement bodyElement,
			String deviceUUID) {
		try {
			logger.debug(bodyElement.getNoOfFilesBackedUp() + ".. first email12 completion...." + bodyElement.getTotalBackupSize());
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl().trim() + "/paracloud/cloud/"
					+ bodyElement.getCloudName() + "/mail";
			logger.debug(bodyElement.getNoOfFilesBackedUp() + ".. first email url with dev details s...." + url);
			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("isInternalCall", "true");
			httpPost.setHeader("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));
			JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy", actionBy);
			emailDetails.put("action", action);
			emailDetails.put("actionOn", actionOn);
			emailDetails.put("toUser", true);
			emailDetails.put("userName", bodyElement.getUserName());
			emailDetails.put("deviceUUID", deviceUUID);
			emailDetails.put("bodyData", bodyElement.getRestoreDeviceName());
			emailDetails.put("fileName", bodyElement.getRestoreFolder());
			emailDetails.put("customMailMessage", String.valueOf(bodyElement.getTotalBackupSize()));
			emailDetails.put("deviceName", String.valueOf(bodyElement.getDeviceName()));
			emailDetails.put("totalStorageUtilized", String.valueOf(bodyElement.getTotalBackupSize()));
			emailDetails.put("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));
			emailDetails.put("toAdmins", true);
			String bkpStartTime = getDateFromTimeStamp(bodyElement.getBatchStartTimestamp());
			if (bkpStartTime != null) {
				emailDetails.put("batchStartTimestamp", bkpStartTime.toString() + "(GMT" + gettimeZoneInUTC() + ")");
			} else {
				emailDetails.put("batchStartTimestamp", "");
			}
			StringEntity params = new StringEntity(emailDetails.toString());
			httpPost.setEntity(params);
			HttpResponse response = httpclient.execute(httpPost);
			logger.debug(actionBy + "..Send mail result status code :", response);

		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}
	}
}
