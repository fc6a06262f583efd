package com.pg.controller;

import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.Contact;
import com.microsoft.graph.models.ConvertIdResult;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.ExchangeIdFormat;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.ProfilePhoto;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.UserTranslateExchangeIdsParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.DriveItemContentStreamRequestBuilder;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserTranslateExchangeIdsCollectionPage;
import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.cloudbackup.OfficeRestoreService;
import com.zallavia.cloudbackup.StorageService;
import com.zallavia.cloudbackup.UploadStatus;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.OutlookEmailAddress;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.BackupElement;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.element.MailAttachmentElement;
import com.pg.element.OutlookEmailAddressElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.BackupService;
import com.pg.service.ChunkableUploadService;
import com.pg.service.ComponentSettingService;
import com.pg.service.DownloadService;
import com.pg.service.JobConfigService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonMaximumSizeExceededException;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.jvnet.hk2.annotations.Service;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Built as a Spring bean: the constructor starts the worker thread at once, the context callback
 * lets that thread proceed, and the disposal callback stops both services and joins the thread on
 * shutdown. The bridge methods near the end mostly forward to UtilService or UploadService.
 */
@Component
@Service
public class CloudBackupController extends BaseController implements DisposableBean, ApplicationContextAware, Runnable, CloudBackupStorageBridge {
    private static final Logger logger = LogManager.getLogger(CloudBackupController.class);
    /**
     * Tenant authority prefix; getEWSAccesToken appends the tenant id to it to build the
     * authentication context.
     */
    private static final String AUTHORITY = "https://login.microsoftonline.com/";
    /**
     * Endpoint set on the service returned by getAuthenticatedService.
     */
    private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
    /**
     * Resource passed to acquireToken when requesting the client-credential token.
     */
    private static final String RESOURCE = "https://outlook.office365.com";
    @Autowired
    private UploadService uploadService;
    @Autowired
    private ChunkableUploadService chunkableUploadService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private ComponentSettingService componentSettingService;
    @Autowired
    private JobConfigService jobConfigService;
    /**
     * Message of the exception moveFilesFromTmpPath throws when a chunk is missing from the temp
     * folder; the upload methods catch it and return 500.
     */
    public static final String FILE_NOT_EXISTS = "File Not exists";


    @Autowired
    private SyncDownloadService syncDownloadService;
    @Autowired
    private DownloadService downloadService;

    /**
     * These setters allow wiring outside field injection; initialize only fetches beans for fields
     * that are still null, so a value set here is kept.
     */
    public void setComponentSettingService(ComponentSettingService componentSettingService) {
        this.componentSettingService = componentSettingService;
    }

    public void setJobConfigService(JobConfigService jobConfigService) {
        this.jobConfigService = jobConfigService;
    }

    public void setSyncDownloadService(SyncDownloadService syncDownloadService) {
        this.syncDownloadService = syncDownloadService;
    }

    
    @Autowired
    private UtilService utilService;
    /**
     * Static, so one worker thread is recorded per class: runOnce starts it only while this is
     * null and destroy joins it.
     */
    static Thread thisThread;
    /**
     * Created with one permit; the static block takes it at class load, so the first release comes
     * from setApplicationContext, and run keeps the permit it then acquires.
     */
    private static final Semaphore sem = new Semaphore(1);
    /**
     * Static, so getContext and initialize reach the context stored by whichever instance received
     * it.
     */
    private static ApplicationContext applicationContext;
    /**
     * Log suffix used when checkMachineStorage reports the mount point as full and the upload
     * methods return 507.
     */
    private static final String USER_STORAGE_LIMIT_REACHED = " User Storage limit reached ..... ";
    private static final String DIRECT_CALL_STORAGE_LIMIT = " direct call .... storage limit .......";
    /**
     * MemoryStore key for the running count of records inserted by insertEntryForBackupFromBK.
     */
    private static final String UPLOAD_COUNT = "uploadCount";
    /**
     * Header key whose non-empty value becomes the server backup job id on the saved FileInfo.
     */
    private static final String JOB_ID = "JobId";
    /**
     * Final folder name appended by getUploadFilePath, so every chunk folder ends in this segment.
     */
    private static final String CHUNK = "chunk";
    /**
     * Backup id value meaning the record already exists; the upload methods answer it with 409
     * after removing the drive item.
     */
    private static final String ALREADY_EXISTS = "ALREADY_EXISTS";
    /**
     * Backup id value set when inserting the record exceeds the BSON document size limit; the
     * upload methods treat it as handled and return 200.
     */
    private static final String LARGE_MONGO_ENTRY = "LARGE_MONGO_ENTRY";
    /**
     * Prefix that tags log lines with the batch id being processed.
     */
    private static final String BATCH_ID_LOG = "##batch id >>>>";

    // The semaphore stays held until the application context is set, so run() waits for it.
    static {
        // JVM-wide system properties set when the class loads, before any instance exists.
        System.setProperty("DEBUG.MONGO", "true");
        System.setProperty("DB.TRACE", "true");
        try {
            // The semaphore was just created with one permit, so this acquire returns at once and
            // leaves zero permits.
            sem.acquire(1);
        } catch (InterruptedException e) {
            logger.error("Failed to acquire semaphore! ", e);
        }
    }

    /**
     * Spring calls this after injecting the autowired fields, so releasing the permit here lets
     * run proceed only once both the fields and the static context are in place.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        logger.debug("---- Application context is set! ---- ");
        CloudBackupController.applicationContext = applicationContext;
        sem.release();
    }

    /**
     * Static accessor used by initialize; it returns null until setApplicationContext has run.
     */
    public static ApplicationContext getContext() {
        return applicationContext;
    }

    public void setUploadService(UploadService uploadService) {
        this.uploadService = uploadService;
    }

    public void setChunkableUploadService(ChunkableUploadService chunkableUploadService) {
        this.chunkableUploadService = chunkableUploadService;
    }

    public void setBackupService(BackupService backupService) {
        this.backupService = backupService;
    }

    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    /**
     * Package-private constructor; the thread it starts exists before injection completes, which
     * is why run begins by waiting on the semaphore.
     */
    CloudBackupController() {
        logger.debug("----------------~~~~~~ CloudBackupBridge ~~~~~~----------------");
        runOnce();
    }

    /**
     * Starts the worker only when no thread has been recorded yet, so later instances start
     * nothing.
     */
    void runOnce() {
        logger.info("Triggered run Once");
        if (thisThread == null) {
            logger.info("Launching thread!");
            thisThread = new Thread(this);
            logger.info("@@@@@@@@@@@@@ ----- @@@@@@@@@@@");
            thisThread.start();
        }
    }

    /**
     * Asks both services to shut down before joining, since the worker thread only ends once their
     * run calls have returned.
     */
    @Override
    public void destroy() {
        try {
            StorageService.GETINST.shutdown();
            OfficeRestoreService.GETINST.shutdown();
            try {
                logger.debug("going to sleep no work found");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("Sleep interrupted", e);
            }
            // Blocks until run returns; an interrupt during the sleep or the join is logged and
            // shutdown continues.
            thisThread.join();
        } catch (InterruptedException e) {
            logger.error("Exception while destroying", e);
        }
        logger.info("----------------~~~~~~ CloudBackupBridge ~~~~~~----------------");
    }

    /**
     * Builds the element the chunkable upload service consumes. If list is empty the whole-file
     * checksum is added to it, and that same list object is stored on the element, so the caller
     * sees the entry afterwards. Defaults come from the header element with name and MD5 equal to
     * the file checksum; a non-empty chunkFilechecksum switches MD5, path, name and device UUID to
     * the chunk values. Example: an empty chunk checksum and checkSum abc give fileName abc and
     * md5 abc.
     */
    private static ChunkFileElement createChunkFileElement(String deviceUUID, BluKryptElement bluKryptElement,
            String chunkFilechecksum, String chunkFileName, String checkSum, List<String> list) {
        ChunkFileElement chunkFileElement = new ChunkFileElement();
        if (CollectionUtils.isEmpty(list)) {
            logger.info("List is empty sooo adding md5checksum" + checkSum);
            list.add(checkSum);
        }
        chunkFileElement.setFileChunks(list);
        chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
        logger.info("createChunkFileElemet " + bluKryptElement.getFileCompletePath());
        chunkFileElement.setFileName(checkSum);
        chunkFileElement.setMd5checksum(checkSum);
        chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
        if (!StringUtils.isEmpty(chunkFilechecksum)) {
            chunkFileElement.setMd5checksum(chunkFilechecksum);
            chunkFileElement.setFileChunks(list);
            logger.info("Create chunk file element " + chunkFileName);
            chunkFileElement.setFileCompletePath(chunkFileName);
            chunkFileElement.setFileName(chunkFileName);
            chunkFileElement.setDeviceUUID(deviceUUID);
        }
        return chunkFileElement;
    }

    /**
     * Returns true when the incoming size would use up the free space at the configured mount
     * point. Example: 500 bytes free and a 500-byte file give 0, which counts as full. A null or
     * non-numeric size makes Long.parseLong throw, which the upload methods turn into 500.
     */
    private static boolean checkMachineStorage(String fileSizeInString) {
        File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
        long incomingFileSize = Long.parseLong(fileSizeInString);
        long availableSpaceInServer = file.getFreeSpace();
        logger.info(
                "Total space for this machine.." + file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace() + "incoming File Size:" + incomingFileSize);
        if ((availableSpaceInServer - incomingFileSize) <= 0) {
            logger.info("Space in server is exceeded........");
            return true;
        }
        return false;
    }

    /**
     * One step of 1024 rounded to two decimals through DecimalFormat, whose default rounding is
     * half-even: 1536 gives 1.5 and 2048 gives 2.0. Kilobytes in give megabytes out, bytes in give
     * kilobytes out.
     */
    public static double getSizeinMb(long size) {
        double m = size / 1024.0;
        DecimalFormat dec = new DecimalFormat("0.00");
        return Double.parseDouble(dec.format(m));
    }

