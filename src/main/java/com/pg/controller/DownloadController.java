/*
 * Spring MVC endpoints that stream restored backup files to clients and answer file-metadata
 * lookups. Most download endpoints build a RestoreElement from request headers, refuse a
 * quarantined source device with status 452, and hand off to downloadFiles. downloadFiles records
 * progress, then pages through DownloadService calls, writing into one multipart-style response
 * until a stop condition is met. The external-file endpoint first fetches a PCI token and a salt
 * key over HTTP from the configured paracloud URL, then restores the file. Every service or DAO
 * call that takes a numeric cloud id receives 1, and request state lives only in locals.
 */
package com.pg.controller;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.zallavia.pcbd.dao.impl.DeviceDaoImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.element.RestoreElementList;
import com.pg.element.SharedFileImageElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.BackupService;
import com.pg.service.DownloadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.ModelAndView;

/**
 * Holds no per-request state in fields: the fields are injected collaborators plus constants, so
 * concurrent requests share only the services.
 */
@Controller
public class DownloadController {

	
	private static Logger logger = LogManager.getLogger(DownloadController.class);
	
	/**
	 * Prefix for the debug line logged when downloadFromPG rejects a path.
	 */
	private static final String FILE_NOT_FOUND=" file not found  ...........";
	
	@Autowired
	private DownloadService downloadService;
	
	@Autowired
	private UploadService uploadService;
	
	@Autowired
	private UtilService utilService;
	
	@Autowired
	private BackupService backupService;
	
	@Autowired
	private DeviceDaoImpl deviceDaoImpl;
	
	/**
	 * Compared case-insensitively with the error code of the device's last restore batch after
	 * each page in downloadFiles; a match ends the loop with status 429.
	 */
	private static final String STOP_BACKUP_ERROR_CODE = "1207";

