/*
 * Fetches one stored chunk of a backed-up file from a OneDrive or SharePoint document library and
 * returns its body as a BufferedInputStream, or null when no copy answers.
 * downloadFileFromOneDrive decides whether the first URL includes the per-device folder. It then
 * hands off to downloadFileFromOneDriveWithPriority1, which repeats each request under a Failsafe
 * retry policy and, on 404, walks the user's other devices and then a fixed series of
 * numbered-folder variants. downloadFileFromOneDriveWithPriority,
 * downloadFileFromOneDriveWithFailedCase and retryDownloadFileFromOneDrive form a second chain
 * built on recursion and a loop over Apache HttpClient, which ends in the same folder walk. All of
 * these methods share the URL rule of PCHelperConstant.getLibraryDownloadUrl, the hashed folder
 * names from getUniqueODUserFolder, a token refresh on 401 and waits on 429/503 taken from
 * Retry-After.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.Graph;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BaseException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.Office365DownloadService;
import com.pg.service.RetryService;
import com.pg.service.UtilService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.function.CheckedSupplier;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only instance state is the injected DAOs and services. Every method keeps
 * its retry counters, tried devices and chosen paths in locals or parameters, so concurrent
 * downloads do not share progress.
 */
@Service
public class Office365DownloadServiceImpl implements Office365DownloadService {

    private static Logger                logger            = LogManager
                                                                   .getLogger(Office365DownloadServiceImpl.class);

    /**
     * Buffer size in bytes for each BufferedInputStream wrapped around a response body. It sets
     * only the read buffer, not how much of the file is fetched.
     */
    private static final int             BUFFER_CHUNK_SIZE = 1024;

    /**
     * Persists a refreshed token for accounts that are not service accounts, keyed by the user
     * name of the token that failed.
     */
    @Autowired
    private UtilService                  utilService;
    /**
     * Supplies the library folder name, token refresh, service-account token updates and the
     * folder-existence check used by the numbered-folder probe.
     */
    @Autowired
    private Office365Dao                 office365Dao;
    /**
     * Read only by getKeyForDecrypt.
     */
    @Autowired
    private UtilDao                      utilDao;
    
    
    /**
     * Lists the user's devices, whose folders are tried after a 404 before any numbered-folder
     * variant.
     */
    @Autowired
    private DeviceDao deviceDao;
    /**
     * Loads the stored retry settings that getRetryPolicy turns into the Failsafe policy for
     * downloadFileFromOneDriveWithPriority1.
     */
    @Autowired
    private RetryService retryService;

    /**
     * Prefix for the Authorization header value; the trailing space separates the scheme from the
     * token.
     */
    private static final  String BEARER = "Bearer ";

    public void setBackupFileDao(BackupFileDao backupFileDao) {

    }

    public void setFileDao(FileDao fileDao) {

    }

    /**
     * Replaces the autowired DAO; every download method reads this field for folder names and
     * token refresh.
     */
    public void setOffice365Dao(Office365Dao office365Dao) {

        this.office365Dao = office365Dao;
    }

    public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {

    }

    public void setBackUpImageDao(BackUpImageDao backUpImageDao) {

    }

    /**
     * Replaces the autowired DAO that supplies the device list walked after a 404.
     */
    public void setDeviceDao(DeviceDao deviceDao) {

        this.deviceDao = deviceDao;
    }

    public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {

    }

    /**
     * Looks up the key for the cloud id and timestamp, passing an empty third argument, and
     * returns its salt key. When the DAO finds nothing, the result is an empty value rather than
     * null.
     */
    public String getKeyForDecrypt(int cloudId, long timeStamp) {

        EncryptionKey encryptionKey = utilDao.getKeyForDecrypt(cloudId, timeStamp, "");
        String encryptionKeyVal = "";
        if (encryptionKey != null) {
            encryptionKeyVal = encryptionKey.getSaltKey();
            logger.debug("Recieved salt key  for file ..... " + encryptionKeyVal);
        }
        return encryptionKeyVal;
    }

    /**
     * Chooses the URL form from the upload age. When the configured priority timestamp is set, the
     * upload timestamp is nonzero and not later than that threshold, the first request omits the
     * device folder; otherwise it includes it. Example: with threshold "1000", an upload at 900
     * gives false, and uploads at 1200 or 0 give true. A BaseException from the download is logged
     * and turned into a null return, so null covers both failure and not found.
     */
    @Override
    public BufferedInputStream downloadFileFromOneDrive( PciAuthorizationTokenElement authorizationTokenElement, String fileName, ChunkFile chunkFile,
            String deviceUUID, User user, long uploadedTimeStamp, boolean isSync
            ) {

        BufferedInputStream bufferedInputStream = null;
        // Compared directly with uploadedTimeStamp. When the value is empty, the no-device-folder
        // choice is never taken. When set, it must parse as a long, or parseLong throws
        // NumberFormatException, which the BaseException catch below does not take.
        String odbDownloadPriorityTimeStamp = PCHelperConstant.getODBDownloadPriorityTimeStamp();
        // Both counters start at zero. downloadFileFromOneDriveWithPriority1 receives them, but
        // its retries are governed by the retry policy, not by these values.
        int retryCountFor429 = 0;
		int retryCountForException = 0;
        try {
            logger.debug("........file uploaded time stamp....." + uploadedTimeStamp +".....odbDownloadPriorityTimeStamp..." + odbDownloadPriorityTimeStamp);
            if (!StringUtils.isEmpty(odbDownloadPriorityTimeStamp) && uploadedTimeStamp!=0
                    && uploadedTimeStamp <= Long.parseLong(odbDownloadPriorityTimeStamp)) {
                logger.debug("...file is older than given date so attempt without deviceUUID logic...");
                bufferedInputStream = downloadFileFromOneDriveWithPriority1(authorizationTokenElement, fileName, chunkFile,
                        deviceUUID, user.getUserName(), false, uploadedTimeStamp, retryCountFor429, retryCountForException, isSync);
            } else {
                logger.debug("...file is not older than given date so attempt with deviceUUID logic...");
                bufferedInputStream = downloadFileFromOneDriveWithPriority1(authorizationTokenElement, fileName, chunkFile,
                        deviceUUID, user.getUserName(), true, uploadedTimeStamp, retryCountFor429, retryCountForException, isSync);
            }
        } catch (BaseException e) {
            // BaseException must be unchecked, since downloadFileFromOneDriveWithPriority1 throws
            // it without a throws clause. It is the only failure absorbed here; other runtime
            // exceptions reach the caller.
            logger.debug("Exception :" + e.getMessage());
        }

        return bufferedInputStream;
    }
    
