package com.pg.controller;

import com.mongodb.MongoException;
import com.zallavia.helper.clamavhelper.CheckClamAV;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.BackupElement;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.BackupService;
import com.pg.service.ChunkableUploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Spring creates one instance of this controller and shares it, so the executor field and the
 * synchronized methods isBackupAllowed and updateDeviceMapForChunk apply across every concurrent
 * request, not per request.
 */
@Controller
public class UploadController extends BaseController {

    /**
     * MemoryStore key for a Boolean flag; while it is absent the server counts as running, and
     * once it holds false the upload paths answer 502 and saveToInterimDb refuses to save.
     */
    private static final String IS_TOMCAT_RUNNING = "isTomcatRunning";
    private static Logger logger = LogManager.getLogger(UploadController.class);

    @Autowired
    private UploadService uploadService;

    @Autowired
    private ChunkableUploadService chunkableUploadService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private UtilService utilService;

    private static final String USER_STORAGE_LIMIT_REACHED = " User Storage limit reached ..... ";
    private static final String DIRECT_CALL_STORAGE_LIMIT1 = " direct call .... storage limit .......";
    /**
     * MemoryStore key for an Integer count of file registrations, read, incremented and written
     * back by insertEntryForBackupFromBK.
     */
    private static final String UPLOAD_COUNT = "uploadCount";

    /**
     * MemoryStore key for the shared overload map; keys are a device UUID plus HYPHEN_FULL or
     * HYPHEN_INCRE, values are the last time in epoch millis that the device sent a handshake or a
     * part.
     */
    private static final String DEVICEUUID_MAP_IN_MEMSTORE = "deviceUUIDMapInMemstore";

    /**
     * Suffixes used in overload map keys; getBluKryptBackupType turns the gateway type header into
     * one of them, and "-Both" means no preference, which blocks the displacement in
     * isBackupAllowed.
     */
    public static final String HYPHEN_BOTH = "-Both";
    private static final String HYPHEN_FULL = "-FULL";
    public static final String FILE_NOT_EXISTS = "File Not exists";
    private static final String HYPHEN_INCRE = "-INCRE";
    private static final String JOB_ID = "JobId";
    private static final String CHUNK = "chunk";
    private static final String UNABLE_TO_DELETE = " unable to delete ... ";
    private static final String PG_OVERLOAD_LIMIT_REACHED = " PG OVERLOAD limit reached ..... ";
    private static final String MSP_ENVIRONMENT_ENABLED = "MSP Environment Enabled";
    private static final String ALREADY_EXISTS = "ALREADY_EXISTS";
    private static final String BATCH_ID_LOG = "##batch id >>>>";
    private static final String IS_A_CHUNK_FILE = "isAChunkFile";
    private static final String PARACLOUD_CLOUD = "/paracloud/cloud/";
    private static final String BACKUP_ID = "backupId";
    private static final String FALSE = "false";
    private static final String IS_NORMAL_FILE = "isNormalFile";
    /**
     * Batch error codes that stop further parts of a running upload: the two stopped codes are
     * answered with 429 and the two paused codes with 428.
     */
    private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
    private static final String STOPPED_BACKUP_ADMIN_ERROR_CODE = "1209";
    private static final String PAUSED_BACKUP_ERROR_CODE = "1992";
    private static final String PAUSED_BACKUP_ADMIN_ERROR_CODE = "1208";

    private TimerTask contentChunkWatchTask = null;
    private Timer contentChunkWatchTimer = null;
    private static final String AV_SCAN_ENABLED = "AV Scan Enabled";
    /**
     * Upper bound compared against the getSizeinMb value of the file-size header; a sync file
     * whose value is larger is stored without the antivirus scan.
     */
    private static final int FILE_SIZE_4GB = 4000;

    static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Pool for content-chunk check jobs, created on the first content-chunk request with the
     * configured thread count and then reused by later requests.
     */
    private ExecutorService executor = null;
    /**
     * Serialises findAvgOfEntropies because getAvgEntropy always writes the same fixed input file
     * that the detection script reads; without the lock two uploads could overwrite each other's
     * averages before the script runs.
     */
    private static final Object RW_DETECTION_LOCK = new Object();

    /**
     * Reads the request body as a multipart stream and processes the parts in order. The first
     * part fixes the device, batch id and user for the whole request. Each part is checked and
     * then uploaded. Per-file totals are added up and, at the end, written to the batch and device
     * overview. Every rejection returns at once with its own status, and the parts already stored
     * stay stored.
     */
    @RequestMapping(value = "/upload/files/all", method = RequestMethod.POST)
    public void uploadMultiPartFiles(HttpServletRequest request, HttpServletResponse httpResponse) {
        logger.debug("Start multipart file DEBUG.........");
        // The client must separate parts with this exact delimiter, or skipPreamble finds no part
        // and the loop never runs.
        String boundary = "--PARABLUEOF";
        byte[] bryBytes = boundary.getBytes();
        String deviceUUID = "";
        String batchId = "";

        InputStream in = null;
        Map<String, String> headerMap = null;
        int response = 0;
        long startTimeStamp = System.currentTimeMillis();
        try {
            in = new BufferedInputStream(request.getInputStream(),
                    10240);
            // The 10 KB BufferedInputStream feeds MultipartStream, which scans for the boundary
            // through its own 4096-byte buffer.
            MultipartStream multipartStream = new MultipartStream(in, bryBytes,
                    4096);
            // skip initial preamble
            boolean nextPart = multipartStream.skipPreamble();
            logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
            boolean isFirstPart = false;
            int totalNoOfFiles = 0;
            long totalSize = 0;
            // Cloud id 1 is used for every lookup in this request, and the cloud's id and name are
            // taken from that record rather than from the headers.
            Cloud cloud = utilService.getCloud(1);
            Device device = null;
            int cloudId = cloud.getCloudId();
            String cloudName = cloud.getCloudName();
            String userName = "";
            boolean isFullBackup = false;
            boolean anySuccessUpload = false;
            List<BackupFile> failedList = new ArrayList<>();
            boolean isMSPEnv = false;
            long policyStorageSizeAllowed = 0l;
            List<String> entropyOp = new ArrayList<>();
            AtomicLong numberOfFilesInfected = new AtomicLong(0);
            long totalSizeToUpload = 0;
            int chunkCountToVerifyIncoming = 0;
            boolean isSync = false;
            // The returned flag is discarded here; the call still strips null entries from the
            // cloud's detail list and logs the result, and upload evaluates the license again for
            // each part.
            isLicenseEnabled(cloud, "RW License Allowed");

            while (nextPart) {
                String header = multipartStream.readHeaders();
                logger.debug(header + " header:");
                logger.debug(numberOfFilesInfected.get() + " numberOfFilesInfected:::");
                headerMap = parseHeader(header);

                // isSync only changes when a part carries a non-empty header, so a part without
                // the header keeps the value of the previous part.
                if (!StringUtils.isEmpty(headerMap.get("isSync"))) {
                    isSync = Boolean.parseBoolean(headerMap.get("isSync"));
                }

                // Checked for every part, so a shutdown that begins during a long request rejects
                // the remaining parts with 502.
                boolean isTomcatRunning = true;
                if (MemoryStore.get(IS_TOMCAT_RUNNING) != null) {
                    isTomcatRunning = ((Boolean) MemoryStore.get(IS_TOMCAT_RUNNING)).booleanValue();
                }
                printLogs("........Is tomcat running........." + isTomcatRunning, PCHelperConstant.isBrevityLogging());

                if (!isTomcatRunning) {
                    httpResponse.setStatus(502);
                    logger.error("..Tomcat is going to be stopped.. so not accepting backup....");
                    return;

                }
                // Waiting mechanism on load limit changed....
                if (MemoryStore.get("threadsCountModified") != null) {
                    // updateProperties stores the reload time under threadsCountModified. For
                    // 240000 ms after that, every part is answered with 502. Example: a reload at
                    // time T and a part at T+100000 give diff 100000, so the part is rejected; the
                    // first part after T+240000 deletes the marker and the overload map, so the
                    // overload accounting starts again from empty.
                    long diff = getTheadsModifiedValDiff();
                    if (diff <= 240000L) {
                        httpResponse.setStatus(502);
                        logger.error("..pg overload limit changed so wait for 4 mins...." + diff);
                        return;
                    } else {
                        logger.error("..pg overload limit changed waited for 4 mins...." + diff);
                        MemoryStore.delete("threadsCountModified");
                        MemoryStore.delete("deviceUUIDMapInMemstore");
                    }
                }

                /*
                 * Periodically re-check the PG overload limit; if it has been set to zero the
                 * backup is rejected.
                 */
                if (chunkCountToVerifyIncoming >= PCHelperConstant.getNumOfChunksToCheckPgOverloadLimit()) {
                    // The counter goes up on every part and triggers a check once it reaches the
                    // configured number. Example: with the number set to 50, parts 1 to 50 raise
                    // it to 50, and part 51 resets it to 0 and reads the live limit; a limit of 0
                    // rejects with 502.
                    chunkCountToVerifyIncoming = 0;
                    logger.error(userName + "..going to check overload limit...");
                    if (PCHelperConstant.getPGOverloadLimit() == 0) {
                        httpResponse.setStatus(502);
                        logger.error(userName + "...incoming set to zero..." + PG_OVERLOAD_LIMIT_REACHED);
                        return;
                    }
                } else {
                    chunkCountToVerifyIncoming++;
                }

                // Only the first part is read for device, batch id and user name; later parts
                // reuse these values even if their headers differ.
                if (!isFirstPart) {

                    deviceUUID = headerMap.get("deviceUUID");
                    batchId = headerMap.get("backupBatchId");
                    device = utilService.getDeviceForUUID(cloudId, deviceUUID);

                    if (device == null) {
                        httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        logger.error(userName + "...Invalid device......" + deviceUUID);
                        return;
                    }

                    // A device counts as a full backup until its overview records a first backup
                    // end time; this choice picks the map suffix used by updateDeviceMapForChunk.
                    isFullBackup = isDeviceFullBackup(cloudId, deviceUUID);
                    logger.debug("valof...batchid." + batchId + "..." + "-1".equals(batchId));
                    // An empty batch id or "-1" is answered with 502 and logged as an overload, so
                    // the client treats it the same way as a refused handshake.
                    if (StringUtils.isEmpty(batchId) || "-1".equals(batchId)) {
                        logger.debug("#$#$... batchid -1... " + batchId + "...device..." + deviceUUID);
                        httpResponse.setStatus(502);
                        logger.error(PG_OVERLOAD_LIMIT_REACHED);
                        return;
                    }

                    userName = headerMap.get("userName");
                    isFirstPart = true;

                }
                // The batch is fetched again for each part, so a stop or pause set while the
                // request is running takes effect at the next part.
                BackupBatch backupBatch = utilService.getBackupBatchById(cloudId, batchId);
                if ((null != backupBatch && StringUtils.isNotEmpty(backupBatch.getErrorCode())
                        && (backupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)
                        || backupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)
                        || backupBatch.getErrorCode().equals(STOPPED_BACKUP_ADMIN_ERROR_CODE)
                        || backupBatch.getErrorCode().equals(PAUSED_BACKUP_ADMIN_ERROR_CODE)))) {

                    if (backupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)
                            || backupBatch.getErrorCode().equals(STOPPED_BACKUP_ADMIN_ERROR_CODE)) {

                        httpResponse.setStatus(429);
                    } else {
                        httpResponse.setStatus(428);
                    }

                    // Closing the buffered request stream here means the rest of the body is never
                    // read; the finally block closes the request stream again.
                    if (in != null) {
                        in.close();
                    }
                    return;
                }

                // SIZE LIMIT CHECK
                updateDeviceMapForChunk(deviceUUID, isFullBackup);
                // Before this line, updateDeviceMapForChunk refreshes this device's timestamp in
                // the overload map, so the inactivity sweep in updateInterruptedBackup does not
                // treat a long upload as interrupted. The size is the header byte count rounded up
                // to whole KB and then divided by 1024 again.
                double fileSizeInMb = getFileSizeInMb(headerMap);
                User user = utilService.getUserInfoByName(cloudId, userName);

                // isMSPEnv is never reset inside the loop, so once any part finds the MSP license
                // entry, every later part of this request gets the policy check.
                List<CloudCustomisableDetails> cloudCustomisableDetails = utilService.getCloudLicenseDetails(cloudName);
                for(CloudCustomisableDetails cloudCustomisableDetail:cloudCustomisableDetails) {
                    if(MSP_ENVIRONMENT_ENABLED.equals(cloudCustomisableDetail.getName())) {
                        isMSPEnv=true;
                        break;
                    }
                }
                logger.debug("check if it is MSP Env={}",isMSPEnv);
                if(isMSPEnv) {
                    // Adds up the storage used by every device overview under the user's policy,
                    // then asks utilService whether this file would go past the policy's allowed
                    // size; if it would, the request ends with 507.
                    long MSPTotalStorageUsed=0;
                    String policyName = user.getPolicyName();
                    logger.debug("Env=MSP, user policyName={}",policyName);
                    BackupPolicy backupPolicy =null;

                    backupPolicy  = utilService.getBackupPolicy(cloudId,policyName);
                    policyStorageSizeAllowed = backupPolicy.getPolicyStorageSizeAllowed();
                    logger.debug("Env=MSP, policyStorageSizeAllowed={}",policyStorageSizeAllowed);

                    List<DeviceBackupOverView> deviceBackupOverviewForPolicy = utilService.getDeviceBkpOverviewForPolicyName(cloudId,
                            policyName);
                    logger.debug("total records of deviceBackupOverviewForPolicy={}",deviceBackupOverviewForPolicy.size());

                    for(DeviceBackupOverView overview:deviceBackupOverviewForPolicy) {
                        MSPTotalStorageUsed = MSPTotalStorageUsed + overview.getStorageUtilized();
                    }
                    logger.debug("Env=MSP, total storage used till now={}",MSPTotalStorageUsed);
                    boolean isMSPPolicyLimitReached = false;
                    isMSPPolicyLimitReached = utilService.isMSPPolicyStorageLimitReached(policyStorageSizeAllowed,fileSizeInMb,MSPTotalStorageUsed);
                    if (isMSPPolicyLimitReached) {
                        httpResponse.setStatus(507);
                        logger.error(userName + "Env=MSP, Server disk full for policy name={}",policyName);
                        return;
                    }

                }

                // A suspended user is refused with 400 before any quota work, so nothing from this
                // part is stored.
                if (null != user && user.isSuspended()) {
                    logger.error("Cannot backup as user is suspended");
                    httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }

                // Sync uploads are checked against the sync quota by user name and cloud; backups
                // are checked per user and device.
                boolean isUserStorageLimitReached = false;
                if (isSync) {
                    isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(cloudId, fileSizeInMb,
                            user.getUserName(), cloudName);
                } else {
                    isUserStorageLimitReached = utilService.isUserStorageLimitReached(1,
                            fileSizeInMb, user, deviceUUID);
                }

                if (isUserStorageLimitReached) {
                    // Over quota: answers 449 and posts a warning mail request carrying the limit
                    // value from userStorageLimit and the device name.
                    httpResponse.setStatus(449);
                    double storageLimit = utilService.userStorageLimit(cloudId, cloudName, device);
                    sendWarningMail(headerMap, storageLimit, device.getDeviceName());
                    logger.error(userName + USER_STORAGE_LIMIT_REACHED);
                    return;
                }

                String miniCloudId = null;
                if (!StringUtils.isEmpty(headerMap.get("miniCloudId"))) {
                    miniCloudId = headerMap.get("miniCloudId");
                    logger.debug("MiniCloudId in upload controller : " + miniCloudId);
                }

                // A mini cloud id of "0" is skipped; any other id for a sync upload is looked up,
                // and a mini cloud that does not allow uploads ends the request with 405.
                if (isSync && miniCloudId != null && !miniCloudId.equalsIgnoreCase("0")) {
                    MiniCloud miniCloud = uploadService.getMiniCloudById(cloudId, miniCloudId);
                    if (miniCloud != null && !miniCloud.isAllowUpload()) {
                        httpResponse.setStatus(405);
                        logger.error(userName + "..minicloud upload limit reached...");
                        return;
                    }
                }

                /*
                 * check if user has backup target configuration
                 */
                if (isODBEnabled(cloud.getCloudCustomisableDetails()) && user != null
                        && !user.isBackupTargetAssigned()) {
                    // When the cloud has the "ODB Enabled" detail, a user with no backup target
                    // assigned is refused with 543 before any bytes are stored.
                    logger.debug(".....backupTargetAssigned is false so return..." + userName);
                    httpResponse.setStatus(543);
                    return;

                }

                String fileSizeInString = headerMap.get("file-size");
                // Compares the free space on the mount point with the file-size header in bytes;
                // see checkMachineStorage for how the two are compared.
                boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
                if (isMachineStorageReached) {
                    httpResponse.setStatus(507);
                    logger.error(userName + "...Server disk full...");
                    return;
                }

                // Collects the non-null actions of this device's event hub entries so the
                // restore-guard action can be tested below.
                List<EventHub> eventHubForDeviceUUID = uploadService.getEventHubForDeviceUUID(cloudId, deviceUUID);
                List<String> actions = eventHubForDeviceUUID.stream().filter(line -> Objects.nonNull(line.getAction()))
                        .map(line -> line.getAction()).collect(Collectors.toList());

                // With STOP_BACKUP_WHILE_RESTORE set, a backup part is refused with 500 while the
                // device's latest restore batch has status STARTED, ignoring case.
                if (actions.contains("STOP_BACKUP_WHILE_RESTORE")) {
                    logger.debug("STOP_BACKUP_WHILE_RESTORE.....is enabled..");
                    BackupBatch lastRestoreBatch = utilService.getLastRestoreBatch(cloudId, deviceUUID);
                    if (lastRestoreBatch != null && (!StringUtils.isEmpty(lastRestoreBatch.getStatus()))
                            && (lastRestoreBatch.getStatus().equalsIgnoreCase("STARTED"))) {
                        logger.debug("batch is started so return ....");
                        httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        return;

                    }
                }
                logger.debug("...valueof BatchID&...." + batchId + "...");
                // Preset to 500 so that a failure inside upload that does not set a status still
                // leaves an error; upload sets 200 itself on success.
                httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response = upload(headerMap, multipartStream, httpResponse, cloud, device, failedList, entropyOp, numberOfFilesInfected);
                // upload returns 400 only when the file record could not be created or its interim
                // save failed. The whole request then ends with 500 and skips the backup log and
                // batch totals, even for parts already stored.
                if (response == HttpServletResponse.SC_BAD_REQUEST) {
                    httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                // Chunk parts return 203, so only a registered whole file, an existing file or an
                // infected sync file sets this flag.
                if (!anySuccessUpload && response == HttpServletResponse.SC_OK) {
                    anySuccessUpload = true;
                }
                String isChunkOfAFile = FALSE;
                if (headerMap.get(IS_A_CHUNK_FILE) != null) {
                    isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);
                }

                String normalFile = "true";
                if (headerMap.get(IS_NORMAL_FILE) != null) {
                    normalFile = headerMap.get(IS_NORMAL_FILE);
                }
                boolean isChunkOfFile = Boolean.parseBoolean(isChunkOfAFile);
                boolean isNormalFile = Boolean.parseBoolean(normalFile);
                // Counts whole files only. Example: two files with file-size 1000 and 2500 plus
                // five chunk parts give totalNoOfFiles 2 and totalSize 3500.
                if (response == HttpServletResponse.SC_OK && !isChunkOfFile) {
                    totalNoOfFiles = totalNoOfFiles + 1;
                    long fileSize = Long.parseLong(headerMap.get("file-size"));
                    totalSize = totalSize + fileSize;
                }
                // Keeps the last non-zero planned size read from the batch, which is passed on
                // unchanged to the overview update.
                if (backupBatch != null && backupBatch.getTotalSizeToUpload() != 0) {
                    totalSizeToUpload = backupBatch.getTotalSizeToUpload();
                }

