/*
 * Routes backup and sync uploads into numbered folders under a per-device or per-user folder on a
 * Microsoft Graph drive, capping each folder at 4000 items and moving to the next folder number
 * when one fills. userCountMap holds, per user name, the current folder path, a running upload
 * count and the entry's creation time. The upload methods build that entry from the user record
 * and a remote child count, add one per upload, and query the real count only every
 * getODBCallFrequency() uploads. When the limit is reached they step the path with
 * checkOneDriveStoragePathAndCount and save it through utilService; a failed upload gives the
 * count back, and once more than 500 users are cached one old entry may be evicted. Static helpers
 * resolve directory users, drives and the drive called PB through Graph, creating a PB document
 * library when none is found, while the remaining methods pass deletes and backup-overview size
 * changes on to services and the DAO.
 */
package com.pg.odb.util;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.ListInfo;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.requests.DriveCollectionPage;
import com.microsoft.graph.requests.DriveCollectionRequest;
import com.microsoft.graph.requests.DriveCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.SiteCollectionPage;
import com.microsoft.graph.requests.SiteCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.zallavia.pcbd.dao.BackupOverViewDao;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.zallavia.pcbd.domain.User;
import com.pg.controller.C2CGraphClient;
import com.pg.controller.Graph;
import com.pg.dao.Office365Dao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.GraphUploadService;
import com.pg.service.Office365UploadService;
import com.pg.service.RetryService;
import com.pg.service.UtilService;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jodah.failsafe.RetryPolicy;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Reached through getInstance, so every caller shares one instance and therefore one folder cache
 * and one set of per-address locks.
 */
public class OneDriveUtil {

	@Autowired
	private UtilService utilService;
	
	/**
	 * Per-folder item ceiling; every check uses >=, so a folder holding exactly 4000 items already
	 * counts as full.
	 */
	private static final int MAX_FILE_COUNT = 4000;

	@Autowired
	private Office365UploadService office365UploadService;

	@Autowired
	private GraphUploadService graphUploadService;
		
	/**
	 * DAO behind the two backup-overview size updates near the end of the class.
	 */
	@Autowired
	private BackupOverViewDao backupOverViewDao;
	
	@Autowired
	private Office365Dao office365Dao;
	
	/**
	 * Source of the retry table that getRetryPolicy turns into a Failsafe policy.
	 */
	@Autowired
	private RetryService retryService;

	private static OneDriveUtil singleton = new OneDriveUtil();

	private static Logger logger = LogManager.getLogger(OneDriveUtil.class);
	
	/**
	 * Keyed by user name. Entries are added only when absent, changed inside the synchronized
	 * methods, and removed only by removeOldUser.
	 */
	Map<String,UserOdbElement> userCountMap = new ConcurrentHashMap<String,UserOdbElement>();
	