    /**
     * Reads file-size in bytes, rounds up to whole kilobytes, then converts to megabytes:
     * 1,500,000 bytes is 1464.84 KB, ceiling 1465, and 1465 / 1024 rounds to 1.43.
     */
    private double getFileSizeInMb(Map<String, String> headerMap) {
        long fileSizeInBytes = Long.parseLong(headerMap.get("file-size"));
        long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);
        return getSizeinMb(filesizeInKB);
    }

    /**
     * Maps the request map onto a BackupElement and inserts it through backupService with cloud id
     * 1; the caller reads the backup id from the result. String flags are parsed with
     * Boolean.valueOf, so a missing flag means false, while dates, Booleans, attachment lists and
     * address objects are cast directly and must be put into the map with those types. A BSON size
     * overflow yields the large-entry id instead of an exception; any other failure is rethrown
     * unless an id was already set.
     */
    protected FileUploadDetailsElement insertEntryForBackupFromBK(Map<String, Object> request, String cloudName, String userName,
            String maxVersionsToKeep, Device device,boolean isMail) {
        FileUploadDetailsElement fileUploadDetailsElement = new FileUploadDetailsElement();
        try {
            BackupElement fileElement = new BackupElement();
            // file-name and file-path are stored exactly as sent, with no trimming or checks here.
            fileElement.setFileName((String) request.get("file-name"));
            fileElement.setFileCompletePath((String) request.get("file-path"));
            fileElement.setPresent(Boolean.valueOf(((String) request.get("is-exists"))));
            fileElement.setFolder(Boolean.valueOf((String) request.get("is-folder")));
            fileElement.setMd5Checksum((String) request.get("fileMD5"));
            if(request.get("taskStartDate") != null) {
            	fileElement.setTaskStartDate((Date)request.get("taskStartDate"));
            }
            if(request.get("taskDueDate") != null) {
            	fileElement.setTaskDueDate((Date)request.get("taskDueDate"));
            }
            if(request.get("taskReminderTime") != null) {
            	fileElement.setTaskReminderTime((Date)request.get("taskReminderTime"));
            }
            
            if(request.get("taskSubject") != null) {
            	fileElement.setTaskSubject((String)request.get("taskSubject"));
            }
            
            // A missing or empty size becomes 0; a non-numeric value throws NumberFormatException,
            // which the outer catch rethrows as IllegalStateException.
            if(request.get("file-size") != null) {
                if (!StringUtils.isEmpty((String) request.get("file-size"))) {
                    fileElement.setSize(Long.valueOf((String) request.get("file-size")));
                } else {
                    fileElement.setSize(0l);
                }
            } else {
                fileElement.setSize(0l);
           }
            // Files carry the client modified time in the modified entry, parsed as a long, so
            // that entry must be present when isMail is false; mail, contacts and tasks use the
            // current time instead.
            if(!isMail) {
            String fileModifiedTimestamp = (String) request.get("modified");
            fileElement.setLastClientModifiedTime(Long.valueOf(fileModifiedTimestamp));
            }else {
            	fileElement.setLastClientModifiedTime(System.currentTimeMillis());
            }
            fileElement.setBaseBackup(Boolean.valueOf((String) request.get("is-base-folder")));
            fileElement.setGatewayName((String) request.get("gatewayName"));
            String version = (String) request.get("maxVersions");
            logger.debug(request.get("parentItemID")+".... item id iss.... "+request.get("odItemId")+"..ewsid..."+request.get("ewsId"));
            fileElement.setOdItemId((String) request.get("odItemId"));
            // Only a non-empty EWS id is stored, so the element keeps its default for items
            // without one.
            if(!StringUtils.isEmpty(request.get("ewsId"))) {
            	fileElement.setEwsId((String) request.get("ewsId"));
            }
            fileElement.setParentItemId((String) request.get("parentItemID"));

            fileElement.setSubject((String) request.get("subject"));
            fileElement.setFrom((String) request.get("from"));
            fileElement.setBodyContent((String) request.get("bodyContent"));
            fileElement.setDisplayContent((String) request.get("displayContent"));
            fileElement.setCcRecipients((String) request.get("ccRecipients"));
            fileElement.setBccRecipients((String) request.get("bccRecipients"));
            fileElement.setToRecipients((String) request.get("toRecipients"));
          	
            // The value must be a Boolean object, as uploadAsync puts it; a String here would fail
            // the cast.
            if (request.get("hasAttachments") != null) {
            	fileElement.setHasAttachments((Boolean) request.get("hasAttachments"));
             }
            // Attachment entries are converted by BeanUtils.copyProperties, which copies the
            // properties whose names and types match; an empty or missing list still leaves an
            // empty attachment list on the element.
            if(fileElement.isHasAttachments()) {
        	   
        	   List<MailAttachmentElement> list = new ArrayList<>();
        	   List<MailAttachment> attachments = (List) request.get("attachments");
        	   if(!CollectionUtils.isEmpty(attachments)) {
	        	   for (MailAttachment attachment : attachments) {
	        		   MailAttachmentElement elemen = new MailAttachmentElement();
	        		   BeanUtils.copyProperties(attachment, elemen);
	        		   logger.debug("..pcibusattach..."+elemen.getName());
	        		   list.add(elemen);
	        	   }
        	   }
        	   fileElement.setAttachments(list);
           }
           // Each address group is converted the same way: an absent entry leaves the element's
           // field untouched, while an empty list sets an empty list.
           if(request.get("fromEmailAddress") != null) {
        	   OutlookEmailAddress addresses = (OutlookEmailAddress) request.get("fromEmailAddress");
        	   OutlookEmailAddressElement emailAddress = new OutlookEmailAddressElement();
        	   BeanUtils.copyProperties(addresses, emailAddress);
        	   fileElement.setFromEmailAddress(emailAddress);
           }
           if(request.get("toRecipientsAddress") != null) {
        	   List<OutlookEmailAddress> addresses = (List) request.get("toRecipientsAddress");
        	   List<OutlookEmailAddressElement> llist =new ArrayList<>();
        	   logger.debug("...ttooo addrr..."+addresses);
        	   if(!CollectionUtils.isEmpty(addresses)) {
		        	   for (OutlookEmailAddress add : addresses) {
		        		   OutlookEmailAddressElement outlookEmailAddress = new OutlookEmailAddressElement();
		        		   BeanUtils.copyProperties(add, outlookEmailAddress);
		        		   logger.debug("..toadddddd...."+add.getAddress());
		        		   llist.add(outlookEmailAddress);
		        	   }
        	   }
        	   fileElement.setToRecipientsAddress(llist);
           }
           if(request.get("ccRecipientsAddress") != null) {
        	   List<OutlookEmailAddress> addresses = (List) request.get("ccRecipientsAddress");
        	   logger.debug("...cc addrr..."+addresses);
        	   List<OutlookEmailAddressElement> llist =new ArrayList<>();
        	   if(!CollectionUtils.isEmpty(addresses)) {
		        	   for (OutlookEmailAddress add : addresses) {
		        		   OutlookEmailAddressElement outlookEmailAddress = new OutlookEmailAddressElement();
		        		   BeanUtils.copyProperties(add, outlookEmailAddress);
		        		   llist.add(outlookEmailAddress);
		        	   }
        	   }
        	   fileElement.setCcRecipientsAddress(llist);
           }
           if(request.get("bccRecipientsAddress") != null) {
        	   List<OutlookEmailAddress> addresses = (List) request.get("bccRecipientsAddress");
        	   logger.debug("...bccRecipientsAddress addrr..."+addresses);
        	   List<OutlookEmailAddressElement> llist =new ArrayList<>();
        	   if(!CollectionUtils.isEmpty(addresses)) {
        		   for (OutlookEmailAddress add : addresses) {
	        		   OutlookEmailAddressElement outlookEmailAddress = new OutlookEmailAddressElement();
	        		   BeanUtils.copyProperties(add, outlookEmailAddress);
	        		   llist.add(outlookEmailAddress);
	        	   }
        	   }
        	   fileElement.setBccRecipientsAddress(llist);
           }
           // sentDate is the preformatted string uploadAsync builds for mail; file uploads leave
           // it unset.
           fileElement.setSentDate((String) request.get("sentDate"));
      	   logger.debug("..fileElement.setSentDate.."+request.get("sentDate"));
          
            // Passed on as the raw string; uploadAsync sends true.
            String userUnderLegalHold = (String) request.get("userUnderLegalHold");
            boolean isFullBackup = false;
            // isFullBackup defaults to false when absent or empty.
            String fullBackup = (String) request.get("isFullBackup");
            if (!StringUtils.isEmpty(fullBackup)) {
                isFullBackup = Boolean.parseBoolean(fullBackup);
            }
            String deviceUUID = (String) request.get("deviceUUID");
            if (deviceUUID != null) {
                printLogs("Device UUID is not null", PCHelperConstant.isBrevityLogging());
            }
            // The counter is read before the insert and written back only after it succeeds, so
            // failed inserts are not counted.
            int uploadCount = 0;
            if (MemoryStore.get(UPLOAD_COUNT) != null) {
                uploadCount = (Integer) MemoryStore.get(UPLOAD_COUNT);
                logger.info(" From MEMSTORE ........... " + uploadCount);
            }            
            
            if(request.get("contactMobile") != null) {
            	fileElement.setContactMobile((String) request.get("contactMobile"));
            }
            if(request.get("contactAddrStreet") != null) {
            	fileElement.setContactAddrStreet((String) request.get("contactAddrStreet"));
            }
            if(request.get("contactAddrCity") != null) {
            	fileElement.setContactAddrCity((String) request.get("contactAddrCity"));
            }
            if(request.get("contactAddrState") != null) {
            	fileElement.setContactAddrState((String) request.get("contactAddrState"));
            }
            if(request.get("contactAddrCountry") != null) {
            	fileElement.setContactAddrCountry((String) request.get("contactAddrCountry"));
            }
            if(request.get("contactAddrPostalCode") != null) {
            	fileElement.setContactAddrPostalCode((String) request.get("contactAddrPostalCode"));
            }
            logger.info(" Before calling uploadExternalFileToBackUp ..........."+fileElement.getSubject()+"..."+fileElement.getTaskDueDate());
            // Cloud id is fixed at 1 and the last flag is false; cloud name, device, legal-hold
            // string and full-backup flag pass through unchanged.
            fileUploadDetailsElement = backupService.uploadExternalFileToBackUp(1, cloudName, fileElement, device, userUnderLegalHold, isFullBackup,false);
            
            logger.info(" After calling uploadExternalFileToBackUp ..........." + fileUploadDetailsElement.getBkpId()+"...."+fileUploadDetailsElement.getFileSize());
           
            // Delete followed by add replaces the stored Integer with the incremented value.
            uploadCount = uploadCount + 1;
            MemoryStore.delete(UPLOAD_COUNT);
            MemoryStore.add(UPLOAD_COUNT, uploadCount);
        } catch (BsonMaximumSizeExceededException ee) {
            logger.error("..large size file.... ");
            fileUploadDetailsElement.setBkpId(LARGE_MONGO_ENTRY);
        } catch (Exception e) {
            logger.error("..Exception When Inserting Entry For Backup From BK :....", e);
            if (e instanceof BsonMaximumSizeExceededException) {
                logger.error("..large size file.... ");
                fileUploadDetailsElement.setBkpId(LARGE_MONGO_ENTRY);
            }
            // Without any backup id the failure escapes as IllegalStateException, which the upload
            // methods' catch turns into 500.
            if (StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
                throw new IllegalStateException("Backup entry insert failed", e);
            }
        }
        return fileUploadDetailsElement;
    }

    /**
     * Creates an empty temp file in the device's batch folder under the temp chunk path, the same
     * folder moveFilesFromTmpPath reads chunks from. In mail mode the name is replaced by the MD5
     * of odItemId plus .tmp, so one item id always maps to one temp file. The name is cut to its
     * last path component, and the resolved path must stay inside the folder or IOException is
     * thrown.
     */
    private File createFileInBackupPath(Map<String, Object> headerMap, String cloudName, String fileName,boolean isMail) throws IOException {
        logger.info("Entering createFileInBackupPath ");
        String backupBatchId = (String) headerMap.get("backupBatchId");
        // A missing batch id falls back to a fixed placeholder folder name so the path can still
        // be built.
        if (StringUtils.isEmpty(backupBatchId)) {
            backupBatchId = "FIXME-INBA";
        }
           
        String deviceUUID = (String) headerMap.get("deviceUUID");
        String deviceTempPath = PCHelperConstant.getMntTempChunkPath()
                + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupBatchId;
        File uploadBackupPath = new File(deviceTempPath);
        uploadBackupPath.mkdirs();
        if(isMail) {
        	String itemId = (String) headerMap.get("odItemId");
        	logger.debug("...changem md5 for filenamemail..."+itemId);
        	// Names the file after the hash of the item id rather than the caller's name, so the
        	// same id reuses one path.
        	String md5 = MD5Generator.generateMD5OfString(itemId);
        	fileName= md5+".tmp";
        }
        String filePath = uploadBackupPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + FilenameUtils.getName(fileName);
        logger.info("File path: " + filePath);

        File tempFilePath = new File(filePath);
        // The canonical comparison rejects names that still resolve outside the folder after
        // getName; for example .. resolves to the parent folder and is refused.
        if (!tempFilePath.getCanonicalPath().startsWith(uploadBackupPath.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }

        // An older temp file with the same name is removed so the new content starts from an empty
        // file.
        if (tempFilePath.exists()) {
            logger.info("Temp file exists so deleting the file####");
            tempFilePath.delete();
        }
        try {
            // A creation failure is only logged and the File is returned anyway; the SharePoint
            // and OneDrive branches check Files.exists before copying into it.
            tempFilePath.createNewFile();
        } catch (IOException e) {
            logger.error("....unable to create filepppp...");
            logger.error(tempFilePath+"....unable to create filepppp..."+e.getMessage());
        }
        logger.info("Leaving createFileInBackupPath");
        return tempFilePath;
    }

    /**
     * Hands the stream and chunk element to the chunkable upload service together with the cloud
     * name, OS type, index path, batch id and a false flag.
     */
    private void checkNThrottleAndUploadFileV2(String cloudName, String gatewayName, InputStream inputStream, long fileSize,
            ChunkFileElement chunkFileElement, String sourceFilePath, String osType, String indexPath, String batchId)
            throws InterruptedException {
        chunkableUploadService.uploadChunkableFileToBackUp(cloudName, inputStream, chunkFileElement, osType, false, indexPath,
                batchId);
    }

    /**
     * Appends .<backupId> to each chunk name and sorts the result: [b1, a2] with id X becomes
     * [a2.X, b1.X]. The input list is left unchanged.
     */
    private List<String> getBackupIdAppendedToChunks(List<String> newChunkList, String newBackupId) {
        List<String> resChunkList = new ArrayList<>();
        for (String chunkName : newChunkList) {
            resChunkList.add(chunkName + "." + newBackupId);
        }
        Collections.sort(resChunkList);
        return resChunkList;
    }

    /**
     * Chunk names are copied into a fresh ArrayList, so later clear and addAll calls on the
     * FileInfo leave the caller's list untouched.
     */
    protected FileInfo getFileInfo(BluKryptElement bluKryptElement, String backupId, String prevBackupId, List<String> list) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setChunkFiles(new ArrayList<String>());
        fileInfo.setFileName(bluKryptElement.getFileName());
        fileInfo.setId(backupId);
        fileInfo.setFilePath(bluKryptElement.getFilePath());
        fileInfo.setDeviceUUID(bluKryptElement.getDeviceUUID());
        fileInfo.setOsType(bluKryptElement.getOsType());
        fileInfo.setPrevBackupId(prevBackupId);
        fileInfo.setUserName(bluKryptElement.getUserName());
        fileInfo.getChunkFiles().addAll(list);
        return fileInfo;
    }

    /**
     * Default upload path for the cloud plus deviceUUID, adding separator + batchId when a batch
     * id is given and always ending in separator + chunk. Example: batch b7 gives base +
     * deviceUUID + sep + b7 + sep + chunk; no batch gives base + deviceUUID + sep + chunk.
     */
    private String getUploadFilePath(String deviceUUID, String cloudName, String batchId) {
        String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)+deviceUUID;
        if (!StringUtils.isEmpty(batchId)) {
            deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
                    + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
        }
        return deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
    }

    /**
     * Moves each named chunk from the device's temp batch folder into chunkPath and returns the
     * names actually used, in input order. A name already taken at the destination gets _1, _2 and
     * so on: if abc and abc_1 exist, the chunk lands as abc_2. A missing source throws
     * FILE_NOT_EXISTS at once, with earlier chunks already moved.
     */
    private List<String> moveFilesFromTmpPath(String deviceUUID, List<String> orgChunks, String chunkPath, String batchId) throws Exception {
        List<String> chunkNames =new ArrayList<>();
        for (String chunkName : orgChunks) {
        	String path = PCHelperConstant.getMntTempChunkPath()+deviceUUID+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId;
            String srcfilePath = path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
            
            File fileObj = new File(srcfilePath);
            if (fileObj.exists()) {
                File chunkDir = new File(chunkPath);
                // The destination folder is created on the first chunk whose source exists.
                if (!chunkDir.exists()) {
                    chunkDir.mkdirs();
                }

                String destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
                int dedupCount = 1;
                String newChunkName = chunkName;
                // Probes suffixes until a free name is found, so chunks already at the destination
                // keep their names and content.
                while (new File(destPath).exists()) {
                    logger.debug("file is exist in destination path>>>>>>: " + destPath);
                    destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName + "_" + dedupCount;
                    newChunkName = chunkName + "_" + dedupCount;
                    dedupCount++;
                }
                
                chunkNames.add(newChunkName);
                logger.debug("newChunkName check exists :"+newChunkName);
                File destFile = new File(destPath);
                
                if (fileObj.exists()) {
                    // REPLACE_EXISTING only matters if the chosen name appears between the probe
                    // and the move.
                    Files.move(fileObj.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                
                logger.debug("destFile :" + destFile.getAbsolutePath());
            }else {
            	logger.debug("....file not exixts......"+srcfilePath);
            	throw new Exception(FILE_NOT_EXISTS); 
            }
        }
        return chunkNames;
    }

    /**
     * Accepts a null stream and a null or already removed file; the stream is closed quietly, so
     * close errors are ignored.
     */
    private void closeInputStreamAndDelTempFile(File tempFilePath, InputStream inputStream) {
        if (inputStream != null) {
            IOUtils.closeQuietly(inputStream);
        }
        if (tempFilePath != null && tempFilePath.exists()) {
            tempFilePath.delete();
        }
    }

    /**
     * Handles a OneDrive or SharePoint file whose content is in dataStream and whose metadata is
     * in headerMap. Returns 507 when the mount point lacks space, 409 when the insert reports an
     * existing or empty backup id, 200 for a too-large record or on success, and 500 on any
     * exception. The stream is closed in finally; tempFilePath is never assigned here, so this
     * method deletes no temp file.
     */
    private int upload(Map<String, Object> headerMap, InputStream dataStream, int uploadCount, List<String> chunkMd5s, Cloud cloud,boolean sharepoint,User user) {
    	String backupId = "";
    	String cloudName = "";
        String batchId = "";
        printLogs("Entering upload!", PCHelperConstant.isBrevityLogging());
        InputStream inputStream = dataStream;
        File tempFilePath = null;
        try {
            String deviceUUID = (String) headerMap.get("deviceUUID");
            BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
            String driveFileInfoId =(String) headerMap.get("driveFileInfoId");
           
            // Versions to keep comes from the cloud's versioning setting, stored as a decimal
            // string.
            if (cloud != null) {
                bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
            }
            String fileSizeInString = (String) headerMap.get("file-size");
            String chunkFilechecksum = (String) headerMap.get("chunkFileMD5");
            String chunkFileName = (String) headerMap.get("chunkFileName");
            batchId = (String) headerMap.get("backupBatchId");
            // These locals are fixed here: isFileExists false always takes the save branch below,
            // and isCompressed false is what ends up on the FileInfo.
            boolean isFileExists = Boolean.valueOf(false);
            String isChunkOfAFile = "false";
            String checkSum = (String) headerMap.get("fileMD5");
            String prevBackupId = (String) headerMap.get("prevBackupId");
            String isCompressed = "false";
            String isNormalFile = "true";
            // file-size must parse as a long; uploadAsync sets it from the temp file size.
            long fileSize = Long.parseLong(fileSizeInString);
            logger.debug(BATCH_ID_LOG + batchId);
            List<String> list = new ArrayList<>();
            // Checked before anything is streamed, so a full disk stops the item without creating
            // chunks or records.
            boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
            if (isMachineStorageReached) {
                logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
                return 507;
            }
             cloudName = bluKryptElement.getCloudName();
            
            // Device looked up by the cloud's id and the header device UUID; its type chooses the
            // policy and its ids go into the search index.
            Device device =  utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
            
            logger.debug("!!!Obtained the device "+device.getDeviceUUID());
            // After this call list holds the header fileMD5 when it was empty, and that name is
            // what the move below expects in the temp folder.
            ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement, chunkFilechecksum, chunkFileName, checkSum,
                    list);
            String sourceFilePath = (String) (headerMap).get("file-path");
            String osType = "Microsoft OneDrive";
            
            // fsPath joins the current date, the current millis and the file MD5, so uploads of
            // the same content in different milliseconds get different index paths.
            String fsPath = getFsPath((String)headerMap.get("fileMD5"));
            String indexPath = null;
            int cloudId = cloud.getCloudId();
            boolean isSearchEnabled = false;
            // Content search needs the cloud flag equal to 1 and content indexing enabled on the
            // policy chosen by device type: OneDrive, Outlook or SharePoint, each with the user's
            // matching policy name.
            if(cloud.getContentSearchEnabled() == 1) {
            	OfficeBackupPolicy backupPolicy = null;
   			 	if (device != null && Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(device.getOsType())) {
   			 		backupPolicy = utilService.getOfficeBackupPolicy(cloudId, user.getOneDrivePolicyName(), "ODB");
   			     } else if (device != null && Device.TYPE.OUTLOOK.toString().equalsIgnoreCase(device.getOsType())) {
   			        backupPolicy = utilService.getOfficeBackupPolicy(cloudId, user.getExchangePolicyName(), "Exchange");
   			     } else if (device != null && Device.TYPE.SHAREPOINT.toString().equalsIgnoreCase(device.getOsType())) {
   			        backupPolicy = utilService.getOfficeBackupPolicy(cloudId, user.getSpPolicyName(), "Sharepoint");
   			     }
   			 	// Fixed true, so only the policy's indexing flag decides.
   			 	boolean isFileAllowed = true;
   			 	if (backupPolicy.isContentIndexEnabled() && isFileAllowed) {
   			 		isSearchEnabled = true;
   			 	}
            }
            
            // Index file path built from the cloud's folder base path, a fixed folder segment and
            // fsPath; it stays null when search is off and is handed to the upload service.
            if(isSearchEnabled) {
            	indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName())+"Northvale"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
            }
            
            logger.debug("index path" + indexPath);
            logger.debug("File name after creating the random uuid: " + chunkFileElement.getFileName());
            // Streams the content before any record exists, so a failure here goes to the catch
            // with no backup record inserted.
            checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream, fileSize, chunkFileElement,
                    sourceFilePath, osType, indexPath, batchId);
            // Adds the element's MD5 to the caller's list; uploadAsync passes a fresh list each
            // time.
            chunkMd5s.add(chunkFileElement.getMd5checksum());
            logger.debug("Chunk file md5 list>>>>> " + chunkMd5s.size());
            // From here checkSum is the element's MD5: the chunk checksum when one was sent,
            // otherwise the file MD5.
            checkSum = chunkFileElement.getMd5checksum();
            // Evaluated only when the JVM runs with assertions enabled; isNormalFile is the fixed
            // string true here.
            assert Boolean.parseBoolean(isNormalFile);
            {
                logger.debug(" Before calling insert query ...........");
                // isMail false makes the insert read the modified entry, which uploadAsync fills
                // from the temp file's timestamp.
                FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName,
                        bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep(), device,false);
                backupId = fileUploadDetailsElement.getBkpId();
                // An empty id, an existing record and an oversized record all drop the source
                // entry through removeDriveItem before returning.
                if (StringUtils.isEmpty(backupId) || ALREADY_EXISTS.equalsIgnoreCase(backupId) ||LARGE_MONGO_ENTRY.equalsIgnoreCase(backupId)) {
                	logger.debug(" Already exists!" + backupId);
                	removeDriveItem(driveFileInfoId, false);
                	// Oversized records count as handled and skip the index cleanup.
                	if(LARGE_MONGO_ENTRY.equalsIgnoreCase(backupId)) {
                		return 200;
                	}
                	// Removes the index file at indexPath, if the upload service wrote one, so no
                	// index file remains for a record that was not created.
                	if (!StringUtils.isEmpty(indexPath)) {
                		File file = new File(indexPath);
                		if (file.exists()) {
                			file.delete();
                		}
                	}
                	return 409; // return with 409 i.e., deleted index.
                }

                // Normally already non-empty because createChunkFileElement added the file MD5.
                if (CollectionUtils.isEmpty(list)) {
                    logger.info(BATCH_ID_LOG + batchId + " List is empty sooo adding md5checksum" + checkSum);
                    list.add(checkSum);
                }
                logger.debug("backupid ---> " + backupId + "(" + StringUtils.isEmpty(backupId) + ")");
                FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, prevBackupId, list);
                List<String> orgChunks = list;
                fileInfo.setSize(fileSize);
                // Attachment values are taken from headerMap as stored, without conversion.
                if(headerMap.get("hasAttachments") != null) {
                	 fileInfo.setHasAttachments((Boolean) headerMap.get("hasAttachments"));
                }
                if(fileInfo.isHasAttachments()) {
                	 fileInfo.setAttachments( (List) headerMap.get("attachments"));
                }
                if (!StringUtils.isEmpty(headerMap.get(JOB_ID))) {
                    fileInfo.setServerBackupJobId((String) headerMap.get(JOB_ID));
                }
                // isCompressed is the fixed string false, so the FileInfo is marked uncompressed.
                if (!StringUtils.isEmpty(isCompressed)) {
                    fileInfo.setCompressed(Boolean.valueOf(isCompressed));
                }
                fileInfo.setBatchId(batchId);

                // Chunks move into the batch's upload folder for this cloud and device.
                String chunkPath = getUploadFilePath(deviceUUID, cloudName, fileInfo.getBatchId());
                logger.debug("orgchunks list>>" + orgChunks.size());
                logger.debug("Chunk file path --" + chunkPath + " size ->" + orgChunks.size());
                // The FileInfo's chunk names become those used at the destination, which differ
                // only when a clash added a suffix.
                List<String> moveFilesFromTmpPath = moveFilesFromTmpPath(deviceUUID, orgChunks, chunkPath, fileInfo.getBatchId());
                fileInfo.getChunkFiles().clear();
                fileInfo.getChunkFiles().addAll(moveFilesFromTmpPath);
                // With a chunk checksum, the stored names also carry .<backupId> and are sorted,
                // while the files on disk keep the names without that suffix.
                if (!StringUtils.isEmpty(chunkFilechecksum)) {
                    List<String> resChunkList = getBackupIdAppendedToChunks(moveFilesFromTmpPath, fileInfo.getId());
                    fileInfo.getChunkFiles().clear();
                    fileInfo.getChunkFiles().addAll(resChunkList);
                }

                logger.debug("...isfileexistsisSearchEnabled....." + isFileExists + "...." + isSearchEnabled);
                // isFileExists is fixed false, so the save branch runs: it charges storage and
                // stores the FileInfo.
                if (isFileExists) {
                    uploadService.updateFileInfo(cloudName, "", fileInfo);
                    removeDriveItem(driveFileInfoId, false);
                } else {
                    // Records the component that processed this file.
                    fileInfo.setGatewayName(PCHelperConstant.getComponentName());
                    // Storage is charged by reading the sizes of the files named in list under the
                    // chunk folder.
                    updateStorageUtilization(cloudName, batchId, deviceUUID, list, fileUploadDetailsElement);
                    fileInfo.setReducePGSize(true);
                    // The final false marks this save as a file rather than mail.
                    uploadService.saveFileInfoForODB(cloudName, bluKryptElement.getUserName(), fileInfo, driveFileInfoId,false);

                    logger.debug(".. start of adding search index....");
                    
                    // Takes the UUID stored on the device record so the index entry matches that
                    // device.
                    bluKryptElement.setDeviceUUID(device.getDeviceUUID());
                    if(isSearchEnabled) {
	                    // Builds a OneDrive entry first and replaces it with a SharePoint entry
	                    // when the sharepoint flag is set; cloud id is fixed at 1.
	                    SearchIndex index = formSearchIndex(1, bluKryptElement, new ObjectId(backupId), fsPath,device.getId());
	                    if(sharepoint) {
	                     index = formSpSearchIndex(1, bluKryptElement, new ObjectId(backupId), fsPath,device.getId());
	                    }	
                    index.setDeviceType(device.getDeviceType());
                    index.setDeviceName(device.getDeviceName());
                    utilService.addFileToTable(index, bluKryptElement.getCloudName());
                        
                      logger.debug(index.getDeviceUUID()+".. end of adding search index...."+index.getDeviceId());
                    }
                }

                      logger.debug(BATCH_ID_LOG + batchId + " End of uploading multi part file...........");
            }
        } catch (Exception e) {
            // Any failure above, including a missing chunk during the move, ends as 500; chunks or
            // records created before the failure stay in place.
            logger.debug(e.getMessage());
            logger.error(BATCH_ID_LOG + batchId + " Exception While Uploading", e);
            return 500;
        } finally {
            closeInputStreamAndDelTempFile(tempFilePath, inputStream);
        }

        return 200;
    }

    /**
     * Mail counterpart of upload. Search needs the cloud flag and the passed Exchange policy, the
     * insert runs in mail mode so no modified entry is needed, mail headers and address lists are
     * copied onto the FileInfo, storage is charged from the recorded file size, and the index
     * entry can point at the last downloaded attachment through fsMailPath. Status codes match
     * upload: 507, 409, 200 or 500.
     */
    private int uploadMail(Map<String, Object> headerMap, InputStream dataStream, int uploadCount, List<String> chunkMd5s, Cloud cloud,OfficeBackupPolicy backupPolicy) {

    	String backupId = "";
    	String cloudName = "";
        String batchId = "";

        InputStream inputStream = dataStream;
        File tempFilePath = null;
        logger.debug("Entering mail upload!");
        try {
            String deviceUUID = (String) headerMap.get("deviceUUID");
            BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
            String driveFileInfoId =(String) headerMap.get("driveFileInfoId");
           
            if (cloud != null) {
                bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
            }
            String fileSizeInString = (String) headerMap.get("file-size");
            String chunkFilechecksum = (String) headerMap.get("chunkFileMD5");
            String chunkFileName = (String) headerMap.get("chunkFileName");
            batchId = (String) headerMap.get("backupBatchId");
            boolean isFileExists = Boolean.valueOf(false);
            String isChunkOfAFile = "false";
            String checkSum = (String) headerMap.get("fileMD5");
            String prevBackupId = (String) headerMap.get("prevBackupId");
            String isCompressed = "false";
            String isNormalFile = "true";
            
            long fileSize = Long.parseLong(fileSizeInString);
            logger.debug(BATCH_ID_LOG + batchId);
            List<String> list = new ArrayList<>();
            boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
            if (isMachineStorageReached) {
                logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
                return 507;
            }
             cloudName = bluKryptElement.getCloudName();
            
            Device device =  utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
            
            logger.debug("!!!Obtained the device "+device.getDeviceUUID());
            ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement, chunkFilechecksum, chunkFileName, checkSum,
                    list);
            String sourceFilePath = (String) (headerMap).get("file-path");
            String osType = "Microsoft OneDrive";
            
            String fsPath = getFsPath((String)headerMap.get("fileMD5"));
            String indexPath = null;
            int cloudId = cloud.getCloudId();
            boolean isSearchEnabled = false;
            // backupPolicy must be non-null here; uploadAsync passes the policy looked up for the
            // Exchange type.
            if(cloud.getContentSearchEnabled() == 1 && backupPolicy.isContentIndexEnabled()) {
            	isSearchEnabled = true;
            }
            
            if(isSearchEnabled) {
            	indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName())+"Northvale"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
            }
            logger.debug(".....isSearchEnabled...."+isSearchEnabled);
            logger.debug("index path" + indexPath);
            logger.debug("File name after creating the random uuid: " + chunkFileElement.getFileName());
            checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream, fileSize, chunkFileElement,
                    sourceFilePath, osType, indexPath, batchId);
            chunkMd5s.add(chunkFileElement.getMd5checksum());
            logger.debug("Chunk file md5 list>>>>> " + chunkMd5s.size());
            checkSum = chunkFileElement.getMd5checksum();
                logger.debug(" Before calling insert query mail...........");
                FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName,
                        bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep(), device,true);
                backupId = fileUploadDetailsElement.getBkpId();
                // Same duplicate handling as upload, but removeDriveItem is told this is mail.
                if (StringUtils.isEmpty(backupId) || ALREADY_EXISTS.equalsIgnoreCase(backupId)||LARGE_MONGO_ENTRY.equalsIgnoreCase(backupId)) {
                	logger.debug(" Already exists!" + backupId);
                	removeDriveItem(driveFileInfoId, true);
                	if(LARGE_MONGO_ENTRY.equalsIgnoreCase(backupId)) {
                		return 200;
                	}
                	if (!StringUtils.isEmpty(indexPath)) {
                		File file = new File(indexPath);
                		if (file.exists()) {
                			file.delete();
                		}
                	}
                	return 409; // return with 409 i.e., deleted index.
                }

                if (CollectionUtils.isEmpty(list)) {
                    logger.info(BATCH_ID_LOG + batchId + " List is empty sooo adding md5checksum" + checkSum);
                    list.add(checkSum);
                }
                logger.debug("backupid ---> " + backupId + "(" + StringUtils.isEmpty(backupId) + ")");
                // String-valued mail fields are cast from the map; the address lists go on as the
                // same List objects.
                FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, prevBackupId, list);
                fileInfo.setSubject((String) headerMap.get("subject"));
                fileInfo.setFrom((String) headerMap.get("from"));
                fileInfo.setBodyContent((String) headerMap.get("bodyContent"));
                fileInfo.setCcRecipients((String) headerMap.get("ccRecipients"));
                fileInfo.setBccRecipients((String) headerMap.get("bccRecipients"));
                fileInfo.setToRecipients((String) headerMap.get("toRecipients"));
                // The map value must be a Boolean; uploadAsync puts one for every mail.
                fileInfo.setHasAttachments((Boolean) headerMap.get("hasAttachments"));
                 fileInfo.setFromAddr((String) headerMap.get("fromAddr"));
                 fileInfo.setCcRecipientsAddr((String) headerMap.get("ccRecipientsAddr"));
                 fileInfo.setBccRecipientsAddr((String) headerMap.get("bccRecipientsAddr"));
                 fileInfo.setToRecipientsAddr((String) headerMap.get("toRecipientsAddr"));
                
                if(fileInfo.isHasAttachments()) {
                	 fileInfo.setAttachments( (List) headerMap.get("attachments"));
                }
                if(headerMap.get("toRecipientsAddress") != null) {
                	 fileInfo.setToRecipientsAddress( (List) headerMap.get("toRecipientsAddress"));
                }
                if(headerMap.get("ccRecipientsAddress") != null) {
                	 fileInfo.setCcRecipientsAddress( (List) headerMap.get("ccRecipientsAddress"));
                }
                if(headerMap.get("bccRecipientsAddress") != null) {
                	 fileInfo.setBccRecipientsAddress( (List) headerMap.get("bccRecipientsAddress"));
                }
                if(headerMap.get("fromEmailAddress") != null) {
                	fileInfo.setFromEmailAddress( (OutlookEmailAddress) headerMap.get("fromEmailAddress"));
                }
                List<String> orgChunks = list;
                fileInfo.setSize(fileSize);
                if (!StringUtils.isEmpty(headerMap.get(JOB_ID))) {
                    fileInfo.setServerBackupJobId((String) headerMap.get(JOB_ID));
                }
                if (!StringUtils.isEmpty(isCompressed)) {
                    fileInfo.setCompressed(Boolean.valueOf(isCompressed));
                }
                // Backup-id suffixes are applied to the pre-move list here, so the stored names
                // follow the header MD5.
                if (!StringUtils.isEmpty(chunkFilechecksum)) {
                    List<String> resChunkList = getBackupIdAppendedToChunks(list, backupId);
                    fileInfo.getChunkFiles().clear();
                    fileInfo.getChunkFiles().addAll(resChunkList);
                }
                fileInfo.setBatchId(batchId);
                logger.debug("..batchidpath...."+batchId);
                String chunkPath = getUploadFilePath(deviceUUID, cloudName, fileInfo.getBatchId());
                logger.debug("orgchunks list>>" + orgChunks.size());
                logger.debug(fileUploadDetailsElement.getFileSize() + "Chunk file path --" + chunkPath + " size ->" + orgChunks.size());
                // Moves the chunks into the batch's upload folder; a missing chunk aborts with 500
                // before the record is saved.
                List<String> moveFilesFromTmpPath = moveFilesFromTmpPath(deviceUUID, orgChunks, chunkPath, fileInfo.getBatchId());
                // Mail storage is charged from the recorded file size instead of reading chunk
                // files.
                updateMailStorageUtilization(deviceUUID, fileUploadDetailsElement);
                fileInfo.setReducePGSize(true);
                // The true flag marks this save as mail.
                boolean isLocalSaveSuccess = uploadService.saveFileInfoForODB(cloudName, bluKryptElement.getUserName(), fileInfo, driveFileInfoId,true);
                logger.debug("...savelocalsuccess..."+isLocalSaveSuccess);
                logger.debug(".....mail isSearchEnabled...."+isSearchEnabled);
                if (isSearchEnabled) {
                	// uploadAsync sets fsMailPath for each downloaded attachment, so the last
                	// attachment's path replaces the message's own fsPath.
                	if(headerMap.get("fsMailPath") != null) {
                		fsPath = (String) headerMap.get("fsMailPath");
                		logger.debug("....updated-path...."+fsPath);
                	}
	                // Mail index entry with cloud id 1, then filled with subject, body, recipients
	                // and attachments from the FileInfo.
	                SearchIndex index = formMailSearchIndex(1, bluKryptElement, new ObjectId(backupId), fsPath,device.getId());
	               
	                index.setSubject(fileInfo.getSubject());
	                index.setFrom(fileInfo.getFrom());
	                index.setBodyContent(fileInfo.getBodyContent());
	                index.setCcRecipients(fileInfo.getCcRecipients());
	                index.setBccRecipients(fileInfo.getBccRecipients());
	                index.setToRecipients(fileInfo.getToRecipients());
	                index.setHasAttachments(fileInfo.isHasAttachments());
	                index.setAttachments(fileInfo.getAttachments());
	                index.setCcRecipientsAddr(fileInfo.getCcRecipientsAddr());
	                index.setFromAddr(fileInfo.getFromAddr());
	                index.setBccRecipientsAddr(fileInfo.getBccRecipientsAddr());
	                index.setToRecipientsAddr(fileInfo.getToRecipientsAddr());
	                logger.debug("....torecepientsaddress ......"+fileInfo.getToRecipientsAddr());
	                index.setDeviceType(device.getDeviceType());
	                index.setDeviceName(device.getDeviceName());
	                utilService.addFileToTable(index, bluKryptElement.getCloudName());
	                
	                logger.debug(index.getDeviceUUID()+".. end of adding search index...."+index.getDeviceId());
                }

                      logger.debug(BATCH_ID_LOG + batchId + " End of uploading multi part file...........");
          
        } catch (Exception e) {
            logger.error(BATCH_ID_LOG + batchId + " Exception While Uploading", e);
            return 500;
        } finally {
            closeInputStreamAndDelTempFile(tempFilePath, inputStream);
        }

        return 200;
    }

    /**
     * Contact counterpart of upload: the file path is forced to Contacts, search indexing is
     * switched off, hasAttachments defaults to false when absent, and phone and address fields are
     * copied onto the FileInfo. Returns 507, 409, 200 or 500 like the others.
     */
    private int uploadContacts(Map<String, Object> headerMap, InputStream dataStream, int uploadCount, List<String> chunkMd5s, Cloud cloud, OfficeBackupPolicy backupPolicy) {
    	String backupId = "";
    	String cloudName = "";
        String batchId = "";

        InputStream inputStream = dataStream;
        File tempFilePath = null;
        logger.debug("Entering Contacts upload!");
        try {
            String deviceUUID = (String) headerMap.get("deviceUUID");
            BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
           // Every contact shares the Contacts path whatever file-path was sent.
           bluKryptElement.setFilePath("Contacts");
            String driveFileInfoId =(String) headerMap.get("driveFileInfoId");
           
            if (cloud != null) {
                bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
            }
            String fileSizeInString = (String) headerMap.get("file-size");
            String chunkFilechecksum = (String) headerMap.get("chunkFileMD5");
            String chunkFileName = (String) headerMap.get("chunkFileName");
            batchId = (String) headerMap.get("backupBatchId");
            boolean isFileExists = Boolean.valueOf(false);
            String isChunkOfAFile = "false";
            String checkSum = (String) headerMap.get("fileMD5");
            String prevBackupId = (String) headerMap.get("prevBackupId");
            String isCompressed = "false";
            String isNormalFile = "true";
            
            long fileSize = Long.parseLong(fileSizeInString);
            logger.debug(BATCH_ID_LOG + batchId);
            List<String> list = new ArrayList<>();
            boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
            if (isMachineStorageReached) {
                logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
                return 507;
            }
             cloudName = bluKryptElement.getCloudName();
            
            Device device =  utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
            
            logger.debug("!!!Obtained the device "+device.getDeviceUUID());
            ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement, chunkFilechecksum, chunkFileName, checkSum,
                    list);
            String sourceFilePath = (String) (headerMap).get("file-path");
            String osType = "Microsoft OneDrive";
            
            String fsPath = getFsPath((String)headerMap.get("fileMD5"));
            String indexPath = null;
             int cloudId = cloud.getCloudId();
            boolean isSearchEnabled = false;
            if(cloud.getContentSearchEnabled() == 1 && backupPolicy.isContentIndexEnabled()) {
            	isSearchEnabled = true;
            }
            // Reset to false after the policy check, so indexPath stays null and the index block
            // at the end does not run for contacts.
            isSearchEnabled = false;
            if(isSearchEnabled) {
            	indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName())+"Northvale"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
            }
            logger.debug(".....isSearchEnabled...."+isSearchEnabled);
            logger.debug("index path" + indexPath);
            logger.debug("File name after creating the random uuid: " + chunkFileElement.getFileName());
            checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream, fileSize, chunkFileElement,
                    sourceFilePath, osType, indexPath, batchId);
            chunkMd5s.add(chunkFileElement.getMd5checksum());
            logger.debug("Chunk file md5 list>>>>> " + chunkMd5s.size());
            checkSum = chunkFileElement.getMd5checksum();
                logger.debug(" Before calling insert query mail...........");
                FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName,
                        bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep(), device,true);
                backupId = fileUploadDetailsElement.getBkpId();
                // With no index path, the duplicate branch only removes the drive item.
                if (StringUtils.isEmpty(backupId) || ALREADY_EXISTS.equalsIgnoreCase(backupId)||LARGE_MONGO_ENTRY.equalsIgnoreCase(backupId)) {
                	logger.debug(" Already exists!" + backupId);
                	removeDriveItem(driveFileInfoId, true);
                	if(LARGE_MONGO_ENTRY.equalsIgnoreCase(backupId)) {
                		return 200;
                	}
                	return 409;
                }

                if (CollectionUtils.isEmpty(list)) {
                    logger.info(BATCH_ID_LOG + batchId + " List is empty sooo adding md5checksum" + checkSum);
                    list.add(checkSum);
                }
                logger.debug("backupid ---> " + backupId + "(" + StringUtils.isEmpty(backupId) + ")");
                FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, prevBackupId, list);
               
                // Defaulting in the map itself keeps the Boolean cast below from seeing null, and
                // the caller's map keeps this entry.
                if(headerMap.get("hasAttachments") == null) {
               	 headerMap.put("hasAttachments", false);
                }
                logger.debug("..attachphoto...."+headerMap.get("hasAttachments"));
                fileInfo.setHasAttachments((Boolean) headerMap.get("hasAttachments"));
                fileInfo.setSubject((String) headerMap.get("subject"));
                fileInfo.setFrom((String) headerMap.get("from"));
                logger.debug("......mob...."+headerMap.get("contactMobile"));
                // Each contact field is copied only when present, leaving the FileInfo default
                // otherwise.
                if(headerMap.get("contactMobile") != null) {
                	fileInfo.setContactMobile((String) headerMap.get("contactMobile"));
                }
                if(headerMap.get("contactAddrStreet") != null) {
                	fileInfo.setContactAddrStreet((String) headerMap.get("contactAddrStreet"));
                }
                if(headerMap.get("contactAddrCity") != null) {
                	fileInfo.setContactAddrCity((String) headerMap.get("contactAddrCity"));
                }
                if(headerMap.get("contactAddrState") != null) {
                	fileInfo.setContactAddrState((String) headerMap.get("contactAddrState"));
                }
                if(headerMap.get("contactAddrCountry") != null) {
                	fileInfo.setContactAddrCountry((String) headerMap.get("contactAddrCountry"));
                }
                if(headerMap.get("contactAddrPostalCode") != null) {
                	fileInfo.setContactAddrPostalCode((String) headerMap.get("contactAddrPostalCode"));
                }
                
                if(fileInfo.isHasAttachments()) {
                	 fileInfo.setAttachments( (List) headerMap.get("attachments"));
                }
                List<String> orgChunks = list;
                fileInfo.setSize(fileSize);
                if (!StringUtils.isEmpty(headerMap.get(JOB_ID))) {
                    fileInfo.setServerBackupJobId((String) headerMap.get(JOB_ID));
                }
                if (!StringUtils.isEmpty(isCompressed)) {
                    fileInfo.setCompressed(Boolean.valueOf(isCompressed));
                }
                if (!StringUtils.isEmpty(chunkFilechecksum)) {
                    List<String> resChunkList = getBackupIdAppendedToChunks(list, backupId);
                    fileInfo.getChunkFiles().clear();
                    fileInfo.getChunkFiles().addAll(resChunkList);
                }
                fileInfo.setBatchId(batchId);
                String chunkPath = getUploadFilePath(deviceUUID, cloudName, fileInfo.getBatchId());
                logger.debug("orgchunks list>>" + orgChunks.size());
                logger.debug(fileUploadDetailsElement.getFileSize() + "Chunk file path --" + chunkPath + " size ->" + orgChunks.size());
                List<String> moveFilesFromTmpPath = moveFilesFromTmpPath(deviceUUID, orgChunks, chunkPath, fileInfo.getBatchId());
                // Charged from the recorded file size, as for mail.
                updateMailStorageUtilization(deviceUUID, fileUploadDetailsElement);
                fileInfo.setReducePGSize(true);
                boolean isLocalSaveSuccess = uploadService.saveFileInfoForODB(cloudName, bluKryptElement.getUserName(), fileInfo, driveFileInfoId,true);
                logger.debug("...savelocalsuccess..."+isLocalSaveSuccess);
                logger.debug(".....mail isSearchEnabled...."+isSearchEnabled);
                if (isSearchEnabled) {
                	if(headerMap.get("fsMailPath") != null) {
                		fsPath = (String) headerMap.get("fsMailPath");
                		logger.debug("....updated-path...."+fsPath);
                	}
	                SearchIndex index = formMailSearchIndex(1, bluKryptElement, new ObjectId(backupId), fsPath,device.getId());
	               
	                index.setSubject(fileInfo.getSubject());
	                index.setFrom(fileInfo.getFrom());
	                index.setBodyContent(fileInfo.getBodyContent());
	                index.setCcRecipients(fileInfo.getCcRecipients());
	                index.setBccRecipients(fileInfo.getBccRecipients());
	                index.setToRecipients(fileInfo.getToRecipients());
	                index.setHasAttachments(fileInfo.isHasAttachments());
	                index.setAttachments(fileInfo.getAttachments());
	                index.setCcRecipientsAddr(fileInfo.getCcRecipientsAddr());
	                index.setFromAddr(fileInfo.getFromAddr());
	                index.setBccRecipientsAddr(fileInfo.getBccRecipientsAddr());
	                index.setToRecipientsAddr(fileInfo.getToRecipientsAddr());
	                logger.debug("....torecepientsaddress ......"+fileInfo.getToRecipientsAddr());
	                index.setDeviceType(device.getDeviceType());
	                index.setDeviceName(device.getDeviceName());
	                utilService.addFileToTable(index, bluKryptElement.getCloudName());
	                
	                logger.debug(index.getDeviceUUID()+".. end of adding search index...."+index.getDeviceId());
                }

                      logger.debug(BATCH_ID_LOG + batchId + " End of uploading multi part file...........");
          
        } catch (Exception e) {
            logger.debug(e.getMessage());
            logger.error(BATCH_ID_LOG + batchId + " Exception While Uploading", e);
            return 500;
        } finally {
            closeInputStreamAndDelTempFile(tempFilePath, inputStream);
        }

        return 200;
    }

	/**
	 * Task counterpart of uploadContacts: the same flow with the path forced to Tasks, search
	 * indexing off, and hasAttachments copied only when present.
	 */
	private int uploadTasks(Map<String, Object> headerMap, InputStream dataStream, int uploadCount, List<String> chunkMd5s, Cloud cloud, OfficeBackupPolicy backupPolicy) {
    	String backupId = "";
    	String cloudName = "";
        String batchId = "";

        InputStream inputStream = dataStream;
        File tempFilePath = null;
        logger.debug("Entering Contacts upload!");
        try {
            String deviceUUID = (String) headerMap.get("deviceUUID");
            BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
           // Every task shares the Tasks path.
           bluKryptElement.setFilePath("Tasks");
            String driveFileInfoId =(String) headerMap.get("driveFileInfoId");
           
            if (cloud != null) {
                bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
            }
            String fileSizeInString = (String) headerMap.get("file-size");
            String chunkFilechecksum = (String) headerMap.get("chunkFileMD5");
            String chunkFileName = (String) headerMap.get("chunkFileName");
            batchId = (String) headerMap.get("backupBatchId");
            String checkSum = (String) headerMap.get("fileMD5");
            String prevBackupId = (String) headerMap.get("prevBackupId");
            String isCompressed = "false";
            long fileSize = Long.parseLong(fileSizeInString);
            logger.debug(BATCH_ID_LOG + batchId);
            List<String> list = new ArrayList<>();
            boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
            if (isMachineStorageReached) {
                logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
                return 507;
            }
             cloudName = bluKryptElement.getCloudName();
            
            Device device =  utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
            
            logger.debug("!!!Obtained the device "+device.getDeviceUUID());
            ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement, chunkFilechecksum, chunkFileName, checkSum,
                    list);
            String sourceFilePath = (String) (headerMap).get("file-path");
            String osType = "Microsoft OneDrive";
            
            String fsPath = getFsPath((String)headerMap.get("fileMD5"));
            String indexPath = null;
             int cloudId = cloud.getCloudId();
            boolean isSearchEnabled = false;
            if(cloud.getContentSearchEnabled() == 1 && backupPolicy.isContentIndexEnabled()) {
            	isSearchEnabled = true;
            }
            // Reset to false, so no index path is built and the index block below does not run for
            // tasks.
            isSearchEnabled = false;
            if(isSearchEnabled) {
            	indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName())+"Northvale"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
            }
            logger.debug(".....isSearchEnabled...."+isSearchEnabled);
            logger.debug("index path" + indexPath);
            logger.debug("File name after creating the random uuid: " + chunkFileElement.getFileName());
            checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream, fileSize, chunkFileElement,
                    sourceFilePath, osType, indexPath, batchId);
            chunkMd5s.add(chunkFileElement.getMd5checksum());
            logger.debug("Chunk file md5 list>>>>> " + chunkMd5s.size());
            checkSum = chunkFileElement.getMd5checksum();
                logger.debug(" Before calling insert query mail...........");
                // Runs in mail mode, so the task's start, due and reminder dates and subject from
                // the map go onto the record.
                FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName,
                        bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep(), device,true);
                backupId = fileUploadDetailsElement.getBkpId();
                if (StringUtils.isEmpty(backupId) || ALREADY_EXISTS.equalsIgnoreCase(backupId)||LARGE_MONGO_ENTRY.equalsIgnoreCase(backupId)) {
                	logger.debug(" Already exists!" + backupId);
                	removeDriveItem(driveFileInfoId, true);
                	if(LARGE_MONGO_ENTRY.equalsIgnoreCase(backupId)) {
                		return 200;
                	}
                	return 409;
                }

                if (CollectionUtils.isEmpty(list)) {
                    logger.info(BATCH_ID_LOG + batchId + " List is empty sooo adding md5checksum" + checkSum);
                    list.add(checkSum);
                }
                logger.debug("backupid ---> " + backupId + "(" + StringUtils.isEmpty(backupId) + ")");
                FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, prevBackupId, list);
               
               
                logger.debug("..attachphoto...."+headerMap.get("hasAttachments"));
                // Without a value the FileInfo keeps its default.
                if(headerMap.get("hasAttachments") != null) {
                	fileInfo.setHasAttachments((Boolean) headerMap.get("hasAttachments"));
                }
                fileInfo.setSubject((String) headerMap.get("subject"));
                fileInfo.setFrom((String) headerMap.get("from"));
                if(fileInfo.isHasAttachments()) {
                	 fileInfo.setAttachments( (List) headerMap.get("attachments"));
                }
                List<String> orgChunks = list;
                fileInfo.setSize(fileSize);
                if (!StringUtils.isEmpty(headerMap.get(JOB_ID))) {
                    fileInfo.setServerBackupJobId((String) headerMap.get(JOB_ID));
                }
                if (!StringUtils.isEmpty(isCompressed)) {
                    fileInfo.setCompressed(Boolean.valueOf(isCompressed));
                }
                if (!StringUtils.isEmpty(chunkFilechecksum)) {
                    List<String> resChunkList = getBackupIdAppendedToChunks(list, backupId);
                    fileInfo.getChunkFiles().clear();
                    fileInfo.getChunkFiles().addAll(resChunkList);
                }
                fileInfo.setBatchId(batchId);
                String chunkPath = getUploadFilePath(deviceUUID, cloudName, fileInfo.getBatchId());
                logger.debug("orgchunks list>>" + orgChunks.size());
                logger.debug(fileUploadDetailsElement.getFileSize() + "Chunk file path --" + chunkPath + " size ->" + orgChunks.size());
                List<String> moveFilesFromTmpPath = moveFilesFromTmpPath(deviceUUID, orgChunks, chunkPath, fileInfo.getBatchId());
                updateMailStorageUtilization(deviceUUID, fileUploadDetailsElement);
                fileInfo.setReducePGSize(true);
                boolean isLocalSaveSuccess = uploadService.saveFileInfoForODB(cloudName, bluKryptElement.getUserName(), fileInfo, driveFileInfoId,true);
                logger.debug("...savelocalsuccess..."+isLocalSaveSuccess);
                logger.debug(".....mail isSearchEnabled...."+isSearchEnabled);
                if (isSearchEnabled) {
                	if(headerMap.get("fsMailPath") != null) {
                		fsPath = (String) headerMap.get("fsMailPath");
                		logger.debug("....updated-path...."+fsPath);
                	}
	                SearchIndex index = formMailSearchIndex(1, bluKryptElement, new ObjectId(backupId), fsPath,device.getId());
	               
	                index.setSubject(fileInfo.getSubject());
	                index.setFrom(fileInfo.getFrom());
	                index.setBodyContent(fileInfo.getBodyContent());
	                index.setCcRecipients(fileInfo.getCcRecipients());
	                index.setBccRecipients(fileInfo.getBccRecipients());
	                index.setToRecipients(fileInfo.getToRecipients());
	                index.setHasAttachments(fileInfo.isHasAttachments());
	                index.setAttachments(fileInfo.getAttachments());
	                index.setCcRecipientsAddr(fileInfo.getCcRecipientsAddr());
	                index.setFromAddr(fileInfo.getFromAddr());
	                index.setBccRecipientsAddr(fileInfo.getBccRecipientsAddr());
	                index.setToRecipientsAddr(fileInfo.getToRecipientsAddr());
	                logger.debug("....torecepientsaddress ......"+fileInfo.getToRecipientsAddr());
	                index.setDeviceType(device.getDeviceType());
	                index.setDeviceName(device.getDeviceName());
	                utilService.addFileToTable(index, bluKryptElement.getCloudName());
	                
	                logger.debug(index.getDeviceUUID()+".. end of adding search index...."+index.getDeviceId());
                }

                      logger.debug(BATCH_ID_LOG + batchId + " End of uploading multi part file...........");
          
        } catch (Exception e) {
            logger.error(BATCH_ID_LOG + batchId + " Exception While Uploading", e);
            return 500;
        } finally {
            closeInputStreamAndDelTempFile(tempFilePath, inputStream);
        }

        return 200;
    }

