/*
 * Serves portal and device requests for getting backed-up or synced content and for browsing mail,
 * OneDrive and site folders. Download handlers read query parameters (several Base64 encoded) into
 * a DownloadFileTO through getRequestParameters, pass it to the download or sync service that
 * writes to the response, then record an audit entry and set a numeric HTTP status. Zip and PST
 * exports return a server file path in the "file-download-path" header, and writeFileInResponse
 * streams that file and then deletes it. Restore handlers create mail restore batches and report
 * restore progress. Folder browsers query Microsoft Graph, paging through mail folder delta
 * results.
 */
package com.pg.controller;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.paracloud.element.RestoreEventsElement;
import com.zallavia.paracloud.element.RestoreProgressEventsElement;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import com.pg.sync.service.impl.SyncDownloadServiceImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.Request;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CommonDownloadController {

	private static Logger logger = LogManager.getLogger(CommonDownloadController.class);
	
	private static final String RESOURCE = "https://outlook.office365.com";
    private static final String AUTHORITY = "https://login.microsoftonline.com/";

    private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	/**
	 * Holds 1000*60*5 = 300000 ms: an access key is accepted only while its OTP's modified time
	 * plus this value is not earlier than the current time.
	 */
	private static final long TWO_MIN_IN_MILLI = 1000 *60*5;

	/**
	 * Most handlers fetch the cloud record with id 1 from this service rather than looking it up
	 * by the cloudName path variable.
	 */
	@Autowired
	private UtilService utilService;

	@Autowired
	private DownloadService downloadService;
	
	@Autowired
	private SyncDownloadService syncDownloadService;
	
	/**
	 * It will download the files for portal based upon the various filters.
	 *
	 * @param cloudName
	 * @param request
	 * @param response
	 */

	@RequestMapping(value = "/cloud/{cloudName}/portal/download/files/", method = RequestMethod.GET)
	
	public void downloadFileForPortal(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		// Validates an optional access key, builds the download request from parameters, lets the
		// download service write the file to the response, and then writes an audit entry and
		// updates modified times when the returned size is positive.
		String browserType = request.getHeader("user-agent");
		InputStream inputStream = null;
		try {

			boolean isSync = false;
			String isSyncFlag = request.getParameter("isSync");

			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			
			String loginUserName = request.getParameter("loginUserName");
			
			String attachmentId = request.getParameter("attachmentId");
			
			String accesskey = request.getParameter("accessKey");
			
			loginUserName = decodeBase64UTFString(loginUserName);
			String uniqueId = request.getParameter("userId");
			String isDownload = request.getParameter("isDownload");
			String checkStatus = request.getParameter("checkStatus");
			logger.debug("...unique id..."+uniqueId+"....");
			// The OTP check runs only when accessKey is given; without it the download proceeds
			// with no key check at all.
			if(!StringUtils.isEmpty(accesskey))
			{
				if(!org.apache.commons.lang3.StringUtils.isNotEmpty(uniqueId))
				{
					logger.error("unique id not found....");
					response.setStatus(451);
					return;
				}
				
				// userId may be a user name; when it resolves to a user, the OTP is looked up by
				// that user's email instead of by the raw value.
				User u=utilService.getUserInfoByName(1, uniqueId);
				if(u!=null)
				{
					uniqueId=u.getEmailId();
				}
				OTPValidation otpValidation=utilService.getOTPForUniqueId(1,uniqueId);
				logger.debug("otp value:"+otpValidation);
				// A missing OTP record, or a key that differs from the stored token (compared
				// ignoring case), is answered with 451 and nothing is downloaded.
				if(otpValidation==null ||!accesskey.equalsIgnoreCase(otpValidation.getToken()))
				{
					logger.error("access key validation not successfull.."+otpValidation);
					response.setStatus(451);
					return;
				}
				else if(accesskey.equalsIgnoreCase(otpValidation.getToken()) && otpValidation.getModifiedTime()+TWO_MIN_IN_MILLI<System.currentTimeMillis())
				{
					// Reached when the key matches but has expired: for example, with a modified
					// time of 1,000,000 ms and a current time of 1,300,001 ms, 1,300,000 is less
					// than now, so the request gets 451.
					logger.error("access key validation not successfull..");
					response.setStatus(451);
					return;
				}
				
			}

			// Only a non-empty isSync value sets the sync flag on the transfer object; any text
			// other than "true" (ignoring case) parses as false.
			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);				
			} else {
				response.setStatus(400); // bad request
			}
			// The device id may come as a query parameter or, when that is empty, as a request
			// header of the same name.
			String deviceUUID = request.getParameter("deviceUUID");

			if (StringUtils.isEmpty(deviceUUID)) {
				deviceUUID = request.getHeader("deviceUUID");
			}

			DownloadTO downloadTO = null;

			Cloud cloud = null;
			cloud = utilService.getCloud(1);

			logger.debug(deviceUUID + "<<<Downloading backup file>>>" + request.getParameter("backupID"));

			downloadFileTO.setDeviceUUID(deviceUUID);
			downloadFileTO.setBackupID(request.getParameter("backupID"));
			
			// A userName parameter, already decoded by getRequestParameters, takes precedence; the
			// decoded login name is used only when it is absent.
			if(StringUtils.isEmpty(downloadFileTO.getUserName()))
			{
				downloadFileTO.setUserName(loginUserName);
			}
			downloadFileTO.setAttachmentId(attachmentId);
			// The service picks file or folder download from the isFolder flag and writes the
			// content itself; the returned DownloadTO carries the size and the resolved path and
			// name.
			downloadTO = backupFileDownloadForPortal(downloadFileTO, cloud, cloudName, response, browserType);
			if (downloadTO != null) {
				logger.debug(" File size after  ...." + downloadTO.getSize());
			}
			// A positive size is the only success signal; a null result or zero size falls to the
			// 451 or 449 branches below.
			if (downloadTO != null && downloadTO.getSize() > 0) {
				response.setStatus(200);
				if (!StringUtils.isEmpty(downloadTO.getFilePath())) {
					downloadFileTO.setFilePath(downloadTO.getFilePath());
				}
				if (!StringUtils.isEmpty(downloadTO.getFileName())) {
					downloadFileTO.setFileName(downloadTO.getFileName());
				}
				
				if(isSync)
				{
					// Sync usage is recorded in whole KB, rounded up: 1500 bytes gives 1500/1024.0
					// = 1.46, which ceil turns into 2.
					long fileSizeInKB=(long) Math.ceil(downloadTO.getSize()/1024.0);
					utilService.saveSyncOverview(cloud.getCloudId(), 0L, fileSizeInKB, 0L, 1L);
				}

				String action = "Downloaded file ";
				int actionType = 4;
				// isDownload equal to "false" (ignoring case) records the request as a view with
				// action type 115 instead of a download with type 4.
				if(!StringUtils.isEmpty(isDownload) && isDownload.equalsIgnoreCase("false"))
				{
					action = "Viewed file ";
					actionType = 115;
				}
				// An audit entry is written only when checkStatus is empty or "false"; any other
				// value skips auditing but still updates modified times.
				if(org.apache.commons.lang.StringUtils.isEmpty(checkStatus)||
						checkStatus.equalsIgnoreCase("false"))
				{
					// Content inside a mini cloud gets an audit entry naming that mini cloud;
					// other content gets the plain entry.
					if (downloadTO.isPathInsideMC()) {

						String mcName = downloadTO.getMcName();
						saveAuditHistoryMC(downloadFileTO, loginUserName, cloud, mcName, action, actionType);
					} else {

						saveAuditHistory(downloadFileTO, loginUserName, cloud, action, actionType);
					}
				}
				
				// Stamps the current time as the modified time of the file and its parent folder
				// after each successful transfer.
				downloadService.updateModifiedTimeForFileAndParentFolder(downloadFileTO, cloud, System.currentTimeMillis(),downloadTO.getMcName(), downloadTO.isPathInsideMC());
			} else if (response.getStatus() == 451) {
				saveAuditHistoryForFailedFile(downloadFileTO, loginUserName, cloud);
				logger.debug("file download failed file md5 is blocked >>>>>>>>>>>$$$$$$$$$$$$ ");
			} else {
				logger.debug("file download file input stream is null>>>>>>>>>>>$$$$$$$$$$$$ ");
				response.setStatus(449);
			}
		} catch (ParacloudBackupException e) {
			e.printStackTrace();
			logger.trace(""+e);
			logger.debug(" File not found during download  ...." + e.getMessage());
			response.setStatus(449);
		} catch (Exception e) {
			e.printStackTrace();
			logger.trace(""+e);
			logger.error("  UNALBE TO DOWNLOAD FILE ", e);
			response.setStatus(500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		logger.debug(" end of  download file  Completed for portal ....");
	}

	private void saveAuditHistoryForFailedFile(DownloadFileTO downloadFileTO, String loginUserName, Cloud cloud) {
        // Writes nothing when the login name is empty; otherwise records a failed download with
        // action type 4 against path/name.
        if (!StringUtils.isEmpty(loginUserName)) {
            AuditHistory auditHistory = new AuditHistory();
            StringBuilder action = new StringBuilder("Download failed.File has been quarantined");
            auditHistory.setAction(action.toString());
            auditHistory.setActionByUserName(loginUserName);
            auditHistory.setActionOnObject(downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName());
            auditHistory.setTimestamp(System.currentTimeMillis());
            auditHistory.setActionUsingObject("Portal");
            auditHistory.setActionType(4);
            logger.debug("Action type" + auditHistory.getActionType());

            utilService.saveAudit(cloud.getCloudId(), auditHistory);
        }

    }
	


	/**
	 * It will download the contact photo for portal.
	 *
	 * @param cloudName
	 * @param request
	 * @param response
	 */

	@GetMapping("/cloud/{cloudName}/portal/download/files/photo/")
	@ResponseBody
	public ModelAndView getPhoto(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Returns the contact photo bytes inside a model rendered by the "jsonview" view, built
		// from the same request parameters as a file download.
		ModelAndView  modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		
		try {

			boolean isSync = false;
			String isSyncFlag = request.getParameter("isSync");

			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			
			String loginUserName = request.getParameter("loginUserName");
			
			String attachmentId = request.getParameter("attachmentId");
			
			loginUserName = decodeBase64UTFString(loginUserName);
			logger.debug(attachmentId+"...loginUserName..."+loginUserName+"....");

			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);				
			} else {
				response.setStatus(400); // bad request
			}
			DownloadTO downloadTO = null;

			Cloud cloud = null;
			cloud = utilService.getCloud(1);

			logger.debug("<<<Downloading backup file>>>" + request.getParameter("backupID"));

			downloadFileTO.setBackupID(request.getParameter("backupID"));
			
			if(StringUtils.isEmpty(downloadFileTO.getUserName()))
			{
				downloadFileTO.setUserName(loginUserName);
			}
			downloadFileTO.setAttachmentId(attachmentId);
			logger.debug(" end of  download file  Completed for portalModelAndView ....");
			// The empty string passed last is forwarded unchanged to the service.
			byte[] out = backupFileDownloadPhotoForPortal(downloadFileTO, cloud, cloudName);
			
			modelAndView.addObject(out);
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(500);
			byte[] byteaa = new byte[] { 0, 1, 2};
			modelAndView.addObject(byteaa);
		}
		
		return modelAndView;
	}

	
	/**
	 * It will save restore events.
	 *
	 * @param cloudName
	 * @param restoreEventsElement
	 * @param request
	 * @return ModelAndView
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEvents/", method = RequestMethod.POST)
	public ModelAndView createRestoreActions(@PathVariable("cloudName") String cloudName,
			@RequestBody RestoreEventsElement restoreEventsElement,HttpServletRequest request, HttpServletResponse response) {
		// Registers a restore request sent in the body: validates the source device, asks the util
		// service to store the restore events, and answers 200, 406 for an unknown device, 417 on
		// refusal, or 500.
		ModelAndView modelAndView = new ModelAndView();

		logger.debug("calling versions/{versionNumber}/clouds/{cloudName}/eventHub/events/...  to edit action"+restoreEventsElement.getActionBy());
		try {
			Cloud cloud = utilService.getCloud(1);
			cloudName = cloud.getCloudName();
			int cloudId = cloud.getCloudId();
			logger.debug(restoreEventsElement.getActionOnDeviceUUID()+"calling clouds/{cloudName}/eventHub/events/...  to edit action"+restoreEventsElement.getDestinationDeviceUUID());
			// The device is looked up by the source device UUID; its user name and device type are
			// passed to the update below.
			Device device = utilService.getDeviceForUUID(cloudId, restoreEventsElement.getActionOnDeviceUUID());
			if(device==null)
			{
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			
			logger.debug(restoreEventsElement.getFileElement().isFolder()+"..sss...backupid.. dev.. "+restoreEventsElement.getFileElement().getBackupId()+"....."+restoreEventsElement.getFileElement().isDevice()+"..office policy name:"+restoreEventsElement.getOfficePolicyName());
			logger.debug(restoreEventsElement.isSuspendBackup()+"..sss...actionby.... "+restoreEventsElement.getActionBy().toString()
					);
			RestoreEventsElement updateRestoreEvents = utilService.updateRestoreEvents(cloudId, restoreEventsElement,device.getUserName(),device.getDeviceType());
			// A non-null result means the restore was not accepted; that element is returned in
			// the model with status 417.
			if(updateRestoreEvents!=null)
			{   
				logger.debug("....inplace restore..failed..");
				modelAndView.addObject(updateRestoreEvents);
				response.setStatus(417);;//expectation failed
				return modelAndView;
			}
			logger.debug("....inplace restore....");
			
			String restorePath="in place restore ";
			if(!restoreEventsElement.isInPlaceRestore())
			{
				restorePath=restoreEventsElement.getDestinationPath();
			}
			
			response.setStatus(200);
		} catch (Exception e) {
			logger.error(".....errorr trying ...", e);
			response.setStatus(500);
		}
		return modelAndView;
	}
	
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/restoreEventsProgress/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getRestoreProgressEvents(@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		// Reports restore progress for a device and login user, taken from the loginUserName and
		// batchId headers, with the percentages computed here rather than read from storage.
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		
		logger.debug("calling versions/{versionNumber}/clouds/{cloudName}/restoreEventsProgress/...  to get restoreEvents of "
						+ deviceUUID);
		try {
			Cloud cloud = utilService.getCloud(1);
			cloudName = cloud.getCloudName();
			int cloudId = cloud.getCloudId();
			String loginUserName = request.getHeader("loginUserName");
			String batchId=request.getHeader("batchId");
			logger.debug(batchId+".... deviceuuid and user ..."+deviceUUID+"...." + loginUserName);
			
			 // A null result means no progress record exists yet for this device and user.
			 RestoreProgressEvents restoreProgressEvents= utilService.getRestoreEventProgressByUUID(cloudId, deviceUUID,loginUserName);
			 RestoreProgressEventsElement restoreProgressEventsElement=null;
			 // An all-zero progress element is returned so clients always get the same shape
			 // before a restore starts.
			 if(restoreProgressEvents==null)
			 {
				 logger.error("... restore not started ... ");
				 restoreProgressEventsElement = new RestoreProgressEventsElement();
				 restoreProgressEventsElement.setDeviceUUID(deviceUUID);
				 restoreProgressEventsElement.setFolderName("");
				 restoreProgressEventsElement.setUserName("");
				 restoreProgressEventsElement.setCurrentFolderPath("");
				 restoreProgressEventsElement.setRestoredFiles(0);
				 restoreProgressEventsElement.setRestoredFilesForFolder(0);
				 restoreProgressEventsElement.setRestoredPctForFolder(0);
				 restoreProgressEventsElement.setSize(0);
				 restoreProgressEventsElement.setSubject("");
				 restoreProgressEventsElement.setTotalNoOfFilesForRestore(0);
				 restoreProgressEventsElement.setTotalNoOfRestoreFilesForFolder(0);
				 restoreProgressEventsElement.setTotalRestorePct(0);
				 modelAndView.addObject(restoreProgressEventsElement);
				 logger.debug("... backupbatch id ...."+batchId);
				 // With a batch id, 202 is set only when that batch exists and its job type is
				 // "RESTORE"; with no batch id the answer is 204.
				 if (!StringUtils.isEmpty(batchId)) {
					BackupBatch backupBatch= utilService.getBackupBatchById(cloudId, batchId);
					if(backupBatch!=null && "RESTORE".equals(backupBatch.getJobType()))
					{
						response.setStatus(202);
					}
					 
				 }
				 else
				 {
					 response.setStatus(204);
						
				 }
				 
				
			 }
			 else
			 {
				 // Copies same-named properties from the stored record; the batch id is then set
				 // explicitly as well.
				 restoreProgressEventsElement = new RestoreProgressEventsElement();
					BeanUtils.copyProperties(restoreProgressEvents, restoreProgressEventsElement);
					restoreProgressEventsElement.setBatchId(restoreProgressEvents.getBatchId());
				    
					// Both counts must be non-zero before dividing, which keeps
					// getPercentageCompleted from dividing by zero.
					if(restoreProgressEventsElement.getTotalNoOfFilesForRestore()!=0 &&
							restoreProgressEventsElement.getRestoredFiles()!=0) {
					 restoreProgressEventsElement.setTotalRestorePct(getPercentageCompleted(restoreProgressEventsElement.getTotalNoOfFilesForRestore(),restoreProgressEventsElement.getRestoredFiles()));
					}else {
						 restoreProgressEventsElement.setTotalRestorePct(0);
					}
					
					// Folder progress uses the same guard and formula with the per-folder counts.
					if(restoreProgressEventsElement.getRestoredFilesForFolder()!=0 &&
							restoreProgressEventsElement.getTotalNoOfRestoreFilesForFolder()!=0) {
						restoreProgressEventsElement.setRestoredPctForFolder(getPercentageCompleted(restoreProgressEventsElement.getTotalNoOfRestoreFilesForFolder(),restoreProgressEventsElement.getRestoredFilesForFolder()));
					}else {
						restoreProgressEventsElement.setRestoredPctForFolder(0);
					}
					logger.debug("....pct... "+restoreProgressEventsElement.getTotalNoOfFilesForRestore()+"...."+restoreProgressEventsElement.getRestoredFiles()+"...." +restoreProgressEventsElement.getTotalRestorePct());
					modelAndView.addObject(restoreProgressEventsElement);
					response.setStatus(200);	
			 }
			
		} catch (Exception e) {
			logger.error(""+e.getMessage());
			response.setStatus(500);
			return null;
		}
		return modelAndView;
	}
	
	/**
	 * Returns the second count as a whole-number percentage of the first, truncated by long
	 * division; callers pass restored-file counts as the second argument and make sure the total
	 * is non-zero.
	 */
	private long getPercentageCompleted(long totalNoOfFiles,long noOfFilesRemaining) {
		logger.debug("..calling getPercentageCompleted.." +  totalNoOfFiles+"...."+noOfFilesRemaining);
		long percentage=100;
		// Example: a total of 8 and 3 restored gives 300/8 = 37, not 37.5.
		percentage= (noOfFilesRemaining*100/totalNoOfFiles);
		logger.debug("..percentage.."+percentage);
		return percentage;
	}

	@RequestMapping(value = "/cloud/{cloudName}/inPlaceRestore/mail/", method = RequestMethod.GET)

	public void inPlaceRestoreForMail(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		// Starts an in-place mail restore by storing a new mail restore batch and its event hub
		// entry; it answers 507 when the backup item is unknown, 455 while another batch for the
		// device exists, 200 when queued, and 500 on any exception.
		logger.debug(" ... start of inplace restore  ....");
		request.getHeader("user-agent");
		try {

			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			
			String loginUserName = request.getParameter("loginUserName");
						
			String deviceUUID = request.getParameter("deviceUUID");
			String userName = request.getParameter("userName");
			// A missing userName, or the literal "undefined", is replaced by a fixed default
			// mailbox name before any lookup.
			if(userName==null || userName.equalsIgnoreCase("undefined"))
			{
				userName="testmailsharedbox@mail.example";
			}

			if (StringUtils.isEmpty(deviceUUID)) {
				deviceUUID = request.getHeader("deviceUUID");
			}
			loginUserName = decodeBase64UTFString(loginUserName);
			logger.debug(deviceUUID+"..uuid ....loginUserName..." + loginUserName+"...."+userName);

			Cloud cloud = null;
			cloud = utilService.getCloud(1);

			boolean isFolder = false;
			// The isFolder flag read here is the one stored on the batch; getRequestParameters
			// also reads it into the transfer object.
			if(request.getParameter("isFolder")!=null)
			{
				isFolder = Boolean.parseBoolean(request.getParameter("isFolder"));
			}
			String backupId = request.getParameter("backupID");
			logger.debug(isFolder+" bool <<<Downloading backup file>>>" + backupId);
			downloadFileTO.setBackupID(backupId);
			
			if(StringUtils.isEmpty(downloadFileTO.getUserName()))
			{
				downloadFileTO.setUserName(loginUserName);
			}
			// A user that cannot be found makes the following getUserName call throw, which the
			// catch turns into 500.
			User user = utilService.getUserInfoByName(1, userName);
			logger.debug("....user..... "+ user.getUserName());

			// The backup item is looked up by user name and backup id; its device UUID keys both
			// the running-batch check and the new batch.
			BackupFile backupFile = downloadService.getBackupFileForId(cloud.getCloudId(), userName, backupId);
			if (backupFile == null) {
				logger.error(".... mail does not exists.... ");
				response.setStatus(507);
				return;

			}
			
			// Any stored batch for the device blocks a new restore, so only one mail restore per
			// device is queued at a time.
			MailBackupBatch backupBatch = utilService.getMailBackupBatch(cloud.getCloudId(),
						backupFile.getDeviceUUID());
			if (backupBatch != null) {
				logger.error(".... Already a restore is  running .... ");
				response.setStatus(455);
				return;
				
			}
			// The batch starts in STARTED state and takes its office policy from the user's
			// OneDrive policy name; the login user is recorded as the one who asked for the
			// restore.
			backupBatch = new MailBackupBatch();
			backupBatch.setStatus(MailBackupBatch.STATUS.STARTED.name());
			backupBatch.setDeviceUUID(backupFile.getDeviceUUID());
			backupBatch.setBackupId(backupFile.getBackupId().toString());
			backupBatch.setFolder(isFolder);
			backupBatch.setUserName(userName);
			backupBatch.setOfficePolicyName(user.getOneDrivePolicyName());
			backupBatch.setRestoreByUserName(loginUserName);
			// The event hub entry is saved together with the batch, marking the restore as created
			// for the backup item's user and device.
			EventHub eventHub = new EventHub();
			eventHub.setActionBy(loginUserName);
			eventHub.setAction(PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
			eventHub.setActionStatus(PCHelperConstant.EVENTHUB_ACTION_STATUS.RESTORE_CREATED.toString());
			eventHub.setActionToUserName(backupFile.getUserName());
			eventHub.setActionToDeviceUUID(backupFile.getDeviceUUID());
			eventHub.setOdStatus(EventHub.ODSTATUS.RESTORE_STARTED.toString());
			utilService.saveMailBackupBatch(cloud.getCloudId(), backupBatch, eventHub);
			response.setStatus(200);
		} catch (Exception e) {
			logger.error("..... UNALBE TO INITIATE A RESTORE .... "+e.getMessage());
			response.setStatus(500);
		} 
		logger.debug(" ... end of inplace restore  ....");
	}
	
	
	
	/**
	 * Records an audit entry from the portal for path/name with the given action and type; nothing
	 * is written when the login name is empty.
	 */
	private void saveAuditHistory(DownloadFileTO downloadFileTO, String loginUserName, Cloud cloud, String action,
			int actionType) {
		if (!StringUtils.isEmpty(loginUserName)) {
			AuditHistory auditHistory = new AuditHistory();
			auditHistory.setAction(action.toString());
			auditHistory.setActionByUserName(loginUserName);
			auditHistory.setActionOnObject(downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName());
			auditHistory.setTimestamp(System.currentTimeMillis());
			auditHistory.setActionUsingObject("Portal");
			auditHistory.setActionType(actionType);
			logger.debug("Action type" + auditHistory.getActionType());

			utilService.saveAudit(cloud.getCloudId(), auditHistory);
		}

	}

	/**
	 * Same as saveAuditHistory but flags the entry as mini cloud and appends " from minicloud "
	 * plus the mini cloud name to the object text.
	 */
	private void saveAuditHistoryMC(DownloadFileTO downloadFileTO, String loginUserName, Cloud cloud, String mcName,
			String action, int actionType) {
		if (!StringUtils.isEmpty(loginUserName)) {
			AuditHistory auditHistory = new AuditHistory();
			// Only a leading "_mc_" is removed: "_mc_sales" becomes "sales", while "sales_mc_"
			// stays as it is.
			if (mcName.startsWith("_mc_")) {
				mcName = mcName.replaceFirst("_mc_", "");
			}
			auditHistory.setAction(action.toString());
			auditHistory.setActionByUserName(loginUserName);
			auditHistory.setActionOnObject(
					downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName() + " from minicloud " + mcName);
			auditHistory.setTimestamp(System.currentTimeMillis());
			auditHistory.setActionUsingObject("Portal");
			auditHistory.setMiniCloud(true);
			auditHistory.setMcName(mcName);
			auditHistory.setActionType(actionType);
			logger.debug("Action type" + auditHistory.getActionType());

			utilService.saveAudit(cloud.getCloudId(), auditHistory);
		}

	}
	/**
	 * Chooses between single-file and folder download from the transfer object's isFolder flag.
	 */
	private DownloadTO backupFileDownloadForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			HttpServletResponse response, String browserType) {
		DownloadTO downloadTO = null;

		if (!downloadFileTO.isFolder()) {
			downloadTO = downloadService.downloadBackupFileForPortal(downloadFileTO, cloud, cloudName, response,
					browserType);
		} else {
			// true is passed in the position where downloadFolderAsZip passes its
			// restore-deleted-file flag.
			downloadTO = downloadService.downloadBackupFolderForPortal(downloadFileTO, cloud, response, browserType,
					true);
		}

		return downloadTO;
	}
	
	/**
	 * Delegates to the download service and returns its bytes unchanged.
	 */
	private byte[] backupFileDownloadPhotoForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName) {
		byte[] photoInStream = downloadService.downloadContactsPhotoForPortal(downloadFileTO, cloud, cloudName,"");

		return photoInStream;
	}

	/**
	 * It is an internal method to create a downloadFileTO object which contains all
	 * the details needed for download functionality
	 *
	 * @param request
	 * @param cloudName
	 */
	private DownloadFileTO getRequestParameters(HttpServletRequest request, String cloudName) {
		// filePath, fileName and userName are Base64-decoded only when non-empty, so absent values
		// stay null; actionType and gatewayName are taken as sent.
		DownloadFileTO downloadFileTO = new DownloadFileTO();
		String actionType = request.getParameter("actionType");
		String filePath = request.getParameter("filePath");
		if (!StringUtils.isEmpty(filePath)) {
			filePath = decodeBase64UTFString(request.getParameter("filePath"));
		}
		String userName = request.getParameter("userName");
		String fileName = request.getParameter("fileName");
		if (!StringUtils.isEmpty(fileName)) {
			fileName = decodeBase64UTFString(request.getParameter("fileName"));
		}

		if (!StringUtils.isEmpty(userName)) {
			userName = decodeBase64UTFString(userName);
		}
		String gatewayName = request.getParameter("gatewayName");
		String isFolder = request.getParameter("isFolder");

		// The folder flag is set only when the parameter is present, so otherwise it keeps the
		// transfer object's default.
		if (!StringUtils.isEmpty(isFolder)) {
			downloadFileTO.setFolder(Boolean.parseBoolean(isFolder));
		}

		downloadFileTO.setCloudName(cloudName);
		downloadFileTO.setFileName(fileName);
		downloadFileTO.setFilePath(filePath);
		downloadFileTO.setGatewayName(gatewayName);
		downloadFileTO.setUserName(userName);
		downloadFileTO.setActionType(actionType);

		return downloadFileTO;
	}

	/**
	 * Decodes Base64 text and reads the bytes as UTF-8, so "YWJj" becomes "abc". The input always
	 * goes through the decoder, so callers must send Base64 text; the catch is only for the
	 * checked exception, since UTF-8 is always supported on the Java platform.
	 */
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;

		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace(""+e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}

		return decodedString;
	}

	/**
	 * Encodes the UTF-8 bytes of the input as Base64, so "abc" becomes "YWJj"; the original text
	 * is returned only if the encoding throws.
	 */
	protected String encodeUTFBase64(String input) {

		try {
			return Base64.encodeBase64String(input.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}
		return input;

	}
	
	/**
	 * It will download a folder as zip for portal.
	 *
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/cloud/{cloudName}/download/folderAsZip/", method = RequestMethod.GET)

	public void downloadSyncPortalFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		// Builds a zip of a backup or sync folder on the server, sets download headers, returns
		// the zip path Base64-encoded in "file-download-path" for a later writeFileInResponse
		// call, and audits the download with action type 11.
		InputStream inputStream = null;
		String browserType = request.getHeader("user-agent");
		logger.debug(".......download folder as zip....");

		try {
			
			String fileName = "";
			String syncRevisionId = "";
			String filePath = "";
			String userName= "";
			String gatewayName= "";
			String sourceDeviceUUID="";
			boolean isFolder = false;
			boolean isSync=false;
			String loginUserName=null;
			// Parameter names are matched ignoring case; when a name has several values, the last
			// one wins. userName and loginUserName are Base64-decoded here.
			Map<String, String[]> params = request.getParameterMap();	
			for (final String key: params.keySet()) {
				logger.debug("....key...."+key);
				final String[] vals = params.get(key);
				for (final String val: vals) {
					logger.debug("....val...."+val);
					 if ("fileName".equalsIgnoreCase(key)) {
			            	fileName=val;
			            }
					 if ("syncRevisionId".equalsIgnoreCase(key)) {
			            	syncRevisionId=val;
			            }
					 if ("filePath".equalsIgnoreCase(key)) {
			            	filePath=val;
			            }
					 if ("userName".equalsIgnoreCase(key)) {
			            	userName=val;
			            	userName = decodeBase64UTFString(userName);
			            }
					 if ("isFolder".equalsIgnoreCase(key)) {
			            	isFolder=Boolean.parseBoolean(val);
			            }
					 if ("isSync".equalsIgnoreCase(key)) {
			            	isSync=Boolean.parseBoolean(val);
			            }
					 if ("deviceUUID".equalsIgnoreCase(key)) {
						 sourceDeviceUUID=val;
			            }
					 if ("loginUserName".equalsIgnoreCase(key)) {
							loginUserName=val;
							loginUserName = decodeBase64UTFString(loginUserName);
							
				            }
				}
			}

			// The decoded file name and path used for the zip come from this object, not from the
			// raw values collected in the loop above.
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			
			boolean isrestoreDeletedFile = false;
			String restoreDeletedFileStr = request.getParameter("restoreDeletedFile");

			// Boolean.valueOf treats anything other than "true" (ignoring case) as false.
			if (!StringUtils.isEmpty(restoreDeletedFileStr)) {
								
				isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
				logger.debug("...isrestoreDeletedFile..........."+ isrestoreDeletedFile);
			}
			logger.debug("...isrestoreDeletedFile..........."+ isrestoreDeletedFile);

			// For zips, syncRevisionId serves as the backup id.
			downloadFileTO.setBackupID(syncRevisionId);
			downloadFileTO.setDeviceUUID(sourceDeviceUUID);
			
			logger.debug(syncRevisionId+" Filename ..."+downloadFileTO.getFileName());
			logger.debug(syncRevisionId+"  DOWNLOAD FILE  STARTED for portal1 ...."+fileName);
			String deviceUUID  = "Portal";

			DownloadTO downloadTO = null;

			String saltKey = utilService.getEncryptionKey(1, "sync");
			Cloud cloud = utilService.getCloud(1);
			// These headers are set before the zip call, so they are in place before the services
			// write anything.
			response.addHeader("Pragma", "public");
			response.addHeader("Expires", String.valueOf(200));
			response.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			String zipFileName = downloadFileTO.getFileName()+".zip";
			// URLEncoder turns spaces into "+": a folder named "Q1 report" is sent as
			// "Q1+report.zip".
			String encodedFileName = URLEncoder.encode(zipFileName, StandardCharsets.UTF_8.toString());
			// Firefox gets the RFC 5987 filename* form, Chrome the bare encoded name, and other
			// browsers a quoted name. A missing user-agent header makes contains throw, and the
			// request gets 500.
			if (browserType.contains("Firefox")) {
				response.setHeader("Content-Disposition",
						"attachment; " + "filename*=UTF-8''" + encodedFileName);
			} else if (browserType.contains("Chrome")) {
				response.setHeader("Content-Disposition", "attachment; " + "filename=" + encodedFileName);
			} else {
				response.setHeader("Content-Disposition", "attachment; " + "filename=\"" + encodedFileName + "\"");
			}
			
			response.addHeader("Content-Transfer-Encoding", "binary");
			response.addHeader("filename", downloadFileTO.getFileName()+".zip");
			response.addHeader("Content-Transfer-Encodingsdasda", "binary");
			response.setContentType("application/octet-stream");
			
			downloadTO = downloadFolderAsZip(cloud, userName, downloadFileTO.getFileName(), downloadFileTO.getFilePath(),
					saltKey, deviceUUID, syncRevisionId, response, browserType,isSync,downloadFileTO,isrestoreDeletedFile);
						
			// The path is Base64 encoded so it can be passed back unchanged as the
			// file-download-path parameter, which writeFileInResponse decodes.
			response.addHeader("file-download-path", encodeUTFBase64(downloadTO.getPath()));
			
			logger.debug("header name....." + response.getHeader("file-download-path"));
			logger.debug("header name....." + response.getHeader("filename"));
			response.setStatus(200);
			
			String action = "Downloaded Folder ";
			int actionType = 11;

			// The mini cloud test is made on path + "/" + name of the downloaded folder.
			boolean isPathInsideMC = syncDownloadService.isPathInsideMC(cloud.getCloudId(), downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName());
			if (isPathInsideMC) {

				String mcName = syncDownloadService.getMCName(downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName());
				saveAuditHistoryMC(downloadFileTO, loginUserName, cloud, mcName, action, actionType);
			} else {

				saveAuditHistory(downloadFileTO, loginUserName, cloud, action, actionType);
			}
			
		} catch (Exception e) {
			logger.error("error trying to download folder..." + e);
			response.setStatus(500);
		} finally {

			IOUtils.closeQuietly(inputStream);
		}

		logger.debug(" end of  download file  Completed for portal ....");
	}
	/**
	 * In sync mode, the user name and the decoded name and path are copied onto the transfer
	 * object and the sync service zips the revision; otherwise the backup folder download is used
	 * with the restore-deleted flag.
	 */
	private DownloadTO downloadFolderAsZip(Cloud cloud, String userName, String fileName,
			String filePath, String saltKey, String deviceUUID, String syncRevisionId,
			HttpServletResponse response, String browserType,boolean isSync,DownloadFileTO downloadFileTO,boolean isrestoreDeletedFile) {
		DownloadTO downloadTO = null;

		if(isSync) {
			downloadFileTO.setUserName(userName);
			downloadFileTO.setFileName(fileName);
			downloadFileTO.setFilePath(filePath);
			downloadFileTO.setSync(true);
			downloadTO = syncDownloadService.downloadZipSyncFileForPortal(downloadFileTO, cloud,
					response, browserType,isrestoreDeletedFile,syncRevisionId);
		}else {
			downloadTO = downloadService.downloadBackupFolderForPortal(downloadFileTO, cloud, response, browserType,isrestoreDeletedFile);
		}
		return downloadTO;
	}
	/**
	 * Replaces the autowired sync download service with the given implementation.
	 */
	public void setSyncDownloadService(SyncDownloadServiceImpl syncDownloadService) {
		this.syncDownloadService = syncDownloadService;
	}
	
	
	/**
	 * Checks the file named by the filePath header: 200 when it exists and 507 when it does not.
	 * No file is removed in this method.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/delete/zipFile/", method = RequestMethod.DELETE)
	public void deleteZipFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		String filePath = request.getHeader("filePath");

		try {
			logger.debug("filePath...." + filePath);
		
			// A missing header gives new File(null), which throws NullPointerException and is
			// answered with 500.
			File file = new File(filePath);
			if (file.exists()) {
			
				response.setStatus(200);
				
			} else {
				logger.debug("File not presnt..." + filePath);
				response.setStatus(507);
			}

		} catch (ParacloudBackupException e) {
			logger.trace(""+e);
			logger.debug(" File not found during download  ...." + e.getMessage());
			response.setStatus(449);
		} catch (Exception e) {
			logger.trace(""+e);
			response.setStatus(500);
		} 
		logger.debug(" end of  download file  delete for portal ....");
	}
	
	/**
	 * Lists mail folder names for the user who owns the given device: top-level folders when the
	 * folderpath header is empty, otherwise the children of the folder mapped to that path.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/mail/folders/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getMailFolders(@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		String folderpath = request.getHeader("folderpath");

		logger.debug(folderpath
				+ " head calling versions/{versionNumber}/clouds/{cloudName}/mail/folders/{deviceUUID}...  to get child folders of "
				+ deviceUUID);
		try {
			Cloud cloud = utilService.getCloud(1);
			cloudName = cloud.getCloudName();
			int cloudId = cloud.getCloudId();
		
			// An unknown device returns 406 with a null model.
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			User userObj = utilService.getUserInfoByName(1, device.getUserName());
			String userMail=userObj.getEmailId();
			if(!StringUtils.isEmpty(userObj.getOdbLoginId()))
			{
				userMail = userObj.getOdbLoginId();
			}
			logger.debug(".... trying to get folders..... "+device.getUserName());
			// The mail folder calls always use the standard Graph client; this endpoint does not
			// check the Graph enabled flag.
			GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();

			String emailId = userObj.getEmailId();
	        com.microsoft.graph.models.User userFound = null;

	    	List<Option> requestOptions = new ArrayList<Option>();
	    	// The email is put straight into the OData filter, so a value containing a quote
	    	// changes the filter text.
	    	Option option1 = new QueryOption("$filter", "mail eq '" + emailId + "'");
	    	requestOptions.add(option1);

			// top(1) limits the page to at most one user, so both loops below look at a single
			// candidate.
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
   			for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {
	        	logger.debug(userObjVal.userPrincipalName +"... vals..."+userObjVal.givenName);
	            // A user whose mail and user principal name both equal the email is preferred.
	            if ((emailId.equalsIgnoreCase(userObjVal.mail))
		            		&& emailId.equalsIgnoreCase(userObjVal.userPrincipalName)) {
		            userFound = userObjVal;
		            break;
	            	
	            }

	        }
	    	// no exact match on mail and principal name, take the first user with a matching mail
	    	if(userFound==null) {
	    		for (com.microsoft.graph.models.User s : iUserCollectionPage.getCurrentPage()) {
	            	if (emailId.equalsIgnoreCase(s.mail)) {
			            userFound = s;
			            break;
		            }
	    		}
	        } 
	    	// If no user matched, userFound.id throws and the catch answers 500.
	    	if(StringUtils.isEmpty(folderpath))
	    	{
	    		List<String> folders = getParentMailFolders(graphClient,userFound.id);
	    		modelAndView.addObject(folders);
	    	}
	    	else
	    	{
	    		// The folder path must be a key produced by getExistingFoldersID, such as "Inbox"
	    		// or "Inbox/Projects"; the id found is used to list its children.
	    		Map<String, String> exisfolderPathMap=getExistingFoldersID(graphClient,userFound.id);
	    		String folderId = exisfolderPathMap.get(folderpath);
	    		logger.debug("..... id ..."+folderId);
				List<String> childFolders = getExistingChildFolders(graphClient,userFound.id,folderId);
				modelAndView.addObject(childFolders);
				logger.debug("...size of child.." + childFolders.size());
	    	}
	    	


			response.setStatus(200);
		} catch (Exception e) {
			e.printStackTrace();	
			logger.error("...error trying to get folders......"+e.getMessage());
			response.setStatus(500);
			return null;
		}
		return modelAndView;
	}
	
	
	
	
	/**
	 * Lists the display names of a mail folder's child folders, reading every delta page and then
	 * dropping names that contain any of the excluded words.
	 */
	private static List<String> getExistingChildFolders(GraphServiceClient<Request> graphClient, String userId, String folderId) {
		List<String> childFolderName= new ArrayList<String>();
		com.microsoft.graph.requests.UserRequestBuilder users = graphClient.users(userId);
		com.microsoft.graph.requests.MailFolderRequestBuilder mailFolders=users.mailFolders(folderId);

		String deltaLink = "";
		com.microsoft.graph.requests.MailFolderDeltaCollectionPage deltaPage =mailFolders.childFolders().delta().buildRequest().get();
		
		
		boolean isNextPageExists = false;

		List<com.microsoft.graph.models.MailFolder> currentPage = null;


		List<com.microsoft.graph.models.MailFolder> listItems = new ArrayList<com.microsoft.graph.models.MailFolder>();
		int i =0 ;
		// collect all pages of the delta result
		do {
			// currentPage still holds the page just added when the empty-page check runs, since
			// deltaPage is advanced before that check.
			currentPage = deltaPage.getCurrentPage();
			listItems.addAll(currentPage);
			deltaLink = deltaPage.deltaLink();
			if (deltaLink == null) {
				deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(graphClient.getServiceRoot(), "");
			}
			// Paging stops when there is no next page, or after a page that came back empty.
			if (deltaPage.getNextPage() == null) {
				break;
			} else if (deltaPage.getNextPage() != null) {
				deltaPage = deltaPage.getNextPage().buildRequest().get();
			}
			i++;
			if (currentPage.size() <= 0) {
				break;
			} else {
				isNextPageExists = true;
			}
		} while (isNextPageExists);
		// Each exclusion is a case-sensitive substring test, so "Old Contacts" is dropped as well
		// as "Contacts", while "calendar" in lower case is kept.
		for (com.microsoft.graph.models.MailFolder fol : listItems) {
			String folderName = fol.displayName;
			System.out.println("...all name... "+folderName);
			if (!folderName.contains("Contacts") && !folderName.contains("Calendar")
					&& !folderName.contains("Yammer Root") && !folderName.contains("Outbox")
					&& !folderName.contains("Journal") && !folderName.contains("Team Chat")
					&& !folderName.contains("Files") && !folderName.contains("Companies")
					&& !folderName.contains("PersonMetadata") && !folderName.contains("Feeds")
					&& !folderName.contains("Inbound") && !folderName.contains("Outbound")
					&& !folderName.contains("Recipient Cache") && !folderName.contains("Conversation History")) {
				childFolderName.add(fol.displayName);
			}
			
		}
		System.out.println("...total folders.. "+childFolderName.size());
		return childFolderName;
		
	}
    
	
	/**
	 * Builds a map from folder path to folder id for the user's mailbox: top-level folders are
	 * keyed by display name, and folders with children are walked through addChildFolders.
	 */
	static Map<String, String> getExistingFoldersID(GraphServiceClient<Request> graphClient, String userId) {
		com.microsoft.graph.requests.UserRequestBuilder users = graphClient.users(userId);
		com.microsoft.graph.requests.MailFolderCollectionRequestBuilder mailFolders=users.mailFolders();

		String deltaLink = "";
		com.microsoft.graph.requests.MailFolderDeltaCollectionPage deltaPage =mailFolders.delta().buildRequest().get();
		
		
		boolean isNextPageExists = false;

		List<com.microsoft.graph.models.MailFolder> currentPage = null;
 

		List<com.microsoft.graph.models.MailFolder> listItems = new ArrayList<com.microsoft.graph.models.MailFolder>();
		int i =0 ;
		// collect all pages of the delta result
		do {
			currentPage = deltaPage.getCurrentPage();
			listItems.addAll(currentPage);
			deltaLink = deltaPage.deltaLink();
			if (deltaLink == null) {
				deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(graphClient.getServiceRoot(), "");
			}
			if (deltaPage.getNextPage() == null) {
				break;
			} else if (deltaPage.getNextPage() != null) {
				deltaPage = deltaPage.getNextPage().buildRequest().get();
			}
			i++;
			if (currentPage.size() <= 0) {
				break;
			} else {
				isNextPageExists = true;
			}
		} while (isNextPageExists);
		Map<String, String> folderPathMap = new HashMap<>();
	
		List<com.microsoft.graph.models.MailFolder> sublistItems = new ArrayList<com.microsoft.graph.models.MailFolder>();
		// For each folder the parent is fetched by id, one Graph request per folder, to test
		// whether it sits directly under "Top of Information Store".
		listItems.forEach(fol -> {

			com.microsoft.graph.models.MailFolder folderval = mailFolders.byId(fol.parentFolderId).buildRequest()
					.get();
			if (folderval.displayName.equalsIgnoreCase("Top of Information Store")) {
				folderPathMap.put(fol.displayName,fol.id);
			}
			// Only folders reporting child folders trigger the recursive walk.
			if (fol.childFolderCount > 0) {
				addChildFolders(mailFolders, sublistItems, folderPathMap, fol);
			}

		});
		
		logger.debug("...total folders.. "+folderPathMap.size());
		return folderPathMap;
	}
	
	private static void addChildFolders(MailFolderCollectionRequestBuilder mailFolders,
			List<MailFolder> sublistItems, Map<String, String> folderPathMap, MailFolder fol) {
		
		// Only the first page of child folders is read for each folder.
		MailFolderCollectionPage iMailFolderCollectionPage2 = mailFolders.byId(fol.id).childFolders().buildRequest().get();

		List<com.microsoft.graph.models.MailFolder> currentPage2 = iMailFolderCollectionPage2.getCurrentPage();
		String parentPath1=folderPathMap.get(fol.id);
		// When no entry is keyed by this folder's id, the folder's bare display name is put in the
		// map pointing to its id.
		if(StringUtils.isEmpty(parentPath1)) {
			String pathva=fol.displayName;
			if(!StringUtils.isEmpty(parentPath1)){ 
				pathva=parentPath1+"/"+fol.displayName;
			}
			folderPathMap.put(pathva, fol.id);
		}


		// Each child is added under the path built by getPath, and the walk recurses into children
		// that have their own subfolders.
		currentPage2.forEach(chfol -> {
			String parentPath=folderPathMap.get(chfol.parentFolderId);
			String path = getPath(fol,chfol,parentPath);
			folderPathMap.put(path,  chfol.id);


			if (chfol.childFolderCount>0) {
				addChildFolders(mailFolders,sublistItems,folderPathMap,chfol);
				sublistItems.addAll(currentPage2);
			}

		});
		sublistItems.addAll(currentPage2);
	}

	/**
	 * Builds "parent/child" from the two display names, or, when parentPath is non-empty,
	 * parentPath + "/" + child; for example "Inbox" and "Projects" give "Inbox/Projects".
	 */
	private static String getPath(MailFolder fol, MailFolder chfol, String parentPath) {
		String path = fol.displayName + "/" + chfol.displayName;
		if (!StringUtils.isEmpty(parentPath)) {
			path = parentPath + "/" + chfol.displayName;

		}

		return path;
	}
	
	/**
	 * Returns the display names of folders directly under "Top of Information Store" that pass the
	 * same exclusion words as getExistingChildFolders.
	 */
	private static List<String> getParentMailFolders(GraphServiceClient<Request> graphClient, String userId) {
		List<String> folderNames= new ArrayList<String>();
		com.microsoft.graph.requests.UserRequestBuilder users = graphClient.users(userId);
		com.microsoft.graph.requests.MailFolderCollectionRequestBuilder mailFolders=users.mailFolders();

		String deltaLink = "";
		com.microsoft.graph.requests.MailFolderDeltaCollectionPage deltaPage =mailFolders.delta().buildRequest().get();
		
		
		boolean isNextPageExists = false;

		List<com.microsoft.graph.models.MailFolder> currentPage = null;
 

		List<com.microsoft.graph.models.MailFolder> listItems = new ArrayList<com.microsoft.graph.models.MailFolder>();
		int i =0 ;
		// collect all pages of the delta result
		do {
			currentPage = deltaPage.getCurrentPage();
			listItems.addAll(currentPage);
			deltaLink = deltaPage.deltaLink();
			if (deltaLink == null) {
				deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(graphClient.getServiceRoot(), "");
			}
			if (deltaPage.getNextPage() == null) {
				break;
			} else if (deltaPage.getNextPage() != null) {
				deltaPage = deltaPage.getNextPage().buildRequest().get();
			}
			i++;
			if (currentPage.size() <= 0) {
				break;
			} else {
				isNextPageExists = true;
			}
		} while (isNextPageExists);
		Map<String, String> folderPathMap = new HashMap<>();
	
		// As in getExistingFoldersID, each folder costs one extra request to fetch its parent.
		for (com.microsoft.graph.models.MailFolder fol : listItems) {

			com.microsoft.graph.models.MailFolder folderval = mailFolders.byId(fol.parentFolderId).buildRequest()
					.get();
			String folderName = fol.displayName;
			if (!folderName.contains("Contacts") && !folderName.contains("Calendar")
					&& !folderName.contains("Yammer Root") && !folderName.contains("Outbox")
					&& !folderName.contains("Journal") && !folderName.contains("Team Chat")
					&& !folderName.contains("Files") && !folderName.contains("Companies")
					&& !folderName.contains("PersonMetadata") && !folderName.contains("Feeds")
					&& !folderName.contains("Inbound") && !folderName.contains("Outbound")
					&& !folderName.contains("Recipient Cache") && !folderName.contains("Conversation History")){
				 
					// The parent name is compared ignoring case, so only direct children of the
					// mailbox root are kept.
					if(folderval.displayName.equalsIgnoreCase("Top of Information Store")) { 
						folderNames.add(fol.displayName);
					}
			}
		
		}
		
		logger.debug("...total folders.. "+folderPathMap.size());
		for (String fol: folderNames) {
			logger.debug("...all paths....."+fol);
		}
		return folderNames;
	}
	
	
	/**
	 * Lists OneDrive folder names for the owner of the given device at the path in the folderpath
	 * header, which is used here without Base64 decoding.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/onedrive/folders/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getOneDriveFolders(@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		String folderpath = request.getHeader("folderpath");

		logger.debug(folderpath
				+ " head calling versions/{versionNumber}/clouds/{cloudName}/onedrive/folders/{deviceUUID}...  to get child folders of "
				+ deviceUUID);
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
		
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			
			GraphServiceClient<Request> graphClient = null;
			// A Graph client is created only when the cloud's Graph flag equals 1.
			if (cloud.getGraphApiEnabled()==1) {

				graphClient = OneDriveUtil.getGraphClient();

			}
			// The device's user name is resolved to an email, which getFoldersForOneDrivePath uses
			// to find the Graph user.
			User user = utilService.getUserInfoByName(cloudId, device.getUserName());
			String emailId = user.getEmailId();
			
			List<String> folders = getFoldersForOneDrivePath(cloudId,emailId,folderpath,graphClient);
			modelAndView.addObject(folders);
			response.setStatus(200);
		} catch (Exception e) {
			logger.error("...unable to get folders...."+e.getMessage());
			response.setStatus(500);
			return null;
		}
		return modelAndView;
	}
	
	/**
	 * Lists the document libraries of the site stored on the device owner's user record.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/site/folders/{deviceUUID}", method = RequestMethod.GET)
	public ModelAndView getSiteFolders(@PathVariable("cloudName") String cloudName,
			@PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		String folderpath = request.getHeader("folderpath");

		logger.debug(folderpath
				+ " head calling versions/{versionNumber}/clouds/{cloudName}/site/folders/{deviceUUID}...  to get child folders of "
				+ deviceUUID);
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
		
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			if (device == null) {
				response.setStatus(406);
				logger.error("...invalid device.....");
				return null;
			}
			
			GraphServiceClient<Request> graphClient = null;
			if (cloud.getGraphApiEnabled()==1) {

				graphClient = OneDriveUtil.getGraphClient();

			}
			
			User user = utilService.getUserInfoByName(cloudId, device.getUserName());
			
			// The folderpath header is passed along, but getFoldersForSitePath lists libraries at
			// site level.
			List<String> folders = getFoldersForSitePath(cloudId,user.getSiteId(),folderpath,graphClient);
			modelAndView.addObject(folders);
			response.setStatus(200);
		} catch (Exception e) {
			logger.error("...unable to get folders...."+e.getMessage());
			response.setStatus(500);
			return null;
		}
		return modelAndView;
	}
	
	
	/**
	 * Lists OneDrive folder names for a user given by the Base64 userName header, optionally at a
	 * Base64 folderpath, choosing between the C2C and standard Graph clients.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/onedrive/folders", method = RequestMethod.GET)
	public ModelAndView getOneDriveFoldersForUserName(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		response.setContentType("text/html; charset=UTF-8");
		String folderpath = request.getHeader("folderpath");
		String userName = decodeBase64UTFString(request.getHeader("userName"));

		String c2cRestore = request.getHeader("c2cRestore");

		boolean c2cRestoreBool=false;

		if (!StringUtils.isEmpty(request.getHeader("folderpath"))) {
			folderpath = decodeBase64UTFString(request.getHeader("folderpath"));
		}
		// An absent or empty c2cRestore header selects the C2C client; any non-empty value, even
		// "false", selects the standard client.
		if(StringUtils.isEmpty(c2cRestore))
		{
			c2cRestoreBool=true;
		}
		
		logger.debug(folderpath
				+ " head calling versions/{versionNumber}/clouds/{cloudName}/onedrive/folders...  to get child folders of "
				+ userName);
		try {
			Cloud cloud = utilService.getCloud(1);
			int cloudId = cloud.getCloudId();
		
			GraphServiceClient<Request> graphClient = null;
			if (cloud.getGraphApiEnabled()==1) {

				if(c2cRestoreBool)
				{
					graphClient=OneDriveUtil.getC2CGraphClient();
				}
				else
				{
					graphClient = OneDriveUtil.getGraphClient();
				}
				

			}
			
			User user = utilService.getUserInfoByName(cloudId, userName);
			String emailId = user.getEmailId();
			
			List<String> folders = getFoldersForOneDrivePath(cloudId,emailId,folderpath,graphClient);
			modelAndView.addObject(folders);
			response.setStatus(200);
		} catch (Exception e) {
			logger.error("...unable to get folders....",e);
			response.setStatus(500);
			return null;
		}
		return modelAndView;
	}
	
	
	
	/**
	 * Finds the Graph user by mail, takes that user's drive, and returns the names of child items
	 * with a folder facet, either at the drive root or under the given path.
	 */
	private List<String> getFoldersForOneDrivePath(int cloudId, String userMail,String path, GraphServiceClient<Request> graphClient) {
		List<String> folders = new ArrayList<String>();
		try {

			com.microsoft.graph.models.User userFound = null;

	    	List<Option> requestOptions = new ArrayList<Option>();
	    	Option option1 = new QueryOption("$filter", "mail eq '" + userMail + "'");
	    	requestOptions.add(option1);

	    	// The first user returned for the mail filter is taken without further checks.
	    	UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
   			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
	        	logger.debug(userObj.userPrincipalName +"... vals..."+userObj.givenName);
	            userFound=userObj;;
	            break;
	        }
	    	// No matching user gives an empty list rather than an error.
	    	if(userFound==null) {
	    		logger.error("... user not found ...");
	    		return new ArrayList<String>();
	        } 
	    	com.microsoft.graph.models.Drive drive = graphClient.users(userFound.id)
	    			  .drive()
	    			  .buildRequest()
	    			  .get();

	    	String driveId=drive.id;
	    	
	    	com.microsoft.graph.models.DriveItem item = null;
	    	DriveItemCollectionPage iDriveItemCollectionPage = null;
	    	  // A path other than empty or "/" is resolved relative to the drive root, for example
	    	  // "/drives/{id}/root:/Documents/Reports", and that item's children are listed.
	    	  if (!StringUtils.isEmpty(path) && !path.equalsIgnoreCase("/")) {
	    		item = graphClient.customRequest("/drives/"+driveId+"/root:/"+path, DriveItem.class).buildRequest().get();
	    		iDriveItemCollectionPage = graphClient.users(userFound.id)
	  	    			  .drive().items(item.id).children()
	  	    			  .buildRequest()
	  	    			  .get();
	    	  }else {
			  iDriveItemCollectionPage = graphClient.drives(driveId)
			    			  .root().children()
			    			  .buildRequest()
			    			  .get();
	    	  }
			
			// Only the first page of children is read.
			if (iDriveItemCollectionPage != null) {
				List<com.microsoft.graph.models.DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
				for (DriveItem driveItem : currentPage) {
					// Items with a folder facet are folders; files are skipped.
					if (driveItem.folder != null) {
						logger.debug("..... items... " + driveItem.name);
						folders.add(driveItem.name);
					}

				}
			}
		} catch (GraphServiceException e) {
			// Graph errors are only logged, so the caller gets whatever names were collected,
			// often an empty list, with status 200.
			logger.error(".... error trying to get folders... "+e.getMessage());
		}
		

		return folders;
	}
	
	/**
	 * Returns the display names of the site's lists built from the documentLibrary template, using
	 * the internal name when the display name is empty.
	 */
	private List<String> getFoldersForSitePath(int cloudId,String siteId,String path, GraphServiceClient<Request> graphClient) {

		List<String> folders = new ArrayList<String>();
		Map<String,String> listMap = new HashMap<String,String>();
		try {

			 com.microsoft.graph.models.Site site = graphClient.sites(siteId).buildRequest().get(); 
		    	
				ListCollectionPage listCollectionPage = graphClient.sites(siteId).lists().buildRequest() .get();

				List<com.microsoft.graph.models.List> currentListPageVal = null;
				ListCollectionRequestBuilder nextListPage = listCollectionPage.getNextPage();
				// The loop repeats only while siteId is empty, so with a site id only the first
				// page of lists is read.
				do {
					currentListPageVal = listCollectionPage.getCurrentPage();
					for (com.microsoft.graph.models.List list : listCollectionPage.getCurrentPage())
					{
						// Lists of any other template, such as plain lists, are not libraries and
						// are skipped.
						if (!"documentLibrary".equals(list.list.template)) {
							continue;
						}
						String displayName=list.displayName;
						if(StringUtils.isEmpty(displayName))
						{
							displayName=list.name;
						}
						listMap.put(list.id, displayName);
						logger.debug("....list.." + displayName+".."+list.id);
						
						folders.add(displayName);
					}

					nextListPage = listCollectionPage.getNextPage();
					if (nextListPage != null)
						listCollectionPage = nextListPage.buildRequest().get();
					
				} while (StringUtils.isEmpty(siteId) && (currentListPageVal.size() > 0) && nextListPage != null
						&& listCollectionPage != null && nextListPage != null);
		} catch (GraphServiceException e) {
			logger.error(".... error trying to get folders... "+e.getMessage());
		}catch (Exception e) {
			logger.error("..error..."+e.getMessage());
		}
		
		return folders;
	}

	/**
	 * Streams a file prepared earlier, named by the Base64 file-download-path parameter, as an
	 * attachment and then deletes it from disk.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/get/fileAsStream/", method = RequestMethod.GET)
	public void writeFileInResponse(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String fullyQualifiedPath = request.getParameter("file-download-path");
		String browserType = "";
		
		browserType = request.getParameter("browser-type");
		try {
			// An empty path returns with no body and the status left unset.
			if (org.apache.commons.lang.StringUtils.isEmpty(fullyQualifiedPath)) {
				return;
			}
			fullyQualifiedPath = decodeBase64UTFString(fullyQualifiedPath);
			logger.debug("calling the api.....get/fileAsStream dwonload path:" + fullyQualifiedPath);
			File file  = new File(fullyQualifiedPath);
			// The file must exist and pass the mount-point check; otherwise the method returns
			// without writing.
			if(!file.exists() || !BaseController.isInsideMountPoint(file)) {
				return;
			}
			// The same browser-specific Content-Disposition forms as the zip download are used; a
			// missing browser-type parameter makes contains throw, and the request gets 500.
			String encodedFileName = URLEncoder.encode(file.getName(),StandardCharsets.UTF_8.toString());
			
			if (browserType.contains("Firefox")) {
				response.setHeader("Content-Disposition", "attachment; " + "filename*=UTF-8''" + encodedFileName);

			} else if (browserType.contains("Chrome")) {
				response.setHeader("Content-Disposition", "attachment; " + "filename=" + encodedFileName);
			} else {
				response.setHeader("Content-Disposition", "attachment; " + "filename=\"" + encodedFileName + "\"");
			}
			response.addHeader("Content-Transfer-Encoding", "binary");
			// The length is taken from the file on disk before it is streamed.
			response.addHeader("Content-Length", String.valueOf(file.length()));
			response.setStatus(200);
			try {
				logger.debug("beofre writng  the file.."+file.getAbsolutePath());
				// The 200 status is set before streaming starts.
				writeDataToStream(file, response);
			} catch (IOException e) {
				logger.error("could not wrote file.. ",e);
				response.setStatus(500);
			}
		} catch (Exception e) {
			logger.error("exception writinr the file",e);
			response.setStatus(500);
		}
	}
	
	
	/**
	 * Copies the file to the response in 4096-byte chunks and then deletes it from disk.
	 */
	private void writeDataToStream(File file, HttpServletResponse response) throws IOException {
		try {
			FileInputStream fis = new FileInputStream(file);
			InputStream fif = new BufferedInputStream(fis);
			
			// Each chunk is flushed right after it is written, so data reaches the client as it is
			// read.
			byte[] b= new byte[4096];
			int buff;
			while((buff =fif.read(b))!=-1) {
				response.getOutputStream().write(b,0,buff);  
				response.getOutputStream().flush();
			}
			
					
			fif.close();
				
				logger.debug("finished writing to stream file...."+file.getName());
				// Deletion happens only after the whole file has been copied; if the copy throws,
				// the file stays on disk.
				file.delete();
				logger.debug("deleting  file  under path ....." + file.getPath());
			} catch (Exception e) {
				logger.debug("Exception   " + e);
				logger.error("Exception   " + e.getMessage());
			}
		
		}

	/**
	 * It will download the selected mails or folders as a pst file for portal.
	 *
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/cloud/{cloudName}/download/folderAsPst/", method = RequestMethod.GET)
	public void downloadPst(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		// Exports selected mails or folders as a PST file on the server, choosing the file name
		// from the PST name, the PST batch, the backup image or the device user, and returns the
		// file path in "file-download-path".
		InputStream inputStream = null;
		String browserType = request.getHeader("user-agent");
		logger.debug(".......download as pst...."+request.getHeader("pstName"));

		try {
			String fileName = "";
			String syncRevisionId = "";
			String userName= "";
			String sourceDeviceUUID="";
			boolean isFolder = false;
			boolean isSync=false;
			Map<String, String[]> params = request.getParameterMap();
			String batchId="";
			// pstName and syncRevisionId are first read from headers; same-named query parameters
			// found in the loop below replace them.
			String pstName=request.getHeader("pstName");
			syncRevisionId=request.getHeader("syncRevisionId");
			boolean isrestoreDeletedFile = false;
			String restoreDeletedFileStr = request.getParameter("restoreDeletedFile");

			if (!StringUtils.isEmpty(restoreDeletedFileStr)) {
				isrestoreDeletedFile = Boolean.valueOf(restoreDeletedFileStr);
				logger.debug("...isrestoreDeletedFile..........."+ isrestoreDeletedFile);
			}
			// Parameter names are matched ignoring case, with the last value winning for repeated
			// names; userName is Base64-decoded.
			for (final String key: params.keySet()) {
				logger.debug("....key...."+key);
				final String[] vals = params.get(key);
				for (final String val: vals) {
					logger.debug("....val...."+val);
					 if ("fileName".equalsIgnoreCase(key)) {
			            	fileName=val;
			            }
					 if ("syncRevisionId".equalsIgnoreCase(key)) {
			            	syncRevisionId=val;
			            }
					 if ("userName".equalsIgnoreCase(key)) {
			            	userName=val;
			            	userName = decodeBase64UTFString(userName);
			            }
					 if ("isFolder".equalsIgnoreCase(key)) {
			            	isFolder=Boolean.parseBoolean(val);
			            }
					 if ("isSync".equalsIgnoreCase(key)) {
			            	isSync=Boolean.parseBoolean(val);
			            }
					 if ("deviceUUID".equalsIgnoreCase(key)) {
						 sourceDeviceUUID=val;
			            }
					 if ("batchId".equalsIgnoreCase(key)) {
						 batchId=val;
			            }
					 if ("pstName".equalsIgnoreCase(key)) {
						 pstName=val;
			            }
				}
			}

			int cloudId = 1;
			String backupId = syncRevisionId;
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			downloadFileTO.setBackupID(backupId);
			downloadFileTO.setDeviceUUID(sourceDeviceUUID);

			logger.debug(backupId+" Filename ..."+downloadFileTO.getFileName());
			logger.debug(batchId+"  DOWNLOAD FILE  STARTED for portal1 ...."+pstName);
			String deviceUUID  = "Portal";

			DownloadTO downloadTO = null;

			// With a batch id, the source device comes from the stored PST batch, and the file
			// name is the PST name or userName + "_search_results".
			if (!StringUtils.isEmpty(batchId)) {
				PstBatch pstBatch = utilService.getPstBatch(batchId);
				sourceDeviceUUID = pstBatch.getDeviceUUID();
				downloadFileTO.setDeviceUUID(sourceDeviceUUID);
				if (!StringUtils.isEmpty(pstName)) {
					downloadFileTO.setFileName(pstName);
				} else {
					downloadFileTO.setFileName(userName + "_search_results");
				}
				logger.debug(pstName+"..pstbatch...."+pstBatch.getDeviceUUID());
			}

			String saltKey = utilService.getEncryptionKey(1, "backup");
			Cloud cloud = utilService.getCloud(1);
			response.addHeader("Pragma", "public");
			response.addHeader("Expires", String.valueOf(200));
			response.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");

			Device device = utilService.getDeviceForUUID(cloudId, sourceDeviceUUID);
			BackUpImage backUpImage = null;
			String dowloadFile = downloadFileTO.getFileName()+".pst";
			// A single backup id looks up its backup image; a comma-separated list exports under
			// the device user's name, for example "user1.pst".
			if (!StringUtils.isEmpty(backupId)) {
				if (!backupId.contains(",")) {
					backUpImage = utilService.getBackupImageFile(cloudId, backupId, device);
					// The image name is used only when the decoded file name was empty, which
					// leaves the download name exactly ".pst".
					if (backUpImage != null && dowloadFile.equalsIgnoreCase(".pst")) {
						downloadFileTO.setFileName(backUpImage.getFileName());
						dowloadFile = backUpImage.getFileName()+".pst";
					}
				} else {
					// several backup ids are exported under the device user's name
					backUpImage = null;
					downloadFileTO.setFileName(device.getUserName());
					dowloadFile = device.getUserName()+".pst";
				}
			}
			// An image that is not a folder always sets both the download name and the transfer
			// object's name to the image file name.
			if (backUpImage != null && !backUpImage.isFolder()) {
				dowloadFile = backUpImage.getFileName()+".pst";
				downloadFileTO.setFileName(backUpImage.getFileName());
			}
			// A non-empty PST name is applied to the transfer object last, but the header file
			// name keeps the value chosen above.
			if (!StringUtils.isEmpty(pstName)) {
				downloadFileTO.setFileName(pstName);
			}

			// Unlike the zip download, the PST name is put into Content-Disposition without URL
			// encoding.
			if (browserType.contains("Firefox")) {
				response.setHeader("Content-Disposition", "attachment; " + "filename*=UTF-8''" + dowloadFile);
			} else if (browserType.contains("Chrome")) {
				response.setHeader("Content-Disposition", "attachment; " + "filename=" + dowloadFile);
			} else {
				response.setHeader("Content-Disposition", "attachment; " + "filename=\"" + dowloadFile + "\"");
			}

			response.addHeader("Content-Transfer-Encoding", "binary");
			response.addHeader("filename", dowloadFile);
			response.addHeader("Content-Transfer-Encodingsdasda", "binary");
			response.setContentType("application/octet-stream");

			downloadTO = downloadFolderAsPst(cloud, userName, downloadFileTO.getFileName(), downloadFileTO.getFilePath(),
					saltKey, deviceUUID, response, browserType, downloadFileTO, batchId, isrestoreDeletedFile);

			// The path is sent as returned by the service, without Base64 encoding.
			response.addHeader("file-download-path", downloadTO.getPath());

			logger.debug("header name....." + response.getHeader("file-download-path"));
			logger.debug("header name....." + response.getHeader("filename"));
			response.setStatus(200);

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("error trying to download folder..." + e);
			response.setStatus(500);
		} finally {

			IOUtils.closeQuietly(inputStream);
		}

		logger.debug(" end of  download file  Completed for portal ....");
	}

	/**
	 * Only the transfer object, cloud, response, browser type, batch id and restore flag are
	 * forwarded, so the name and path must already be set on the transfer object.
	 */
	private DownloadTO downloadFolderAsPst(Cloud cloud, String userName, String fileName,
			String filePath, String saltKey, String deviceUUID, HttpServletResponse response, String browserType,
			DownloadFileTO downloadFileTO, String pstBatchId, boolean isrestoreDeletedFile) {
		return downloadService.downloadPstBackupFolderForPortal(downloadFileTO, cloud, response, browserType,
				pstBatchId, isrestoreDeletedFile);
	}
	
	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {

			if (license != null && "ODB Enabled".equalsIgnoreCase(license.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}
	
	
	
}