	/**
	 * One plain lock object per email id, used by the setCountFor... methods so that uploads for
	 * the same address do not query and advance the count at the same time; lock objects are
	 * created on first use.
	 */
	Map<String, Object> userObjectMap = new ConcurrentHashMap<>();
	
	
	/**
	 * Lets a caller set the service directly on the singleton.
	 */
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}



	/**
	 * Same as setUtilService, for the service that performs the token-based uploads, deletes and
	 * folder counts.
	 */
	public void setOffice365UploadService(Office365UploadService office365UploadService) {
		this.office365UploadService = office365UploadService;
	}



	/**
	 * Private so that getInstance is the only way to obtain the object.
	 */
	private OneDriveUtil() {

	}

	public static OneDriveUtil getInstance() {
		return singleton;
	}

	/**
	 * Builds the cache entry for actualUserName on first use. It starts from the path saved on the
	 * user record (or "1"), asks Graph for that folder's child count, and while the folder holds
	 * 4000 or more items it steps to the next path and counts again. Example: saved path "5" with
	 * 4000 children moves to "6"; if "6" does not exist its count is 0, so the entry becomes count
	 * 0, path "6". The null check runs under the instance lock, so a thread that waited here
	 * reuses the entry the first thread stored.
	 */
	private synchronized void setUserElementUsingGraph(PciAuthorizationTokenElement pciTokenElement,boolean isSync,String emailId,User user,String deviceUUID,String actualUserName){
		logger.error("MAP-VAL................"+userCountMap+"...."+emailId);
		
		if(userCountMap.get(actualUserName) == null){
			logger.debug("inside getUserElement nulll "+actualUserName);
			String lastCloudStoragePath = checkOneDriveStoragePath(pciTokenElement.getCloudName(),user.getUserName(), isSync,user);
			int count = getCountOFFilesInFolderUsingGraph(emailId,deviceUUID,lastCloudStoragePath,user,isSync);
			
			logger.debug(".......folder count before assigning setuserElement..... "+count);
			
			/*
			 * if count is more than 4000 try to split path based on '/'
			 * and get path and retry getCount and assign to UserOdbElement
			 */
			if (count >= MAX_FILE_COUNT) {
				while (count >= MAX_FILE_COUNT) {
					// Each pass re-parses the path just found full, so the step always starts from
					// the latest folder.
					ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
					lastCloudStoragePath = checkOneDriveStoragePathAndCount(
							folderNameList, count);
					count = getCountOFFilesInFolderUsingGraph(emailId,deviceUUID,lastCloudStoragePath,user,isSync);
					if (count < MAX_FILE_COUNT) {
						break;
					}

				}
			}
			
			logger.debug(".......folder count after assigning setuserElement..... "+count+"......."+lastCloudStoragePath);
			// The creation time stored here is what removeOldUser later compares against.
			UserOdbElement userOdbElement = new  UserOdbElement(count,System.currentTimeMillis(),lastCloudStoragePath);
			userCountMap.put(actualUserName, userOdbElement);
		}
		
	}
	
	/**
	 * Returns the child count of the Graph item at /drives/{driveId}/root:/{hashed folder}/{path},
	 * or 0 when that item is missing, is not a folder, or the request fails.
	 */
	public int getCountOFFilesInFolderUsingGraph(String emailId,String deviceUUID,String path,User user,boolean isSync) {
		int countVal = 0;
		GraphServiceClient<Request> graphClient = getGraphClient();
		// The emailId argument is replaced: the address comes from the user record, with
		// destOdbLoginId taking precedence over odbLoginId, and odbLoginId over the plain email
		// id.
		emailId = user.getEmailId();
		if (!StringUtils.isEmpty(user.getOdbLoginId())) {
			emailId = user.getOdbLoginId();
		}
		if (!StringUtils.isEmpty(user.getDestOdbLoginId())) {
			emailId = user.getDestOdbLoginId();
		}
		// A drive id saved on the user takes precedence; otherwise it is resolved by the
		// lowercased address, and that lookup can return an HTTP status such as "403" in place of
		// an id, which is then placed in the request path.
		String driveId = user.getOdbDriveid();
		if (org.apache.commons.lang3.StringUtils.isEmpty(driveId)) {
			driveId = getPBFolderItemIdWithErrorCode(emailId.toLowerCase());
		}
		
		String userNameToGetUrl = "";
		// Backup (isSync false) counts under a folder derived from the device id, sync under one
		// derived from the user name; if the relevant id is empty, the folder segment stays empty.
		if (!StringUtils.isEmpty(deviceUUID) && !isSync) {
			userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameToGetUrl);
		} else if (!StringUtils.isEmpty(user.getUserName()) && isSync) {
			userNameToGetUrl = getUniqueODUserFolder(user.getUserName());
			logger.debug("device unique id : " + userNameToGetUrl);
		}
		DriveItem item = null;
		try {
			// Path-based addressing fetches the folder item by name in one GET; its folder facet
			// carries childCount.
			item = graphClient.customRequest("/drives/" + driveId + "/root:/" + userNameToGetUrl + "/"+path, DriveItem.class).buildRequest().get();			
		}catch(GraphServiceException e) {
			logger.error("....excep..."+e.getResponseCode()); 
			// Only a 404 returns early; any other Graph error falls through with item still null,
			// which also yields 0.
			if (e.getResponseCode() == 404) {
				return 0;
			}
		}
		
		// A file at this path also yields 0, which the callers in this class read as an empty
		// folder.
		if (item != null && item.folder != null) {
			countVal =  item.folder.childCount;
		}
		return countVal;
	}
	
	/**
	 * Folder name derived from the MD5 of the id, read as a long and written in base 36.
	 */
	private static String getUniqueODUserFolder(String uniqueId) {


		// A null or empty id gives an empty name, so the request path gets an empty folder
		// segment.
		String convertedString = "";
		if (!StringUtils.isEmpty(uniqueId)) {
			String md5Val = MD5Generator.generateMD5OfString(uniqueId);
			// Reads the first eight bytes of the digest string's default-charset encoding as a
			// big-endian long, so the same id always maps to the same folder name.
			Long l = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();

			// Radix 36 uses digits and lowercase letters, which keeps the name short and usable as
			// a URL path segment.
			convertedString = Long.toString(l, 36);

		}
		return convertedString;

	}

	/**
	 * Each of these getters asks a singleton holder for its client on every call; this default
	 * client is the one most lookups in the class use.
	 */
	public static GraphServiceClient<Request> getGraphClient() {
		Graph graph = Graph.getInstance();
		GraphServiceClient<Request> graphClient = graph.getGraphClient();
		return graphClient;
	}
	
	/**
	 * Client from C2CGraphClient; in this class only getDriveForC2CUser uses it.
	 */
	public static GraphServiceClient<Request> getC2CGraphClient() {
		C2CGraphClient c2cGraphClient = C2CGraphClient.getInstance();
		GraphServiceClient<Request> graphClient = c2cGraphClient.getGraphClient();
		return graphClient;
	}

	/**
	 * A second client from the same Graph holder, obtained through getSIEMGraphClient.
	 */
	public static GraphServiceClient<Request> getSIEMGraphClient() {
		Graph graph = Graph.getInstance();
		GraphServiceClient<Request> siemGraphClient = graph.getSIEMGraphClient();
		return siemGraphClient;
	}
	
	
	/**
	 * True when the last path segment of the drive URL is PB, ignoring case: a webUrl ending in
	 * "/Documents/PB" matches, one ending in "/PB2" does not. A null URL throws inside the try and
	 * gives false.
	 */
	private static boolean isPBDrive(String webUrl) {
		boolean pbDrive = false;
		try {
			// With no slash, lastIndexOf returns -1 and the whole string is compared.
			String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/") + 1);
			if (!StringUtils.isEmpty(docLibraryName) && docLibraryName.equalsIgnoreCase("PB")) {
				pbDrive = true;
			}
		} catch (Exception e) {
			logger.error(webUrl+"...unable to get drive .... "+e.getMessage());
			pbDrive = false;
		}
		return pbDrive;
	}
	
	/**
	 * Quotes a value for use inside a single-quoted OData filter literal.
	 */
	private static String escapeFilterValue(String value) {
		// Doubling each apostrophe keeps it inside the literal: a'b becomes a''b, so the filter
		// reads mail eq 'a''b'. A null value passes through and is concatenated into the filter as
		// the text null.
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}
	
	/**
	 * Blocks the calling thread for one minute (60000 ms); an interrupt ends the wait early and is
	 * only logged, and catching it leaves the thread's interrupt flag cleared.
	 */
	private static void sleep() {
		try {
			Thread.sleep(1*60*1000);
		} catch (InterruptedException e1) {
			logger.error("InterruptedException:"+e1);
		}
	}

	/**
	 * Turns the retry table that retryService returns for the arguments 1 and "" into a Failsafe
	 * RetryPolicy; retryService must be set first, and the first line logs it so a missing service
	 * shows in the log.
	 */
	private RetryPolicy<String> getRetryPolicy() {
		logger.debug("retryService:"+retryService);
		RetryPolicyTable policyTable = retryService.getRetryPolicyTable(1, "");
		RetryPolicy<String> retryPolicy = retryService.valueOf(policyTable);
		return retryPolicy;
	}
	
	/**
	 * Resolves the id of a user's PB drive. It finds the directory user by mail, falls back to
	 * userPrincipalName, lists that user's drives and takes the one whose URL ends in PB. If none
	 * matches, it creates a PB document library on the user's personal site and calls itself again
	 * to pick it up. A Graph error returns the HTTP status as text, so callers receive either a
	 * drive id or a status code.
	 */
	public static String getPBFolderItemIdWithErrorCode(String emailId) {
		String pbFolderItemId = "";
		try {
			GraphServiceClient<Request> graphClient = getGraphClient();
			
			List<com.microsoft.graph.options.Option> requestOptions = new ArrayList<com.microsoft.graph.options.Option>();
			requestOptions.add(new com.microsoft.graph.options.QueryOption("$filter", "mail eq '" + escapeFilterValue(emailId) + "'"));
			// top(1) requests at most one match, so the loop keeps the single user returned, if
			// there is one.
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}
			logger.debug("..userid  val$$$$..." + userId);
			// The second filter covers an address that matches no user's mail property but does
			// match a sign-in name.
			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<com.microsoft.graph.options.Option>();
				requestOptions.add(
						new com.microsoft.graph.options.QueryOption("$filter", "userPrincipalName eq '" + escapeFilterValue(emailId) + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}
			}
			logger.debug("..userid after principalname val$$$$..." + userId);
			UserRequestBuilder users = graphClient.users(userId);
			DriveCollectionRequestBuilder drives = users.drives();
			DriveCollectionRequest buildRequests = drives
					.buildRequest(new com.microsoft.graph.options.Option[] {});
			DriveCollectionPage DriveCollectionPages = buildRequests.get();

			// Only the first page of drives is examined; if several drives match, the last one
			// seen wins.
			for (Drive drive : DriveCollectionPages.getCurrentPage()) {
				if (isPBDrive(drive.webUrl)) {
					pbFolderItemId = drive.id;
				}
			}
			if (StringUtils.isEmpty(pbFolderItemId)) {
				logger.debug(".....trytocreate pb for email...." + emailId);
				// After creation the method calls itself, repeating both user lookups and the
				// drive listing until a PB drive is found or a Graph error ends the chain.
				createDriveInsideList(graphClient, emailId);
				return getPBFolderItemIdWithErrorCode(emailId);
			}
		} catch (GraphServiceException e) {
			e.printStackTrace();
			logger.debug(emailId+".....driveid error code ...." + e.getResponseCode());
            // The status code becomes the return value; a 403 returns "403".
            pbFolderItemId ="" +e.getResponseCode() ;
			logger.error("error getting drive id for one drive upload", e);

		}
		return pbFolderItemId;
	}
	
	/**
	 * Same resolution as the single-argument form, but on a client the caller supplies and without
	 * printing the stack trace.
	 */
	public static String getPBFolderItemIdWithErrorCode(GraphServiceClient<Request> graphClient,String emailId) {
		String pbFolderItemId = "";
		try {

			List<com.microsoft.graph.options.Option> requestOptions = new ArrayList<com.microsoft.graph.options.Option>();
			requestOptions.add(new com.microsoft.graph.options.QueryOption("$filter", "mail eq '" + escapeFilterValue(emailId) + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}
			logger.debug("..userid is not there..." + userId);
			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<com.microsoft.graph.options.Option>();
				requestOptions.add(
						new com.microsoft.graph.options.QueryOption("$filter", "userPrincipalName eq '" + escapeFilterValue(emailId) + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}
			}
			UserRequestBuilder users = graphClient.users(userId);
			DriveCollectionRequestBuilder drives = users.drives();
			DriveCollectionRequest buildRequests = drives
					.buildRequest(new com.microsoft.graph.options.Option[] {});
			DriveCollectionPage DriveCollectionPages = buildRequests.get();

			for (Drive drive : DriveCollectionPages.getCurrentPage()) {
				if (isPBDrive(drive.webUrl)) {
					pbFolderItemId = drive.id;
				}
			}
			if (StringUtils.isEmpty(pbFolderItemId)) {
				logger.debug(".....trytocreate pb for email...." + emailId);
				createDriveInsideList(graphClient, emailId);
				// The recursive call keeps the caller's client, so the second lookup runs against
				// the same client.
				return getPBFolderItemIdWithErrorCode(graphClient, emailId);
			}
		} catch (GraphServiceException e) {
			logger.debug(".....driveid error code ...." + e.getResponseCode());
            pbFolderItemId ="" +e.getResponseCode() ;
			logger.error("error getting drive id for one drive upload", e);

		}
		return pbFolderItemId;
	}

	/**
	 * Returns the id of the user's default drive, found by mail only with no userPrincipalName
	 * fallback; one retry is allowed on a 401.
	 */
	public static String getDriveForUser(int cloudId,String userName) {
		return getDriveForUser(cloudId, userName, true);
	}

	// a 401 is tried once more after 90 seconds
	private static String getDriveForUser(int cloudId, String userName, boolean retryOn401) {
		Drive drive = null;
		String driveId = "";
		try {
			GraphServiceClient<Request> graphClient = getGraphClient();
			List<com.microsoft.graph.options.Option> requestOptions = new ArrayList<com.microsoft.graph.options.Option>();
			requestOptions.add(
					new com.microsoft.graph.options.QueryOption("$filter", "mail eq '" + escapeFilterValue(userName) + "'"));
			// Only the mail filter is tried; an address that matches no mail leaves userId empty.
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}
			logger.debug(userId + ".. get drive1 for user given name.... " + userName);
			// users(userId).drive() is the user's default drive, not the PB library that the other
			// lookups in this class search for.
			drive = graphClient.users(userId).drive().buildRequest().get();
			if (drive != null) {
				driveId = drive.id;

				logger.debug(userName + "....drive id for user ... " + drive.id);

			}
		}catch(GraphServiceException e) {
			logger.error(" ... error trying to get token ..."+e.getResponseCode());
			// The recursive call passes false, so there is at most one retry: a 401 waits 90
			// seconds and tries again, and a second 401 returns "".
			if (e.getResponseCode() == 401 && retryOn401) {
				logger.debug("..sleep for 90 sec...");
				try {
					// An interrupt during the wait skips the retry and leaves driveId as ""; the
					// interrupt is swallowed.
					Thread.sleep(90*1000);
					driveId = getDriveForUser(cloudId, userName, false);

				}catch(InterruptedException e1) {
					
				}
			} else if(e.getResponseCode()== 404) {
				// A 404 is only logged; it, and every other failure, returns "".
				logger.error("... not able to access resource check right user token is mapped .... "+userName);
			}
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
		}
		return driveId;
	}
	
	/**
	 * Same lookup as getDriveForUser but on the C2C client; here a 404 returns "404" rather than
	 * "", which lets callers tell that case apart from other failures.
	 */
	public static String getDriveForC2CUser(int cloudId,String userName) {
		return getDriveForC2CUser(cloudId, userName, true);
	}

	// a 401 is tried once more after 90 seconds
	private static String getDriveForC2CUser(int cloudId, String userName, boolean retryOn401) {
		Drive drive = null;
		String driveId = "";
		
		try {
			GraphServiceClient<Request> graphClient = getC2CGraphClient();
			List<com.microsoft.graph.options.Option> requestOptions = new ArrayList<com.microsoft.graph.options.Option>();
			requestOptions.add(
					new com.microsoft.graph.options.QueryOption("$filter", "mail eq '" + escapeFilterValue(userName) + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}
			logger.debug(userId + ".. get drive1 for user given name.... " + userName);
			drive = graphClient.users(userId).drive().buildRequest().get();
			if (drive != null) {
				driveId = drive.id;

				logger.debug(userName + "....drive id for user ... " + drive.id);

			}
		}catch(GraphServiceException e) {
			logger.error(" ... error trying to get token ..."+e.getResponseCode());
			if (e.getResponseCode() == 401 && retryOn401) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90*1000);
					driveId = getDriveForC2CUser(cloudId, userName, false);

				}catch(InterruptedException e1) {
					
				}
			} else if(e.getResponseCode()== 404) {
				// Only this variant reports 404 as a value; a 401 after the retry, and any other
				// error, still gives "".
				driveId= "404";
				logger.error("... not able to access resource check right user token is mapped .... "+userName);
			}
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
		}
		
		return driveId;
	}

	/**
	 * Returns the directory object id for an address, trying mail first and then
	 * userPrincipalName; the result is "" when neither matches or Graph fails.
	 */
	public static String getUserIdFromAzure(String emailId) {
		String userIdFromAzure = "";
		try {
			GraphServiceClient<Request> graphClient = getGraphClient();

			List<com.microsoft.graph.options.Option> requestOptions = new ArrayList<com.microsoft.graph.options.Option>();
			requestOptions.add(new com.microsoft.graph.options.QueryOption("$filter", "mail eq '" + escapeFilterValue(emailId) + "'"));
			UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}
			logger.debug("..userid  val$$$$..." + userId);
			if (StringUtils.isEmpty(userId)) {
				requestOptions = new ArrayList<com.microsoft.graph.options.Option>();
				requestOptions.add(
						new com.microsoft.graph.options.QueryOption("$filter", "userPrincipalName eq '" + escapeFilterValue(emailId) + "'"));
				iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();

				for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
					logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
					userId = userObj.id;
				}
			}
			logger.debug("..userid after principalname val$$$$..." + userId);
			userIdFromAzure = userId;

		} catch (GraphServiceException e) {
			e.printStackTrace();
			logger.debug(emailId+".....driveid error code ...." + e.getResponseCode());
			userIdFromAzure = "";
			logger.error("error getting drive id for one drive upload", e);

		}
		return userIdFromAzure;
	}

	private static void createDriveInsideList(GraphServiceClient<Request> graphClient, String emailId) {

		// Finds the site whose webUrl equals the personal-site URL that PCHelperConstant builds
		// from the configured base URL and the address, then posts a document-library list named
		// PB to it, reading every page of the site listing along the way.
		SiteCollectionPage siteCollectionPage = graphClient.sites().buildRequest().get();

		String siteId = "";

		List<com.microsoft.graph.models.Site> currentPageVal = null;

		// Read before the loop so the loop condition has a value even when the first page is the
		// only one.
		SiteCollectionRequestBuilder nextPage = siteCollectionPage.getNextPage();
		String url = PCHelperConstant.getPersonalSite(PCHelperConstant.getMSSharePointUrl(), emailId);
		do {

			currentPageVal = siteCollectionPage.getCurrentPage();
			for (com.microsoft.graph.models.Site site : siteCollectionPage.getCurrentPage()) {
				if (!StringUtils.isEmpty(site.webUrl) && site.webUrl.equalsIgnoreCase(url)) {
					siteId = site.id;
					logger.debug(site.webUrl + "..foundsite..." + siteId);
					// break leaves only the inner for; paging continues until an empty page or no
					// next page, and a later match would replace siteId.
					break;
				}
			}
			// An empty page ends the loop without requesting another.
			if (currentPageVal.size() > 0) {
				nextPage = siteCollectionPage.getNextPage();

				if (nextPage != null) {
					siteCollectionPage = nextPage.buildRequest().get();

				}
			}
		} while (currentPageVal.size() > 0 && nextPage != null && siteCollectionPage != null && nextPage != null);

		// This fetch only feeds the debug line below.
		com.microsoft.graph.models.Site site = graphClient.sites(siteId).buildRequest().get();
		logger.debug("..before creating.." + site.name + "...." + site.webUrl);

		com.microsoft.graph.models.List list = new com.microsoft.graph.models.List();
		list.displayName = "PB";
		list.description = "MY Description";

		com.microsoft.graph.models.ListInfo listInfo = new com.microsoft.graph.models.ListInfo();
		// The documentLibrary template makes the list a library that Graph also exposes as a
		// drive, which is how the recursive lookup finds it afterwards.
		listInfo.template = "documentLibrary";
		list.list = listInfo;

		graphClient.sites(siteId).lists()
				.buildRequest().post(list);


	}

	/**
	 * Same first-use setup as setUserElementUsingGraph, but counts folders through
	 * office365UploadService with the caller's token, and takes the user name for the log from the
	 * token.
	 */
	private synchronized void setUserElement(PciAuthorizationTokenElement pciTokenElement,boolean isSync,String emailId,User user,String deviceUUID,String actualUserName){
		logger.error("MAP-VAL................"+userCountMap+"...."+emailId);
		
		// Checked again under the instance lock; a thread that waited finds the entry the first
		// thread stored and does nothing.
		if(userCountMap.get(actualUserName) == null){
			logger.debug("inside getUserElement nulll "+actualUserName);
			String lastCloudStoragePath = checkOneDriveStoragePath(pciTokenElement.getCloudName(),pciTokenElement.getUserName(), isSync,user);
			int count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath,deviceUUID,isSync);
			
			logger.debug(".......folder count before assigning setuserElement..... "+count);
			
			/*
			 * if count is more than 4000 try to split path based on '/'
			 * and get path and retry getCount and assign to UserOdbElement
			 */
			if (count >= MAX_FILE_COUNT) {
				while (count >= MAX_FILE_COUNT) {
					ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
					lastCloudStoragePath = checkOneDriveStoragePathAndCount(
							folderNameList, count);
					count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath,deviceUUID,isSync);
					if (count < MAX_FILE_COUNT) {
						break;
					}

				}
			}
			
			logger.debug(".......folder count after assigning setuserElement..... "+count+"......."+lastCloudStoragePath);
			UserOdbElement userOdbElement = new  UserOdbElement(count,System.currentTimeMillis(),lastCloudStoragePath);
			userCountMap.put(actualUserName, userOdbElement);
		}
		
	}
	
	/**
	 * Advances the cached count for one upload. Below 4000, the count becomes the passed count
	 * plus one. At 4000 or more, the passed count is ignored: it computes the next folder and
	 * counts it, and if that folder is new (0) or also full, walks forward until one is below
	 * 4000, resets the count to 1, switches the path and saves it on the user record. Example:
	 * cached "2/900" is full, the next is "3/1", and if "3/1" is missing the entry becomes path
	 * "3/1", count 1.
	 */
	private synchronized void updateOdbCount(boolean isSync,String userName,int count,String emailId,PciAuthorizationTokenElement pciTokenElement,String deviceUUID,String actualUserName){
		ArrayList<Integer> folderNameList = null;
		if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
			folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName).getPath());
			String cloudStoragePath = checkOneDriveStoragePathAndCount(
					folderNameList, userCountMap.get(actualUserName).getCount());
			int filesInFoldercount =  getCountOFFilesInFolder(pciTokenElement, cloudStoragePath,deviceUUID,isSync);
			logger.debug(".......folder count before assigning..... "+cloudStoragePath+".....filescount...."+filesInFoldercount);
			// A count of 0 means a fresh folder, which is adopted immediately; a count from 1 to
			// 3999 skips this block.
			if(filesInFoldercount==0 || filesInFoldercount>=MAX_FILE_COUNT){
				while (filesInFoldercount >= MAX_FILE_COUNT) {
					logger.error("...greater than 4000.....check here... "+emailId);
					folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
					cloudStoragePath = checkOneDriveStoragePathAndCount(
							folderNameList, filesInFoldercount);
					filesInFoldercount = getCountOFFilesInFolder(pciTokenElement,cloudStoragePath,deviceUUID,isSync);
					if (filesInFoldercount < MAX_FILE_COUNT) {
						break;
					}

				}
				
				logger.debug(".......folder count after finding correct path..... "+cloudStoragePath+".....filescount...."+filesInFoldercount);
				// Count 1 accounts for the upload about to go into the new folder.
				userCountMap.get(actualUserName).setCount(1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				// The new path is stored on the user record, so a rebuilt cache entry starts from
				// it through checkOneDriveStoragePath.
				utilService.updateUserStoragePath(1, userName, userCountMap.get(actualUserName).getPath(),isSync);
				
				
				Collection<String> values = userCountMap.keySet();
				for (String user : values) {
					logger.debug(".................users in memcached...."+user);
				}
				
				return;
			}
			// The next folder already holds some files; the cached count becomes that folder's
			// remote count plus one.
			userCountMap.get(actualUserName).setCount(filesInFoldercount+1);
		} else {
			
			
			// Example: a passed count of 49 stores 50.
			userCountMap.get(actualUserName).setCount(count+1);
		}
			
		
	}
	
	/**
	 * Graph counterpart of updateOdbCount with the same steps, counting folders through
	 * getCountOFFilesInFolderUsingGraph for the given user.
	 */
	private synchronized void updateOdbCountUsingGraph(boolean isSync,String userName,int count,String emailId,PciAuthorizationTokenElement pciTokenElement,String deviceUUID,String actualUserName,User user){
		ArrayList<Integer> folderNameList = null;
		if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
			folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName).getPath());
			String cloudStoragePath = checkOneDriveStoragePathAndCount(
					folderNameList, userCountMap.get(actualUserName).getCount());
			int filesInFoldercount =  getCountOFFilesInFolderUsingGraph(emailId,deviceUUID, cloudStoragePath,user,isSync);
			logger.debug(".......folder count before assigning..... "+cloudStoragePath+".....filescount...."+filesInFoldercount);
			if(filesInFoldercount==0 || filesInFoldercount>=MAX_FILE_COUNT){
				while (filesInFoldercount >= MAX_FILE_COUNT) {
					logger.error("...greater than 4000.....check here... "+emailId);
					folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
					cloudStoragePath = checkOneDriveStoragePathAndCount(
							folderNameList, filesInFoldercount);
					filesInFoldercount = getCountOFFilesInFolderUsingGraph(emailId,deviceUUID,cloudStoragePath,user,isSync);
					if (filesInFoldercount < MAX_FILE_COUNT) {
						break;
					}

				}
				logger.debug(".......folder count after finding correct path..... "+cloudStoragePath+".....filescount...."+filesInFoldercount);
				userCountMap.get(actualUserName).setCount(1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				utilService.updateUserStoragePath(1, userName, userCountMap.get(actualUserName).getPath(),isSync);
				return;
			}
			userCountMap.get(actualUserName).setCount(filesInFoldercount+1);
		} else {
			userCountMap.get(actualUserName).setCount(count+1);
		}
			
		
	}
	
	/**
	 * The remote count is only queried every getODBCallFrequency() uploads while the folder is below the limit.
	 */
	public boolean isODBCountApiCallReq(String userName) {
		
		
		boolean isOdbApiCallRequired = true;
		
        // A missing entry or a full folder always requires a query; otherwise only counts that are
        // multiples of the frequency do. With a frequency of 50, count 100 triggers a query and
        // 101 does not.
        if(userCountMap.get(userName)!=null && userCountMap.get(userName).getCount()<MAX_FILE_COUNT){
        	if(userCountMap.get(userName).getCount()%PCHelperConstant.getODBCallFrequency()!=0){
        		isOdbApiCallRequired=false;
        	}
        }
		
			return isOdbApiCallRequired;
		
	}

	/**
	 * Uploads one file through office365UploadService into the user's current numbered folder and
	 * records the outcome on fileStatusElement. Before the upload, the cache entry for
	 * actualUserName is either created or advanced by one, which also moves to a new folder at the
	 * 4000 limit.
	 */
	public FileStatusElement uploadToODB(PciAuthorizationTokenElement pciTokenElement,boolean isSync, FileStatusElement fileStatusElement, File encryptedFile,
			String lastStoragePathForSameFile, String deviceUUID,String actualUserName,String gateWayName, String uplodingFileName, boolean isChunkDeleteProcessStarted) {
		
		User user = utilService.getUserInfoByName(1, pciTokenElement.getUserName());
		String emailId = user.getOdbLoginId();
		
		boolean muxedEnabled = false;

		// In MUX mode a user without an odb login id is not uploaded: the backup target status is
		// set to 204 and the element is returned with upload status false.
		if (org.apache.commons.lang.StringUtils.isNotEmpty(PCHelperConstant.getOneDriveBackupType()) && PCHelperConstant.getOneDriveBackupType().equalsIgnoreCase("MUX")) {
			muxedEnabled = true;;
		}
		
		if (muxedEnabled && StringUtils.isEmpty(emailId)) {
			utilService.updateUserBackupTargetStatus(1, user.getUserName(), 204);
			fileStatusElement.setUploadStatus(false);
			logger.debug("...muxedEnabled..."+muxedEnabled+"...user OdbLoginId is empty or return...");
			return fileStatusElement;
		}
		
		// Outside MUX mode the plain email id is used when the login id is missing.
		if (StringUtils.isEmpty(emailId)) 
			emailId = user.getEmailId();
	
		logger.debug("Email Id>>>>>" + emailId+"....user name:"+user.getUserName());
		// Decided before the cache is touched, from the count as it stands at this point.
		boolean isOdbApiCallRequired = isODBCountApiCallReq(emailId);
		
		// The first upload for this user builds the entry; later uploads advance it.
		if(userCountMap.get(actualUserName) == null){         
			setUserElement(pciTokenElement,isSync,emailId, user, deviceUUID, actualUserName);
        }else{
			setCountForUser(pciTokenElement,isSync,pciTokenElement.getUserName(),isOdbApiCallRequired,emailId,deviceUUID,actualUserName);
        }
		logger.debug(emailId+ " before  setCountForUser.......... "+isOdbApiCallRequired);
		String userStoragepath = userCountMap.get(actualUserName).getPath();
		// An entry without a path falls back to the saved sync or backup path, then to "1", for
		// this upload only; the cache itself is not changed.
		if(StringUtils.isEmpty(userStoragepath)) {
			if (isSync) {
				userStoragepath = user.getCloudSyncStoragePath();
			} else {
				userStoragepath = user.getCloudBkpStoragePath();
			}
			if (StringUtils.isEmpty(userStoragepath)) {
				userStoragepath = "1";
			}
			logger.debug("....user storagepath for user ..."+user.getUserName() +"....path...."+userStoragepath);
		}
		
			
		logger.error(userStoragepath+" latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + userCountMap.get(actualUserName).getCount());
		
		// The service returns its own element; only the encoded name, the status code and, when
		// set, the login id are copied onto the caller's element.
		FileStatusElement elementAfterUpload = office365UploadService.uploadFileToODB(pciTokenElement.getAccessToken(), pciTokenElement,encryptedFile,
				userStoragepath, deviceUUID,gateWayName,uplodingFileName,fileStatusElement,isChunkDeleteProcessStarted, isSync);
		String encodedFileName = elementAfterUpload.getEncodedFileName();
		fileStatusElement.setEncodedFileName(encodedFileName);
		fileStatusElement.setUploadStatuscode(elementAfterUpload.getUploadStatuscode());
		if (!StringUtils.isEmpty(elementAfterUpload.getOdbLoginId())) {
			fileStatusElement.setOdbLoginId(elementAfterUpload.getOdbLoginId());
		}

		logger.debug(" END OF next file ..... " + userStoragepath);
		
		fileStatusElement.setCloudStoragePath(userStoragepath);
		fileStatusElement.setUploadStatus(true);
		
		// An empty encoded name signals failure: the status flips to false and the count taken for
		// this upload is given back, for example 51 drops to 50.
		if(StringUtils.isEmpty(encodedFileName)){
			fileStatusElement.setUploadStatus(false);
			logger.debug("...failed case .. "+deviceUUID+"..."+userCountMap.get(actualUserName).getCount());
			if(userCountMap.get(actualUserName)!=null){
				logger.debug("...failed case .. "+deviceUUID+"..."+userCountMap.get(actualUserName).getCount());
				decreOdbCount(userCountMap.get(actualUserName).getCount(),actualUserName);
			}
		}
		
		// Eviction runs only when the cache holds more than 500 users, and removes at most one
		// entry per upload.
		if(userCountMap.size()>500){
			removeOldUser();
		}
		
		
		return fileStatusElement;
	}
	
	/**
	 * Same flow as uploadToODB, but the upload goes through graphUploadService using the drive id,
	 * Graph client and HTTP client from the caller, and the cache key is the user record's user
	 * name.
	 */
	public FileStatusElement uploadToODBUsingGraph(PciAuthorizationTokenElement pciTokenElement,boolean isSync, FileStatusElement fileStatusElement, File encryptedFile,
			String lastStoragePathForSameFile, String deviceUUID,User user,String gateWayName, String uplodingFileName,String driveId,GraphServiceClient<Request> graphClient,OkHttpClient okHttpClient) {
		
		String emailId = user.getOdbLoginId();
		
		boolean muxedEnabled = false;

		if (org.apache.commons.lang.StringUtils.isNotEmpty(PCHelperConstant.getOneDriveBackupType()) && PCHelperConstant.getOneDriveBackupType().equalsIgnoreCase("MUX")) {
			muxedEnabled = true;;
		}
		
		if (muxedEnabled && StringUtils.isEmpty(emailId)) {
			utilService.updateUserBackupTargetStatus(1, user.getUserName(), 204);
			fileStatusElement.setUploadStatus(false);
			logger.debug("...muxedEnabled..."+muxedEnabled+"...user OdbLoginId is empty or return...");
			return fileStatusElement;
		}
		
		if (StringUtils.isEmpty(emailId)) 
			emailId = user.getEmailId();
	
		String actualUserName = user.getUserName();
		logger.debug("Email Id>>>>>" + emailId+"....user name:"+user.getUserName());
		boolean isOdbApiCallRequired = isODBCountApiCallReq(actualUserName);
		
		if(userCountMap.get(actualUserName) == null){         
			setUserElementUsingGraph(pciTokenElement,isSync,emailId, user, deviceUUID, actualUserName);
        }else{
			setCountForUserUsingGraph(pciTokenElement,isSync,pciTokenElement.getUserName(),isOdbApiCallRequired,emailId,deviceUUID,actualUserName,user);
        }
		logger.debug(emailId+ " before  setCountForUser.......... "+isOdbApiCallRequired);
		String userStoragepath = userCountMap.get(actualUserName).getPath();
		if(StringUtils.isEmpty(userStoragepath)) {
			if (isSync) {
				userStoragepath = user.getCloudSyncStoragePath();
			} else {
				userStoragepath = user.getCloudBkpStoragePath();
			}
			if (StringUtils.isEmpty(userStoragepath)) {
				userStoragepath = "1";
			}
			logger.debug("....user storagepath for user ..."+user.getUserName() +"....path...."+userStoragepath);
		}
		
			
		logger.error(userStoragepath+" latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + userCountMap.get(actualUserName).getCount());
		
		// The caller's drive id is used for the upload itself, while the count lookups resolve
		// their own drive id from the user record.
		FileStatusElement elementAfterUpload = graphUploadService.uploadFileToODB(pciTokenElement,encryptedFile,
				userStoragepath, deviceUUID,gateWayName,uplodingFileName,fileStatusElement,driveId,graphClient,okHttpClient, isSync);
		
		String encodedFileName = elementAfterUpload.getEncodedFileName();
		
		fileStatusElement.setEncodedFileName(encodedFileName);
		fileStatusElement.setUploadStatuscode(elementAfterUpload.getUploadStatuscode());
		if (!StringUtils.isEmpty(elementAfterUpload.getOdbLoginId())) {
			fileStatusElement.setOdbLoginId(elementAfterUpload.getOdbLoginId());
		}
		logger.debug(" END OF next file ..... " + userStoragepath);
		
		fileStatusElement.setCloudStoragePath(userStoragepath);
		fileStatusElement.setUploadStatus(true);
		
		if(StringUtils.isEmpty(encodedFileName)){
			fileStatusElement.setUploadStatus(false);
			logger.debug("...failed case .. "+deviceUUID+"..."+userCountMap.get(actualUserName).getCount());
			if(userCountMap.get(actualUserName)!=null){
				logger.debug("...failed case .. "+deviceUUID+"..."+userCountMap.get(actualUserName).getCount());
				decreOdbCount(userCountMap.get(actualUserName).getCount(),actualUserName);
			}
		}
		
		if(userCountMap.size()>500){
			removeOldUser();
		}
		
		
		return fileStatusElement;
	}
	
	/**
	 * Pass-through upload that leaves the folder cache alone: the caller chooses storagePath and
	 * driveId, and the user's plain email id is passed, not the odb login id.
	 */
	public FileStatusElement uploadToOneDriveUsingGraph(PciAuthorizationTokenElement pciTokenElement,File encryptedFile,String uplodingFileName,
			String driveId, String storagePath,User user,boolean c2CRestore){
		String emailId = user.getEmailId();
		FileStatusElement elementAfterUpload = graphUploadService.uploadToOneDriveUsingGraph(pciTokenElement,encryptedFile,
				uplodingFileName,emailId, user.getUserName(),
				storagePath, driveId, true,false,c2CRestore);
		return elementAfterUpload;
	}
	
	/**
	 * Site variant of the pass-through upload; no counting or folder rollover happens here.
	 */
	public FileStatusElement uploadToSPUsingGraph(PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
			String uplodingFileName, String driveId, String storagePath,User user) {
		String emailId = user.getEmailId();
		FileStatusElement elementAfterUpload = graphUploadService.uploadToSPUsingGraph(pciTokenElement,encryptedFile,
				uplodingFileName,emailId, user.getUserName(),
				storagePath, driveId);
		return elementAfterUpload;
	}
	
	/**
	 * Sets the count to the passed value minus one; callers pass the current count, so this undoes
	 * one increment. A missing entry is left alone.
	 */
	private synchronized void decreOdbCount(int count,String actualUserName){
		if(userCountMap.get(actualUserName)!=null)
		userCountMap.get(actualUserName).setCount(count-1);
	}
	
	/**
	 * Serialises count updates per email address. When a query is due, it takes the lock for that
	 * address and repeats the due check, because a thread that waited may find the count has
	 * already moved on. A remote count of 0 or less, as from a missing folder or a failed request,
	 * falls back to the cached count. updateOdbCount then also runs under the instance lock.
	 */
	private void setCountForUser(PciAuthorizationTokenElement pciTokenElement,boolean isSync,String userName,boolean isOdbApiCallRequired,
			String emailId, String deviceUUID, String actualUserName) {

		if(!userObjectMap.containsKey(emailId)){
			Object object = new Object();
			userObjectMap.put(emailId, object);
		}
		Object obj = userObjectMap.get(emailId);
		logger.debug(obj+"..... obj synchronized ....."+emailId);	
		if (isOdbApiCallRequired) {
			synchronized (obj) {

				if (isODBCountApiCallReq(emailId)) {
					int count = getCountOFFilesInFolder(pciTokenElement,userCountMap.get(actualUserName).getPath(),deviceUUID,isSync);
					if (count <= 0) {
						count = userCountMap.get(actualUserName).getCount();

					}
					
					updateOdbCount(isSync,userName,count,emailId,pciTokenElement,deviceUUID,actualUserName);
				} else {
					updateOdbCount(isSync,userName,userCountMap.get(actualUserName).getCount(),emailId,pciTokenElement,deviceUUID,actualUserName);
				}


			}
			logger.debug("INSID isOdbApiCallRequired.....");

		} else {
			// Not due: the cached count is advanced without any remote call.
			updateOdbCount(isSync,userName,userCountMap.get(actualUserName).getCount(),emailId,pciTokenElement,deviceUUID,actualUserName);
		}
	}
	
	/**
	 * Graph counterpart of setCountForUser, reading remote counts with
	 * getCountOFFilesInFolderUsingGraph.
	 */
	private void setCountForUserUsingGraph(PciAuthorizationTokenElement pciTokenElement,boolean isSync,String userName,boolean isOdbApiCallRequired,
			String emailId, String deviceUUID, String actualUserName,User user) {

		if(!userObjectMap.containsKey(emailId)){
			Object object = new Object();
			userObjectMap.put(emailId, object);
		}
		Object obj = userObjectMap.get(emailId);
		logger.debug(obj+"..... obj synchronized ....."+emailId+"...odbcall required..."+isOdbApiCallRequired);	
		if (isOdbApiCallRequired) {
			synchronized (obj) {

				if (isODBCountApiCallReq(emailId)) {
					int count = getCountOFFilesInFolderUsingGraph(emailId,deviceUUID,userCountMap.get(actualUserName).getPath(),user,isSync);
					if (count <= 0) {
						count = userCountMap.get(actualUserName).getCount();

					}
					
					updateOdbCountUsingGraph(isSync,userName,count,emailId,pciTokenElement,deviceUUID,actualUserName,user);
				} else {
					updateOdbCountUsingGraph(isSync,userName,userCountMap.get(actualUserName).getCount(),emailId,pciTokenElement,deviceUUID,actualUserName,user);
				}


			}
			logger.debug("INSID isOdbApiCallRequired.....");

		} else {
			updateOdbCountUsingGraph(isSync,userName,userCountMap.get(actualUserName).getCount(),emailId,pciTokenElement,deviceUUID,actualUserName,user);
		}
	}
	
	/**
	 * Drops the least recently added user from the cache if it has been there for over five minutes.
	 */
	private void removeOldUser() {
		// Copies user name and creation time, so the minimum is taken over a fixed snapshot while
		// the concurrent map may still change.
		Map<String,Long> userMap = new HashMap<String, Long>();
		for (Map.Entry<String,UserOdbElement> entry : userCountMap.entrySet()) {
		    String key = entry.getKey();
		    UserOdbElement userOdbElement  = entry.getValue();
		    userMap.put(key, userOdbElement.getTimeMillis());
		}

		// Collections.min needs a non-empty collection; the upload methods call this only when the
		// cache holds more than 500 entries.
		String userToBeRemoved = Collections.min(userMap.entrySet(), new Comparator<Map.Entry<String, Long>>() {
		    public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
		        return Long.compare(o1.getValue(), o2.getValue());
		    }
		}).getKey();
		
		if(!StringUtils.isEmpty(userToBeRemoved)){
			Long oldestTimeStamp = userMap.get(userToBeRemoved);
			int fiveMinsInactivePeriod = 5*60*1000;
			// An entry created at time T is removed only once the clock passes T + 300000 ms; if
			// even the oldest entry is younger than that, nothing is removed.
			if (oldestTimeStamp != null && System.currentTimeMillis() > (oldestTimeStamp + fiveMinsInactivePeriod)) {
				logger.debug("removing user .... " + userToBeRemoved);
				userCountMap.remove(userToBeRemoved);
			}
		}
		
	}
	
	/**
	 * Delegates to office365UploadService, which counts using the token and the device or sync
	 * folder.
	 */
	private int getCountOFFilesInFolder(PciAuthorizationTokenElement pciTokenElement,String lastCloudStoragePath, String deviceUUID, boolean isSync) {
		return office365UploadService.getCountOfFilesInFolder(pciTokenElement, lastCloudStoragePath,deviceUUID, isSync);
	}

	/**
	 * Takes the saved sync or backup path from the user record, defaulting to "1" when that path
	 * is empty.
	 */
	private synchronized String checkOneDriveStoragePath(String cloudName, String userName, boolean isSync,User user) {
		String cloudStoragePath = "1";
		if (isSync) {
			if(!StringUtils.isEmpty(user.getCloudSyncStoragePath())) {
				cloudStoragePath = user.getCloudSyncStoragePath();	
			}
			
		} else {
			if(!StringUtils.isEmpty(user.getCloudBkpStoragePath())) {
				cloudStoragePath = user.getCloudBkpStoragePath();	
			}
		}
		if (StringUtils.isEmpty(cloudStoragePath)) {
			cloudStoragePath = "1";
		}
		logger.debug(userName+ "Inside check onedrivepath>>>>>>>>>>>>" + cloudStoragePath);
		
		return cloudStoragePath;
	}

	/**
	 * Returns the next storage folder ("n" or "a/b") once the current one is full; folder numbers roll over after 900.
	 */
	private String checkOneDriveStoragePathAndCount(ArrayList<Integer> folderNameList, int count) {
		int countTemp = count;
		String cloudStoragePath = "";
		// Single-segment paths up to 900 are handled first; every other path uses its last two
		// segments.
		int folderDepthSize = folderNameList.size();
		int folderValue = folderNameList.get(0);
		// Examples: [5] with count 120 stays "5"; with count 4000 it becomes "6"; [900] with count
		// 4000 becomes "1/1".
		if (folderDepthSize == 1 && folderValue <= 900) {
			logger.debug("Folder DEpth Size 1 folder value>>>>>>" + folderValue);
			if (countTemp < MAX_FILE_COUNT) {
				cloudStoragePath = String.valueOf(folderValue);
				logger.debug("Folder DEpth Size 1 folder value count less than 500>>>>>>." + countTemp);
			} else if (folderValue < 900) {
				countTemp = 0;
				folderNameList.set(0, folderValue + 1);
				cloudStoragePath = String.valueOf(folderValue + 1);
				logger.debug("count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
			} else if (folderValue >= 900) {
				// At 900 a single-level path switches to the two-level scheme, starting at 1/1,
				// and the list is rewritten to match.
				folderNameList.clear();
				countTemp = 0;
				folderNameList.add(0, 1);
				folderNameList.add(1, 1);
				cloudStoragePath = "1/1";
				logger.debug("folderValue >= 900 ........... " + cloudStoragePath);
			}
			countTemp = countTemp + 1;
		} else {
			// Only the last two numbers are used, so 2/3/7 is read as 3/7. A single number above
			// 900 leaves previousFolder at 0 and leads to "1/1".
			int lastFolder = folderNameList.get(folderDepthSize - 1);
			int previousFolder = 0;
			if (folderDepthSize > 1) {
				previousFolder = folderNameList.get(folderDepthSize - 2);
			}
			// Two-segment examples: "3/7" with count 120 stays "3/7", with 4000 it becomes "3/8";
			// "3/900" with 4000 becomes "4/1".
			if (lastFolder <= 900) {
				if (countTemp < MAX_FILE_COUNT) {
					cloudStoragePath = String
							.valueOf(previousFolder + "/" + lastFolder);
					logger.debug("else count < MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (lastFolder < 900) {
					countTemp = 0;
					// The list is updated in place to match the returned path.
					folderNameList.set(folderDepthSize - 1, lastFolder + 1);
					lastFolder++;
					cloudStoragePath = String
							.valueOf(previousFolder + "/" + lastFolder);
					logger.debug("else count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (lastFolder >= 900) {
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, 1);
					if(folderDepthSize > 1){
						folderNameList.set(folderDepthSize - 2, previousFolder+1);
					}				
					previousFolder++;
					cloudStoragePath = previousFolder+ "/1";
					logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);
				}
			} else if (lastFolder >= 900) {
				countTemp = 0;
				folderNameList.set(folderDepthSize - 1, 1);
				if(folderDepthSize > 1){
					folderNameList.set(folderDepthSize - 2, previousFolder+1);
				}				
				previousFolder++;
				cloudStoragePath = previousFolder+ "/1";
				logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);
			}
			countTemp = countTemp + 1;
		}

		logger.debug("4000 max size " + cloudStoragePath + " endo of method ........" + countTemp);

		return cloudStoragePath;
	}

	/**
	 * Turns "3/7" into [3, 7], and an empty or null path into [1]; each segment must be an
	 * integer, or Integer.parseInt throws NumberFormatException.
	 */
	private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath) {
		ArrayList<Integer> pathListNumbers = new ArrayList<Integer>();
		if (!StringUtils.isEmpty(cloudStoragePath)) {
			String[] pathList = cloudStoragePath.split("/");
			for (String path : pathList) {
				pathListNumbers.add(Integer.parseInt(path));
			}
		} else {
			pathListNumbers.add(1);
		}
		return pathListNumbers;

	}

	/**
	 * Pass-through delete via office365UploadService; the cached count is not changed.
	 */
	public FileStatusElement deleteFromODB(PciAuthorizationTokenElement pciTokenElement, String fileNameTodownload,
			String lastStoragePathForSameFile, String deviceUUID,boolean isSync) {
		return office365UploadService.deleteFileFromODB(pciTokenElement, fileNameTodownload, lastStoragePathForSameFile,deviceUUID,isSync);
	}
	
	/**
	 * Subtracts a deleted size from the device's backup overview by passing it negated, so 2048
	 * becomes -2048; the other three size arguments are passed as null.
	 */
	public void updateBkpOverviewForDeletedFiles(int cloudId,String deviceUUID,Long deletedFileSize) {

		logger.debug(".....processing for thread...." + Thread.currentThread().getName());

		try {
			// A null deletedFileSize fails here on unboxing; the NullPointerException is caught
			// below and logged.
			long updatedSize =  -deletedFileSize;
            
			logger.debug(deviceUUID+"....updateBkpOverviewForDeletedFiles%%......"+updatedSize+"...rem..."+updatedSize);
            
			backupOverViewDao.updateSizeDeviceBackupOverView(cloudId, deviceUUID, updatedSize,null,null,null);
            
		}catch(Exception e) {
			logger.error("...Exception :"+e.getMessage());
		}catch(Error ee) {
			logger.error("...Exception :"+ee.getMessage());
		}
	}
	
	
	/**
	 * Passes all four sizes straight to the DAO; unlike the delete variant, any failure propagates
	 * to the caller.
	 */
	public void updateSizeInDeviceBackupOverview(int cloudId,String deviceUUID,Long sizeToUpdatePG,Long sizeToUpdateInCloud,Long latestVersionSize,Long pgCompressedSize) {

		logger.debug(".....processing for thread...." + Thread.currentThread().getName()+" sizeToUpdatePG "+sizeToUpdatePG+" sizeToUpdateInCloud "+sizeToUpdateInCloud+" latestVersionSize "+latestVersionSize+" pgCompressedSize "+pgCompressedSize);	
		backupOverViewDao.updateSizeDeviceBackupOverView(cloudId,deviceUUID,sizeToUpdatePG,sizeToUpdateInCloud,latestVersionSize,pgCompressedSize);
	}
	
	/**
	 * Mutable per-user cache record kept in userCountMap. Because it is an inner, non-static
	 * class, each instance holds a reference to the enclosing OneDriveUtil.
	 */
	public class UserOdbElement {
		
		public UserOdbElement(Integer count,Long timeMillis,String path)
		{
			this.count =count;
			this.timeMillis = timeMillis;
			this.path = path;
		}

		/**
		 * Uploads counted toward the current folder; it is compared with MAX_FILE_COUNT and tested
		 * against the call frequency.
		 */
		Integer count;
		
		/**
		 * Creation time in milliseconds, which removeOldUser uses to pick the oldest entry.
		 */
		Long timeMillis;

		/**
		 * Current storage folder as "n" or "a/b"; it is parsed by splitPathAndGetFolderDepth.
		 */
		String path;

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}

		public Long getTimeMillis() {
			return timeMillis;
		}

		public void setTimeMillis(Long timeMillis) {
			this.timeMillis = timeMillis;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

	}
	
	/**
	 * Pass-through delete through graphUploadService on the given drive.
	 */
	public FileStatusElement deleteFromODBUsingGraph(String fileName, String cloudStoragePath, String deviceUUID,
			String driveId) {
		return graphUploadService.deleteFileFromODB(fileName, cloudStoragePath,deviceUUID,driveId);
	}
	
	/**
	 * Delegates to graphUploadService and returns its result unchanged.
	 */
	public boolean deleteUserFolderInsidePBData(ChunkDetail chunkDetail) {
		return graphUploadService.deleteUserFolderInsidePBData(chunkDetail);
	}
	
	/**
	 * Site-based counterpart of getPBFolderItemIdWithErrorCode. It lists every page of sites,
	 * keeps those whose webUrl contains "sites/", matches siteName against site names ignoring
	 * case, and returns the id of that site's drive named PB. If none exists, it creates a PB
	 * library on the site and calls itself again; a Graph error returns the HTTP status as text.
	 */
	public static String getPBFolderItemIdForSPWithErrorCode(String siteName) {
		String pbFolderItemId = "";
		try {
			GraphServiceClient<Request> graphClient = getGraphClient();
			SiteCollectionPage siteCollectionPage = graphClient.sites().buildRequest().get();
			List<Site> currentPageVal = null;
			SiteCollectionRequestBuilder nextPage = siteCollectionPage.getNextPage();
			Map<String, String> siteMap = new HashMap<String,String>();
			do {
				currentPageVal = siteCollectionPage.getCurrentPage();
				for (Site site : siteCollectionPage.getCurrentPage()) {
					// Sites whose URL lacks "sites/" are skipped and never reach the name map.
					if (!site.webUrl.contains("sites/")) {
						continue;
					}
					logger.debug("....insidennn..." + site.webUrl);
					// Keyed by site name, so two sites with the same name keep only the id stored
					// last.
					siteMap.put(site.name, site.id);
				}
				// The loop ends after an empty page or after the last page.
				nextPage = siteCollectionPage.getNextPage();
				if (nextPage != null) {
					siteCollectionPage = nextPage.buildRequest().get();
				}
			} while (currentPageVal.size() > 0 && nextPage != null && siteCollectionPage != null && nextPage != null);

			String siteId = "";
			for(Map.Entry<String, String> site : siteMap.entrySet()) {
				// With no match, siteId stays empty; with several case-insensitive matches,
				// whichever one the map yields last wins.
				if (site.getKey().equalsIgnoreCase(siteName)) {
					siteId = site.getValue();
				}
			}
			
			DriveCollectionPage driveCollectionPage = graphClient.sites(siteId).drives().buildRequest().get();
			for (Drive drive : driveCollectionPage.getCurrentPage()) {
				logger.debug("........drivename......." + drive.name);
				// Here the drive is matched by its name, not by the last segment of its URL as
				// isPBDrive does.
				if ("PB".equalsIgnoreCase(drive.name)) {
					pbFolderItemId = drive.id;
				}
			}
			if (StringUtils.isEmpty(pbFolderItemId)) {
				logger.debug(".....trytocreate pb for email...." + siteId);
				createDriveInsideSite(graphClient, siteId);
				return getPBFolderItemIdForSPWithErrorCode(siteName);
			}
			return pbFolderItemId;
		} catch (GraphServiceException e) {
			e.printStackTrace();
			logger.debug(siteName+".....driveid error code ...." + e.getResponseCode());
			pbFolderItemId ="" +e.getResponseCode() ;
			logger.error("error getting drive id for one drive upload", e);
		}
		return pbFolderItemId;
	}
	
	/**
	 * Posts a documentLibrary list named PB to the given site, which Graph then also lists among
	 * the site's drives.
	 */
	private static void createDriveInsideSite(GraphServiceClient<Request> graphClient, String siteId) {
		logger.debug("..before creating PB.....");
		com.microsoft.graph.models.List list = new com.microsoft.graph.models.List();
		list.displayName = "PB";
		list.description = "MY Description";
		ListInfo listInfo = new ListInfo();
		listInfo.template = "documentLibrary";
		list.list = listInfo;
		graphClient.sites(siteId).lists().buildRequest().post(list);
	}

	/**
	 * Site-based first-use setup with the same stepping as setUserElement, counting folders
	 * through getCountOFFilesInFolderForSPUsingGraph for the given site name.
	 */
	private synchronized void setUserElementForSPUsingGraph(boolean isSync, User user, String deviceUUID,
			String actualUserName,String siteName) {
		logger.error("MAP-VAL................" + userCountMap + "...." +siteName);

		if (userCountMap.get(actualUserName) == null) {
			logger.debug("inside getUserElement nulll " + actualUserName);
			String lastCloudStoragePath = checkOneDriveStoragePath(user.getUserName(), isSync, user);
			int count = getCountOFFilesInFolderForSPUsingGraph(deviceUUID, lastCloudStoragePath, user,siteName);

			logger.debug(".......folder count before assigning setuserElement..... " + count);

			if (count >= MAX_FILE_COUNT) {
				while (count >= MAX_FILE_COUNT) {
					ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
					lastCloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList, count);
					count = getCountOFFilesInFolderForSPUsingGraph(deviceUUID, lastCloudStoragePath, user,siteName);
					if (count < MAX_FILE_COUNT) {
						break;
					}

				}
			}

			logger.debug(
					".......folder count after assigning setuserElement..... " + count + "......." + lastCloudStoragePath);
			UserOdbElement userOdbElement = new UserOdbElement(count, System.currentTimeMillis(), lastCloudStoragePath);
			userCountMap.put(actualUserName, userOdbElement);
		}

	}
	
	/**
	 * Counts children like getCountOFFilesInFolderUsingGraph, but resolves a missing drive id from
	 * the site name and always uses the device folder, for sync as well as backup.
	 */
	public int getCountOFFilesInFolderForSPUsingGraph(String deviceUUID, String path, User user, String siteName) {
		int countVal = 0;
		GraphServiceClient<Request> graphClient = getGraphClient();
		String driveId = user.getOdbDriveid();
		if (org.apache.commons.lang3.StringUtils.isEmpty(driveId)) {
			driveId = getPBFolderItemIdForSPWithErrorCode(siteName);
		}
		String userNameToGetUrl = "";
		// Without a device id the folder segment is empty.
		if (!StringUtils.isEmpty(deviceUUID)) {

			userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameToGetUrl);
		}
		DriveItem item = null;
		try {

			item = graphClient.customRequest("/drives/" + driveId + "/root:/" + userNameToGetUrl + "/" + path,
					DriveItem.class).buildRequest().get();

		} catch (GraphServiceException e) {
			logger.error("....excep..." + e.getResponseCode());
			if (e.getResponseCode() == 404) {
				return 0;
			}
		}

		if (item != null && item.folder != null) {
			countVal = item.folder.childCount;
		}
		return countVal;
	}
	
	/**
	 * Overload without cloudName, used by the site-based setup; it picks the saved path or "1" in
	 * the same way.
	 */
	private synchronized String checkOneDriveStoragePath(String userName, boolean isSync, User user) {
		String cloudStoragePath = "1";
		if (isSync) {
			if (!StringUtils.isEmpty(user.getCloudSyncStoragePath())) {
				cloudStoragePath = user.getCloudSyncStoragePath();
			}

		} else {
			if (!StringUtils.isEmpty(user.getCloudBkpStoragePath())) {
				cloudStoragePath = user.getCloudBkpStoragePath();
			}
		}
		if (StringUtils.isEmpty(cloudStoragePath)) {
			cloudStoragePath = "1";
		}
		logger.debug(userName + "Inside check onedrivepath>>>>>>>>>>>>" + cloudStoragePath);

		return cloudStoragePath;
	}

	
	/**
	 * Site-based counterpart of setCountForUser; the lock is still keyed by emailId.
	 */
	private void setCountForUserForSPUsingGraph(boolean isSync, String userName, boolean isOdbApiCallRequired,
			String emailId, String deviceUUID, String actualUserName, User user,String siteName) {
		if (!userObjectMap.containsKey(emailId)) {
			Object object = new Object();
			userObjectMap.put(emailId, object);
		}
		Object obj = userObjectMap.get(emailId);
		logger.debug(obj + "..... obj synchronized ....." + emailId + "...odbcall required..." + isOdbApiCallRequired);
		if (isOdbApiCallRequired) {
			synchronized (obj) {
				if (isODBCountApiCallReq(emailId)) {
					int count = getCountOFFilesInFolderForSPUsingGraph(deviceUUID,
							userCountMap.get(actualUserName).getPath(), user,siteName);
					if (count <= 0) {
						count = userCountMap.get(actualUserName).getCount();
					}
					updateOdbCountForSPUsingGraph(isSync, userName, count, deviceUUID, actualUserName, user,siteName);
				} else {
					updateOdbCountForSPUsingGraph(isSync, userName,
							userCountMap.get(actualUserName).getCount(), deviceUUID, actualUserName, user,siteName);
				}
			}
			logger.debug("INSID isOdbApiCallRequired.....");
		} else {
			updateOdbCountForSPUsingGraph(isSync, userName, userCountMap.get(actualUserName).getCount(),
					deviceUUID, actualUserName, user,siteName);
		}
	}
	
	/**
	 * Site-based counterpart of updateOdbCount, counting folders on the site's PB drive.
	 */
	private synchronized void updateOdbCountForSPUsingGraph(boolean isSync, String userName, int count,
			String deviceUUID, String actualUserName, User user, String siteName) {
		ArrayList<Integer> folderNameList = null;
		if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
			folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName).getPath());
			String cloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList,
					userCountMap.get(actualUserName).getCount());
			int filesInFoldercount = getCountOFFilesInFolderForSPUsingGraph(deviceUUID, cloudStoragePath, user,siteName);
			logger.debug(".......folder count before assigning..... " + cloudStoragePath + ".....filescount...."
					+ filesInFoldercount);
			if (filesInFoldercount == 0 || filesInFoldercount >= MAX_FILE_COUNT) {
				while (filesInFoldercount >= MAX_FILE_COUNT) {
					logger.error("...greater than 4000.....check here... " + userName);
					folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
					cloudStoragePath = checkOneDriveStoragePathAndCount(folderNameList, filesInFoldercount);
					filesInFoldercount = getCountOFFilesInFolderForSPUsingGraph(deviceUUID, cloudStoragePath, user,siteName);
					if (filesInFoldercount < MAX_FILE_COUNT) {
						break;
					}

				}
				logger.debug(".......folder count after finding correct path..... " + cloudStoragePath
						+ ".....filescount...." + filesInFoldercount);
				userCountMap.get(actualUserName).setCount(1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				utilService.updateUserStoragePath(1, userName, userCountMap.get(actualUserName).getPath(),
						isSync);
				return;
			}
			userCountMap.get(actualUserName).setCount(filesInFoldercount + 1);
		} else {
			userCountMap.get(actualUserName).setCount(count + 1);
		}

	}

	/**
	 * Site upload that uses the same per-user folder cache. MUX mode comes from
	 * PCHelperConstant.isMuxedEnabled(), and storagePooldestination serves as the site name both
	 * for counting and for the upload.
	 */
	public FileStatusElement uploadToSPUsingGraph(String driveId,boolean isSync, FileStatusElement fileStatusElement, File encryptedFile,
			String lastStoragePathForSameFile, String deviceUUID,User user,String gateWayName, String uplodingFileName,GraphServiceClient<Request> graphClient,OkHttpClient okHttpClient,String storagePooldestination) {
		
		String emailId = user.getOdbLoginId();
		
		boolean muxedEnabled = PCHelperConstant.isMuxedEnabled();
		
		if (muxedEnabled && StringUtils.isEmpty(emailId)) {
			utilService.updateUserBackupTargetStatus(1, user.getUserName(), 204);
			fileStatusElement.setUploadStatus(false);
			logger.debug("...muxedEnabled..."+muxedEnabled+"...user OdbLoginId is empty or return...");
			return fileStatusElement;
		}
		
		if (StringUtils.isEmpty(emailId)) 
			emailId = user.getEmailId();
	
		String actualUserName = user.getUserName();
		logger.debug("Email Id>>>>>" + emailId+"....user name:"+user.getUserName());
		boolean isOdbApiCallRequired = isODBCountApiCallReq(actualUserName);
		
		if(userCountMap.get(actualUserName) == null){         
			setUserElementForSPUsingGraph(isSync,user, deviceUUID, actualUserName,storagePooldestination);
        }else{
			setCountForUserForSPUsingGraph(isSync,actualUserName,isOdbApiCallRequired,emailId,deviceUUID,actualUserName,user,storagePooldestination);
        }
		logger.debug(emailId+ " before  setCountForUser1.......... "+isOdbApiCallRequired);
		logger.debug("....userCountMap for user ..."+userCountMap);
		// putIfAbsent makes sure an entry exists for the reads below; if one is already present,
		// as after the calls above, this new object is discarded.
		UserOdbElement userOdbElement = new UserOdbElement(1, System.currentTimeMillis(), "1");
		userCountMap.putIfAbsent(actualUserName, userOdbElement);
		String userStoragepath = userCountMap.get(actualUserName).getPath();
		if(StringUtils.isEmpty(userStoragepath)) {
			if (isSync) {
				userStoragepath = user.getCloudSyncStoragePath();
			} else {
				userStoragepath = user.getCloudBkpStoragePath();
			}
			if (StringUtils.isEmpty(userStoragepath)) {
				userStoragepath = "1";
			}
			logger.debug("....user storagepath for user ..."+user.getUserName() +"....path...."+userStoragepath);
		}
		
			
		logger.error(userStoragepath+" latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + userCountMap.get(actualUserName).getCount());
		
		// Uploads to the caller's driveId, passing along the site name and the user name.
		FileStatusElement elementAfterUpload = graphUploadService.uploadFileToSP(driveId,encryptedFile,
				userStoragepath, deviceUUID,gateWayName,uplodingFileName,fileStatusElement,graphClient,okHttpClient, storagePooldestination,actualUserName);
		
		String encodedFileName = elementAfterUpload.getEncodedFileName();
		
		fileStatusElement.setEncodedFileName(encodedFileName);
		fileStatusElement.setUploadStatuscode(elementAfterUpload.getUploadStatuscode());
		if (!StringUtils.isEmpty(elementAfterUpload.getOdbLoginId())) {
			fileStatusElement.setOdbLoginId(elementAfterUpload.getOdbLoginId());
		}
		logger.debug(" END OF next file ..... " + userStoragepath);
		
		fileStatusElement.setCloudStoragePath(userStoragepath);
		fileStatusElement.setUploadStatus(true);
		
		// Same failure rule as the other uploads: an empty encoded name sets the status to false
		// and gives back one count.
		if(StringUtils.isEmpty(encodedFileName)){
			fileStatusElement.setUploadStatus(false);
			logger.debug("...failed case .. "+deviceUUID+"..."+userCountMap.get(actualUserName).getCount());
			if(userCountMap.get(actualUserName)!=null){
				logger.debug("...failed case .. "+deviceUUID+"..."+userCountMap.get(actualUserName).getCount());
				decreOdbCount(userCountMap.get(actualUserName).getCount(),actualUserName);
			}
		}
		
		if(userCountMap.size()>500){
			removeOldUser();
		}
		
		
		return fileStatusElement;
		
		
	}
}