/**
 * The three index builders fill the same fields and differ only in the source flag they set:
 * OneDrive, SharePoint or mail. Size comes from the header element and the modified time is the
 * current millis, both as strings.
 */
protected SearchIndex formSearchIndex(int cloudId, BluKryptElement bluKryptElement, ObjectId consId, String fsPath,ObjectId deviceId) {
        SearchIndex searchIndex = new SearchIndex();
        searchIndex.setCloudId(cloudId);
        searchIndex.setBackup(false);
        searchIndex.setConsolidatedImageId(consId);
        searchIndex.setPresent(true);
        searchIndex.setCloudName(bluKryptElement.getCloudName());
        searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
        searchIndex.setFileName(bluKryptElement.getFileName());
        searchIndex.setFolder(false);
        searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
        searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
        searchIndex.setFsPath(fsPath);
        searchIndex.setMiniCloud(false);
        searchIndex.setUserName(bluKryptElement.getUserName());
        searchIndex.setStatus("ACTIVE");
          searchIndex.setOneDrive(true);
          searchIndex.setDeviceUUID(bluKryptElement.getDeviceUUID());
          searchIndex.setDeviceId(deviceId);
        return searchIndex;
    }
    
    /**
     * SharePoint variant: sets the SharePoint flag in place of the OneDrive one.
     */
    protected SearchIndex formSpSearchIndex(int cloudId, BluKryptElement bluKryptElement, ObjectId consId, String fsPath,ObjectId deviceId) {
            SearchIndex searchIndex = new SearchIndex();
            searchIndex.setBackup(false);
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
            searchIndex.setMiniCloud(false);
            searchIndex.setUserName(bluKryptElement.getUserName());
            searchIndex.setStatus("ACTIVE");
            searchIndex.setSharePoint(true);
            searchIndex.setDeviceUUID(bluKryptElement.getDeviceUUID());
            searchIndex.setDeviceId(deviceId);
        return searchIndex;
    }
    /**
     * Mail variant; the caller adds subject, body, recipients and attachments afterwards.
     */
    protected SearchIndex formMailSearchIndex(int cloudId, BluKryptElement bluKryptElement, ObjectId consId, String fsPath,ObjectId deviceId) {
            SearchIndex searchIndex = new SearchIndex();
            searchIndex.setBackup(false);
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
            searchIndex.setMiniCloud(false);
            searchIndex.setUserName(bluKryptElement.getUserName());
            searchIndex.setStatus("ACTIVE");
            searchIndex.setMail(true);
            searchIndex.setDeviceUUID(bluKryptElement.getDeviceUUID());
           searchIndex.setDeviceId(deviceId);
        return searchIndex;
    }    
    
    /**
     * Sums the chunk files named in list under the batch chunk folder in whole kilobytes, each
     * file rounded down: 3000 and 5000 bytes give 2 + 4 = 6. A name with no file there adds 0
     * because File.length returns 0. The total goes to the utilization update with the recorded
     * file size and latest-version size under cloud id 1.
     */
    private void updateStorageUtilization(String cloudName, String batchId, String deviceUUID, List<String> list,
            FileUploadDetailsElement fileUploadDetailsElement) {
        long pgChunkSize = 0l;
        if (!CollectionUtils.isEmpty(list)) {
            String chunkFolderPath = getUploadFilePath(deviceUUID, cloudName, batchId);
            chunkFolderPath += GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
            for (String chunkName : list) {
                try {
                    File file = new File(chunkFolderPath + chunkName).getAbsoluteFile();
                    pgChunkSize += file.length() / 1024l;
                }catch(Exception e) {
                	logger.debug(".......Exception...."+e.getMessage());
                }
            }
        }
        logger.debug("..................total pgChunkSizeInKB............" + pgChunkSize);
        utilService.updateStorageUtilized(1, deviceUUID, fileUploadDetailsElement.getFileSize(),
                fileUploadDetailsElement.getLatestVersionSize(), pgChunkSize);
    }
    /**
     * Uses the recorded file size as the chunk size, so no files are read; values go to the same
     * update under cloud id 1.
     */
    private void updateMailStorageUtilization(String deviceUUID, FileUploadDetailsElement fileUploadDetailsElement) {
        long pgChunkSize = fileUploadDetailsElement.getFileSize();
        
        logger.debug("..................total pgChunkSizeInKB............" + pgChunkSize);
        utilService.updateStorageUtilized(1, deviceUUID, fileUploadDetailsElement.getFileSize(),
                fileUploadDetailsElement.getLatestVersionSize(), pgChunkSize);
    }
    
   /**
    * Mount point + cloudName + /f/; the index paths built elsewhere append a fixed folder segment
    * and an fsPath to it.
    */
   public static String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {
       return PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName + "/f/";
   }

   /**
    * Returns <day>-<month>-<year> + separator + current millis + md5, with the MD5 following the
    * millisecond digits directly. A new formatter is created on each call.
    */
   public static String getFsPath(String md5) {
       SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
       Date date = new Date();
       String baseFolder =  sdfDate.format(date)+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+ String.valueOf(date.getTime());
       String fileName = md5;
       return baseFolder + fileName;
   }

	/**
	 * Bridge callback used by the upload methods to drop a source entry; isMail is passed through
	 * to the upload service.
	 */
	@Override
	public void removeDriveItem(String driveFileInfoId, boolean isMail) {
		uploadService.removeFileInfoForAlreadyExists(driveFileInfoId, isMail);
		
	}
	
	/**
	 * Fetches each still-null service bean by name from the stored context; returns false if the
	 * context is missing or any lookup fails. getBean with a required type throws when the bean is
	 * absent, and the catch turns that into false.
	 */
	public boolean initialize() {
        boolean success = true;
        if (getContext() == null) {
            logger.info("Application context not set!");
            return false;
        }

        try {
            if (backupService == null) {
                backupService = (BackupService) getContext().getBean("BackupServiceImpl", BackupService.class);
                if (backupService == null) {
                    success = false;
                    logger.error("failed to get backupService");
                }
            }
            if (utilService == null) {
                utilService = (UtilService) getContext().getBean("UtilServiceImpl", UtilService.class);
                if (utilService == null) {
                    success = false;
                    logger.error("failed to get utilService");
                }
            }
            
            if (uploadService == null) {
                uploadService = (UploadService) getContext().getBean("UploadService", UploadService.class);
                if (uploadService == null) {
                    success = false;
                    logger.error("failed to get chunkableUploadService");
                }
            }
            
            if (chunkableUploadService == null) {
                chunkableUploadService = (ChunkableUploadService) getContext().getBean("ChunkableUploadService", ChunkableUploadService.class);
                if (chunkableUploadService == null) {
                    success = false;
                    logger.error("failed to get chunkableUploadService");
                }
            }
            
            if (componentSettingService == null) {
                componentSettingService = (ComponentSettingService) getContext().getBean("ComponentSettingServiceImpl", ComponentSettingService.class);
                if (componentSettingService == null) {
                    success = false;
                    logger.error("failed to get componentSettingService");
                }
            }
            
            if (jobConfigService == null) {
                jobConfigService = (JobConfigService) getContext().getBean("JobConfigServiceImpl", JobConfigService.class);
                if (jobConfigService == null) {
                    success = false;
                    logger.error("failed to get jobConfigService");
                }
            }
            
        } catch (Exception e) {
        	logger.debug(e.getMessage());
        	e.printStackTrace(System.out);
            success = false;
        }
        return success;
    }
	
	/**
	 * Worker thread body: waits for the context, initializes the storage service and then the
	 * restore service with this bridge, and runs them one after the other on this thread. If
	 * either initialization fails the thread ends without running anything.
	 */
	@Override
    public void run() {
        try {
            logger.info("Invoking storage service!");
            try {
                // Blocks here until setApplicationContext releases the permit; the permit is not
                // given back afterwards.
                sem.acquire(1);
            } catch (InterruptedException e) {
                logger.error("Failed to acquire semaphore! ", e);
            }
            // Short pause after the context arrives, before the services start.
            Thread.sleep(100);

            logger.info("Invoking storage service!");
            if (!StorageService.GETINST.initialize(this,utilService,componentSettingService,jobConfigService)) {
                logger.error("Failed to init storage service!");
                return;
            }
            
            if (!OfficeRestoreService.GETINST.initialize(this,utilService,syncDownloadService,downloadService)) {
                logger.error("Failed to init OfficeRestoreService  service!");
                return;
            }
            
            // The restore service starts only after the storage service's run returns, since both
            // run on this thread.
            StorageService.GETINST.run();
            OfficeRestoreService.GETINST.run();
            logger.info("^^^^^^^^^^^^^^DONE^^^^^^^^^^^^^^^^^^^");
        } catch (InterruptedException e) {
            // An interrupt during the wait or the pause ends the thread after logging.
            logger.error("Woke up!", e);
        } catch (Exception e) {
            logger.error("Something bad happened while executing test", e);
        }
    }

	/**
	 * Fetches one item through Microsoft Graph and uploads it, returning an UploadStatus keyed by
	 * itemID. Flags in fileProperties choose the branch: contact, task, SharePoint file, OneDrive
	 * file or mail; an in-place archive item takes none and the incoming status comes back.
	 * isFullBackup, isMail, isContact, isTasks and isInPlaceArchive must be present, since
	 * toString is called on them. Codes: 200 success, 409 duplicate, malware or client failure,
	 * 403 access denied, 555 not found, 234 excluded or unreadable mail, -1 local file failure,
	 * 500 and 507 from the upload methods.
	 */
	UploadStatus uploadAsync(UploadStatus status, Map<String, Object> fileProperties, User user) {
        final String cloudName;
        final String currentUploadIPToUse;

        long fileSize = 0;
        // Cloud id 1 is used for every lookup in this method.
        Cloud cloud = utilService.getCloud(1);
        // This component's name serves as both gateway and previous gateway.
        currentUploadIPToUse = PCHelperConstant.getComponentName();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("gatewayName",currentUploadIPToUse);
        parameters.put("dedupifiedBackupId", "false");
        // Fixed values for every item: ten versions, not a base folder, not a folder, and present.
        parameters.put("maxVersions", String.valueOf("10"));
        parameters.put("is-base-folder", String.valueOf(false));
        parameters.put("is-folder", String.valueOf(false));
        parameters.put("is-exists", String.valueOf(true));
        
        String accessToken = "";
        
        // The batch id decides both the temp folder and the upload folder.
        String batchId = (String)fileProperties.get("backupBatchId");
        parameters.put("backupBatchId",batchId);
        
        // Fixed true and sent as the string true.
        boolean userUnderLegalHold = true;
        
        parameters.put("userUnderLegalHold", String.valueOf(userUnderLegalHold));
        
        parameters.put("userName", (String)fileProperties.get("userName"));
        String deviceUUID = (String)fileProperties.get("deviceUUID");
        parameters.put("deviceUUID", deviceUUID);
        
        parameters.put("file-path", (String)fileProperties.get("file-path"));
        parameters.put("file-name", (String)fileProperties.get("file-name"));
        parameters.put("driveFileInfoId",(String) fileProperties.get("driveFileInfoId")); 
        
        // itemID is the Graph id of the file, message, contact or task, and also the id in the
        // returned status.
        String messageId= (String)fileProperties.get("itemID");
        
      	// odItemId also names the temp file of mail-mode items through its MD5.
      	parameters.put("odItemId", messageId);
        logger.debug(".... parent id set for parameter.... "+fileProperties.get("parentItemID"));
        
        if(fileProperties.get("parentItemID") != null) {
        	parameters.put("parentItemID", (String)fileProperties.get("parentItemID"));
        }
          
        
        cloudName = cloud.getCloudName();
        parameters.put("cloudName",cloudName); 
        parameters.put("prevGatewayName", currentUploadIPToUse);
        parameters.put("osType", "Android");
        parameters.put("restartId", String.valueOf(0));
        // Normalized to the string true or false; any value other than true, ignoring case,
        // becomes false.
        parameters.put("isFullBackup", Boolean.valueOf((fileProperties.get("isFullBackup")).toString()).toString());
        Boolean isMail =  Boolean.valueOf((fileProperties.get("isMail")).toString());
        Boolean isContact =  Boolean.valueOf((fileProperties.get("isContact")).toString());
        Boolean isTasks =  Boolean.valueOf((fileProperties.get("isTasks")).toString());
        Boolean isInPlaceArchive =  Boolean.valueOf((fileProperties.get("isInPlaceArchive")).toString());
        // isSharePoint is optional and defaults to false.
        Boolean isSharePoint =  false;
        if(fileProperties.get("isSharePoint") != null) {
        	isSharePoint =  Boolean.valueOf((fileProperties.get("isSharePoint")).toString());
        }
        parameters.put("isMail", isMail.toString());
        
        File tempFilePath = null;
        logger.debug("....deviceUUID available... "+deviceUUID);
        // Contact branch: reads the contact, tries its photo, writes a small temp file and calls
        // uploadContacts.
        if(isContact) {
        	logger.debug("...inside contacts...... ");
        	logger.debug(messageId+"..... contacts uppload...."+fileProperties.get("graphUserId"));
        	GraphServiceClient<Request> graphClient = getGraphClient();
            String graphuserId = (String)fileProperties.get("graphUserId");
            // Not inside a try, so a Graph failure here propagates out of uploadAsync.
            Contact contact = graphClient.users(graphuserId).contacts(messageId).buildRequest().get();
            try {
            	 // The photo is optional: a 404 is ignored, other Graph errors and any Error or
            	 // Exception are logged, and the contact is uploaded either way.
            	 ProfilePhoto profilePhoto = graphClient.users(graphuserId).contacts(messageId).photo().buildRequest().get();
            	 List<MailAttachment> updatedAttachments = new ArrayList<>();
           	 if(profilePhoto != null) {
           		 // The photo is written straight into the batch upload folder, not the temp
           		 // folder.
           		 String chunkPath = getUploadFilePath(deviceUUID, cloudName, batchId);
	                  logger.debug("... profilePhoto available... "+profilePhoto.id);
	                  
	                  String attachId = profilePhoto.id;
	                  String attachname =  "photo"  ;
	                  String downloadedNameobj = downloadPhoto(accessToken, attachId, attachname, graphuserId, messageId,chunkPath,cloudName);
	                  logger.debug(downloadedNameobj+"........attachu1.........");
	                  // downloadPhoto returns md5~~fsPath; without a ~~ part the [1] access throws
	                  // and the catch below skips the photo.
	                  String[] arrObj = downloadedNameobj.split("~~");

	                  String downloadedName = arrObj[0];
	                  String fsPath = arrObj[1];
	                  logger.debug(downloadedNameobj+"........attachu........."+downloadedName);
	                  MailAttachment updatedAttachmentFile = new MailAttachment();
	                  updatedAttachmentFile.setId(attachId);
	                  updatedAttachmentFile.setName(attachname); 
	                  List<String> chunkFiles = new ArrayList<String>();
	                  updatedAttachmentFile.setChunkFiles(chunkFiles);
	                  chunkFiles.add(downloadedName);
	                  updatedAttachmentFile.setChunkFiles(chunkFiles);
	                  updatedAttachments.add(updatedAttachmentFile);
	                  // fileMD5 is overwritten below by the temp file hash, so only the attachment
	                  // entry and fsMailPath keep the photo's values.
	                  parameters.put("fileMD5", downloadedName);
	                  parameters.put("fsMailPath", fsPath);
	                  parameters.put("hasAttachments",true);
           		}
                  // Stored as an empty list when the photo request returns null; after a caught
                  // failure attachments stays unset.
                  parameters.put("attachments",updatedAttachments);
            }catch(Error eee) {
            	logger.error(".. no photo available");
            }catch(GraphServiceException ee) {
            	if(ee.getResponseCode() != 404) {
            		logger.error("...error trying to download photo....."+ee.getMessage());
            	}
            }catch(Exception eee) {
            	logger.error(".. excno photo available"+eee.getMessage());
            }
            
            logger.debug(".....contacts after...."+fileProperties.get("userName"));
        	List<String> empty = new LinkedList<String>(); 
        	 
        	// Placeholder checksum until the temp file is hashed.
        	String md5val ="contact";
              
        		 parameters.put("fileMD5", md5val);
        		 // The display name becomes the file name; phone and home address travel in their
        		 // own entries.
        		 parameters.put("file-name", contact.displayName);
        		 logger.debug(contact.displayName+"...disp..."+contact.mobilePhone);
        		 parameters.put("contactMobile", contact.mobilePhone);
            	
            	 if (contact.homeAddress != null) {
            		 parameters.put("contactAddrStreet", contact.homeAddress.street);
            		 parameters.put("contactAddrCity", contact.homeAddress.city);
            		 parameters.put("contactAddrState", contact.homeAddress.state);
            		 parameters.put("contactAddrCountry", contact.homeAddress.countryOrRegion);
            		 parameters.put("contactAddrPostalCode", contact.homeAddress.postalCode);
            	 }
             // Policy looked up by user name; uploadContacts evaluates it and then switches search
             // off.
             OfficeBackupPolicy officeBackupPolicy = uploadService.getOfficeBackupPolicyForUser(cloud.getCloudId(), (String) fileProperties.get("userName"));
             parameters.put("graphUserId", graphuserId);
             try {
                 // Mail mode is passed, so the temp file is named after the odItemId hash, not the
                 // display name.
                 tempFilePath =  createFileInBackupPath(parameters, cloudName, (String)fileProperties.get("file-name")+".tmp",true);
               
                 File temp = new File(tempFilePath.getAbsolutePath()); 
                 if(temp.exists()) {
                     temp.delete();
                 }
                 temp.createNewFile();
                 // The temp file's timestamp serves as the modified value.
                 parameters.put("modified", String.valueOf(temp.lastModified()));
             } catch (IOException e) {
                 logger.error("error trying to create new files " + e.getMessage(), e);
                 
             }
             logger.debug("...json-string ... "+contact.oDataType);
                 // Only the contact's oDataType string is written to the temp file; name, phone
                 // and address go through the map entries.
                 InputStream inputStream = new ByteArrayInputStream( contact.oDataType.getBytes() );
                 logger.debug(tempFilePath.getAbsolutePath()+"................."+inputStream);
                 Path target = Paths.get(tempFilePath.getAbsolutePath());

                 try {
                     // A copy failure is ignored; the hash and size below then describe whatever
                     // the file holds.
                     Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                 } catch (IOException e) {
                 }
            
             // uploadContacts closes this stream in its finally, and try-with-resources closes it
             // again, which FileInputStream allows.
             try (FileInputStream is = new FileInputStream(tempFilePath)) {
                 try {
                     String md5 = MD5Generator.generateMD5OfFile(new File(tempFilePath.getAbsolutePath()));
                     logger.debug(tempFilePath.getAbsolutePath()+"...md5 value calculation after downloadingmai..... "+md5);

                     parameters.put("fileMD5", md5);
                 }catch(Exception e) {
                     logger.error("MD5 computation failed", e);
                 }
            	 // Size is read from disk after writing, so it matches the bytes handed to
            	 // uploadContacts.
            	 fileSize = Files.size(tempFilePath.toPath());
                 parameters.put("file-size", String.valueOf(fileSize));
                 
               int statusval = uploadContacts(parameters, is, 1, empty, cloud,officeBackupPolicy);
               logger.debug("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
               logger.debug(".....Contacts............"+parameters.get("file-size"));
               // Copies the computed size back into the caller's map.
               fileProperties.put("file-size", parameters.get("file-size"));
               boolean isSuccess = false;
               // Only 200 counts as success; 409 for an existing record is reported as a failure
               // with that code.
               if(statusval == 200) {
            	   isSuccess = true;
               }
               UploadStatus uploadStatus = new UploadStatus(messageId, isSuccess, statusval,fileSize);

               return uploadStatus;

             } catch (Exception e) {
                 // An exception here falls through to the final return of the incoming status.
                 logger.error("Failed to get the file in right path!", e);
             }
            
        }else if(isTasks) {
        	logger.debug("...inside tasks...... ");
        	logger.debug(messageId+"..... tasks uppload...."+fileProperties.get("graphUserId"));
        	GraphServiceClient<Request> graphClient = getGraphClient();
            String graphuserId = (String)fileProperties.get("graphUserId");
            // Tasks are read from the beta endpoint with a plain HTTP call through the shared
            // OkHttp client instead of the Graph request builders.
            String downloadurl = "https://graph.microsoft.com/beta/users/"+graphuserId+"/outlook/tasks/"+messageId;
            String deltaLinkForNext = "";
            String taskId = "";
            String taskSubject = "";
            Date taskStartDate = null;
            Date taskDueDate = null;
            Date taskReminderTime = null;
            
           
            JSONObject taskObject = new JSONObject();
            try {
            String deltaLink  = "";
    		Request taskRequest = new Request.Builder()
    				  .url(downloadurl)
    				  .addHeader("Accept", "application/json")
    				  .addHeader("Prefer", "odata.maxpagesize=500")
    				  .build();
    		// Any failure while calling or parsing is logged and leaves the task fields at their
    		// empty defaults.
    		Response response = Graph.getInstance().getOkHttpClient().newCall(taskRequest).execute();
    		int statusCode = response.code();
    		logger.debug(" tasks Response Code : " + statusCode);
    		
    		// Only a 200 response fills the fields; otherwise taskObject stays empty and {} is
    		// what gets stored.
    		if(statusCode == 200) {
        		String json = response.body().string();
                JSONObject jsonObject = new JSONObject(json);
                
                if(!StringUtils.isEmpty(json)) {
                   	logger.debug("..obj..."+jsonObject);
                   	taskId = jsonObject.optString("id");
                   	// Each date field is itself a JSON object; getDateVal returns null when it is
                   	// missing or unparsable.
                   	taskStartDate = getDateVal(jsonObject.optString("startDateTime"));
                   	taskDueDate = getDateVal(jsonObject.optString("dueDateTime"));
                   	taskReminderTime = getDateVal(jsonObject.optString("reminderDateTime"));
                   	taskSubject = jsonObject.optString("subject");
                   	parameters.put("taskStartDate", taskStartDate);
                   	parameters.put("taskDueDate", taskDueDate);
                   	parameters.put("taskReminderTime", taskReminderTime);
                   	parameters.put("taskSubject", taskSubject);
                  
                }
                taskObject = jsonObject;
    		}
    		response.close();
            }catch(Exception e) {
               	
               	logger.error("....error trying to get tasks....."+e.getMessage());
               }
            
            logger.debug(taskSubject+".....tasks after...."+fileProperties.get("userName")+"......"+taskDueDate);
        	List<String> empty = new LinkedList<String>(); 
        	 
        	// Placeholder checksum until the temp file is hashed; the subject becomes the file
        	// name.
        	String md5val ="task";
              
        		 parameters.put("fileMD5", md5val);
        		 parameters.put("file-name", taskSubject);
             OfficeBackupPolicy officeBackupPolicy = uploadService.getOfficeBackupPolicyForUser(cloud.getCloudId(), (String) fileProperties.get("userName"));
             parameters.put("graphUserId", graphuserId);
             try {
                 // Mail mode again, so the temp name is the odItemId hash, and
                 // createFileInBackupPath has already left an empty file there.
                 tempFilePath =  createFileInBackupPath(parameters, cloudName, (String)fileProperties.get("file-name")+".tmp",true);
                 File temp = new File(tempFilePath.getAbsolutePath());
                 parameters.put("modified", String.valueOf(temp.lastModified()));
               
             } catch (IOException e) {
                 logger.error("..error trying to create msg ..." + e.getMessage(), e);
                 
             }
             // The whole task JSON text is the stored content.
             InputStream inputStream = new ByteArrayInputStream( taskObject.toString().getBytes() );
                 logger.debug(tempFilePath.getAbsolutePath()+"................."+inputStream);
                 Path target = Paths.get(tempFilePath.getAbsolutePath());

                 try {
                     Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                 } catch (IOException e) {
                 }
            
             try (FileInputStream is = new FileInputStream(tempFilePath)) {
                 try {
                     String md5 = MD5Generator.generateMD5OfFile(new File(tempFilePath.getAbsolutePath()));
                     logger.debug(tempFilePath.getAbsolutePath()+"...md5 value calculation after downloadingmai..... "+md5);

                     parameters.put("fileMD5", md5);
                 }catch(Exception e) {
                     logger.error("MD5 computation failed", e);
                 }
                 parameters.put("file-size", String.valueOf(Files.size(tempFilePath.toPath())));
                 fileSize = Files.size(tempFilePath.toPath());
               // Same status mapping as the contact branch.
               int statusval = uploadTasks(parameters, is, 1, empty, cloud,officeBackupPolicy);
               logger.debug("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
               logger.debug(".....Tasks............"+parameters.get("file-size"));
               fileProperties.put("file-size", parameters.get("file-size"));
               boolean isSuccess = false;
               if(statusval == 200) {
            	   isSuccess = true;
               }
               UploadStatus uploadStatus = new UploadStatus(messageId, isSuccess, statusval,fileSize);
               return uploadStatus;

             } catch (Exception e) {
                 logger.error("Failed to get the file in right path!", e);
             }
        }else if(!isInPlaceArchive) {
        	// SharePoint branch: gets the list's drive and the item's content stream, copies it to
        	// a timestamp-suffixed temp file, hashes it and calls upload with the SharePoint flag.
        	if(isSharePoint) {
        		String siteId = "";
        		String listId = "";
        		logger.debug("...sharepoint  backup file.."+siteId);
        		// Missing site or list ids stay empty strings and go into the Graph path as such.
        		if(fileProperties.get("siteId") != null) {
        			siteId = (String)fileProperties.get("siteId");
        		}
        		if(fileProperties.get("listId") != null) {
        			listId = (String)fileProperties.get("listId");
        		}
        		
        		logger.debug(listId+"...sharepoint  siteId file.."+siteId);
        		GraphServiceClient<Request> graphClient = getGraphClient();
        		String userName = (String)fileProperties.get("userName");
        		DriveRequestBuilder drives = null;
        		Drive drive = null;
        		InputStream inputStream = null;
        		DriveItemContentStreamRequestBuilder content = null;
        		try {
        		// The drive request runs before the content request, so an access error on the
        		// drive stops the item before any download.
        		drives = graphClient.sites(siteId).lists(listId).drive();
         		drive = drives.buildRequest().get();
                logger.debug("...sharepoint backup file1.."+drive.name);
        		content = drives.items(messageId).content();
         		inputStream = content.buildRequest().get();
         		
                logger.debug("...sharepoint backup file2..");
                
        		}catch(GraphServiceException e) {
                	logger.error("....unable to get drive .... "+e.getResponseCode());
                	// Throttling or an expired token waits two minutes but the request is not
                	// repeated; with the stream still null, the copy step below returns -1.
                	if(e.getResponseCode() == 429 ||e.getResponseCode() == 401) {
                		logger.debug(".... retry .. after 2 mins.. ");
                		try {
							Thread.sleep(120000);
						} catch (InterruptedException e1) {
							
						}
                	}
                	// Access denied: the user is recorded in the blocked-user list and the item
                	// ends with 403.
                	if(e.getResponseCode() == 403) {
                		saveBlackListUser(cloud,userName);
                   	 return new UploadStatus(messageId, false, 403,0);
                	}
                }catch(ClientException ee) {
                	// A client-side failure gets one retry with a fresh client after five seconds;
                	// a second failure is not caught here and leaves uploadAsync.
                	sleep5sec();
                	graphClient = getGraphClient();
                	drives = graphClient.sites(siteId).lists(listId).drive();
             		drive = drives.buildRequest().get();
                    logger.debug("...onedrive backup file1.."+drive.name);
            		content = drives.items(messageId).content();
             		inputStream = content.buildRequest().get();
                    logger.debug("...onedrive backup file2..");
                } 
        		try {
                    // The current millis keeps repeated downloads of one name in separate files
                    // unless they fall in the same millisecond; isMail is false here, so the name
                    // is kept.
                    tempFilePath =  createFileInBackupPath(parameters, cloudName, (String)fileProperties.get("file-name") +System.currentTimeMillis()+".tmp",isMail);
                    File temp = new File(tempFilePath.getAbsolutePath()); 
                    parameters.put("modified", String.valueOf(temp.lastModified()));
                  
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    return new UploadStatus(messageId, false, -1,0);
                }
                logger.debug(tempFilePath.getAbsolutePath()+"................."+inputStream);
                Path target = Paths.get(tempFilePath.getAbsolutePath());
                // createFileInBackupPath only logs a creation failure, so the file's presence is
                // checked before copying.
                if(!Files.exists(target, LinkOption.NOFOLLOW_LINKS)){
                	logger.error("....unable to download file....");
                	return new UploadStatus(messageId, false, -1,0);
                }else {
                	try  {
                		// Any copy failure, including a null stream, returns -1.
                		Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                		inputStream.close();
                	}catch(Exception e) {
                        logger.error("....unable to download file....");
                        return new UploadStatus(messageId, false, -1,0);
                	}
                }
                	
                List<String> empty = new LinkedList<String>();
                try (FileInputStream is = new FileInputStream(tempFilePath)) {
                    try {
                        String md5 = MD5Generator.generateMD5OfFile(new File(tempFilePath.getAbsolutePath()));
                        logger.debug(tempFilePath.getAbsolutePath()+"...md5 value calculation after downloading..... "+md5);

                        parameters.put("fileMD5", md5);
                    }catch(Exception e) {
                        logger.error("MD5 computation failed", e);
                    }
                    fileSize = Files.size(tempFilePath.toPath());
                    parameters.put("file-size", String.valueOf(Files.size(tempFilePath.toPath())));
                    logger.debug("Going to launch read");
                      // true selects the SharePoint index entry inside upload.
                      int statusval = upload(parameters, is, 1, empty, cloud, true,user);

                      logger.debug("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
                      boolean isSuccess = false;
                      if(statusval == 200) {
                   	   isSuccess = true;
                      }
                      // upload deletes no temp file, so it is removed here after the call.
                      if(tempFilePath.exists()) {
                      	tempFilePath.delete();
                      }
                      inputStream.close();
                      drives = null;
                      content = null;
                      UploadStatus uploadStatus = new UploadStatus(messageId, isSuccess, statusval,fileSize);
                      
                      return uploadStatus;

                    } catch (Exception e) {
                        logger.error("Failed to get the file in right path!", e);
                        // On a local failure the incoming status comes back unchanged.
                        return status;
                    }
        	}
        	// OneDrive branch: resolves the drive id, fetches the file content with retries, then
        	// follows the same temp-file and upload steps as SharePoint.
        	if(!isMail) {
        		logger.debug("...onedrive backup file..");
        		GraphServiceClient<Request> graphClient = getGraphClient();
        		String userName = (String)fileProperties.get("userName");
        		// The user record is reloaded by name and replaces the passed user; upload reads
        		// its policy names.
        		user = utilService.getUserInfoByName(cloud.getCloudId(), userName);
        		String driveIdVal = "";
        		if(fileProperties.get("driveId") != null) {
        			driveIdVal = (String)fileProperties.get("driveId");
        		}
        		logger.debug("...onedrivedriveid1.."+driveIdVal);
        		String driveId = "";
        		// A driveId in fileProperties is used as given; otherwise it is resolved from the
        		// user's email, which can take several Graph calls and waits.
        		if(StringUtils.isEmpty(driveIdVal)) {
        			driveId = getDriveIdForUserMailId(user.getEmailId());
        		}else {
        			driveId= driveIdVal;
        		}
        		logger.debug("...onedrivedriveid2.."+driveId);
        		DriveRequestBuilder drives = null;
        		InputStream inputStream = null;
        		DriveItemContentStreamRequestBuilder content = null;
        		String fileName = (String)fileProperties.get("file-name");
                try {
                	// A file with this fixed name is recorded as malware-detected and answered
                	// with 409 without being downloaded.
                	if("$$%^&malarefile.txt".equalsIgnoreCase(fileName)) {
                		saveFailedFilesReason(cloud.getCloudId(), userName,403,fileName,(String)fileProperties.get("file-path"),"malwareDetected",deviceUUID,"ONEDRIVE",batchId);
                 	 return new UploadStatus(messageId, false, 409,0);
                	}
                	logger.debug("...onedrive backup file1..");
	        		content = graphClient.drives(driveId).items(messageId).content();
	         		inputStream = content.buildRequest().get();
	         		logger.debug(messageId+"...onedrive backup file2......."+inputStream);
	         		// A null stream is retried once; if still null, a stream of three space
	         		// characters is used, so the item is stored as that short file instead of
	         		// failing.
	         		if(inputStream == null) {
	         			logger.debug("...retry one more time...."+messageId);
	         			content = graphClient.drives(driveId).items(messageId).content();
		         		inputStream = content.buildRequest().get();
		         		logger.debug(messageId+"...onedrive backup file2 after retry......."+inputStream);
		         		if(inputStream == null) {
		         			 logger.debug("..stream is null so create zero kb file...");
		                      inputStream = IOUtils.toInputStream("   ");
		                }
	         		}
                }catch(GraphServiceException e) {
                	logger.error("....unable to get drive .... "+e.getResponseCode());
                	if(e.getResponseCode() == 403) {
                		logger.debug(e.getError().error.message+".....check for maleware..."+ e.getError().error.code);
                		// A 403 whose Graph error code is malwareDetected is recorded as a failed
                		// file and answered with 409.
                		if(e.getError() != null && e.getError().error != null && !StringUtils.isEmpty(e.getError().error.code) && "malwareDetected".equalsIgnoreCase(e.getError().error.code)) {
                			saveFailedFilesReason(cloud.getCloudId(), userName,403,fileName,(String)fileProperties.get("file-path"),"malwareDetected",deviceUUID,"ONEDRIVE",batchId);
                       	 return new UploadStatus(messageId, false, 409,0);
                		}
                	}
                	// Throttling or an expired token waits two minutes without retrying; the null
                	// stream then fails the copy and yields -1.
                	if(e.getResponseCode() == 429 ||e.getResponseCode() == 401) {
                		logger.debug(".... retry .. after 2 mins.. ");
                		try {
							Thread.sleep(120000);
						} catch (InterruptedException e1) {
							
						}
                	}
                	// Any other 403 blocks the user and returns 403.
                	if(e.getResponseCode() == 403) {
                		saveBlackListUser(cloud,userName);
                   	 return new UploadStatus(messageId, false, 403,0);
                	}
                	// A 404 gets one more content request, and a null result one more after that;
                	// a Graph error during these returns 555.
                	if(e.getResponseCode() == 404) {
                		 	try {
                		 		logger.debug(driveId+"...retry 404 driveid.."+messageId);
                		 		if("$$%^&malarefile.txt".equalsIgnoreCase(fileName)) {
                            		saveFailedFilesReason(cloud.getCloudId(), userName,403,fileName,(String)fileProperties.get("file-path"),"malwareDetected",deviceUUID,"ONEDRIVE",batchId);
                             	 return new UploadStatus(messageId, false, 409,0);
                            	}
                		 		logger.debug(driveId+"...onedrive backup file1 retry.."+messageId);
                        		content = graphClient.drives(driveId).items(messageId).content();
                         		inputStream = content.buildRequest().get();
                         		logger.debug(messageId+"...onedrive backup file2......."+inputStream);
                         		if(inputStream == null) {
                         			logger.debug("...retry one more time...."+messageId);
                         			content = graphClient.drives(driveId).items(messageId).content();
                         			inputStream = content.buildRequest().get();
                    		 		logger.debug(messageId+"...onedrive backup file2 after retry......."+inputStream);
                         		}
							} catch (GraphServiceException eee) {
								logger.debug(eee.getResponseCode()+"...unable to get file...."+messageId);
								return new UploadStatus(messageId, false, 555,0);
							}
                		}
                	
                }catch(ClientException ee) {
                	// Client-side failure: one retry with a fresh client after five seconds,
                	// uncaught if it fails again.
                	sleep5sec();
                	graphClient = getGraphClient();
                	logger.debug("...onedrive backup file1..");
            		content = graphClient.drives(driveId).items(messageId).content();
             		inputStream = content.buildRequest().get();
                    logger.debug("...onedrive backup file2..");
                } 
        		try {
                    tempFilePath =  createFileInBackupPath(parameters, cloudName, (String)fileProperties.get("file-name") +System.currentTimeMillis()+".tmp",isMail);
                    File temp = new File(tempFilePath.getAbsolutePath()); 
                    parameters.put("modified", String.valueOf(temp.lastModified()));
                  
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    return new UploadStatus(messageId, false, -1,0);
                }
                logger.debug(tempFilePath.getAbsolutePath()+"................."+inputStream);
                Path target = Paths.get(tempFilePath.getAbsolutePath());
                if(!Files.exists(target, LinkOption.NOFOLLOW_LINKS)){
                	logger.error("....unable to download file....");
                	return new UploadStatus(messageId, false, -1,0);
                }else {
                	try  {
                		Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                		inputStream.close();
                	}catch(Exception e) {
                        logger.error("....unable to download file....");
                        return new UploadStatus(messageId, false, -1,0);
                	}
                }
                	
                List<String> empty = new LinkedList<String>();
                try (FileInputStream is = new FileInputStream(tempFilePath)) {
                    try {
                        String md5 = MD5Generator.generateMD5OfFile(new File(tempFilePath.getAbsolutePath()));
                        logger.debug(tempFilePath.getAbsolutePath()+"...md5 value calculation after downloading..... "+md5);

                        parameters.put("fileMD5", md5);
                    }catch(Exception e) {
                        logger.error("MD5 computation failed", e);
                    }
                    fileSize = Files.size(tempFilePath.toPath());
                    parameters.put("file-size", String.valueOf(Files.size(tempFilePath.toPath())));
                    logger.debug("Going to launch read");
                      // false selects the OneDrive index entry and the policy chosen by device
                      // type inside upload.
                      int statusval = upload(parameters, is, 1, empty, cloud, false,user);

                      logger.debug("^^^^^^^^^^^^^^^^^^^^status for onedrive^^^^^^^^^^^^^^^^^^^^^"+statusval);
                      boolean isSuccess = false;
                      if(statusval == 200) {
                   	   isSuccess = true;
                      }
                      if(tempFilePath.exists()) {
                      	tempFilePath.delete();
                      }
                      inputStream.close();
                      content = null;
                      
                      UploadStatus uploadStatus = new UploadStatus(messageId, isSuccess, statusval,fileSize);
                      
                      return uploadStatus;

                    } catch (Exception e) {
                        logger.error("Failed to get the file in right path!", e);
                        return status;
                    }
        	}
        
            // Mail branch: reads the message with retries, translates its id to an EWS id,
            // collects sender and recipients, downloads permitted attachments, then stores the
            // message's raw content in a temp file and calls uploadMail.
            try {
                logger.debug(fileProperties.get("file-name")+"..... mail uppload...."+fileProperties.get("graphUserId"));
            	
           	 List<String> empty = new LinkedList<String>(); 
               GraphServiceClient<Request> graphClient = getGraphClient();
               String graphuserId = (String)fileProperties.get("graphUserId");
            
               Message message = null;
               // count tracks failed reads and maxTries bounds them.
               int count = 0;
               int maxTries = 5;
               
                   
                   // Loop trace: a success breaks out; a not-found error returns 555 at once; any
                   // other error sleeps three seconds, gets a fresh client and retries. After the
                   // fifth such failure count equals maxTries, the continue is skipped, message is
                   // still null and 234 is returned.
                   while(true) {
                       try {
                        logger.debug("...trying for time..."+count+"..."+maxTries);
                        message = graphClient.users(graphuserId).messages(messageId).buildRequest().get();
                        
                        break;
                       }catch(Exception ex) {
                    	   logger.error("...error...."+ex.getMessage());
                    	   // Not-found detection relies on the error code text inside the
                    	   // exception message.
                    	   if(ex != null && !StringUtils.isEmpty(ex.getMessage()) && (ex.getMessage().contains("Error code: ErrorItemNotFound") || ex.getMessage().contains("Error code: ResourceNotFound"))) {
                    			UploadStatus uploadStatus = new UploadStatus(messageId, false, 555,0);
                           	   return uploadStatus;
                    	   }
                          try {
                            Thread.sleep(3000);
                          }catch(InterruptedException e) {

                          }
                         
                          logger.error(graphuserId+"..slept for 3 secs ....unable to get mail general.... "+messageId);
                          graphClient = getGraphClient();
                         if(++count != maxTries) {
                           continue;
                         }
                       }
                      if(message== null) {
                    	  	int statusval = 234;
                    	  
                    	    UploadStatus uploadStatus = new UploadStatus((String) messageId, false, statusval,0);
                            return uploadStatus;
                      }
                   }
                  
               
                   try {
                    // Placeholder checksum; an attachment name and then the temp file hash replace
                    // it later.
                    String md5 = "mail";
                    parameters.put("fileMD5", md5);
                }catch(Exception e) {
                    logger.error("MD5 computation failed", e);
                }
                String subject  = message.subject;
                // An empty subject becomes (No subject), which also serves as the file name.
                if(StringUtils.isEmpty(subject)) {
                	subject = "(No subject)";
                }
                parameters.put("file-name", subject);
                // Translates the REST id into the EWS id format; with several results the last
                // wins, and none leaves an empty id, which insertEntryForBackupFromBK then does
                // not store.
                LinkedList<String> inputIdsList = new LinkedList<String>();
                ExchangeIdFormat sourceIdType = ExchangeIdFormat.REST_ID;
                ExchangeIdFormat targetIdType = ExchangeIdFormat.EWS_ID;
                inputIdsList.add(messageId);
                
                UserTranslateExchangeIdsParameterSet exchangeIdsParameterSet = new UserTranslateExchangeIdsParameterSet();
                exchangeIdsParameterSet.inputIds = inputIdsList;
                exchangeIdsParameterSet.targetIdType = targetIdType;
                exchangeIdsParameterSet.sourceIdType = sourceIdType;

                UserTranslateExchangeIdsCollectionPage post = graphClient.users(graphuserId).translateExchangeIds(exchangeIdsParameterSet)
                    .buildRequest()
                    .post();
    			List<ConvertIdResult> convertedIdPages = post.getCurrentPage();
    			String ewsId = "";
    			for (final ConvertIdResult convertIdResult : convertedIdPages) {
    			  logger.debug(inputIdsList.size() + "...converted ewsids ...." + convertIdResult.targetId);
    			  ewsId = convertIdResult.targetId;
    			}
    			parameters.put("ewsId", ewsId);
           	    parameters.put("subject", subject);
           	   // Sender fields are set only when the message has a sender.
           	   if(message.from != null) {
           	    parameters.put("from", message.from.emailAddress.name);
           	    parameters.put("fromAddr", message.from.emailAddress.address);
           	    OutlookEmailAddress senderEmail = new OutlookEmailAddress();
           	    senderEmail.setAddress(message.from.emailAddress.address);
           	    senderEmail.setName(message.from.emailAddress.name);
           	    parameters.put("fromEmailAddress", senderEmail);
           	   }
           	    // The body content goes into the record and, with search on, into the index entry.
           	    parameters.put("bodyContent", message.body.content);
           	    String cccRecipients = "";
           	String ccRecipientsAddr = "";
           	    List<OutlookEmailAddress> ccMails = new ArrayList<>();
           	    // Names and addresses are comma-joined; String.valueOf turns a missing name into
           	    // the text null, so names A and null give A,null. A failure inside a join is
           	    // swallowed and leaves an empty string.
           	    if(message.ccRecipients != null) {
           	    	try {
           	    	cccRecipients = message.ccRecipients.stream()
                            .map(a -> String.valueOf(a.emailAddress.name))
                            .collect(Collectors.joining(","));
           	    	}catch(Exception e) {}
           	    	try {
           	    	ccRecipientsAddr  = message.ccRecipients.stream()
                            .map(a -> String.valueOf(a.emailAddress.address))
                            .collect(Collectors.joining(","));
           	    	}catch(Exception e) {}
           	    	for(Recipient ccRec :  message.ccRecipients) {
           	    		OutlookEmailAddress ccEmail = new OutlookEmailAddress();
           	    		ccEmail.setAddress(ccRec.emailAddress.address);
           	    		ccEmail.setName(ccRec.emailAddress.name);
           	    		ccMails.add(ccEmail);
           	    	}
           	    }
           	    parameters.put("ccRecipients", cccRecipients);
           	    parameters.put("ccRecipientsAddr", ccRecipientsAddr);
           	    parameters.put("ccRecipientsAddress", ccMails);
           	    List<OutlookEmailAddress> bccMails = new ArrayList<>();
           	    // Bcc and To recipients follow the same pattern as Cc.
           	    List<Recipient> bccRecipientsCol = message.bccRecipients;
           	   String bccRecipients = "";
         	    String bccRecipientsAddr = "";
           	    if(bccRecipientsCol != null) {
           	    	try {
           	    	bccRecipients = bccRecipientsCol.stream()
                            .map(a -> String.valueOf(a.emailAddress.name))
                            .collect(Collectors.joining(","));
           	    	}catch(Exception e) {}
           	    	try {
           	    	bccRecipientsAddr = bccRecipientsCol.stream()
                            .map(a -> String.valueOf(a.emailAddress.address))
                            .collect(Collectors.joining(","));
           	    	}catch(Exception e) {}
           	    	
           	    	for(Recipient bccRec :  bccRecipientsCol) {
           	    		OutlookEmailAddress bccEmail = new OutlookEmailAddress();
           	    		bccEmail.setAddress(bccRec.emailAddress.address);
           	    		bccEmail.setName(bccRec.emailAddress.name);
           	    		bccMails.add(bccEmail);
           	    	}
           	    }
           	    parameters.put("bccRecipients", bccRecipients);
           	    parameters.put("bccRecipientsAddr", bccRecipientsAddr);
           	    parameters.put("bccRecipientsAddress", bccMails);
           	    List<OutlookEmailAddress> toMails = new ArrayList<>();
           	    List<Recipient> toRecipientsCol = message.toRecipients;
           	    String toRecipients = "";
           	    String toRecipientsAddr = "";
           	    if(toRecipientsCol != null) {
           	    	try {
           	    	toRecipients = toRecipientsCol.stream()
                            .map(a -> String.valueOf(a.emailAddress.name))
                            .collect(Collectors.joining(","));
           	    	}catch(Exception e) {}
           	    	try {
           	    	toRecipientsAddr = toRecipientsCol.stream()
                            .map(a -> String.valueOf(a.emailAddress.address))
                            .collect(Collectors.joining(","));
           	    	}catch(Exception e) {}
           	    	
           	    	for(Recipient toRec :  toRecipientsCol) {
           	    		OutlookEmailAddress toEmail = new OutlookEmailAddress();
           	    		toEmail.setAddress(toRec.emailAddress.address);
           	    		toEmail.setName(toRec.emailAddress.name);
           	    		toMails.add(toEmail);
           	    	}
           	    	
           	    }
           	    parameters.put("toRecipients", toRecipients);
           	    parameters.put("toRecipientsAddr", toRecipientsAddr);
           	    parameters.put("toRecipientsAddress", toMails);
                // Unboxed here, so the message must report hasAttachments.
                parameters.put("hasAttachments", message.hasAttachments.booleanValue());
                
                String policyType = OfficeBackupPolicy.TYPE.EXCHANGE.toString();
            	
                // The Exchange policy for this user supplies the attachment size limit, the
                // extension filters and the indexing flag.
                OfficeBackupPolicy officeBackupPolicy = utilService.getO365BackupPolicy(cloud.getCloudId(), (String)fileProperties.get("userName"), policyType);
               
                parameters.put("graphUserId",graphuserId);
               
              
                // Formatted as dd-MMM-yyyy HH:mm:ss in the JVM default time zone.
                if(message.sentDateTime != null && message.sentDateTime.toInstant() != null) {
               	 SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
                    String date = df2.format(message.sentDateTime.toInstant().toEpochMilli());
                    parameters.put("sentDate", date);
                }
           	 
                 logger.debug("..attachaaa latest.."+message.hasAttachments);
                 // Attachments download straight into the batch upload folder, named by content
                 // hash.
                 String chunkPath = getUploadFilePath(deviceUUID, cloudName, batchId);
                 // Turns false as soon as one attachment fails the extension filter; later
                 // attachments are then skipped and the mail is excluded.
                 boolean fileAllowed = true;
                 List<MailAttachment> updatedAttachments = new ArrayList<>();
                 // Both a missing and a false flag skip the attachment work.
                 if(message.hasAttachments != null && message.hasAttachments) {
                	 AttachmentCollectionPage AttachmentCollectionPage1 = graphClient.users(graphuserId).messages(messageId).attachments().buildRequest().get();
	                 if(AttachmentCollectionPage1 != null) {
	                  // Only the first page of attachments is processed.
	                  List<Attachment> listAttachments = AttachmentCollectionPage1.getCurrentPage();
	                  if(!CollectionUtils.isEmpty(listAttachments)) {
	                  for(Attachment attachment : listAttachments) {
	                	  try {
	                 	 Attachment attachmentObj = null;
	                 	 // Retries every five seconds while ClientException is thrown; other
	                 	 // exceptions go to the per-attachment catch and skip that attachment.
	                 	 do {
	                 		 try {
	                 	 		attachmentObj = graphClient.users(graphuserId).messages(messageId).attachments(attachment.id).buildRequest().get();
	                 		 }catch(ClientException ee) {
	                 			 logger.error("..error trying to  get attachment obj wait for 5 secs....");
	                 			Thread.sleep(5000);
	                 			attachmentObj = null;
	                 	 	}
	                 	 } while (attachmentObj == null);
	                            logger.debug("... attachments available... "+attachmentObj.id);
	                            String attachId = attachmentObj.id;
	                            String attachname =  attachmentObj.name ;
	                            // Size is compared with the policy's maximum in megabytes;
	                            // checkFileSize handles the 0 and -1 cases.
	                            boolean skipFileBasedonSize=checkFileSize((long)attachment.size.intValue(),Long.parseLong(officeBackupPolicy.getMaxFileSize()));
	                            logger.debug("...check skip attachments because of size ..."+skipFileBasedonSize);
	                            
	                            if(skipFileBasedonSize || !fileAllowed) {
	                                continue;
	                            }
	                            // The extension check runs on the raw name, before trimming.
	                            boolean extcheck = checkForExtensions(attachname, officeBackupPolicy.getInclusionFilter(),
	                                    officeBackupPolicy.getFilterType());
	                            
	                            // Trims the name and turns slashes into hyphens; a name left empty
	                            // is skipped.
	                            if(!StringUtils.isEmpty(attachname)) {
	                            	attachname = attachname.trim();
	                            	if(attachname.contains("/")) {
	                            		attachname = attachname.replaceAll("/", "-");
	                            	}
	                            }
	                            if(StringUtils.isEmpty(attachname)) {
	                            	continue;
	                            }
	                            logger.debug(extcheck+"...EXTCHECK...."+attachname);
	                            // A disallowed extension stops attachment processing for this
	                            // message and, after the loop, excludes the mail with 234.
	                            fileAllowed = extcheck;
	                            if(!extcheck) {
	                                continue;
	                            }
	                         String downloadedNameobj = null;
	                         // Retries every five seconds while ClientException is thrown, as for
	                         // the attachment fetch above.
	                         do {
	                        	 try {
	 	                        	 downloadedNameobj = downloadAttachment(accessToken, attachId, attachname, graphuserId, messageId,chunkPath,cloudName);
	                        	 }catch(ClientException ee) {
	                     			 logger.error("..error trying to  get downloadedNameobj obj wait for 5 secs....");
	                     			Thread.sleep(5000);
	                     			downloadedNameobj = null;
	                     	 	}
	                         } while (downloadedNameobj == null);
	                         
	                         logger.debug(downloadedNameobj+"........attachu1.........");
	                         // downloadAttachment returns md5~~fsPath, or an empty string after an
	                         // I/O failure, in which case [1] throws and the catch skips the
	                         // attachment.
	                         String[] arrObj = downloadedNameobj.split("~~");
	
	                         String downloadedName = arrObj[0];
	                         String fsPath = arrObj[1];
	                         logger.debug(downloadedNameobj+"........attachu........."+downloadedName);
	                         MailAttachment updatedAttachmentFile = new MailAttachment();
	                         // Copies matching properties, then sets id, name, size and content
	                         // type explicitly.
	                         BeanUtils.copyProperties(attachment, updatedAttachmentFile);
	                         updatedAttachmentFile.setId(attachment.id);
	                         updatedAttachmentFile.setName(attachment.name);
	                         updatedAttachmentFile.setSize(attachment.size);
	                         updatedAttachmentFile.setContentType(attachment.contentType);
	                         List<String> chunkFiles = new ArrayList<String>();
	                         updatedAttachmentFile.setChunkFiles(chunkFiles);
	                         chunkFiles.add(downloadedName);
	                         updatedAttachmentFile.setChunkFiles(chunkFiles);
	                         updatedAttachments.add(updatedAttachmentFile);
	                         // Each attachment overwrites these: fileMD5 is replaced again by the
	                         // mail's temp file hash, while fsMailPath keeps the last attachment's
	                         // index path for uploadMail.
	                         parameters.put("fileMD5", downloadedName);
	                         parameters.put("fsMailPath", fsPath);
	                	  }catch(Exception e) {
	                		  logger.error("..error trying to get attach..... "+e.getMessage());
	                	  }
	                  }
	                  parameters.put("attachments",updatedAttachments);
	                  }
	                 }
                 }
                 // 234 marks the mail as excluded; nothing is written.
                 if(!fileAllowed) {
                     logger.debug("...ext not allowed so exclude...");
             	    	int statusval = 234;
                	   UploadStatus uploadStatus = new UploadStatus(messageId, false, statusval,0);
           		       return uploadStatus;
                 }
               
                 // If no attachment survived the filters, the mail is stored as having none.
                 if(CollectionUtils.isEmpty(updatedAttachments)) {
                	 parameters.put("hasAttachments", false);
                 }
                try {
                    // Mail mode names the temp file after the odItemId hash.
                    tempFilePath =  createFileInBackupPath(parameters, cloudName, (String)fileProperties.get("file-name") +".tmp",isMail);
                    File temp = new File(tempFilePath.getAbsolutePath()); 
                    parameters.put("modified", String.valueOf(temp.lastModified()));
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    return new UploadStatus(messageId, false, -1,0); 
                }
                 
                // Downloads the message's raw content; null means the download failed, so the
                // empty temp file is deleted and -1 returned.
                InputStream inputStream = downloadMail(graphuserId, messageId);
                if (inputStream == null) {
                    tempFilePath.delete();
                    return new UploadStatus(messageId, false, -1,0);
                }
                logger.debug(tempFilePath.getAbsolutePath()+"................."+inputStream);
                Path target = Paths.get(tempFilePath.getAbsolutePath());
                try {
                    Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    logger.error("....unable to download mail....", e);
                    IOUtils.closeQuietly(inputStream);
                    tempFilePath.delete();
                    return new UploadStatus(messageId, false, -1,0);
                }
                // Same hash, size and status steps as the other branches, then the temp file is
                // deleted here.
                try (FileInputStream is = new FileInputStream(tempFilePath)) {
                    try {
                        String md5 = MD5Generator.generateMD5OfFile(new File(tempFilePath.getAbsolutePath()));
                        logger.debug(tempFilePath.getAbsolutePath()+"...md5 value calculation after downloadingmai..... "+md5);

                        parameters.put("fileMD5", md5);
                    }catch(Exception e) {
                        logger.error("MD5 computation failed", e);
                    }
                    fileSize = Files.size(tempFilePath.toPath());
                    parameters.put("file-size", String.valueOf(fileSize));
                    logger.debug("Going to launch read"+parameters.get("ewsId"));
                      int statusval = uploadMail(parameters, is, 1, empty, cloud, officeBackupPolicy);

                      logger.debug("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
                      logger.debug(".....MAILSIZEEE............"+parameters.get("file-size"));
                      // Copies the computed size back into the caller's map.
                      fileProperties.put("file-size", parameters.get("file-size"));
                      boolean isSuccess = false;
                      if(statusval == 200) {
                   	   isSuccess = true;
                      }
                      if(tempFilePath.exists()) {
                      	tempFilePath.delete();
                      }
                      
                      if(inputStream != null) {
                    	  inputStream.close();
                      }
                      UploadStatus uploadStatus = new UploadStatus(messageId, isSuccess, statusval,fileSize);
                      return uploadStatus;

                    } catch (Exception e) {
                        // A failure here falls through to the final return of the incoming status.
                        logger.error("Failed to get the file in right path!", e);
                    }
                
           } catch (ClientException e) {
               // A Graph client failure in the mail branch not caught earlier answers 409.
               logger.error(e.getMessage()+"... mail not found1........."+fileProperties.get("file-name"));
               return new UploadStatus(messageId, false, 409,0);
           } 
           
        }
        // Reached for in-place archive items and for local failures in the contact, task and mail
        // branches.
        return status;
    }
	
/**
 * Records the user in the blocked-user list with the fixed response code string 404 and this
 * component's name; the OneDrive and SharePoint branches call it on 403.
 */
private void saveBlackListUser(Cloud cloud, String userName) {
	O365BlackListUser o365BlackListUser = new O365BlackListUser();
	o365BlackListUser.setUserName(userName);
	o365BlackListUser.setResponseCode("404");
	o365BlackListUser.setLocalHost(PCHelperConstant.getComponentName());
	utilService.saveO365BlackListUser(cloud.getCloudId(),o365BlackListUser);
	
}

/**
 * Stores one failure reason for a file under the given cloud; the OneDrive branch uses it with 403
 * and malwareDetected.
 */
private void saveFailedFilesReason(int cloudId, String userName, int responseCode, String fileName,
		String filePath, String reason,String deviceUUID,String osType,String batchId) {
	FailedFileReason failedFileReason = new FailedFileReason();
	failedFileReason.setUserName(userName);
	failedFileReason.setResponseCode(responseCode);
	failedFileReason.setFileName(fileName);
	failedFileReason.setFilePath(filePath);
	failedFileReason.setOsType(osType);
	failedFileReason.setDeviceUUID(deviceUUID);
	failedFileReason.setReason(reason);
	failedFileReason.setBatchId(batchId);
	utilService.saveFailedFilesReason(cloudId,failedFileReason);
	
}

/**
 * Five-second pause before retrying a Graph call after a client-side failure; an interrupt is only
 * printed.
 */
private void sleep5sec() {
	try {
		Thread.sleep(5000);
	}catch(InterruptedException e) {
		e.printStackTrace();
	}
	
}

/**
 * Finds the Graph user whose mail equals emailId, taking the first match, and returns that user's
 * drive id. A 401 waits 90 seconds and calls this method again; other Graph errors and any other
 * exception return null.
 */
private String getDriveIdForUser(Cloud cloud, String emailId) {
	    Drive drive = null;
	    try {
		GraphServiceClient<Request> graphClient = getGraphClient();
		List<Option> requestOptions = new ArrayList<>();
        // Single quotes are doubled so the email stays a valid OData string literal: a'b becomes
        // a''b.
        requestOptions.add(new QueryOption("$filter", "mail eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
		UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
		String userId = "";
		for(com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
			logger.debug(userObj.userPrincipalName+"... vals..."+userObj.givenName);
			userId = userObj.id;
		}
		logger.debug(userId+".. get drive1 for user given name.... "+emailId);
				
		int retryDrive = 0;
		do {
			drive = getDrive(graphClient, userId);
            retryDrive++;
            
            logger.debug(retryDrive+"....drive for user...."+drive);
			
			Thread.sleep(10000);
		}while(retryDrive < 5 && drive == null ||drive == null);
			    	 
			    
		if(drive != null) {
			logger.debug(emailId+"....drive id for user ... "+drive.id);
			return drive.id;
		}
		return null;
		
	    }catch(GraphServiceException e) {
	    	logger.error(" ... error trying to get token ..."+e.getResponseCode());
	    	if(e.getResponseCode() == 401) {
	    		logger.debug("..sleep for 90 sec...");
	    		try {
					Thread.sleep(90000);
					return getDriveIdForUser(cloud,emailId);
				} catch (InterruptedException e1) {
					return null;
				}
	    	}else if(e.getResponseCode() == 404) {
	    		logger.error("... not able to access resource check right user token is mapped .... "+emailId);
	    	}
    		return null;
    	}catch(Exception ee) {
    		logger.error(".... exception......"+ee.getMessage());
    		return null;
    	}
}
	
/**
 * Fetches the user's default drive; Graph errors propagate to the caller's catch.
 */
private static Drive getDrive(GraphServiceClient<Request> graphClient, String userId) {
	Drive drive = graphClient.users(userId).drive().buildRequest().get();
	return drive;
}

/**
 * Decides whether a file name passes the policy's extension filters; an empty filter list allows
 * everything. Extensions are split on commas and lower-cased, without trimming, into the exclusion
 * set when filterType is exclusion and the inclusion set otherwise. all in the inclusion set
 * allows everything; otherwise a non-empty exclusion set allows names whose extension it lacks,
 * and failing that the inclusion set must contain it. Example: exclusion exe,bat allows Report.PDF
 * but rejects setup.EXE. Extensions are compared without the dot.
 */
private boolean checkForExtensions(String fileName, List<InclusionFilter> inclusionFilterList,String filterType) {
    boolean allow = false;
    if (CollectionUtils.isEmpty(inclusionFilterList)) {
        return true;
    }
    HashSet<String> inclusionFilterExtensions = new HashSet<>();
    HashSet<String> exclusionFilterExtensions = new HashSet<>();
    boolean allowAllextensions = false;
    for (InclusionFilter inclusionFilter : inclusionFilterList) {
        // Null filters are skipped.
        if (inclusionFilter == null) {
            continue;
        }
        String[] extensions = inclusionFilter.getExtensionName().split(",");
        if(!StringUtils.isEmpty(filterType) && filterType.equalsIgnoreCase("exclusion")) {
            for (String ext : extensions) {
                ext = ext.toLowerCase();
                exclusionFilterExtensions.add(ext);
            }
        }else {
            for (String ext : extensions) {
                ext = ext.toLowerCase();
                inclusionFilterExtensions.add(ext);
            }
        }
        if (!allowAllextensions) {
            allowAllextensions = inclusionFilterExtensions.contains("all");
        }
    }
    logger.debug(inclusionFilterExtensions.size()+"....filterlist... "+ exclusionFilterExtensions.size());
    for (String ext : inclusionFilterExtensions) {
        logger.debug(".....inclusion list val..."+ext);
    }
    for (String ext : exclusionFilterExtensions) {
        logger.debug(".....exclusion list val..."+ext);
    }
    if (!allowAllextensions) {
        if(exclusionFilterExtensions.size() >0 && !exclusionFilterExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
            allow = true;
        }else {
        if (inclusionFilterExtensions.size() >0 && inclusionFilterExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase())))
            allow = true;
    }
    } else
        allow = true;
    return allow;
}

/**
 * Parses a dateTimeTimeZone JSON string and reads dateTime with pattern yyyy-MM-dd'T'HH:mm:ss.SSS
 * in the JVM default zone, ignoring the timeZone field. An empty or malformed input makes the JSON
 * parse throw, and any failure returns null.
 */
private Date getDateVal(String dateValue) {
	Date date = null;
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	try {
	JSONObject dateObj = new JSONObject(dateValue);
	date = simpleDateFormat.parse(dateObj.getString("dateTime").toString());
	}catch(Exception e) {}
	return date;
}


/**
 * Returns true when the item should be skipped. allowedSize is in megabytes: 0 skips everything,
 * -1 skips nothing, any other value skips larger files. Example: 3,145,728 bytes is 3.0 MB, kept
 * with a limit of 3 and skipped with a limit of 2.
 */
private static boolean checkFileSize(Long fileSize,long allowedSize) {
	boolean isFileTobeSkipped = true;
	if(allowedSize != 0 && allowedSize != -1 ){
		
	    long fileSizeinBytes = fileSize;
	    float fileSizeinMb = fileSizeinBytes / (1024f * 1024f);
	    if(fileSizeinMb <= allowedSize)
	        isFileTobeSkipped =false;
	}else if(allowedSize == -1) {
		isFileTobeSkipped = false;
	}
	return isFileTobeSkipped;
}

	/**
	 * Downloads an attachment's raw bytes through the shared OkHttp client into filePath, renames
	 * the file to the MD5 of its content and returns md5~~fsPath, or an empty string on an I/O
	 * failure. The body is read whatever the HTTP status, so an error body is stored the same way.
	 * Naming by content puts identical attachments at one path.
	 */
	private static String downloadAttachment(String accessToken,String attachId,String attachname,String userId,String msgId,String filePath,String cloudName)  {
		String downloadurl = "https://graph.microsoft.com/v1.0/users/"+userId+"/messages/"+msgId+"/attachments/"+attachId+"/$value";
		String downloadedName = "";
		try {
			logger.debug("...start download attachment .....");
	        OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
	        HttpUrl.Builder httpBuilder  = HttpUrl.parse(downloadurl).newBuilder();
			Request request = new Request.Builder()
					  .url(httpBuilder.build())
					  .build();
			
			Response response = okHttpClient.newCall(request).execute();
			InputStream inputStream = response.body().byteStream();

			int responseCode =response.code();
			logger.debug("...attachment download responsecode...."+responseCode);
			
		    // The temporary file is named after the hash of the attachment name; if creating it
		    // fails, a name from the current millis is used.
		    attachname = MD5Generator.generateMD5OfString(attachname );

		    	String fullpath = filePath+"/" + attachname ;
			              
			logger.debug("... file PAth...."+fullpath);
			                 
		    
		    File parent = new File(filePath);
		    if(!parent.exists()) {
		    	parent.mkdirs();
		    }
		    File file = null;
		    try {
		    	file = new File(fullpath);
		    	 if(file.exists()) {
		    		 file.delete();
		    	 }
		    	    file.createNewFile();
		    }catch(Exception e) {
		    	fullpath = filePath+"/" +System.currentTimeMillis();
		    	file = new File(fullpath);
		    	 if(file.exists()) {
		    		 file.delete();
		    	 }
		    	 file.createNewFile();
		    }
	            
			       
			                 int buff = -1;
			               
			                 byte[] b = new byte[1024 * 4];
			                 
			                 MessageDigest md = null;
			                 try {
			                     md = MessageDigest.getInstance("MD5");
			                 } catch (NoSuchAlgorithmException e1) {}
			                 try (FileOutputStream outstream = new FileOutputStream(file)) {
			                     // Copies in 4 KB blocks while feeding the same bytes into an MD5
			                     // digest.
			                     while ((buff = inputStream.read(b)) != -1) {
			                         outstream.write(b, 0, buff);
			                         md.update(b, 0, buff);
			                     }
			                     logger.error(file.getAbsolutePath()+"  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ "+getSizeinMb(file.length()));
			                     
			                 } catch (FileNotFoundException e) {
			                     logger.error("Exception",e);
			                 } catch (IOException e) {
			                     logger.error("Exception",e);
			                 } catch (Exception e) {
			                     logger.trace("" + e);
			                     logger.error("Exception While Transfering File From Stream :" + e.getMessage());
			                 }finally
			                 {
			                 	IOUtils.closeQuietly(inputStream);
			                 }
			                 try {
			                	 response.close();
			                 }catch(Exception e1) {
			                	 logger.error("..unable to close....");
			                 }
			                 // The file is hashed again from disk and renamed to that hash in the
			                 // same folder.
			                 String uploadedFileMd5Checksum = MD5Generator.generateMD5OfFile(file);
			                 
			                 File chunkFile =  new File(filePath+"/"+uploadedFileMd5Checksum);
			                 
			                 logger.debug(attachname+"....renamechunk...."+uploadedFileMd5Checksum);
			                
			                 file.renameTo(chunkFile);
			            

			    downloadedName = uploadedFileMd5Checksum;
			                 
			                 String fsPath = getFsPath(downloadedName);
			           
			             	try {
			                 	if(file.exists()) {
			                 		file.delete();
			                 	}
			                 	
			                 	// The search path for this content is appended after ~~ for the
			                 	// caller to split.
			                 	downloadedName+="~~"+fsPath;
			                 	
			                 	logger.debug(" end of move file to search path"+downloadedName);
			                 } catch (Exception e) {
			                    	logger.trace(""+e);
			                    	logger.error(" Error trying to create index file ....... "+e.getMessage());
			                    }
			        		
		    }catch(ClientProtocolException e) {
				logger.error("Exception",e);
			} catch (IOException e) {
				e.printStackTrace();
				logger.error("Exception",e);
			}
		return downloadedName;
		
		
	}
		

		/**
		 * Photo counterpart of downloadAttachment: writes the contact photo under the name photo,
		 * renames it to its content MD5, copies it under the cloud's index folder at fsPath and
		 * returns md5~~fsPath. If the index copy fails only the MD5 comes back, which makes the
		 * contact branch skip the photo.
		 */
		private static String downloadPhoto(String accessToken,String attachId,String attachname,String userId,String msgId,String filePath,String cloudName)  {
			String downloadurl = "https://graph.microsoft.com/v1.0/users/"+userId+"/contacts/"+msgId+"/photo/$value";
			String downloadedName = "";
			try {
		        OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
		        HttpUrl.Builder httpBuilder  = HttpUrl.parse(downloadurl).newBuilder();
				Request request = new Request.Builder()
						  .url(httpBuilder.build())
						  .build();
				
				Response response = okHttpClient.newCall(request).execute();
				InputStream inputStream = response.body().byteStream();

				int responseCode =response.code();

			    	String fullpath = filePath+"/" + attachname;
				              
				logger.debug("... file PAth...."+fullpath);
				                 
			    
			    File parent = new File(filePath);
			    if(!parent.exists()) {
			    	parent.mkdirs();
			    }
			    File file = new File(fullpath);
			    // No delete first, unlike downloadAttachment: createNewFile returns false when the
			    // file already exists, and the stream below then overwrites it.
			    file.createNewFile();
		            
				       
				                 int buff = -1;
				               
				                 byte[] b = new byte[1024 * 4];
				                 
				                 MessageDigest md = null;
				                 try {
				                     md = MessageDigest.getInstance("MD5");
				                 } catch (NoSuchAlgorithmException e1) {}
				                 try (FileOutputStream outstream = new FileOutputStream(file)) {
				                     while ((buff = inputStream.read(b)) != -1) {
				                         outstream.write(b, 0, buff);
				                         md.update(b, 0, buff);
				                     }
				                     logger.error(file.getAbsolutePath()+"  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ "+getSizeinMb(file.length()));
				                     
				                 } catch (FileNotFoundException e) {
				                     logger.error("Exception",e);
				                     file.delete();
				                 } catch (IOException e) {
				                     logger.error("Exception",e);
				                     file.delete();
				                 } catch (Exception e) {
				                     logger.trace("" + e);
				                     logger.error("Exception While Transfering File From Stream :" + e.getMessage());
				                 }finally
				                 {
				                 	IOUtils.closeQuietly(inputStream);
				                 }
				                 try {
									response.close();
				                 }catch(Exception e1) {
				                	 logger.error("..unable to close....");
				                 }
				                 String uploadedFileMd5Checksum = MD5Generator.generateMD5OfFile(file);
				                 
				                 File chunkFile =  new File(filePath+"/"+uploadedFileMd5Checksum);
				                 
				                 logger.debug(attachname+"....renamechunk...."+uploadedFileMd5Checksum);
				                
				                 file.renameTo(chunkFile);
				            

				    downloadedName = uploadedFileMd5Checksum;
				                 
				                 String fsPath = getFsPath(downloadedName);
				                 String indexPath = getPropertyFileValueZallaviaFolderBasePath(cloudName)+"Northvale"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
				                 logger.debug("...indexpat..."+indexPath);
				                 
				                     try {
				                    	 File parent1 = new File(indexPath);
				                    	 File f = parent1.getParentFile();
				                    	 if(!f.exists()) {
				                    		 f.mkdirs();
				                    	 }
				                    	logger.debug(" move file to search path"+indexPath);
				                    	
					                 	// The index copy must succeed before ~~fsPath is appended.
					                 	FileUtils.copyFile(chunkFile, parent1);
				                 	
					                 	downloadedName+="~~"+fsPath;
					                 	
					                 	logger.debug(" end of move file to search path"+downloadedName);
				                     } catch (Exception e) {
				                    	logger.trace(""+e);
				                    	logger.error(" Error trying to create index file ....... "+e.getMessage());
				                    }
				        		
			    }catch(ClientProtocolException e) {
					logger.error("Exception",e);
				} catch (IOException e) {
					logger.error("Exception",e);
				}
			return downloadedName;
			
			
	}
	
	/**
	 * Returns the message's content stream from Graph, or null after logging any failure; the mail
	 * branch deletes its temp file on null.
	 */
	private InputStream downloadMail(String userId,String msgId)  {
		GraphServiceClient<Request> graphClient = getGraphClient();
		InputStream inputStream = null;
		try {
			inputStream = graphClient.users(userId).messages(msgId).content().buildRequest().get();
		}catch(Exception e) {
			e.printStackTrace();
			logger.error(".....exception trying to download email...."+e.getMessage());
		}
		return inputStream;
		
	}
	
	/**
	 * Fetches a contact's raw value over HTTP through the shared OkHttp client and returns the
	 * body stream, or null after an exception.
	 */
	private static InputStream downloadContact(String accessToken,String userId,String contactId)  {
		String downloadurl = "https://graph.microsoft.com/v1.0/users/"+userId+"/contacts/"+contactId+"/$value";
		InputStream inputStream = null;
		try {
	        OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
	        HttpUrl.Builder httpBuilder  = HttpUrl.parse(downloadurl).newBuilder();
			Request request = new Request.Builder()
					  .url(httpBuilder.build())
					  .build();
			
			Response response = okHttpClient.newCall(request).execute();
			inputStream = response.body().byteStream();

			int responseCode =response.code();
			logger.debug(" Response status code: " + responseCode);
			
			try {
				response.close();
			}catch(Exception e1) {
				logger.error("..unable to close....");
			}
		}catch (Exception e) {
			logger.error("Exception", e);
		}
		return inputStream;
	}

	/**
	 * Bridge entry point for each item: runs uploadAsync on the calling thread and returns an
	 * already completed future. The starting status, success with code 0 keyed by messageID, is
	 * what comes back when uploadAsync takes no branch or fails locally.
	 */
	@Override
    public CompletableFuture<UploadStatus> notifyService(Map<String, ? super Object> fileProperties, InputStream buffer, User user) {
        UploadStatus status = new UploadStatus(((String)fileProperties.get("messageID")), true, 0,0);
    	CompletableFuture<UploadStatus> statusWhenDone = new CompletableFuture<>();
        UploadStatus newStatus = uploadAsync(status, (Map<String, Object>)fileProperties, user);
        statusWhenDone.complete(newStatus);
        return statusWhenDone;
    }

	/**
	 * Bridge queries for the storage and restore services; each forwards to UtilService or
	 * UploadService and adds no logic of its own.
	 */
	@Override
	public List<DriveFileInfo> getDriveFileInfoList(int cloudId) {
		return utilService.getDriveFileInfoList();
	}
	
	/**
	 * Asks the Graph singleton for its client on each call; failure paths call this again rather
	 * than keeping a client.
	 */
	private GraphServiceClient<Request> getGraphClient() {
	    Graph graph = Graph.getInstance();
        final GraphServiceClient<Request> graphClient = graph.getGraphClient();
		return graphClient;
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId id, String policyName) {
		utilService.deleteBatchFromOdServer(id,policyName);
		
	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(int cloudId, String policyName) {
		return utilService.getODBBatchList(policyName);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(int cloudId,
			String batchId) {
		return utilService.getDriveFileInfoFromListForBatchId(batchId);
	}

	@Override
	public List<MailBackupBatch> getMailBatchList(int cloudId,
			String policyName) {
		return utilService.getMailBatchList(cloudId,policyName);
	}

	@Override
	public List<RestoreEvents> getRestoreEventsList(int cloudId,
			String policyName) {
		return utilService.getRestoreEventsList(cloudId,policyName);
	}

	@Override
	public long getTotalFilesCountByBatchId(int cloudId, String batchNo) {
		return utilService.getTotalFilesCountByBatchId(batchNo);
	}

	@Override
	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(
			int cloudId, String batchNo) {
		return utilService.getOneDriveFileInfoFromListForBatchId(cloudId,batchNo);
	}
	/**
	 * Obtains an app-only token for the Exchange resource from the tenant's client id and secret,
	 * waiting at most 30 seconds. Any failure, including a timeout or an error raised through the
	 * callback, is logged and yields an empty string. Each call creates its own two-thread pool
	 * for the authentication context, and the static synchronized modifier makes token requests
	 * run one at a time.
	 */
	public static synchronized  String getEWSAccesToken(EWSAppSetting ewsAppSetting) {
		String accessToken = "";
		try {
			long time = System.currentTimeMillis();
			ExecutorService es = Executors.newFixedThreadPool(2);
		AuthenticationContext context =
                new AuthenticationContext(AUTHORITY+ewsAppSetting.getTenantId(), false, es);
		 AuthenticationCallback<AuthenticationResult> callback = new AuthenticationCallback<AuthenticationResult>() {
             @Override
             public void onSuccess(AuthenticationResult o) {
                 logger.debug("received token");
             }
             @Override
             public void onFailure(Throwable throwable) {
                 throw new RuntimeException(throwable);
             }
         };
         logger.debug("requesting token");
         Future<AuthenticationResult> future = context.acquireToken(RESOURCE, new ClientCredential(ewsAppSetting.getClientId(),ewsAppSetting.getClientSecretKey()), callback);
         AuthenticationResult result = future.get(30, TimeUnit.SECONDS);
          accessToken = result.getAccessToken();
		}catch(Exception e) {
			logger.error("Exception",e);
		}
		return accessToken;
	}
	/**
	 * Configures an EWS client that sends the bearer token, anchors on senderAddr and impersonates
	 * it by principal name. On an exception the partly configured service, or null if construction
	 * failed, is returned.
	 */
	public static ExchangeService getAuthenticatedService(String token,String senderAddr) {
		ExchangeService service = null;
		try {
		  service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);

		  service.getHttpHeaders().put("Authorization", "Bearer " + token);
		  service.getHttpHeaders().put("X-AnchorMailbox", senderAddr);

		  service.setUrl(new URI(EWS_URL));
		  service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, senderAddr));
		}catch(Exception e) {
			logger.error("Exception",e);
		}
		return service;
	}
	
	/**
	 * Records a file that failed under the given policy.
	 */
	@Override
	public void addFailedFiles(DriveFileInfo item,String policyName) {
		uploadService.addFailedFiles(item,policyName);
		
	}

	@Override
	public List<DriveFileInfo> getFailedFiles(String deviceUUID) {
		return uploadService.getFailedFiles(deviceUUID);
	}

	@Override
	public List<ODBBackupBatch> getODBBatchList(int cloudId, String policyName,
			int limit) {
		return utilService.getODBBatchList(policyName,limit);
	}

	/**
	 * Drive resolver for the OneDrive branch: finds the first user whose mail equals emailId and
	 * requests that user's drive up to five times, waiting ten seconds after each null result.
	 * Example: null twice then a drive means three calls and two waits. Five nulls return null; a
	 * 401 waits 90 seconds and calls this method again; other errors return null.
	 */
	private String getDriveIdForUserMailId(String emailId) {
	    Drive drive = null;
	    try {
		GraphServiceClient<Request> graphClient = getGraphClient();
		List<Option> requestOptions = new ArrayList<>();
        // Quotes are doubled to keep the OData literal valid: a'b becomes a''b.
        requestOptions.add(new QueryOption("$filter", "mail eq '" + String.valueOf(emailId).replace("'", "''") + "'"));
		UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
		String userId = "";
		for(com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
			logger.debug(userObj.userPrincipalName+"... vals..."+userObj.givenName);
			userId = userObj.id;
		}
		logger.debug(userId+".. get drive1 for user given name.... "+emailId);
				
		int retryDrive = 0;
		do {
			drive = getDrive(graphClient, userId);
            retryDrive++;
            
            logger.debug(retryDrive+"....drive for user...."+drive);
			
			if (drive == null) {
				Thread.sleep(10000);
			}
		}while(retryDrive < 5 && drive == null);
			    	 
			    
		if(drive != null) {
			logger.debug(emailId+"....drive id for user ... "+drive.id);
			return drive.id;
		}
		return null;
		
	    }catch(GraphServiceException e) {
	    	logger.error(" ... error trying to get token ..."+e.getResponseCode());
	    	if(e.getResponseCode() == 401) {
	    		logger.debug("..sleep for 90 sec...");
	    		try {
					Thread.sleep(90000);
					return getDriveIdForUserMailId(emailId);
				} catch (InterruptedException e1) {
					return null;
				}
	    	}else if(e.getResponseCode() == 404) {
	    		logger.error("... not able to access resource check right user token is mapped .... "+emailId);
	    	}
    		return null;
    	}catch(Exception ee) {
    		logger.error(".... exception......"+ee.getMessage());
    		return null;
    	}
}


}