	/**
	 * Reads the identifying headers, fetches a PCI token and then a salt key, and asks
	 * downloadService to restore the file for external storage. It copies the DownloadTO's size
	 * and MD5 into the response headers. The body is only a metadata element. The status comes
	 * from the servlet response, so it is 200 on success and 500 after any exception; on failure
	 * the element is returned with no fields set.
	 */
	@RequestMapping(value="/download/externalFile/", method=RequestMethod.GET)
		public ResponseEntity<SharedFileImageElement> downloadExternalFile(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("  DOWNLOAD ExternalFile  STARTED ....");

		SharedFileImageElement element = new SharedFileImageElement();
		try{			
				String fileName = request.getHeader("file-name");
				String folderPath = request.getHeader("file-path");
				String deviceUUID = request.getHeader("deviceUUID");
				String cloudName = request.getHeader("cloudName");
				String userName = request.getHeader("userName");
				String backupId = request.getHeader("backupId");
				String gatewayName = "db-001.gateway.example";
				PciAuthorizationTokenElement pciAuthorizationTokenElement=getPciAuthorizationTokenElement(cloudName, userName);
				// May be null if the key request failed or returned no saltKey header; the value
				// is passed on unchanged.
				String saltKey = getEncryptedKey(cloudName);
				// Logs only whether a key arrived, never the key itself.
				logger.debug("  SALT KEY received ..................... " + (saltKey != null));
				DownloadTO downloadTO = downloadService.restoreFileForExternalStorage(pciAuthorizationTokenElement, fileName, folderPath, saltKey, deviceUUID, backupId, gatewayName, true);
				
				// A null DownloadTO throws here and falls into the catch, which turns the whole
				// call into a 500.
				response.addHeader("file-size", String.valueOf(downloadTO.getSize()));
				response.setStatus(HttpStatus.OK.value());
				response.addHeader("fileMD5", downloadTO.getMd5());
				
				element.setFileName(fileName);
				element.setCloudName(cloudName);
				element.setUserName(userName);
				element.setSharedForDownload(true);
				element.setSharedTimeStamp(System.currentTimeMillis());
				element.setDevicePath("download/filename");
				logger.debug(fileName +"  DOWNLOAD ExternalFile  Completed ...."+userName);
				
				response.setStatus(HttpStatus.OK.value());
							
		} catch(Exception e) {
			logger.trace(""+e);
			logger.error("  UNALBE TO DOWNLOAD FILE "+e.getMessage());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
		logger.debug("  DOWNLOAD ExternalFile  Completed ....");

		// Mirrors whatever status was last set on the servlet response into the ResponseEntity.
		return new ResponseEntity<SharedFileImageElement>(element, HttpStatus.valueOf(response.getStatus()));
	}
	/**
	 * Sends a GET to the paracloud pcitoken URL for the cloud, carrying the user name as a header,
	 * and uses only a Jackson converter, so the body must be JSON. The parsed element is stamped
	 * with the user and cloud names. The request factory is destroyed after the call, and a
	 * failure there is only logged. Errors from exchange, or a null body at setUserName, propagate
	 * to the caller, where downloadExternalFile's catch turns them into a 500.
	 */
	private PciAuthorizationTokenElement getPciAuthorizationTokenElement(String cloudName, String userName){
		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
		 
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		 
		 List<HttpMessageConverter<?>> messageConverters = new ArrayList();
		   messageConverters.add(new MappingJackson2HttpMessageConverter());
		restTemplate.setMessageConverters(messageConverters);
	        HttpHeaders headers = new HttpHeaders();
 
	        headers.add("userName", userName);
	        HttpEntity<String> entity = new HttpEntity("parameters",headers);
	        String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()+"/paracloud/cloud/"+cloudName+"/pcitoken";
	        ResponseEntity<PciAuthorizationTokenElement> result = restTemplate.exchange(url, HttpMethod.GET, entity, PciAuthorizationTokenElement.class);
	       
	    PciAuthorizationTokenElement pciAuthorizationTokenElement =result.getBody();
	    pciAuthorizationTokenElement.setUserName(userName);
	    pciAuthorizationTokenElement.setCloudName(cloudName);
	        try{
	        	reqFactory.destroy();
	        }catch(Exception e){
				logger.trace(""+e);
				logger.error("Exception While Getting PCI Authorization Token Element :"+e.getMessage());
	        }
	        return pciAuthorizationTokenElement;
	}
	
	/**
	 * Returns 200 with an empty element and touches no service, so it only shows that the
	 * controller is reachable.
	 */
	@RequestMapping(value="/ping1", method=RequestMethod.GET)
	public ResponseEntity<SharedFileImageElement> testping() {
		logger.debug(" Inside privacy gateway ....");
		SharedFileImageElement element = new SharedFileImageElement();
		
		logger.debug(" end of privacy gateway ....");
		return new ResponseEntity<SharedFileImageElement>(element, HttpStatus.OK);
	
	}

	/**
	 * POSTs an empty multipart body to the cloud's encryptionKey URL and takes the key from a
	 * response header named saltKey. Any exception is logged and yields null. The finally block
	 * releases the connection and shuts down the client's connection manager, so that client must
	 * not be reused after this call.
	 */
	private String getEncryptedKey( String cloudName){
		logger.debug(" getEncryptedKey ..... ");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		HttpPost httpPost = null;
		String saltKey = null;
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()+"/paracloud/cloud/"+cloudName+"/load/encryptionKey/";
		
		httpPost = new HttpPost(url);
		HttpResponse response = null;
		try {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			  
			httpPost.setEntity(entity);
			
			response = httpclient.execute(httpPost);	
			Header[] headerarr = response.getAllHeaders();

			// The loop does not break and header names are compared case-sensitively, so the last
			// header named exactly saltKey wins.
			for (Header header : headerarr) {
				if ("saltKey".equals(header.getName())) {
					saltKey = header.getValue();
					logger.debug("Recieved salt key ..... ");
				}
			}
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Getting Encyption Key :"+e.getMessage());
		} finally {
			httpPost.releaseConnection();
			httpclient.getConnectionManager().closeIdleConnections(1L, TimeUnit.MICROSECONDS);
			httpclient.getConnectionManager().shutdown();
		}
		return saltKey;
	}
	
	/**
	 * Builds one RestoreElement from the headers and resolves cloud 1 and the device for the
	 * deviceUUID header. It then calls backupService.getChildrenForAgent for the device path, and
	 * only after that does it stream with encoding enabled. The restoreDeleted flag defaults to
	 * false here, while downloadFiles defaults the same header to true.
	 */
	@RequestMapping(value="versions/{versionNumber}/cloud/{cloudName}/portal/restoretoonedrive", method=RequestMethod.GET)
	public void restoreToOnedriveFromPortal(HttpServletRequest request, HttpServletResponse response){
		logger.debug("calling  new API..../download/files/");
		List<RestoreElement> restoreElements = new ArrayList();
		RestoreElement restoreElement = this.getRestoreElementFromRequesttoFLS(request);
		restoreElements.add(restoreElement);
		Cloud cloud = utilService.getCloud(1);
		Device device = utilService.getDeviceForUUID(1,restoreElement.getDeviceUUID());
		String serverModifiedTime ="";
		boolean isrestoreDeletedFile = false ;
		// The point-in-time timestamp stays an empty string when the header is missing or empty.
		if(!StringUtils.isEmpty(request.getHeader("pointIntimeRestoreTimeStamp"))){
			serverModifiedTime = request.getHeader("pointIntimeRestoreTimeStamp");								
		}
		String restoreDeletedFileStr = request.getHeader("restoreDeletedFile");
		if (!StringUtils.isEmpty(restoreDeletedFileStr)) {
			// Boolean.valueOf yields true only for "true", ignoring case; any other non-empty
			// value gives false.
			isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
		}
		

		backupService.getChildrenForAgent(1,cloud.getCloudName(), restoreElement.getDevicePath(), device,true,serverModifiedTime,isrestoreDeletedFile);
		downloadFiles(request, response, restoreElements, true);
	}
	
	/**
	 * Same flow as the versioned FLS endpoint, but streams with encoding disabled. The device is
	 * looked up by the sourceDeviceUUID header, not by the element's deviceUUID.
	 */
	@RequestMapping(value="/download/files/", method=RequestMethod.GET)
	public void downloadAllFilesForDevicePath(HttpServletRequest request, HttpServletResponse response){
		logger.debug("calling ..../download/files/");
		List<RestoreElement> restoreElements = new ArrayList();
		RestoreElement restoreElement = this.getRestoreElementFromRequesttoFLS(request);
		restoreElements.add(restoreElement);

		String sourceDeviceUUID = request.getHeader("sourceDeviceUUID");
		logger.debug("........sourceDeviceUUID......."+sourceDeviceUUID);
		
		Device device = deviceDaoImpl.getDeviceInfoByUUID(1, restoreElement.getCloudName(),sourceDeviceUUID);

		// A quarantined device gets status 452 and an empty body; no multipart preamble is
		// written.
		if(device.isQuarantineDevice()){
			logger.debug("........DEVICE_QUARANTINED........"+sourceDeviceUUID);
			response.setStatus(452);
			return;
		}

		downloadFiles(request, response, restoreElements, false);
	 	
	}
	
	/**
	 * Versioned variant of the single-element download: the quarantine check is the same, and the
	 * stream is written with encoding enabled.
	 */
	@RequestMapping(value="versions/{versionNumber}/cloud/{cloudName}/download/files", method=RequestMethod.GET)
	public void downloadAllFilesForDevicePathForFLS(HttpServletRequest request, HttpServletResponse response){
		logger.debug("calling  new API..../download/files/");
		List<RestoreElement> restoreElements = new ArrayList();
		RestoreElement restoreElement = this.getRestoreElementFromRequesttoFLS(request);
		restoreElements.add(restoreElement);
		
		String sourceDeviceUUID = request.getHeader("sourceDeviceUUID");
		logger.debug("........sourceDeviceUUID......."+sourceDeviceUUID);
		
		Device device = deviceDaoImpl.getDeviceInfoByUUID(1, restoreElement.getCloudName(),sourceDeviceUUID);

		if(device.isQuarantineDevice()){
			logger.debug("........DEVICE_QUARANTINED........"+sourceDeviceUUID);
			response.setStatus(452);
			return;
		}

		downloadFiles(request, response, restoreElements,true);
	 	
	}
	
	/**
	 * Takes the elements from the JSON body as sent, and uses the cloudName path variable only for
	 * the quarantine lookup. An empty list fails at the first get(0) inside downloadFiles' try,
	 * which sets status 500.
	 */
	@RequestMapping(value="versions/{versionNumber}/cloud/{cloudName}/download/files/all", method=RequestMethod.POST)
	public void downloadAllFilesForDevicePathForFLSAll(@PathVariable("cloudName") String cloudName, @RequestBody RestoreElementList restoreElementList, HttpServletRequest request, HttpServletResponse response){
		logger.debug("calling  new API..../download/files/all");
		
		String sourceDeviceUUID = request.getHeader("sourceDeviceUUID");
		Device device = deviceDaoImpl.getDeviceInfoByUUID(1, cloudName,sourceDeviceUUID);

		if(device.isQuarantineDevice()){
			logger.debug("........DEVICE_QUARANTINED........"+sourceDeviceUUID);
			response.setStatus(452);
			return;
		}
		
		downloadFiles(request, response, restoreElementList.getRestoreElements(),true);
	 	
	}
	
	
	
	 /**
	  * First it parses paging, sync and progress headers and saves restore progress. Next it
	  * resolves the user and writes a boundary declaration line. It then loops, asking
	  * DownloadService for one page per pass with a rising skipValue, until the service returns
	  * -1. Sync requests, a backupId on the first element, and the stop error code also end the
	  * loop. After the loop it writes the closing delimiter. Numeric headers that fail to parse
	  * throw into the generic catch, which sets 500.
	  */
	 private void downloadFiles(HttpServletRequest request, HttpServletResponse response,List<RestoreElement> restoreElements,boolean isEncodeEnable){
		String restorePath="";
		String deviceMntPath = "";
		// Defaults to true when the restoreDeleted header is absent; restoreToOnedriveFromPortal
		// defaults the same header to false.
		boolean isrestoreDeletedFile = true;
		int skipValue = 0;
		long count = 0;
		long downloadedCount=0;
		
		long restoredFoldersCount =0;
		long foldersToRestoreCount =0;
		long restoredSize=0;
		long totalRestorableSize=0;
		
		try{
			logger.debug("Restore Elements : "+restoreElements.size());
			String sourceDeviceUUID = request.getHeader("sourceDeviceUUID");
			logger.debug("................."+request.getHeader("sourceDeviceUUID"));
			String isChunkLevelRestore = request.getHeader("restore-by-chunks");
			String skipValueStr = request.getHeader("skip-value");
			String countStr = request.getHeader("count");
			boolean isSync = false;
			if(!StringUtils.isEmpty(request.getHeader("isSync"))){
				isSync = Boolean.parseBoolean(request.getHeader("isSync"));
			}
			
			String serverModifiedTime ="";
			if(!StringUtils.isEmpty(request.getHeader("pointIntimeRestoreTimeStamp"))){
				serverModifiedTime = request.getHeader("pointIntimeRestoreTimeStamp");								
			}
			String isImmediateFolderLevel = request.getHeader("immediate-folder-level");
			if(!StringUtils.isEmpty(skipValueStr)){
				skipValue = Integer.valueOf(skipValueStr);
			}
			// Seeds the running count from the count header. Each service call receives the
			// current value and its return replaces it.
			if(!StringUtils.isEmpty(countStr)){
				downloadedCount = Long.valueOf(countStr);
			}
			
			//for folder download progress
			String restoredFoldersCountStr = request.getHeader("restored-folders-count");
			String foldersToRestoreCountStr = request.getHeader("folders-to-restore-count");
			String restoredSizeStr = request.getHeader("restored-size");
			String totalRestorableSizeStr = request.getHeader("totalRestorableSize");
			
			String restoreDeletedFileStr = request.getHeader("restoreDeletedFile");
			if (!StringUtils.isEmpty(restoreDeletedFileStr)) {
				isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
			}
			logger.debug("...isrestoreDeletedFile..."+isrestoreDeletedFile);
			logger.debug("...restoredFoldersCountStr..."+restoredFoldersCountStr);
			logger.debug("...foldersToRestoreCountStr..."+foldersToRestoreCountStr);
			logger.debug("...restoredSizeStr..."+restoredSizeStr);
			logger.debug("...totalRestorableSize..."+totalRestorableSizeStr);
			
			if(!StringUtils.isEmpty(restoredFoldersCountStr)){
				restoredFoldersCount = Long.valueOf(restoredFoldersCountStr);
			}
			if(!StringUtils.isEmpty(foldersToRestoreCountStr)){
				foldersToRestoreCount = Long.valueOf(foldersToRestoreCountStr);
			}
			
			if(!StringUtils.isEmpty(restoredSizeStr)){
				restoredSize = Long.valueOf(restoredSizeStr);
			}
			if(!StringUtils.isEmpty(totalRestorableSizeStr)){
				totalRestorableSize = Long.valueOf(totalRestorableSizeStr);
			}
			
			// Runs before any page is fetched, so the saved progress reflects the counters the
			// client sent with this request.
			updateRestoreProgress(restoredFoldersCount, foldersToRestoreCount,restoredSize, sourceDeviceUUID,totalRestorableSize);	
			
			
			int cloudId = 1;
			Cloud cloud = utilService.getCloud(cloudId);
			String userName;
			// A sync request resolves the user from sourceDeviceUUID; otherwise it uses the first
			// element's deviceUUID.
			if(isSync){
				userName = utilService.getUserNameFromDevice(cloudId, sourceDeviceUUID);
			}else{
				userName = utilService.getUserNameFromDevice(cloudId,restoreElements.get(0).getDeviceUUID());
			}
			logger.debug("##Start of full restore of device .... "+ userName +" ... device .... "+ sourceDeviceUUID);
			try {
				// The body is framed by hand: this first line declares the boundary, and the
				// closing delimiter is written after the loop. A failure here is only logged, and
				// the loop still runs.
				response.setContentType("text/html; charset=UTF-8");
				response.getOutputStream().println("Content-Type: multipart/form-data;boundary=--PARABLUEOF");
			} catch (IOException e2) {
				logger.trace(""+e2);
				logger.error("Exception While Downloading All Files For Device Path :"+e2.getMessage());
			}
			boolean downloadCompleted = false;
			// The same map instance is passed to every call in the loop, so whatever the service
			// stores in it persists across pages of this request.
			Map<String, Long> fileVersionMap = new HashMap();
			while(downloadCompleted == false){
				// With no restore-by-chunks header the original service method is used. Any
				// non-empty value selects restoreFilesFromCloudNew, which also receives the
				// immediate-folder-level, restoreDeleted and isSync values.
				if(StringUtils.isEmpty(isChunkLevelRestore)){
					downloadedCount = downloadService.restoreFilesFromCloud(cloud, restoreElements, userName, response, skipValue, count, downloadedCount,fileVersionMap,isEncodeEnable,serverModifiedTime);
				}else{
					downloadedCount = downloadService.restoreFilesFromCloudNew(cloud, restoreElements, userName, response, skipValue, count, downloadedCount,fileVersionMap,isImmediateFolderLevel,isEncodeEnable,serverModifiedTime,isrestoreDeletedFile,isSync);
				}
				// Advances one page per pass: with skip-value 3 the calls use 3, then 4, then 5,
				// until a stop condition is met.
				skipValue++;
				// Sync requests and requests naming a backupId force the -1 sentinel, so the loop
				// runs exactly once for them.
				if (isSync) {
					downloadedCount = -1L;				
				}
				if(!StringUtils.isEmpty(restoreElements.get(0).getBackupId())){
					downloadedCount = -1L;				
				}
				// -1 is the completion sentinel. Headers set after the response is committed are
				// ignored by the servlet container, so isDownloadComplete reaches the client only
				// if it is set before the first flush.
				if(downloadedCount==-1){
					response.setHeader("isDownloadComplete", Boolean.TRUE.toString());  
					downloadCompleted = true;
					logger.error("Download completed .... ");
				}
				else{
					response.setHeader("isDownloadComplete", Boolean.FALSE.toString());  
					logger.error(downloadedCount+" ... Download not completed .... "+skipValue);
				}
				
				// Checked after every page, and only when sourceDeviceUUID is present. The break
				// still reaches the closing delimiter below, so the client receives a terminated
				// stream with status 429.
				if(StringUtils.isNotEmpty(sourceDeviceUUID)){
					BackupBatch lastRestoreBatch = utilService.getLastRestoreBatch(1, sourceDeviceUUID);
					if(lastRestoreBatch != null && StringUtils.isNotEmpty(lastRestoreBatch.getErrorCode())) {
						logger.debug("............batch......."+lastRestoreBatch.getErrorCode());
						if(lastRestoreBatch.getErrorCode().equalsIgnoreCase(STOP_BACKUP_ERROR_CODE)){
							response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
							// stop the restore but still terminate the multipart stream
							break;
						}
					}
				}
				
				// A 451 status left by the service is only logged; the loop keeps going.
				if(response.getStatus()==451){
					logger.debug("file download failed file md5 is blocked >>>>>>>>>>>$$$$$$$$$$$$ ");
				}
			}
			
			response.getOutputStream().println();
			
			// The closing delimiter is the declared boundary "--PARABLUEOF" with "--" added before
			// and after it, ending the multipart body.
			response.getOutputStream().write("----PARABLUEOF--\r\n".getBytes());
			response.getOutputStream().close();
		}catch(BlukryptClientAbortException e){
			logger.trace(""+e);
			logger.error("Exception",e);
			logger.error("Client aborted ........"+e.getErrMsg());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}catch(Exception e) {
			logger.trace(""+e);
			logger.error("Exception",e);
			logger.error("  UNALBE TO DOWNLOAD FILE ",e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}finally{
			// Closes the output stream on every path, including early parse failures, so the
			// client always sees the response end. IOExceptions here, such as from a disconnected
			// client, are only logged.
			try{
		 		logger.debug( restorePath +" inside finally block ..... "+deviceMntPath);
		 		
				response.getOutputStream().close();
				
 			} catch( IOException e){
 				logger.trace(""+e);
 				logger.error("Exception",e);
 				logger.error("Client abort exception ......"+e.getMessage());
 			}
			
		}
		logger.debug(" download completed .... ");
	}
	 
	 /**
	  * Saves a progress event only when folders-to-restore-count is non-zero and a source device
	  * is known. Restored size maps to totalsize, the folders-to-restore count to the total files
	  * for restore, and the restored-folders count to the per-folder restore count. Example:
	  * values 10, 4 and 2048 are saved as-is under cloud 1, while a folder count of 0 saves
	  * nothing.
	  */
	 private void updateRestoreProgress(long restoredFoldersCount,
				long foldersToRestoreCount, long restoredSize, String sourceDeviceUUID,long totalRestorableSize) {
		 
		 if(foldersToRestoreCount!=0 && !StringUtils.isEmpty(sourceDeviceUUID)){
			 logger.debug("......saving.....");		 	
			 RestoreProgressEvents events = new RestoreProgressEvents();
			 events.setDeviceUUID(sourceDeviceUUID);
			 events.setTotalsize(restoredSize);
			 events.setTotalNoOfFilesForRestore(foldersToRestoreCount);
			 events.setTotalNoOfRestoreFilesForFolder(restoredFoldersCount);
			 events.setTotalRestorableSize(totalRestorableSize);
			 utilService.saveOrUpdateRestoreForEndPoint(1, events);
		 }
		
	}
	/**
	 * Recursively deletes restorePath when it is non-empty and exists. A failed delete is logged,
	 * not thrown.
	 */
	private void deleteDirs(String restorePath, String deviceMntPath){
		if(!StringUtils.isEmpty(restorePath)){
			 File  restoreDir = new File(restorePath);
			 if(restoreDir.exists()){
				 try {
					FileUtils.forceDelete(restoreDir);
				} catch (IOException e1) {
					logger.debug(" Unable to delete ... "+e1);
					logger.error(" Unable to delete ... "+e1.getMessage());
					logger.error(" unable to delete ... "+restoreDir);
				}
			 }
		 }			
	}
		
	 
	 /**
	  * Copies the restore headers into a new element. The start timestamp and restore-to-onedrive
	  * are set only when non-empty. downloadAllVersions is true only when its header parses as
	  * true. All other fields are copied as-is and may be null when their header is missing.
	  */
	 private RestoreElement getRestoreElementFromRequesttoFLS(HttpServletRequest request){		
		    RestoreElement restoreElement = new  RestoreElement();
			String deviceUUID = request.getHeader("deviceUUID");
			String cloudName = request.getHeader("cloudName");
			String restoreId = request.getHeader("restoreBatchId");
			String headerEncoding = request.getHeader("header-encoding");
			String devicePath = request.getHeader("devicePath");
			String fileName = request.getHeader("fileName");
			String restoreToODB = request.getHeader("restore-to-onedrive");
			String restoreStartTime = request.getHeader("restore-start-timestamp");
			if(!StringUtils.isEmpty(restoreStartTime)){
				restoreElement.setRestoreStartTime(restoreStartTime);				
			}
			if(!StringUtils.isEmpty(restoreToODB)){
				restoreElement.setRestoreToOnedrive(Boolean.parseBoolean(restoreToODB));			
			}
			if(StringUtils.isNotEmpty(headerEncoding)) {
				if("base64".equalsIgnoreCase(headerEncoding) && StringUtils.isNotEmpty(devicePath)) {
				}
				if("base64".equalsIgnoreCase(headerEncoding) && StringUtils.isNotEmpty(fileName)) {
				}
			}
			String downloadAllVersions = request.getHeader("downloadAllVersions");
			String backupId = request.getHeader("backupId");
			boolean isDownloadAllVersions = false;
			if(!StringUtils.isEmpty(downloadAllVersions)){
				isDownloadAllVersions = Boolean.parseBoolean(request.getHeader("downloadAllVersions"));	
			}
			
			
			restoreElement.setDeviceUUID(deviceUUID);
			restoreElement.setCloudName(cloudName);
			restoreElement.setRestoreBatchId(restoreId);
			restoreElement.setDevicePath(devicePath);
			restoreElement.setFileName(fileName);
			restoreElement.setDownloadAllVersions(isDownloadAllVersions);
			restoreElement.setBackupId(backupId);
			return restoreElement;
		}
		
		
	/**
	 * Serves a file by the absolute path in the filePath header. It returns 204 when the file is
	 * missing or BaseController.isInsideMountPoint rejects it; otherwise it reads the whole file
	 * into memory and returns the bytes with 200.
	 */
	@RequestMapping(value="download/frompg/", method=RequestMethod.GET)
	public ResponseEntity<byte[]> downloadFromPG(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String filePath = request.getHeader("filePath");
		logger.error("start download/frompg/ path .........."+filePath);
		
		File file = new File(filePath);
		// The existence test runs first, and both a missing file and a path outside the mount
		// point get 204 rather than 404.
		if(!file.exists() || !BaseController.isInsideMountPoint(file)){
			logger.debug(FILE_NOT_FOUND+filePath);
			return new ResponseEntity( HttpStatus.NO_CONTENT);
		}
		
		byte[] array;

			array = Files.readAllBytes(file.toPath());

		ResponseEntity<byte[]> entity = new ResponseEntity(array,HttpStatus.OK);
		logger.error("end of  download/frompg/ ... ...........");
		
		return entity;
	}
	
	/**
	 * Looks up backup file info by the cloudName and backupId headers; the same-named query
	 * parameters are only logged. A null result gives 204.
	 */
	@RequestMapping(value="get/fileInfo/", method=RequestMethod.GET)
	public ResponseEntity<FileInfo> getFileInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String cloudName = request.getHeader("cloudName");
		String backupId = request.getHeader("backupId");
		logger.error(backupId+" get/fileInfo/  ..........."+cloudName);

		String cloudNameParam = request.getParameter("cloudName");
		String backupIdParam = request.getParameter("backupId");
		logger.error(backupIdParam+" get/fileInfo/param  ..........."+cloudNameParam);

		FileInfo fileInfo=uploadService.getBackupFileInfo(cloudName,"","",backupId);
		
		
		if(fileInfo==null){
			logger.debug(cloudName+" file not found  ..........."+backupId);
			return new ResponseEntity( HttpStatus.NO_CONTENT);
		}
		
		ResponseEntity<FileInfo> entity = new ResponseEntity(fileInfo,HttpStatus.OK);
		logger.error(" end of "+" get/fileInfo/  ... ...........");

		return entity;
	}
	@RequestMapping(value="get/user/fileInfo/", method=RequestMethod.GET)
	public ResponseEntity<FileInfo> getUserFileInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String cloudName = request.getHeader("cloudName");
		String userName = request.getHeader("userName");
		String backupId = request.getHeader("backupId");
		logger.error(backupId+" get/fileInfo/  ..........."+cloudName+"...userName.."+userName);
			logger.debug(cloudName+" file not found  ..........."+backupId);
			return new ResponseEntity( HttpStatus.NO_CONTENT);
	}
	
