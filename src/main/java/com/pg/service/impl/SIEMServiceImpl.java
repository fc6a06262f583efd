/*
 * Gathers audit-history records newer than the stored last-uploaded timestamp and renders each one
 * as a CEF line. The lines are written to a log file named after the job timestamp, and that file
 * is uploaded to one of three destinations: a jclouds blob store (creating the container when
 * needed), OneDrive through Graph, or Google Drive. convertAuditHistoryToCEF reads the timestamp
 * through utilDao, and the starting point only moves forward when updateLastUploadedTimestamp is
 * called. Until then, each run re-exports the same range. The injected DAO and upload service are
 * the only shared state; no per-call data is kept on the instance.
 */
package com.pg.service.impl;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.SIEMCredentials;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.GoogleDriveUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.GraphUploadService;
import com.pg.service.SIEMService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import okhttp3.Request;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jclouds.ContextBuilder;
import org.jclouds.apis.ApiMetadata;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.domain.Location;
import org.jclouds.openstack.swift.v1.SwiftApiMetadata;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SIEMServiceImpl implements SIEMService{

	private static Logger logger = LogManager.getLogger(SIEMServiceImpl.class);
	
	/**
	 * formatLogToCEF fills the ${...} placeholders through StringSubstitutor. The pipe-separated
	 * part is the CEF header, with severity fixed at LOW; the key=value pairs after it are
	 * extensions. Values arrive already escaped by escapeCEF, so an action "Login|Fail" appears in
	 * the header as "Login\|Fail".
	 */
	private static final String cefTemplateString = "${date} host CEF:1|Zallavia|BluVault|1.0|${eventId}|${name}|LOW|suser=${actionByUserName} "
			+ "cs1=${actionOnObject} cs1Label=actionOnObject "
			+ "cs2=${actionUsingObject} cs2Label=zallaviaActionUsingObject "
			+ "deviceCustomDate1=${timestamp} deviceCustomDate1Label=zallaviaTimestamp "
			+ "filePath=${fileCompletePath} "
			+ "cs3=${additionalInfo} cs3Label=zallaviaAdditionalInfo "
			+ "cn1=${isMiniCloud} cn1Label=zallaviaIsMiniCloud "
			+ "cs4=${mcName} cs4Label=zallaviaMiniCloudName";
	
	/**
	 * Top folder of every blob key, so a file "12345.log" is stored as
	 * "zallavia-siem/12345/12345.log".
	 */
	private static final String ZALLAVIA_SIEM = "zallavia-siem";
	/**
	 * Used when the credentials carry no container name. It passes through
	 * checkPreConditionForCreateContainer unchanged, because it is already lowercase, longer than
	 * two characters and holds none of the replaced characters.
	 */
	private static final String ZALLAVIA_SIEM_CONTAINER = "zallavia-siem-container";
	
	/**
	 * Passed to jclouds as multipart-upload overrides: 1048576-byte parts, with two parts sent in
	 * parallel.
	 */
	private static final String MPU_PARTS_SIZE = "1048576";
	private static final String MPU_PARALLEL_DEGREE = "2";
	
	/**
	 * Source of the last-uploaded timestamp, the audit records, the SIEM credentials, the
	 * authorization tokens and the user lookups.
	 */
	@Autowired
	private UtilDao utilDao;
	
	@Autowired
	private GraphUploadService graphUploadService;
	

	/*This method reads the audit history recorded since the last uploaded timestamp and converts each record to CEF format.
	  The CEF lines are collected in a buffer and written to a new file on the disk.
	  If the data is written successfully, the path of the file is returned so it can be uploaded to cloud; otherwise "null" is returned*/
	
	@Override
	public String convertAuditHistoryToCEF(String cloudName, long jobTimestamp) {
		
			//get last uploaded timestamp
			long lastUploadedTimestamp = utilDao.getLastUploadedTimestampForSIEM();
			
			//get all records from this timestamp
			List<AuditHistory> auditHistoryList = utilDao.getAuditHistoryForRange(lastUploadedTimestamp);
			
			logger.debug("Size of Audit History for this cycle : "+auditHistoryList.size());
			
			//Create partition for list of 1000
			List<List<AuditHistory>> partitionedLists = Lists.partition(auditHistoryList, 1000);
			
			// Holds every CEF line for the cycle in memory, one record per line in query order,
			// each ended by the platform line separator. With no records the buffer stays empty,
			// yet an empty file is still written and its path returned.
			StringBuffer stringBuffer = new StringBuffer();
			
			// The 1000-record partitions only group the iteration; the output is identical to one
			// flat loop over the list.
			for (List<AuditHistory> auditHistoryChildList : partitionedLists) {

				for (AuditHistory auditHistoryObj : auditHistoryChildList) {
					
					//format the audit history object into CEF format
					
					stringBuffer.append(formatLogToCEF(auditHistoryObj)).append(System.getProperty("line.separator"));

				}
				
			}
			
			//write the content to file in the disk
			String filePath = writeToFileOnDisk(cloudName, stringBuffer, jobTimestamp);
			
			// A null or empty path here can only come from an IOException in writeToFileOnDisk; an
			// empty audit list still yields a valid path.
			if(filePath != null && !filePath.isEmpty()) {			
				logger.debug("File Path after writing to disk : "+filePath);
				return filePath;
			}else {
				return null;
			}
		
	}
	
	//this method is used to write the content to a file in the disk in the given directory
	private String writeToFileOnDisk(String cloudName, StringBuffer stringBuffer, long jobTimestamp) {
		
		BufferedWriter bufferedWriter = null;
		
		try {
			// The file name is the cloud's SIEM directory prefix followed by the job timestamp. A
			// jobTimestamp of 12345 gives "<dir>12345.log", and uploadFileToCloud later takes
			// "12345" from this name as the key folder.
			String fileName = PCHelperConstant.getPropertyFileSIEMPath(cloudName) + jobTimestamp + ".log";
			
			File file = new File(fileName);

			// An earlier file for the same job timestamp is removed first. The writer opens in
			// append mode, so without this a rerun would add to the old content instead of
			// replacing it.
			if (file.exists()) {
				file.delete();
			}

			file.getParentFile().mkdirs();
			file.createNewFile();
			
			bufferedWriter = new BufferedWriter(new FileWriter(file.getAbsoluteFile(), true));
			
			bufferedWriter.write(stringBuffer.toString());
			
			// The data is only guaranteed on disk after the finally block closes the writer, which
			// happens before this value reaches the caller. A failure in close is only logged, so
			// the path is still returned.
			return fileName;
			
		} catch (IOException e) {
			logger.error("Exception occurred while writing SIEM logs to file"+e.getMessage());
			logger.error("Exception Stacktrace : ", e);
			return null;
		}finally {
			if(bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					logger.error("Exception occurred while closing the BufferedWriter : "+e.getMessage());
				}
			}
		}
		
		
	}
	
	/*This method is used to format the given AuditHistoryObj to the CEF format.*/
	
	private String formatLogToCEF(AuditHistory auditHistoryObj) {
		
		// The record timestamp is taken as epoch milliseconds. It is rendered without a year in
		// the JVM's default time zone and locale. A new SimpleDateFormat is made per call because
		// that class is not thread-safe.
		Date date = new Date(auditHistoryObj.getTimestamp());  
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd HH:mm:ss");  
		
		Map<String, Object> auditHistoryMap = new HashMap<>();
		
		auditHistoryMap.put("date", simpleDateFormat.format(date));
		// The event id is inserted as-is, without escaping.
		auditHistoryMap.put("eventId", auditHistoryObj.getActionType());									
		// The name is a CEF header field, so it is escaped with header=true. All other text values
		// are extension fields. Null or empty values become "" so that no placeholder stays
		// unresolved.
		auditHistoryMap.put("name", validateString(auditHistoryObj.getAction()) ? escapeCEF(auditHistoryObj.getAction(), true) : "");												
		auditHistoryMap.put("actionByUserName", validateString(auditHistoryObj.getActionByUserName()) ? escapeCEF(auditHistoryObj.getActionByUserName(), false) : "");
		auditHistoryMap.put("actionOnObject", validateString(auditHistoryObj.getActionOnObject()) ? escapeCEF(auditHistoryObj.getActionOnObject(), false) : "");
		auditHistoryMap.put("actionUsingObject", validateString(auditHistoryObj.getActionUsingObject()) ? escapeCEF(auditHistoryObj.getActionUsingObject(), false) : "");
		// The raw millisecond value is written here, in addition to the formatted date at the
		// start of the line.
		auditHistoryMap.put("timestamp", auditHistoryObj.getTimestamp());
		auditHistoryMap.put("fileCompletePath", validateString(auditHistoryObj.getFileCompletePath()) ? escapeCEF(auditHistoryObj.getFileCompletePath(), false) : "");
		auditHistoryMap.put("additionalInfo", validateString(auditHistoryObj.getAdditionalInfo()) ? escapeCEF(auditHistoryObj.getAdditionalInfo(), false) : "");
		// A boolean rendered as 1 or 0 for the numeric cn1 field.
		auditHistoryMap.put("isMiniCloud", auditHistoryObj.isMiniCloud() ? 1 : 0);
		auditHistoryMap.put("mcName", validateString(auditHistoryObj.getMcName()) ? escapeCEF(auditHistoryObj.getMcName(), false) : "");

		// Every placeholder in the template has a key in the map, so replace leaves no ${...} text
		// behind.
		StringSubstitutor substitutor = new StringSubstitutor(auditHistoryMap);
		return substitutor.replace(cefTemplateString);
		
	}

	//Escape a value for a CEF header field or a CEF extension field
	private String escapeCEF(String value, boolean header) {
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again. Header example: "a|b\c" becomes "a\|b\\c", and line breaks become
		// spaces. Extension example: "k=v" plus a newline plus "x" becomes "k\=v\nx", with the
		// newline written as a literal backslash and n.
		String escaped = value.replace("\\", "\\\\");
		if (header) {
			return escaped.replace("|", "\\|").replace("\r", " ").replace("\n", " ");
		}
		return escaped.replace("=", "\\=").replace("\r", "\\r").replace("\n", "\\n");
	}

	//Check if given string is null or empty
	private boolean validateString(String value) {

		if((value != null) && (!value.isEmpty())) {
			return true;
		}else {
			return false;
		}
	}

	//Upload the given file to the cloud
	
	@Override
	public boolean uploadFileToCloud(SIEMCredentials siemCredentials, String filePath) {
		
		boolean uploadStatus = false;
		
		//get the complete path of the file from filename
		Path completePath = Paths.get(filePath);
		
		File file = new File(completePath.toString());
		
		//get the filename
		String fileName = completePath.getFileName().toString();
		
		// The extension is stripped from the file name, so "12345.log" gives "12345", which
		// becomes the middle folder of the blob key.
		String baseFileName = FilenameUtils.getBaseName(fileName);
		
		//add the complete required path - i.e zallavia-siem/<base file name>/filename
		fileName = ZALLAVIA_SIEM 
				+ "/"
				+ baseFileName
				+ "/"
				+ fileName;
		
		BlobStoreContext blobStoreContext = null;
		
		String containerName = siemCredentials.getContainerName();
		
		try {
			
			blobStoreContext = getBlobStoreContext(siemCredentials);
			
			// Both null and empty container names fall back to the default, so the normalising
			// step below never receives null.
			if(StringUtils.isEmpty(containerName)) {
				logger.debug("Container name is empty; setting to default container name");
				containerName = ZALLAVIA_SIEM_CONTAINER;
			}
				
			containerName = checkPreConditionForCreateContainer(containerName);

			logger.debug("Container Name : "+containerName);
			
			// Only Swift gets an explicit location, the first assignable one or null if there is
			// none. Other providers pass a null location and use their default.
			ApiMetadata apiMetadata = blobStoreContext.unwrap().getProviderMetadata().getApiMetadata();
			
			BlobStore blobStore = blobStoreContext.getBlobStore();
			
			Location location = null;
			
			if(apiMetadata instanceof SwiftApiMetadata){
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}
			
			boolean blobExists = createContainerIfNotExists(containerName, blobStore, location);
			
			logger.debug("Provider : "+siemCredentials.getProvider()+" Container Created : "+blobExists);

			// The upload is skipped when the container can be neither found nor created. The
			// finally block still closes the context.
			if(!blobExists) return false;

			logger.debug(new StringBuilder().append("Provider : ").append(siemCredentials.getProvider())
					.append(" Upload to directory : ").append(ZALLAVIA_SIEM).append(" Filename : ").append(fileName)
					.append(" Blob exists? : ").append(blobExists).append(" File length : ").append(file.length())
					.toString());
			
			// The payload is the local file, with its length given explicitly as the content
			// length.
			Blob blob = blobStore.blobBuilder(fileName).payload(file).contentLength(file.length()).build();
			
			String putBlob = blobStore.putBlob(containerName, blob);	//upload to cloud
			
			logger.debug("Upload logs to cloud successful - putBlob : "+putBlob);

			// The result becomes true only after putBlob returns. Any exception, including one
			// from building the context, yields false, and the context is closed in every case.
			uploadStatus = true;
			
		} catch (Exception e) {
			logger.error("Exception occured while uploading SIEM logs to cloud : "+e.getMessage());
			logger.error("Exception stacktrace : ",e);
			return uploadStatus;
		}finally {
			if(blobStoreContext != null) {
				blobStoreContext.close();
			}
		}
		
		return uploadStatus;
	}

	//returns a blobStoreContext
	private BlobStoreContext getBlobStoreContext(SIEMCredentials siemCredentials) {

		// Credentials are keyed by provider id, so provider "s3" sets "s3.identity" and
		// "s3.credential". Each one is set only when it is non-empty.
		Properties properties = new Properties();

		if (!StringUtils.isEmpty(siemCredentials.getIdentity())) {
			properties.setProperty(siemCredentials.getProvider() + ".identity", siemCredentials.getIdentity());
		}

		if (!StringUtils.isEmpty(siemCredentials.getCredential())) {
			properties.setProperty(siemCredentials.getProvider() + ".credential", siemCredentials.getCredential());
		}

		properties.setProperty("jclouds.mpu.parts.size", MPU_PARTS_SIZE);
		properties.setProperty("jclouds.mpu.parallel.degree", MPU_PARALLEL_DEGREE);

		// setting proxy for jclouds only if a proxy host is configured
		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost())
				&& !StringUtils.isEmpty(String.valueOf(PCHelperConstant.getProxyPort()))) {
			logger.debug("Setting proxy for jclouds : " + PCHelperConstant.getProxyHost());
			properties.setProperty("jclouds.proxy-host", PCHelperConstant.getProxyHost());
			properties.setProperty("jclouds.proxy-port", String.valueOf(PCHelperConstant.getProxyPort()));

			// If credential is present then proxy authentication is required
			if (!StringUtils.isEmpty(PCHelperConstant.getProxyUserName())
					&& !StringUtils.isEmpty(PCHelperConstant.getProxyPassword())) {
				properties.setProperty("jclouds.proxy-user", PCHelperConstant.getProxyUserName());
				properties.setProperty("jclouds.proxy-password", PCHelperConstant.getProxyPassword());
			}

		}

		ContextBuilder contextBuilder = ContextBuilder.newBuilder(siemCredentials.getProvider()).overrides(properties);

		// Only swift and s3 (case-insensitive) get the configured endpoint URL; other providers
		// use the endpoint jclouds knows for them.
		if ("swift".equalsIgnoreCase(siemCredentials.getProvider())
				|| "s3".equalsIgnoreCase(siemCredentials.getProvider())) {
			contextBuilder.endpoint(siemCredentials.getEndPointUrl());
		}
		
		return contextBuilder.buildView(BlobStoreContext.class);
	}
	
	//from the given containerName, we replace invalid characters according to the requirements of cloud
	private String checkPreConditionForCreateContainer(String containerName) {

		// The name is lowercased, and a name under three characters gets "-zallavia" appended
		// before any replacement. Then spaces become "-", "." becomes "-46", "@" becomes "-64" and
		// "_" becomes "-95". Examples: "My.Box" becomes "my-46box", and "ab" becomes
		// "ab-zallavia". An empty name is returned unchanged.
		String containerNameTemp = containerName;
		containerNameTemp = containerNameTemp.toLowerCase();
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(containerNameTemp)) {

			// If the container name is less than three chars, then append -zallavia
			// at the end of it
			if (containerNameTemp.length() < 3) {
				containerNameTemp = containerNameTemp + "-zallavia";
			}
			containerNameTemp = containerNameTemp.replace(" ", "-");
			containerNameTemp = containerNameTemp.replace(".", "-46");
			containerNameTemp = containerNameTemp.replace("@", "-64");
			containerNameTemp = containerNameTemp.replace("_", "-95");

			sb.append(containerNameTemp);
			return sb.toString();
		}

		return containerNameTemp;
	}
	
	//Checks if the container exists, if yes, then it is not a problem. If it doesn't exist, is gets created
	private boolean createContainerIfNotExists(String containerName, BlobStore blobStore, Location location) {
		
		boolean blobExists = false;
		
		try {
			// The result is true when the container already exists or was created. It is false
			// when creation returns false or when any exception is thrown, and the exception is
			// logged and not rethrown.
			boolean containerExists = blobStore.containerExists(containerName);
			
			if(containerExists) {
				logger.debug("Container exists: "+containerName);
				blobExists = true;
			}else {
				boolean isContainerCreated = blobStore.createContainerInLocation(location, containerName);
				if(isContainerCreated) {
					logger.debug("Container did not exist, created new container : "+containerName);
					blobExists = true;
				}
			}
			
		} catch (Exception e) {
			logger.error("Unable to create a container"+e.getMessage());
			logger.error("Exception stacktrace : ",e);
		}
		
		return blobExists;
	}

	//This method is used to upload the given filePath to OneDrive for business account
	@Override
	public boolean uploadFileToODB(Cloud cloud,String filePath, String odbLoginId) {
		
		boolean uploadStatus = false;
		
		// Uploads are attempted only when the cloud's Graph flag equals 1; otherwise, or when no
		// Graph client is available, the result is false.
		if(cloud.getGraphApiEnabled() == 1){
			GraphServiceClient<Request> graphClient = OneDriveUtil.getSIEMGraphClient();

			if (graphClient != null) {
				
				PciAuthorizationTokenElement pciAuthorizationTokenElement = new PciAuthorizationTokenElement();
				
				pciAuthorizationTokenElement.setCloudName(cloud.getCloudName());
				pciAuthorizationTokenElement.setAccountId(odbLoginId);
				
				FileStatusElement fileStatusElement = new FileStatusElement();
				
				File siemFile = new File(filePath);
				
				//get the complete path of the file from filename
				Path completePath = Paths.get(filePath);
				
				//get the filename
				String fileName = completePath.getFileName().toString();
				
				String baseFileName = FilenameUtils.getBaseName(fileName);

				// The file keeps its own name and is placed under "Zallavia-SIEM/<base name>". The
				// method's result is the upload status reported by the Graph service.
				fileStatusElement = graphUploadService.uploadToOneDriveUsingGraph(pciAuthorizationTokenElement, siemFile, fileName,
						odbLoginId, "", "Zallavia-SIEM/" + baseFileName, "", false, true, false);
				
				uploadStatus = fileStatusElement.isUploadStatus();
			}
		}
		
		return uploadStatus;
	}

	//This method is used to upload the given filePath to GSuite account
	@Override
	public boolean uploadFileToGoogleDrive(Cloud cloud, String filePath) {
		
		boolean uploadStatus = false;
		
		User user = new User();
		
		//get the complete path of the file from filename
		Path completePath = Paths.get(filePath);
		
		File siemFile = new File(filePath);
		
		// The feature counts as licensed when any customisable detail's name matches,
		// case-insensitively. A licensed cloud uses the cloud-wide tokens; otherwise tokens are
		// looked up for a user name.
		boolean isGDServiceAcctEnabled = checkLicenseEnabledForFeature(cloud.getCloudCustomisableDetails(), "GD Service Account Enabled");
		
		PciAuthorizationTokens pciAuthorizationTokens = null;
		
		if (isGDServiceAcctEnabled)
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
		else
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(),
					user.getUserName());
		
		// Without stored tokens, nothing is uploaded and the result is false.
		if (pciAuthorizationTokens != null) {
			
			PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
			
			pciTokenElement.setUserName(user.getUserName());

			GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();

			// The account id falls back to the e-mail id when the login id is empty.
			if (StringUtils.isEmpty(user.getOdbLoginId())) {
				pciTokenElement.setAccountId(user.getEmailId());	//if the odb login id is empty, we take the email id
			} else {
				pciTokenElement.setAccountId(user.getOdbLoginId());
			}

			pciTokenElement.setCloudName(cloud.getCloudName());
			
			// The local file name, for example "12345.log", is passed to the Drive upload as the
			// chunk name.
			String cloudChunkName = completePath.getFileName().toString();

			logger.debug(user.getOdbLoginId() + " ....uploading using googleDriveUtil for user login id....... "
					+ user.getEmailId());

			FileStatusElement fileStatusElement = new FileStatusElement();
			fileStatusElement = googleDriveUtil.uploadToGD(pciTokenElement, false, fileStatusElement, siemFile, null,
					cloudChunkName, null, user);

			uploadStatus = fileStatusElement.isUploadStatus();
		}
		
		return uploadStatus;
	}

	//Update the last upload timestamp in the database to include the latest timestamp 
	@Override
	public void updateLastUploadedTimestamp(long jobTimestamp) {
		// Stores jobTimestamp as the new starting point, so the next convertAuditHistoryToCEF
		// reads records only from that value on.
		utilDao.updateLastUploadedTimestamp(jobTimestamp);
	}

	@Override
	public SIEMCredentials getSIEMCredentials() {
		return utilDao.getSIEMCredentials();
	}
	
	/**
	 * Null entries are skipped, and the loop stops at the first name match. An empty list gives
	 * false.
	 */
	private boolean checkLicenseEnabledForFeature(List<CloudCustomisableDetails> licenseDetails, String featureType) {
		boolean featureEnabled = false;

		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && featureType.equalsIgnoreCase(license.getName())) {
				featureEnabled = true;
				break;
			}
		}
		return featureEnabled;
	}
	
	/**
	 * Copies the stored token fields into a new element, and returns an empty element for null
	 * input. The user name is filled only when the user lookup finds a user.
	 */
	private PciAuthorizationTokenElement getTokenElement(PciAuthorizationTokens pciAuthorizationTokens) {

		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		if (pciAuthorizationTokens == null) {
			return tokenElement;
		}
		tokenElement.setAccessToken(pciAuthorizationTokens.getAccessToken());
		tokenElement.setAuthenticationToken(pciAuthorizationTokens.getAuthenticationToken());
		tokenElement.setClientId(pciAuthorizationTokens.getClientId());
		tokenElement.setClientSecret(pciAuthorizationTokens.getClientSecret());
		tokenElement.setEmailId(pciAuthorizationTokens.getEmailId());
		tokenElement.setRedirectUri(pciAuthorizationTokens.getRedirectUri());
		tokenElement.setRefreshToken(pciAuthorizationTokens.getRefreshToken());
		tokenElement.setCloudStorageType(pciAuthorizationTokens.getCloudStorageType().getName());
		tokenElement.setAccountId(pciAuthorizationTokens.getAccountId());
		tokenElement.setSharePointUrl(pciAuthorizationTokens.getSharePointUrl());
		tokenElement.setCloudName(pciAuthorizationTokens.getCloudName());

		User user = utilDao.getUserInfo(1, "", pciAuthorizationTokens.getUserId().toString());

		if (user != null) {
			tokenElement.setUserName(user.getUserName());
		}

		return tokenElement;
	}
}
