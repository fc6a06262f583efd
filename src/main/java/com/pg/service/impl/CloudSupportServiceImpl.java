/*
 * Moves encrypted backup and sync chunks between this service and the storage targets a Cloud
 * record enables: jclouds blob stores (S3, B2, Swift, Azure Blob), a local filesystem tree, an FTP
 * server, OneDrive or SharePoint through Microsoft Graph or stored tokens, and Google Drive.
 * Upload, download and delete resolve credentials the same way: from the blukrypt storage mapping
 * when getBlukryptStorageEnabled() is 1, otherwise from the cloud's credential list, the user's
 * backup policy and the feature names in getCloudCustomisableDetails(). Every blob-store call
 * builds, uses and closes its own BlobStoreContext through getBlobStoreContext. Results travel
 * back in a FileStatusElement, and most failures are logged rather than thrown.
 */
package com.pg.service.impl;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.RateLimiter;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.zallavia.pcbd.dao.BlackListUserDao;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.SyncFileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.odb.util.BackBlazeUtil;
import com.pg.odb.util.GoogleDriveUtil;
import com.pg.odb.util.LocalDriveUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;
import com.pg.service.GraphDownloadService;
import com.pg.service.Office365DownloadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jclouds.ContextBuilder;
import org.jclouds.apis.ApiMetadata;
import org.jclouds.azureblob.AzureBlobApiMetadata;
import org.jclouds.azureblob.AzureBlobClient;
import org.jclouds.azureblob.domain.AzureBlob;
import org.jclouds.b2.B2Api;
import org.jclouds.b2.B2ApiMetadata;
import org.jclouds.b2.B2ResponseException;
import org.jclouds.b2.domain.B2Object;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.domain.Location;
import org.jclouds.http.options.GetOptions;
import org.jclouds.io.Payload;
import org.jclouds.openstack.swift.v1.SwiftApi;
import org.jclouds.openstack.swift.v1.SwiftApiMetadata;
import org.jclouds.openstack.swift.v1.domain.SwiftObject;
import org.jclouds.openstack.swift.v1.features.ObjectApi;
import org.jclouds.s3.S3ApiMetadata;
import org.jclouds.s3.S3Client;
import org.jclouds.s3.domain.S3Object;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class CloudSupportServiceImpl implements CloudSupportService 
{
	/**
	 * jclouds provider id for B2, compared case-insensitively with CloudCredentials.getProvider();
	 * like the S3 providers it stores chunks under a directory prefix inside one container, and
	 * large files take a separate upload route.
	 */
	public static final String BACK_BLAZE = "b2";
	/**
	 * Compared with CloudCredentials.getCloudName(), not with the provider, so a credential named
	 * localStorage switches on the filesystem target whatever its provider field holds.
	 */
	public static final String LOCAL_STORAGE = "localStorage";
	/**
	 * jclouds multipart part size in bytes: 1048576 is 1 MiB. Every context in this class is built
	 * with it and with two upload threads.
	 */
	private static final String MULTIPART_PART_SIZE = "1048576";
	private static final String UPLOADING_TO_CLOUD = " uploading to cloud .... ";
	private static final String CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE = " CONTAINER NAME IS EMPTY............ Remove this logic ... Testing purpose";
	private static final String FAILED = " failed.";
	private static final String AWS_S3="aws-s3";
	private static final String S3="s3";
	/**
	 * Lowercased, it is the fallback container when none is given and the fixed directory prefix
	 * for sync uploads and deletes on S3 and B2, so all users' sync chunks share one prefix there.
	 */
	private static final String ZALLAVIA="ZallaVia";
	private static final String IN_CONTAINER=" in container ...";
	private static final String EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER = "Exception While Download File From Local Server :";
	/**
	 * Not autowired, unlike the other collaborators: it must be supplied through setSyncFileDao
	 * before any sync upload or download that resolves a mini-cloud owner, or those calls throw.
	 */
	private SyncFileDao syncFileDao;
	
	@Autowired
	private Office365DownloadService office365DownloadService;
	
	@Autowired
	private UtilDao utilDao;
	
	@Autowired
	private Office365UploadServiceImpl office365UploadService;
	
	@Autowired
	private GraphDownloadService graphDownloadService;
	
	@Autowired
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;
	
	@Autowired
	private BlackListUserDao blackListUserDao;
	
	private Logger logger = LogManager.getLogger(CloudSupportServiceImpl.class);

	/**
	 * Buffer size, in bytes, of every BufferedInputStream that downloadFile hands back.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;

	@Autowired
	private UserDao userDao;
	
	public void setSyncFileDao(SyncFileDao syncFileDao) 
	{
		this.syncFileDao = syncFileDao;
	}

	public void setOffice365DownloadService(Office365DownloadService office365DownloadService)
	{
		this.office365DownloadService = office365DownloadService;
	}
	
	public void setUtilDao(UtilDao utilDao) 
	{
		this.utilDao = utilDao;
	}
	
	public void setUserDao(UserDao userDao) 
	{
		this.userDao = userDao;
	}    

	/**
	 * Builds a jclouds BlobStoreContext from override properties. Identity and credential are
	 * keyed by the provider id and set only when non-empty, so an empty value is not passed at
	 * all. The caller owns the returned context and must close it; every caller in this class does
	 * so in a finally block or right after use.
	 */
	private BlobStoreContext getBlobStoreContext(String providerId, String identity, String passKey, String endpointUrl,
			String partSize, int numThreads, String blobTagName) 
	{	
		Properties properties = new Properties();
		if(!StringUtils.isEmpty(identity))
		{
			properties.setProperty(providerId + ".identity", identity);
		}
		if(!StringUtils.isEmpty(passKey))
		{
			properties.setProperty(providerId + ".credential", passKey);
		}
		// maximum part size for multi-part uploads
		properties.setProperty("jclouds.mpu.parts.size", partSize);
		// maximum upload threads for multi-part uploads
		properties.setProperty("jclouds.mpu.parallel.degree", Integer.toString(numThreads));
		// The proxy is applied only when both host and port are configured, and proxy credentials
		// only when both user name and password are; a host with no port leaves all proxy settings
		// out.
		if(!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && !StringUtils.isEmpty(PCHelperConstant.getProxyPort()))
		{
			logger.debug("..inside proxy....for jclouds..."+PCHelperConstant.getProxyHost());
			properties.setProperty("jclouds.proxy-host",PCHelperConstant.getProxyHost());
			properties.setProperty("jclouds.proxy-port",PCHelperConstant.getProxyPort()+"");
			if(!StringUtils.isEmpty(PCHelperConstant.getProxyUserName()) && !StringUtils.isEmpty(PCHelperConstant.getProxyPassword()))
			{
				properties.setProperty("jclouds.proxy-user",PCHelperConstant.getProxyUserName());
				properties.setProperty("jclouds.proxy-password",PCHelperConstant.getProxyPassword());
			}
		}
		 
		// Only Azure Blob contexts carry the blob tag. It is set as the user agent under both
		// property names, so every read and write made through this context sends the same tag.
		if ("azureblob".equalsIgnoreCase(providerId) && !StringUtils.isEmpty(blobTagName)) {
			properties.put("jclouds.user-agent", blobTagName);
			properties.put("HTTP_USER_AGENT", blobTagName);
			logger.debug("...usingagent value to write/read..."+blobTagName);
		}
	
		ContextBuilder credentials = ContextBuilder.newBuilder(providerId)
				.overrides(properties);
		// Only swift and s3 get an explicit endpoint from the credential; for aws-s3, b2 and
		// azureblob the endpointUrl argument has no effect and jclouds uses the provider's own
		// endpoint.
		if ("swift".equalsIgnoreCase(providerId)  || S3.equalsIgnoreCase(providerId)) {
			credentials.endpoint(endpointUrl);
		}
		return credentials.buildView(BlobStoreContext.class);
	}

	/**
	 * Uploads a single file to a jclouds blob store, creating the container when missing, and
	 * returns true only when the put, or the large-file B2 upload, returned without throwing. Any
	 * Exception or Error gives false, and the context is closed on every path that created one.
	 */
	@Override
	public boolean uploadToCloud(String provider, String identity, String passKey, String endpointUrl,
			String containerName, File file, String directoryName, boolean isSync, Cloud cloud,boolean isChunkDeleteProcessStarted, String blobTagName) 
	{
		boolean uploadSuccess = false;
		String containerNameTemp=containerName;
		String fileName=file.getName();
		logger.debug("...........$$$$$$$$$$$$$$$$$$$$..........."+fileName);
		try
		{
			// Removes the last underscore segment before the extension from the blob name:
			// chunk_17.enc gives unwantedChar _17 and name chunk.enc. When the last underscore
			// lies after the last dot, substring throws, the catch logs it and the name is kept.
			// replace drops every occurrence of that segment, not only the last one.
			if(fileName.contains("_") && fileName.contains("."))
			{
				String unwantedChar=fileName.substring(fileName.lastIndexOf("_"),fileName.lastIndexOf("."));
				if(!StringUtils.isEmpty(unwantedChar))
				{
					fileName=fileName.replace(unwantedChar, "");
				}
			}
		}catch(Exception e1)
		{
			logger.trace(""+e1);
			logger.error(fileName+" ....unwantedChar.... "+e1.getMessage());
		}
		logger.debug("AFTER...&&&&&&&&&...........$$$$$$$$$$$$$$$$$$$$..........."+fileName);
		logger.error(" inside uploadtocloud..........."+provider);
		BlobStoreContext context = null;
		try {
			// Two upload threads with 1 MiB parts. The context is created before the name checks,
			// so the finally block can still close it when those checks throw.
			context = getBlobStoreContext(provider, identity, passKey, endpointUrl, MULTIPART_PART_SIZE, 2,blobTagName);
			// Both names pass through checkPreConditionForCreateContainer, which lowercases before
			// its empty check; a null directoryName therefore throws here and the method returns
			// false from the catch.
			containerNameTemp=checkPreConditionForCreateContainer(containerNameTemp,cloud);
			directoryName=checkPreConditionForCreateContainer(directoryName,cloud);
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();
			Location location= null;
			// Only Swift gets an explicit location, the first one the store offers; for every
			// other API a null location goes to createContainerInLocation.
			if (apiMetadata instanceof SwiftApiMetadata) 
			{
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}
			boolean blobExists = createContainerIfNotExists(containerNameTemp, blobStore,location);
			logger.debug(provider + " blob exists vals......... " + blobExists);
			// When the container can neither be found nor created, the upload stops with false
			// before any data is sent.
			if(!blobExists)
			{
				return false;
			}

			// The _1 suffix is added after the underscore cleanup, so it survives into the blob
			// name; the calling method reports the same suffix in the encoded name it returns.
			if (isChunkDeleteProcessStarted) 
			{
				fileName = fileName + "_1";
			}
			// S3 and B2 keep every user's chunks in one container, so the key gets a directory
			// prefix. Example: a backup for user Bob of abc.enc gives key bob/abc.enc, since the
			// directory was lowercased above; a sync upload ignores the user and uses the
			// lowercased ZALLAVIA constant as prefix. An empty directoryName adds no prefix.
			if ((AWS_S3.equalsIgnoreCase(provider)||S3.equalsIgnoreCase(provider) || BACK_BLAZE.equalsIgnoreCase(provider))
					&& !StringUtils.isEmpty(directoryName)) 
			{
				if(isSync)
				{
					directoryName = ZALLAVIA.toLowerCase(); // directory/container for sync
				}
				fileName = directoryName + "/" + fileName; // -- uploading inside
														// folder
			}

			logger.debug(provider + " upload to dir ...." + directoryName + ". flag..." + isSync+"...filename..."+fileName+".."+"..blobexists .."+blobExists+"...file length..."+file.length());
			// Stays empty on the large B2 route, where BackBlazeUtil does the upload and no blob
			// id comes back to log.
			String putBlobStr = ""; // This is just a file identifier.
			Blob blob = blobStore.blobBuilder(fileName).payload(file).contentLength(file.length()).build();
			// B2 files above 5 * 1024 * 1024 = 5,242,880 bytes bypass jclouds and go through
			// BackBlazeUtil with the normalised container and directory: a 6,000,000-byte file
			// takes that route, a 5,000,000-byte file goes through putBlob.
			if (file.length() > 5 * 1024 * 1024 && BACK_BLAZE.equalsIgnoreCase(provider))
			{
				//jclouds backblaze does not support large files
				BackBlazeUtil backBlazeUtil = new BackBlazeUtil();
				backBlazeUtil.uploadToBlackBlaze(identity, passKey, containerNameTemp, file, directoryName);
			}
			else
			{
				logger.debug("upload @@SUCCESSFUL....without multipart..." + fileName);
				putBlobStr = blobStore.putBlob(containerNameTemp, blob);
			}
			logger.debug(putBlobStr + "...upload @@SUCCESSFUL......." + fileName);
			uploadSuccess = true;
		} catch (Error ee) {
			logger.error(fileName+" new......upload error .... "+ee.getMessage());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.trace(""+e);
			logger.error(fileName+" ....upload failed .... " + e.getMessage());
			uploadSuccess = false;
		} 
		finally {
			// context stays null when getBlobStoreContext itself threw.
			if(context != null){
				context.close();
			}
		}
		return uploadSuccess;
	}
	
	/**
	 * Returns true when the container already exists or createContainerInLocation reports it
	 * created; a false from creation and any exception give false.
	 */
	private boolean createContainerIfNotExists(String containerNameTemp, BlobStore blobStore,Location location)
	{
		boolean blobExists = false;
		try
		{
			boolean containerExists = blobStore.containerExists(containerNameTemp);
			if (containerExists) 
			{
				blobExists = true;
			} 
			else
			{
				boolean isContainerCreated = blobStore.createContainerInLocation(location, containerNameTemp);
				if (isContainerCreated) 
				{
					blobExists = true;
				} 
			}
		}
		catch(B2ResponseException ee)
		{
			// B2 rate limiting: a 429 response sleeps for the Retry-After header value in seconds,
			// or 30 seconds without the header, then calls this method again. There is no retry
			// cap, so repeated 429 answers keep the thread sleeping and recursing. Example:
			// Retry-After 7 gives a 7000 ms sleep.
			if(ee.getResponse().getStatusCode()==429)
			{
				String value=ee.getResponse().getFirstHeaderOrNull("Retry-After");
				logger.error(" ... 429 erro so try after 30 sec ... "+value);

				try 
				{
					Long sleeplong=30000l;
					if(value != null )
					{
						// A non-numeric header makes parseLong throw here; only
						// InterruptedException is caught around it, so that exception leaves this
						// method and reaches the caller's handler.
						sleeplong = Long.parseLong(value);
						sleeplong = sleeplong*1000;
					}
					logger.error(" ... 429 erro so try after value from retry sec ... " + sleeplong);
					Thread.sleep(sleeplong);
					return createContainerIfNotExists(containerNameTemp,blobStore, location);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and falls through to the false result instead of
					// retrying.
					Thread.currentThread().interrupt();
				}
			}
			logger.debug(" unable to connect to ccloud ... "+ee);
			logger.error("Exception while conecting cloud "+ee.getMessage());
			blobExists = false;
		}
		catch (Exception ee) 
		{
			logger.debug(" unable to connect to ccloud ... "+ee);
			logger.error("Exception while conecting cloud "+ee.getMessage());
			blobExists = false;
		}
		return blobExists;
	}
	
	/**
	 * Turns a user or container name into the form used on the target. It lowercases first, so a
	 * null name throws; an empty name comes back as the empty string. Names shorter than three
	 * characters get a fixed suffix appended before the character rewriting below.
	 */
	private String checkPreConditionForCreateContainer(String containerName,Cloud cloud)
	{
		String containerNameTemp=containerName;
		containerNameTemp = containerNameTemp.toLowerCase();
		StringBuilder sb=new StringBuilder();
		if(!StringUtils.isEmpty(containerNameTemp))
		{
			if(containerNameTemp.length() < 3)
			{
				containerNameTemp = containerNameTemp + "-zallavia";
			}
			boolean isLocalStorageEnabled = isLocalStorageEnabled(cloud);
			// The rewrite depends on whether the cloud has any localStorage credential at all, not
			// on the credential being processed. On local storage every character other than
			// letters, digits and comma becomes a hyphen: john.doe@x_y gives john-doe-x-y.
			if(isLocalStorageEnabled)
			{
				containerNameTemp = containerNameTemp.replaceAll("[^A-Za-z0-9,]","-");
				containerNameTemp = containerNameTemp.replaceAll(" ","-");
			}
			else
			{
				 // Remote stores replace each listed character with a hyphen and a number:
				 // john.doe@x_y gives john-46doe-64x-95y. Characters not listed, such as slashes
				 // or plus signs, pass through unchanged.
				 containerNameTemp = containerNameTemp.replace(" ","-");
				 containerNameTemp = containerNameTemp.replace(".","-46");
				 containerNameTemp = containerNameTemp.replace("@","-64");
				 containerNameTemp = containerNameTemp.replace("_","-95");
			}
		sb.append(containerNameTemp);
		return sb.toString();
		}
		return containerNameTemp;
	}
	
	/**
	 * Sends one encrypted chunk for a user to every target the cloud enables and returns a
	 * FileStatusElement with the result. Targets run in a fixed order: each jclouds credential,
	 * FTP, SharePoint or else OneDrive, Google Drive, then local storage. Later targets overwrite
	 * the upload status or replace the element outright, so with several targets the last one to
	 * run decides the reported status and storage path. allCloudUploadSuccess can only force a
	 * false status at the end, never a true one.
	 */
	@Override
	public FileStatusElement uploadToCloud(Cloud cloud, String containerName,
			File encryptedFile, User user, boolean isSync,
			String lastStoragePathForSameFile, RateLimiter rateLimiter,BackupFile backupFile,String gateWayName,
			boolean isChunkDeleteProcessStarted,GraphServiceClient<Request> graphClient,OkHttpClient okHttpClient)
	{
		String containerNameTemp=containerName;
		String userNameTemp="";
		boolean allCloudUploadSuccess = false;
		FileStatusElement fileStatusElement=new FileStatusElement();
		String cloudName="";
		try
		{
			// user may be null for the jclouds and FTP targets only; the SharePoint, OneDrive,
			// Google Drive and local-storage branches read user fields without checking it.
			if(user != null)
			{
				userNameTemp = user.getUserName();
			}
			if(StringUtils.isEmpty(containerNameTemp))
			{
				// Default container for providers that do not bring their own; S3 and B2 replace
				// it per credential below.
				containerNameTemp=ZALLAVIA.toLowerCase();
			}
			
			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
			 boolean isODBEnabled = false;
			 boolean isGDEnabled = false;
			 boolean isODBUserLevelEnabled = false;
			 boolean isSPDestEnabled = false;
				
			// Blukrypt storage mapping: the credential list is rebuilt from the mapping's
			// credential names. Each match replaces the list with a fresh one-element list, so at
			// most one credential survives, the last match in the nested iteration. The OneDrive
			// and Google Drive flags come from the mapping, while the user-level and SharePoint
			// flags stay false on this path.
			if(cloud.getBlukryptStorageEnabled() == 1)
			{
				BluKryptStorageMapping pgStorageMapping = utilDao.getBluKryptStorageMapping(cloud.getCloudId());
				logger.debug(".....inside pgstoragemapping ...."+PCHelperConstant.getComponentName());
				cloudCredentialsList = new ArrayList<>();
				if(pgStorageMapping != null)
				{
					List<String> cloudCredentialsTypeList = pgStorageMapping.getCloudCredentials();
					if(!CollectionUtils.isEmpty(cloudCredentialsTypeList))
					{
					for(String cloudCredentialsType : pgStorageMapping.getCloudCredentials())
					{
						for(CloudCredentials cloudCredentials : cloud.getCloudCredentials())
						{
							if(cloudCredentials == null)
							{
								continue;
							}
							if(cloudCredentialsType.equalsIgnoreCase(cloudCredentials.getCloudName()))
							{
								cloudCredentialsList = new ArrayList<>();
								cloudCredentialsList.add(cloudCredentials);
							}
						}
					}
					}
					logger.debug(cloudCredentialsTypeList + ".....inside pgstoragemapping1 ...."
							+ PCHelperConstant.getComponentName());

					isODBEnabled = pgStorageMapping.isODBEnabled();
					isGDEnabled = pgStorageMapping.isGDEnabled();

					logger.debug(cloudCredentialsTypeList + ".....inside pgstoragemapping latest 2...." + isODBEnabled
							+ "....");
				}
				
			}
			else {
				
				// General clouds: a credential from the user's backup policy is appended to the
				// cloud's list, then the four flags are read from the customisable-detail names.
				logger.debug("......blukrypt general storage .....");
			//getBackupPolicy for user not perform for blukrypt cloud only for general cloud
			if (user != null && !StringUtils.isEmpty(user.getPolicyName())) {
				BackupPolicy backupPolicy = utilDao.getBackupPolicy(cloud.getCloudId(), user.getPolicyName());

				if (backupPolicy != null) {
					CloudCredentials cloudCredentials = backupPolicy.getCloudCredentials();
					if (cloudCredentials != null) {
						cloudCredentialsList.add(cloudCredentials);
					}
				}
			}
			
			if(CollectionUtils.isEmpty(cloudCredentialsList))
			{
				cloudCredentialsList = cloud.getCloudCredentials();
			}
			
			List<CloudCustomisableDetails> licenseDetails = cloud
                    .getCloudCustomisableDetails();

			isODBEnabled = isODBEnabled(licenseDetails);
			isGDEnabled = isGDEnabled(licenseDetails);
			isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);
			isSPDestEnabled = isSPDestEnabled(licenseDetails);
			
			// Nothing to upload to: no credentials, no OneDrive, no Google Drive and local storage
			// disabled in the property file. The user is recorded in MemoryStore under 404_ plus
			// the user name, with a third argument of 30 * 60 * 1000 = 1,800,000, unless an entry
			// already exists, and a false status is returned at once. This check runs only for
			// non-blukrypt clouds.
			if(CollectionUtils.isEmpty(cloudCredentialsList) && 
					!isODBEnabled && !isGDEnabled && !PCHelperConstant.getPropertyFileValueLocalStorageEnabled())
			{
				fileStatusElement.setUploadStatus(false);
				
				String userBlockedForWrite = "404_"
						+ userNameTemp;

				Object obj = MemoryStore.get(userBlockedForWrite);
				if (obj == null) {
					MemoryStore.add(userBlockedForWrite, userNameTemp,
							30 * 60 * 1000);
				}

				
				return fileStatusElement;
			}
				
			}
			
			// Set inside the credential loop but read only after every remote target, so the local
			// copy is always made last.
			boolean isLocalStorageEnabled = false;
		if (!CollectionUtils.isEmpty(cloudCredentialsList)) {
		    for (CloudCredentials cc : cloudCredentialsList) {
		        if (cc == null) {
		            continue;
		        }
		        logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName());
		        // The local-storage test comes before the empty-provider skip, so a localStorage
		        // credential with no provider still enables the local copy without any jclouds
		        // call.
		        if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
		            logger.debug(" local storage flag ..... ");
		            isLocalStorageEnabled = true;
		        }

		        if (StringUtils.isEmpty(cc.getProvider())) {
		            continue;
		        }

		        try {
		            cloudName = cc.getCloudName();

		            String directoryName = "";
		            // For S3 and B2 the user name becomes the directory and the container comes
		            // from the credential, falling back to the credential's identity when empty;
		            // other providers keep the container passed in or the default set above.
		            if (AWS_S3.equalsIgnoreCase(cc.getProvider()) || S3.equalsIgnoreCase(cc.getProvider())
		                    || BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {
		                // use user name as directory name
		                directoryName = userNameTemp;
		                containerNameTemp = cc.getContainerName();
		                // currently testing witht container name = identity
		                if (StringUtils.isEmpty(cc.getContainerName())) {
		                    containerNameTemp = cc.getIdentity();
		                    logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE + containerNameTemp);
		                }
		            }

		            logger.debug("... trying to upload to cloud ..... " + cc.getCloudName());
		            boolean uploadToCloud = uploadToCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(),
		                    cc.getEndPointUrl(), containerNameTemp, encryptedFile, directoryName, isSync, cloud,
		                    isChunkDeleteProcessStarted,cc.getBlobTagName());
		            // Each credential overwrites both the status and allCloudUploadSuccess, so
		            // with two credentials where the first fails and the second succeeds, the
		            // reported result is success.
		            fileStatusElement.setUploadStatus(uploadToCloud);
		            // A failed B2 upload of a file above 5,242,880 bytes ends the whole method
		            // with status code 6789, skipping FTP, SharePoint, OneDrive, Google Drive and
		            // local storage.
		            if (!uploadToCloud && encryptedFile.length() > 5 * 1024 * 1024 && BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) 
		            {
		                logger.error("..... backblaze jcloud does not support large file so return false ....");
		                fileStatusElement.setUploadStatus(uploadToCloud);
		                fileStatusElement.setUploadStatuscode(6789);
		                return fileStatusElement;
		            }
		            // The reported name is the raw file name plus the optional _1, not the
		            // underscore-stripped name the single-store upload uses as the blob key.
		            String cloudUploadedName=encryptedFile.getName();
		            if(isChunkDeleteProcessStarted)
		            {
		                cloudUploadedName = cloudUploadedName + "_1";
		            }
		            fileStatusElement.setEncodedFileName(cloudUploadedName);
		            allCloudUploadSuccess = uploadToCloud;
		            if (uploadToCloud) {
		                logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " completed ..");
		            } else {
		                logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " failed ..");
		            }
		        } catch (Exception e) {
		            logger.trace(""+e);
		            logger.error(" $$ upload to blob storage cloud  " + cloudName + FAILED + e.getMessage());
		            // A throw for one credential marks the status false and moves on to the next
		            // credential; allCloudUploadSuccess keeps its earlier value.
		            fileStatusElement.setUploadStatus(false);
		        }
		    }
		}
			
            // The FTP upload is driven by a property flag, not by the cloud's credentials; its
            // result replaces both the status and the overall flag set by the jclouds loop.
            if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) {
                cloudName = "Ftp-Server";
                boolean ftpUploaded = uploadFileToFTPPath(encryptedFile);
                fileStatusElement.setUploadStatus(ftpUploaded);
                allCloudUploadSuccess = ftpUploaded;
            }
			
            // SharePoint destination takes precedence: when it is enabled the OneDrive branch
            // below does not run for this chunk.
            if(isSPDestEnabled)
            {
            		logger.debug("....upload to sharepoint...... ");

        				logger.error(userNameTemp + " ISODB ENABLED ........ "+isODBEnabled+"......"+user.getOdbLoginId());
					if (isSync) {
						// For sync uploads inside a mini cloud, the mini cloud's owner replaces
						// the uploading user as the account name.
						userNameTemp = getUserNameForSync(backupFile, userNameTemp);
					}
				
				logger.debug("...userOdbriveid1....." + user.getOdbDriveid());

				// graphClient comes from the caller; without it the SharePoint upload is skipped
				// and the overall result becomes false.
				if (graphClient != null) {
					OneDriveUtil odbUtil = OneDriveUtil.getInstance();
					String driveId = user.getOdbDriveid();
					 if(!StringUtils.isEmpty(driveId))
			         {
						 try
			             {
							 Integer.parseInt(driveId);
			            	 driveId = "";
			             }catch(Exception e)
			             {}
			         }
					 // The SharePoint destination is the user's odbLoginId; without one the method
					 // returns a false status immediately.
					 if(StringUtils.isEmpty(user.getOdbLoginId()))
					 {
						 logger.debug("....sp dest is null for user...."+user.getUserName());
						 fileStatusElement.setUploadStatus(false);
						 return fileStatusElement;
					 }
					 String storagePooldestination = user.getOdbLoginId();
					 // driveId is cleared here whatever the user record held, so every SharePoint
					 // upload looks the folder id up again through
					 // getPBFolderItemIdForSPWithErrorCode and stores the answer on the user and
					 // through updateAzureProperties.
					 driveId = "";
					 logger.error(driveId + ".... storagePooldestination........ "+ storagePooldestination + "......");
			        if(org.apache.commons.lang.StringUtils.isEmpty(driveId) || "400".equalsIgnoreCase(driveId) || "404".equalsIgnoreCase(driveId) ||  "409".equals(driveId))
			        {
			        	 logger.debug(user.getUserName() +"%%%%%%%%%%%%%%%%%%%%get try to get driveid%%%%%%%%%%%%%%%%%%");
			        	driveId = OneDriveUtil.getPBFolderItemIdForSPWithErrorCode(storagePooldestination);
			        	logger.debug("%%%%%%%%%%%%%%%%%%%%test%%%%%%%%%%%%%%%%%%"+driveId);
			        	if(!StringUtils.isEmpty(driveId) || !"404".equals(driveId) || !"409".equals(driveId))
			        	{
			        		user.setOdbDriveid(driveId);
		        		}
			        	logger.debug(user.getOdbDriveid()+"%%%%%%%%%%%%%^^^%%%%%%%%%%%%%%%%%%%%%%%%%"+user.getAzureUniqueId());
			        	utilDao.updateAzureProperties(cloud.getCloudId(), user.getUserName(),driveId);
			        }
			    // The SharePoint item name drops the .<backupFile id> part and everything from the
			    // first underscore; see removeIdFromChunkName for a traced example.
			    String encryptedFileName = removeIdFromChunkName(backupFile.getId(), encryptedFile);
			    fileStatusElement = odbUtil.uploadToSPUsingGraph(driveId, isSync,
							fileStatusElement, encryptedFile, lastStoragePathForSameFile, backupFile.getDeviceUUID(), user, gateWayName, encryptedFileName,graphClient,okHttpClient,
							storagePooldestination);
					
					// A successful upload for a user whose backup target was unassigned marks the
					// target assigned again, and any success removes the user's blacklist entry.
					if (user != null && !user.isBackupTargetAssigned() && fileStatusElement.isUploadStatus()) {
						logger.debug("...File uploaded but backup target assigned is false so update as true..."
								+ user.getUserName());
						utilDao.updateBkpTargetStatus(cloud.getCloudId(), user.getUserName());

					} 

					if (fileStatusElement.isUploadStatus()) {
						blackListUserDao.deleteBlackListUserByUserName(1,
								user.getUserName());
					}
				// Set true regardless of the upload outcome: the SharePoint result stays in
				// fileStatusElement, and true here only stops the final check from forcing it to
				// false.
				allCloudUploadSuccess = true;
			} else {
					allCloudUploadSuccess = false;
					logger.error(" Onedrive account has expired or not configured for user ..msg tokens null.. "
							+ userNameTemp);
				}
				
			}
            else if (isODBEnabled) {

        				logger.error(userNameTemp + " ISODB ENABLED ........ "+isODBEnabled+"......"+user.getOdbLoginId());
        				
			// OneDrive uploads go through Graph when the cloud's Graph flag is 1, otherwise
			// through the stored PciAuthorizationTokens.
			if (cloud.getGraphApiEnabled() == 1) {
				
							if (graphClient != null) {
							PciAuthorizationTokenElement pciTokenElement = null;
							pciTokenElement = new PciAuthorizationTokenElement();
							// cloudName here is whatever the credential loop or the FTP step last
							// assigned, possibly still empty.
							pciTokenElement.setCloudName(cloudName);
							pciTokenElement.setUserName(userNameTemp);
							OneDriveUtil odbUtil = OneDriveUtil.getInstance();

							// Account precedence on the Graph path: destOdbLoginId over odbLoginId
							// over emailId, lowercased. The backup-type property can then override
							// the account id: MUX demands an odbLoginId, MIX uses odbLoginId or
							// falls back to the e-mail, NONMUX always uses the e-mail.
							String emailId = user.getEmailId();
							 if(!StringUtils.isEmpty(user.getOdbLoginId()))
								 {
								 	emailId = user.getOdbLoginId();
								 }
							 	if(!StringUtils.isEmpty(user.getDestOdbLoginId()))
							 	{
							 		emailId = user.getDestOdbLoginId();
							 	}
							 	pciTokenElement.setAccountId(emailId.toLowerCase());
							 	
							 	boolean muxedEnabled=false;
								if(org.apache.commons.lang.StringUtils.isNotEmpty(PCHelperConstant.getOneDriveBackupType()) && PCHelperConstant.getOneDriveBackupType().equalsIgnoreCase("MUX"))
								{
									muxedEnabled=true;
								}
								
								logger.debug("...muxedEnabled......user OdbLoginId is empty or return..." +muxedEnabled );

								// In MUX mode a user without an odbLoginId is marked unassigned
								// with error code 204, saved, and the upload returns false without
								// contacting OneDrive.
								if(user != null && muxedEnabled && StringUtils.isEmpty(user.getOdbLoginId()))
								 {
								    fileStatusElement.setUploadStatus(false);
									logger.debug("...muxedEnabled..." +muxedEnabled + "...user OdbLoginId is empty or return..." );
									user.setBackupTargetAssigned(false); 
								    user.setBackupTargetErrorCode(204);
								    utilDao.saveUser(1, user);
								    return fileStatusElement;
								 }
							 
								if(org.apache.commons.lang.StringUtils.isNotEmpty(PCHelperConstant.getOneDriveBackupType()) && PCHelperConstant.getOneDriveBackupType().equalsIgnoreCase("MIX"))
								{
									if(StringUtils.isEmpty(user.getOdbLoginId()))
									{
										pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
									}
									else
									{
										pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
									}
								}
								else if(org.apache.commons.lang.StringUtils.isNotEmpty(PCHelperConstant.getOneDriveBackupType()) && PCHelperConstant.getOneDriveBackupType().equalsIgnoreCase("NONMUX"))
								{
									pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
								}
																
									
									
									// A drive id that parses as an integer is treated as empty,
									// which clears stored numeric answers such as 404 and 409 and
									// triggers a fresh lookup below.
									String driveId = user.getOdbDriveid();
									 if(!StringUtils.isEmpty(driveId))
							         {
										 try
							             {
											 Integer.parseInt(driveId);
							            	 driveId = "";
							             }catch(Exception e)
							             {}
							         }
									// The looked-up value is stored on the user and persisted with
									// updateAzureProperties before the emptiness check that
									// follows.
									if(org.apache.commons.lang.StringUtils.isEmpty(driveId) || "404".equalsIgnoreCase(driveId) || "409".equals(driveId))
									{
										logger.debug(user.getUserName() +"%%%%%%%%%%%%%%%%%%%%get user for email%%%%%%%%%%%%%%%%%%"+emailId.toLowerCase());
										driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(emailId.toLowerCase());
										logger.debug("%%%%%%%%%%%%%%%%%%%%test%%%%%%%%%%%%%%%%%%"+driveId);
							        	if(!StringUtils.isEmpty(driveId) || !"404".equals(driveId) || !"409".equals(driveId))
							        	{
							        		user.setOdbDriveid(driveId);
						        		}
							        	logger.debug(user.getOdbDriveid()+"%%%%%%%%%%%%%^^^%%%%%%%%%%%%%%%%%%%%%%%%%"+user.getAzureUniqueId());
							        	utilDao.updateAzureProperties(cloud.getCloudId(), user.getUserName(),driveId);
									}
									// An empty drive id after the lookup hands the decision to
									// handle404And403Cases, which queries the account again and
									// updates the user and blacklist for 404 or 403 answers.
									if(StringUtils.isEmpty(driveId))
									{
										return handle404And403Cases(userNameTemp, fileStatusElement,user, pciTokenElement);
									}
									
									// Same name reduction as on the SharePoint path.
									String encryptedFileName = removeIdFromChunkName(backupFile.getId(), encryptedFile);
									fileStatusElement = odbUtil.uploadToODBUsingGraph(pciTokenElement, isSync,
					fileStatusElement, encryptedFile, lastStoragePathForSameFile, backupFile.getDeviceUUID(), user, gateWayName, encryptedFileName,driveId,graphClient,okHttpClient);
									if (user != null && !user.isBackupTargetAssigned() && fileStatusElement.isUploadStatus()) {
										logger.debug("...File uploaded but backup target assigned is false so update as true..."+user.getUserName());
										utilDao.updateBkpTargetStatus(cloud.getCloudId(), user.getUserName());
									}  
									
									if(fileStatusElement.isUploadStatus())
									{
										blackListUserDao.deleteBlackListUserByUserName(1, user.getUserName());
									}
									 // As in the SharePoint branch, true only prevents the final
									 // override; the status from uploadToODBUsingGraph stands.
									 allCloudUploadSuccess = true;
							} else {
									allCloudUploadSuccess = false;
									logger.error(" Onedrive account has expired or not configured for user ..msg tokens null.. "+ userNameTemp);
							}
			}
			else {
				
					// Token-based path: per-user tokens when ODB User Level Enabled is set,
					// otherwise the cloud's service-account tokens, flagged with
					// setServiceAcct(true). Missing tokens make the overall result false.
					boolean isServiceAcct = false;
					PciAuthorizationTokens pciAuthorizationTokens;
					if(isODBUserLevelEnabled)
					{
						pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
					}
					else
					{
						pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
						isServiceAcct = true;
					}
					if (pciAuthorizationTokens != null) 
					{
						PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
						pciTokenElement.setUserName(userNameTemp);
						pciTokenElement.setServiceAcct(isServiceAcct);
						boolean muxedEnabled=false;
						// Same MUX, MIX and NONMUX account rules as the Graph path, applied on top
						// of the account id copied from the stored tokens.
						if(org.apache.commons.lang.StringUtils.isNotEmpty(PCHelperConstant.getOneDriveBackupType()) && PCHelperConstant.getOneDriveBackupType().equalsIgnoreCase("MUX"))
						{
							muxedEnabled=true;
						}
						
						logger.debug("...muxedEnabled......user OdbLoginId is empty or return..." +muxedEnabled );

						if(user != null && muxedEnabled && StringUtils.isEmpty(user.getOdbLoginId()))
						 {
						    fileStatusElement.setUploadStatus(false);
							logger.debug("...muxedEnabled..." +muxedEnabled + "...user OdbLoginId is empty or return..." );
							user.setBackupTargetAssigned(false); 
						    user.setBackupTargetErrorCode(204);
						    utilDao.saveUser(1, user);
						    return fileStatusElement;
						 }
						
						OneDriveUtil odbUtil = OneDriveUtil.getInstance();
						if(org.apache.commons.lang.StringUtils.isNotEmpty(PCHelperConstant.getOneDriveBackupType()) && PCHelperConstant.getOneDriveBackupType().equalsIgnoreCase("MIX"))
						{
							if(StringUtils.isEmpty(user.getOdbLoginId()))
							{
								pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
							}
							else
							{
								pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
							}
						}
						else if(org.apache.commons.lang.StringUtils.isNotEmpty(PCHelperConstant.getOneDriveBackupType()) && PCHelperConstant.getOneDriveBackupType().equalsIgnoreCase("NONMUX"))
						{
							pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
						}
											
					logger.debug(user.getOdbLoginId()+" ....uploading using odbutil for user login id....... "+user.getEmailId());
					
						String encryptedFileName = removeIdFromChunkName(backupFile.getId(), encryptedFile);
					// uploadToODB receives the reduced name and the chunk-delete flag, and the
					// element it returns replaces the current one.
					fileStatusElement = odbUtil.uploadToODB(pciTokenElement, isSync, fileStatusElement, encryptedFile, lastStoragePathForSameFile, backupFile.getDeviceUUID(), user.getUserName(), gateWayName, encryptedFileName, isChunkDeleteProcessStarted);
					
					if (user != null && !user.isBackupTargetAssigned() && fileStatusElement.isUploadStatus()) {
						logger.debug("...File uploaded but backup target assigned is false so update as true..."
								+ user.getUserName());
						utilDao.updateBkpTargetStatus(cloud.getCloudId(), user.getUserName());

					}  
					
					if(fileStatusElement.isUploadStatus())
					{
						blackListUserDao.deleteBlackListUserByUserName(1, user.getUserName());
					}
					allCloudUploadSuccess = true;
				} else {
					allCloudUploadSuccess = false;
					logger.error(" Onedrive account has expired or not configured for user ... "
							+ userNameTemp);
				}
				}
			}
			
			// Google Drive runs in addition to, not instead of, the SharePoint or OneDrive upload,
			// and its returned element replaces theirs.
			if(isGDEnabled)
			{
				logger.error(userNameTemp + " Google drive ENABLED ........ "+isGDEnabled+"......"+user.getOdbLoginId());
				if(isSync)
				{
					userNameTemp = getUserNameForSync(backupFile, userNameTemp);
				}
				boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(cloud.getCloudCustomisableDetails());
				PciAuthorizationTokens pciAuthorizationTokens;
				// GD Service Account Enabled selects the cloud-wide tokens; otherwise tokens are
				// looked up for the user name, which may already be a mini-cloud owner.
				if(isGDServiceAcctEnabled)
				{
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
				}
				else 
				{
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
				}
				if(pciAuthorizationTokens != null)
				{
					PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
					pciTokenElement.setUserName(userNameTemp);
					GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();
					 // The Google Drive account is odbLoginId when set, else the user's e-mail,
					 // and is not lowercased on this path.
					 if(StringUtils.isEmpty(user.getOdbLoginId()))
					 {
						 pciTokenElement.setAccountId(user.getEmailId());
					 }
					 else
					 {
						 pciTokenElement.setAccountId(user.getOdbLoginId());
					 }
					pciTokenElement.setCloudName(cloud.getCloudName());
					// Google Drive stores the chunk under its raw file name; no _1 suffix or id
					// stripping is applied here.
					String cloudChunkName = encryptedFile.getName();
					logger.debug(user.getOdbLoginId()+" ....uploading using googleDriveUtil for user login id....... "+user.getEmailId());
					fileStatusElement = googleDriveUtil.uploadToGD(pciTokenElement, isSync, fileStatusElement, encryptedFile, lastStoragePathForSameFile, cloudChunkName, backupFile.getDeviceUUID(), user);
					allCloudUploadSuccess = true;
				}
				else
				{
					allCloudUploadSuccess = false;
					logger.error(" Google drive account has expired or not configured for user ... "
							+ userNameTemp);
				}
			}
			
            // The local copy runs last. Its folder continues from the user's last sync or backup
            // path, or from the folder OneDrive reported when OneDrive is enabled, and its element
            // replaces everything set before.
            if (isLocalStorageEnabled) {
                logger.debug(" local storage flag ..... ");
                cloudName = "Local";
                boolean uploadSuccess = false;

                // Endpoint URL of the last localStorage credential in the list, or the mount point
                // from properties when none is present.
                String cloudStoragePath = getLocalStoragePath(cloudCredentialsList);
                if(isSync)
                {
                    lastStoragePathForSameFile = user.getCloudSyncStoragePath();
                } 
                else
                {
                    lastStoragePathForSameFile = user.getCloudBkpStoragePath();
                }
                if(isODBEnabled)
                {
                    lastStoragePathForSameFile = fileStatusElement.getCloudStoragePath();
                }
                fileStatusElement = uploadFileToLocalStorage(
                        encryptedFile, uploadSuccess, userNameTemp, isSync,
                        lastStoragePathForSameFile, cloud.getCloudName(),
                        cloudStoragePath, isChunkDeleteProcessStarted);
                allCloudUploadSuccess = true;
            }
            
		}
		catch (Exception e) 
		{
			logger.trace(""+e);
			logger.error(" $$ upload to cloud  " + cloudName + FAILED + e.getMessage());
			if(e.getMessage() != null && e.getMessage().contains("ResourceNotFound"))
			{
			
				fileStatusElement.setUploadStatus(false); 
				logger.debug("URL not found of that user so make backupTargetAssigned as false for "+user.getUserName());
				user.setBackupTargetAssigned(false); 
			    user.setBackupTargetErrorCode(404);
			    utilDao.saveUser(1, user);
			    
			    BlackListUser blackListUserObj=blackListUserDao.getBlackListUserbyName(1, userNameTemp, PCHelperConstant.getComponentName());
			    
		    	if (blackListUserObj==null) {
					BlackListUser blackListUser = new BlackListUser();
					blackListUser.setResponseCode("404");
					blackListUser.setUserName(userNameTemp);
					blackListUser.setLocalHost(PCHelperConstant.getComponentName());
					blackListUserDao.saveBlackListUser(1, blackListUser);
				}
				else if (!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) 			
					blackListUserDao.updateBlackListUserWithCode(1, userNameTemp,PCHelperConstant.getComponentName(), "404");
			}
			allCloudUploadSuccess = false;
		}
		logger.debug(allCloudUploadSuccess + " upload variable ");
		// Forces false when any branch left the overall flag false; a true flag keeps whatever
		// status the last target wrote.
		if(!allCloudUploadSuccess)
		{
			fileStatusElement.setUploadStatus(false);
		}
		return fileStatusElement;
	}
	
	/**
	 * True when any non-null customisable detail is named SharePoint Dest Enabled, ignoring case;
	 * null entries are skipped and a null list throws.
	 */
	private boolean isSPDestEnabled(List<CloudCustomisableDetails> licenseDetails) {

		boolean isSPDestEnabled = false;
    	
    	for(CloudCustomisableDetails license : licenseDetails)
    	{
    		if(license != null && "SharePoint Dest Enabled".equalsIgnoreCase(license.getName()))
    		{
    			isSPDestEnabled = true;
    			break;
    		}
    	}
    	
		return isSPDestEnabled;
	
	}

	/**
	 * Looks up a Microsoft Graph user by mail address with the app credentials from
	 * PCHelperConstant, building a new client on each call. With top(1) at most one user comes
	 * back; it is returned when mail and userPrincipalName both match ignoring case, or else when
	 * only mail matches. No match and ClientException both give null; other exceptions propagate.
	 */
	private com.microsoft.graph.models.User getAzureUser(String emailId)
    {
        com.microsoft.graph.models.User userFound = null;
        try
        {
            final String authorityHost = "https://login.microsoftonline.com";

            ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                    .clientId(PCHelperConstant.getMSClientId())
                    .clientSecret(PCHelperConstant.getMSClientSecret())
                    .tenantId(PCHelperConstant.getMSTenantId())
                    .authorityHost(authorityHost).build();
            List<String> scopes = new ArrayList<String>();
            scopes.add("https://graph.microsoft.com/.default");
                
            TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(
                        scopes, clientSecretCredential);

            GraphServiceClient<Request> graphClient = GraphServiceClient
                    .builder().authenticationProvider(tokenCredAuthProvider)
                    .buildClient();
            
            final List<Option> requestOptions = new ArrayList<>();

            // The address is placed inside single quotes in the OData filter exactly as given.
            requestOptions.add(new QueryOption("$filter", "mail eq '"+ emailId + "'"));
            
            UserCollectionPage iUserCollectionPage = graphClient.users()
                    .buildRequest(requestOptions).top(1).get();
            
            for(com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage())
            {
                if(emailId.equalsIgnoreCase(userObj.mail) && emailId.equalsIgnoreCase(userObj.userPrincipalName))
                {
                    userFound = userObj;
                    break;
                }
            }
            
            if(userFound == null)
            {
                for(com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage())
                {
                    if(emailId.equalsIgnoreCase(userObj.mail))
                    {
                        userFound = userObj;
                        break;
                    }
                }
            }
            
        } catch (ClientException e) 
        {
            logger.error("...unable to fetch user latest....."+ emailId);
            e.printStackTrace();
        }
        return userFound;
    }
    
    /**
     * Reduces a chunk file name to the item name used on OneDrive and SharePoint. Example with id
     * 42: part3.abc.42_7 becomes part3.abc_7 after the id step and part3.abc after the underscore
     * cut. replaceAll treats its argument as a regular expression, so the leading dot matches any
     * character. Any exception returns the name as reduced so far.
     */
    private String removeIdFromChunkName(String bkpFileId,File encryptedFile)
    {
    	String encryptedFileName = encryptedFile.getName();
    	try {
			logger.debug(encryptedFileName+">>>>>>>>>>>>>>> BEFORE...."+encryptedFileName);
			if (encryptedFileName.contains("." + bkpFileId)) 
			{
				encryptedFileName = encryptedFileName.replaceAll("." + bkpFileId, "");
			}
        	
			logger.debug(encryptedFileName);
        	  
        	  if(encryptedFileName.contains("_"))
        	  {
        		  encryptedFileName = encryptedFileName.substring(0,encryptedFileName.indexOf("_"));
        	  }
        	  
		} catch (Exception e) {
			logger.error("error in Encoding the chunk name "+encryptedFileName  + e.getMessage());
			  logger.trace(""+e);
		}
    	
    	
    	return encryptedFileName;
    }

	/**
	 * Returns the owner of the mini cloud named by the path's second segment when one of the
	 * listed mini clouds has that name, else the given name. Example: /Team/docs/a.txt yields
	 * Team; if a mini cloud named team exists, its owner is returned.
	 */
	private String getUserNameForSync(BackupFile backupFile, String userNameTemp)
	{
		List<MiniCloud> miniCloudElementList = syncFileDao.getAllMiniClouds(1);
		String mcNameForPath = getMCName(backupFile.getFilePath());
		boolean isPathIsideMiniCloud = isPathInsideMC(miniCloudElementList, mcNameForPath);
		//filepath will have miniCloudName for which we will have owner ,user
		if(isPathIsideMiniCloud)
		{
			userNameTemp = getMiniCloudOwner(miniCloudElementList,mcNameForPath);
		
		}
		return userNameTemp;
	}

	/**
	 * Same matching rule as isSPDestEnabled, for the ODB Enabled detail: the first non-null entry
	 * whose name matches ignoring case.
	 */
	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails)
    {
		boolean isODBEnabled = false;
    	
    	for(CloudCustomisableDetails license : licenseDetails)
    	{
    		if(license != null && "ODB Enabled".equalsIgnoreCase(license.getName()))
    		{
    			isODBEnabled = true;
    			break;
    		}
    	}
    	
		return isODBEnabled;
	}
	
	/**
	 * Matches ODB User Level Enabled; callers use it to prefer per-user tokens over the cloud's
	 * service-account tokens.
	 */
	private boolean isODBUserLevelEnabled(List<CloudCustomisableDetails> licenseDetails)
    {
		boolean isODBEnabled = false;
    	
    	for(CloudCustomisableDetails license : licenseDetails)
    	{
    		if(license != null && "ODB User Level Enabled".equalsIgnoreCase(license.getName()))
    		{
    			isODBEnabled = true;
    			break;
    		}
    	}
    	
		return isODBEnabled;
	}

	/**
	 * Matches Google Drive Enabled; read only for clouds whose blukrypt storage flag is not 1,
	 * since mapped clouds take the flag from the mapping.
	 */
	private boolean isGDEnabled(List<CloudCustomisableDetails> licenseDetails)
    {
		boolean isGDEnabled = false;
    	
    	for(CloudCustomisableDetails license : licenseDetails)
    	{
    		if(license != null && "Google Drive Enabled".equalsIgnoreCase(license.getName()))
    		{
    			isGDEnabled = true;
    			break;
    		}
    	}
    	
		return isGDEnabled;
	}

    
	/**
	 * Matches GD Service Account Enabled, which selects cloud-wide Google Drive tokens over
	 * per-user ones for upload, download and delete.
	 */
	private boolean isGDServiceAcctEnabled(
			List<CloudCustomisableDetails> licenseDetails) {
		boolean isGDServiceAcctEnabled = false;
		 
	    	for(CloudCustomisableDetails license : licenseDetails)
	    	{
	    		if(license != null && "GD Service Account Enabled".equalsIgnoreCase(license.getName()))
	    		{
	    			isGDServiceAcctEnabled = true;
	    			break;
	    		}
	    	}
	    	
			return isGDServiceAcctEnabled;
	}

	/**
	 * Copies stored tokens into a PciAuthorizationTokenElement; null tokens give an empty element.
	 * getCloudStorageType() and getUserId() are dereferenced, so both must be non-null. The user
	 * name comes from the token's user id under cloud id 1 when that user exists; every caller in
	 * this class sets the user name again afterwards.
	 */
	private PciAuthorizationTokenElement getTokenElement(PciAuthorizationTokens pciAuthorizationTokens)
	{
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		 if(pciAuthorizationTokens == null)
		 {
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
		 if(user != null)
		 {
			 tokenElement.setUserName(user.getUserName());
		 }

		return tokenElement;
	}
	
	
	
	    /**
	     * Copies the chunk to <localStoragePath>/<backup|sync>/<userName>/<folder>/<chunk name>,
	     * moving to a new folder when the current one holds getMaxFileCount() entries or more.
	     * Example: path /mnt/s, backup, user bob, folder 1, chunk c.enc gives
	     * /mnt/s/backup/bob/1/c.enc. FileUtils.copyFile creates missing parent folders. The
	     * element carries the folder actually used; an IOException gives a false status.
	     */
	    private FileStatusElement uploadFileToLocalStorage(File encryptedFile, boolean uploadSuccess, String userName,
	            boolean isSync, String lastStoragePathForSameFile, String cloudName, String localStoragePath, boolean isChunkDeleteProcessStarted) {
	        FileStatusElement fileStatusElement = new FileStatusElement();
	        String lastCloudStoragePath = lastStoragePathForSameFile;
	        String containerName = "backup";
	        Properties properties = new Properties();
	        String intermediateUploadFolder = PCHelperConstant.getPropertyFileValueSyncUploadPath();
	        logger.debug(isSync + " local upload path for file@@@ .... " + intermediateUploadFolder + " ... storage path ...." + lastCloudStoragePath);
	        File intermediateFolder = new File(intermediateUploadFolder);

	        // The sync upload folder from properties must exist or be creatable even for backup
	        // copies; otherwise the method throws with code 500 before copying anything.
	        if (!intermediateFolder.exists() && !intermediateFolder.mkdirs()) {
	            throw new ParacloudBackupException("Folder Cannot be created", 500);
	        }
	        String bkpPath = null;
	        if (isSync) {
	            containerName = "sync";
	            logger.debug(" ### inside sync path .......... " + containerName);
	            bkpPath = localStoragePath + "/sync";
	        } else {
	            logger.debug(" ### inside backup path .......... " + containerName);
	            try {
	                bkpPath = localStoragePath  + "/backup";
	            } catch (Exception e) {
	                logger.trace(""+e);
	                logger.error("Exception While Uploading File Local Storage :" + e.getMessage());
	            }
	        }
	        
	        // A user with no recorded folder starts at 1, and that value is saved before the copy
	        // so later chunks continue from it.
	        if(StringUtils.isEmpty(lastCloudStoragePath))
	            {
	                lastCloudStoragePath = "1";
	                userDao.updateUserStoragePath(1, userName, lastCloudStoragePath,
						isSync);
	            }
	        try {
                 String cloudChunkName = encryptedFile.getName();
                 if(isChunkDeleteProcessStarted)
                 {
                    cloudChunkName = cloudChunkName + "_1";
                 }
                 
                String filePath = bkpPath + "/" + userName + "/" +lastCloudStoragePath;
                int filesInFoldercount = getFolderPathCount(filePath);

                LocalDriveUtil instance = LocalDriveUtil.getInstance();
                logger.debug("...filcount...."+filesInFoldercount+"...."+filePath);
                // When the folder is full, LocalDriveUtil chooses the next folder; the new name is
                // returned in the element but not saved to the user here.
                if(filesInFoldercount >= instance.getMaxFileCount())
                {
                    lastCloudStoragePath = instance.getNextFolderPath(userName,
                            isSync, cloudName, bkpPath, filePath, filesInFoldercount);
                }

                String bkpCompletePath = bkpPath + "/" + userName + "/" + lastCloudStoragePath+ "/" + cloudChunkName;
                logger.debug("....................***************..............."+bkpCompletePath);
                FileUtils.copyFile(encryptedFile.getAbsoluteFile(), new File(bkpCompletePath));
	            fileStatusElement.setUploadStatus(true);
	            fileStatusElement.setCloudStoragePath(lastCloudStoragePath);
	            fileStatusElement.setEncodedFileName(cloudChunkName);
	        } catch (IOException e) {
	            logger.debug("..........Inside exception.........");
	            logger.trace(""+e);
	            logger.error("Exception While Uploading File Local Storage :" + e.getMessage());
	            fileStatusElement.setUploadStatus(false);
	        }
	        return fileStatusElement;
	    }

	/**
	 * Counts every entry in the folder, files and subfolders alike; a folder that does not exist
	 * counts as 0.
	 */
	private int getFolderPathCount(String filePath)
	{
	    		int filesInFoldercount = 0;
	    	File folderPath = new File(filePath);
		if (folderPath.exists()) {
	        	filesInFoldercount=folderPath.list().length;
	        }
		return filesInFoldercount;
	}
	
	/**
	 * Counts entries in <localStoragePath>/<containerName>/<last path>, creating it if needed,
	 * asks checkDriveStoragePathAndCount for the folder to use, creates that too and points
	 * jclouds.filesystem.basedir at its parent. Returns the last name component: for 3/7 that is 7
	 * with basedir ending in 3. folderNameList is updated in place, and the method is synchronized
	 * on the service instance.
	 */
	private synchronized String getSyncStoragePath(String userName, FileStatusElement fileStatusElement,
			String lastCloudStoragePath, ArrayList<Integer> folderNameList, String containerName, Properties properties, String localStoragePath)
			throws IOException {
		String containerNameTemp = containerName;
		String syncPath = localStoragePath + "/" + containerNameTemp;
		File file = new File(syncPath + "/" + lastCloudStoragePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		// Files.list holds a directory handle until the stream is closed, hence the explicit close
		// right after counting.
		Stream<Path> list = Files.list(Paths.get(syncPath + "/" + lastCloudStoragePath));

		long count = list.count();
		list.close();
		String cloudStoragePath = checkDriveStoragePathAndCount(folderNameList, (int) count);
		String syncNewPath = syncPath + "/" + cloudStoragePath;
		File newfile = new File(syncNewPath);
		if (!newfile.exists()) {
			newfile.mkdirs();
		}
		containerNameTemp = newfile.getName();
		properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());
		fileStatusElement.setCloudStoragePath(containerNameTemp);
		logger.debug(cloudStoragePath + " .................sync................... " + count + "  .... containername .... "
				+ containerNameTemp);
		return containerNameTemp;
	}

    /**
     * Backup counterpart of getSyncStoragePath with the user name as an extra level: counts
     * <bkpPath>/<userName>/<last>, lets checkDriveStoragePathAndCount pick the folder, creates it
     * and returns its last name component while setting the filesystem basedir to its parent.
     */
    private synchronized String getBkpCurrentStoragePath(String userName, FileStatusElement fileStatusElement,
            String lastCloudStoragePath, ArrayList<Integer> folderNameList, Properties properties, String bkpPath)
            throws IOException {
        
        String bkpCompletePath = bkpPath + "/" + userName + "/" + lastCloudStoragePath;
        File file = new File(bkpCompletePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        Stream<Path> list = Files.list(Paths.get(bkpCompletePath));
        long count = list.count();
        list.close();
        String cloudStoragePath = checkDriveStoragePathAndCount(folderNameList, (int) count);
        String bkpNewPath =  bkpPath + "/" + userName + "/" + cloudStoragePath;
        File newfile = new File(bkpNewPath);
        if (!newfile.exists()) {
            newfile.mkdirs();
        }
        String containerName = newfile.getName();
        properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());
        fileStatusElement.setCloudStoragePath(containerName);
        logger.debug(cloudStoragePath + " ............backup..........getBkpCurrentStoragePath.............. " + count + "  .... containername .... "
                + containerName);
        return containerName;
    }
	
	/**
	 * Stores the file on the configured FTP server in binary mode under the sync upload path plus
	 * the file name. Returns true only when login and storeFile both succeed; exceptions are
	 * logged and give false, and the client is disconnected in the finally block.
	 */
	private boolean uploadFileToFTPPath(File file){
		FTPClient ftpClient = new FTPClient();
		boolean success = true;
		try {
			ftpClient.connect(PCHelperConstant.getSyncFtpHostProperty());
			boolean login = ftpClient.login(PCHelperConstant.getSyncFtpUserProperty(), PCHelperConstant.getSyncFtpPwdProperty());
			// The transfer type is set before the login result is checked; with a failed login the
			// method just reports false.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			if(login){
				logger.debug("Connection established...");
				boolean uploaded;
				try (FileInputStream inputStream = new FileInputStream(file)) {
					uploaded = ftpClient.storeFile(PCHelperConstant.getPropertyFileValueSyncUploadPath()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+file.getName(), inputStream);
				}
				logger.debug(file.getPath() + " .....File path and file name....   "+file.getName());
				if(uploaded){
					logger.debug("File uploaded successfully !");
				}else{
					success = false;
					logger.debug("Error in uploading file !!!!! " + ftpClient.getReplyCode());
				}
				boolean logout = ftpClient.logout();
					if(logout){
						logger.debug("Connection close...");
					}
			}else{
				success = false;
				logger.debug("Connection fail...");
			}
		} catch (Exception e) {
			success = false;
			logger.trace(""+e);
			logger.error("Exception While Uploading File to FTP Path :" + e.getMessage());
		}finally{
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				logger.trace(""+e);
				logger.error("Exception While Uploading File to FTP Path :" + e.getMessage());
			}
		}
		return success;
	}
	
	/**
	 * Fetches fileName from the FTP server's sync upload path into a tempdownloadsync folder under
	 * the cloud's default sync upload path plus deviceUUID; mkdir creates only that last level.
	 * Binary type and passive mode are set before retrieveFile. IOExceptions are logged, other
	 * exceptions are rethrown with code 507, and a failed retrieve is only logged, leaving the
	 * file the FileOutputStream created.
	 */
	private void downloadFileFromLocalServer(String fileName, String cloudName, String deviceUUID) {
		String path =PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) +deviceUUID+GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		File tempdownloadDir = new File(path+"tempdownloadsync");
		FTPClient ftpClient = new FTPClient();
		if (!tempdownloadDir.exists()) {
			tempdownloadDir.mkdir();
		}
		try {
			String downloadFileName=tempdownloadDir + "" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
			FileOutputStream outputStream = null;
			ftpClient.connect(PCHelperConstant.getSyncFtpHostProperty());
			boolean login = ftpClient.login(PCHelperConstant.getSyncFtpUserProperty(), PCHelperConstant.getSyncFtpPwdProperty());
			if(login){
				logger.debug("Connection established...");
				outputStream = new FileOutputStream(downloadFileName);
				boolean downloaded;
				try {
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					ftpClient.enterLocalPassiveMode();
					ftpClient.setAutodetectUTF8(true);
					downloaded = ftpClient.retrieveFile(PCHelperConstant.getPropertyFileValueSyncUploadPath()+GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName, outputStream);
				} finally {
					outputStream.close();
				}
				if(downloaded){
					logger.debug("File downloaded successfully !");
				}else{
					logger.debug("Error in downloaded file !");
				}
				boolean logout = ftpClient.logout();
				if(logout){
					logger.debug("Connection close...");
				}
			}else{
				logger.debug("Connection fail...");
			}
		} catch (IOException e) {
			logger.trace(""+e);
			logger.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER + e.getMessage());
		}catch (Exception e) {
			
			logger.trace(""+e);
			logger.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER + e.getMessage());
			throw new ParacloudBackupException("Azure download error", 507); 
		}finally{
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				logger.error("Exception while closing the Ftp connection..."+e.getMessage());
				logger.error("Exception while closing the Ftp connection..."+e);
			}
		}
	}
	 /**
	  * Returns an open stream on the file, which the caller must close, or null when the file
	  * cannot be found.
	  */
	 private InputStream convertFileToInputStream(String downloadFileName) {
		 InputStream is = null;   
		 logger.debug("inside converting to file stream!!!!!!!!!!!!!!!!!1");
		 try {
		  FileInputStream fis = new FileInputStream(downloadFileName);
		  is = fis;
		 } catch (FileNotFoundException e) {
			logger.trace(""+e);
			logger.error("File does not exist in path ....."+downloadFileName+e.getMessage());
		}
		
		return is;
	 }
	 
	/**
	 * Fetches one chunk for a restore or sync and returns a stream over it, or null. A non-local
	 * jclouds credential always returns from its branch. Local storage returns only a non-null
	 * stream and otherwise falls through to SharePoint or OneDrive and then Google Drive, the last
	 * of these to run setting the result. Failures set status code 507 on fileStatusElement.
	 */
	@Override
	public BufferedInputStream downloadFile(Cloud cloud, String restorePathDir, String fileNameToDownload,
			String userName, String deviceUUID, String containerName, ChunkFile chunkFile,
			boolean isSyncRequest, BackupFile backupFile,
			FileStatusElement fileStatusElement, String folderName, ChunkDetail chunkDetail, String driveId,GraphServiceClient<Request> graphClient,OkHttpClient okHttpClient) 
	{
		logger.debug("--- Download File DeviceUUID --- "+deviceUUID);
		String containerNameTemp=containerName;
		String userNameTemp = userName;
		BufferedInputStream bufferedInputStream = null;
		String cloudName = cloud.getCloudName();
		boolean isSync = isSyncRequest;
		
		long currentTime = System.currentTimeMillis();
		// Sync downloads go straight into restorePathDir; backup downloads go into its
		// tempdownloadbackup subfolder.
		File tempdownloadDir = downloadPathDir(deviceUUID, cloudName, isSync,restorePathDir);
		if (!tempdownloadDir.exists()) {
			tempdownloadDir.mkdirs();
		}
		String downloadFileName = tempdownloadDir + "" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileNameToDownload;
		logger.debug(" Before download .... "+ downloadFileName);

		CloudCredentials cc=null;
		
		User user = null;

        if(!StringUtils.isEmpty(userNameTemp))
        {
            user = utilDao.getUserForName(cloud.getCloudId(), userNameTemp);
        }
        // A credential from the user's backup policy is the first candidate; the branches below
        // may replace it.
        if(user != null && !StringUtils.isEmpty(user.getPolicyName()))
        {
            BackupPolicy backupPolicy = utilDao.getBackupPolicy(cloud.getCloudId(), user.getPolicyName());
            if(backupPolicy != null)
            {                                   
                cc = backupPolicy.getCloudCredentials();
            }
        }
        
         boolean isODBEnabled = false;
		 boolean isGDEnabled = false;
		 boolean isODBUserLevelEnabled = false;
		 boolean isSPDestEnabled = false;
		 
		// The mapping discards any policy credential and, as in the upload, keeps the last
		// credential whose name matches a mapping entry; the user-level OneDrive and SharePoint
		// flags stay false on this path.
		if (cloud.getBlukryptStorageEnabled() == 1) {
			cc = null;
			BluKryptStorageMapping pgStorageMapping = utilDao.getBluKryptStorageMapping(cloud.getCloudId());
			logger.debug(".....inside pgstoragemapping ...."+PCHelperConstant.getComponentName());
			if(pgStorageMapping != null)
			{
				logger.debug(
						pgStorageMapping.getCloudCredentials() + ".....inside pgstoragemapping1 ...."+PCHelperConstant.getComponentName());

				isODBEnabled = pgStorageMapping.isODBEnabled();
				isGDEnabled = pgStorageMapping.isGDEnabled();
				
				List<String> cloudCredentialsTypeList = pgStorageMapping.getCloudCredentials();
				if(!CollectionUtils.isEmpty(cloudCredentialsTypeList))
				{
				for(String cloudCredentialsType : pgStorageMapping.getCloudCredentials())
				{
					for(CloudCredentials cloudCredentials : cloud.getCloudCredentials())
					{
						if(cloudCredentials == null)
						{
							continue;
						}
						if(cloudCredentialsType.equalsIgnoreCase(cloudCredentials.getCloudName()))
						{
							cc = cloudCredentials;
						}
					}
				}
				}
				logger.debug(pgStorageMapping.getCloudCredentials() + ".....inside pgstoragemapping latest 2...." + isODBEnabled
						+ "...." +cc);
			}
		}
		else {
			logger.debug(".....inside noraml cloud ....");
			// General clouds use the policy credential when present, otherwise only the first
			// listed credential; no further credentials are tried.
			if(cc == null)
			{
				List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
				if(!CollectionUtils.isEmpty(cloudCredentialsList))
				{
				  cc = cloudCredentialsList.get(0);
				}
			}
			List<CloudCustomisableDetails> licenseDetails = cloud
	                    .getCloudCustomisableDetails();
			  isODBEnabled = isODBEnabled(licenseDetails);
			  isGDEnabled = isGDEnabled(licenseDetails);
			  isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);
			  isSPDestEnabled = isSPDestEnabled(licenseDetails);
		}

        logger.debug(isSync + "...cloud credentials...." + containerNameTemp);
		if (cc != null) {
			logger.debug(cc.getEndPointUrl() + "...cloud credentials nane...." + cc.getCloudName());
			if (!LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
		        if (AWS_S3.equalsIgnoreCase(cc.getProvider())|| S3.equalsIgnoreCase(cc.getProvider()) 
		        		|| BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {
		        		containerNameTemp = cc.getContainerName();
	                if (StringUtils.isEmpty(cc.getContainerName())) 
	                {
		        			containerNameTemp=cc.getIdentity();
		        			logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE + containerNameTemp);
	                }
	            }
				if (StringUtils.isEmpty(containerNameTemp)) 
	            {
	                containerNameTemp = ZALLAVIA.toLowerCase();
				}
				// folderName gets the same normalisation as the upload's directory, so Bob becomes
				// bob and the S3 or B2 key matches what the upload wrote.
				if(!StringUtils.isEmpty(folderName))
				{
					folderName=checkPreConditionForCreateContainer(folderName,cloud);
				}
				logger.debug(cc.getProvider()+"....folder name after preconditioning......"+folderName);
				boolean isFileDownloaded = downloadFromCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(),
						cc.getEndPointUrl(), containerNameTemp.toLowerCase(), userNameTemp.toLowerCase(),
						tempdownloadDir.getPath(), fileNameToDownload, cloudName, deviceUUID, isSync, fileStatusElement, folderName, cloud,cc.getBlobTagName(),currentTime);
				// A missing object is retried once under the chunk's encoded name with a dash and
				// the current milliseconds appended, and the encoded name on chunkDetail is
				// restored afterwards. If both attempts fail, code 507 is set and null returned.
				if(!isFileDownloaded)
				{
				    if(chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getEncodedName()))
				    {
				        String encodedName = chunkDetail.getEncodedName();
				        chunkDetail.setEncodedName(chunkDetail.getEncodedName() + "-" + System.currentTimeMillis());
				        logger.debug("trying file name download in " +chunkDetail.getEncodedName());
				        isFileDownloaded = downloadFromCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(),
		                                cc.getEndPointUrl(), containerNameTemp.toLowerCase(), userNameTemp.toLowerCase(),
		                                tempdownloadDir.getPath(), chunkDetail.getEncodedName(), cloudName, deviceUUID, isSync,
		                                fileStatusElement, folderName, cloud,cc.getBlobTagName(),currentTime);
	                    chunkDetail.setEncodedName(encodedName);
				    }
				    if(!isFileDownloaded)
				    {
				        fileStatusElement.setUploadStatuscode(507);
				        return null;
				    }
				}

	            // downloadFromCloud writes to <name>-<currentTime>; the file opened here uses
	            // fileNameToDownload with that same timestamp, so concurrent downloads of one
	            // chunk write separate temporary files.
	            downloadFileName = tempdownloadDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
	                    + fileNameToDownload + "-"+ currentTime;
				// getStream opens the file and then deletes it; on POSIX filesystems the open
				// stream can still read the removed file.
				bufferedInputStream = getStream(bufferedInputStream, tempdownloadDir, downloadFileName);
				return bufferedInputStream;
			}
			// local storage
			String localStoragePath = cc.getEndPointUrl();
			String completeDownloadpath = localStoragePath +"/sync";
			completeDownloadpath = completeDownloadpath + "/" + chunkDetail.getUserName();
			
			if(StringUtils.isEmpty(containerNameTemp)&& isSyncRequest)
			{
			    containerNameTemp=ZALLAVIA;
			}
			logger.debug("Is Sync value inside local storage>>"+ isSync + "cloudStorage path>>"+chunkFile.getCloudStoragePath());
			//in case of backup
			if(!isSync)
			{
				completeDownloadpath =localStoragePath + "/backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                        + containerNameTemp;
			}
            if (!StringUtils.isEmpty(chunkFile.getCloudStoragePath())) 
            {
				completeDownloadpath = completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkFile.getCloudStoragePath();
			}
			
            logger.debug(" download from local storage ....... " + completeDownloadpath);

            downloadFileName = completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                            + fileNameToDownload;
            logger.debug(" @##@#@#@#@#download from local storage in path ....... " + downloadFileName);

            try {
			File file = new File(downloadFileName);
			// Lookup order: the recorded folder, then folder 1 when none is recorded, then the
			// chunk's encoded name in the current folder, then, when the global check is on, the
			// first file whose name starts with the chunk's MD5.
			if (!file.exists()) 
			{
				logger.debug("File not exists...");
				if(StringUtils.isEmpty(chunkFile.getCloudStoragePath()))
				{
					logger.debug("Chunk storage path is empty to try in folder 1");
					completeDownloadpath =completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR+"1";
					downloadFileName = completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR+ fileNameToDownload;
					logger.debug(" @##@#@#@#@# retry download from local storage in path ....... " + downloadFileName);
					file  = new File(downloadFileName);
				}
			}
			if (!file.exists() && chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getEncodedName())) 
			{
				logger.debug("File not exists...");
				logger.debug("Chunk storage path is empty to try in folder " + chunkDetail.getEncodedName());
				downloadFileName = completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR+ chunkDetail.getEncodedName();
				logger.debug(" @##@#@#@#@# retry download from local storage in path ....... " + downloadFileName);
				file  = new File(downloadFileName);
			}
			if (PCHelperConstant.isGlobalCheckForLocalStorage()) 
			{
				logger.debug("global check is enabled for restore ...");
				if (!file.exists()) 
				{
			     logger.debug(" @##@#@#@#@# retry file does not exist after adding cloud storage path and checking encoded name: so try brute force with md5" + completeDownloadpath + "md5....." + chunkDetail.getMd5());

			      File dir = new File(completeDownloadpath); 
			      // dir.list returns null for a missing folder; ArrayUtils.isNotEmpty treats null
			      // as empty, so the file stays unresolved in that case.
			      String[] destFiles = dir.list(new PrefixFileFilter(chunkDetail.getMd5())); 
			      logger.debug("Check file exist or not for after adding md5 prefix :" +completeDownloadpath);
			      if (ArrayUtils.isNotEmpty(destFiles)) { 
			    	  file=new File(completeDownloadpath + "/" + destFiles[0]);
			    	  } 
				logger.debug("End of brute force checking for local storage download....");
				}
			}
			if (!PCHelperConstant.isGlobalCheckForLocalStorage()) 
			{
				logger.debug("global check is disabled for restore ...");
			}
            // A still-missing file gets code 507; the FileInputStream below then throws, the catch
            // logs it, and the method moves on to the SharePoint, OneDrive and Google Drive
            // branches with a null stream.
            if (!file.exists()) {
                logger.debug("..file not exists3....");
                fileStatusElement.setUploadStatuscode(507);
                bufferedInputStream= null;
            } 
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file), BUFFER_CHUNK_SIZE);
            } catch (Exception e) {
            		logger.trace(""+e);
                    logger.error(" FILE DOES NOT EXISTS IN LOCAL STORAGE ...."+fileNameToDownload+e.getMessage());
            }
            if (bufferedInputStream != null) {
                return bufferedInputStream;
            }
		}

	    logger.error(userNameTemp + " ISODB ENABLED ...or sp enabled.for Download....... "+isODBEnabled+"..."+isSPDestEnabled);
        // Graph download from SharePoint. For sync paths inside a mini cloud the owner's name is
        // used. The item name is the chunk's stored encoded name when the chunk belongs to another
        // user, in which case that user is loaded, and otherwise the MD5-and-Base64 form from
        // getEncodedFileName.
        if(isSPDestEnabled)
        {
	        if (isSync) 
			{
				List<MiniCloud> miniCloudElementList = syncFileDao.getAllMiniClouds(1);
				String mcNameForPath = getMCName(backupFile.getFilePath());
				boolean isPathIsideMiniCloud = isPathInsideMC(miniCloudElementList, mcNameForPath);
				// filepath will have miniCloudName for which we will have owner ,user
				if (isPathIsideMiniCloud) 
				{
					userNameTemp = getMiniCloudOwner(miniCloudElementList, mcNameForPath);
				}
			}
			
             logger.debug("...inside graph api.....");
                        
				// MSG tokens are stored per cloud; getMSGTokenElement then sets the account to the
				// user's odbLoginId or e-mail.
				MSGTokens msgTokens = pciAuthorizationTokensDao.getMSGTokens(cloud.getCloudId());
						PciAuthorizationTokenElement pciTokenElement = getMSGTokenElement(msgTokens,user);

						logger.debug(userNameTemp + "...username...." + chunkDetail.getUserName());
						String chunkuserName = "";
						if (!StringUtils.isEmpty(chunkDetail.getUserName())) {
							chunkuserName = chunkDetail.getUserName();
						}
						String originalFileName = fileNameToDownload;
						if (chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getEncodedName())) {
							if (userNameTemp != null && !userNameTemp.equalsIgnoreCase(chunkuserName)) {
								fileNameToDownload = chunkDetail.getEncodedName().replaceAll("/", "_");
								user = utilDao.getUserForName(cloud.getCloudId(), chunkuserName);
							} else {
								fileNameToDownload = getEncodedFileName(fileNameToDownload);
							}
						} 
						else 
						{
							fileNameToDownload = getEncodedFileName(fileNameToDownload);
							
						}
						// Chunks without a recorded path or folder get the encoded original name
						// as path and folder 1.
						if (chunkFile.getfSPath() == null) {
							chunkFile.setfSPath(convertStringTOBase64(originalFileName).replaceAll("/", "_"));
						}
						if (chunkFile.getCloudStoragePath() == null) {
							chunkFile.setCloudStoragePath("1");
						}
						
						logger.debug(userNameTemp+"...before downloading..."+user);
						if(user == null)
						{
						    user = utilDao.getUserForName(cloud.getCloudId(), userNameTemp);
						}
						chunkFile.setOdbLoginId(chunkDetail.getOdbLoginId());
						
						// The chunk's own drive id wins; otherwise the user's stored drive id is
						// used, which requires a non-null user.
						if(!org.apache.commons.lang.StringUtils.isEmpty(chunkDetail.getDriveId()))
                        {
                            fileStatusElement.setDriveId(chunkDetail.getDriveId());
                            driveId = chunkDetail.getDriveId();
                        }
                        else
                        {
                            logger.debug(driveId+"....empty driveiddetails1...."+user.getOdbDriveid());
							 fileStatusElement.setDriveId(user.getOdbDriveid());
							 driveId = user.getOdbDriveid();
                        }
                       
                        // The chunk's recorded device UUID, when present, replaces the one passed
                        // in.
                        if(!StringUtils.isEmpty(chunkDetail.getDeviceUUID()))
                        {
                            deviceUUID = chunkDetail.getDeviceUUID();
                        }
                        
                        
						bufferedInputStream = graphDownloadService.downloadFileFromSPWithPriority1(pciTokenElement,
								fileNameToDownload, chunkFile, deviceUUID, user.getUserName(),driveId,user,fileStatusElement,graphClient,okHttpClient);
					
                    
        }
       else if (isODBEnabled) {
			
			if (isSync) 
			{
				List<MiniCloud> miniCloudElementList = syncFileDao.getAllMiniClouds(1);
				String mcNameForPath = getMCName(backupFile.getFilePath());
				boolean isPathIsideMiniCloud = isPathInsideMC(miniCloudElementList, mcNameForPath);
				// filepath will have miniCloudName for which we will have owner ,user
				if (isPathIsideMiniCloud) 
				{
					userNameTemp = getMiniCloudOwner(miniCloudElementList, mcNameForPath);
				}
			}
		
			// The Graph flag is set to 1 on the Cloud object just before it is tested, so the
			// Graph download is taken here and the caller's object keeps the value 1.
			cloud.setGraphApiEnabled(1);
			if (cloud.getGraphApiEnabled() == 1) 
			{
			  				  
			logger.debug("...inside graph api.....");
				MSGTokens msgTokens = pciAuthorizationTokensDao.getMSGTokens(cloud.getCloudId());
					PciAuthorizationTokenElement pciTokenElement = getMSGTokenElement(msgTokens,user);
				logger.debug(userNameTemp + "...username...." + chunkDetail.getUserName());
				String chunkuserName = "";
				if (!StringUtils.isEmpty(chunkDetail.getUserName())) {
						chunkuserName = chunkDetail.getUserName();
					}
					String originalFileName = fileNameToDownload;
			// Unlike the SharePoint branch, the user is reloaded by the chunk's user name whenever
			// an encoded name exists; when that name is empty or unknown the user becomes null and
			// the reload below falls back to userNameTemp.
			if (chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getEncodedName())) {
				if (userNameTemp != null && !userNameTemp.equalsIgnoreCase(chunkuserName)) {
						fileNameToDownload = chunkDetail.getEncodedName().replaceAll("/", "_");
					} else {
						fileNameToDownload = getEncodedFileName(fileNameToDownload);
					}
					 user = utilDao.getUserForName(cloud.getCloudId(), chunkuserName);
				} else {
					fileNameToDownload = getEncodedFileName(fileNameToDownload);
				}
				if (chunkFile.getfSPath() == null) {
					chunkFile.setfSPath(convertStringTOBase64(originalFileName).replaceAll("/", "_"));
				}
				if (chunkFile.getCloudStoragePath() == null) {
					chunkFile.setCloudStoragePath("1");
				}
				
				if(user == null)
				{
				    user = utilDao.getUserForName(cloud.getCloudId(), userNameTemp);
				}
									
				// The chunk's OneDrive file id is copied onto chunkFile, or set to empty when the
				// chunk has none.
				if(org.apache.commons.lang3.StringUtils.isNotEmpty(chunkDetail.getFileId()))
                    {
					    chunkFile.setFileId(chunkDetail.getFileId());
                    }
                    else
                    {
                        chunkFile.setFileId("");
                    }

				if(!org.apache.commons.lang.StringUtils.isEmpty(chunkDetail.getDriveId()))
                {
                    fileStatusElement.setDriveId(chunkDetail.getDriveId());
                    driveId = chunkDetail.getDriveId();
                }
				// The user's stored drive id applies only when neither the element nor the chunk
				// supplied one.
				if(StringUtils.isEmpty(fileStatusElement.getDriveId()))
				{
				    logger.debug(driveId+"....empty driveiddetails1...."+user.getOdbDriveid());
				 fileStatusElement.setDriveId(user.getOdbDriveid());
				 driveId = user.getOdbDriveid();
				}

                // Users with a migrated folder always get a fresh drive id looked up from their
                // account, destOdbLoginId over odbLoginId over e-mail, recorded on both the
                // element and chunkFile.
                if(!StringUtils.isEmpty(user.getMigratedFolderName()))
                {
                    String emailId = user.getEmailId();
                    if(!StringUtils.isEmpty(user.getOdbLoginId()))
                        {
                            emailId = user.getOdbLoginId();
                        }
                    if(!StringUtils.isEmpty(user.getDestOdbLoginId()))
                    {
                        emailId = user.getDestOdbLoginId();
                    }
                    driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(emailId);
                    
                    fileStatusElement.setDriveId(driveId);
                    
                    chunkFile.setDriveId(driveId);
                    
                    
                }
                logger.debug("--- DeviceUUID ODB --- "+deviceUUID);
                if(!StringUtils.isEmpty(chunkDetail.getDeviceUUID()))
                {
                    deviceUUID = chunkDetail.getDeviceUUID();
                }
				bufferedInputStream = graphDownloadService.downloadFileFromOneDriveWithPriority1(pciTokenElement,
							fileNameToDownload, chunkFile, deviceUUID, user.getUserName(),driveId,user,fileStatusElement,graphClient,okHttpClient,isSync);
					
			} else {
				logger.debug("...inside sharepoint old api.....");
				PciAuthorizationTokens pciAuthorizationTokens;
				if (isODBUserLevelEnabled) {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(),
							userNameTemp);
				} else {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
				}
				if (pciAuthorizationTokens != null) {
					PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
					pciTokenElement.setUserName(userNameTemp);
					if (chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getEncodedName())) {
						fileNameToDownload = chunkDetail.getEncodedName().replaceAll("/", "_");
					} else {
						
						fileNameToDownload = convertStringTOBase64(fileNameToDownload).replaceAll("/", "_");
					}
					if (chunkFile.getfSPath() == null) {
						chunkFile.setfSPath(convertStringTOBase64(fileNameToDownload).replaceAll("/", "_"));
					}
					if (chunkFile.getCloudStoragePath() == null) {
						chunkFile.setCloudStoragePath("1");
					}
					logger.error(chunkFile.getfSPath() + " Try to download  from ODB..."+chunkFile.getCloudStoragePath());
					if (user != null) 
					{
						if (StringUtils.isEmpty(user.getOdbLoginId())) 
						{
							pciTokenElement.setAccountId(user.getEmailId());
						} 
						else 
						{
							pciTokenElement.setAccountId(user.getOdbLoginId());
						}
					}
					else if (chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getOdbLoginId())) 
					{
						user = new User();
						pciTokenElement.setAccountId(chunkDetail.getOdbLoginId());
					}
					if(!isODBUserLevelEnabled)
	            		{
	            			pciTokenElement.setServiceAcct(true);
	            		}
					long uploadedTimeStamp = 0;
					if(chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getId()))
					{
					    uploadedTimeStamp = chunkDetail.getId().getTime();
					}
					else if(backupFile != null && !StringUtils.isEmpty(backupFile.getId()))
					{
					    uploadedTimeStamp = backupFile.getBackupId().getTime();
					}
					bufferedInputStream = office365DownloadService.downloadFileFromOneDrive(pciTokenElement,
						fileNameToDownload, chunkFile, deviceUUID, user,uploadedTimeStamp,isSync);
					
					if(bufferedInputStream == null)
					{
					fileStatusElement.setUploadStatuscode(507);
					}
					logger.error(" After down load from ODB..." + bufferedInputStream);
				}
			}
		}
	   
	    
		// Google Drive download runs after the other branches and, when tokens are found, replaces
		// any stream they produced.
		if(isGDEnabled)
		{
			if(isSync)
			{
				userNameTemp = getUserNameForSync(backupFile, userNameTemp);
			}
			boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(cloud.getCloudCustomisableDetails());
			PciAuthorizationTokens pciAuthorizationTokens;
			if(isGDServiceAcctEnabled)
			{
				pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
			}
			else 
			{
				pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
			}
			if(pciAuthorizationTokens != null)
			{
				PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
				pciTokenElement.setUserName(userNameTemp);
				if (chunkFile.getfSPath() == null) {
					// Google Drive uses the raw fileNameToDownload; only chunkFile's path and
					// folder defaults are filled in.
					chunkFile.setfSPath(convertStringTOBase64(chunkFile.getFileName()).replaceAll("/", "_"));
				}
				if (chunkFile.getCloudStoragePath() == null) {
					chunkFile.setCloudStoragePath("1");
				}
				logger.error(chunkFile.getfSPath() + " Try to download  from GD..."+chunkFile.getCloudStoragePath());
				if (user != null) 
				{
					if (StringUtils.isEmpty(user.getOdbLoginId())) 
					{
						pciTokenElement.setAccountId(user.getEmailId());
					} 
					else 
					{
						pciTokenElement.setAccountId(user.getOdbLoginId());
					}
					if(StringUtils.isEmpty(userNameTemp))
					{
						pciTokenElement.setUserName(user.getUserName());
					}
					else
					{
						pciTokenElement.setUserName(userNameTemp);
					}
				}
				GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();
				bufferedInputStream = googleDriveUtil.downloadFileFromGD(pciTokenElement, fileNameToDownload,
						isGDServiceAcctEnabled);
				if(bufferedInputStream == null)
				{
				fileStatusElement.setUploadStatuscode(507);
				}
				logger.error(" After down load from GD..." + bufferedInputStream);
			}
		}
		return bufferedInputStream;
	}

	/**
	 * OneDrive and SharePoint item name for a chunk: names starting with part keep their part
	 * prefix and MD5 segment through removeIdFromChunkName, others are cut to the MD5 by
	 * getMd5FromFileName; the result is hashed again with MD5, Base64-encoded and slashes turned
	 * into underscores. Example: part2.ab12.ID_3 is reduced to part2.ab12 before hashing.
	 */
	private String getEncodedFileName(String fileNameToDownload) 
	{
		if(fileNameToDownload.startsWith("part"))
		{
			fileNameToDownload = removeIdFromChunkName(fileNameToDownload);
		}
		else
		{
			fileNameToDownload = getMd5FromFileName(fileNameToDownload);
		}
		fileNameToDownload = convertStringTOBase64(fileNameToDownload).replaceAll("/", "_");
		return fileNameToDownload;
	}

	/**
	 * Builds the token element from the cloud's MSG tokens, then sets account id and user name
	 * from the user when one is given; null tokens return an empty element even when a user is
	 * passed.
	 */
	private PciAuthorizationTokenElement getMSGTokenElement(
			MSGTokens msgTokens,User user) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		 if(msgTokens == null)
		 {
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
		 if(user != null)
		 {
			 if (StringUtils.isEmpty(user.getOdbLoginId())) 
			 {
				tokenElement.setAccountId(user.getEmailId());
			 } 
			 else 
			 {
				tokenElement.setAccountId(user.getOdbLoginId());
			 }
		 	tokenElement.setUserName(user.getUserName());
		 }
		return tokenElement;
	}
	
	/**
	 * MD5 of the name, Base64-encoded: 16 digest bytes give 24 characters ending in ==, and
	 * dropping the last two leaves 22. Base64 output is ASCII, so the default charset does not
	 * change it. Callers replace / with _ because Base64 output can contain slashes. A null name
	 * returns null.
	 */
	private String convertStringTOBase64(String name)  
	{ 
	   String base64EncodeString=null;
	   if(name!=null)
	   {
		   byte[] bytes = DigestUtils.md5(name); 
		   byte[] bytesEncoded = Base64.encodeBase64(bytes);
	        base64EncodeString = new String(bytesEncoded); // Converting byte[] to String using default Charset
	        base64EncodeString = base64EncodeString.substring(0,base64EncodeString.length() - 2);
	        logger.debug("ecncoded value for given string is " + base64EncodeString);
	   }
	   return base64EncodeString; 
	} 
		
	/**
	 * Extracts the MD5 part of a chunk file name by counting dots: abc.enc gives abc, part1.abc
	 * gives abc, abc stays abc, x.abc.enc gives abc. A trailing underscore segment is then cut, so
	 * abc_2.enc gives abc_2 and then abc.
	 */
	private static String getMd5FromFileName(String fileName)
	{
		
		int occurance = org.springframework.util.StringUtils.countOccurrencesOf(fileName, ".");
		String md5="";
		if(occurance == 1 && !fileName.startsWith("part"))
		{
			md5 = fileName.substring(0,fileName.lastIndexOf('.'));
		}
		else if(occurance == 1 && fileName.startsWith("part"))
		{
			md5 = fileName.substring(fileName.lastIndexOf('.')+1);
		}
		else if(occurance == 0)
		{
			md5 = fileName;
		}
		else if(occurance > 1)
		{
			md5 = fileName.substring(fileName.indexOf('.')+1, fileName.lastIndexOf('.'));
		}
		if(!StringUtils.isEmpty(md5) && md5.contains("_"))
		{
			md5 = md5.substring(0, md5.lastIndexOf("_"));
		}
		return md5;
	}

	/**
	 * Sync uses restorePath itself as the download folder, backup uses
	 * restorePath/tempdownloadbackup; the folder is created with all parents when missing.
	 */
	private File downloadPathDir(String deviceUUID,String cloudName, boolean isSync, String restorePath) {
		File tempdownloadDir;
		if(isSync)
		{
		    String path = restorePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
            tempdownloadDir = new File(restorePath);
            logger.debug(tempdownloadDir.getPath()+" path inside sync ........... "+ path);
			if (!tempdownloadDir.exists()) 
			{
				tempdownloadDir.mkdirs();
			}
		}
		else
		{
			String path = restorePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			tempdownloadDir = new File(path + "tempdownloadbackup");
			if (!tempdownloadDir.exists()) 
			{
				tempdownloadDir.mkdirs();
			}
		}
		return tempdownloadDir;
	}



	/**
	 * Opens downloadFileName and deletes it right away, so no temporary file outlives the call.
	 * When the file cannot be opened the given stream is returned unchanged.
	 */
	private BufferedInputStream getStream(BufferedInputStream bufferedInputStream, File tempdownloadDir,
			String downloadFileName) {
		InputStream is;
		BufferedInputStream bufferedInputStreamTemp = bufferedInputStream;
		 is = convertFileToInputStream(downloadFileName);
		 if(is != null)
		 {
			 logger.debug("inside change input stream..................");
			 bufferedInputStreamTemp = new BufferedInputStream(is, BUFFER_CHUNK_SIZE);
		 }
		 File file  = new File(downloadFileName);
		 if(file.exists())
		 {
			 file.delete();
		 }
		return bufferedInputStreamTemp;
	}

	/**
	 * Downloads one object with the API matching the provider and writes it as
	 * <fileName>-<currentTime> in filePath. S3 and B2 read <folderName>/<fileName>, Swift reads
	 * <fileName> in region RegionOne, Azure reads <fileName>. Returns true once the object was
	 * fetched; an exception, an unmatched API or a missing Azure blob gives false. With FTP sync
	 * enabled, the answer is replaced by whether that output file exists after the FTP fetch.
	 */
	private boolean downloadFromCloud(String provider, String identity, String passKey, String endpointUrl,
			String containerName, String userName, String filePath, String fileName, String cloudName, String deviceUUID,
			boolean isSync, FileStatusElement fileStatusElement, String folderName, Cloud cloud, String blobTagName,long currentTime)  {
		logger.debug("--- Download from cloud DeviceUUID --- "+deviceUUID);
		String containerNameTemp=containerName;
		boolean isFileDownloaded = false;
		String fileNameToWrite=fileName+"-"+currentTime;
		ContextBuilder credentials = ContextBuilder.newBuilder(provider)
				.credentials(identity, passKey);
		if ("swift".equalsIgnoreCase(provider) || S3.equalsIgnoreCase(provider)) {
			credentials.endpoint(endpointUrl);
		}
		containerNameTemp=checkPreConditionForCreateContainer(containerNameTemp,cloud);
		BlobStoreContext context = getBlobStoreContext(provider, identity, passKey, endpointUrl,MULTIPART_PART_SIZE, 2,blobTagName);
		try 
		{
			if(StringUtils.isEmpty(containerNameTemp))
			{
			    containerNameTemp=ZALLAVIA.toLowerCase();
			}
			containerNameTemp = containerNameTemp.replaceAll(" ", "-");
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			if (apiMetadata instanceof S3ApiMetadata) 
			{
				logger.debug(folderName + " downloading  from S3 .... " + fileName + IN_CONTAINER
						+ containerNameTemp);
				S3Client api = context.unwrapApi(S3Client.class);
				String as3fileName = folderName + "/" + fileName;
				S3Object result = api.getObject(containerNameTemp, as3fileName, new GetOptions());
				Payload payload = result.getPayload();
				// writeFile handles its own errors, so isFileDownloaded becomes true even when
				// writing the local copy failed.
				writeFile(filePath, fileNameToWrite, payload);
				isFileDownloaded = true;
			} else if (apiMetadata instanceof SwiftApiMetadata) {
				logger.debug(" downloading  from IBM Softlayer .... " + fileName + IN_CONTAINER
						+ containerNameTemp);
				SwiftApi swiftApi = context.unwrapApi(SwiftApi.class);
				ObjectApi objectApi = swiftApi.getObjectApi("RegionOne", containerNameTemp);
				SwiftObject result = objectApi.get(fileName, new GetOptions());
				Payload payload = result.getPayload();
				writeFile(filePath, fileNameToWrite, payload);
				isFileDownloaded = true;
			} else if (apiMetadata instanceof AzureBlobApiMetadata) {
				logger.debug(" downloading  from Azure blob .... " + fileName + IN_CONTAINER
						+ containerNameTemp);
				AzureBlobClient api = context.unwrapApi(AzureBlobClient.class);
				AzureBlob result = api.getBlob(containerNameTemp, fileName, new GetOptions());
				// Azure's client returns null for a missing blob instead of throwing; that case
				// sets code 507.
				if (result == null) {
					logger.debug("Blob doesnt exist in the azure....");
					fileStatusElement.setUploadStatuscode(507);
                    isFileDownloaded = false;
				} else {
				    isFileDownloaded = true;
					Payload payload = result.getPayload();
					writeFile(filePath, fileNameToWrite, payload);
				}
			} else if (apiMetadata instanceof B2ApiMetadata) {
				logger.debug(folderName + " downloading  from b2 .... " + fileName + IN_CONTAINER
						+ containerNameTemp);
				B2Api b2Api = context.unwrapApi(B2Api.class);
				String b2fileName = folderName + "/" + fileName;
				B2Object downloadFileByName = b2Api.getObjectApi().downloadFileByName(containerNameTemp, b2fileName,
						new GetOptions());
				Payload payload = downloadFileByName.payload();
				writeFile(filePath, fileNameToWrite, payload);
				isFileDownloaded = true;
				logger.debug(" downloaded  from b2 .... ");
			}

		}
		catch (Exception e) 
		{
			logger.trace(""+e);
			logger.error(" File not downloaded ..... " + e.getMessage());
		}
		finally {
			// Closed in every case; the FTP fallback below does not need the context.
			context.close();
		}
        if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) {
            downloadFileFromLocalServer(fileName, cloudName, deviceUUID);
            isFileDownloaded = new File(filePath, fileNameToWrite).exists();
        }
		return isFileDownloaded;
	}

	/**
	 * Copies the payload in 1024-byte reads to filePath/fileName; both streams are closed by
	 * try-with-resources and any failure is only logged, never reported to the caller.
	 */
	private void writeFile(String filePath, String fileName, Payload payload) 
	{
		try (InputStream inputStream = payload.openStream();
				FileOutputStream outputStream = new FileOutputStream(new File(filePath + "/" + fileName))) 
		{

			int read = 0;
			byte[] bytes = new byte[1024];

			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			outputStream.close();
			logger.debug(
					"Done!............. " + filePath + "/" + fileName + "..File length>>>" + new File(filePath + "/" +
			fileName).length());
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error(filePath + " Error  trying to download .... " + e.getMessage());
		}

	}
	/**
	 * Folder of the newest chunk of the user's latest sync or backup file on this cloud, or 1 when
	 * the user has none; synchronized on the service instance.
	 */
	private synchronized String checkDriveStoragePath(String cloudName, String userName, boolean isSync)
	{
		
		com.zallavia.pcbd.domain.BackupFile latestFile;
		if(isSync)
		{
			latestFile = syncFileDao.getLastSyncFile(1, cloudName, userName);
		}
		else
		{
			latestFile = utilDao.getLastBackupFile(1, cloudName, userName);
		}
		logger.debug(isSync+"**************************8 latest files ...... " + latestFile);
		String cloudStoragePath="1";
		if(latestFile != null)
		{
			logger.debug("latestfile storagepath>>>>>>>>>>>>  "+latestFile.getId().toString());
			cloudStoragePath = getLastStoragePath(latestFile);
		}
		
		logger.debug(userName+"Inside check storagepath>>>>>>>>>>>>"+cloudStoragePath);
		return cloudStoragePath;
	}
	
	/**
	 * Splits a folder path into numbers: 3/7 gives [3, 7], empty or null gives an empty list, and
	 * a non-numeric segment throws NumberFormatException.
	 */
	private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath)
	{
		ArrayList<Integer> pathListNumbers = new ArrayList<>();
		if(!StringUtils.isEmpty(cloudStoragePath))
		{
			String pathList[]=cloudStoragePath.split("/");
			for(String path : pathList)
			{
				pathListNumbers.add(Integer.parseInt(path));
			}
		}
		return pathListNumbers;
	}
	
	// picks the storage folder for the given file count, moving on to the next folder when the current one is full
	private synchronized String checkDriveStoragePathAndCount(ArrayList<Integer> folderNameList,int count)
	{
		int countTemp = count;
		
		String cloudStoragePath="";
		int folderDepthSize = folderNameList.size();
		// Up to 900 folders per level and 4000 files per folder. Examples: [5] with count 4000
		// gives 6 and the list becomes [6]; [900] with count 4000 moves to two levels, 1/1; [3, 7]
		// with count 10 stays 3/7; [3, 900] with count 4000 gives 4/1. A folder number above 900
		// yields an empty path, deeper lists use only their last two levels, and an empty list
		// throws.
		int maxFileCount=4000;
		if(folderDepthSize == 1)
		{
			int folderValue = folderNameList.get(0);
			if( folderValue <= 900 ) 
			{
				if(countTemp < maxFileCount)
				{
					cloudStoragePath = String.valueOf(folderValue);
				}
				else if( folderValue < 900 )
				{
					countTemp=0;
					folderNameList.set(0,folderValue + 1);
					cloudStoragePath = String.valueOf(folderValue + 1);
				}
				else if(folderValue >= 900)
				{
					// last single-level folder reached: switch to two levels
					folderNameList.clear();
					countTemp=0;
					folderNameList.add(0,1);
				    folderNameList.add(1, 1);
					cloudStoragePath = "1"+"/"+"1";
				}
			}
			countTemp = countTemp + 1;
		}
		else
		{
			int lastFolder = folderNameList.get(folderDepthSize-1);
			int previousFolder = folderNameList.get(folderDepthSize-2);
			if( lastFolder <= 900)
			{
				if(countTemp < maxFileCount)
				{
					cloudStoragePath = String.valueOf(previousFolder+"/"+lastFolder);
				}
				else if( lastFolder < 900 )
				{
					countTemp=0;
					folderNameList.set(folderDepthSize-1,lastFolder+1);
					lastFolder = lastFolder+1;
					cloudStoragePath = String.valueOf(previousFolder+"/"+lastFolder);
				}	
				else if(lastFolder >= 900)
				{
					countTemp=0;
					folderNameList.set(folderDepthSize-1,1);
					folderNameList.set(folderDepthSize-2, previousFolder + 1);
					previousFolder = previousFolder + 1;
					cloudStoragePath = previousFolder+"/"+1;
				}		
			}
			countTemp = countTemp + 1;
		}
		
		logger.debug(maxFileCount+" max size "+cloudStoragePath+" endo of method ........"+countTemp);
		return cloudStoragePath ;
	}

	/**
	 * Sorts the file's chunk list in place, newest uploadedTimeStamp first, and returns the newest
	 * chunk's folder, or 1 when there are no chunks or that folder is empty.
	 */
	private String getLastStoragePath(com.zallavia.pcbd.domain.BackupFile fileInfo) 
	{
		String lastStoragePathForSameFile="1";
		List<com.zallavia.pcbd.domain.ChunkFile> files=fileInfo.getChunkFiles();
		if(!CollectionUtils.isEmpty(files))
		{
			Collections.sort(files, new Comparator<com.zallavia.pcbd.domain.ChunkFile>()
				{
			        @Override
			        public int compare(com.zallavia.pcbd.domain.ChunkFile c1, com.zallavia.pcbd.domain.ChunkFile c2) {
			            long t1 = c1.getUploadedTimeStamp();
			            long t2 = c2.getUploadedTimeStamp();
			            if (t2 > t1) 
			            {
			                return 1;
			            } 
			            else if (t1 > t2) 
			            {
			                return -1;
			            } 
			            else 
			            {
			                return 0;
			            }
			        }
				});
			com.zallavia.pcbd.domain.ChunkFile chunkFile = files.get(0);
			if(!StringUtils.isEmpty(chunkFile.getCloudStoragePath()))
			{
				lastStoragePathForSameFile = chunkFile.getCloudStoragePath();
			}
		}
		return lastStoragePathForSameFile;
	}
	
	/**
	 * False for an empty name; otherwise true when any mini cloud has that name, ignoring case.
	 */
	private boolean isPathInsideMC(List<MiniCloud> cloudElementList,
			String mcNameFromPath) 
	{
		if(StringUtils.isEmpty(mcNameFromPath))
		{
			return false;
		}
		boolean isPathInsideMC=false;
		for(MiniCloud miniCloudElement : cloudElementList)
		{
			if(mcNameFromPath.equalsIgnoreCase(miniCloudElement.getMiniCloudName()))
			{
				isPathInsideMC=true;
				break;
			}
		}
		return isPathInsideMC;
	}	
	
	//get miniCloud name
    private static String getMCName(String path) 
    {
        // A path without a slash gives an empty name; otherwise segment 1 is returned, which for
        // /Team/a is Team but for Team/a is a.
        String list[] = path.split("/");
        if (list != null && list.length == 1) // otherwise return empty
        {
            return "";
        } 
        else 
        {
        	return list[1];
		}
    }
    
    //get miniCloud owner
    private String getMiniCloudOwner(List<MiniCloud> miniCloudList,String miniCloudName)
    {
    	// Returns the owner of the first mini cloud whose name matches ignoring case, or null when
    	// none does.
    	for(MiniCloud miniCloud : miniCloudList)
    	{
    		if(miniCloud.getMiniCloudName().equalsIgnoreCase(miniCloudName))
    		{
    			return miniCloud.getOwner();
    		}
    	}
    	return null;
    }
    
	/**
	 * Deletes one chunk from the cloud's targets and returns an element whose delete status tells
	 * whether it succeeded. OneDrive is handled first; then the first usable credential performs a
	 * local-storage or jclouds delete and returns, replacing the OneDrive result; Google Drive is
	 * reached only when no credential returned. Errors are logged and leave the status false.
	 */
	@Override
	public FileStatusElement deleteFromCloud(Cloud cloud, String containerName,
			String fileName, String userName, boolean isSync, ChunkDetail chunkDetail)
	{
		String containerNameTemp=containerName;
		String userNameTemp = userName;
		FileStatusElement fileElement=new FileStatusElement();
		fileElement.setDeleteStatus(false);
		String cloudName="";
		User user = null;
		try {
			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();			
			// user may be null here; the OneDrive branch then looks for a deleted-user record
			// before giving up on it.
			user = utilDao.getUserForName(cloud.getCloudId(), userNameTemp);
			if (user != null && !StringUtils.isEmpty(user.getPolicyName())) {
				BackupPolicy backupPolicy = utilDao.getBackupPolicy(cloud.getCloudId(), user.getPolicyName());
				if (backupPolicy != null) {
					CloudCredentials cloudCredentials = backupPolicy.getCloudCredentials();
					if (cloudCredentials != null) {
						cloudCredentialsList.add(cloudCredentials);
					}
				}
			}
			if (CollectionUtils.isEmpty(cloudCredentialsList)) {
				cloudCredentialsList = cloud.getCloudCredentials();
			}
			
			boolean isODBEnabled = false;
			boolean isGDEnabled = false;
			
         // Same credential selection as the upload: the last matching mapped credential survives
         // and the OneDrive and Google Drive flags come from the mapping.
         if(cloud.getBlukryptStorageEnabled() == 1)
			{
				cloudCredentialsList = new ArrayList<>();
				BluKryptStorageMapping pgStorageMapping = utilDao.getBluKryptStorageMapping(cloud.getCloudId());
				logger.debug(".....inside pgstoragemapping ...."+PCHelperConstant.getComponentName());
				if(pgStorageMapping != null)
				{
					List<String> cloudCredentialsTypeList = pgStorageMapping.getCloudCredentials();
					if(!CollectionUtils.isEmpty(cloudCredentialsTypeList))
					{
					for(String cloudCredentialsType : pgStorageMapping.getCloudCredentials())
					{
						for(CloudCredentials cloudCredentials : cloud.getCloudCredentials())
						{
							if(cloudCredentials == null)
							{
								continue;
							}
							if(cloudCredentialsType.equalsIgnoreCase(cloudCredentials.getCloudName()))
							{
								cloudCredentialsList = new ArrayList<>();
								cloudCredentialsList.add(cloudCredentials);
							}
						}
					}
					}
					logger.debug(cloudCredentialsTypeList + ".....inside pgstoragemapping1 ...."
							+ PCHelperConstant.getComponentName());

					isODBEnabled = pgStorageMapping.isODBEnabled();
					isGDEnabled = pgStorageMapping.isGDEnabled();

					logger.debug(cloudCredentialsTypeList + ".....inside pgstoragemapping latest 2...." + isODBEnabled
							+ "....");
				}
			}
			else
			{
				// For general clouds the deletion loop uses the cloud's own credential list,
				// reassigned here.
				cloudCredentialsList = cloud.getCloudCredentials();
				 List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();

				   isODBEnabled = isODBEnabled(licenseDetails);
				   isGDEnabled = isGDEnabled(licenseDetails);
			}
			
			// As in downloadFile, the Graph flag is forced to 1 on the caller's Cloud, so OneDrive
			// deletes go through Graph.
			cloud.setGraphApiEnabled(1);
			List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();

			logger.debug("######"+"is isGDEnabled....."+isGDEnabled);
			logger.debug(cloud.getGraphApiEnabled()+" graph ######"+"is odb enabled....."+isODBEnabled);
			if (isODBEnabled && cloud.getGraphApiEnabled() == 1) 
			{
				logger.debug("###### graph enabled....."+cloud.getGraphApiEnabled());

							
				// A user missing from the active list is rebuilt from its deleted-user record by
				// copying matching properties with BeanUtils.
				if(user == null)
				{
					DeletedUser deletedUser = utilDao.getDeletedUserForName(cloud.getCloudId(), userNameTemp);
					if(deletedUser != null)
					{
						user = new User();
						BeanUtils.copyProperties(deletedUser, user);
					}
				}
                String emailId = chunkDetail.getOdbLoginId();
                String driveId = chunkDetail.getDriveId();
                // With no login id on the chunk and no user at all, the chunk record is moved to
                // the delete collection and reported as deleted without contacting OneDrive.
                if (StringUtils.isEmpty(emailId) && user == null) 
                {
                   	utilDao.moveChunkDetailToDeleteCollection(cloud.getCloudId(), chunkDetail);
                   	logger.debug("chunk user not found ..." + chunkDetail.getUserName());
                       FileStatusElement fileStatusElement = new FileStatusElement();
                       fileStatusElement.setDeleteStatus(true);
                       return fileStatusElement;
                }
			 
			   // Without a chunk login id the account comes from the user, destOdbLoginId over
			   // odbLoginId over e-mail, and the drive id from the user as well; with one, the
			   // chunk's own drive id is kept.
			   if (StringUtils.isEmpty(emailId)) 
                {
					emailId = user.getEmailId();
					
        			if (!StringUtils.isEmpty(user.getOdbLoginId())) 
        			{
        				emailId = user.getOdbLoginId();
        			}
        			if (!StringUtils.isEmpty(user.getDestOdbLoginId())) 
        			{
        				emailId = user.getDestOdbLoginId();
        			}
        			
        			driveId = user.getOdbDriveid();
                }
				
		        // Missing drive ids and the values 404, 409 and 400 trigger a fresh lookup from
		        // the lowercased account.
		        if(org.apache.commons.lang.StringUtils.isEmpty(driveId) || "404".equalsIgnoreCase(driveId) || "409".equals(driveId) || "400".equalsIgnoreCase(driveId))
		        {
		        	driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(emailId.toLowerCase());
				}
		        logger.debug(chunkDetail.getUserName()+".....drive id...."+driveId);
		        fileElement = deleteFileFromODBUsingGraph(cloud, fileName, isSync, chunkDetail, userNameTemp,fileElement, user,driveId);
		    
			}
		    else if (isODBEnabled) 
			{
		        fileElement = deleteFileFromODB(cloud, fileName, isSync, chunkDetail, userNameTemp, fileElement, user,
		                licenseDetails);
			}
			
			if (!CollectionUtils.isEmpty(cloudCredentialsList)) 
			{
			// Only the first non-null credential is acted on: it returns from inside the loop
			// after its delete, unless it throws, in which case the next credential is tried.
			boolean isLocalStorageEnabled=false; 
			for (CloudCredentials cc:cloudCredentialsList) 
			{
				if(cc == null)
				{
					continue;
				}
				logger.debug(UPLOADING_TO_CLOUD +cc.getCloudName());
				try 
				{
					cloudName = cc.getCloudName();
					if(LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName()))
					{
					    isLocalStorageEnabled=true;
					}
					String directoryName="";
					if (AWS_S3.equalsIgnoreCase(cc.getProvider()) || S3.equalsIgnoreCase(cc.getProvider()) || BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) 
					{
						// use user name as directory name
						directoryName = userNameTemp;
						containerNameTemp = cc.getContainerName();
						//currently testing witht container name = identity
						if(StringUtils.isEmpty(cc.getContainerName()))
						{
							containerNameTemp = cc.getIdentity();
							logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE +containerNameTemp);
						}
					}

			        // The local-storage flag is set by this same credential, so a localStorage
			        // credential deletes from disk and returns without a jclouds call.
			        if(isLocalStorageEnabled)
			        {
			            deleteChunkFromLocalStorage(isSync, chunkDetail, fileElement,cloudCredentialsList, cc);
			         return fileElement;
			        }
					boolean allCloudUploadSucess = deleteFromAppropriateCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(), cc.getEndPointUrl(),
							containerNameTemp,
							fileName,
							directoryName,
							isSync,
							cloud,cc.getBlobTagName());
					fileElement.setDeleteStatus(allCloudUploadSucess);
					logger.debug(UPLOADING_TO_CLOUD +cc.getCloudName()+" completed .."+fileElement.getDeleteStatuscode());
					return fileElement;
				} 
				catch (Exception e) 
				{
					logger.trace(""+e);
					logger.error(" $$ upload to blob storage cloud  " + cloudName + FAILED+e.getMessage());
				}
			}
			}
			// Reached only when the loop did not return, so Google Drive deletion happens only
			// without a usable credential; FTP deletions are not performed.
			if(isGDEnabled)
			{
				return deleteChunkFromGD(cloud, chunkDetail, userNameTemp, fileElement, user, licenseDetails, isODBEnabled);
			}
			else if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) 
            {
				//currently no need to delete for ftp server
            }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.trace(""+e);
			logger.error(" $$ upload to cloud  " + cloudName + FAILED+e.getMessage());
			fileElement.setDeleteStatus(false);
		}
		logger.debug(fileElement.isDeleteStatus()+" deleteFromCloud status ");
		return fileElement;
	}

    /**
     * Deletes a chunk from OneDrive through Graph. The item name is the chunk's stored encoded
     * name for another user's chunk, otherwise getEncodedFileName of fileName or, when that is
     * empty, of the chunk's MD5. A chunk without device UUID takes it from its fsPath; when that
     * fails too, every device of the chunk's user is tried until one reports success, followed by
     * one attempt with the possibly empty UUID.
     */
    private FileStatusElement deleteFileFromODBUsingGraph(Cloud cloud, String fileName, boolean isSync, ChunkDetail chunkDetail,
            String userNameTemp, FileStatusElement fileElement, User user, String driveId) {
        logger.debug("...inside delete from cloud....");
        OneDriveUtil odbUtil = OneDriveUtil.getInstance();
        String deviceUUID = chunkDetail.getDeviceUUID();
        logger.debug(chunkDetail.getEncodedName()+"....fileName........."+fileName);
        String chunkuserName = "";
        if (!StringUtils.isEmpty(chunkDetail.getUserName()))
        {
            chunkuserName = chunkDetail.getUserName();
        }
        if (chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getEncodedName())
                && !userNameTemp.equalsIgnoreCase(chunkuserName))
        {
            fileName = chunkDetail.getEncodedName().replaceAll("/", "_");
        }
        else
        {
        	if(StringUtils.isEmpty(fileName))
        	{
        		fileName = chunkDetail.getMd5();
        		logger.debug(chunkDetail.getMd5()+".....nulfilename....."+fileName);
        	}
        	logger.debug(".....filename....."+fileName);
            fileName = getEncodedFileName(fileName);
        }
         if(StringUtils.isEmpty(deviceUUID))
            {
                try
                {
                String path = chunkDetail.getFsPath();
                if (!StringUtils.isEmpty(path))
                {
                    String[] parts = path.split("/");
                    // Example: /a/b/c/DEV1/file splits into an empty first element then a, b, c,
                    // DEV1, so index 4 is DEV1; a shorter path throws and is only logged.
                    deviceUUID = parts[4];
                    chunkDetail.setDeviceUUID(deviceUUID);
                }
                }catch(Exception e)
                {
                    logger.error(chunkDetail.getUserName()+"....unable to get deviceuuid for delete.."+chunkDetail.getId());
                }
                }
            logger.debug(deviceUUID+".....deletelogic...."+fileName);
                logger.debug(chunkDetail.getCloudChunkName()+"...fileName.....fileName...."+fileName);
                // A UUID found in fsPath is stored on chunkDetail above, so this device sweep runs
                // only when none could be found.
                if(StringUtils.isEmpty(chunkDetail.getDeviceUUID()))
                {
                    List<Device> devices = utilDao.getAllDevicesForUser(cloud.getCloudId(), chunkDetail.getUserName());
                    if(!CollectionUtils.isEmpty(devices))
                    {
                        for(Device device : devices)
                        {
                            if(device == null)
                            {
                                continue;
                            }
                            fileElement = odbUtil.deleteFromODBUsingGraph(fileName, chunkDetail.getCloudStoragePath(), device.getDeviceUUID(), driveId);
                            if(fileElement.isDeleteStatus())
                            {
                                return fileElement;
                            }
                        }
                    }
                }
                // Runs after a failed device sweep as well, and its result replaces the sweep's.
                fileElement = odbUtil.deleteFromODBUsingGraph(fileName, chunkDetail.getCloudStoragePath(), deviceUUID, driveId);
        
       
        return fileElement;
    }
    /**
     * Token-based OneDrive delete: per-user or service-account tokens as in the upload, account
     * from odbLoginId or e-mail, item name from the chunk's encoded name or getEncodedFileName.
     * Without a device UUID every device of the user is tried first, returning on the first
     * success. Missing tokens return the element unchanged.
     */
    private FileStatusElement deleteFileFromODB(Cloud cloud, String fileName, boolean isSync, ChunkDetail chunkDetail,
            String userNameTemp, FileStatusElement fileElement, User user,
            List<CloudCustomisableDetails> licenseDetails) {
        boolean isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);

       
        logger.error(userNameTemp + " ISODB ENABLED inside delete file from odb........ ");
        boolean isServiceAcct = false;
        PciAuthorizationTokens pciAuthorizationTokens;
        if (isODBUserLevelEnabled) {
            pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
        } else {
            pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
            isServiceAcct = true;
        }
        if (pciAuthorizationTokens != null) {
            PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
            pciTokenElement.setUserName(userNameTemp);
            pciTokenElement.setServiceAcct(isServiceAcct);
            OneDriveUtil odbUtil = OneDriveUtil.getInstance();
            if (user != null) {
                if (StringUtils.isEmpty(user.getOdbLoginId())) {
                    pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
                } else {
                    pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
                }
                logger.debug(user.getOdbLoginId() + " ....uploading using odbutil for user login id....... "
                        + user.getEmailId());
            } else {
                logger.debug("user is null inside delete from odb...");
            }
            
            String deviceUUID = chunkDetail.getDeviceUUID();
            logger.debug("fileName........."+fileName);
            if (chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getEncodedName())) {
                fileName = chunkDetail.getEncodedName().replaceAll("/", "_");
            } else {
            	fileName = getEncodedFileName(fileName);
            }
            logger.debug("fileName.....fileName...."+fileName);
            if(StringUtils.isEmpty(chunkDetail.getDeviceUUID()))
            {
                // Reads user.getUserName(), so this sweep needs a non-null user.
                List<Device> devices = utilDao.getAllDevicesForUser(cloud.getCloudId(), user.getUserName());
                if(!CollectionUtils.isEmpty(devices))
                {
                    for(Device device : devices)
                    {
                        if(device == null)
                        {
                            continue;
                        }
                        fileElement = odbUtil.deleteFromODB(pciTokenElement, fileName, chunkDetail.getCloudStoragePath(), device.getDeviceUUID(), isSync);
                        if(fileElement.isDeleteStatus())
                        {
                            return fileElement;
                        }
                    }
                }
            }
            fileElement = odbUtil.deleteFromODB(pciTokenElement, fileName, chunkDetail.getCloudStoragePath(), deviceUUID, isSync);
        }
        return fileElement;
    }

    /**
     * Reduction for part chunk names: with two or more dots (character 46, '.') the third
     * dot-separated segment is removed with the character before it, then everything from the
     * first underscore is cut. Example: part2.ab12.ID_3 gives part2.ab12, and part2.ab12_5 gives
     * part2.ab12. The segment is used as a regular expression.
     */
    private String removeIdFromChunkName(String encryptedFileName)
    {
        try {
            long count = encryptedFileName.chars().filter(ch -> ch == 46).count();
            if (count >= 2) {
                String[] split = encryptedFileName.split("\\.");
                encryptedFileName = encryptedFileName.replaceAll("." + split[2], "");
            }
                if (encryptedFileName.contains("_"))
                {
                    encryptedFileName = encryptedFileName.substring(0, encryptedFileName.indexOf("_"));
                }
        } catch (Exception e) {
            logger.error("error in Encoding the chunk name " + encryptedFileName + e.getMessage());
            logger.trace(""+e);
        }
        logger.debug("..encryptedFileName.." + encryptedFileName);
        return encryptedFileName;
    }
    /**
     * Deletes from disk using the chunk's container, cloud chunk name and folder; the credential's
     * provider is overwritten with filesystem on the shared credential object.
     */
    private void deleteChunkFromLocalStorage(boolean isSync, ChunkDetail chunkDetail, FileStatusElement fileElement,
            List<CloudCredentials> cloudCredentialsList, CloudCredentials cc) {
        cc.setProvider("filesystem");
        fileElement.setDeleteStatus(deleteFromLocalStorage(cloudCredentialsList,
                cc.getProvider(), chunkDetail.getContainerName(),
                chunkDetail.getCloudChunkName(), chunkDetail.getCloudStoragePath(), isSync));
    }
    
    /**
     * Google Drive delete by the chunk's cloud chunk name, with service-account or per-user tokens
     * chosen as in the upload; missing tokens give a false status.
     */
    private FileStatusElement deleteChunkFromGD(Cloud cloud, ChunkDetail chunkDetail, String userNameTemp,
            FileStatusElement fileElement, User user, List<CloudCustomisableDetails> licenseDetails, boolean isODBEnabled) {
        boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(licenseDetails);
        String odbLoginId = "";
        logger.error(
                userNameTemp + " Google drive ENABLED ........ " + isODBEnabled + "......" + odbLoginId);
        PciAuthorizationTokens pciAuthorizationTokens;
        if (isGDServiceAcctEnabled) {
            pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
        } else {
            pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
        }
        if (pciAuthorizationTokens != null) {
            PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
            pciTokenElement.setUserName(userNameTemp);
            GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();

            pciTokenElement.setCloudName(cloud.getCloudName());
            logger.debug(odbLoginId + " ....uploading using googleDriveUtil for user login id....... ");
            boolean deleteStatus = googleDriveUtil.deleteFromGD(pciTokenElement,chunkDetail.getCloudChunkName(), isGDServiceAcctEnabled);
            logger.debug("Chunk got deleted.........."+deleteStatus);
            fileElement.setDeleteStatus(deleteStatus);
        } else {
            fileElement.setDeleteStatus(false);
            logger.error(" Google drive account has expired or not configured for user ... "
                    + userNameTemp);
        }
        return fileElement;
    }
	
	
	/**
	 * Deletes one object from a jclouds store and returns true unless an exception occurs. The
	 * container is created when absent before removeBlob runs. For S3 and B2 the key gets the same
	 * directory prefix rule as the upload, but directoryName is used as given here while the
	 * upload first passes it through checkPreConditionForCreateContainer.
	 */
	public boolean deleteFromAppropriateCloud(String provider, String identity, String passKey, String endpointUrl,String containerName,
			String fileName,String directoryName,boolean isSync,Cloud cloud,String blobTagName)
	{
		boolean deleteSuccess = false;
		String containerNameTemp=containerName;
		BlobStoreContext context = getBlobStoreContext(provider, identity, passKey, endpointUrl, MULTIPART_PART_SIZE,2,blobTagName);
		containerNameTemp=checkPreConditionForCreateContainer(containerNameTemp,cloud);
		try {
			
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();
			Location location= null;
			if (apiMetadata instanceof SwiftApiMetadata) 
			{
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}
			if(!blobStore.containerExists(containerNameTemp))
			{
				blobStore.createContainerInLocation(location, containerNameTemp);
			}
			
			if((AWS_S3.equalsIgnoreCase(provider) || S3.equalsIgnoreCase(provider) || BACK_BLAZE.equalsIgnoreCase(provider))
					&& !StringUtils.isEmpty(directoryName))
			{
				if(isSync)
				{
					directoryName = ZALLAVIA.toLowerCase(); //directory/container for sync
				}
				fileName = directoryName + "/" + fileName;
			}
			
			logger.debug("containerNameTemp..."+containerNameTemp+provider + " upload to dir ...." + directoryName + ". flag..." + isSync+".....fileName....."+fileName);
			blobStore.removeBlob(containerNameTemp, fileName);
			logger.debug("delete @@SUCCESSFUL.......");
			deleteSuccess = true;
		} catch (Exception e) 
		{
			logger.trace(""+e);
			logger.error(" ....delete failed .... " + e.getMessage());
			deleteSuccess = false;
		} 
		finally 
		{
			if(context != null){
				context.close();
			}
		}
		
		return deleteSuccess;
	}
	
	/**
	 * True when any non-null credential of the cloud is named localStorage; decides how
	 * checkPreConditionForCreateContainer rewrites names.
	 */
	private boolean isLocalStorageEnabled(Cloud cloud)
	{
		boolean isLocalStorageEnabled = false;
		for (CloudCredentials cc : cloud.getCloudCredentials()) {
			if (cc == null) {
				continue;
			}
			if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) 
			{
				isLocalStorageEnabled = true;
				break;
			}
		}
		return isLocalStorageEnabled;
	}
	
	/**
	 * Deletes <base>/<sync|backup>/<container>/<folder>/<fileName>, using folder 1 when none is
	 * recorded. Example: base /mnt/s, backup, container bob, folder 2, file c.enc gives
	 * /mnt/s/backup/bob/2/c.enc. The folder is created if missing, and a missing file still counts
	 * as success; only an exception gives false.
	 */
	private boolean deleteFromLocalStorage(List<CloudCredentials> cloudCredentialsList,String provider,String containerName,          
			String fileName,String cloudStoragePath,boolean isSync)
	{
		boolean deleteSuccess = false;
		String productType="";
		//For local storage creating storage path.
		String loaclStorageBasePath = getLocalStoragePath(cloudCredentialsList);
		logger.debug("..........loaclStorageBasePath...."+loaclStorageBasePath);	
		if(isSync)
		{
			productType="sync";
		}else
		{
			productType="backup";
		}
		if(StringUtils.isEmpty(cloudStoragePath))
		{
			cloudStoragePath="1";
		}
		String pathByProductType=loaclStorageBasePath + "/"+productType;		
		String pathByContainerName=pathByProductType + "/" +containerName;	
		String chunkFolderPath=pathByContainerName + "/" + cloudStoragePath;
		File newfile = new File(chunkFolderPath);
		if(!newfile.exists())
		{
			newfile.mkdirs();
		}
		try
		{
			logger.debug(provider + " upload to dir ...." + cloudStoragePath + ". flag..." + isSync);
			File localFile=new File(newfile.getAbsolutePath() + "/" + fileName);
			if(localFile.exists())
			{
				localFile.delete();
			}else{
				logger.debug("File not exists...:");
			}
			logger.debug("delete @@SUCCESSFUL.......");
			deleteSuccess = true;
		} catch (Exception e) 
		{
			logger.trace(""+e);
			logger.error(" ....delete failed .... " + e.getMessage());
			deleteSuccess = false;
		} 
		return deleteSuccess;
	}
	
	 /**
	  * Removes every chunk of a backup file from the first credential's store, under <chunk
	  * name>.<backup file id> in the fixed default container; without credentials nothing happens.
	  */
	 @Override
		public void deleteFile(Cloud cloud, BackupFile backupFile) 
		{
			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
			CloudCredentials cc=null;
			if (!CollectionUtils.isEmpty(cloudCredentialsList)) 
			{	
				cc=cloudCredentialsList.get(0);
			}
			List<ChunkFile> chunkFiles=backupFile.getChunkFiles();
			if(cc!=null)
	        {
	        	for(ChunkFile file:chunkFiles)
	        	{
	        	   String fileNameToDelete = file.getFileName() + "." +backupFile.getId();
	        	   logger.debug(" file to delete from cloud ........."+fileNameToDelete);
	           	 deleteFromCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(), cc.getEndPointUrl(),fileNameToDelete,cloud, cc.getBlobTagName());
	        	}   	
	        }
		}
	 
	/**
	 * Same container handling as deleteFromAppropriateCloud, but with the lowercased ZALLAVIA
	 * container and no directory prefix; errors are only logged and nothing is returned.
	 */
	private void deleteFromCloud(String provider, String identity, String passKey, String endpointUrl,
			String fileName, Cloud cloud, String blobTagName) 
	{
		String containerNameTemp=ZALLAVIA.toLowerCase();
		BlobStoreContext context = getBlobStoreContext(provider, identity, passKey, endpointUrl, MULTIPART_PART_SIZE,2,blobTagName);
		containerNameTemp=checkPreConditionForCreateContainer(containerNameTemp,cloud);
		try {
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();
			Location location= null;
			if (apiMetadata instanceof SwiftApiMetadata) 
			{
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}
			if(!blobStore.containerExists(containerNameTemp))
			{
				blobStore.createContainerInLocation(location, containerNameTemp);
			}		
			blobStore.removeBlob(containerNameTemp, fileName);
			logger.debug("delete @@SUCCESSFUL.......");
		} catch (Exception e) 
		{
			logger.trace(""+e);
			logger.error(" ....delete failed .... " + e.getMessage());
		} 
		finally 
		{
			if(context != null){
				context.close();
			}
		}	
	}
	
	/**
	 * Starts from the mount point property; the endpoint of the last localStorage credential in
	 * the list replaces it. A null list throws.
	 */
	private String getLocalStoragePath(List<CloudCredentials> cloudCredentialsList)
	{
		String cloudStoragePath = PCHelperConstant.getPropertyFileValueParacloudMountPoint();
		for (CloudCredentials cc : cloudCredentialsList) 
		{
			if(cc == null)
			{
				continue;
			}
			logger.debug(UPLOADING_TO_CLOUD +cc.getCloudName());
			if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) 
			{
				cloudStoragePath=cc.getEndPointUrl();
			}
		}
		return cloudStoragePath;
	}

	public void setOffice365UploadService(
			Office365UploadServiceImpl office365UploadService) {
		this.office365UploadService = office365UploadService;
	}

	/**
	 * Counts items in a OneDrive folder through Graph for a user who must exist: the account is
	 * destOdbLoginId over odbLoginId over e-mail.
	 */
	@Override
	public int getCountOfFilesInFolder(Cloud cloud, String cloudStoragePath,
			String deviceUUID, String userName, boolean isSync) {
		int itemCount = 0;
		User user = utilDao.getUserForName(cloud.getCloudId(), userName);

		String emailId = user.getEmailId();
	 if(!StringUtils.isEmpty(user.getOdbLoginId()))
	 {
		 emailId = user.getOdbLoginId();
	 }
	 if(!StringUtils.isEmpty(user.getDestOdbLoginId()))
	 {
		 emailId = user.getDestOdbLoginId();
	 }		
	 
			OneDriveUtil odbUtil = OneDriveUtil.getInstance();
			itemCount = odbUtil.getCountOFFilesInFolderUsingGraph(emailId, deviceUUID,
					cloudStoragePath, user,isSync);
		
	logger.debug(cloudStoragePath+"...check itemcount before delete...."+user.getUserName()+"...."+itemCount);
		return itemCount;
	}
	
	/**
	 * Checks the user's OneDrive folders through the token path: tokens per user or per cloud,
	 * account set to odbLoginId, service-account flag when not user-level. The folder URL is built
	 * from the token's SharePoint URL, the account and PB. Returns the upload service's answer, or
	 * an empty string when no tokens exist.
	 */
	@Override
	public String checkOdbFolders(Cloud cloud, String userName, String odbLoginId,Map<String,Long> foldersMap,StringBuilder response)
	{
		boolean isODBUserLevelEnabled = isODBUserLevelEnabled(cloud.getCloudCustomisableDetails());
		PciAuthorizationTokens pciAuthorizationTokens;
		if(isODBUserLevelEnabled)
		{
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userName);
		}
		else
		{
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
		}
			if(pciAuthorizationTokens !=null)
			{
				PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
				pciTokenElement.setUserName(userName);
				pciTokenElement.setAccountId(odbLoginId);
				if(!isODBUserLevelEnabled)
				{
					pciTokenElement.setServiceAcct(true);
				}
				String folderUrl = PCHelperConstant.getZallaviaLibrarySizeUrl(pciTokenElement.getSharePointUrl(),
						pciTokenElement.getAccountId(),"PB");
					return office365UploadService.checkOdbFolders(pciTokenElement,
							folderUrl, foldersMap, response);
			}else
				logger.debug("token is empty.....");
		return "";
	}

	/**
	 * Restores a decrypted file to OneDrive through Graph. The stored path loses every Files/
	 * occurrence, becomes empty if it is just Files, and has : # % replaced: Files/C:/docs#1/50%
	 * becomes C_Drive/docs_HASH1/50_PERCENTAGE. A custom path is switched to forward slashes with
	 * doubled slashes collapsed, then prefixed to that path or, for in-place restore, used alone.
	 * The user is looked up under cloud id 1.
	 */
	@Override
	public void uploadToOneDrive(int cloudId, String userName, File decryptedFile,BackupFile backupFile,String customPath, boolean inplaceRestore,String driveId, boolean c2cRestore)
		{
		logger.debug("...custompath...."+customPath);
		String userNameTemp = userName;
		User userByName = utilDao.getUserForName(1, userNameTemp);
		PciAuthorizationTokenElement pciTokenElement = new PciAuthorizationTokenElement();
		pciTokenElement.setUserName(userNameTemp);
		OneDriveUtil odbUtil = OneDriveUtil.getInstance();
		String path = backupFile.getFilePath();
		if(!StringUtils.isEmpty(path))
		{
			path = path.replaceAll("Files/","");
			if(path.equalsIgnoreCase("Files"))
			{
				path="";
			}
			path = path.replaceAll(":","_Drive");
	       path  = path.replaceAll("#","_HASH");
           path  = path.replaceAll("%","_PERCENTAGE");
		}
		if(!StringUtils.isEmpty(customPath))
		{	
			customPath = FilenameUtils.separatorsToUnix(customPath);
			customPath = customPath.replaceAll("//","/");
			if(!inplaceRestore)	
			{
				path = customPath + "/" + path;
			}
			else
			{
				path = customPath;
			}
			path = path.replaceAll(":","_Drive");
	         path  = path.replaceAll("#","_HASH");
	        path  = path.replaceAll("%","_PERCENTAGE");
		}
		odbUtil.uploadToOneDriveUsingGraph(pciTokenElement, decryptedFile,backupFile.getFileName(), driveId, path,userByName,c2cRestore);
		}
	
	/**
	 * SharePoint counterpart of uploadToOneDrive: the same Files/ handling and custom-path rules,
	 * but only : is replaced, and the user is looked up under cloud id 1.
	 */
	@Override
	public void uploadToSP(int cloudId, String userName, File decryptedFile,BackupFile backupFile,String customPath, boolean inplaceRestore,String driveId)
		{
		logger.debug("...custompath...."+customPath);
		String userNameTemp = userName;
		User userByName = utilDao.getUserForName(1, userNameTemp);
		PciAuthorizationTokenElement pciTokenElement = new PciAuthorizationTokenElement();
		pciTokenElement.setUserName(userNameTemp);
		OneDriveUtil odbUtil = OneDriveUtil.getInstance();
		
		
		String path = backupFile.getFilePath();
		
		if(!StringUtils.isEmpty(path))
		{
			path = path.replaceAll("Files/","");
			if(path.equalsIgnoreCase("Files"))
			{
				path="";
			}
			path = path.replaceAll(":","_Drive");
		}
		if(!StringUtils.isEmpty(customPath))
		{
			customPath = FilenameUtils.separatorsToUnix(customPath);
			customPath = customPath.replaceAll("//","/");
			if(!inplaceRestore)	
			{
				path = customPath + "/" + path;
			}
			else
			{
				path = customPath;
			}
		}
		// in-place restore drops the Files prefix and the user's Documents folder from the path
		logger.debug("...custompath before...."+path);
		
		if(inplaceRestore)
		{
			path=path.replaceFirst("Files", "");
			// replaceFirst uses the user name as a regular expression, and an in-place restore
			// needs a non-null user. Example for bob: Files/bob/Documents/x becomes
			// /bob/Documents/x and then //x.
			path=path.replaceFirst(userByName.getUserName() + "/Documents", "");
		}
		
        logger.debug("...custompath after...."+path);
        odbUtil.uploadToSPUsingGraph(pciTokenElement, decryptedFile,backupFile.getFileName(), driveId, path,userByName);
		}
	
	/**
	 * Asks OneDrive again for the account's folder id and acts on the error code returned. 404:
	 * false status, user marked unassigned with code 404 and saved, blacklist entry created or
	 * switched to 404. 403: user marked unassigned with code 403 and saved; only when no
	 * 403_<user> MemoryStore entry exists is one added and, if the user has no blacklist entry, a
	 * 403 entry created. Other answers leave the element unchanged.
	 */
	private FileStatusElement handle404And403Cases(String userName,
			FileStatusElement fileStatusElement,User userByName, PciAuthorizationTokenElement pciTokenElement) 
	{
		String errorDriveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(pciTokenElement.getAccountId());
		logger.debug("......error code from getPBFolderItemIdWithErrorCode " +errorDriveId);
		if (!StringUtils.isEmpty(errorDriveId)) 
		{

			BlackListUser blackListUserObj=blackListUserDao.getBlackListUserbyName(1, userName, PCHelperConstant.getComponentName());

			if ("404".equals(errorDriveId)) 
			{
				fileStatusElement.setUploadStatus(false);
				userByName.setBackupTargetAssigned(false);
				userByName.setBackupTargetErrorCode(404);
				utilDao.saveUser(1, userByName);
				if (blackListUserObj==null) {
					BlackListUser blackListUser = new BlackListUser();
					blackListUser.setResponseCode("404");
					blackListUser.setUserName(userName);
					blackListUser.setLocalHost(PCHelperConstant.getComponentName());
					blackListUserDao.saveBlackListUser(1, blackListUser);
				}
				else if (!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) 			
					blackListUserDao.updateBlackListUserWithCode(1, userName,PCHelperConstant.getComponentName(), "404");
				
			}
			if ("403".equals(errorDriveId)) 
			{
				userByName.setBackupTargetAssigned(false);
				userByName.setBackupTargetErrorCode(403);
				utilDao.saveUser(1, userByName);
				
				String userBlockedForWrite = "403_" + userName;

				Object obj = MemoryStore.get("BlackListUsers");
				obj = MemoryStore.get(userBlockedForWrite);
				if (obj == null) {
					MemoryStore.add(userBlockedForWrite, userName,
									30 * 60 * 1000);
					if (blackListUserObj==null) {
						BlackListUser blackListUser = new BlackListUser();
						blackListUser.setResponseCode("403");
						blackListUser.setUserName(userName);
						blackListUser.setLocalHost(PCHelperConstant.getComponentName());
						blackListUserDao.saveBlackListUser(1, blackListUser);
					}
				}


			}
		}
		return fileStatusElement;
	}

	/**
	 * Probes the first credential's Azure Blob account and does nothing unless that credential's
	 * provider is azureblob. It ensures the normalised pb container exists, writes a small test
	 * blob if absent, waits 5 s, reads the payload, waits another 5 s and removes the blob, so a
	 * successful call blocks for at least ten seconds. Failures are only logged; nothing is
	 * reported to the caller.
	 */
	@Override
	public void checkAzureBlobConnection(Cloud cloud) {
		BlobStoreContext context =null;
		
		try 
		{
			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
			CloudCredentials cc=null;
			if (!CollectionUtils.isEmpty(cloudCredentialsList)) 
			{	
				cc=cloudCredentialsList.get(0);
			}
			if(cc == null)
			{
				return;
			}
			if(!"azureblob".equalsIgnoreCase(cc.getProvider()))
			{
				return;
			}
			
			context = getBlobStoreContext(cc.getProvider(), cc.getIdentity(), cc.getCredential(), cc.getEndPointUrl(), MULTIPART_PART_SIZE,2,cc.getBlobTagName());
			String containerNameTemp="PB";

			BlobStore blobStore = context.getBlobStore();
			Location location = null;
			containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);
			boolean blobExists = createContainerIfNotExists(containerNameTemp, blobStore, location);
			if(blobExists)
			{
				String fileName = "checkConnectivitiy.txt";
				AzureBlobClient api = context.unwrapApi(AzureBlobClient.class);
				AzureBlob result = api.getBlob(containerNameTemp, fileName, new GetOptions());
				if (result == null) {
					logger.debug("Blob doesnt exist in the azure....");
					Blob blob = blobStore.blobBuilder(fileName)
							.payload("Test azure connectivity".getBytes()).contentLength("Test azure connectivity".length()).build();
					blobStore.putBlob(containerNameTemp, blob);

					logger.debug("upload @@SUCCESSFUL...." + fileName);
					result = api.getBlob(containerNameTemp, fileName, new GetOptions());
				}
				Thread.sleep(5000);
				Payload payload = result.getPayload();
				logger.debug("...file downloaded...");
				Thread.sleep(5000);
				blobStore.removeBlob(containerNameTemp, fileName);
				logger.debug("....file deleted....");
				
			}
			else
			{
				logger.error("...unable to create blob....");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("....failed to get blob details....");
		}
		finally
		{
			if(context != null)
			{
				context.close();
			}
		}
		
	}

    @Override
    public boolean deleteUserFolderInsidePB(ChunkDetail chunkDetail)
    {
        // Delegates to OneDriveUtil and returns its answer unchanged.
        return OneDriveUtil.getInstance().deleteUserFolderInsidePBData(chunkDetail);
    }
	
}