                logger.debug("Upload response code#####....." + response);
                logger.debug(numberOfFilesInfected.get() + " numberOfFilesInfected:::");
                // readBoundary returns false at the closing delimiter, which ends the loop after
                // the last part.
                nextPart = multipartStream.readBoundary();
            }
            // The backup log update uses the last part's headers for batch id, restart id and
            // cloud name, so that part must carry them; the failed list holds every file that
            // failed in this request.
            if (anySuccessUpload) {
                updateBackupLog(headerMap, false, failedList);
                httpResponse.setStatus(HttpServletResponse.SC_OK);
            }
            // update the batch and overview time.
            logger.debug("[backupBatch][" + userName + "][" + deviceUUID + "][" + batchId + "][" + startTimeStamp
                    + "][" + System.currentTimeMillis() + "]");
            logger.debug("numberOfFilesInfected"+numberOfFilesInfected);
            // Sync uploads leave the backup batch and overview untouched.
            if (!isSync) {
                utilService.updateBackBatchAndOverview(cloudId, batchId, totalNoOfFiles, totalSize, deviceUUID,
                        totalSizeToUpload, numberOfFilesInfected.get());
            }

        } catch (IOException e) {
            // An I/O failure is treated as an interrupted backup: the device's batch is marked
            // interrupted and both of its overload map entries are removed, which frees its slot
            // for other devices.
            closeInputStreamIfExists(request);
            logger.trace("" + e);
            utilService.updateInterruptedBackBatch(1, deviceUUID);
            if (MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE) != null) {
                @SuppressWarnings("unchecked")
                Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
                deviceUUIDMap.remove(deviceUUID + HYPHEN_FULL);
                deviceUUIDMap.remove(deviceUUID + HYPHEN_INCRE);
            }
            logger.error(batchId + ".....IOException While Uploading Multipart Files :" + e.getMessage());
        } catch (DataAccessResourceFailureException | MongoException excp) {
            // Database failures answer 500 without marking the batch interrupted; the finally
            // block still closes the request stream.
            logger.debug("................Inside DataAccessResourceFailureException..." + excp.getMessage());
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch (Exception e) {

            closeInputStreamIfExists(request);
            logger.trace("" + e);
            logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
        } finally {
            // Runs on every path, including the early returns inside the loop.
            closeInputStreamIfExists(request);
        }
        logger.debug("End multipart file.........DEBUG");
    }

    /**
     * Returns the milliseconds since the last property reload. If the marker is missing, the
     * subtraction from 0 gives the current epoch time, which always passes the 240000 ms wait; the
     * callers only call this while the marker is present.
     */
    private long getTheadsModifiedValDiff() {
        long existValue = 0l;
        if (MemoryStore.get("threadsCountModified") != null) {
            existValue = ((Long) MemoryStore.get("threadsCountModified"));
        }
        long diff = System.currentTimeMillis() - existValue;
        return diff;
    }

    /**
     * Handles one part. It reads the whole body into memory, builds two separate base64-decoding
     * streams over the same bytes (one is stored, the other feeds the entropy check, because a
     * stream can be read only once) and sorts the part by its headers. Return values tell the
     * caller what happened: 203 for a stored chunk that has no record yet, 200 for a registered,
     * already existing or infected sync file, 400 when registration or the interim save failed,
     * and 500 or 502 otherwise.
     */
    private int upload(Map<String, String> headerMap, MultipartStream multipartStream,
                       HttpServletResponse httpResponse, Cloud cloud, Device device, List<BackupFile> failedList, List<String> entropyOp, AtomicLong numberOfFilesInfected) {
        String backupId = "";
        String cloudName = "";
        String batchId = "";
        ByteArrayOutputStream restoreFileOutput = new ByteArrayOutputStream();
        boolean clientDedupEnabled = false;
        FileInfo fileInfo = null;
        InputStream inputStream = null;
        InputStream inputStream1 = null;
        boolean isSync = false;
        // Evaluated once per part; the result decides whether entropy is gathered and whether the
        // RW verdict is computed.
        Boolean isrwLicenseEnabled = isLicenseEnabled(cloud, "RW License Allowed");
        boolean isEncrypted=false;
        try {
            int cloudId = cloud.getCloudId();
            String deviceUUID = headerMap.get("deviceUUID");
            BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
            String chunkFilechecksum = headerMap.get("chunkFileMD5");
            String chunkFileName = headerMap.get("chunkFileName");
            batchId = headerMap.get("backupBatchId");
            String isChunkOfAFile = FALSE;
            String md5 = headerMap.get("fileMD5");
            String checkSum = md5;
            String isCompressed = headerMap.get("isCompressed");
            String isNormalFile = "true";
            if (headerMap.get(IS_A_CHUNK_FILE) != null) {
                isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);
            }
            if (headerMap.get(IS_NORMAL_FILE) != null) {
                isNormalFile = headerMap.get(IS_NORMAL_FILE);
            }
            logger.debug(BATCH_ID_LOG + batchId);
            // getChunkNames returns a fixed-size list when the header holds names and a growable
            // ArrayList when it is empty. The later list.add calls only run on an empty list, so
            // they never hit the fixed-size case.
            List<String> list = getChunkNames(headerMap);
            cloudName = bluKryptElement.getCloudName();

            String orgChunkName = null;
            if (Boolean.parseBoolean(isNormalFile)) {
                orgChunkName = checkSum;

            } else if (Boolean.parseBoolean(isChunkOfAFile)) {
                orgChunkName = chunkFileName;
            } else {
                orgChunkName = "chunkHeader";
            }

            // Reads the whole part body into memory, so the largest part a client may send is
            // bounded by heap size.
            multipartStream.readBodyData(restoreFileOutput);
            // Creating a stream from encoded string
            ByteArrayInputStream in = new ByteArrayInputStream(
                    restoreFileOutput.toByteArray());

            // decode stream using apache codec Base64 InputStream
            inputStream = new Base64InputStream(in, false);
            // creating another stream from the string
            ByteArrayInputStream in1 = new ByteArrayInputStream(
                    restoreFileOutput.toByteArray());

            // decode stream using apache codec Base64 InputStream
            inputStream1 = new Base64InputStream(in1, false);

            restoreFileOutput.flush();
            restoreFileOutput.close();

            // Builds the search-index storage path from today's date, the current millis and the
            // file MD5; see getFsPath.
            String fsPath = getFsPath(md5);
            String indexPath = null;
            boolean isSearchEnabled = false;
            if (!StringUtils.isEmpty(headerMap.get("isSync"))) {
                isSync = Boolean.parseBoolean(headerMap.get("isSync"));
            }
            // Check if search is enabled for the user's policy and the file extension
            if (cloud.getContentSearchEnabled() == 1) {

                if (!isSync) {
                    BackupPolicy backupPolicy = uploadService.getBackupPolicyForUser(cloudId,
                            bluKryptElement.getUserName());
                    boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),
                            backupPolicy.getSearchInclusionFilter(), backupPolicy.getFilterType());
                    if (backupPolicy.isContentIndexEnabled() && isFileAllowed) {
                        isSearchEnabled = false;
                    }

                } else {

                    // For sync uploads, search indexing applies only when the user's sync policy
                    // has content indexing on and checkForExtensions allows the file's extension.
                    User user = utilService.getUserInfoByName(cloudId, bluKryptElement.getUserName());
                    if (user != null) {
                        SyncPolicy syncPolicy = utilService.getSyncPolicy(cloudId, user.getSyncPolicyName());
                        if (syncPolicy != null) {
                            boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),
                                    syncPolicy.getSearchInclusionFilter(), syncPolicy.getFilterType());
                            if (syncPolicy.isContentIndexEnabled() && isFileAllowed) {
                                isSearchEnabled = true;
                            }
                        }
                    }

                }
            }
            // indexPath stays null unless search indexing applies; the chunk upload service
            // receives it either way.
            if (isSearchEnabled)
                indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia"
                        + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;

            // Whole files and chunks have their decoded bytes written by the chunk upload service
            // under a ChunkFileElement, which is named by the chunk name and checksum for chunks
            // and by the file MD5 otherwise.
            if (Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile)) {
                ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement,
                        chunkFilechecksum, chunkFileName, checkSum, list);
                String osType = headerMap.get("osType");
                checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream,
                        chunkFileElement, osType, indexPath, batchId);
                // For backups with the RW license and a policy that enables RW detection, entropy
                // lines for this part are appended to the caller's list. The figures from all
                // chunks of a file build up across parts until the file's chunk list arrives.
                if(!isSync) {
                    BackupPolicy backupPolicy = uploadService.getBackupPolicyForUser(cloudId, bluKryptElement.getUserName());
                    if (isrwLicenseEnabled && backupPolicy.isRwDetectionEnabled()) {
                       entropyOp = getEntropy(entropyOp, batchId, inputStream1, isChunkOfAFile, isCompressed, chunkFileElement);
                     }
                }
            } else {

                // A chunk-list part: the decoded text is split on commas into chunk names.
                // Example: "a1,b2,c3" gives [a1, b2, c3], and the MD5 of that exact text replaces
                // fileMD5 in the headers, so the record is keyed by the list's checksum.
                if (inputStream != null) {
                    list.clear();
                    StringWriter writer = new StringWriter();
                    IOUtils.copy(inputStream, writer);
                    String chunkList = writer.toString();
                    list = new ArrayList<>(Arrays.asList(chunkList.split(",")));
                    checkSum = MD5Generator.generateMD5OfString(chunkList);
                    headerMap.put("fileMD5", checkSum);
                }
            }
            // A chunk stops here with 203. The file record is created later, when the chunk list
            // for that file arrives in a later part.
            if (Boolean.parseBoolean(isChunkOfAFile)) {
                logger.debug(BATCH_ID_LOG + batchId + " $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
                closeInputStreamAndDelTempFile(inputStream);
                return 203;
            }
            if (!isSync && (!Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile))) {
                // By this point every remaining part is a whole file or a chunk list, so the RW
                // verdict is computed once per file from the entropy lines gathered from its
                // chunks.
                String fileName=headerMap.get("file-name");
                BackupPolicy bkpPolicy = uploadService
                        .getBackupPolicyForUser(cloudId, bluKryptElement.getUserName());
                if (isrwLicenseEnabled && bkpPolicy.isRwDetectionEnabled() && entropyOp.size()>0) {
                    isEncrypted = findAvgOfEntropies(entropyOp, fileName);

                }
                // Clearing empties the caller's list as well, so the next file in the request
                // starts with no entropy lines; the new ArrayList only replaces the local
                // reference.
                entropyOp.clear();
                entropyOp=new ArrayList<>();
                logger.debug(" after finding file entropy avg ..........." + entropyOp.size());
                if(isEncrypted) {
                  numberOfFilesInfected.incrementAndGet();
                }

            }
            logger.debug(numberOfFilesInfected+ ".. finally is encrypted ......" + isEncrypted);
            boolean isClamAVEnabled = false;
            // A sync upload on a cloud with the AV scan detail, whose user's sync policy is found,
            // is refused with 500 and no record when the scanner is not reachable.
            if (isSync && isClamAVScanEnabled(cloud)) {
                User user = utilService.getUserInfoByName(cloudId, bluKryptElement.getUserName());
                if (user != null) {
                    SyncPolicy syncPolicy = utilService.getSyncPolicy(cloudId, user.getSyncPolicyName());
                    if (syncPolicy != null) {
                        isClamAVEnabled = syncPolicy.isEnableAVScan();
                        if (!CheckClamAV.isclamAVAvaiable()) {
                            logger.debug("ClamAV is not running...");
                            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                            return 500;
                        }
                    }
                }
            }
            // The scan rebuilds the file from the chunk files in the device's temp batch folder
            // and scans that copy; files above FILE_SIZE_4GB are not scanned.
            if (isSync && isClamAVEnabled) {
                boolean isfileInfected = false;
                double fileSizeInMb = getSizeinMb(Long.parseLong(headerMap.get("file-size")));
                if (fileSizeInMb <= FILE_SIZE_4GB) {
                    String chunkTempFolder = PCHelperConstant.getMntTempChunkPath() + (device.getDeviceUUID())
                            + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
                    File uploadSyncPath = new File(chunkTempFolder);
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    File[] filesList = uploadSyncPath.listFiles();
                    File tempFolder = new File(uploadSyncPath.getAbsoluteFile() + "/temp");
                    File tempFile = new File(tempFolder.getAbsolutePath() + "/" + FilenameUtils.getName(bluKryptElement.getFileName()));
                    // Chunk files are gunzipped while they are joined unless the part is a normal
                    // file, and the MD5 digest is fed with the joined bytes.
                    createTempFile(md, filesList, tempFolder, tempFile, Boolean.parseBoolean(isNormalFile));
                    isfileInfected = CheckClamAV.isFileInfected(tempFile);
                    // An infected file is audited, the joined copy and every chunk file in the
                    // batch folder are deleted, and 200 is returned without creating a record, so
                    // the client moves on to the next file.
                    if (isfileInfected) {
                        logger.error("File is infected : " + bluKryptElement.getFileName());
                        addAuditHitsory(cloudName, bluKryptElement, device.getDeviceName());

                        try {
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            for (File file : filesList) {
                                if (file.isFile() && file.exists()) {
                                    file.delete();
                                }
                            }
                            httpResponse.setStatus(HttpServletResponse.SC_OK);
                            return 200;
                        } catch (Exception e) {
                            logger.error("Exception while delete temp files ", e);

                            return 200;
                        }
                    } else {

                        try {
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }

                        } catch (Exception e) {
                            logger.error("Exception while delete temp files ", e);

                        }
                    }
                }
            }
            logger.debug(" Before calling insert query not chunkable ...........");
            // Checked again just before the file is registered, so a shutdown that began while the
            // part was being read stops before any database write.
            boolean isTomcatRunning = true;
            if (MemoryStore.get(IS_TOMCAT_RUNNING) != null) {
                isTomcatRunning = ((Boolean) MemoryStore.get(IS_TOMCAT_RUNNING)).booleanValue();
            }
            logger.debug("........Is tomcat running........." + isTomcatRunning);

            if (!isTomcatRunning) {
                httpResponse.setStatus(502);
                logger.error("..Tomcat is going to be stopped.. so not accepting backup....");
                return 502;
            }

            // On any error this returns an element with no backup id, which leads to the 400
            // below.
            FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName,
                    bluKryptElement.getUserName(), device, batchId, isEncrypted);

            backupId = fileUploadDetailsElement.getBkpId();
            // An empty backup id means registration failed; returning 400 makes the caller end the
            // request.
            if (StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
                httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                closeInputStreamAndDelTempFile(inputStream);
                return HttpServletResponse.SC_BAD_REQUEST;
            }
            httpResponse.setStatus(HttpServletResponse.SC_OK);

            // A file that is already registered needs no chunk move or FileInfo, so it returns 200
            // right away.
            if (ALREADY_EXISTS.equalsIgnoreCase(fileUploadDetailsElement.getBkpId())) {
                closeInputStreamAndDelTempFile(inputStream);
                return HttpServletResponse.SC_OK;
            }
            // A single-part normal file with no chunk names uses its MD5 as its only chunk name,
            // matching the name createChunkFileElement gave it.
            if (CollectionUtils.isEmpty(list)) {
                logger.debug(BATCH_ID_LOG + batchId + " List is empty sooo adding md5checksum" + checkSum);
                list.add(checkSum);
            }
            if (!StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
                // save as a FileInfo record.
                fileInfo = getFileInfo(bluKryptElement, backupId, list);
                // The full-backup flag on the record comes from the part's isFullBackup header,
                // not from the device overview used for overload accounting.
                boolean isFullBackup = isFullBackupEnabled(headerMap);
                if (isFullBackup) {
                    fileInfo.setFullBackup(true);
                }
                fileInfo.setRebackupFile(false);

                // saveToInterimDb moves the chunks from the temp path; since isContentChunk is
                // false, a missing chunk throws and lands in the catch below.
                boolean saveSuccess = saveToInterimDb(fileInfo, cloudName, fileUploadDetailsElement, batchId,
                        bluKryptElement, chunkFilechecksum, isCompressed, list, false);
                // A failed save removes the registered record and lists the file as failed, so no
                // record is left without its chunks.
                if (!saveSuccess) {
                    uploadService.removeBackupFile(cloudId, backupId, device.getDestCollection());
                    addFailedFileList(headerMap, failedList);
                    httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    closeInputStreamAndDelTempFile(inputStream);
                    return HttpServletResponse.SC_BAD_REQUEST;
                }
                httpResponse.setStatus(HttpServletResponse.SC_OK);
                logger.debug(BATCH_ID_LOG + batchId + " End of uploading multi part file...........");

                // Content search

                logger.debug(".. start of adding search index...." + md5);
                // The device UUID is set here so that formSearchIndex can copy it into backup
                // index entries.
                bluKryptElement.setDeviceUUID(device.getDeviceUUID());
                if (isSearchEnabled) {
                    boolean isFileUnderMC = false;
                    if (!StringUtils.isEmpty(headerMap.get("miniCloudId"))) {
                        String miniCloudId = headerMap.get("miniCloudId");
                        if (!miniCloudId.isEmpty() && !miniCloudId.equalsIgnoreCase("0")) {
                            isFileUnderMC = true;
                        }
                    }
                    // A mini cloud id that is non-empty and not "0" marks the index entry as a
                    // mini cloud file.
                    SearchIndex index = formSearchIndex(1, bluKryptElement,
                            new ObjectId(backupId), fsPath, device.getId(), isFileUnderMC);
                    if (!isSync) {
                        index.setDeviceType(device.getDeviceType());
                        index.setDeviceName(device.getDeviceName());
                    }
                    utilService.addFileToTable(index, bluKryptElement.getCloudName());
                    logger.debug(index.getDeviceUUID() + ".. end of adding search index...." + index.getDeviceId());

                }
                // ENDOF Content Search

                closeInputStreamAndDelTempFile(inputStream);
                return HttpServletResponse.SC_OK;
            } else {
                logger.error(BATCH_ID_LOG + batchId + " Unable to get backupid from EBMS .. ");
                addFailedFileList(headerMap, failedList);
                httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                closeInputStreamAndDelTempFile(inputStream);
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
        } catch (Exception e) {
            // Any exception removes the record when one was registered (backupId may still be
            // empty), lists the file as failed and falls through to return 500.
            if (device != null) {
                utilService.deleteBackupFile(cloud.getCloudId(), backupId, device);
            }
            e.printStackTrace();
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.error(".Exception:", e);
            addFailedFileList(headerMap, failedList);
            logger.error(BATCH_ID_LOG + batchId + " Exception While Uploading :" + e.getMessage());
        } finally {
            // Closing again here is harmless; the decoded stream sits on a ByteArrayInputStream,
            // whose close does nothing.
            logger.debug("New finally for close inout stream..");
            try {
                closeInputStreamAndDelTempFile(inputStream);
            } catch (IOException e) {
                logger.error("couldn't close the input stream.." + e);
            }
        }
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    /**
     * True when any cloud detail is named "AV Scan Enabled", ignoring case.
     */
    private boolean isClamAVScanEnabled(Cloud cl) {
        boolean isClamAVScanEnabled = false;
        List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
        // Removes null entries from the cloud's own list in place, so the Cloud object passed in
        // is changed.
        list.removeAll(Collections.singleton(null));
        if (!CollectionUtils.isEmpty(list)) {
            for (CloudCustomisableDetails cloudPluginDetails : list) {
                if (cloudPluginDetails != null && StringUtils.isNotEmpty(cloudPluginDetails.getName())) {

                    if (AV_SCAN_ENABLED.equalsIgnoreCase(cloudPluginDetails.getName())) {
                        isClamAVScanEnabled = true;
                        break;
                    }
                }
            }
        }
        logger.debug("is ClamAV Scan Enabled...." + isClamAVScanEnabled);
        return isClamAVScanEnabled;
    }

    /**
     * Appends each regular file of the batch folder, in the order listFiles returns them, to
     * tempFile. Each file is gunzipped first unless isNormalFile is true, and the MD5 digest is
     * fed with the same bytes. The "temp" subfolder is skipped because it is not a regular file.
     */
    private void createTempFile(MessageDigest md, File[] filesList, File tempFolder, File tempFile,
                                Boolean isNormalFile) throws IOException, FileNotFoundException {
        InputStream gZIPInputStream;
        FileOutputStream fileOutputStream;
        // Any previous copy is deleted and an empty file created first, so every scan starts from
        // nothing and the appends below build one whole file.
        tempFolder.mkdirs();
        if (tempFile.exists()) {
            tempFile.delete();
        }
        tempFile.createNewFile();
        for (File file : filesList) {
            if (file.isFile()) {
                logger.debug("..before write ....." + file.getAbsolutePath());
                gZIPInputStream = new FileInputStream(file);
                fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(tempFile, true);
                    if (!isNormalFile) {
                        gZIPInputStream = new GZIPInputStream(gZIPInputStream);
                    }
                    byte[] b = new byte[4096];
                    int buff = -1;
                    while ((buff = gZIPInputStream.read(b)) != -1) {
                        fileOutputStream.write(b, 0, buff);
                        md.update(b, 0, buff);

                    }

                    logger.debug("..after write ....." + file.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    logger.debug("Exception", e);
                    // After a read or write error the partial copy is deleted; later files in the
                    // loop append to a new file.
                    tempFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.debug("Exception", e);
                    tempFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.trace("" + e);
                    logger.error("Exception While Transfering File From Stream :" + e.getMessage());
                } finally {
                    IOUtils.closeQuietly(gZIPInputStream);
                    fileOutputStream.close();
                }
            }
        }
    }

    /**
     * Posts a multipart form to the portal's sync audit endpoint with a fixed action value and the
     * user, file name, file path and device name. The response is not examined.
     */
    private void addAuditHitsory(String cloudName, BluKryptElement bluKryptElement, String deviceName)
            throws UnsupportedEncodingException, IOException, ClientProtocolException {
        HttpClient httpclient = HttpClientUtil.getSSlConnection();
        String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD + cloudName
                + "/sync/portal/upload/audit";
        logger.debug("INSIDEinsert for sync ..... " + url);

        HttpPost httpPost = new HttpPost(url);
        // BROWSER_COMPATIBLE mode writes the parts with browser-style headers.
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart("action", new StringBody("ABCD"));
        entity.addPart("userName", new StringBody(bluKryptElement.getUserName()));
        entity.addPart("fileName", new StringBody(bluKryptElement.getFileName()));
        entity.addPart("filePath", new StringBody(bluKryptElement.getFilePath()));
        entity.addPart("deviceName", new StringBody(deviceName));
        httpPost.setEntity(entity);
        logger.debug(bluKryptElement.getFileName() + "INSIDEinsert for sync ..... " + url + "  ...encodedFileName.."
                + bluKryptElement.getFileCompletePath());
        logger.debug(bluKryptElement.getUserName() + "INSIDEinsert for sync .....   ...encodedFileName..");

        httpclient.execute(httpPost);
    }

    /**
     * The content-chunking variant of uploadMultiPartFiles. Each file has a table named by its
     * tableNameHash, and the client may send "missing-chunk" parts that re-send chunks and skip
     * the overload and quota checks. On the first part of a content-chunking request, it clears
     * any old table for that hash and starts a background check job. After the last part, it waits
     * for that job and writes back, in the response body, the chunks that were neither found nor
     * uploaded.
     */
    @RequestMapping(value = "/upload/files/all/contentchunk", method = RequestMethod.POST)
    public void uploadMultiPartFilesContent(HttpServletRequest request, HttpServletResponse httpResponse) {
        logger.debug("Start multipart file DEBUG.........");
        String boundary = "--PARABLUEOF";
        byte[] bryBytes = boundary.getBytes();
        String deviceUUID = "";
        String batchId = "";

        InputStream in = null;
        Map<String, String> headerMap = null;
        int response = 0;
        long startTimeStamp = System.currentTimeMillis();
        Future<Boolean> futureTask = null;

        boolean contentChunkJobStrted = false;
        int chunkCountToVerifyIncoming = 0;
        try {
            in = new BufferedInputStream(request.getInputStream(),
                    10240);
            MultipartStream multipartStream = new MultipartStream(in, bryBytes,
                    4096);
            // skip initial preamble
            boolean nextPart = multipartStream.skipPreamble();
            logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
            boolean isFirstPart = false;
            int totalNoOfFiles = 0;
            long totalSize = 0;
            Cloud cloud = utilService.getCloud(1);
            // Check if the RW license is enabled
            isLicenseEnabled(cloud, "RW License Allowed");
            Device device = null;
            int cloudId = cloud.getCloudId();
            String cloudName = cloud.getCloudName();
            String userName = "";
            boolean isFullBackup = false;
            boolean anySuccessUpload = false;
            List<BackupFile> failedList = new ArrayList<>();
			long totalSizeToUpload = 0;
            String contentChunking = "false";
            String tablenameHash = null;
            String isChunkOfAFile = FALSE;
            boolean isChunkOfFile = false;
            String isNormalFile = "";
            String isChunlList = "true";
            List<ContentChunkFile> noContentChunkFileList = new ArrayList<ContentChunkFile>();

            // The pool is created with the configured thread count on the first request and then
            // kept on the controller for later requests.
            if (executor == null) {
                logger.debug("executor threads:" + PCHelperConstant.getNumOfThreadsToUseForContentChunkFile());
                // Create executor thread to execute chunk tasks
                executor = Executors.newFixedThreadPool(PCHelperConstant.getNumOfThreadsToUseForContentChunkFile());
            }
            //entropy
            List<String> entropyOp = new ArrayList<>();
            AtomicLong numberOfFilesInfected = new AtomicLong(0);
            boolean isSync = false;
            while (nextPart) {
                String header = multipartStream.readHeaders();
                logger.debug(header + " header:");
                headerMap = parseHeader(header);

                // These values are read again from every part, so after the loop they hold the
                // last part's values; a missing isChunkList header becomes null and parses as
                // false.
                tablenameHash = headerMap.get("tableNameHash");
                String missingChunk = headerMap.get("missing-chunk");
                isChunlList = headerMap.get("isChunkList");
                isNormalFile = headerMap.get("isNormalFile");
                batchId = headerMap.get("backupBatchId");
                userName = headerMap.get("userName");
                // The policy result is not kept here; uploadContentChunk fetches the policy again.
                uploadService.getBackupPolicyForUser(cloudId, userName);

                if (headerMap.get(IS_A_CHUNK_FILE) != null) {
                    isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);
                }

                if (!StringUtils.isEmpty(headerMap.get("isSync"))) {
                    isSync = Boolean.parseBoolean(headerMap.get("isSync"));
                }

                // The reload wait window applies only to fresh chunk parts; missing-chunk re-sends
                // and whole-file or list parts pass through while it is running.
                if (MemoryStore.get("threadsCountModified") != null && !isMissingChunkPart(missingChunk) && Boolean.valueOf(isChunkOfAFile)) {
                    long diff = getTheadsModifiedValDiff();
                    if (diff <= 240000L) {
                        httpResponse.setStatus(502);
                        logger.error("..pg overload limit changed so wait for default 4 mins...." + diff);
                        return;
                    } else {
                        logger.error("..pg overload limit changed waited for 4 mins...." + diff);
                        MemoryStore.delete("threadsCountModified");
                        MemoryStore.delete("deviceUUIDMapInMemstore");
                    }
                }

                // Waiting mechanism on load limit changed....: EOF

                /*
                 * Periodically re-check the PG overload limit; if it has been set to zero the
                 * backup is rejected.
                 */
                if (chunkCountToVerifyIncoming >= PCHelperConstant.getNumOfChunksToCheckPgOverloadLimit()
                        && !isMissingChunkPart(missingChunk) && Boolean.valueOf(isChunkOfAFile)) {
                    // Same rule as the plain endpoint, but the counter is only reset by a fresh
                    // chunk part; every other part just increments it.
                    chunkCountToVerifyIncoming = 0;
                    logger.error(userName + "..going to check overload limit...");
                    if (PCHelperConstant.getPGOverloadLimit() == 0) {
                        httpResponse.setStatus(502);
                        logger.error(userName + "...incoming set to zero..." + PG_OVERLOAD_LIMIT_REACHED);
                        return;
                    }
                } else {
                    chunkCountToVerifyIncoming++;
                }
                // The first part that is not a missing-chunk re-send fixes the device and checks
                // the batch id; re-sends seen before it keep an empty device UUID.
                if (!isFirstPart && !isMissingChunkPart(missingChunk)) {
                    deviceUUID = headerMap.get("deviceUUID");
                    device = utilService.getDeviceForUUID(cloudId, deviceUUID);

                    if (device == null) {
                        httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        logger.error(userName + "...Invalid device......" + deviceUUID);
                        return;
                    }

                    isFullBackup = isDeviceFullBackup(cloudId, deviceUUID);
                    logger.debug("valof...batchid." + batchId + "..." + "-1".equals(batchId));
                    if (StringUtils.isEmpty(batchId) || "-1".equals(batchId)) {
                        logger.debug("#$#$... batchid -1... " + batchId + "...device..." + deviceUUID);
                        httpResponse.setStatus(502);
                        logger.error(PG_OVERLOAD_LIMIT_REACHED);
                        return;
                    }

                    contentChunking = headerMap.get("content-chunking");

                    if (StringUtils.isNotEmpty(contentChunking) && contentChunking.equalsIgnoreCase("true")) {
                        logger.debug(contentChunking + " iscontentChunking:::::::::");
                        // Only one check job runs per request, keyed by the first part's table
                        // hash; deleting first makes a re-uploaded file start with an empty table.
                        if (!contentChunkJobStrted) {
                            /*
                             * if the same file gets reuploaded, delete any table that already
                             * exists with the same hash
                             */
                            deleteTablenChunkEntriesIfExistsWithSameHash(tablenameHash);

                            futureTask = startContentChunkCheckJob(tablenameHash, userName, executor, futureTask,
                                    noContentChunkFileList, batchId);
                            contentChunkJobStrted = true;
                        }
                    }
                    isFirstPart = true;

                }

                // The backup target check only runs after the first part has been accepted,
                // because isFirstPart gates it.
                User user = utilService.getUserInfoByName(cloudId, userName);
                logger.debug(isFirstPart + " isFirstPart:::::::::");
                if (isFirstPart && isODBEnabled(cloud.getCloudCustomisableDetails()) && user != null
                        && !user.isBackupTargetAssigned()) {
                    logger.debug(".....backupTargetAssigned is false so return..." + userName);
                    httpResponse.setStatus(543);
                    return;

                }

                // Fetched for every part so that a stop or pause takes effect mid-request: stopped
                // codes give 429 and paused codes give 428.
                BackupBatch backupBatch = utilService.getBackupBatchById(cloudId, batchId);
                if ((null != backupBatch && StringUtils.isNotEmpty(backupBatch.getErrorCode())
                        && (backupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)
                        || backupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)
                        || backupBatch.getErrorCode().equals(STOPPED_BACKUP_ADMIN_ERROR_CODE)
                        || backupBatch.getErrorCode().equals(PAUSED_BACKUP_ADMIN_ERROR_CODE)))) {

                    if (backupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)
                            || backupBatch.getErrorCode().equals(STOPPED_BACKUP_ADMIN_ERROR_CODE)) {

                        httpResponse.setStatus(429);
                    } else {
                        httpResponse.setStatus(428);
                    }

                    if (in != null) {
                        in.close();
                    }
                    return;
                }

                // SIZE LIMIT CHECK
				boolean s= Boolean.valueOf(isChunkOfAFile) && !isMissingChunkPart(missingChunk);
                if (Boolean.valueOf(isNormalFile) || s) {
                    updateDeviceMapForChunk(deviceUUID, isFullBackup);
                    double fileSizeInMb = getFileSizeInMb(headerMap);

                    boolean isUserStorageLimitReached = false;
                    if (isSync) {
                        isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(cloudId, fileSizeInMb,
                                user.getUserName(), cloudName);
                    } else {
                        isUserStorageLimitReached = utilService.isUserStorageLimitReached(
                                1, fileSizeInMb, user, deviceUUID);
                    }

                    if (isUserStorageLimitReached) {
                        httpResponse.setStatus(449);
                        double storageLimit = utilService.userStorageLimit(cloudId, cloudName, device);
                        sendWarningMail(headerMap, storageLimit, device.getDeviceName());
                        logger.error(userName + USER_STORAGE_LIMIT_REACHED);
                        return;
                    }

                    String fileSizeInString = headerMap.get("file-size");
                    boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
                    if (isMachineStorageReached) {
                        httpResponse.setStatus(507);
                        logger.error(userName + "...Server disk full...");
                        return;
                    }
                }

                String miniCloudId = null;
                if (Boolean.parseBoolean(isNormalFile) || s) {

                    if (!StringUtils.isEmpty(headerMap.get("miniCloudId"))) {
                        miniCloudId = headerMap.get("miniCloudId");
                        logger.debug("MiniCloudId in upload controller : " + miniCloudId);
                    }

                    if (isSync && miniCloudId != null && !miniCloudId.equalsIgnoreCase("0")) {
                        MiniCloud miniCloud = uploadService.getMiniCloudById(cloudId, miniCloudId);
                        if (miniCloud != null && !miniCloud.isAllowUpload()) {
                            httpResponse.setStatus(405);
                            logger.error(userName + "..minicloud upload limit reached...");
                            return;
                        }
                    }

                }
                logger.debug("...valueof BatchID&...." + batchId + "...");
                // Preset to 500 so that a failure inside uploadContentChunk still leaves an error
                // status.
                httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response = uploadContentChunk(headerMap, multipartStream, httpResponse, cloudId, device, failedList, cloud, entropyOp, numberOfFilesInfected);
                logger.debug("..........entropyOp size...." + entropyOp.size());
                // A 400 means registration or the interim save failed; the request ends without
                // waiting for the check job or writing the backup log.
                if (response == HttpServletResponse.SC_BAD_REQUEST) {
                    httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                if (!anySuccessUpload && response == HttpServletResponse.SC_OK) {
                    anySuccessUpload = true;
                }

                isChunkOfFile = Boolean.parseBoolean(isChunkOfAFile);
                // End of content chunking....
                if (!isChunkOfFile && !isMissingChunkPart(missingChunk)) {

                    // Mark the end of the file in the content chunk table
                    logger.debug("not isChunkOfFile and not missingChunk.......s");

                    // After each whole file or list part, an "endoffile" row is added to the
                    // table; checkChunkStatus and setAllDedupNotFoundFiles stop reading there.
                    createContentChunkAndSave(headerMap, "endoffile", false, cloudName);

                }

                // Only parts whose isChunkList header is true count as files here, using the
                // header byte size.
                if (response == HttpServletResponse.SC_OK && !isChunkOfFile && Boolean.parseBoolean(isChunlList)) {
                    totalNoOfFiles = totalNoOfFiles + 1;
                    long fileSize = Long.parseLong(headerMap.get("file-size"));
                    totalSize = totalSize + fileSize;
                }
                if (backupBatch != null && backupBatch.getTotalSizeToUpload() != 0) {
                    totalSizeToUpload = backupBatch.getTotalSizeToUpload();
                }

                logger.debug("Upload response code#####....." + response);
                nextPart = multipartStream.readBoundary();
            }

            // Only after a successful part does the response get 200 and the list of chunks that
            // were not found.
            if (anySuccessUpload) {
                logger.debug("Check the task is completed>>>>>>>>");
                httpResponse.setStatus(HttpServletResponse.SC_OK);

                // Polls every 200 ms and writes a filler line each time to keep the response
                // alive. The job ends when it reads the endoffile row or after 1800 empty polls,
                // so this wait can take that long.
                if (executor != null && futureTask != null) {
                    while (!futureTask.isDone()) {
                        setDummycontentInResponse(httpResponse);
                        Thread.sleep(200);
                    }
                    logger.debug("FUTURE TASK DONE:" + futureTask.isDone());
                    if (futureTask.isDone()) {
                        logger.debug(futureTask.get() + ">>>>>>>>>>>noContentChunkFileList size:"
                                + noContentChunkFileList.size());
                        // Writes the chunks that were neither found nor present and then closes
                        // the writer, so nothing can be added to the body after this call.
                        setAllDedupNotFoundFiles(tablenameHash, httpResponse, noContentChunkFileList);
                    }
                }
                /*
                 * Update the backup log and then delete the temp collection check if it is a
                 * chunk File, normal File, or a chunk list
                 *
                 */
                logger.debug("isChunkOfFile:" + isChunkOfFile + "..." + Boolean.parseBoolean(isChunlList) + "...normal:"
                        + isNormalFile);
                // Uses the last part's flags: the log is written and the temp table removed and
                // moved only when that part was a chunk list or a normal file, since only then is
                // the file complete.
                if ((!isChunkOfFile && Boolean.parseBoolean(isChunlList)) || Boolean.parseBoolean(isNormalFile)) {
                    updateBackupLog(headerMap, false, failedList);
                    logger.debug("La importancia de - deleting the temp mongo collection..");
                    uploadService.removeContentChunkTableFromMongo(tablenameHash, "contentChunk");
                    uploadService.moveChunkDetailFromTempColl(tablenameHash);
                    logger.debug("La importancia de - deleted the temp mongo collection..");

                }
            }
            // update the batch and overview time.
            logger.debug("[backupBatch][" + userName + "][" + deviceUUID + "][" + batchId + "][" + startTimeStamp
                    + "][" + System.currentTimeMillis() + "]");
            // The same last-part condition decides whether batch totals and the infected count are
            // written.
            if ((!isChunkOfFile && Boolean.parseBoolean(isChunlList)) || Boolean.parseBoolean(isNormalFile)) {
                utilService.updateBackBatchAndOverview(cloudId, batchId, totalNoOfFiles, totalSize, deviceUUID,
                        totalSizeToUpload, numberOfFilesInfected.get());
            }

        } catch (IOException e) {
            // Same handling as the plain endpoint: the batch is marked interrupted and both
            // overload map entries of the device are removed.
            closeInputStreamIfExists(request);
            logger.trace("" + e);
            utilService.updateInterruptedBackBatch(1, deviceUUID);
            if (MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE) != null) {
                @SuppressWarnings("unchecked")
                Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
                deviceUUIDMap.remove(deviceUUID + HYPHEN_FULL);
                deviceUUIDMap.remove(deviceUUID + HYPHEN_INCRE);
            }
            logger.error(batchId + ".....IOException While Uploading Multipart Files :", e);
        } catch (DataAccessResourceFailureException | MongoException excp) {
            logger.debug("................Inside DataAccessResourceFailureException..." + excp.getMessage());
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch (Exception e) {

            closeInputStreamIfExists(request);
            logger.trace("" + e);
            logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
        } finally {
            // Runs after every path, including the early returns.
            closeInputStreamIfExists(request);
        }
        logger.debug("End multipart file.........DEBUG");

    }

    /**
     * Averages the gathered entropy lines, writes them to the fixed script input file and runs the
     * RW detection script on it, all under RW_DETECTION_LOCK. The result is true when the script
     * reports the file as encrypted.
     */
    private boolean findAvgOfEntropies(List<String> entropyOp, String fileName) {
        logger.debug(" before finding file entropy avg ..........." + entropyOp.size());
        boolean isEncrypted;
        synchronized (RW_DETECTION_LOCK) {
            File inputFile = getAvgEntropy(entropyOp, fileName);
            // This clears the caller's list; the reassignment after it only replaces the local
            // reference.
            entropyOp.clear();
            entropyOp= new ArrayList<>();
            isEncrypted=backupService.runRwDetectionScript(inputFile);
        }
        return isEncrypted;
    }
    /**
     * Interrupts the current thread and force-stops the pool, calling shutdownNow again in a busy
     * loop until every task has ended. The null assignment at the end changes only the parameter,
     * not the executor field.
     */
    private void stopContentJbExecutor1(ExecutorService executor) {
        if (executor != null) {
            logger.debug("interrupting the current thread..");
            Thread.currentThread().interrupt();
            executor.shutdownNow();
            while (!executor.isTerminated()) {
                Thread.currentThread().interrupt();
                logger.debug("executor is  not terminated so interrupt again in loop..");
                executor.shutdownNow();
            }
        }
        executor = null;
    }

    /**
     * Clears the table and chunk entries of a previous upload with the same hash, so stale rows do
     * not mix with the new upload.
     */
    private void deleteTablenChunkEntriesIfExistsWithSameHash(String tablenameHash) {
        logger.debug("inside delete table if laready exists witht same hash");
        uploadService.deleteTablenChunkEntriesIfExistsWithSameHash(tablenameHash);

    }

    /**
     * True only for the text "true" in any case; null, empty or any other value counts as a fresh
     * part.
     */
    private boolean isMissingChunkPart(String missingChunk) {
        return (StringUtils.isNotEmpty(missingChunk) && missingChunk.equalsIgnoreCase("true"));
    }

    /**
     * Reads the NoDedupNoContent rows from offset 0 and, for each row with no content and no
     * matched chunk, writes "name,offset,size|" to the response and deletes the row. Example: a
     * row named "abc" at offset 0 with size 4096 produces "abc,0,4096|". It stops at the endoffile
     * row and returns the passed list unchanged.
     */
    private List<ContentChunkFile> setAllDedupNotFoundFiles(String tablenameHash, HttpServletResponse httpResponse,
                                                            List<ContentChunkFile> contentChunkFileDedupNotFoundList) {

        try {
            List<ContentChunkFile> contentChunkFileList = uploadService.getFilesForContentChnkStatus(tablenameHash, "NoDedupNoContent", 0);
            if (CollectionUtils.isEmpty(contentChunkFileList)) {
                logger.debug("No chunks found....");
                return contentChunkFileDedupNotFoundList;
            }
            logger.debug("Chunk not found list.....size:" + contentChunkFileList.size());
            for (ContentChunkFile contentChunkFile : contentChunkFileList) {
                if (contentChunkFile.getFileName().equalsIgnoreCase("endoffile")) {
                    logger.debug("WE hit the end of the table  so break...");
                    break;
                }

                /*
                 * Report chunks that were neither found nor uploaded and remove them from the
                 * table
                 */
                if (!contentChunkFile.isContentPresent() && !contentChunkFile.isChunkFound()) {
                    logger.debug("Content present is false and chunk found is false...");
                    // The client reads these "|"-separated records after the filler lines and must
                    // upload the listed ranges again.
                    httpResponse.getWriter().write(contentChunkFile.getFileName() + "," + contentChunkFile.getOffset()
                            + "," + contentChunkFile.getSize() + "|");
                    uploadService.removeContentChunkFileInfoInMongo(contentChunkFile, tablenameHash, "");

                }

            }
            // The writer is closed here, which ends the response body; errors are only logged, so
            // the client may then get a partial list.
            httpResponse.getWriter().flush();
            httpResponse.getWriter().close();
            return contentChunkFileDedupNotFoundList;
        } catch (Exception e) {
            logger.error("exception in sending dedup not found dataaa", e);
        }
        return contentChunkFileDedupNotFoundList;
    }

    /**
     * Each call adds one line "reject this content"; the client must skip these lines when it
     * reads the list of chunks that were not found.
     */
    private void setDummycontentInResponse(HttpServletResponse httpResponse) {
        try {
            // sending dummy data because after sending whole
            // data we are sending the dedupNotFound content. If there are no dataS in
            // between below statement will avoid the content type
            // exception while getting requesting for httpclient. And also required if there
            // is no data present in the additional response
            httpResponse.getWriter().write("reject this content\n");

        } catch (Exception e) {
            logger.error("exception in sending dedup not found dataaa", e);
        }
    }

    /**
     * Submits checkChunkStatus to the pool with a fixed result of true, so futureTask.get()
     * returns true once the job ends; the futureTask argument is replaced by the new one. Returns
     * null when there is no pool, and the caller then skips the wait.
     */
    private Future<Boolean> startContentChunkCheckJob(String tablenameHash, String userName, ExecutorService executor,
                                                      Future<Boolean> futureTask, List<ContentChunkFile> contentChunkFileList, String batchId) {

        if (executor == null) {
            logger.debug("Executor is null....so return");
            return null;
        }

        Runnable uploadJob = () -> {
            // Pool threads are reused, so the "-CCT" suffix is added only if it is not there yet;
            // otherwise each job would make the name longer.
            if (!Thread.currentThread().getName().endsWith("-CCT")) {
                Thread.currentThread().setName(Thread.currentThread().getName() + "-CCT");
            }
            checkChunkStatus(tablenameHash, userName, executor, contentChunkFileList, batchId);
        };

        futureTask = executor.submit(uploadJob, true);
        return futureTask;
    }

    /**
     * Pages through the NoDedupNoContent rows of the table. For each row not yet matched it asks
     * uploadService to update its status and the shared list, and it stops at the endoffile row.
     * The caller's Future waits on this loop.
     */
    private void checkChunkStatus(String filenameHash, String userName, ExecutorService executor,
                                  List<ContentChunkFile> NoContentChunkFileList, String batchId) {
        logger.debug("inside check chunk status.." + filenameHash);
        List<ContentChunkFile> contentChunkFileList = new ArrayList<>();
        int skipValue = 0;
        boolean endOfCollection = false;
        int secsWaited = 0;
        // Example: pages of 100 and 100 rows, then an empty page, move skipValue to 200; the job
        // then sleeps one second between polls until new rows appear, the marker is read or the
        // limit is hit.
        do {
            if (Thread.currentThread().isInterrupted()) {
                logger.debug("thread is interrrupted so return.....");
                return;
            }
            contentChunkFileList = uploadService.getFilesForContentChnkStatus(filenameHash,
                    "NoDedupNoContent", skipValue);

            logger.debug(skipValue + ":skip value........list size............" + contentChunkFileList.size());
            // skipValue moves forward by the rows just read, so each row is handled once even
            // though earlier rows stay in the table.
            skipValue = skipValue + contentChunkFileList.size();

            if (!CollectionUtils.isEmpty(contentChunkFileList)) {
                // The wait counter resets whenever rows arrive, so the 1800-poll limit counts only
                // back-to-back idle seconds.
                secsWaited = 0;
                for (ContentChunkFile contentChunkFile : contentChunkFileList) {
                    logger.debug("content chunk file name:$$$$$$$$$$$$$$$" + contentChunkFile.getFileName());
                    if (contentChunkFile.getFileName().equalsIgnoreCase("endoffile")) {
                        logger.debug("WE hit the end of the table  so break...");
                        endOfCollection = true;
                        break;
                    }

                    if (!contentChunkFile.isChunkFound()) {

                        logger.debug("chunk found is false...");
                        uploadService.updateStatusOfContentChnkFile(userName, contentChunkFile, filenameHash,
                                NoContentChunkFileList, batchId);
                    }

                }
            } else {
                logger.debug(secsWaited + "..inside check chunk status and list is empty so wait and retry..");
                try {
                    Thread.sleep(1000);
                    secsWaited++;
                    // After 1800 empty one-second polls (about 30 minutes with no new rows) the
                    // job gives up without seeing the marker, and the caller's wait ends.
                    if (secsWaited >= 1800) {
                        endOfCollection = true;
                        logger.debug("Looks like the backup is interrupted so breaking...");
                    }

                } catch (InterruptedException e) {
                    logger.error("interruption", e);
                    logger.debug("thread is interrrupted so return.....");
                    return;
                }

            }

        } while (!endOfCollection);

    }

    /**
     * Handles one part of a content-chunking upload. When content-chunking is on and the part says
     * its data is not present, it only records a table row with no content and returns 203. The
     * background job then looks for the chunk elsewhere, and any chunk still missing is reported
     * back to the client. Chunks that carry data are stored like plain chunks and also recorded
     * with their file path. Whole files and chunk lists are registered as in upload, except that
     * chunks missing from the temp path are allowed.
     */
    private int uploadContentChunk(Map<String, String> headerMap, MultipartStream multipartStream,
                                   HttpServletResponse httpResponse, int cloudId, Device device, List<BackupFile> failedList, Cloud cloud, List<String> entropyOp,
                                   AtomicLong numberOfFilesInfected) {
        String backupId = "";
        String cloudName = "";
        String batchId = "";
        ByteArrayOutputStream restoreFileOutput = new ByteArrayOutputStream();
        InputStream inputStream = null;
        InputStream inputStream1 = null;
        boolean isSync = false;
        boolean isEncrypted=false;
        try {
            String missingChunk = headerMap.get("missing-chunk");
            String deviceUUID = headerMap.get("deviceUUID");
            BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
            String chunkFilechecksum = headerMap.get("chunkFileMD5");
            String chunkFileName = headerMap.get("chunkFileName");
            batchId = headerMap.get("backupBatchId");
            String isChunkOfAFile = FALSE;
            String md5 = headerMap.get("fileMD5");
            String checkSum = md5;
            String isCompressed = headerMap.get("isCompressed");
            String isContentChunking = headerMap.get("content-chunking");

            String isChunlList = "true";
            String isNormalFile = "true";

            String contentChunkDataPresent = "false";
            boolean isContentChunk = false;
            String tablenameHash = headerMap.get("tableNameHash");

            if (headerMap.get(IS_A_CHUNK_FILE) != null) {
                isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);
            }
            if (headerMap.get(IS_NORMAL_FILE) != null) {
                isNormalFile = headerMap.get(IS_NORMAL_FILE);
            }
            if (headerMap.get("isChunkList") != null) {
                isChunlList = headerMap.get("isChunkList");
            }

            // content-chunk-data-present is read only when content chunking is on; otherwise it
            // stays "false".
            if (StringUtils.isNotEmpty(isContentChunking) && isContentChunking.equalsIgnoreCase("true")) {
                isContentChunk = true;
                contentChunkDataPresent = headerMap.get("content-chunk-data-present");
            }
            if (!StringUtils.isEmpty(headerMap.get("isSync"))) {
                isSync = Boolean.parseBoolean(headerMap.get("isSync"));
            }

            // The policy is fetched once and used for both the search rule and RW detection.
            BackupPolicy backupPolicy = uploadService.getBackupPolicyForUser(cloudId, bluKryptElement.getUserName());
            // Check if the RW license is enabled
            Boolean isrwLicenseEnabled = isLicenseEnabled(cloud, "RW License Allowed");

            logger.debug(BATCH_ID_LOG + batchId);
            List<String> list = getChunkNames(headerMap);
            cloudName = bluKryptElement.getCloudName();
            String orgChunkName = null;
            if (Boolean.parseBoolean(isNormalFile)) {
                orgChunkName = checkSum;
            } else if (Boolean.parseBoolean(isChunkOfAFile)) {

                orgChunkName = chunkFileName;
            } else {
                orgChunkName = "chunkHeader";
            }
            multipartStream.readBodyData(restoreFileOutput);
            ByteArrayInputStream in = new ByteArrayInputStream(restoreFileOutput.toByteArray());
            ByteArrayInputStream in1 = new ByteArrayInputStream(restoreFileOutput.toByteArray());
            // The decoding streams exist only when data is present or the part is a chunk list;
            // for a part with neither, both stay null.
            if (contentChunkDataPresent.equalsIgnoreCase("true") || isChunlList.equalsIgnoreCase("true")) {
                inputStream = new Base64InputStream(in, false);
                inputStream1 = new Base64InputStream(in1, false);
            }
            restoreFileOutput.flush();
            restoreFileOutput.close();

            String fsPath = getFsPath(md5);
            String indexPath = null;
            boolean isSearchEnabled = false;

            // Check if search is enabled for the user's policy and the file extension
            if (cloud.getContentSearchEnabled() == 1) {

                // For sync uploads, search indexing applies when the sync policy has indexing on
                // and the extension passes checkForExtensions.
                if (!isSync) {
                    boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),
                            backupPolicy.getSearchInclusionFilter(), backupPolicy.getFilterType());
                    if (backupPolicy.isContentIndexEnabled() && isFileAllowed) {
                        isSearchEnabled = false;
                    }

                } else {

                    User user = utilService.getUserInfoByName(cloudId, bluKryptElement.getUserName());
                    if (user != null) {
                        SyncPolicy syncPolicy = utilService.getSyncPolicy(cloudId, user.getSyncPolicyName());
                        if (syncPolicy != null) {
                            boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),
                                    syncPolicy.getSearchInclusionFilter(), syncPolicy.getFilterType());
                            if (syncPolicy.isContentIndexEnabled() && isFileAllowed) {
                                isSearchEnabled = true;
                            }
                        }
                    }

                }
            }
            if (isSearchEnabled)
                indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia"
                        + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
            logger.debug("Content chunk data present....." + contentChunkDataPresent + "%%%%%%%%%" + isChunlList);

            if (Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile)) {

                // here the content chunk data is NOT FOUND
                // Content Chunk data table entry and then go to 203 block...
                if (isContentChunk && contentChunkDataPresent.equalsIgnoreCase("false")) {
                    // The client sent only metadata, so no bytes are stored; the row records this
                    // chunk as absent and 203 tells the caller it was a chunk.
                    logger.debug("inside content chunk.... data present false.....");
                    createContentChunkAndSave(headerMap, chunkFilechecksum, false, cloudName);
                    closeInputStreamAndDelTempFile(inputStream);
                    return 203;
                }

                // Chunks that carry data are written through the chunk upload service in the same
                // way as on the plain endpoint.
                ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement,
                        chunkFilechecksum, chunkFileName, checkSum, list);
                String osType = headerMap.get("osType");
                checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream,
                        chunkFileElement, osType, indexPath, batchId);
                // Entropy lines build up across chunk parts in the caller's list when the RW
                // license and policy allow it.
                if (!isSync && isrwLicenseEnabled && backupPolicy.isRwDetectionEnabled()) {
                    entropyOp = getEntropy(entropyOp, batchId, inputStream1, isChunkOfAFile, isCompressed, chunkFileElement);
                }

                // The row is recorded after the bytes are written, with the content marked present
                // and a destination path reserved in the batch chunk folder.
                if (isContentChunk && contentChunkDataPresent.equalsIgnoreCase("true")) {
                    logger.debug("inside saving content chunk...");
                    createContentChunkAndSave(headerMap, chunkFilechecksum, true, bluKryptElement.getCloudName());
                }

            } else {
                // The decoded list text becomes the chunk names, and its MD5 replaces fileMD5 in
                // the headers, which is what the record is registered under.
                if (isChunlList.equalsIgnoreCase("true") && inputStream != null) {
                    list.clear();
                    StringWriter writer = new StringWriter();
                    IOUtils.copy(inputStream, writer);
                    String chunkList = writer.toString();
                    list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));

                    checkSum = MD5Generator.generateMD5OfString(chunkList);
                    headerMap.put("fileMD5", checkSum);
                    logger.debug("chunk list size..." + list.size());
                }
            }

            // Chunks return 203 here after they are stored; the record is created when the chunk
            // list arrives.
            if (Boolean.parseBoolean(isChunkOfAFile)) {
                logger.debug(BATCH_ID_LOG + batchId + " $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
                closeInputStreamAndDelTempFile(inputStream);
                return 203;
            }

            // Whole files and chunk lists continue to registration; a part that is neither returns
            // 200 at the end without a record.
            if (Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isChunlList)
                    || Boolean.parseBoolean(isNormalFile)) {

                if (!isSync ) {
                    BackupPolicy bkpPolicy = uploadService
                            .getBackupPolicyForUser(cloudId, bluKryptElement.getUserName());
                    if (isrwLicenseEnabled && bkpPolicy.isRwDetectionEnabled()) {
                        String fileName=headerMap.get("file-name");

                        // The verdict is computed only when entropy lines were gathered; a file
                        // whose chunks were all deduplicated keeps isEncrypted false.
                        if (entropyOp.size()>0) {
                            isEncrypted = findAvgOfEntropies(entropyOp, fileName);

                        }
                        if(isEncrypted) {
                            numberOfFilesInfected.incrementAndGet();
                        }

                    }
                }
                logger.debug(".. finally is encrypted ......" + isEncrypted);
                boolean isClamAVEnabled = false;
                // Same antivirus gate as upload: when the scanner is not reachable the part fails
                // with 500 and no record is made.
                if (isSync && isClamAVScanEnabled(cloud)) {
                    User user = utilService.getUserInfoByName(cloudId, bluKryptElement.getUserName());
                    if (user != null) {
                        SyncPolicy syncPolicy = utilService.getSyncPolicy(cloudId, user.getSyncPolicyName());
                        if (syncPolicy != null) {
                            isClamAVEnabled = syncPolicy.isEnableAVScan();
                            if (!CheckClamAV.isclamAVAvaiable()) {
                                logger.debug("ClamAV is not running...");
                                httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                                return 500;
                            }
                        }
                    }
                }
                // Joins the chunk files of the batch folder into one copy, scans it, and on
                // infection audits the file, deletes the copy and chunks and returns 200 without a
                // record.
                if (isSync && isClamAVEnabled) {
                    boolean isfileInfected = false;
                    double fileSizeInMb = getSizeinMb(Long.parseLong(headerMap.get("file-size")));
                    if (fileSizeInMb <= FILE_SIZE_4GB) {
                        String chunkTempFolder = PCHelperConstant.getMntTempChunkPath() + (device.getDeviceUUID())
                                + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
                        File uploadSyncPath = new File(chunkTempFolder);
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        File[] filesList = uploadSyncPath.listFiles();
                        File tempFolder = new File(uploadSyncPath.getAbsoluteFile() + "/temp");
                        // Here the copy is named by the whole file-name value, whereas upload
                        // keeps only the last path element.
                        File tempFile = new File(tempFolder.getAbsolutePath() + "/" + bluKryptElement.getFileName());
                        createTempFile(md, filesList, tempFolder, tempFile, Boolean.parseBoolean(isNormalFile));

                        isfileInfected = CheckClamAV.isFileInfected(tempFile);
                        if (isfileInfected) {
                            logger.error("File is infected : " + bluKryptElement.getFileName());
                            addAuditHitsory(cloudName, bluKryptElement, device.getDeviceName());

                            try {
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                }
                                for (File file : filesList) {
                                    if (file.isFile() && file.exists()) {
                                        file.delete();
                                    }
                                }
                                httpResponse.setStatus(HttpServletResponse.SC_OK);
                                return 200;
                            } catch (Exception e) {
                                logger.error("Exception while delete temp files ", e);

                                return 200;
                            }
                        } else {

                            try {
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                }

                            } catch (Exception e) {
                                logger.error("Exception while delete temp files ", e);

                            }
                        }
                    }
                }

                logger.debug(" Before calling insert query not chunkable ...........");

                // Registration follows the same rules as upload: an empty id gives 400 and
                // ALREADY_EXISTS gives 200 without moving chunks.
                FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName,
                        bluKryptElement.getUserName(), device, batchId, isEncrypted);

                backupId = fileUploadDetailsElement.getBkpId();
                if (StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
                    httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    closeInputStreamAndDelTempFile(inputStream);
                    return HttpServletResponse.SC_BAD_REQUEST;
                }
                httpResponse.setStatus(HttpServletResponse.SC_OK);

                if (ALREADY_EXISTS.equalsIgnoreCase(fileUploadDetailsElement.getBkpId())) {
                    closeInputStreamAndDelTempFile(inputStream);
                    return HttpServletResponse.SC_OK;
                }
                if (CollectionUtils.isEmpty(list)) {
                    logger.debug(BATCH_ID_LOG + batchId + " List is empty sooo adding md5checksum" + checkSum);
                    list.add(checkSum);
                }
                if (!StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
                    // save as a FileInfo record.
                    FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, list);
                    boolean isFullBackup = isFullBackupEnabled(headerMap);
                    if (isFullBackup) {
                        fileInfo.setFullBackup(true);
                    }
                    fileInfo.setRebackupFile(false);
                    // Marks the record as client-deduplicated, so its chunk list may name chunks
                    // that were never sent in this batch.
                    fileInfo.setClientDedupEnabled(true);
					// Passing true makes moveFilesFromTmpPath keep the names of chunks that are
					// not in the temp path instead of throwing.
					boolean saveSuccess = saveToInterimDb(fileInfo, cloudName, fileUploadDetailsElement, batchId,
                            bluKryptElement, chunkFilechecksum, isCompressed, list, true);
                    if (!saveSuccess) {
                        uploadService.removeBackupFile(cloudId, backupId, device.getDestCollection());
                        addFailedFileList(headerMap, failedList);
                        httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        closeInputStreamAndDelTempFile(inputStream);
                        return HttpServletResponse.SC_BAD_REQUEST;
                    }
                    httpResponse.setStatus(HttpServletResponse.SC_OK);

                    logger.debug(BATCH_ID_LOG + batchId + " End of uploading multi part file...........");

                    // Content search

                    logger.debug(".. start of adding search index...." + md5);
                    bluKryptElement.setDeviceUUID(device.getDeviceUUID());
                    if (isSearchEnabled) {
                        boolean isFileUnderMC = false;
                        if (!StringUtils.isEmpty(headerMap.get("miniCloudId"))) {
                            String miniCloudId = headerMap.get("miniCloudId");
                            if (!miniCloudId.isEmpty() && !miniCloudId.equalsIgnoreCase("0")) {
                                isFileUnderMC = true;
                            }
                        }
                        SearchIndex index = formSearchIndex(1, bluKryptElement,
                                new ObjectId(backupId), fsPath, device.getId(), isFileUnderMC);
                        utilService.addFileToTable(index, bluKryptElement.getCloudName());
                        logger.debug(index.getDeviceUUID() + ".. end of adding search index...." + index.getDeviceId());

                    }
                    // ENDOF Content Search

                    closeInputStreamAndDelTempFile(inputStream);
                    return HttpServletResponse.SC_OK;
                } else {
                    logger.error(BATCH_ID_LOG + batchId + " Unable to get backupid from EBMS .. ");
                    addFailedFileList(headerMap, failedList);
                    httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    closeInputStreamAndDelTempFile(inputStream);
                    return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                }
            } else {
                // A part that is neither a chunk, a normal file nor a chunk list is accepted with
                // 200 and nothing is stored.
                logger.debug("inside chunk list.....");
                return HttpServletResponse.SC_OK;
            }
        } catch (Exception e) {
            // An exception removes any registered record, lists the file as failed and ends with
            // 500.
            if (device != null) {
                utilService.deleteBackupFile(cloudId, backupId, device);
            }
            e.printStackTrace();
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.trace("" + e);
            addFailedFileList(headerMap, failedList);
            logger.error(BATCH_ID_LOG + batchId + " Exception While Uploading :" + e.getMessage());
        } finally {
            try {
                closeInputStreamAndDelTempFile(inputStream);
            } catch (IOException e) {
                logger.error("Couldn't close input stream.." + e);
            }

        }
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    /**
     * Runs the entropy tool on the bytes of one part and appends its output lines to entropyOp,
     * which it returns. Errors are logged and swallowed, so on failure the list comes back
     * unchanged and the upload goes on.
     */
    private List<String> getEntropy(List<String> entropyOp, String batchId, InputStream inputStream, String isChunkOfAFile, String isCompressed, ChunkFileElement chunkFileElement) throws IOException {
        try {
            // This is the file the chunk upload service writes into the temp chunk folder under
            // deviceUUID/batchId; the else branch reads it, so checkNThrottleAndUploadFileV2 must
            // run before this call.
            String inputFile= PCHelperConstant.getMntTempChunkPath() + (chunkFileElement.getDeviceUUID())
                    + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId
                    + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkFileElement.getFileName();
            String outputFile= PCHelperConstant.getMntTempChunkPath() + (chunkFileElement.getDeviceUUID())
                    + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId
                    + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkFileElement.getFileName()+"uncompressed";

            /* Chunks and compressed data are gunzipped into a temp file before the entropy
             is computed; other files are read from the temp chunk path directly. */
            if (Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isCompressed)) {
                // Chunks and compressed files are gunzipped from the second decoded stream into a
                // file named with the "uncompressed" suffix, so the tool measures the original
                // bytes and not the compressed form.
                InputStream compressedStream = new GZIPInputStream(inputStream);
                logger.debug("..........after compressedStream....." + outputFile);
                File opFile = new File(outputFile);
                MessageDigest md = MessageDigest.getInstance("MD5");
                //copy the entry of the content into the temp file created
                copyInputStreamToFile(compressedStream, opFile, md);
                logger.debug("..........inputFile....." + outputFile);
                // The tool is the ent executable under the RWdetection folder of the base path,
                // called with -t for comma-separated output.
                String exePath = PCHelperConstant.getZallaviaFolderBasePath() + "/RWdetection/source_oct/ent";
                File ff = new File(exePath);
                logger.debug(".........exePath exists......" + ff.exists());
                entropyOp = validateRwDetection1(entropyOp, outputFile, exePath);
                logger.debug(opFile.length() + ".........entropyOp size......" + entropyOp.size());
                if (opFile.exists()) ;
            } else {
                logger.debug("..........inputFile....." + inputFile);
                String exePath = PCHelperConstant.getZallaviaFolderBasePath() + "/RWdetection/source_oct/ent";
                File ff = new File(exePath);
                logger.debug(".........exePath exists......" + ff.exists());
                // Uncompressed normal files are measured straight from the temp chunk path.
                entropyOp = validateRwDetection1(entropyOp, inputFile, exePath);
                logger.debug("..............." + entropyOp.size());
            }
        } catch (Exception e) {
            logger.error("....error...."+e.getMessage());
            e.printStackTrace();
        }
        return entropyOp;
    }

    /**
     * Builds a ContentChunkFile row for the table named by tableNameHash. Offset comes from the
     * offset header and size from the endOffset header, both 0 when absent. A missing-chunk
     * re-send updates the existing row; any other part is skipped when a row with its chunk file
     * name already exists. The endoffile marker row has no offset, size or path.
     */
    private void createContentChunkAndSave(Map<String, String> headerMap, String chunkFilechecksum,
                                           boolean isContentPresent, String cloudName) {

        String missingChunk = headerMap.get("missing-chunk");
        boolean isUpdate = isMissingChunkPart(missingChunk);
        String chunkFileName = headerMap.get("chunkFileName");
        String batchId = headerMap.get("backupBatchId");
        String filenameHash = headerMap.get("tableNameHash");

        // A duplicate fresh chunk leaves the first row as it is, so a repeated part cannot reset
        // the row's found or present state.
        if (!isUpdate) {
            // check if the content chunk file present ...
            logger.debug("before checking content file" + filenameHash);
            ContentChunkFile contentChunkFile = uploadService.getContentChunkFileInfo(filenameHash, chunkFileName,
                    cloudName);
            logger.debug("after checking content file" + contentChunkFile);
            if (contentChunkFile != null) {
                logger.debug("Content chunk file already exists.." + contentChunkFile.getFileName());
                logger.debug("Content chunk already present and data not present so return");
                return;
            }
        }

        ContentChunkFile contentChunkfile = new ContentChunkFile();
        contentChunkfile.setChunkFound(false);
        contentChunkfile.setContentPresent(isContentPresent);
        contentChunkfile.setFileName(chunkFileName);
        contentChunkfile.setMd5(chunkFilechecksum);
        contentChunkfile.setUserName(headerMap.get("userName"));
        // Callers pass "endoffile" as the checksum for the marker row, which also gets "endoffile"
        // as its file name so readers can spot it.
        if (!chunkFilechecksum.equalsIgnoreCase("endoffile")) {
            contentChunkfile
                    .setOffset(headerMap.get("offset") != null ? Long.valueOf(headerMap.get("offset")) : 0);
            contentChunkfile.setSize(headerMap.get("endOffset") != null
                    ? Long.valueOf(headerMap.get("endOffset"))
                    : 0);
        } else {
            contentChunkfile.setFileName("endoffile");
        }
        // Reserves a free destination in the batch chunk folder. Example: when "abc" and "abc_1"
        // already exist, the path ends in "abc_2". Only the path is stored here; the file is not
        // moved.
        if (isContentPresent) {
            String deviceUUID = headerMap.get("deviceUUID");
            String uploadFilePath = getUploadFilePath(deviceUUID, cloudName, batchId);
            String destPath = uploadFilePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkFileName;
            int dedupCount = 1;
            while (new File(destPath).exists()) {
                printLogs("file is exist in destination path>>>>>>: " + destPath,
                        PCHelperConstant.isBrevityLogging());
                destPath = uploadFilePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkFileName + "_"
                        + dedupCount;
                dedupCount++;
            }
            contentChunkfile.setfSPath(destPath);
        }
        logger.debug("before saving content chunk isupdate:" + isUpdate);
        // The cloud name is passed empty; the table is chosen by the file-name hash alone.
        saveToContentChunkTable(filenameHash, "", contentChunkfile, isUpdate);

    }

    /**
     * Saves or updates the row, depending on isUpdate, in the table named by the hash passed as
     * fileName.
     */
    private void saveToContentChunkTable(String fileName, String cloudName, ContentChunkFile contentChunkfile,
                                         boolean isUpdate) {
        uploadService.saveContentChunkFileInfo(cloudName, fileName, contentChunkfile, isUpdate);

    }

    /**
     * Decides whether a file's extension may be indexed. No filters means yes. An extension in the
     * configured default exclusion list means no, before anything else. An inclusion list
     * containing "all" means yes. Under filter type "exclusion", every filter's extensions are
     * excluded and any other extension is allowed; otherwise the extensions are an allow-list.
     */
    private static boolean checkForExtensions(String fileName, List<InclusionFilter> inclusionFilters,
                                              String filterType) {
        boolean allow = false;
        // An empty or null filter list allows every file, before the default exclusion list is
        // read.
        if (CollectionUtils.isEmpty(inclusionFilters)) {
            // return true by default if filters aren't set
            return true;
        }
        HashSet<String> filterExclusionExtensions = new HashSet<>();
        HashSet<String> filterInclusionExtensions = new HashSet<>();
        HashSet<String> defaultFilterExclusionExtensions = new HashSet<>();
        // Comparisons are in lower case and without the dot, matching what
        // FilenameUtils.getExtension returns; a name with no extension gives "".
        if (!StringUtils.isEmpty(PCHelperConstant.getSearchExclusionExtName())) {
            String[] extensions = PCHelperConstant.getSearchExclusionExtName().split(",");
            for (String ext : extensions) {
                ext = ext.toLowerCase();
                defaultFilterExclusionExtensions.add(ext);
            }
        }
        // The filter type applies to every filter in the list, so one policy cannot mix inclusion
        // and exclusion entries.
        for (InclusionFilter inclusionFilter : inclusionFilters) {
            if (inclusionFilter != null && !StringUtils.isEmpty(filterType) && filterType.equalsIgnoreCase("exclusion")) {
                String[] extensions = inclusionFilter.getExtensionName().split(",");
                for (String ext : extensions) {
                    ext = ext.toLowerCase();
                    filterExclusionExtensions.add(ext);
                }

            } else {
                String[] extensions = inclusionFilter.getExtensionName().split(",");
                for (String ext : extensions) {
                    ext = ext.toLowerCase();
                    filterInclusionExtensions.add(ext);
                }
            }
        }
        // The configured default exclusions win over the policy, including over an "all"
        // inclusion.
        if (defaultFilterExclusionExtensions.size() > 0
                && (defaultFilterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase())))) {
            logger.error("... ext added in default exclusion list...");
            return false;
        }
        boolean allowAllextensions = filterInclusionExtensions.contains("all");
        if (allowAllextensions) {
            return true;
        }
        // Example: type "exclusion" with "exe,dll" and file "Report.PDF" gives "pdf", which is not
        // in the set, so the file is allowed; with an inclusion list "doc,pdf" the same file is
        // allowed because "pdf" is in it.
        if (filterExclusionExtensions.size() > 0
                && (!filterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase())))) {
            allow = true;
        } else if (filterInclusionExtensions.size() > 0
                && (filterInclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase())))) {
            allow = true;
        }

        return allow;

    }

    /**
     * Builds the mount point followed by the cloud name and "/f/"; upload adds "ZallaVia", a
     * separator and the fsPath to form the index path.
     */
    public static String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {

        return PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName + "/f/";
    }

    /**
     * Builds a search entry that marks the file present and active. The last-modified value is the
     * server's current millis, not the client's time. Sync and backup flags exclude each other,
     * and only backup entries carry the device UUID and id.
     */
    protected SearchIndex formSearchIndex(int cloudId, BluKryptElement bluKryptElement, ObjectId consId, String fsPath,
                                          ObjectId deviceId, boolean isFileUnderMC) {
        SearchIndex searchIndex = new SearchIndex();
        searchIndex.setCloudId(cloudId);
        searchIndex.setConsolidatedImageId(consId);
        searchIndex.setPresent(true);
        searchIndex.setCloudName(bluKryptElement.getCloudName());
        searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
        searchIndex.setFileName(bluKryptElement.getFileName());
        searchIndex.setFolder(false);
        searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
        searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
        searchIndex.setFsPath(fsPath);
        if (isFileUnderMC) {
            searchIndex.setMiniCloud(true);
        } else {
            searchIndex.setMiniCloud(false);
        }

        searchIndex.setUserName(bluKryptElement.getUserName());
        searchIndex.setStatus("ACTIVE");
        if (bluKryptElement.getIsSync()) {
            searchIndex.setSync(true);

        } else {
            searchIndex.setBackup(true);
        }
        if (!bluKryptElement.getIsSync()) {
            searchIndex.setDeviceUUID(bluKryptElement.getDeviceUUID());
            searchIndex.setDeviceId(deviceId);
        }
        return searchIndex;
    }

    /**
     * Returns the current day as "dd-MM-yyyy", then CLOUD_PATH_SEPARATOR, then the current epoch
     * millis with the MD5 appended directly and no separator between them. Example: MD5 "abc" at
     * millis 1000 gives "<day>-<month>-<year>" + separator + "1000abc".
     */
    public static String getFsPath(String md5) {
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
        Date date = new Date();
        String baseFolder = sdfDate.format(date) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                + String.valueOf(date.getTime());
        String fileName = md5;
        return baseFolder + fileName;
    }

    /**
     * Saves a re-backup FileInfo. It moves the chunks from the temp path (a missing chunk throws),
     * appends the record id to chunk names when a chunk checksum was sent, and fixes the stored
     * size. The record is saved only when a backup image is found, and true is returned when none
     * is found, so the caller does not remove anything.
     */
    private boolean saveToInterimDbForRebkp(FileInfo fileInfo, Cloud cloud, String batchId,
                                            BluKryptElement bluKryptElement, String chunkFilechecksum, String isCompressed, List<String> list, Device device) throws Exception {
        String deviceUUID = fileInfo.getDeviceUUID();
        List<String> orgChunks = list;
        if (!StringUtils.isEmpty(isCompressed)) {
            fileInfo.setCompressed(Boolean.valueOf(isCompressed));
        }
        fileInfo.setBatchId(batchId);
        // Get the path where chunk files are stored
        String chunkPath = getUploadFilePath(deviceUUID, cloud.getCloudName(), batchId);
        // Chunks move before the shutdown check, so a stop at this point leaves them in the batch
        // chunk folder and returns false.
        List<String> destChunkNames = moveFilesFromTmpPath(
                deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId, orgChunks, chunkPath, false);
        boolean isTomcatRunning = true;
        if (MemoryStore.get(IS_TOMCAT_RUNNING) != null) {
            isTomcatRunning = ((Boolean) MemoryStore.get(IS_TOMCAT_RUNNING)).booleanValue();
        }
        logger.debug("........Is tomcat running........." + isTomcatRunning);

        if (!isTomcatRunning) {
            return false;
        }

        fileInfo.getChunkFiles().clear();
        fileInfo.getChunkFiles().addAll(destChunkNames);

        // A chunk checksum header marks the file as chunked, and its stored chunk names then get
        // "." plus the record id appended.
        if (!StringUtils.isEmpty(chunkFilechecksum)) {
            // append backupid to the chunk filename
            List<String> resChunkList = getBackupIdAppendedToChunks(destChunkNames, fileInfo.getId());
            fileInfo.getChunkFiles().clear();
            fileInfo.getChunkFiles().addAll(resChunkList);
        }
        fileInfo.setGatewayName(bluKryptElement.getGatewayName());
        // update the stored size and storage utilized if the file size changed
        fileInfo.setReducePGSize(false);
        // updateSizeForRebackup may replace fileInfo's id with the found image's id, so the save
        // below writes under that id.
        boolean sucess = updateSizeForRebackup(fileInfo, cloud, device, deviceUUID);
        if (sucess) {
            return uploadService.saveFileInfo(cloud.getCloudName(), bluKryptElement.getUserName(), fileInfo);
        }
        return true;
    }

    /**
     * Looks up the backup image for the record id on this device, and if none is found, takes the
     * first version whose status is non-null. It copies that image's id into fileInfo. When the
     * image has a non-zero size that differs from the new size in whole KB, it saves the new size
     * and adjusts the device's storage by the difference. It returns true only when an image was
     * found.
     */
    private boolean updateSizeForRebackup(FileInfo fileInfo, Cloud cloud, Device device, String deviceUUID) {
        boolean sucess = false;

        logger.debug("...........Latest changes..........");
        if (fileInfo != null && !StringUtils.isEmpty(fileInfo.getId())) {
            BackUpImage backupImage = uploadService.getBkpFileByIdAndDevice(cloud.getCloudId(),
                    new ObjectId(fileInfo.getId()), device);
            if (backupImage == null) {
                List<BackUpImage> versions = uploadService.getVersions(cloud.getCloudId(), cloud.getCloudName(),
                        fileInfo.getFileName(), fileInfo.getFilePath(), device);
                Optional<BackUpImage> bkpImages = versions.stream()
                        .filter(bkpFile -> bkpFile.getStatus().equalsIgnoreCase(bkpFile.getStatus())).findFirst();
                if (bkpImages.isPresent()) {
                    backupImage = bkpImages.get();
                }

            }

            if (backupImage != null) {
                fileInfo.setId(backupImage.getId().toString());
                sucess = true;

                if (backupImage.getSize() != 0) {
                    long privBkpImageSize = backupImage.getSize();
                    // Example: a stored size of 10 KB and a new size of 15000 bytes give
                    // ceil(14.65) = 15 KB, so the image is updated and the storage grows by 5.
                    long filesizeInKB = (long) Math.ceil(fileInfo.getSize() / 1024.0);
                    logger.debug("...filesizeInKB..." + filesizeInKB + "...privBkpImageSize..." + privBkpImageSize);
                    if (filesizeInKB != backupImage.getSize()) {
                        backupImage.setSize(filesizeInKB);
                        backupImage.setSizeInBytes(fileInfo.getSize());
                        logger.debug("..updated size in bytes...");
                        uploadService.saveImageToBackUp(cloud.getCloudId(), backupImage, device);
                        // The difference may be negative, which shrinks the recorded storage when
                        // a re-backed-up file got smaller.
                        long deltaChangeInSize = filesizeInKB - privBkpImageSize;
                        utilService.updateStorageUtilized(1, deviceUUID, deltaChangeInSize,
                                deltaChangeInSize, null);
                    }
                }
            } else {
                logger.debug("...bkpImage not found..." + fileInfo.getId() + "..." + device.getDeviceUUID());
            }

        }
        return sucess;
    }

    /**
     * Maps the gateway type header: "Incremental" gives "-INCRE", "Full" gives "-FULL", ignoring
     * case, and null or any other value gives "-Both".
     */
    private String getBluKryptBackupType(String gatewayHeader) {
        String gatewayType = Optional.ofNullable(gatewayHeader).orElse(HYPHEN_BOTH);
        if ("Incremental".equalsIgnoreCase(gatewayType)) {
            gatewayType = HYPHEN_INCRE;
            logger.debug("Set Gateway Type INCRE");
        } else if ("Full".equalsIgnoreCase(gatewayType)) {
            logger.debug("Set Gateway Type FULL ..Recived : " + gatewayType);
            gatewayType = HYPHEN_FULL;
        } else {
            gatewayType = HYPHEN_BOTH;
        }
        return gatewayType;
    }

    /**
     * Returns the cloud's default upload path plus the device UUID, then the batch id when one is
     * given, then "chunk", joined with CLOUD_PATH_SEPARATOR. Example: device "d1" and batch "b1"
     * give <upload path>d1/b1/chunk when the separator is "/".
     */
    private String getUploadFilePath(String deviceUUID, String cloudName, String batchId) {
        String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
                + deviceUUID;
        if (!StringUtils.isEmpty(batchId)) {
            deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
                    + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
        }
        return deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
    }

    /**
     * Passes the stream and chunk element to the chunk upload service with its flag set to false.
     */
    private void checkNThrottleAndUploadFileV2(String cloudName, String gatewayName, InputStream inputStream,
                                               ChunkFileElement chunkFileElement, String osType, String indexPath, String batchId)
            throws InterruptedException {

        chunkableUploadService.uploadChunkableFileToBackUp(cloudName, inputStream, chunkFileElement, osType, false,
                indexPath, batchId);
    }

    /**
     * Reports the disk as full when free space on the mount point minus the incoming byte count is
     * zero or less. Example: 1000 free bytes and a 1000-byte file give 0, which counts as full. A
     * missing or non-numeric size header throws NumberFormatException to the caller.
     */
    private boolean checkMachineStorage(String fileSizeInString) {
        File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
        long incomingFileSize = Long.parseLong(fileSizeInString);
        long availableSpaceInServer = file.getFreeSpace();
        logger.debug("Total space for this machine.." + file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace()
                + "incoming File Size:" + incomingFileSize);
        if (availableSpaceInServer - incomingFileSize <= 0) {
            logger.debug("Space in server is exceeded........");
            return true;
        }
        return false;

    }

    /**
     * Deletes one backup record identified by the query parameters; an empty backupId or a record
     * that cannot be found gives 400, and any exception gives 500.
     */
    @RequestMapping(value = "/delete/file", method = RequestMethod.GET)
    public void deleteFile(HttpServletRequest request, HttpServletResponse response) {
        logger.debug("Entering BlukryptBuilder deleteFile  ");
        try {
            String cloudName = request.getParameter("cloudName");
            String userName = request.getParameter("userName");
            String gatewayName = request.getParameter("gatewayName");
            String backupId = request.getParameter(BACKUP_ID);
            if (StringUtils.isEmpty(backupId)) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            BackupFile backupFile = uploadService.getBackupFile(userName, cloudName, backupId, gatewayName);
            if (backupFile == null) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            uploadService.deleteBackupFile(userName, cloudName, backupId, gatewayName);

            response.setStatus(HttpServletResponse.SC_OK);

        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.error("@@@@ Error while trying to delete files  " + e);
        }
    }

    // Liveness check; logs the current thread count
    @RequestMapping(value = "/ping/", method = RequestMethod.GET)
    public void pingCloud(HttpServletRequest request, HttpServletResponse response) {
        try {
            printLogs("%&%&%&%&%&%&%&%&%&%&%& pcb thread count:" + Thread.getAllStackTraces().size(),
                    PCHelperConstant.isBrevityLogging());
        } catch (Exception e) {
            logger.debug("" + e);
            logger.error("" + e.getCause());

        }
        // Answers 200 even when gathering the thread count failed.
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Called by a client before it starts a backup. It removes devices that have been idle too
     * long from the overload map and marks their batches interrupted, then decides whether this
     * device gets a slot, answering 200 or 502.
     */
    @RequestMapping(value = "/confirm/handshake", method = RequestMethod.GET)
    public void handshake(HttpServletRequest request, HttpServletResponse response) {
        logger.debug("Entering /confirm/handshake ");
        try {
            String deviceUUID = request.getHeader("deviceUUID");
            boolean isBackupAllowed = false;
            int cloudId = 1;
            Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);

            if (device == null) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                logger.error("...Invalid device......" + deviceUUID);
                return;
            }

            // The map key suffix comes from the device's backup history, while the gateway header
            // only decides which other type may be displaced.
            boolean isFullBackup = isDeviceFullBackup(cloudId, deviceUUID);
            String gatewayHeader = request.getHeader("gatewayType");
            String gatewayType = getBluKryptBackupType(gatewayHeader);
            // The sweep runs before admission, so slots held by idle devices are freed in time for
            // this decision.
            updateInterruptedBackup(cloudId, deviceUUID);
            isBackupAllowed = isBackupAllowed(deviceUUID, gatewayType, isFullBackup);
            if (isBackupAllowed) {
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                response.setStatus(502);
                logger.error(PG_OVERLOAD_LIMIT_REACHED);
            }
        } catch (Exception e) {
            logger.error("..error trying to handshake .... " + e.getMessage());
            logger.trace("" + e);
            response.setStatus(502);
        }
    }

    /**
     * Builds a BackupElement from the part headers and registers it through backupService. It also
     * increments the upload counter in MemoryStore and logs a summary line. Any exception, such as
     * a missing modified or file-size header, is logged, and an element with no backup id is
     * returned, which callers treat as failure.
     */
    private FileUploadDetailsElement insertEntryForBackupFromBK(Map<String, String> headerMap, String cloudName,
                                                                String userName, Device device, String batchId, boolean isEncrypted) {
        FileUploadDetailsElement fileUploadDetailsElement = new FileUploadDetailsElement();
        try {

            BackupElement fileElement = new BackupElement();
            fileElement.setFileName(headerMap.get("file-name"));
            fileElement.setFileCompletePath(headerMap.get("file-path"));
            // Access and creation times are optional, while modified and file-size are required
            // and throw when missing.
            if (headerMap.containsKey("accessTime")) {
                fileElement.setAccessTime(Long.valueOf(headerMap.get("accessTime")));
            }
            if (headerMap.containsKey("creationTime")) {
                fileElement.setCreationTime(Long.valueOf(headerMap.get("creationTime")));
            }
            fileElement.setPresent(Boolean.valueOf(headerMap.get("is-exists")));
            fileElement.setFolder(Boolean.valueOf(headerMap.get("is-folder")));
            fileElement.setMd5Checksum(headerMap.get("fileMD5"));
            fileElement.setSize(Long.valueOf(headerMap.get("file-size")));

            String fileModifiedTimestamp = headerMap.get("modified");
            fileElement.setLastClientModifiedTime(Long.valueOf(fileModifiedTimestamp));
            fileElement.setBaseBackup(Boolean.valueOf(headerMap.get("is-base-folder")));

            // A configured load balancer address replaces the gateway name from the header.
            if (StringUtils.isNotEmpty(PCHelperConstant.getPropertyFileValueLoadBalancerIp())) {
                fileElement.setGatewayName(PCHelperConstant.getPropertyFileValueLoadBalancerIp().trim());
            } else {
                fileElement.setGatewayName(headerMap.get("gatewayName"));
            }

            if (!StringUtils.isEmpty(headerMap.get("isSync"))) {
                fileElement.setIsSync(Boolean.parseBoolean(headerMap.get("isSync")));
            }

            if (!StringUtils.isEmpty(headerMap.get("crawlTimestamp"))) {
                fileElement.setCrawlTimestamp(Long.parseLong(headerMap.get("crawlTimestamp")));
            }

            fileElement.setFileUserOwner(userName);

            boolean isFullBackup = false;
            String fullBackup = headerMap.get("isFullBackup");
            if (!StringUtils.isEmpty(fullBackup)) {
                isFullBackup = Boolean.parseBoolean(fullBackup);
            }
            String userUnderLegalHold = headerMap.get("userUnderLegalHold");
            fileElement.setContainerName(headerMap.get("containerName"));
            fileElement.setContainerType(
                    headerMap.get("containerType") == null ? "" : headerMap.get("containerType"));
            // The count lives in MemoryStore so it persists across requests; it is read here,
            // incremented after registration and stored again.
            int uploadCount = 0;
            if (MemoryStore.get(UPLOAD_COUNT) != null) {
                uploadCount = (Integer) MemoryStore.get(UPLOAD_COUNT);
                logger.debug(" From MEMSTORE ........... " + uploadCount);
            }
            logger.debug(
                    " Before calling uploadExternalFileToBackUp  insertEntryForBackupFromBK..........." + "gateway name:"
                            + fileElement.getGatewayName() + " " + uploadCount);

            fileUploadDetailsElement = backupService.uploadExternalFileToBackUp(1,
                    cloudName, fileElement, device, userUnderLegalHold, isFullBackup, isEncrypted);
            // Finds the first map key that contains the device UUID so that the log line can show
            // its suffix.
            @SuppressWarnings("unchecked")
            Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore
                    .get(DEVICEUUID_MAP_IN_MEMSTORE);
            String deviceUUIDForBackup = "";
            if (deviceUUIDMap != null) {
                for (String key : deviceUUIDMap.keySet()) {
                    if (key.contains(device.getDeviceUUID())) {
                        deviceUUIDForBackup = key;
                        break;
                    }
                }
            }
            logger.debug(" After calling uploadExternalFileToBackUp insertEntryForBackupFromBK..........."
                    + deviceUUIDForBackup);

            // Removing the UUID leaves only the suffix. Example: key "d1-FULL" becomes "-FULL".
            if (StringUtils.isNotEmpty(deviceUUIDForBackup)) {
                deviceUUIDForBackup = deviceUUIDForBackup.replace(device.getDeviceUUID(), "");
            }
            // [backup][gateway][batch id][user][device name][thread][file name][size][backup type][timestamp]
            logger.info("[backup][" + headerMap.get("gatewayName") + "]"
                    + "[" + headerMap.get("backupBatchId") + "]"
                    + "[" + userName + "]" + "[" + device.getDeviceName() + "]"
                    + "[" + Thread.currentThread().getName() + "]" + "[" + fileElement.getFileName() + "]"
                    + "[" + fileElement.getSize() + "]" + "[" + deviceUUIDForBackup + "]"
                    + "[" + System.currentTimeMillis() + "]");

            uploadCount = uploadCount + 1;
            MemoryStore.delete(UPLOAD_COUNT);
            MemoryStore.add(UPLOAD_COUNT, uploadCount);

        } catch (Exception e) {
            // Errors are swallowed here; the returned element then has no backup id and the caller
            // answers 400.
            logger.trace("" + e);
            logger.error("Exception While Inserting Entry For Backup From BK :" + e.getMessage());
        }
        return fileUploadDetailsElement;
    }

    /**
     * Synchronized so that checking the map size and adding a key happen as one step for
     * concurrent handshakes on this controller. The key is the device UUID plus "-FULL" or
     * "-INCRE". A device that already has a slot keeps it, a new device gets one while the map is
     * under the limit, and a full map can only make room by displacing another type.
     */
    private synchronized boolean isBackupAllowed(String deviceUUIDForBkp, String gatewayType, boolean isFullBackup) {
        String deviceUUIDForBackup = deviceUUIDForBkp;
        if (isFullBackup) {
            deviceUUIDForBackup = deviceUUIDForBackup + HYPHEN_FULL;
        } else {
            deviceUUIDForBackup = deviceUUIDForBackup + HYPHEN_INCRE;
        }
        Map<String, Long> deviceUUIDMap = new ConcurrentHashMap<String, Long>();
        boolean allowBackup = false;
        // A limit of zero or less refuses every handshake before the map is touched.
        if (PCHelperConstant.getPGOverloadLimit() <= 0) {
            logger.error("...device overload limit reached ..... " + PCHelperConstant.getPGOverloadLimit());
            return allowBackup;
        }
        // The first handshake after start-up or a reload creates the map and is always admitted.
        if (MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE) == null) {
            updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
            logger.debug("$$$$$$NewdeviceUUID First Time map initializtion  ........... " + deviceUUIDForBackup);
            return true;
        }
        deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
        // A device that already has a slot just refreshes its timestamp, so a resumed backup is
        // not counted twice.
        if (deviceUUIDMap.containsKey(deviceUUIDForBackup)) {
            allowBackup = true;
            updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
        } else {
            // Example: with a limit of 3 and two keys in the map, a third device is admitted; a
            // fourth is then tested for displacement.
            if (deviceUUIDMap.size() < PCHelperConstant.getPGOverloadLimit()) {
                allowBackup = true;
                updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
            } else {
                // With a "-Both" gateway no displacement is tried, so a full map refuses the
                // device.
                if (!HYPHEN_BOTH.equalsIgnoreCase(gatewayType)) {
                    allowBackup = checkForBackupsBasedOnGatewayType(deviceUUIDForBackup, deviceUUIDMap, gatewayType);
                }
            }
        }
        // An admitted device is stored again here, which only refreshes its timestamp.
        if (allowBackup == false) {
            logger.debug("&&&%%% PG OVERLOAD Limit Reached  size........... " + deviceUUIDMap.size());
        } else {
            updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
            logger.debug("###@@@ NewdeviceUUID added for PG .......... " + deviceUUIDMap.size() + "...."
                    + deviceUUIDForBackup);
        }
        return allowBackup;
    }

    /**
     * Refreshes the device's timestamp under its full or incremental key on every part, creating
     * and storing the map if it is absent; this keeps active uploads out of the inactivity sweep.
     */
    public synchronized void updateDeviceMapForChunk(String deviceUUIDForBkp, boolean isFullBackup) {
        String deviceUUIDForBackup = deviceUUIDForBkp;
        if (isFullBackup) {
            deviceUUIDForBackup = deviceUUIDForBackup + HYPHEN_FULL;
        } else {
            deviceUUIDForBackup = deviceUUIDForBackup + HYPHEN_INCRE;
        }
        Map<String, Long> deviceUUIDMap = new ConcurrentHashMap<String, Long>();
        if (MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE) == null) {
            updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
        } else {
            deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
            updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
        }

    }


    /**
     * Putting the time and then storing the map again is needed when the map is new; for an
     * existing map the second call stores the same object again.
     */
    private static void updateDeviceMap(String deviceUUIDForBackup, Map<String, Long> deviceUUIDMap) {
        deviceUUIDMap.put(deviceUUIDForBackup, System.currentTimeMillis());
        MemoryStore.add(DEVICEUUID_MAP_IN_MEMSTORE, deviceUUIDMap);
    }

    /**
     * Marks as interrupted, and removes from the overload map, every other device whose last
     * access plus the configured inactivity period has passed. The requesting device's own keys
     * are skipped, and the map is stored back at the end.
     */
    @SuppressWarnings("unchecked")
    private void updateInterruptedBackup(int cloudId, String newDeviceDeviceUUID) {
        logger.debug("Inside update interrupted backup>>>>>>>");
        if (MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE) == null) {
            logger.debug("memory store is nulll in memstore");
            return;
        }

        Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
        List<String> devicesToRemove = new ArrayList<>();
        for (Map.Entry<String, Long> deviceObj : deviceUUIDMap.entrySet()) {
            String deviceUUIDVal = deviceObj.getKey();
            logger.debug(deviceUUIDVal + ".....existing deviceuuid..." + newDeviceDeviceUUID);
            // Any key containing the requesting UUID is skipped, so neither its full nor its
            // incremental entry is swept.
            if (deviceUUIDVal.contains(newDeviceDeviceUUID)) {
                continue;
            }

            Long deviceLastAccessedTime = deviceObj.getValue();
            logger.debug(" device uuid>>>>" + deviceUUIDVal);
            logger.debug(System.currentTimeMillis() + "current time<<<<" + "  time +inactivity>>>"
                    + (deviceLastAccessedTime + PCHelperConstant.getPGOverLoadInactivityPeriod()));
            // Example: a device last seen at 1000 with an inactivity period of 600000 expires once
            // the current millis pass 601000.
            long inactivityPeriod = deviceLastAccessedTime + PCHelperConstant.getPGOverLoadInactivityPeriod();
            logger.debug(System.currentTimeMillis() + "in activity period>>>>" + inactivityPeriod);
            if (System.currentTimeMillis() > inactivityPeriod) {

                // The device UUID is taken as the text before the first '-' of the key. Example:
                // "dev42-INCRE" gives "dev42".
                String deviceUUID = deviceUUIDVal.substring(0, deviceUUIDVal.indexOf('-'));
                logger.debug("before updating inside device uuid>>>>" + deviceUUID);
                utilService.updateInterruptedBackBatch(cloudId, deviceUUID);
                devicesToRemove.add(deviceUUIDVal);
            } else {
                logger.debug("time stamp not exceeded the inactivity period" + deviceLastAccessedTime);
            }

        }
        // Keys are gathered first and removed after the loop, so the map is not changed while its
        // entries are being walked.
        if (!CollectionUtils.isEmpty(devicesToRemove)) {
            for (String deviceToRemove : devicesToRemove) {
                deviceUUIDMap.remove(deviceToRemove);
            }
        }
        MemoryStore.add(DEVICEUUID_MAP_IN_MEMSTORE, deviceUUIDMap);
    }

    /**
     * Returns true until the device's overview holds a first backup end time; a device with no
     * overview counts as full.
     */
    public boolean isDeviceFullBackup(int cloudId, String deviceUUID) {
        boolean fullBackup = true;
        DeviceBackupOverView deviceBackupOverView = utilService.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
        if (null != deviceBackupOverView && !StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
            logger.debug(" INCREMENTAL BACKUP for device .... " + deviceBackupOverView.getDeviceUUID());
            fullBackup = false;
        }
        logger.debug(" @@FULL BACKUP for device .... " + fullBackup);
        return fullBackup;
    }

    /**
     * Allows a device into a full map by taking another entry's place. Under a "-FULL" gateway, a
     * full backup key removes an incremental key; under "-INCRE", an incremental key removes a
     * full one. Example: a full map holding "b-INCRE" and device key "c-FULL" under gateway
     * "-FULL" removes "b-INCRE" and admits "c-FULL".
     */
    private static boolean checkForBackupsBasedOnGatewayType(String deviceUUIDForBackup,
                                                             Map<String, Long> deviceUUIDMap, String gatewayType) {
        boolean allowBackupTemp = false;
        String deviceToRemove = getDeviceToRemove(gatewayType);
        // The new key must contain the gateway's suffix and another key of the other type must
        // exist; otherwise nothing is removed and the device is refused.
        if (!StringUtils.isEmpty(deviceToRemove) && deviceUUIDForBackup.contains(gatewayType)) {
            logger.debug(" Removing incremental backup .... " + deviceToRemove + "..... Adding full backup ... "
                    + deviceUUIDForBackup);
            deviceUUIDMap.remove(deviceToRemove);
            updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
            allowBackupTemp = true;
        }
        return allowBackupTemp;
    }

    /**
     * Returns the first key holding the opposite suffix to the gateway type, or an empty string
     * when there is none; it reads the map from MemoryStore, which must be present.
     */
    private static String getDeviceToRemove(String gatewayType) {
        String backupTypeToRemove = HYPHEN_INCRE;
        if (gatewayType.equalsIgnoreCase(HYPHEN_INCRE)) {
            backupTypeToRemove = HYPHEN_FULL;
        }
        @SuppressWarnings("unchecked")
        Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
        String deviceUUIDToRemove = "";
        for (String key : deviceUUIDMap.keySet()) {
            if (key.contains(backupTypeToRemove)) {
                deviceUUIDToRemove = key;
                logger.debug("  deviceuuid to be removed in map ........... " + key);
                break;
            }
        }
        return deviceUUIDToRemove;
    }

    /**
     * Divides by 1024 once and rounds to two decimals with DecimalFormat "0.00". Example: 1536
     * gives 1.5 and 1000 gives 0.9765625, which rounds to 0.98.
     */
    public static double getSizeinMb(long size) {
        double m = (size / 1024.0);
        DecimalFormat dec = new DecimalFormat("0.00");
        return Double.parseDouble(dec.format(m));
    }

    /**
     * Deletes the file and then its whole parent folder, including any other files in it.
     */
    @SuppressWarnings("unused")
	private void delTempfolder(File tempFilePath) {
        try {
            if (tempFilePath.exists()) {
                tempFilePath.delete();
            }
            if (tempFilePath.getParentFile().exists()) {
                FileUtils.deleteDirectory(tempFilePath.getParentFile());
            }
        } catch (IOException e) {
            logger.error("Unable to delette temp folder" + e.getMessage());
            logger.error("Unable to delette temp folder" + e);
        }
    }

    /**
     * Moves each named chunk from the temp chunk path (the caller passes deviceUUID/batchId as
     * deviceUUID) into chunkPath and returns the final names in input order. A name already taken
     * gets "_1", "_2" and so on. Example: when "x" and "x_1" exist, the chunk moves as "x_2" and
     * "x_2" is returned.
     */
    private List<String> moveFilesFromTmpPath(String deviceUUID, List<String> orgChunks, String chunkPath,
                                              boolean isContentChunk) throws Exception {
        List<String> chunkNames = new ArrayList<String>();
        for (String chunkName : orgChunks) {
            // The source folder is the temp chunk path joined directly with the given relative
            // path.
            String path = PCHelperConstant.getMntTempChunkPath() + (deviceUUID);
            String srcfilePath = path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
            File fileObj = new File(srcfilePath);
            if (fileObj.exists()) {

                File chunkDir = new File(chunkPath);
                if (!chunkDir.exists()) {
                    chunkDir.mkdirs();
                }

                String destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
                String newChunkName = chunkName;
                int dedupCount = 1;
                while (new File(destPath).exists()) {
                    printLogs("file is exist in destination path>>>>>>: " + destPath,
                            PCHelperConstant.isBrevityLogging());
                    destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName + "_" + dedupCount;
                    newChunkName = chunkName + "_" + dedupCount;
                    dedupCount++;
                }

                chunkNames.add(newChunkName);
                File destFile = new File(destPath);
                // The free name was found just before, so REPLACE_EXISTING only matters if another
                // thread created that name in the meantime.
                Files.move(fileObj.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.debug("destFile :" + destFile.getAbsolutePath());
            } else {
                logger.debug("...file not exists...." + srcfilePath + "...isContentChunk...." + isContentChunk);
                if (isContentChunk) {
                    chunkNames.add(chunkName);
                } else {
                    // For normal uploads a missing chunk aborts the save; chunks already moved in
                    // this loop stay in chunkPath.
                    throw new Exception(FILE_NOT_EXISTS);
                }
            }
        }
        return chunkNames;
    }

    /**
     * Only closes the stream when there is one; no temp file is deleted here.
     */
    private void closeInputStreamAndDelTempFile(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            inputStream.close();
        }

    }

    /**
     * Describes what the chunk upload service should write. By default it is named and checksummed
     * by the file MD5 with the part's chunk list. When a chunk checksum is given, the chunk's own
     * name and checksum and the raw device UUID are used instead.
     */
    private ChunkFileElement createChunkFileElement(String deviceUUID, BluKryptElement bluKryptElement,
                                                    String chunkFilechecksum, String chunkFileName, String checkSum, List<String> list) {
        ChunkFileElement chunkFileElement = new ChunkFileElement();
        // An empty list gets the checksum as its only entry; getChunkNames returns a growable list
        // when empty, so the add works.
        if (CollectionUtils.isEmpty(list)) {
            logger.debug("List is empty sooo adding md5checksum" + checkSum);
            list.add(checkSum);
        }
        chunkFileElement.setFileChunks(list);
        chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
        chunkFileElement.setFileName(checkSum);
        chunkFileElement.setMd5checksum(checkSum);
        chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());

        // A non-empty chunk checksum marks the part as one chunk of a file, so the chunk name
        // becomes both the file name and the complete path.
        if (!StringUtils.isEmpty(chunkFilechecksum)) {
            chunkFileElement.setMd5checksum(chunkFilechecksum);
            chunkFileElement.setFileChunks(list);
            chunkFileElement.setFileCompletePath(chunkFileName);
            chunkFileElement.setFileName(chunkFileName);
            chunkFileElement.setDeviceUUID(deviceUUID);
        }
        return chunkFileElement;
    }

    /**
     * Splits the fileChunkNames header on commas. Example: "a,b" gives [a, b]. A missing or empty
     * header gives a new empty ArrayList, while a non-empty one gives a fixed-size list that
     * cannot grow.
     */
    private List<String> getChunkNames(Map<String, String> headerMap) {
        String fileChunkNames = "";
        if (headerMap.get("fileChunkNames") != null) {
            fileChunkNames = headerMap.get("fileChunkNames");
        }
        List<String> list = new ArrayList<String>();
        if (!fileChunkNames.isEmpty()) {
            list = Arrays.asList(fileChunkNames.split(","));
        }
        return list;
    }

    /**
     * Example: 1500000 bytes round up to 1465 KB, and 1465 / 1024 rounds to 1.43.
     */
    private double getFileSizeInMb(Map<String, String> headerMap) {
        long fileSizeInBytes = Long.parseLong(headerMap.get("file-size"));
        long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);
        return getSizeinMb(filesizeInKB);
    }

    /**
     * Records a failed file from its headers; the modified time is stored as the upload timestamp,
     * and a missing modified or file-size header throws.
     */
    private void addFailedFileList(Map<String, String> headerMap, List<BackupFile> failedList) {

        String fileName = headerMap.get("file-name");
        String sourceFilePath = headerMap.get("file-path");
        String md5 = headerMap.get("fileMD5");
        // Long.valueOf throws on a null header, which would end the caller's catch block early.
        Long lastmodified = Long.valueOf(headerMap.get("modified"));
        Long size = Long.valueOf(headerMap.get("file-size"));
        BackupFile backupFile = new BackupFile();
        backupFile.setFileName(fileName);
        backupFile.setFilePath(sourceFilePath);
        backupFile.setMd5(md5);
        backupFile.setUploadedTimestamp(lastmodified);
        backupFile.setSize(size);
        failedList.add(backupFile);

    }

    /**
     * Writes the restart id, device and failed files into the backup log whose id is the batch id.
     */
    private void updateBackupLog(Map<String, String> headerMap, boolean isuploadFailed, List<BackupFile> failedList) {

        String restartId = headerMap.get("restartId");
        String batchId = headerMap.get("backupBatchId");
        String cloudName = headerMap.get("cloudName");
        String deviceUUID = headerMap.get("deviceUUID");

        BackupLog backupLog = new BackupLog();
        // The batch id must be a valid ObjectId hex string and restartId must parse as an integer,
        // or this throws.
        backupLog.setId(new ObjectId(batchId));
        backupLog.setRestartId(Integer.valueOf(restartId));
        backupLog.setDeviceUUID(deviceUUID);
        backupLog.getFailedFiles().addAll(failedList);
        utilService.updateBackupLog(1, cloudName, backupLog);
    }

    /**
     * Updates only the restart id and device of a backup log, using request headers. A bad batch
     * id or restart id throws out of the handler.
     */
    @RequestMapping(value = "/update/restartid", method = RequestMethod.POST)
    public void updateRestartID(HttpServletRequest request, HttpServletResponse httpResponse) {

        String restartId = request.getHeader("restartId");
        String batchId = request.getHeader("backupBatchId");
        String cloudName = request.getHeader("cloudName");
        String deviceUUID = request.getHeader("deviceUUID");

        BackupLog backupLog = new BackupLog();
        backupLog.setId(new ObjectId(batchId));
        backupLog.setRestartId(Integer.valueOf(restartId));
        backupLog.setDeviceUUID(deviceUUID);
        logger.debug(" Before updating backupLog...........");
        utilService.updateBackupLog(1, cloudName, backupLog);
        logger.debug(" After updating backupLog...........");
        httpResponse.setStatus(HttpServletResponse.SC_OK);

    }

    /**
     * Appends "." and the backup id to each chunk name and then sorts the result as strings.
     * Example: ["b", "a_1"] with id "X" gives ["a_1.X", "b.X"], so the upload order is not kept.
     */
    private List<String> getBackupIdAppendedToChunks(List<String> newChunkList, String newBackupId) {
        List<String> resChunkList = new ArrayList<String>();
        for (String chunkName : newChunkList) {
            resChunkList.add(chunkName + "." + newBackupId);
        }
        // Sorting is by string order, so "c_10.X" comes before "c_2.X".
        Collections.sort(resChunkList);
        return resChunkList;
    }

    /**
     * Reads the isFullBackup header; a missing or empty header gives false.
     */
    private boolean isFullBackupEnabled(Map<String, String> headerMap) {
        boolean isFullBackup = false;
        String fullBackup = headerMap.get("isFullBackup");
        if (!StringUtils.isEmpty(fullBackup)) {
            isFullBackup = Boolean.parseBoolean(fullBackup);
        }
        return isFullBackup;
    }

    /**
     * Processes re-backup parts one after another, with none of the admission checks of the normal
     * endpoint. Each part's status is preset to 500 and set by reupload, so the final status comes
     * from the last part; errors are only logged.
     */
    @RequestMapping(value = "/upload/files/rebkp", method = RequestMethod.POST)
    public void reuploadMultiPartFiles(HttpServletRequest request, HttpServletResponse httpResponse) {
        logger.debug("Start reuploadMultiPartFiles file DEBUG.........");
        String boundary = "--PARABLUEOF";
        byte[] bryBytes = boundary.getBytes();
        String batchId = "";
        InputStream in = null;
        Map<String, String> headerMap = null;
        int response = 0;

        try {
            in = new BufferedInputStream(request.getInputStream(),
                    10240);
            MultipartStream multipartStream = new MultipartStream(in, bryBytes,
                    4096);
            // skip initial preamble
            boolean nextPart = multipartStream.skipPreamble();
            logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
            int i = 1;
            while (nextPart) {
                String header = multipartStream.readHeaders();
                logger.debug(header + " header:" + i);
                headerMap = parseHeader(header);
                // The part counter i is passed to reupload along with the headers.
                httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response = reupload(headerMap, multipartStream, httpResponse, i);
                logger.debug("Upload response code#####....." + response);
                nextPart = multipartStream.readBoundary();
                i = i + 1;
            }

        } catch (IOException e) {
            // Unlike the other upload endpoints, an I/O failure here does not mark any batch
            // interrupted or free an overload slot.
            closeInputStreamIfExists(request);
            logger.trace("" + e);

            logger.error(batchId + ".....IOException While Uploading Multipart Files :" + e.getMessage());
        } catch (Exception e) {
            closeInputStreamIfExists(request);
            logger.trace("" + e);
            logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
        }
        logger.debug("End multipart file.........DEBUG");
    }

    /**
     * Stores one re-backup part for an existing backup record whose id comes from the backupId
     * header. It checks the disk, writes chunk bytes, and on the chunk list or normal file saves a
     * re-backup FileInfo with the header size and optional job id, then updates the gateway and
     * removes the re-backup entry.
     */
    private int reupload(Map<String, String> headerMap, MultipartStream multipartStream,
                         HttpServletResponse httpResponse, int uploadCount) {
        String backupId = "";
        String cloudName = "";
        String batchId = "";
        ByteArrayOutputStream restoreFileOutput = new ByteArrayOutputStream();
        try {

            // The cloud and device are looked up again for every part; an unknown device answers
            // 400 but returns 500 to the caller.
            Cloud cloud = utilService.getCloud(1);
            String deviceUUID = headerMap.get("deviceUUID");
            Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);

            if (device == null) {
                httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                logger.error("...Invalid device......" + deviceUUID);
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }

            BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
            if (cloud != null) {
                bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
            }

            String fileSizeInString = headerMap.get("file-size");
            String chunkFilechecksum = headerMap.get("chunkFileMD5");
            String chunkFileName = headerMap.get("chunkFileName");
            batchId = headerMap.get("backupBatchId");
            String isChunkOfAFile = FALSE;
            String md5 = headerMap.get("fileMD5");
            String checkSum = md5;
            String isCompressed = headerMap.get("isCompressed");
            String isNormalFile = "true";
            long fileSize = Long.parseLong(headerMap.get("file-size"));
            if (headerMap.get(IS_A_CHUNK_FILE) != null) {
                isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);
            }
            if (headerMap.get(IS_NORMAL_FILE) != null) {
                isNormalFile = headerMap.get(IS_NORMAL_FILE);
            }

            logger.debug(BATCH_ID_LOG + batchId);
            List<String> list = getChunkNames(headerMap);

            // A full disk answers 507 before the body is read, so the rest of the part stays in
            // the stream.
            boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
            if (isMachineStorageReached) {
                httpResponse.setStatus(507);
                logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
                return 507;
            }

            cloudName = bluKryptElement.getCloudName();
            String orgChunkName = null;
            if (Boolean.parseBoolean(isNormalFile)) {
                orgChunkName = checkSum;
            } else if (Boolean.parseBoolean(isChunkOfAFile)) {
                orgChunkName = chunkFileName;
            } else {
                orgChunkName = "chunkHeader";
            }

            multipartStream.readBodyData(restoreFileOutput);
            // Creating a stream from encoded string
            ByteArrayInputStream in = new ByteArrayInputStream(
                    restoreFileOutput.toByteArray());

            // decode stream using apache codec Base64 InputStream
            InputStream inputStream = new Base64InputStream(in, false);

            restoreFileOutput.flush();
            restoreFileOutput.close();

            String fsPath = getFsPath(md5);

            String indexPath = "";

            if (Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile)) {
                ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement,
                        chunkFilechecksum, chunkFileName, checkSum, list);
                String osType = headerMap.get("osType");
                checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream,
                        chunkFileElement, osType, indexPath, batchId);

            } else {

                if (inputStream != null) {
                    list.clear();
                    StringWriter writer = new StringWriter();
                    IOUtils.copy(inputStream, writer);
                    String chunkList = writer.toString();
                    list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
                    checkSum = MD5Generator.generateMD5OfString(chunkList);
                    headerMap.put("fileMD5", checkSum);
                }
            }
            // Re-backup chunks return 200, not 203, since the caller only logs the code.
            if (Boolean.parseBoolean(isChunkOfAFile)) {
                logger.debug(BATCH_ID_LOG + batchId + " $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
                closeInputStreamAndDelTempFile(inputStream);
                return HttpServletResponse.SC_OK;
            }

            // The record must already exist; an empty backupId answers with 200 in the status but
            // returns 500.
            backupId = headerMap.get(BACKUP_ID);
            httpResponse.setStatus(HttpServletResponse.SC_OK);

            if (StringUtils.isEmpty(backupId)) {
                closeInputStreamAndDelTempFile(inputStream);
                logger.error(" Backup id is empty.............");
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }

            if (CollectionUtils.isEmpty(list)) {
                logger.debug(BATCH_ID_LOG + batchId + " List is empty sooo adding md5checksum" + checkSum);
                list.add(checkSum);
            }
            if (!StringUtils.isEmpty(backupId)) {
                // save as a FileInfo record.
                FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, list);
                // Size comes straight from the file-size header in bytes; updateSizeForRebackup
                // converts it to KB for the image.
                fileInfo.setSize(fileSize);
                if (!StringUtils.isEmpty(headerMap.get(JOB_ID))) {
                    fileInfo.setServerBackupJobId(headerMap.get(JOB_ID));
                }

                fileInfo.setRebackupFile(true);
                // When the save fails, the existing backup record is removed, so a failed
                // re-backup drops the record.
                boolean uploadSucess = saveToInterimDbForRebkp(fileInfo, cloud, batchId, bluKryptElement,
                        chunkFilechecksum, isCompressed, list, device);
                if (!uploadSucess) {
                    uploadService.removeBackupFile(cloud.getCloudId(), backupId, device.getDestCollection());
                    httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    closeInputStreamAndDelTempFile(inputStream);
                    return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                }

                String gateWayName = headerMap.get("gatewayName");
                if (!StringUtils.isEmpty(gateWayName)) {
                    utilService.updateGatewayInBackupImage(backupId, gateWayName);
                }

                // Deleting the re-backup entry after a successful save marks the file as re-backed
                // up.
                uploadService.deleteFileInfoFromReBackup(cloudName, new ObjectId(backupId));
                httpResponse.setStatus(HttpServletResponse.SC_OK);
                logger.debug(BATCH_ID_LOG + batchId + " End of uploading multi part file...........");
            }
            closeInputStreamAndDelTempFile(inputStream);
            return HttpServletResponse.SC_OK;
        } catch (UncategorizedJmsException jmsException) {
            // A JMS failure answers 500 and leaves the chunks where they are.
            logger.error(BATCH_ID_LOG + batchId + " JMSException connection refused exception backup upload ....... "
                    + backupId);
            logger.trace("" + jmsException);
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        } catch (Exception e) {

            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.trace("" + e);
            logger.error(" Exception While Uploading :" + e.getMessage());
        }

        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    /**
     * Force-deletes the temp chunk folder at the temp chunk path joined with the batch id;
     * failures are only logged.
     */
    @SuppressWarnings("unused")
    private void deleteTmpChunkFilesIfAnyException1(String batchId) {
        String path = PCHelperConstant.getMntTempChunkPath() + batchId;
        File deletePath = new File(path);
        if (deletePath.exists()) {
            try {
                FileUtils.forceDelete(deletePath);
                FileUtils.deleteDirectory(deletePath);
            } catch (IOException e1) {
                logger.debug(UNABLE_TO_DELETE + e1);
                logger.error(UNABLE_TO_DELETE + deletePath.getName() + "....." + deletePath.getPath() + "  ...  "
                        + e1.getMessage());
            }
        }
    }

    /**
     * Posts a JSON mail request to the portal's mail endpoint, marked as an internal call,
     * reporting that the user reached the backup limit. The limit value is sent as the custom
     * message and the mail goes to admins; I/O errors are logged.
     */
    private void sendWarningMail(Map<String, String> headerMap, double userStorageQuata, String deviceName) {
        HttpClient httpclient = null;
        HttpPost httpPost = null;
        HttpResponse response = null;
        try {

            BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);

            String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD
                    + bluKryptElement.getCloudName() + "/mail";
            httpclient = HttpClientUtil.getSSlConnection();
            httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("isInternalCall", "true");

            // actionBy and actionOn are both the uploading user.
            JSONObject emailDetails = new JSONObject();

            emailDetails.put("actionBy", bluKryptElement.getUserName());
            emailDetails.put("action", "backup-limit-reached");
            emailDetails.put("actionOn", bluKryptElement.getUserName());
            emailDetails.put("deviceName", deviceName);
            emailDetails.put("customMailMessage", String.valueOf(userStorageQuata));
            emailDetails.put("toAdmins", true);

            StringEntity params = new StringEntity(emailDetails.toString());
            httpPost.setEntity(params);
            response = httpclient.execute(httpPost);

            logger.debug("Send mail result status code :", response);
        } catch (IOException e) {
            logger.trace("" + e);
            logger.error("Exception :", e.getMessage());
        } finally {
            // Releasing the connection returns it to the client's pool whether or not the post
            // succeeded.
            httpPost.releaseConnection();
        }
    }

    /**
     * Moves the file's chunks into the batch chunk folder and fills the FileInfo with the final
     * chunk names. For chunked files the names get the record id appended. For backups it also
     * updates storage use and sets the reduce-PG-size flag. It then saves the record and returns
     * the service result, or false when a shutdown began after the move.
     */
    private boolean saveToInterimDb(FileInfo fileInfo, String cloudName, FileUploadDetailsElement fileDetailsElement,
                                    String batchId, BluKryptElement bluKryptElement, String chunkFilechecksum, String isCompressed,
                                    List<String> list, boolean isContentChunk) throws Exception {
        String deviceUUID = fileInfo.getDeviceUUID();
        List<String> orgChunks = list;
        if (!StringUtils.isEmpty(isCompressed)) {
            fileInfo.setCompressed(Boolean.valueOf(isCompressed));
        }
        fileInfo.setBatchId(batchId);
        // Get the path where chunk files are stored
        String chunkPath = getUploadFilePath(deviceUUID, cloudName, batchId);

        // isContentChunk decides whether chunks missing from the temp path are kept by name or
        // abort the save with an exception.
        List<String> destChunkNames = moveFilesFromTmpPath(
                deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId, orgChunks, chunkPath,
                isContentChunk);
        // Checked after the move, so a shutdown at this point returns false and the caller removes
        // the record, while the moved chunks stay.
        boolean isTomcatRunning = true;
        if (MemoryStore.get(IS_TOMCAT_RUNNING) != null) {
            isTomcatRunning = ((Boolean) MemoryStore.get(IS_TOMCAT_RUNNING)).booleanValue();
        }
        logger.debug("........Is tomcat running........." + isTomcatRunning);

        if (!isTomcatRunning) {
            return false;
        }

        fileInfo.getChunkFiles().clear();
        fileInfo.getChunkFiles().addAll(destChunkNames);

        // The record id is appended only for chunked files; a single normal file keeps its moved
        // name.
        if (!StringUtils.isEmpty(chunkFilechecksum)) {
            // append backupid to the chunk filename
            List<String> resChunkList = getBackupIdAppendedToChunks(destChunkNames, fileInfo.getId());
            fileInfo.getChunkFiles().clear();
            fileInfo.getChunkFiles().addAll(resChunkList);
        }
        fileInfo.setGatewayName(bluKryptElement.getGatewayName());
        // update the storage utilized for backups
        if (!bluKryptElement.getIsSync()) {
            // Storage use is measured from the moved chunk files, so it must run after
            // moveFilesFromTmpPath; sync uploads are not counted.
            updateStorageUtilization(cloudName, fileDetailsElement, batchId, destChunkNames, deviceUUID);
            fileInfo.setReducePGSize(true);
        }
        fileInfo.setSync(bluKryptElement.getIsSync());
        return uploadService.saveFileInfo(cloudName, bluKryptElement.getUserName(), fileInfo);
    }

    /**
     * Adds up the on-disk size of the named chunks in whole KB and reports it with the registered
     * file size and latest version size to utilService; a chunk that cannot be read adds nothing.
     */
    private void updateStorageUtilization(String cloudName, FileUploadDetailsElement fileDetailsElement, String batchId,
                                          List<String> list, String deviceUUID) {
        long pgChunkSize = 0;
        if (!CollectionUtils.isEmpty(list)) {
            String chunkFolderPath = getUploadFilePath(deviceUUID, cloudName, batchId);
            chunkFolderPath = chunkFolderPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
            for (String chunkName : list) {
                try {
                    File file = new File(chunkFolderPath + chunkName).getAbsoluteFile();
                    long fileSize = file.length();
                    logger.debug(chunkName + ".....filename and size1..... " + fileSize + "...filesize kb ..."
                            + (fileSize / 1024));
                    // Each chunk is cut down to whole KB on its own. Example: chunks of 3000 and
                    // 5000 bytes give 2 + 4 = 6 KB, although together they make 7.8 KB.
                    pgChunkSize = pgChunkSize + (fileSize / 1024); // In KB
                } catch (Exception e) {
                    logger.debug(".......Exception...." + e.getMessage());
                }
            }
        }
        logger.debug("..................total pgChunkSizeInKB............" + pgChunkSize);
        utilService.updateStorageUtilized(1, deviceUUID, fileDetailsElement.getFileSize(),
                fileDetailsElement.getLatestVersionSize(), pgChunkSize);
    }

    /**
     * Copies the raw request body to a fixed temp file, replacing its previous content, and then
     * flushes and closes the response with no body.
     */
    @RequestMapping(value = "/cloud/{cloudName}/upload/demoFile", method = RequestMethod.POST)
    public void uploadBackUpFile1(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
                                  HttpServletResponse response) {
        logger.debug(".....$$$$$$$$$$........Called new api upload/demoFile");

        ServletInputStream inputStream = null;
        try {
            // The same fixed file is reused by every call, so concurrent calls write to one file.
            File tempFilePath = new File("/zallavia/temp.tmp");

            if (tempFilePath.exists()) {
                tempFilePath.delete();
            }
            tempFilePath.createNewFile();
            logger.debug("before read.....$$$$$$$$$$......" + System.currentTimeMillis());
            inputStream = request.getInputStream();
            logger.debug("after read.....$$$$$$$$$$......" + System.currentTimeMillis());

            MessageDigest md = MessageDigest.getInstance("MD5");
            // copy the entry of the content into the temp file created
            if (inputStream != null) {

                copyInputStreamToFile(inputStream, tempFilePath, md);

            }
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception :", e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.trace("" + e);
                    logger.error("Exception :", e.getMessage());
                }
            }
            try {
                response.getOutputStream().flush();
                response.getOutputStream().close();
            } catch (IOException e) {
                logger.trace("" + e);
                logger.error("Exception :", e.getMessage());
            }
        }
    }

    /**
     * Copies the whole stream into the file, overwriting it, and feeds every byte block to the
     * digest in order, so md holds the MD5 of the content once this returns. The first read is
     * separate only so its byte count can be logged.
     */
    private static void copyInputStreamToFile(InputStream inputStream, File file, MessageDigest md)
            throws IOException {
        logger.debug("before write......" + System.currentTimeMillis());
        // append = false
        try (OutputStream outputStream = new FileOutputStream(file)) {
            int read = -1;
            byte[] bytes = new byte[4096];

            // The first read may return -1 for an empty stream, which leaves an empty file and an
            // empty digest.
            read = inputStream.read(bytes);
            logger.debug("........." + read);
            if (read != -1) {
                outputStream.write(bytes, 0, read);
                md.update(bytes, 0, read);
            }
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
                md.update(bytes, 0, read);
            }
        }
        logger.debug("after write......" + System.currentTimeMillis());
    }

    /**
     * Recreates the ODB check report file and writes the service's findings to it, or a fixed
     * message when there are none; errors are only logged and no status is set.
     */
    @RequestMapping(value = "/cloud/{cloudName}/checkODBFolders", method = RequestMethod.POST)
    public void checkODBFolders(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
                                HttpServletResponse response) {
        logger.debug(".....$$$$$$$$$$........Called new api checkODBFolders");
        try {
            File tempFilePath = new File("/zallavia/reports/odbCheck.log");

            if (tempFilePath.exists()) {
                tempFilePath.delete();
            }
            tempFilePath.createNewFile();
            Cloud cloud = utilService.getCloud(1);
            StringBuilder checkOdbFolders = new StringBuilder();
            checkOdbFolders = uploadService.checkOdbFolders(cloud, checkOdbFolders);
            logger.debug("Final..." + checkOdbFolders);
            // An empty result from the service is replaced by the fixed message, so the report is
            // never empty.
            if (StringUtils.isEmpty(checkOdbFolders.toString())) {
                checkOdbFolders = new StringBuilder("No counterfeit found");
            }
            appendStrToFile(tempFilePath.getAbsolutePath(), checkOdbFolders.toString());

        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception :", e.getMessage());
        }
    }

    /**
     * Appends the text with no trailing newline, so repeated calls run together on one line.
     */
    public static void appendStrToFile(String fileName, String str) {
        try {
            // Open given file in append mode.
            BufferedWriter out = new BufferedWriter(new FileWriter(fileName, true));
            out.write(str);
            out.close();
        } catch (IOException e) {
            logger.error("Exception :", e.getMessage());
        }
    }

    /**
     * Reloads cloud properties (which include the overload limit) and stamps threadsCountModified
     * with the current time, which starts the 4-minute window in which the upload endpoints refuse
     * new chunks.
     */
    @RequestMapping(value = "/cloud/{cloudName}/updateProperties", method = RequestMethod.POST)
    public void updateProperties(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
                                 HttpServletResponse response) {
        logger.debug(".....$$$$$$$$$$........Called new api updateProperties");

        try {
            logger.debug("...existing pgoverload limit value.... " + PCHelperConstant.getPGOverloadLimit());
            utilService.initiateCloudProperties(1);
            logger.debug("...modified pgoverload limit value.... " + PCHelperConstant.getPGOverloadLimit());
            // The delete before the add makes sure the stored time is the new one.
            MemoryStore.delete("threadsCountModified");
            MemoryStore.add("threadsCountModified", System.currentTimeMillis());
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception :", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * True when any non-null detail is named "ODB Enabled", ignoring case.
     */
    private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
        boolean isODBEnabled = false;
        for (CloudCustomisableDetails license : licenseDetails) {
            if (license == null)
                continue;
            if ("ODB Enabled".equalsIgnoreCase(license.getName())) {
                isODBEnabled = true;
                break;
            }
        }
        return isODBEnabled;
    }

    /**
     * Extracts a checksum from a stored chunk name according to how many dots it has. For 1 dot,
     * it takes the text before the dot, or after it when the name starts with "part". For 0 dots,
     * the whole name. For more, the text between the first and last dot. A trailing "_N" suffix is
     * then cut off. Example: ("abc_1.X", 1) gives "abc".
     */
    private static String getMd5FromFileName(String fileName, int occurance) {
        String md5 = "";
        // Example: ("part1.abc", 1) gives "abc", and ("f.abc.X", 2) gives "abc".
        if (occurance == 1 && !fileName.startsWith("part")) {
            md5 = fileName.substring(0, fileName.lastIndexOf('.'));
        } else if (occurance == 1 && fileName.startsWith("part")) {
            md5 = fileName.substring(fileName.lastIndexOf('.') + 1);
        } else if (occurance == 0) {
            // final file assigned original checksum
            md5 = fileName;
        } else if (occurance > 1) {
            // filename.part1.md5....
            md5 = fileName.substring(fileName.indexOf('.') + 1, fileName.lastIndexOf('.'));
        }

        // Cuts from the last underscore, which removes the "_N" suffix added when moved chunk
        // names clash.
        if (StringUtils.isNotEmpty(md5) && md5.contains("_")) {
            md5 = md5.substring(0, md5.lastIndexOf("_"));
        }

        return md5;
    }

    /**
     * Returns the policy's dedup value, or null when there is no policy.
     */
    private String getDedupValue(BackupPolicy backupPolicy) {
        String dedupVal = null;
        if (backupPolicy != null) {
            dedupVal = backupPolicy.getDedup();
        }
        return dedupVal;
    }

    /**
     * Splits each entropy line on commas, averages the first seven columns over all lines, and
     * writes "fileName::" followed by the seven averages to the fixed script input file, which it
     * returns. Example: lines "1,2,3,4,5,6,7" and "3,4,5,6,7,8,9" give "2.0, 3.0, 4.0, 5.0, 6.0,
     * 7.0, 8.0".
     */
    private File getAvgEntropy(List<String> entropyOp, String fileName) {
        List<List<String>> entropyList = new ArrayList<>();
        for (String entropy : entropyOp) {
            List<String> entropy1 = Arrays.asList(entropy.split("\\s*,\\s*"));
            entropyList.add(entropy1);
        }
        //initialise them to zero
        float c1 = 0;
        float c2 = 0;
        float c3 = 0;
        float c4 = 0;
        float c5 = 0;
        float c6 = 0;
        float c7 = 0;
        // Every line must have at least seven numeric columns, or get or Float.valueOf throws.
        for (List<String> ep : entropyList) {
            c1 = Float.valueOf(ep.get(0)) + c1;
            c2 = Float.valueOf(ep.get(1)) + c2;
            c3 = Float.valueOf(ep.get(2)) + c3;
            c4 = Float.valueOf(ep.get(3)) + c4;
            c5 = Float.valueOf(ep.get(4)) + c5;
            c6 = Float.valueOf(ep.get(5)) + c6;
            c7 = Float.valueOf(ep.get(6)) + c7;
        }
        // An empty list would give NaN here; the callers only call when lines were gathered.
        c1 = c1 / entropyList.size();
        c2 = c2 / entropyList.size();
        c3 = c3 / entropyList.size();
        c4 = c4 / entropyList.size();
        c5 = c5 / entropyList.size();
        c6 = c6 / entropyList.size();
        c7 = c7 / entropyList.size();
        List<String> finalEP = new ArrayList<>();
        finalEP.add(String.valueOf(c1));
        finalEP.add(String.valueOf(c2));
        finalEP.add(String.valueOf(c3));
        finalEP.add(String.valueOf(c4));
        finalEP.add(String.valueOf(c5));
        finalEP.add(String.valueOf(c6));
        finalEP.add(String.valueOf(c7));

        // The averages are joined with ", ", the format the detection script reads after the "::"
        // prefix.
        String string = String.join(", ", finalEP);
        File file=new File("/zallavia/RWdetection/source_oct/inputFile.txt");
        writeUsingFileWriter(string, file, fileName);
        return file;
    }


    /**
     * Runs the entropy tool with -t on the file and appends each output line except the header
     * line starting "0,File-bytes,Entropy". It reads stderr to the end first and then stdout.
     * Errors are logged and the list is returned with whatever was added.
     */
    public List<String> validateRwDetection1(List<String> entropyOp, String inputFile, String exePath) {
        try {
            long counterFileStartTime = System.currentTimeMillis();
            File file = new File(inputFile);
            logger.debug("file.length() is" + file.getAbsolutePath() + file.exists());
            List<String> command = new ArrayList<String>();
            command.add(exePath);
            command.add("-t");
            command.add(file.getAbsolutePath());
            // The command is passed as a list, so a file path containing spaces stays one
            // argument.
            ProcessBuilder pb = new ProcessBuilder(command);
            try {
                Process process = pb.start();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                     BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String line = null;
                    // Lines from both streams go into the same list, so tool errors printed on
                    // stderr would also be read as entropy rows.
                    while ((line = error.readLine()) != null) {
                        logger.debug(".......entropy........" + line);
                        if (!line.startsWith("0,File-bytes,Entropy")) {
                            entropyOp.add(line);
                        }

                    }

                    while ((line = in.readLine()) != null) {
                        logger.debug("......entropy..33......" + line);
                        if (!line.startsWith("0,File-bytes,Entropy")) {
                            entropyOp.add(line);
                        }

                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                logger.debug(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                logger.debug(e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.debug(e.getMessage());
        }
        return entropyOp;
    }


    /**
     * Overwrites the file with the file name, "::" and the data; write errors are only printed.
     */
    private static void writeUsingFileWriter(String data, File file, String fileName) {
        FileWriter fr = null;
        try {
            fr = new FileWriter(file);
            fr.write(fileName+"::");
            fr.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            //close resources
            try {
                fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Health check that runs a user count query so that a database failure shows up as 500; the
     * count itself is only logged.
     */
    @RequestMapping(value = "/healthcheck/", method = RequestMethod.GET)
    public void pingCloudNew(HttpServletRequest request, HttpServletResponse response) {
        logger.debug("Entering uploadController healthcheck...");
        try {
            // The "Dummy" argument is passed through to the count query as it is.
            long count = utilService.countOfPresentUsers(1, "Dummy");
            logger.debug(".....count........" + count);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            logger.trace("EXCEPTION" + e);
            logger.error("error in healthcheck ...", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * True when any cloud detail's name equals licenseName, ignoring case.
     */
    private boolean isLicenseEnabled(Cloud cl, String licenseName) {
        boolean isLicenseScanEnabled = false;
        List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
        // Removes null entries from the cloud's own list in place, as isClamAVScanEnabled does, so
        // the Cloud object passed in is changed.
        list.removeAll(Collections.singleton(null));
        if (!CollectionUtils.isEmpty(list)) {
            for (CloudCustomisableDetails cloudPluginDetails : list) {
                if (cloudPluginDetails != null && StringUtils.isNotEmpty(cloudPluginDetails.getName())) {

                    if (licenseName.equalsIgnoreCase(cloudPluginDetails.getName())) {
                        isLicenseScanEnabled = true;
                        break;
                    }
                }
            }
        }
        logger.debug(licenseName + isLicenseScanEnabled);
        return isLicenseScanEnabled;
    }


}