	/**
	 * Expects the deviceUUID, userName and odItemId headers Base64-encoded, and decodes them
	 * before resolving the device and its backup image. A missing image yields 204. Otherwise the
	 * metadata is returned in response headers with status 200, and the jsonview body carries no
	 * model entries.
	 */
	@RequestMapping(value="/fileInfo/details", method=RequestMethod.GET)
	public ModelAndView getFileDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		String deviceUUID  = request.getHeader("deviceUUID");
		String userName = request.getHeader("userName");
		String odItemId = request.getHeader("odItemId");
		int cloudId = 1;
		Cloud cloud = utilService.getCloud(cloudId);
		deviceUUID = decodeBase64UTFString(deviceUUID);
		userName = decodeBase64UTFString(userName);
		odItemId = decodeBase64UTFString(odItemId);
		
		
		logger.error(userName+" /fileInfo/details  ..........."+deviceUUID+"...userName.."+odItemId);
		Device device = utilService.getDeviceForUUID(cloudId,deviceUUID);
		BackUpImage backUpImage =  utilService.getBackupImageFile(cloudId, odItemId,device);
		if(backUpImage==null){
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		}else{
			String fileName="";
			fileName = backUpImage.getFileName();
			if(!StringUtils.isEmpty(fileName)){
				// Non-empty names and paths are sent back Base64-encoded, matching the encoding
				// expected on the incoming headers, so characters a header cannot carry come
				// through as ASCII.
				fileName = encodeBase64UTFString(fileName);
			}
			String filePath="";
			filePath = backUpImage.getDevicePath();
			if(!StringUtils.isEmpty(filePath)){
				filePath = encodeBase64UTFString(filePath);
			}
			response.setHeader("cloudName", cloud.getCloudName());
			response.setHeader("backupID", backUpImage.getId().toString());
			response.setHeader("fileName", fileName);
			response.setHeader("filePath", filePath);
			response.setHeader("size",""+backUpImage.getSize());
			response.setHeader("sizeInBytes", ""+backUpImage.getSizeInBytes());
			// The gateway name comes from the component name in PCHelperConstant.
			response.setHeader("gatewayName", PCHelperConstant.getComponentName());
			response.setHeader("lastServerModifiedTime", ""+backUpImage.getLastServerModifiedTime());

			response.setStatus(HttpServletResponse.SC_OK);

		}
		return modelAndView;
	}
	
	/**
	 * Base64-encodes the string's bytes and reads the result as UTF-8 text; for example, "ab"
	 * becomes "YWI=". The input is returned unchanged only if the UTF-8 lookup throws, and every
	 * Java platform must support UTF-8.
	 */
	protected String encodeBase64UTFString(String value){
		String encodedString = value;
		try {
			encodedString = new String(Base64.encodeBase64(value.getBytes()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace(""+e);
			logger.error(""+e.getMessage());
			logger.debug("UnsupportedEncodingException",e);
		}
		return encodedString;
		
	}
	/**
	 * Reverse of the encoder: "YWI=" decodes to "ab". The decoded bytes are read as UTF-8, and the
	 * input is returned unchanged only if that charset lookup throws.
	 */
	protected String decodeBase64UTFString(String encodedString){
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace(""+e);
			logger.error(""+e.getMessage());

			logger.debug("UnsupportedEncodingException",e);
		}
		return decodedString;
		
	}
}