    /**
     * Single-request variant that retries by calling itself. It builds the URL, sends it once with
     * executeDownload and refreshes the token once on 401; on 429/503 or an exception it sleeps
     * and calls itself with its counters carried forward. A 200 yields the stream. A 404 tries the
     * other devices, then the path without a device UUID, then retryDownloadFileFromOneDrive. Any
     * other code goes straight to retryDownloadFileFromOneDrive.
     */
    public BufferedInputStream downloadFileFromOneDriveWithPriority( PciAuthorizationTokenElement authorizationTokenElement, String fileName,
            ChunkFile chunkFile, String deviceUUID, String userName, boolean priorityWithDeviceUUID, long uploadedTimeStamp, int retryCount, int retryCountForException, boolean isSync
            ) {

        String fileNameTemp = fileName;
        PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
        // Folder name for library id 1; it goes into every URL built in this method.
        String pbFolderName = office365Dao.getOdbFolderName(1);
        //based on device 
        String userNameInPath ="";
            // The folder segment is the hashed device UUID for backups (isSync false) and the
            // hashed user name for sync. If the needed value is empty, the segment stays empty and
            // getLibraryDownloadUrl receives it as-is.
            if(!StringUtils.isEmpty(deviceUUID) && !isSync){
            userNameInPath = getUniqueODUserFolder(deviceUUID);
            logger.debug("....device unique id ....... "+userNameInPath);          
            }else if(!StringUtils.isEmpty(userName) && isSync ){
            	userNameInPath = getUniqueODUserFolder(userName);
            	logger.debug("device unique id : "+ userNameInPath);
            }
        String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),
                fileNameTemp, authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
        // A false priority flag rebuilds the URL with an empty folder segment, so the first
        // request targets the path without the per-device folder.
        if (!priorityWithDeviceUUID) {
            logger.debug("...without deviceUUID......");
            downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp, authorizationTokenElementTemp.getAccountId(), "", chunkFile.getCloudStoragePath(), pbFolderName);
        }
        logger.debug(chunkFile.getFileName() + " ............new path................." + downloadurl);
                BufferedInputStream bufferedInputStream = null;
                // Proxy settings are read from configuration on every call and are only forwarded
                // to executeDownload.
                String proxyUserName = PCHelperConstant.getProxyUserName();
                String password = PCHelperConstant.getProxyPassword();
                String host = PCHelperConstant.getProxyHost();
                int port = PCHelperConstant.getProxyPort();
                Response result = null;
                try {

                    // First attempt with the token exactly as passed in; no retry policy wraps
                    // this call.
                    result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);
                    // Captured before any refresh, so a refreshed token is saved under the user
                    // name of the token that failed.
                    String tokenUserName = authorizationTokenElementTemp.getUserName();
                    int responseCode = result.code();

                    logger.debug("Retry Response status code: " + responseCode);

                    // On 401 the token is refreshed and saved: service accounts go through
                    // office365Dao for id 1 with the service-account flag copied, and others go
                    // through utilService. The request is then repeated once with the new token.
                    // If the refresh returns null, the code stays 401 and falls to the last else
                    // branch below.
                    if (responseCode == HttpStatus.UNAUTHORIZED.value()) {
                        logger.debug("inside 401..." );
                        authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElementTemp);
                        if (authorizationTokenElementTemp != null) {
                            if (authorizationTokenElement.isServiceAcct()) {
                                authorizationTokenElementTemp.setServiceAcct(true);
                                office365Dao.updatePciAuthorizationTokensForServiceAcct(1,
                                        authorizationTokenElementTemp.getAccessToken(), authorizationTokenElementTemp.getRefreshToken());
                            } else {
                                utilService.updatePciAuthorizationToken(authorizationTokenElementTemp, tokenUserName);
                            }
                            result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);
                            responseCode = result.code();
                        } 
                    }            
                        
                        // 429 and 503 share one counter, which travels through the recursive
                        // calls. The fourth such response makes retryCount 4 and throws, but the
                        // throw sits inside this try, so the catch below counts it as an exception
                        // retry.
                        if ((responseCode == HttpStatus.TOO_MANY_REQUESTS.value()) ||(responseCode == HttpStatus.SERVICE_UNAVAILABLE.value())){
                            retryCount++;                           
                            logger.debug("Reponse code is "+ responseCode+ " retryCount "+retryCount);
                            if(retryCount>3){
                                logger.debug("Response code is 429/503 reaches max retry so return");
                                throw new BaseException("Response code is 429/503 reaches max retry");
                            }else{
                                String value = "";
                                if (result.header("Retry-After") != null) {
                                 Headers headers = result.headers();
                                 value = headers.get("Retry-After");
                                 logger.debug("Retry-After ..."+ value);
                                }
                                logger.debug("Retry-After ..."+ value);
                                // A missing or empty Retry-After defaults to 3 seconds. The value
                                // must be whole seconds: "5" gives 5000 ms. A date-form value
                                // makes parseLong throw into the catch below.
                                if(StringUtils.isEmpty(value)){
                                  logger.debug("..Retry-After is empty so set retry value as 3");
                                  value = "3";  
                                }
                                long waitTime = Long.parseLong(value);
                                long millis = waitTime * 1000;
                                logger.debug("millis .." + millis);
                                sleepForGivenTime(millis);
                                downloadFileFromOneDriveWithPriority( authorizationTokenElement, fileName, chunkFile,deviceUUID,  userName,  priorityWithDeviceUUID, uploadedTimeStamp,  retryCount, retryCountForException, isSync);
                            }
                            
                            }                                         
                            
                   
                    
                    
                    // A 200 wraps the OkHttp body stream. The stream stays tied to the open
                    // response body, so the caller must read it and close it.
                    if (responseCode == HttpStatus.OK.value()) {

                        InputStream inputStream = result.body().byteStream();
                        bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
                        logger.debug(tokenUserName + "download url : " + downloadurl);
                    } else if (responseCode == HttpStatus.NOT_FOUND.value()) {
                        logger.debug("Response code is 404");
                        // On 404, each other device of the user (cloud id 1) is tried in list
                        // order through downloadFileFromOneDriveWithFailedCase with fresh
                        // counters. The caller's own device is skipped by a case-insensitive UUID
                        // match, and the first non-null stream ends the search. When deviceUUID is
                        // empty, no device is tried.
                        List<Device> allDeviceByUserName = deviceDao.getAllDeviceByUserName(1, userName);
                        for (Device device : allDeviceByUserName) {
                            if (device != null) {
                                if (!StringUtils.isEmpty(deviceUUID) && !device.getDeviceUUID().equalsIgnoreCase(deviceUUID)) {
                                    logger.debug("Retry with other deviceUUID " + device.getDeviceUUID());
                                    bufferedInputStream = downloadFileFromOneDriveWithFailedCase(1, authorizationTokenElement, fileName, chunkFile,
                                            device.getDeviceUUID(), priorityWithDeviceUUID, userName , uploadedTimeStamp, 0, 0,  isSync);
                                    if(bufferedInputStream != null){
                                        break;
                                    }	
                                }
                            }

                        }
                                            
                       
                        // If no device copy answered, the same file is tried with an empty device
                        // UUID. For backups this gives an empty folder segment; for sync the user
                        // name still supplies the folder. Only when that also yields nothing does
                        // retryDownloadFileFromOneDrive walk the numbered-folder variants.
                        if(bufferedInputStream == null ){
                            logger.debug("After checking in all devices for user stream is null so check without deviceUUID");
                            bufferedInputStream =  downloadFileFromOneDriveWithFailedCase(1, authorizationTokenElement, fileName, chunkFile,
                                    "", priorityWithDeviceUUID, userName , uploadedTimeStamp, 0, 0,  isSync);
                            
                            if(bufferedInputStream == null ){
                                logger.debug("After checking without deviceUUID stream is empty so call retryDownloadFileFromOneDrive");
                                bufferedInputStream = retryDownloadFileFromOneDrive( authorizationTokenElementTemp, fileNameTemp, chunkFile,deviceUUID, priorityWithDeviceUUID, userName ,uploadedTimeStamp,0, isSync);
                                return bufferedInputStream;  
                            }
                                             
                             return bufferedInputStream;
                        }
                        
                        return bufferedInputStream;                                  
    
                    }else{
                        
                        // Any other final code goes to retryDownloadFileFromOneDrive with the
                        // current token element and the original file name, starting its 429
                        // counter at 0.
                        bufferedInputStream =  retryDownloadFileFromOneDrive( authorizationTokenElementTemp, fileNameTemp, chunkFile,deviceUUID, priorityWithDeviceUUID, userName , uploadedTimeStamp,0, isSync);
                        
                    }
                } catch (Exception e) {
                    logger.trace("" + e);
                    logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
                    
                    logger.error("...retryCountForException.."+retryCountForException);
                	// Exception retries carry their count through recursion. Failures 1 to 3 sleep
                	// 2 seconds and call again; the fourth throws BaseException from this catch,
                	// which leaves the method.
                	retryCountForException = retryCountForException + 1;
                    // max count for the retry to 3
                    if (retryCountForException > 3) {
                        logger.debug("exception retrycount reaches max try so terminate");
                        throw new BaseException("exception retrycount reaches max try");
                    }else{
                        long millis = 2000;
                        logger.debug("sleep for 2 sec ");
                        sleepForGivenTime(millis);
                        downloadFileFromOneDriveWithPriority( authorizationTokenElement, fileName, chunkFile,deviceUUID,  userName,  priorityWithDeviceUUID, uploadedTimeStamp,  retryCount, retryCountForException, isSync);

                    }
                    
                    
                }
                return bufferedInputStream;

    }
    
    /**
     * Main download path, called by downloadFileFromOneDrive. Each pass sends the current URL
     * through executeDownloadWithFailSafe, which repeats it under the retry policy until a 200 or
     * 404 arrives or the policy stops. A 200 ends the loop with a stream. A 404 picks the next
     * candidate: first untried devices of the user, then numbered-folder variants in fixed order,
     * each used once except the folder probe. Any exception, including one from the policy, is
     * logged and rethrown as BaseException.
     */
    public BufferedInputStream downloadFileFromOneDriveWithPriority1( PciAuthorizationTokenElement authorizationTokenElement, String fileName,
            ChunkFile chunkFile, String deviceUUID, String userName, boolean priorityWithDeviceUUID, long uploadedTimeStamp, int retryCount, int retryCountForException, boolean isSync
            ) {

        String fileNameTemp = fileName;
        PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
        BufferedInputStream bufferedInputStream = null;
        String proxyUserName = PCHelperConstant.getProxyUserName();
        String password = PCHelperConstant.getProxyPassword();
        String host = PCHelperConstant.getProxyHost();
        int port = PCHelperConstant.getProxyPort();
        int responseCode;
        // Holder passed to executeDownloadWithFailSafe. It is given the proxy settings, the
        // current device UUID and the current URL, and the last Response is read back from it
        // through getResult.
        Office365DownloadServiceImplData downloadServiceImplData = new Office365DownloadServiceImplData(proxyUserName,password,host,port);
        try {
            
            // One flag per numbered-folder variant in the 404 walk; each is set when its URL is
            // chosen, so the variant is not chosen again. newRetryPathCheck differs: its branch
            // repeats while probed folders exist.
            boolean incrementPath = false;
            boolean decrementPath = false;
            boolean newPathCheck = false;
            boolean newRetryPathCheck = false;
            boolean oldStylePath = false;
            boolean customOldStylePath = false;
            boolean increOldStylePath = false;
            boolean decreOldStylePath = false;
            boolean newPathCheckOnly = false;
			// Reset to true at the top of every pass. Any branch that picks a new URL sets it
			// false, so a pass that picks nothing ends the loop with whatever stream it has, which
			// is null after a 404.
			boolean breakLoop = true;
            // Offset added to the retry folder value in the folder probe. It grows by one for each
            // folder found: with retry value 10, the probe tries 11, 12, 13 and so on until one is
            // missing.
            int newRetryPath = 1;
            // Limit for newRetryPath; the probe branch marks itself done only while newRetryPath
            // is below this value.
            int maxRetryCount = 9;
            // Seeded with the caller's UUID, which may be empty, so the device walk skips it and
            // its size comparison counts it.
            List<String> triedDeviceUUIDs = new ArrayList<>();
            triedDeviceUUIDs.add(deviceUUID);
            Response result = null;
            // Policy built from stored retry settings; the two listeners below are attached to it
            // before the first request.
            RetryPolicy<Response> retryPolicy = getRetryPolicy();
            // Logs the attempt count before each retry the policy schedules.
            retryPolicy.onRetry(event -> {
                Throwable failure = event.getLastFailure();
                logger.debug("Connection error encountered {}", failure.getMessage(), failure);
                logger.debug("Retrying Count: {}",event.getAttemptCount());

            });

            // Decides which responses count as failures to retry: null, 401, 429, 503 and every
            // code other than 200 and 404. A 200 or 404 is returned to the loop, which handles 404
            // itself. The predicate has side effects: a 401 refreshes and saves the token through
            // updateToken, and a 429/503 sleeps before the policy's next attempt.
            retryPolicy.handleResultIf(res -> {
                logger.debug("inside retry handleResultIf...........");
                if (res == null) {
                    logger.debug("Result is null so retry...........");
                    return true;
                } else if (res instanceof Response) {
                    Response response = (Response) res;
                    int statusCode = response.code();
                    if (statusCode == HttpStatus.UNAUTHORIZED.value()) {
                        updateToken(authorizationTokenElementTemp);
                        return true;
                    } else if ((statusCode == HttpStatus.TOO_MANY_REQUESTS.value())
                            || (statusCode == HttpStatus.SERVICE_UNAVAILABLE.value())) {
                        // for 429/503 wait for the Retry-After seconds (3 by default) before retrying
                        String value = "3";
                        logger.debug("inside retry.... response code:" + statusCode);
                        if (response.header("Retry-After") != null) {
                            Headers headers = response.headers();
                            value = headers.get("Retry-After");
                            logger.debug("Retry-After ..." + value);
                        }
                        logger.debug("After getting the sleep value:" + value);
                        // Retry-After must be whole seconds here: "2" sleeps 2000 ms, after which
                        // the policy decides whether another attempt remains.
                        long waitTime = Long.parseLong(value);
                        long millis = waitTime * 1000;
                        sleepForGivenTime(millis);
                        return true;
                    } else if (statusCode == HttpStatus.OK.value() || statusCode == HttpStatus.NOT_FOUND.value()) {
                        return false;
                    } else {
                        logger.debug("the status code is neither 200 nor 404 nor 429 401 503 so retry : " + statusCode);
                        return true;
                    }

                }
                return false;
            });
            
        // Folder name of library id 1. Together with the account, the device folder and the cloud
        // storage path it forms every URL in this method.
        String pbFolderName = office365Dao.getOdbFolderName(1);
        //based on device 
        String userNameInPath ="";
            // Same folder rule as the other methods: hashed device UUID for backups, hashed user
            // name for sync, otherwise empty.
            if(!StringUtils.isEmpty(deviceUUID) && !isSync){
            userNameInPath = getUniqueODUserFolder(deviceUUID);
            logger.debug("....device unique id ....... "+userNameInPath);          
            }else if(!StringUtils.isEmpty(userName) && isSync ){
            	userNameInPath = getUniqueODUserFolder(userName);
            	logger.debug("device unique id : "+ userNameInPath);
            }
        String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),
                fileNameTemp, authorizationTokenElement.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
        if (!priorityWithDeviceUUID) {
            logger.debug("...without deviceUUID......");
            downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp, authorizationTokenElementTemp.getAccountId(), "", chunkFile.getCloudStoragePath(), pbFolderName);
        }
        
        // The holder's device UUID and URL are refreshed whenever a new candidate is chosen;
        // executeDownloadWithFailSafe reads them from there on the next pass.
        downloadServiceImplData.setDeviceUUID(deviceUUID);
        downloadServiceImplData.setDownloadUrl(downloadurl);

        
                do{				
				breakLoop = true;
                // The Failsafe return value is not kept. The response comes from the holder, so
                // result is whatever Response the holder stored last.
                executeDownloadWithFailSafe(downloadServiceImplData, retryPolicy);
                result = downloadServiceImplData.getResult();
                responseCode = result.code();

                logger.debug("Retry Response status code: " + responseCode);
                    
                    if (responseCode == HttpStatus.OK.value()) {
                    	InputStream inputStream = result.body().byteStream();
                    	logger.debug(chunkFile.getFileName()+"...entity-length......."+ result.body().contentLength());
                    	// OkHttp reports -1 when the body length is unknown. The file is then
                    	// requested once more, and the second stream replaces the first only if
                    	// that request also answers 200; otherwise the first stream is kept.
                    	if(result.body().contentLength() < 0){
                    	result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);
                        responseCode = result.code();
                        if(responseCode == HttpStatus.OK.value()){
                        	inputStream = result.body().byteStream();
                        } 
                    	}
                        bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
                    } else if (responseCode == HttpStatus.NOT_FOUND.value()) {
                        logger.debug("pb fix Response code is 404");
                        // Device list for cloud id 1, plus an entry named "hardcoded" whose UUID
                        // is later used directly as the folder segment instead of being hashed.
                        List<Device> allDeviceByUserName = deviceDao.getAllDeviceByUserName(1, userName);
                        Device deviceTemp = new Device();
                        deviceTemp.setDeviceUUID("qe4csybanrz8");
                        deviceTemp.setDeviceName("hardcoded");
                        allDeviceByUserName.add(deviceTemp);
                        // Devices are tried while the tried list differs in size from the device
                        // list. Each 404 takes the first untried device, records it and rebuilds
                        // the URL. Example: two stored devices, one of them the caller's, give a
                        // list of three with the extra entry; after two more 404s both sizes are 3
                        // and the folder variants begin. An empty caller deviceUUID makes the loop
                        // pick nothing, so the method ends with null.
                        if(triedDeviceUUIDs.size() != allDeviceByUserName.size()){
                        for (Device device : allDeviceByUserName) {
                            if (device != null) {
                                if (!StringUtils.isEmpty(deviceUUID) && !triedDeviceUUIDs.contains(device.getDeviceUUID())) {
                                	breakLoop = false;
                                    logger.debug("Retry with other deviceUUID " + device.getDeviceUUID());
                                    triedDeviceUUIDs.add(device.getDeviceUUID());
                                	downloadServiceImplData.setDeviceUUID(device.getDeviceUUID());
                                	// The extra entry is recognised by its name, not its UUID.
                                	if(device.getDeviceName().equalsIgnoreCase("hardcoded")){
                              	          userNameInPath = device.getDeviceUUID();
                              	    }else if(!StringUtils.isEmpty(deviceUUID) && !isSync){
                              	          userNameInPath = getUniqueODUserFolder(deviceUUID);
                              	    }else if(!StringUtils.isEmpty(userName) && isSync ){
                            	           userNameInPath = getUniqueODUserFolder(userName);
                                    }  
                                	downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),
                                            fileNameTemp, authorizationTokenElement.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
                                    break;
                                }
                            }
                        }
                        } else if(!increOldStylePath){
							// increment for one depending on the cloud path
                        		breakLoop = false;
                        		// First folder variant: the stored cloud path plus one, without a
                        		// device folder, e.g. "5" becomes "6". The holder's device UUID
                        		// and userNameInPath go back to the caller's values for the
                        		// variants that follow. A non-numeric path makes parseInt throw,
                        		// which ends the method with BaseException; an empty path stays
                        		// empty.
                        		downloadServiceImplData.setDeviceUUID(deviceUUID);
                        		userNameInPath ="";
                                if(!StringUtils.isEmpty(deviceUUID) && !isSync){
                                userNameInPath = getUniqueODUserFolder(deviceUUID);
                                logger.debug("....device unique id ....... "+userNameInPath);          
                                }else if(!StringUtils.isEmpty(userName) && isSync ){
                                	userNameInPath = getUniqueODUserFolder(userName);
                                	logger.debug("device unique id : "+ userNameInPath);
                                }
                        		String cloudPath = chunkFile.getCloudStoragePath();
                        		if(StringUtils.isNotEmpty(cloudPath)){
                        			int path = Integer.parseInt(cloudPath);
                        			path = path + 1;
                        			cloudPath = ""+path;
                        		}
                        		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), "", cloudPath, pbFolderName);
                                logger.debug("...increOldStylePath..."+cloudPath);
                                increOldStylePath = true;
                        		
                        	} else if (!newPathCheckOnly && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							// Second variant: the configured retry folder value alone replaces the
							// cloud path under the device folder, e.g. value 10 gives folder "10".
							// This variant and the other retry-value variants are skipped when the
							// value is not positive.
							breakLoop = false;
							String cloudPath = chunkFile.getCloudStoragePath();
							cloudPath = "" + PCHelperConstant.getRetryOdbFolderValue();
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,
									pbFolderName);
							newPathCheckOnly = true;
							logger.debug("...newPathCheck ..." + cloudPath);

						}
                        	// Incremeted path with base cloud path +retryMaxValue
                    		else if(!newPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0 ){
                    				// Third variant: the cloud path plus the retry value under the
                    				// device folder, e.g. "5" with 10 gives "15".
                    				breakLoop = false;
                    				String cloudPath = chunkFile.getCloudStoragePath();
                            		if(StringUtils.isNotEmpty(cloudPath)){
                            			int path = Integer.parseInt(cloudPath);
                            			path = path + PCHelperConstant.getRetryOdbFolderValue();
                            			cloudPath = ""+path;
                            		}
                            		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath, pbFolderName);
                            		newPathCheck = true;
                    				logger.debug("...newPathCheck ..."+cloudPath);
                                	
                    		} // increment path with given retry value where folder exists
                        	else if(!newRetryPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0){
                        		// Fourth variant: probes folder retry value plus newRetryPath
                        		// under the device folder. While the folder exists, the URL points
                        		// into it and the offset advances, so each later 404 tries the
                        		// next number. When a folder is missing, the URL is left as it
                        		// was, so the next pass repeats the previous request. The branch
                        		// marks itself done only if newRetryPath is still below
                        		// maxRetryCount.
                        		breakLoop = false;
                        		logger.debug("...Inside new logic...");
                        		int retryPath = PCHelperConstant.getRetryOdbFolderValue()+newRetryPath;
                        		String cloudPath = ""+retryPath;
                        		logger.debug("...retryPath..." + retryPath);
                        		logger.debug("...downloadurl..."+downloadurl);
            					String folderExistsPath = PCHelperConstant.getZallaviaLibraryUrlForFolderCheck(authorizationTokenElementTemp.getSharePointUrl(), authorizationTokenElementTemp.getAccountId(), "PB/"+userNameInPath + "/" + retryPath);
            					boolean isFolderExists = office365Dao.isFolderExists(folderExistsPath, authorizationTokenElementTemp.getAccessToken());
            					logger.debug(isFolderExists+"...isFolderExists..."+folderExistsPath);
            					if(isFolderExists){
                            		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath, pbFolderName);
                            		newRetryPath++;
            					}else{
            					     if(newRetryPath < maxRetryCount ){
                              		  newRetryPathCheck = true;
                              		}
                              		logger.debug("...Folder not exists....");
                              		
            					}
                            		
                        		logger.debug("...newPathCheck ..." + cloudPath);
                            	
                        	}
                        	else if(!decrementPath){
                        		// Fifth variant: the cloud path minus one under the device folder,
                        		// e.g. "5" gives "4".
                        		breakLoop = false;
                        		String cloudPath = chunkFile.getCloudStoragePath();
                        		if(StringUtils.isNotEmpty(cloudPath)){
                        			int path = Integer.parseInt(cloudPath);
                        			path = path - 1;
                        			cloudPath = ""+path;
                        		}
                        		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath, pbFolderName);
                				decrementPath = true;
                				logger.debug("...decre new path..."+cloudPath);
                        	}
                            else if (!incrementPath){
                            	// Sixth variant: the cloud path plus one, this time under the
                            	// device folder.
                            	breakLoop = false;
                            	String cloudPath = chunkFile.getCloudStoragePath();
                            	if(StringUtils.isNotEmpty(cloudPath)){
                        			int path = Integer.parseInt(cloudPath);
                        			path = path + 1;
                        			cloudPath = ""+path;
                        		}    
                                downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath, pbFolderName);
                                logger.debug("...incre new path..."+cloudPath);
                            	incrementPath = true;
                            } else if(!oldStylePath){
                            	// Seventh variant: the unchanged cloud path without a device
                            	// folder.
                            	breakLoop = false;
                            	downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), "", chunkFile.getCloudStoragePath(), pbFolderName);
                            	oldStylePath = true;
                            	logger.debug("...oldStylePath restore ...");
                            } 
                            // Old style path incremented by the retry folder value
                        	else if(!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue() > 0 ){
                        		// Eighth variant: the cloud path plus the retry value without a
                        		// device folder, e.g. "5" with 10 gives "15".
                        		breakLoop = false;
                        		String cloudPath = chunkFile.getCloudStoragePath();
                        		if(StringUtils.isNotEmpty(cloudPath)){
                        			int path = Integer.parseInt(cloudPath);
                        			path = path + PCHelperConstant.getRetryOdbFolderValue();
                        			cloudPath = ""+path;
                        		}
                        		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), "", cloudPath, pbFolderName);
                        		customOldStylePath = true;
                                logger.debug("...customOldStylePath retryodbValue ..."+cloudPath);
                            	
                            	}
                        // Old style path decremented by one
                        	else if(!decreOldStylePath){
                        		// Ninth variant: the cloud path minus one without a device folder.
                        		// When the retry value is not positive, four flags never get set;
                        		// after this variant a further 404 matches no branch, so breakLoop
                        		// stays true and the loop ends.
                        		breakLoop = false;
                        		String cloudPath = chunkFile.getCloudStoragePath();
                        		if(StringUtils.isNotEmpty(cloudPath)){
                        			int path = Integer.parseInt(cloudPath);
                        			path = path - 1;
                        			cloudPath = ""+path;
                        		}
                        		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), "", cloudPath, pbFolderName);
                        		decreOldStylePath = true;
                                logger.debug("...decreOldStylePath..."+cloudPath);
                            	
                            	}

                    		downloadServiceImplData.setDownloadUrl(downloadurl);
                			// Once every flag is set, the loop stops. This check can only pass
                			// when the retry value is positive.
                			if(incrementPath && decrementPath && newPathCheck && newRetryPathCheck && oldStylePath && customOldStylePath && increOldStylePath && decreOldStylePath && newPathCheckOnly){
                				logger.debug("All possibilities have been tried so break the loop");
                				breakLoop = true;
                			}
                    			

                    }
                }while(!breakLoop);
    
                
            
        } catch (Exception e) {
            // Any exception in the walk, including NumberFormatException from a non-numeric cloud
            // path or Retry-After value, becomes BaseException. downloadFileFromOneDrive turns
            // that into a null return.
            logger.trace("" + e);
            logger.error("Exception While Downloading File From One Drive :", e);
            throw new BaseException("exception retrycount reaches max try");
        }
        return bufferedInputStream;

    }
    
    
    /**
     * Reads stored retry policy row 1, with an empty second key, and converts it with
     * retryService.valueOf. Attempt limits and delays therefore come from that row, not from this
     * class.
     */
    public RetryPolicy<Response> getRetryPolicy() {
        RetryPolicyTable policyTable = retryService.getRetryPolicyTable(1, "");
        RetryPolicy<Response> retryPolicy = retryService.valueOf(policyTable);
        return retryPolicy;
    }
    
    /**
     * Runs the holder's executeDownload under the given policy, so each attempt's Response passes
     * through the handleResultIf predicate set up by the caller. The value Failsafe returns is
     * dropped; the caller reads the result from the holder.
     */
    private void executeDownloadWithFailSafe(Office365DownloadServiceImplData downloadServiceImplData,
           RetryPolicy<Response> retryPolicy) {

       CheckedSupplier<Response> checkedSupplier = new CheckedSupplier<Response>() {
           
           @Override
           public Response get() throws Throwable {
               
               return downloadServiceImplData.executeDownload();
           }
       };
       
       Failsafe.with(retryPolicy).get(checkedSupplier);
       


   }

    /**
     * Fetches a new token. Service accounts save it through office365Dao for id 1 with the
     * service-account flag copied; others save it through utilService under the old token's user
     * name. When the refresh returns null, the element passed in is returned instead, so a
     * non-null argument always gives a non-null result.
     */
    private PciAuthorizationTokenElement updateToken(PciAuthorizationTokenElement authorizationTokenElement) {

        PciAuthorizationTokenElement authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElement);
        String tokenUserName = authorizationTokenElement.getUserName();
        if (authorizationTokenElementTemp != null) {
            if (authorizationTokenElement.isServiceAcct()) {
                authorizationTokenElementTemp.setServiceAcct(true);
                office365Dao.updatePciAuthorizationTokensForServiceAcct(1,
                        authorizationTokenElementTemp.getAccessToken(), authorizationTokenElementTemp.getRefreshToken());
            } else {
                utilService.updatePciAuthorizationToken(authorizationTokenElementTemp, tokenUserName);
            }

        } else {
            authorizationTokenElementTemp = authorizationTokenElement;
        }

        return authorizationTokenElementTemp;
    }

    /**
     * Sends one GET for downloadurl through the shared OkHttp client from Graph and returns the
     * open Response, which the caller must read or close. IOException from the call propagates to
     * the caller.
     */
    private Response executeDownload(String proxyUserName, String password, String host, int port,
            String downloadurl, PciAuthorizationTokenElement authorizationTokenElement) throws ClientProtocolException, IOException {
        
        Response result = null;
        HttpGet httpGet = new HttpGet(downloadurl);
        httpGet.addHeader(HttpHeaders.AUTHORIZATION, BEARER + authorizationTokenElement.getAccessToken());
        httpGet.addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose");
        httpGet.addHeader(HttpHeaders.CONTENT_TYPE, "*/*");
        
        // A User-Agent value is added only when one is configured.
        if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
            httpGet.addHeader(HttpHeaders.USER_AGENT, PCHelperConstant.getODBDecorationValue());
            logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
        }

        // The proxy branch needs a user, password, host and positive port; both branches execute
        // the request through the same shared client.
        if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
                && port > 0) {
                        logger.debug(" using proxy ....");
                        OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
                        // The request sent carries the URL with Accept and Content-Type headers.
                        Request request = new Request.Builder().url(downloadurl)
                                .addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose").addHeader(HttpHeaders.CONTENT_TYPE, "*/*")
                                .build();
                        result = okHttpClient.newCall(request).execute();

        } else {
                        logger.debug(" without proxy ....");
                        OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
                        Request request = new Request.Builder().url(downloadurl)
                                .addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose").addHeader(HttpHeaders.CONTENT_TYPE, "*/*")
                                .build();
                        result = okHttpClient.newCall(request).execute();
                    

        }
        logger.debug("...Inside execute..." + result.code());
        return result;
    }
    
    /**
     * One attempt at a single device folder, used by the 404 device walk of
     * downloadFileFromOneDriveWithPriority. It returns the stream on 200 and null on 404, so the
     * caller can move to the next device. A 401 (after a token refresh) and other codes go to
     * retryDownloadFileFromOneDrive. A 429/503 or an exception sleeps and calls this method again
     * with the counters carried forward. cloudId and uploadedTimeStamp are only passed along.
     */
    private BufferedInputStream downloadFileFromOneDriveWithFailedCase(int cloudId, PciAuthorizationTokenElement authorizationTokenElement, String fileName,
            ChunkFile chunkFile, String deviceUUID, boolean priorityWithDeviceUUID, String userName, long uploadedTimeStamp, int retryCount ,int retryCountForException , boolean isSync) {

        String fileNameTemp = fileName;
        PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
        String pbFolderName = office365Dao.getOdbFolderName(1);
        String userNameInPath ="";
        if(!StringUtils.isEmpty(deviceUUID) && !isSync){
      userNameInPath = getUniqueODUserFolder(deviceUUID);
      logger.debug("....device unique id ....... "+userNameInPath);          
      }else if(!StringUtils.isEmpty(userName) && isSync ){
      	userNameInPath = getUniqueODUserFolder(userName);
      	logger.debug("device unique id : "+ userNameInPath);
      }
    if (!priorityWithDeviceUUID) {// path without the device folder
        logger.debug("...without deviceUUID......");
        userNameInPath="";
    }
                // With a false priority flag, the segment was blanked above, so every device in
                // the caller's walk yields the same URL.
                String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),
                        fileNameTemp, authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(),pbFolderName);
                logger.debug(chunkFile.getFileName() + " ............new path................." + downloadurl);
                BufferedInputStream bufferedInputStream = null;
                String proxyUserName = PCHelperConstant.getProxyUserName();
                String password = PCHelperConstant.getProxyPassword();
                String host = PCHelperConstant.getProxyHost();
                int port = PCHelperConstant.getProxyPort();
                Response result = null;
                try {
                    result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);
                    String tokenUserName = authorizationTokenElementTemp.getUserName();
                    int responseCode = result.code();
                    logger.debug("Retry Response status code: " + responseCode);
                    
                    if (responseCode == HttpStatus.OK.value()) {
                    	InputStream inputStream = result.body().byteStream();
                    	logger.debug(chunkFile.getFileName()+"...entity-length......."+ result.body().contentLength());
                    	// Same unknown-length check as the main path: a second request replaces
                    	// the stream only when it also answers 200.
                    	if(result.body().contentLength() < 0){
                    		result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);
                    		tokenUserName = authorizationTokenElementTemp.getUserName();
                    		responseCode = result.code();
                    	if(responseCode == HttpStatus.OK.value()){
                    		inputStream = result.body().byteStream();
                    		} 
                    	}
                        bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
                        logger.debug(tokenUserName + "download url : " + downloadurl);
                        return bufferedInputStream;
                        
                    }
                    else if ((responseCode == HttpStatus.TOO_MANY_REQUESTS.value()) ||(responseCode == HttpStatus.SERVICE_UNAVAILABLE.value())){
                        // Counter carried through recursion. Responses 1 to 3 sleep for
                        // Retry-After seconds (3 if absent or empty) and call again. The fourth
                        // throws inside the try, so the catch below counts it as an exception and
                        // may still retry.
                        retryCount++;                           
                        logger.debug("responseCode is "+ responseCode+ " retryCount "+retryCount);
                        if(retryCount>3){
                            logger.debug("Response code is 429/503 reaches max retry so return");
                            throw new BaseException("Response code is 429/503 reaches max retry");
                        }
                        String value = "";
                        if (result.header("Retry-After") != null) {
                         Headers headers = result.headers();  
                         value = headers.get("Retry-After");
                         logger.debug("Retry-After ..."+ value);
                        }
                        logger.debug("Retry-After ..."+ value);
                        if(StringUtils.isEmpty(value)){
                          logger.debug("..Retry-After is empty so set retry value as 3");
                          value = "3";  
                        }
                        long waitTime = Long.parseLong(value);
                        long millis = waitTime * 1000;
                        logger.debug("millis .." + millis);
                        sleepForGivenTime(millis);
                        downloadFileFromOneDriveWithFailedCase( cloudId, authorizationTokenElement,  fileName,
                                  chunkFile,  deviceUUID,  priorityWithDeviceUUID,  userName , uploadedTimeStamp, retryCount, retryCountForException, isSync);
                        return bufferedInputStream;
                                   
                    }else if (responseCode == HttpStatus.UNAUTHORIZED.value()) {
                        
                        // On 401 the refreshed token is saved, and retryDownloadFileFromOneDrive
                        // starts at once with it. A null refresh returns null without another
                        // attempt.
                        authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElementTemp);
                        if (authorizationTokenElementTemp != null) {
                            if (authorizationTokenElement.isServiceAcct()) {
                                authorizationTokenElementTemp.setServiceAcct(true);
                                office365Dao.updatePciAuthorizationTokensForServiceAcct(1,
                                        authorizationTokenElementTemp.getAccessToken(), authorizationTokenElementTemp.getRefreshToken());
                            } else {
                                utilService.updatePciAuthorizationToken(authorizationTokenElementTemp, tokenUserName);
                            }
                            bufferedInputStream =  retryDownloadFileFromOneDrive( authorizationTokenElementTemp, fileNameTemp, chunkFile,deviceUUID, priorityWithDeviceUUID, userName , uploadedTimeStamp,0, isSync);
                        } 
                        return bufferedInputStream;
        
                    } else if (responseCode == HttpStatus.NOT_FOUND.value()) {
                        
                        logger.debug("404 in downloadFileFromOneDriveWithFailedCase for deviceUUID "+deviceUUID+" so return null");
                        // A 404 returns null instead of walking folders, so the caller's device
                        // loop can go on to the next device.
                        return null;
                    
                    }else{
                        
                        bufferedInputStream =  retryDownloadFileFromOneDrive( authorizationTokenElementTemp, fileNameTemp, chunkFile,deviceUUID, priorityWithDeviceUUID, userName , uploadedTimeStamp,0, isSync);
                        return bufferedInputStream;
                    }
                } catch (Exception e) {
                    logger.trace("" + e);
                    logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
                    
                	// The exception counter also travels through recursion: three retries 2
                	// seconds apart, then BaseException on the fourth failure.
                	retryCountForException = retryCountForException + 1;
                    // max count for the retry to 3
                    if (retryCountForException > 3) {
                        logger.debug("exception retryCountForException reaches max try so terminate");
                        throw new BaseException("exception retryCountForException reaches max try");
                    }else{
                        long millis = 2000;
                        logger.debug("sleep for 2 sec ");
                        sleepForGivenTime(millis);
                        downloadFileFromOneDriveWithFailedCase( cloudId, authorizationTokenElement,  fileName,
                                 chunkFile,  deviceUUID,  priorityWithDeviceUUID,  userName ,uploadedTimeStamp, retryCount, retryCountForException, isSync);
                        return bufferedInputStream;
                    
                }
        
    }
    }

    /**
     * Loop over Apache HttpClient. Each pass sends the current URL: a 200 ends with the stream, a
     * 401 refreshes the token and repeats, and a 429/503 waits Retry-After seconds and then ends
     * the loop. A 404 switches to the next folder variant in the same order as
     * downloadFileFromOneDriveWithPriority1, without its device step, and falls back to the first
     * URL once all variants are used. Other codes and exceptions repeat the same URL after a
     * doubling delay. retryCountFor429 comes from the caller and is 0 at every call shown.
     */
    public BufferedInputStream retryDownloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
            ChunkFile chunkFile, String deviceUUID, boolean priorityWithDeviceUUID, String userName, long uploadedTimeStamp, int retryCountFor429, boolean isSync) {

        logger.debug("Retrying file download form ODB");
        String pbFolderName = office365Dao.getOdbFolderName(1);
        PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
        String userNameInPath ="";
        if(!StringUtils.isEmpty(deviceUUID) && !isSync){
      userNameInPath = getUniqueODUserFolder(deviceUUID);
      logger.debug("....device unique id ....... "+userNameInPath);          
      }else if(!StringUtils.isEmpty(userName) && isSync ){
      	userNameInPath = getUniqueODUserFolder(userName);
      	logger.debug("device unique id : "+ userNameInPath);
      }
        String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),
                fileName, authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
        // Kept so the walk can return to the first URL after every variant has been used.
        String initialDownloadUrl = downloadurl;
        
        String proxyUserName = PCHelperConstant.getProxyUserName();
        String password = PCHelperConstant.getProxyPassword();
        String host = PCHelperConstant.getProxyHost();
        int port = PCHelperConstant.getProxyPort();
        BufferedInputStream bufferedInputStream = null;

         // Read only by the log lines after a 200.
         String originalPath = chunkFile.getCloudStoragePath();
         boolean incrementPath = false;
         boolean decrementPath = false;
         boolean newPathCheck = false;
         boolean newRetryPathCheck = false;
         boolean oldStylePath = false;
         boolean customOldStylePath = false;
         boolean increOldStylePath = false;
         boolean decreOldStylePath = false;
         boolean newPathCheckOnly = false;
         // retryCount grows on every non-200 pass and on every exception. The loop runs while it
         // is below maxRetryCount, which starts at 9 and rises by one for each numbered folder the
         // probe finds.
         int retryCount = 0;
         int newRetryPath = 1;
         int maxRetryCount = 9;
        int sleepMultiplier = 1;

        // Backoff for 401, for codes other than 404 and for exceptions starts at 5000 ms.
        // sleepForGivenTime doubles it after each sleep, giving 5 s, 10 s, 20 s and so on.
        long sleepTime = 5000l * sleepMultiplier;

        boolean retry; // retry flag
        do {
            // resetting retry flag at start of loop
            retry = false;
            HttpGet httpGet = null;
            int retryCountFor503 = 0;
            // Restarts from the stored path on every pass and changes only when a 404 picks a new
            // folder, so it affects logging alone.
            String modifiedPath = chunkFile.getCloudStoragePath();
            try {

                logger.debug(downloadurl + "......download path........." + retryCount);
                // A new HttpGet per pass picks up the current URL and the current token element.
                httpGet = new HttpGet(downloadurl);
                httpGet.addHeader(HttpHeaders.AUTHORIZATION, BEARER + authorizationTokenElementTemp.getAccessToken());
                httpGet.addHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose");
                httpGet.addHeader(HttpHeaders.CONTENT_TYPE, "*/*");
                if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
                    httpGet.addHeader(HttpHeaders.USER_AGENT, PCHelperConstant.getODBDecorationValue());
                    logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
                }

                HttpResponse result;
                // With all proxy settings present, a new client with proxy credentials is built
                // for this attempt and routed through host and port; otherwise HttpClientUtil
                // supplies the client.
                if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
                        && port > 0) {
                    logger.debug(" using proxy ...");
                    CredentialsProvider credsProvider = new BasicCredentialsProvider();
                    credsProvider.setCredentials(new AuthScope(host, port),
                            new UsernamePasswordCredentials(proxyUserName, password));
                    CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider)
                            .build();
                    HttpHost proxy = new HttpHost(host, port);
                    RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
                    httpGet.setConfig(config);
                    result = httpclient.execute(httpGet);

                } else {
                    logger.debug(" without proxy ...");

                    HttpClient httpclient = HttpClientUtil.getSSlConnection();
                    result = httpclient.execute(httpGet);

                }

                int responseCode = result.getStatusLine().getStatusCode();

                logger.debug("Retry Response status code: " + responseCode);
                if (responseCode == HttpStatus.OK.value()) {

                    // The entity stream is returned unread; the caller must consume and close it
                    // so the connection is released.
                    InputStream inputStream = result.getEntity().getContent();
                    bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
                    logger.debug(originalPath + "...Retry download url : " + downloadurl);
                    if (!originalPath.equals(modifiedPath)) {
                        logger.debug("....path modified......");
                    }

                } else if (responseCode == HttpStatus.UNAUTHORIZED.value()) {

                    // setting retry flag
                    retry = true;
                    // On 401 the loop repeats after the current backoff delay, which then doubles;
                    // the new token feeds the next pass's Authorization header.
                    retryCount++;
                    sleepTime = sleepForGivenTime(sleepTime);
                    authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElementTemp);

                } else if (responseCode == HttpStatus.TOO_MANY_REQUESTS.value()
                        ||responseCode == HttpStatus.SERVICE_UNAVAILABLE.value()) { //503 service unavailable
                    try {
                                        // Retrying for 429 based on Retry-After Header
                        retryCountFor429++;
                        retryCount++;
                        logger.debug("Reponse code is " + responseCode + " retryCountFor429 " + retryCountFor429
                                + " retryCount " + retryCount);
                        // Skipping retry for 429/503 if max retry count reached
                        if (retryCountFor429 > 3) {
                            // This limit throws inside the inner try, so the inner catch only logs
                            // it and no wait happens.
                            logger.debug("Response code is 429/503 reaches max retry so return");
                            throw new BaseException("Response code is 429/503 reaches max retry");
                        }
                        String value = result.getFirstHeader("Retry-After").getValue();
                        logger.debug("Retry-After ..." + value);

                        if (StringUtils.isEmpty(value)) {
                            logger.debug("..Retry-After is empty so set retry value as 3");
                            value = "3"; // giving 3 seconds as constant
                    }

                    // Whole seconds: "4" sleeps 4000 ms. retry stays false in this branch, so the
                    // loop ends after the wait and null is returned.
                    long waitTime = Long.parseLong(value); // parse header value
                    long millis = waitTime * 1000; // converting to millis
                    logger.debug("millis .." + millis);
                    sleepForGivenTime(millis);
                } catch (Exception e) {
                    logger.error("Exception :" + e.getMessage());

                }
            } else if (responseCode != HttpStatus.OK.value()) {
                // 404 and every other non-200 code repeat the loop. A 404 skips the doubling
                // backoff, sets it to 0 for the rest of this call and waits a fixed 2 seconds
                // instead.
                retry = true;
                retryCount++;
                if (responseCode != HttpStatus.NOT_FOUND.value()) {
                    sleepTime = sleepForGivenTime(sleepTime);
                } else {
                    sleepTime = 0;
                }
                logger.debug("..retry attempt for response code ...." + responseCode + "...." + retryCount + "....."
                        + authorizationTokenElementTemp.getEmailId());
                logger.debug("..retry url ...." + downloadurl);
                if (responseCode == HttpStatus.NOT_FOUND.value()) {
                    logger.debug("response code is 404 so sleep for 2 sec..");
                    sleepForGivenTime(2000);
                    logger.debug("sleep for 2 sec completed..");
                    // Worked order for stored path "5", retry value 10 and device folder F, one
                    // variant per 404: 6 without folder, F/10, F/15, F/11 then F/12 and on while
                    // each exists, F/4, F/6, 5 without folder, 15 without folder, 4 without
                    // folder, then the first URL again. With a non-positive retry value, the four
                    // retry-value steps are skipped. The retryCount cap of 9 allows nine requests
                    // in all unless probed folders raise it.
                    if(!increOldStylePath){
                		String cloudPath = chunkFile.getCloudStoragePath();
                		if(StringUtils.isNotEmpty(cloudPath)){
                			int path = Integer.parseInt(cloudPath);
                			path = path + 1;
                			cloudPath = ""+path;
                		}
                		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), "", cloudPath, pbFolderName);
                		modifiedPath = cloudPath;
                        logger.debug("...increOldStylePath..."+modifiedPath);
                		increOldStylePath = true;
                		
                	}else if (!newPathCheckOnly && PCHelperConstant.getRetryOdbFolderValue() > 0) {

						// Uses only the retry folder value as the folder number, under the device
						// folder.
						String cloudPath = chunkFile.getCloudStoragePath();
						cloudPath = "" + PCHelperConstant.getRetryOdbFolderValue();
						downloadurl = PCHelperConstant.getLibraryDownloadUrl(
								authorizationTokenElementTemp.getSharePointUrl(), fileName,
								authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath, pbFolderName);
						newPathCheckOnly = true;
						modifiedPath = cloudPath;
						logger.debug("...newPathCheck ..." + modifiedPath);

					}else if(!newPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0 ){
                         
                         		// The cloud path plus the retry value, under the device folder.
                         		String cloudPath = chunkFile.getCloudStoragePath();
                         		if(StringUtils.isNotEmpty(cloudPath)){
                         			int path = Integer.parseInt(cloudPath);
                         			path = path + PCHelperConstant.getRetryOdbFolderValue();
                         			cloudPath = ""+path;
                         		}
                         		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath, pbFolderName);
            					newPathCheck = true;
            					modifiedPath = cloudPath;
                                logger.debug("...newPathCheck ..."+modifiedPath);
                            	
                    		}else if(!newRetryPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0){
                    		logger.debug("...Inside new logic...");
                    		// The probe checks the device folder under PB for retry value plus
                    		// newRetryPath. While it exists, the URL points into it, and both the
                    		// offset and maxRetryCount rise, so each found folder also earns one
                    		// more pass. When one is missing, the URL stays as before and the
                    		// branch closes.
                    		int retryPath = PCHelperConstant.getRetryOdbFolderValue()+newRetryPath;
                    		String cloudPath = ""+retryPath;
                    		logger.debug("...retryPath..." + retryPath);
                    		logger.debug("...downloadurl..."+downloadurl);
        					String folderExistsPath = PCHelperConstant.getZallaviaLibraryUrlForFolderCheck(authorizationTokenElementTemp.getSharePointUrl(), authorizationTokenElementTemp.getAccountId(), "PB/"+userNameInPath + "/" + retryPath);
        					boolean isFolderExists = office365Dao.isFolderExists(folderExistsPath, authorizationTokenElementTemp.getAccessToken());
        					logger.debug(isFolderExists+"...isFolderExists..."+folderExistsPath);
        					if(isFolderExists){
                        		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath, pbFolderName);
                        		modifiedPath = cloudPath;
                        		newRetryPath++;
                        	    maxRetryCount++;
        					}else{
        					     newRetryPathCheck = true;
        					     logger.debug("...Folder not exists....");
                          		}
                        		logger.debug("...newPathCheck ..." + modifiedPath);
                            	
                    		}else if (!decrementPath){
                    		// The cloud path minus one, under the device folder.
                    		String cloudPath = chunkFile.getCloudStoragePath();
                    		if(StringUtils.isNotEmpty(cloudPath)){
                    			int path = Integer.parseInt(cloudPath);
                    			path = path - 1;
                    			cloudPath = ""+path;
                    		}
                    		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath, pbFolderName);
            				decrementPath = true;
                            modifiedPath = cloudPath;
            				logger.debug("...decre new path..."+modifiedPath);
                    	}else if(!incrementPath){
                    		// The cloud path plus one, under the device folder.
                    		String cloudPath = chunkFile.getCloudStoragePath();
                    		if(StringUtils.isNotEmpty(cloudPath)){
                    			int path = Integer.parseInt(cloudPath);
                    			path = path + 1;
                    			cloudPath = ""+path;
                    		}
                    		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath, pbFolderName);
            				modifiedPath = cloudPath;
                    		logger.debug("...incre new path..."+modifiedPath);
                        	incrementPath = true;
                    }else if(!oldStylePath){
                    		// The stored path unchanged, without the device folder.
                    		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), "", chunkFile.getCloudStoragePath(), pbFolderName);
        					oldStylePath = true;
        					logger.debug("...oldStylePath restore ...");
                    	}else if(!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue() > 0 ){
                        		
                        		// The cloud path plus the retry value, without the device folder.
                        		String cloudPath = chunkFile.getCloudStoragePath();
                         		if(StringUtils.isNotEmpty(cloudPath)){
                         			int path = Integer.parseInt(cloudPath);
                         			path = path + PCHelperConstant.getRetryOdbFolderValue();
                         			cloudPath = ""+path;
                         		}
                         		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), "", cloudPath, pbFolderName);
                        		customOldStylePath = true;
                        		modifiedPath = cloudPath;
                                logger.debug("...customOldStylePath retryodbValue ..."+modifiedPath);
                            	
                            	}
                    		else if(!decreOldStylePath){
                        		
                        		// The cloud path minus one, without the device folder.
                        		String cloudPath = chunkFile.getCloudStoragePath();
                        		if(StringUtils.isNotEmpty(cloudPath)){
                        			int path = Integer.parseInt(cloudPath);
                        			path = path - 1;
                        			cloudPath = ""+path;
                        		}
                        		downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName, authorizationTokenElementTemp.getAccountId(), "", cloudPath, pbFolderName);
                        		decreOldStylePath = true;
                                modifiedPath = cloudPath;
                                logger.debug("...decreOldStylePath..."+modifiedPath);
                            	
                            	} else{
                    			// After all variants, each further 404 goes back to the first URL
                    			// until retryCount reaches the cap.
                    			logger.debug("file find in any where so attempt once in initial path");
                                downloadurl = initialDownloadUrl;
                                logger.debug("...initialDownloadUrl..." + downloadurl);
                                
                    	}
                }

            } 

            } catch (Exception e) {
                // setting retry flag
                retry = true;
                // Exceptions set retry and repeat the current URL after the backoff delay, which
                // then doubles.
                retryCount++;
                sleepTime = sleepForGivenTime(sleepTime);
                logger.trace("" + e);
                logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
            }

        } while (retry && retryCount < maxRetryCount);

        // Null when no pass received a 200.
        return bufferedInputStream;
    }

    // builds a folder name from the md5 of the given id, converted to base 36
    private static String getUniqueODUserFolder(String uniqueId) {

        // Empty or null input gives an empty result, which the URL builders receive as an empty
        // folder segment.
        String convertedString = "";
        if (!StringUtils.isEmpty(uniqueId)) {
            String md5Val = MD5Generator.generateMD5OfString(uniqueId);
            // Reads the first eight bytes of the digest string (platform default charset) as one
            // big-endian long, so the string needs at least eight bytes or getLong throws
            // BufferUnderflowException. Long.toString in radix 36 then yields digits 0-9 and a-z,
            // with a leading minus sign for a negative long. The same input always gives the same
            // folder name.
            Long l = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
            convertedString = Long.toString(l, 36);
        }
        return convertedString;
    }
    
    /**
     * Sleeps for the given milliseconds and returns twice that value for use as the next backoff,
     * e.g. 5000 returns 10000, and 0 sleeps nothing and returns 0. An interrupted sleep returns
     * the value undoubled. A negative value makes Thread.sleep throw IllegalArgumentException,
     * which propagates to the caller.
     */
    private long sleepForGivenTime(long sleepTime) {
        long sleepTimeTemp = sleepTime;
        try {
            logger.debug("SleepTime is" + sleepTimeTemp);

            Thread.sleep(sleepTimeTemp);
            final int sleepMultiplier = 2;
            sleepTimeTemp = sleepMultiplier * sleepTimeTemp;
        } catch (InterruptedException e1) {
            logger.error("Thread interupted error");
        }

        return sleepTimeTemp;

    }

}
