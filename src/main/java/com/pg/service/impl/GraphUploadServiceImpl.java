/*
 * Uploads files to OneDrive and SharePoint drives through Microsoft Graph, and finds, counts and
 * deletes them again. Most upload routes split by size: files over 4,000,000 bytes go through a
 * Graph upload session sent in 3,276,800-byte slices, and smaller ones go through a single PUT to
 * the item's content URL. write and writeToSP read the resulting status code and, depending on it,
 * create missing folders, reload tokens, check for an existing item or wait on Retry-After; they
 * then hand over to a matching retryWrite overload for further attempts. Failures are remembered
 * in two places: shared MemoryStore keys (a set of blacklisted user names, per-user guard keys
 * such as 403_ plus the name, and a 429 counter) and blacklist records kept through UtilService. A
 * blacklisted name makes write and writeToSP return code 555 without uploading, stored names are
 * Base64 MD5 digests of the original names, and per-user folders are base-36 numbers hashed from a
 * device id or a user name.
 */
package com.pg.service.impl;

import com.google.gson.JsonPrimitive;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.microsoft.graph.models.DriveSearchParameterSet;
import com.microsoft.graph.models.Folder;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.models.User;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionRequest;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.DriveSearchCollectionPage;
import com.microsoft.graph.requests.DriveSearchCollectionRequest;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.SiteCollectionPage;
import com.microsoft.graph.requests.SiteCollectionRequest;
import com.microsoft.graph.requests.SiteCollectionRequestBuilder;
import com.microsoft.graph.requests.SiteRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.microsoft.graph.serializer.AdditionalDataManager;
import com.microsoft.graph.serializer.DefaultSerializer;
import com.microsoft.graph.tasks.IProgressCallback;
import com.microsoft.graph.tasks.LargeFileUploadResult;
import com.microsoft.graph.tasks.LargeFileUploadTask;
import com.zallavia.microsoft.graph.models.extensions.PBDriveItemUploadableProperties;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.MSGTokens;
import com.pg.controller.C2CGraphClient;
import com.pg.controller.Graph;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.GraphUploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class GraphUploadServiceImpl implements GraphUploadService {

	private static Logger logger = LogManager.getLogger(GraphUploadServiceImpl.class);

	/**
	 * These two DAOs are set through the setters below rather than autowired; fileDao serves
	 * getThreadSize, and office365Dao supplies the folder name and the freshly loaded token
	 * elements used before retries.
	 */
	private FileDao fileDao;
	private Office365Dao office365Dao;
	/**
	 * Source of the persistent blacklist records, the backup-target status updates after 403 and
	 * 404, and the site-id update after a stale SharePoint site id.
	 */
	@Autowired
	private UtilService utilService;

	/**
	 * Read only by getCountOfFilesInFolder, which loads the stored MSG tokens from it when the
	 * item-count request answers 401.
	 */
	@Autowired
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;

	/**
	 * Prefix for the Authorization header on the Apache HttpClient requests; the OkHttp and Graph
	 * SDK calls in this class do not add this header themselves.
	 */
	private static final String BEARER = "Bearer ";
	/**
	 * Path segment placed between the configured base URL and the cloud name when
	 * deleteEntryForBackup builds its URL.
	 */
	private static final String PARACLOUD_CLOUD_PATH = "/paracloud/cloud/";
	/**
	 * MemoryStore key for a Set of lower-cased user names; write and writeToSP refuse uploads for
	 * any name in it, and upload failures add names to it with a 30-minute lifetime.
	 */
	private static final String BLACK_LIST_USERS = "BlackListUsers";
	/**
	 * MemoryStore key for an Integer count of 429 answers seen by write and writeToSP;
	 * remove429Count deletes it after a successful upload, and each increment stores it again for
	 * 30 minutes.
	 */
	private static final String COUNT_429 = "CountOf429";
	public static DefaultSerializer serializer;

	/**
	 * @param fileDao
	 *            the fileDao to set
	 */
	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	/**
	 * @param utilService
	 *            the utilService to set
	 */
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	protected String decodeBase64UTFString(String encodedString) {
		// Starts as the input so that, if decoding to UTF-8 throws, the caller gets the
		// still-encoded text back instead of null.
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

	/**
	 * Uploads one file for the user in the token element and returns a new element that carries
	 * only the status code and the encoded name. The name is emptied when the upload fails, so an
	 * empty name is the failure signal for callers. The fileStatusElement passed in goes on to
	 * write, which may set the item id and the already-exists flag on it.
	 */
	@Override
	public FileStatusElement uploadFileToODB(PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
			String cloudStoragePath, String deviceUUID, String gateWayName, String uploadingFileName,
			FileStatusElement fileStatusElement, String driveId, GraphServiceClient<Request> graphClient,
			OkHttpClient okHttpClient, boolean isSync) {
		String encodedFileName = "";
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		FileStatusElement element = new FileStatusElement();

		logger.debug("...inside uploade..." + pciTokenElementTemp.getUserName());
		if (pciTokenElementTemp != null) {
			String userName = pciTokenElementTemp.getUserName();
			String accountId = pciTokenElementTemp.getAccountId();
			// The folder name comes from the DAO and falls back to PB when the DAO returns
			// nothing.
			String pbFolderName = this.office365Dao.getOdbFolderName(1);
			if (StringUtils.isEmpty(pbFolderName)) {
				pbFolderName = "PB";
			}
			logger.debug("%^%^%^%^%^%^%^ AFTER...." + uploadingFileName);
			// The stored name is the MD5 of the original name in Base64 with its padding cut, 22
			// characters. Any '/' in that Base64 text becomes '_' so the name cannot add a path
			// segment to the item URL, while '+' is kept as it is.
			encodedFileName = convertStringTOBase64(uploadingFileName).replaceAll("/", "_");
			// uploadAdminAcc is passed as false, so write derives the user folder only from the
			// device id or, when syncing, from the user name.
			FileStatusElement writeElement = write(pciTokenElementTemp.getSharePointUrl(), encryptedFile, accountId,
					userName, pciTokenElementTemp, cloudStoragePath, encodedFileName, false, pbFolderName, deviceUUID,
					gateWayName, fileStatusElement, driveId, graphClient, okHttpClient, isSync);
			boolean uploadSuccess = writeElement.isUploadStatus();
			element.setUploadStatuscode(writeElement.getUploadStatuscode());
			if (!uploadSuccess)
				encodedFileName = "";
			element.setEncodedFileName(encodedFileName);
		}
		return element;
	}

	/**
	 * Derives the per-user or per-device folder name. The MD5 string of the id is turned into
	 * bytes, the first eight bytes are read as a big-endian long, and that long is printed in base
	 * 36. Only the first eight characters of the digest string affect the result, so ids whose
	 * digest strings share those characters share a folder. A null or empty id gives an empty
	 * string.
	 */
	private static String getUniqueODUserFolder(String uniqueId) {
		String md5Val = null;
		String convertedString = "";
		if (!StringUtils.isEmpty(uniqueId)) {
			md5Val = MD5Generator.generateMD5OfString(uniqueId);
			// ByteBuffer reads big-endian by default, and getLong needs at least eight bytes in
			// the buffer, otherwise it throws.
			Long l = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			// Radix 36 uses the digits and lower-case letters, so the result has at most 13
			// characters, plus a leading minus sign when the long is negative.
			convertedString = Long.toString(l, 36);
		}
		return convertedString;
	}

	/**
	 * Convenience overload that allows the single 401 retry.
	 */
	private Drive getDriveForUser(int cloudId, String userName, boolean isSIEMClient, boolean c2cRestore) {
		return getDriveForUser(cloudId, userName, isSIEMClient, c2cRestore, true);
	}

	// a 401 is tried once more after 90 seconds
	private Drive getDriveForUser(int cloudId, String userName, boolean isSIEMClient, boolean c2cRestore,
			boolean retryOn401) {
		Drive drive = null;
		GraphServiceClient<Request> graphClient = null;
		try {

			// Client precedence is SIEM first, then C2C, then the default client; when both flags
			// are set, the SIEM client wins.
			if (isSIEMClient) {
				graphClient = OneDriveUtil.getSIEMGraphClient();
			} else if (c2cRestore) {
				graphClient = OneDriveUtil.getC2CGraphClient();
			} else {
				graphClient = OneDriveUtil.getGraphClient();
			}
			final List<Option> requestOptions = new ArrayList<Option>();
			// single quotes are doubled so the name stays a literal inside the OData filter
			requestOptions.add(new QueryOption("$filter",
					"mail" + " eq " + "'" + StringUtils.replace(userName, "'", "''") + "'"));
			// top(1) asks Graph for at most one user whose mail equals the given name; when nobody
			// matches, userId stays empty for the drive request below.
			final UserCollectionPage iUserCollectionPage = ((UserCollectionRequest) graphClient.users()
					.buildRequest(requestOptions)).top(1).get();
			String userId = "";
			// With top(1) this loop runs at most once, and the last user seen supplies the id.
			for (final User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}
			logger.debug(userId + ".. get drive1 for user given name.... " + userName);
			drive = graphClient.users(userId).drive().buildRequest().get();
			if (drive != null)
				logger.debug(userName + "....drive id for user ... " + drive.id);
		} catch (GraphServiceException e) {
			logger.error(" ... error trying to get token ..." + e.getResponseCode());
			// On the first 401 the thread sleeps 90 seconds and calls itself with retryOn401
			// false, so a second 401 returns null instead of looping. An interrupt during the
			// sleep skips the retry and also returns null. Any other Graph code, 404 included, is
			// only logged and leaves the drive null.
			if (e.getResponseCode() == 401 && retryOn401) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					drive = getDriveForUser(cloudId, userName, isSIEMClient, c2cRestore, false);
				} catch (InterruptedException f) {

				}
			} else if (e.getResponseCode() == 404) {
				logger.error("... not able to access resource check right user token is mapped .... " + userName);
			}

		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());

		}

		return drive;
	}

	/**
	 * Large-file upload used by write and by the first retryWrite. It creates a Graph upload
	 * session at userFolder/path/encodedFileName on the given drive and asks Graph to fail on a
	 * name conflict. It returns 201 once the whole file is sent and the new item id is stored on
	 * fileStatusElement, and 200 when Graph answers 409 because an item already sits at that path.
	 * I/O failures and every other Graph error give 500.
	 */
	public static int upload(String emailId, File file, String userFolder, String path, String encodedFileName,
			String driveId, GraphServiceClient<Request> graphClient, FileStatusElement fileStatusElement) {
		int responseCode = 500;
		InputStream inputStream = null;
		try {
			DriveRequestBuilder pbdrive1 = graphClient.drives(driveId);
			PBDriveItemUploadableProperties driveItemUploadableProperties = new PBDriveItemUploadableProperties();
			inputStream = new FileInputStream(file);
			// available() on a freshly opened FileInputStream reports the bytes left to read,
			// capped at Integer.MAX_VALUE, and that int is passed to the task as the total size.
			int fileSize = inputStream.available();
			// The progress callback only logs the bytes sent against the total after each slice.
			IProgressCallback callback = new IProgressCallback() {
				@Override
				public void progress(final long current, final long max) {
					logger.debug(String.format("Uploaded %d bytes of %d total bytes", new Object[] {
							Long.valueOf(current), Long.valueOf(max)
					}));
				}
			};
			driveItemUploadableProperties.name = encodedFileName;
			driveItemUploadableProperties.conflictBehavior = "fail";
			AdditionalDataManager additionalDataManager = driveItemUploadableProperties.additionalDataManager();
			additionalDataManager.put("name", new JsonPrimitive(encodedFileName));
			// Entries in the additional data manager are serialized as extra JSON properties of
			// the item. This puts the conflictBehavior annotation into the session request, and
			// fail makes an existing item at the path surface as a 409 GraphServiceException.
			additionalDataManager.put("@microsoft.graph.conflictBehavior", new JsonPrimitive("fail"));
			logger.debug("...graph api file upload started fail if conflict happens... " + encodedFileName);
			DriveItemCreateUploadSessionParameterSet createUploadSessionParameterSet = new DriveItemCreateUploadSessionParameterSet();
			createUploadSessionParameterSet.item = driveItemUploadableProperties;
			// The session request only reserves the target path relative to the drive root; no
			// file bytes are sent until the task's upload call below.
			UploadSession uploadSession = pbdrive1.root()
					.itemWithPath(userFolder + "/" + path + "/" + encodedFileName)
					.createUploadSession(createUploadSessionParameterSet).buildRequest(new Option[0]).post();
			LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<DriveItem>(uploadSession,
					graphClient, inputStream, fileSize, DriveItem.class);
			int[] customConfig = {
					327680
			};
			int[] customConfigLatest = {
					3276800
			};

			// Sends the file in slices of 3,276,800 bytes, which is ten times 327,680 (320 KiB).
			// For example, a 10,000,000-byte file goes up in four requests: three full slices and
			// a last one of 169,600 bytes.
			LargeFileUploadResult<DriveItem> driveItem = largeFileUploadTask.upload(3276800, null, callback);
			logger.debug("graph api file upload ended ... and item id is:" + ((DriveItem) driveItem.responseBody).id);
			// responseBody is the created DriveItem; its id is recorded on the caller's status
			// element so the uploaded item can be addressed by id.
			fileStatusElement.setFileId(((DriveItem) driveItem.responseBody).id);
			responseCode = 201;
		} catch (IOException e) {
			logger.error(".... exception......" + e.getMessage());
		} catch (GraphServiceException e) {
			logger.error("Grpagh service exception:" + e.getResponseCode());
			logger.error("Grpagh service exception:", e);
			// A 409 means an item already exists at that path. It is reported as 200, which write
			// counts as success and as an already-existing chunk.
			if (e.getResponseCode() == 409) {
				logger.error("Graph api file conflict so return:");
				responseCode = 200;
			}
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return responseCode;
	}

	public static void main(String ar[]) {
	}

	/**
	 * Large-file upload used by uploadToOneDriveUsingGraph. It creates a session at
	 * path/encodedFileName with conflict behaviour replace, so an existing item is overwritten
	 * rather than rejected. It returns 201 on completion and 500 on I/O errors. Graph errors are
	 * not caught here and reach the caller, which waits a minute and calls again once.
	 */
	public static int uploadGraph(String emailId, File file, String path, String encodedFileName, String driveId,
			boolean isSIEMClient, boolean c2cRestore) {
		int responseCode = 500;
		InputStream inputStream = null;
		try {
			GraphServiceClient<Request> graphClient;

			// Same client precedence as getDriveForUser: SIEM, then C2C, then the default client.
			if (isSIEMClient) {
				graphClient = OneDriveUtil.getSIEMGraphClient();
			} else if (c2cRestore) {
				graphClient = OneDriveUtil.getC2CGraphClient();
			} else {
				graphClient = OneDriveUtil.getGraphClient();
			}
			DriveRequestBuilder pbdrive1 = graphClient.drives(driveId);

			PBDriveItemUploadableProperties driveItemUploadableProperties = new PBDriveItemUploadableProperties();
			inputStream = new FileInputStream(file);
			// The size comes from the file as a long, unlike upload and uploadToSiteGraph, which
			// take the stream's int available count.
			long fileSize = file.length();
			IProgressCallback callback = new IProgressCallback() {
				@Override
				public void progress(final long current, final long max) {
					logger.debug(String.format("Uploaded %d bytes of %d total bytes", new Object[] {
							Long.valueOf(current), Long.valueOf(max)
					}));
				}
			};
			AdditionalDataManager additionalDataManager = driveItemUploadableProperties.additionalDataManager();
			additionalDataManager.put("@microsoft.graph.conflictBehavior", new JsonPrimitive("replace"));
			logger.debug(path + "...@@PN graph api file upload started fail if conflict happens... " + fileSize);

			DriveItemCreateUploadSessionParameterSet createUploadSessionParameterSet = new DriveItemCreateUploadSessionParameterSet();
			createUploadSessionParameterSet.item = driveItemUploadableProperties;
			UploadSession uploadSession = pbdrive1.root()
					.itemWithPath(path + "/" + encodedFileName)
					.createUploadSession(createUploadSessionParameterSet).buildRequest().post();
			LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<DriveItem>(uploadSession,
					graphClient, inputStream, fileSize, DriveItem.class);

			// The upload result is not read, so uploads through this method record no item id.
			largeFileUploadTask.upload(3276800, null, callback);
			logger.debug("graph api file upload ended ... ");
			responseCode = 201;
		} catch (IOException e) {
			logger.error(".... exception......" + e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return responseCode;
	}

	/**
	 * Uploads a file to the user's drive through Graph and handles the failure
	 * response codes.
	 */
	private FileStatusElement write(String sharePointURL, File file, String accountId, String userName,
			PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath, String encodedFileName,
			boolean uploadAdminAcc, String pbFolderName, String deviceUUID, String gateWayName,
			FileStatusElement fileStatusElement, String driveId, GraphServiceClient<Request> graphClient,
			OkHttpClient okHttpClient, boolean isSync) {

		// Before the 401 and 404 retries this local is replaced with a freshly loaded token
		// element; the caller's element object is not reassigned.
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		FileStatusElement element = new FileStatusElement();
		String userNameToGetUrl = userName;
		int cloudId = 1;
		boolean uploadSuccess = false;
		// Folder choice: with uploadAdminAcc false the folder starts empty. A device id is hashed
		// when not syncing, the user name is hashed when syncing, and otherwise the folder stays
		// empty. For example, with sync set and a user name present, the user name is hashed even
		// if a device id is also given.
		if (!uploadAdminAcc)
			userNameToGetUrl = "";
		if (!StringUtils.isEmpty(deviceUUID) && !isSync) {
			userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameToGetUrl);
		} else if (!StringUtils.isEmpty(userName) && isSync) {
			userNameToGetUrl = getUniqueODUserFolder(userName);
			logger.debug("device unique id : " + userNameToGetUrl);
		}
		// Without a drive id nothing can be addressed, so the element goes back with status false
		// before the blacklist check or any network call.
		if (StringUtils.isEmpty(driveId)) {
			element.setUploadStatus(Boolean.valueOf(false));
			return element;
		}
		// Content URL for the single-request PUT. For example, drive d, folder f, storage path 12
		// and name n give .../drives/d/root:/f/12/n:/content.
		String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/root:/" + userNameToGetUrl + "/"
				+ cloudStoragePath + "/" + encodedFileName + ":/content";
		logger.debug(file.length() + "...graph url>>>>>>>>>>>" + fileUrl);
		logger.debug("..check THROTTLE_DECOR..............." + driveId + "...use.." + userNameToGetUrl + "..path.."
				+ cloudStoragePath + "..enc.." + encodedFileName);
		CloseableHttpResponse closeableHttpResponse = null;
		CloseableHttpClient httpclient = null;
		// The proxy settings are read once here and handed to checkIfFileAlreadyExists for the 400
		// case.
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		// This flag stays false in this method, so every retryWrite call made from here splits by
		// file size rather than always using a PUT.
		boolean isProxyEnabled = false;
		int responseCode = 0;
		String responseString = "";
		try {
			// A name in the shared blacklist set, which is stored lower-cased, stops the upload
			// with status false and code 555. The set lives in MemoryStore for 30 minutes from its
			// last store.
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				Set<String> blackUsersList = (Set<String>) obj;
				if (blackUsersList.contains(StringUtils.lowerCase(userName))) {
					logger.debug("...user is blacklisted.... " + userName);
					element.setUploadStatus(Boolean.valueOf(false));
					element.setUploadStatuscode(555);
					return element;
				}
			}
			if (!StringUtils.isEmpty(driveId)) {
				// Both branches of this test run the same steps: files above 4,000,000 bytes go
				// through upload, and all others go through one PUT on the caller's OkHttp client.
				if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
						&& port > 0) {

					httpclient = HttpClients.createDefault();
					logger.debug(" filelengths ...." + file.length());
					// The cut-off compares the length in bytes: a 4,000,001-byte file takes the
					// session route, and a 4,000,000-byte file takes the PUT.
					if (file.length() > 4000000L) {
						try {
							responseCode = upload(accountId, file, userNameToGetUrl, cloudStoragePath, encodedFileName,
									driveId, graphClient, fileStatusElement);
						} catch (GraphServiceException e) {
							try {
								Thread.sleep(60000);
							} catch (InterruptedException f) {
							}
							pciTokenElementTemp = this.office365Dao.getMSGTokenElement(1,
									pciTokenElementTemp.getUserName());
							responseCode = upload(accountId, file, userNameToGetUrl, cloudStoragePath, encodedFileName,
									driveId, graphClient, fileStatusElement);
						}
						logger.debug("... large fileuploaded usinggraph...." + responseCode);
					} else {
						logger.debug("..uploading small file... ");
						// The whole file is read into memory for the PUT body; because of the
						// cut-off above, that is at most 4,000,000 bytes.
						RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
						Request request = new Request.Builder().url(fileUrl).put(body).build();
						Call call = okHttpClient.newCall(request);
						Response result = call.execute();
						responseCode = result.code();
						// The body text is kept so that the success branch can read the new item's
						// id from it.
						responseString=result.body().string();
						result.close();
						logger.debug("...fileuploaded usinggraph...." + responseCode);
					}

				} else {
					httpclient = HttpClients.createDefault();
					logger.debug(" filelengths ...." + file.length());
					if (file.length() > 4000000L) {
						try {
							responseCode = upload(accountId, file, userNameToGetUrl, cloudStoragePath, encodedFileName,
									driveId, graphClient, fileStatusElement);
						} catch (GraphServiceException e) {
							try {
								Thread.sleep(60000);
							} catch (InterruptedException f) {
							}
							pciTokenElementTemp = this.office365Dao.getMSGTokenElement(1,
									pciTokenElementTemp.getUserName());
							responseCode = upload(accountId, file, userNameToGetUrl, cloudStoragePath, encodedFileName,
									driveId, graphClient, fileStatusElement);
						}
						logger.debug("... large fileuploaded usinggraph...." + responseCode);
					} else {
						logger.debug("..uploading small file... ");
						RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
						Request request = new Request.Builder().url(fileUrl).put(body).build();
						Call call = okHttpClient.newCall(request);
						Response result = call.execute();
						responseCode = result.code();

						responseString=result.body().string();
						result.close();
						logger.debug("...fileuploaded usinggraph...." + responseCode);
					}
				}
			} else {
				logger.error("..driveid is empty.... so return 403");
				responseCode = 403;
			}
			String pathTobeCreated = cloudStoragePath;
			if (!StringUtils.isEmpty(userNameToGetUrl)) {
				pathTobeCreated = userNameToGetUrl + "/" + cloudStoragePath;
			}
			// 200, 201 and 409 count as success here; every other code is handled by the chain
			// below before the result is built.
			if (responseCode != 200 && responseCode != 201 && responseCode != 409) {
				// 401: wait a minute, reload the user's token element and hand over to retryWrite
				// if an element came back. A null element leaves the upload failed.
				if (responseCode == 401) {
					uploadSuccess = false;
					logger.error(" ... token expired so try after 1 min ... ");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException f) {
					}
					pciTokenElementTemp = this.office365Dao.getMSGTokenElement(1, pciTokenElementTemp.getUserName());
					if (pciTokenElementTemp != null) {
						uploadSuccess = retryWrite(sharePointURL, file, accountId, userNameToGetUrl,
								pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled,
								gateWayName, fileStatusElement, userName, driveId, graphClient, okHttpClient);
					}
				} else {
					// Looked up once for the 403 and 404 branches, to decide between saving a new
					// blacklist record and switching an existing record's code.
					BlackListUser blackListUserObj = this.utilService.getBlackListUserbyNameAndLocalHost(cloudId,
							userName, gateWayName);
					// 403: try to create the user and storage folders, and retry the upload if
					// that works. Otherwise the backup target is marked 403, a 403_ guard key is
					// held for 30 minutes and a blacklist record is saved when none exists. The
					// guard key means the record is written at most once per 30 minutes per user.
					if (responseCode == 403) {
						try {
							logger.debug("%%%%%%%%%%%%%%%%%%%%%%%%%%%INSIDE403..................." + pathTobeCreated);
							boolean success = createLibraryIfNotExistsUsingGraph(driveId, userNameToGetUrl,
									cloudStoragePath);
							uploadSuccess = false;
							if (success) {
								uploadSuccess = retryWrite(sharePointURL, file, accountId, userNameToGetUrl,
										pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName,
										isProxyEnabled, gateWayName, fileStatusElement, userName, driveId,
										graphClient, okHttpClient);
							} else {
								this.utilService.updateUserBackupTargetStatus(cloudId, userName, 403);
								String userBlockedForWrite = "403_" + userName;
								obj = MemoryStore.get(userBlockedForWrite);
								if (obj == null) {
									MemoryStore.add(userBlockedForWrite, userName, 1800000L);
									if (blackListUserObj == null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("403");
										blackListUser.setUserName(userName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										this.utilService.saveBlackListUser(cloudId, blackListUser);
									}
								}
							}
						} catch (Exception e) {
							logger.error("..responseCode 403..... " + e.getMessage());
							logger.error("..responseCode 403..... " + e);
						}
					} else if (responseCode == 404) {
						logger.debug("...before calling createLibraryIfNotExistsUsingGraph... " + pathTobeCreated);
						boolean success = createLibraryIfNotExistsUsingGraph(driveId, userNameToGetUrl,
								cloudStoragePath);
						if (!success) {
							pciTokenElementTemp = this.office365Dao.getMSGTokenElement(1,
									pciTokenElementTemp.getUserName());
							if (pciTokenElementTemp != null) {

								success = createLibraryIfNotExistsUsingGraph(driveId, userNameToGetUrl,
										cloudStoragePath);
								if (success) {
									uploadSuccess = retryWrite(sharePointURL, file, accountId, userNameToGetUrl,
											pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName,
											isProxyEnabled, gateWayName, fileStatusElement, userName, driveId,
											graphClient, okHttpClient);
								} else {
									this.utilService.updateUserBackupTargetStatus(cloudId, userName, 404);
									logger.debug(" user not mapped .... " + userName);
									uploadSuccess = false;
									String userBlockedForWrite = "404_" + userName;
									obj = MemoryStore.get(userBlockedForWrite);
									// When the 404_ guard key is absent, it is set for 30 minutes
									// and the record is created, or switched to 404 if it holds
									// another code. When the key already exists, only a record
									// with a different code is switched.
									if (obj == null) {
										MemoryStore.add(userBlockedForWrite, userName, 1800000L);
										if (blackListUserObj == null) {
											BlackListUser blackListUser = new BlackListUser();
											blackListUser.setResponseCode("404");
											blackListUser.setUserName(userName);
											blackListUser.setLocalHost(PCHelperConstant.getComponentName());
											this.utilService.saveBlackListUser(cloudId, blackListUser);
										} else if (!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
											this.utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName,
													"404");
										}
									} else if (blackListUserObj != null
											&& !blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
										this.utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName,
												"404");

									}
								}
							}
						} else {
							logger.debug("...why failed ..." + responseCode);
							uploadSuccess = false;
							uploadSuccess = retryWrite(sharePointURL, file, accountId, userNameToGetUrl,
									pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName,
									isProxyEnabled, gateWayName, fileStatusElement, userName, driveId, graphClient,
									okHttpClient);
						}
					} else if (responseCode == 400) {
						String chunkPath = userNameToGetUrl + "/" + cloudStoragePath;
						uploadSuccess = checkIfFileAlreadyExists(userNameToGetUrl, chunkPath, encodedFileName,
								pbFolderName, proxyUserName, password, host, port, driveId);
						fileStatusElement.setChunkAlreadyExist(uploadSuccess);
					} else if (responseCode != 200 && responseCode != 201 && responseCode != 409) {
						logger.debug("... why failed ..." + responseCode + "..");
						// 429: the shared counter is raised and stored for 30 more minutes. The
						// wait computed below is Retry-After seconds times the configured
						// multiplier; for example, Retry-After 30 with multiplier 2 gives 60,000
						// ms. Errors in this block are only logged, and retryWrite follows either
						// way.
						if (responseCode == 429) {
							try {
								String value = "";
								try {
									Object countOf429 = MemoryStore.get(COUNT_429);
									logger.debug("....429 get count " + countOf429);
									if (countOf429 != null) {
										int count = ((Integer) countOf429).intValue();
										count++;
										logger.debug("....429 adding count " + count);
										// The value stored is count after its first increment, so
										// a stored 3 is saved as 4.
										MemoryStore.add(COUNT_429, Integer.valueOf(count++), 1800000L);
									} else {
										logger.debug("....429 user ading count 1");
										MemoryStore.add(COUNT_429, Integer.valueOf(1), 1800000L);
									}
								} catch (Exception e) {
									logger.trace("" + e);
									logger.error("Exception While adding in 429 count :" + e.getMessage());
								}
								value = closeableHttpResponse.getFirstHeader("Retry-After").getValue();
								logger.debug("*****************429head**************************" + value);
								long waitTime = Long.parseLong(value);
								long addn429wait = PCHelperConstant.getAddn429WaitMultiplier();
								long millis = addn429wait * waitTime * 1000L;
								closeResponse(closeableHttpResponse);
								closeHttpClient(httpclient);
								logger.debug("...Sleeping for " + waitTime + "..milli..." + millis
										+ "....for userName..." + userName);
								logger.debug("...PB429User..." + userName + "...resp code..." + responseCode
										+ "..odbwait.." + waitTime + "..pbwait.." + addn429wait + "..millis to wait.."
										+ millis);
								sleepForGivenTime(millis);
								logger.debug("...sleep completed........for userName..." + userName);
							} catch (Exception e) {
								logger.trace("" + e);
								logger.error("Exception While Writting :" + e.getMessage());
							}
						}
						uploadSuccess = false;
						uploadSuccess = retryWrite(sharePointURL, file, accountId, userNameToGetUrl,
								pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled,
								gateWayName, fileStatusElement, userName, driveId, graphClient, okHttpClient);
					}
				}
			} else {
				// Success clears the 429 counter and the user's stored blacklist record. A 200
				// also sets the already-exists flag; upload reports a conflict as 200.
				logger.debug("..graph success writing..." + responseCode);
				remove429Count();
				uploadSuccess = true;
				if (responseCode == 200) {
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);
				}
				this.utilService.deleteBlackListUserByUserName(cloudId, userName);

				// Only the PUT route fills responseString. The session route has already stored
				// the id inside upload, so the parse is skipped for it.
				if (StringUtils.isNotEmpty(responseString)) {
					JSONObject jsonObj = new JSONObject(responseString);
					final String itemId = jsonObj.getString("id");
					logger.debug("item id of the file is:" + itemId);
					fileStatusElement.setFileId(itemId);
				}
			}
		} catch (GraphServiceException ee) {
			uploadSuccess = false;
			logger.error("......graph exception ..." + ee.getMessage());
		} catch (Exception e) {
			uploadSuccess = false;
			logger.trace("" + e);
			logger.error("Exception While Writting :", e);
			uploadSuccess = retryWrite(sharePointURL, file, accountId, userNameToGetUrl, pciTokenElementTemp,
					cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled, gateWayName, fileStatusElement,
					userName, driveId, graphClient, okHttpClient);
		} finally {
			closeResponse(closeableHttpResponse);
			closeHttpClient(httpclient);
		}

		if (!uploadSuccess)
			logger.debug("Response code...:" + responseCode + " for the userName..." + userName);
		// After a failure the user joins the in-memory blacklist for 30 minutes, unless the first
		// attempt's code was 429, 503 or 409. responseCode still holds that first code, because
		// retryWrite returns only a boolean. Later calls for the user then stop at the 555 check
		// above.
		if (!uploadSuccess && responseCode != 429 && responseCode != 503 && responseCode != 409) {
			Set<String> blackUsersList = new HashSet<String>();
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				blackUsersList = (Set<String>) obj;
			}
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......marking user as blacklisted ..code..." + responseCode);
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 1800000L);

		}
		element.setUploadStatus(Boolean.valueOf(uploadSuccess));
		element.setUploadStatuscode(responseCode);
		return element;
	}

	/**
	 * Null-tolerant close. An IOException is logged and swallowed, so cleanup in a finally block
	 * cannot replace the method's result with an exception.
	 */
	private void closeHttpClient(CloseableHttpClient httpclient) {
		if (httpclient != null) {
			try {
				httpclient.close();
			} catch (IOException e) {
				logger.error("error in closing http client:" + e.getMessage());
			}
		}
	}

	private void closeResponse(CloseableHttpResponse closeableHttpResponse) {
		if (closeableHttpResponse != null) {
			try {
				closeableHttpResponse.close();
			} catch (IOException e) {
				logger.error("error in closing http client:" + e.getMessage());
			}
		}
	}

	/**
	 * Deletes the shared 429 counter after a successful upload, so the counter only reflects 429
	 * answers since the last success within its 30-minute lifetime. Store errors are logged and
	 * ignored.
	 */
	private void remove429Count() {
		try {
			logger.debug("....429 inside remove429Count");
			Object countOf429 = MemoryStore.get(COUNT_429);
			if (countOf429 != null) {
				logger.debug("....429 get count for 200 case " + countOf429);
				MemoryStore.delete(COUNT_429);
			} else {
				logger.debug("....429 count is empty");
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While adding in 429 count :" + e.getMessage());
		}
	}

	/**
	 * Decides whether an item already exists by fetching its download URL, which PCHelperConstant
	 * builds from the drive id, folder, path and name. Only a 200 gives true. The response is
	 * closed without reading its body, and any exception counts as not found.
	 */
	private boolean checkIfFileAlreadyExists(String userNameFol, String cloudStoragePath, String encodedFileName,
			String pbFolderName, String proxyUserName, String password, String host, int port, String driveId) {
		boolean uploadSuccess = false;
		String downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameFol, cloudStoragePath,
				encodedFileName);
		logger.debug(" .........graph api new download url from helper................." + downloadurl);
		try {
			Response result = executeDownload(proxyUserName, password, host, port, downloadurl);
			int responseCode = result.code();
			result.close();
			logger.debug(" Response status code: " + responseCode);
			if (responseCode == 200) {
				uploadSuccess = true;
				logger.debug(" ... already exists ..." + responseCode);
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
		}

		return uploadSuccess;
	}

	/**
	 * Sends a GET through the shared Graph OkHttp client with a verbose OData Accept header and a
	 * wildcard Content-Type. Both branches build the same request; the proxy test only changes the
	 * log line. The caller owns the returned response and must close it.
	 */
	private Response executeDownload(final String proxyUserName, final String password, final String host,
			final int port, String downloadurl)
					throws IOException, ClientProtocolException {
		Response result;
		if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
				&& port > 0) {
			logger.debug(" using proxy ....");
			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
			Request request = new Request.Builder().url(downloadurl).addHeader("Accept", "application/json;odata=verbose")
					.addHeader("Content-Type", "*/*").build();
			result = okHttpClient.newCall(request).execute();
		} else {
			logger.debug(" without proxy ....");
			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
			Request request = new Request.Builder().url(downloadurl).addHeader("Accept", "application/json;odata=verbose")
					.addHeader("Content-Type", "*/*").build();
			result = okHttpClient.newCall(request).execute();

		}
		logger.debug("...Inside execute..." + result.code());
		return result;
	}

	/**
	 * Retry loop after a failed first write. Each pass uploads again by size, or always by PUT
	 * when proxyEnabled is true, and then sorts the code. 401 and general exceptions count one
	 * pass each, up to three. 429 and the catch-all branch set the count to 3, so the loop ends
	 * after that pass. 403 and 404 record the user and stop, and 400 checks whether the item
	 * already exists. The method returns true for 200 or 201, or when the 400 check finds the
	 * item.
	 */
	private boolean retryWrite(String sharePointURL, File file, String accountId, String encodedFolderPath,
			PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath, String encodedFileName,
			String pbFolderName, boolean proxyEnabled, String gateWayName, FileStatusElement fileStatusElement,
			String retryUserName, String driveId, GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient) {

		boolean retry;
		int retryCount = 0;
		int sleepMultiplier = 1;
		int cloudId = 1;
		// The exception backoff starts at 60,000 ms and sleepForGivenTime doubles it after each
		// sleep, so three failing passes wait 60, 120 and 240 seconds; the last wait happens just
		// before the loop gives up.
		long sleepTime = 60000 * sleepMultiplier;
		Response response = null;
		boolean uploadSuccess = false;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		String itemId="";
		do {
			retry = false;
			// Each pass starts as a success, and every non-success branch below clears the flag.
			uploadSuccess = true;
			try {
				String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/root:/" + encodedFolderPath
						+ "/" + cloudStoragePath + "/" + encodedFileName + ":/content";
				logger.debug("..RETRY THROTTLE_DECOR...............");
				int responseCode = 0;
				if (!proxyEnabled) {
					// Large files go through upload, which turns a 409 into 200 and other Graph
					// errors into 500; response stays null on this route.
					if (file.length() > 4000000L) {
						responseCode = upload(accountId, file, encodedFolderPath, cloudStoragePath, encodedFileName,
								driveId, graphClient, fileStatusElement);

					} else {
						RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
						Request request = new Request.Builder().url(fileUrl).put(body).build();
						Call call = okHttpClient.newCall(request);
						response = call.execute();
						responseCode = response.code();

					}
				} else {
					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);
					response = call.execute();
					responseCode = response.code();
					logger.debug("...less than 4 mb with proxy success...." + responseCode);

				}
				logger.debug("Response status code: " + responseCode);
				// A 401 sleeps a minute and counts one pass; the next pass uses the same clients
				// that were passed in.
				if (responseCode == 401) {
					logger.error(" ... token expired so try after 1 min ... ");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException f) {
					}
					uploadSuccess = false;
					retry = true;
					retryCount++;
				} else if (responseCode == 429) {

					uploadSuccess = false;
					retry = true;
					retryCount = 3;
					try {
						String value = "";
						Headers headers = null;
						headers = response.headers();
						value = headers.get("Retry-After");
						logger.debug("*****************429head**************************" + value);
						long waitTime = Long.parseLong(value);
						String userBlockedForWrite = "429_" + retryUserName;

						Object obj = MemoryStore.get(userBlockedForWrite);
						if (obj == null) {
							MemoryStore.add(userBlockedForWrite, retryUserName, waitTime * 1000);
							if (this.utilService.getBlackListUserbyNameAndLocalHost(cloudId, retryUserName,
									gateWayName) == null) {
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("429");
								blackListUser.setUserName(retryUserName);
								blackListUser.setLocalHost(gateWayName);
								blackListUser.setWaitTime(waitTime);
								this.utilService.saveBlackListUser(cloudId, blackListUser);
							}
						}
						long millis = waitTime * 1000;
						logger.debug("...Sleeping for " + waitTime + "..milli..." + millis +
								"....for userName..."
								+ retryUserName);

						sleepForGivenTime(millis);
					} catch (Exception e) {
						logger.debug("Exception while retry....." + e.getMessage());
						logger.debug("Exception while retry....." + e);
					}

				} else if (responseCode == 403) {
					String userBlockedForWrite = "403_" + retryUserName;
					this.utilService.updateUserBackupTargetStatus(cloudId, retryUserName, 403);
					Object obj = MemoryStore.get(userBlockedForWrite);
					if (obj == null) {
						MemoryStore.add(userBlockedForWrite, retryUserName, 1800000L);
						if (this.utilService.getBlackListUserbyNameAndLocalHost(cloudId, retryUserName,
								gateWayName) == null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("403");
							blackListUser.setUserName(retryUserName);
							blackListUser.setLocalHost(gateWayName);
							this.utilService.saveBlackListUser(cloudId, blackListUser);
						}
					}
					uploadSuccess = false;
				} else if (responseCode == 404) {
					String userBlockedForWrite = "404_" + retryUserName;
					this.utilService.updateUserBackupTargetStatus(cloudId, retryUserName, 404);
					Object obj = MemoryStore.get(userBlockedForWrite);
					if (obj == null) {
						MemoryStore.add(userBlockedForWrite, retryUserName, 1800000L);
						if (this.utilService.getBlackListUserbyNameAndLocalHost(cloudId, retryUserName,
								gateWayName) == null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("404");
							blackListUser.setUserName(retryUserName);
							blackListUser.setLocalHost(PCHelperConstant.getComponentName());
							this.utilService.saveBlackListUser(cloudId, blackListUser);
						}
					}
					uploadSuccess = false;
				} else if (responseCode == 400) {

					String chunkPath = encodedFolderPath + "/" + cloudStoragePath;
					uploadSuccess = checkIfFileAlreadyExists(encodedFolderPath, chunkPath, encodedFileName, pbFolderName,
							proxyUserName, password, host, port, driveId);
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);
				} else if (responseCode != 200 || responseCode != 201) {
					// 503 with Retry-After records a 503_ guard key for the advertised seconds and
					// a blacklist record, but does not sleep. Without the header, the 503 is only
					// logged.
					if (responseCode == 503) {
						if (response != null && response.headers().get("Retry-After") != null) {
							String value = "";
							Headers headers = null;
							headers = response.headers();
							value = headers.get("Retry-After");
							try {
								logger.debug("*****************503 head**************************" + value);
								long waitTime = Long.parseLong(value);
								String userBlockedForWrite = "503_" + retryUserName;
								Object obj = MemoryStore.get(userBlockedForWrite);
								if (obj == null) {
									MemoryStore.add(userBlockedForWrite, retryUserName, waitTime * 1000);
									if (this.utilService.getBlackListUserbyNameAndLocalHost(cloudId, retryUserName,
											gateWayName) == null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("503");
										blackListUser.setUserName(retryUserName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										this.utilService.saveBlackListUser(cloudId, blackListUser);
									}
								}
							} catch (Exception e) {
								logger.debug("Exception while retry....." + e.getMessage());
								logger.debug("Exception while retry....." + e);
							}
							logger.debug("......retry for 503...... " + value);
						} else {
							logger.debug("result is null and status code is 503....");
						}

					}
					uploadSuccess = false;
					retry = true;
					retryCount = 3;
				}
				// A 200 or 201 also deletes the user's stored blacklist record.
				if (responseCode == 200 || responseCode == 201) {
					uploadSuccess = true;
					this.utilService.deleteBlackListUserByUserName(cloudId, retryUserName);
					// large uploads set the file id themselves and leave no response to read
					if (response != null) {
						JSONObject obj = new JSONObject(response.body().string());
						itemId = obj.getString("id");
						logger.debug("item id of the file is:" + itemId);
						fileStatusElement.setFileId(itemId);
					}
				}
			} catch (UnknownHostException e) {
				logger.error("unknown host exception .... " + e.getMessage());
				logger.error("unknown host exception .... " + e);
				uploadSuccess = false;
				retry = true;
				retryCount = 2;
			} catch (SocketException e) {
				logger.error("....SocketException exception .... " + e.getMessage());
				logger.error("....SocketException exception .... " + e);
				uploadSuccess = false;
				retry = true;
				retryCount = 2;
			} catch (Exception e) {
				// Other exceptions count one pass each. These include a body that cannot be parsed
				// for its id after a 200 or 201, in which case the file is uploaded again.
				uploadSuccess = false;
				retry = true;
				retryCount++;
				// Wait 1 minute, double the wait time each retry
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retrying Writting :" + e.getMessage());
			}
		} while (retry && retryCount < 3);

		return uploadSuccess;
	}

	/**
	 * Sleeps for the given time and returns it doubled.
	 */
	private long sleepForGivenTime(long sleepTime) {
		// The time is doubled only after a complete sleep, so an interrupted sleep returns the
		// value unchanged. For example, 5,000 becomes 10,000 after a full sleep but stays 5,000
		// after an interrupt.
		try {
			logger.debug("SleepTime is" + sleepTime);
			Thread.sleep(sleepTime);
			int sleepMultiplier = 2;
			sleepTime *= sleepMultiplier;
		} catch (InterruptedException e1) {
			logger.error("Thread interupted error");
		}
		return sleepTime;
	}

	@Override
	public PciAuthorizationTokenElement getAccessToken(
			PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		// Delegates to Office365Dao with no handling of its own.
		return this.office365Dao.getAccessToken(pciAuthorizationTokenElement);
	}

	@Override
	public long getThreadSize(String cloudName) {
		// The thread count per cloud name comes straight from FileDao.
		return this.fileDao.getThreadSize(cloudName);
	}

	/**
	 * Asks the paracloud server to delete the backup entry of a file.
	 * 
	 * @param backupId
	 * @param dedupedBkId
	 * @param userName
	 * 
	 * @param cloudName
	 * 
	 */
	protected String deleteEntryForBackup(String backupId, String cloudName, String userName, String dedupedBkId) {
		// Posts backupId and dedupedBkId as multipart text fields to the configured base URL,
		// followed by the cloud path, the cloud name, externalbackup, the user name and delete. It
		// only logs whether an isFileDeleted header came back. The backupId argument is returned
		// whether or not the call succeeded, so the return value says nothing about the outcome.
		logger.debug("Delete entry for backup ..... ");

		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		HttpResponse response = null;
		String url = "";
		/* BACKUP PATH */
		url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_PATH + cloudName
				+ "/externalbackup/" + userName + "/delete/";

		HttpPost httpPost = new HttpPost(url);

		try {

			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("backupId", new StringBody(backupId));
			entity.addPart("dedupedBkId", new StringBody(dedupedBkId));
			httpPost.setEntity(entity);
			response = httpclient.execute(httpPost);
			final Header[] headerarr = response.getAllHeaders();
			for (final Header header : headerarr) {
				if ("isFileDeleted".equals(header.getName()))
					logger.debug("Deleted backup Id for file ..... " + header.getName());
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Deleting Entry For Backup :" + e.getMessage());
		} finally {
			// Releases the connection whether the request worked, failed or threw.
			httpPost.releaseConnection();
		}

		return backupId;
	}

	/**
	 * MD5 gives 16 bytes, and Base64 of 16 bytes is 24 characters ending in two '=' pads; cutting
	 * the last two leaves 22 characters. A null name returns null, and an empty name still hashes
	 * to a full 22-character result.
	 */
	private String convertStringTOBase64(final String name) {
		String base64EncodeString = null;
		if (name != null) {
			// DigestUtils.md5(String) hashes the UTF-8 bytes of the name, so the result does not
			// depend on the platform charset.
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
			logger.debug("ecncoded value for given string is " + base64EncodeString);
		}
		return base64EncodeString;
	}


	/**
	 * Reads the item count of the user's storage folder from a REST endpoint. The folder URL comes
	 * from PCHelperConstant, /itemcount is appended, and the count is read from the d.ItemCount
	 * field of the verbose JSON answer. Any status other than 200, and any transport or parse
	 * error, gives 0.
	 */
	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement ppciTokenElement, String cloudStoragePath,
			String deviceUUID, boolean isSync) {


		String userNameToGetUrl = "";
		// Same folder rule as write: the device id when not syncing, the user name when syncing,
		// otherwise empty.
		if (!StringUtils.isEmpty(deviceUUID) && !isSync) {
			userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameToGetUrl);
		} else if (!StringUtils.isEmpty(ppciTokenElement.getUserName()) && isSync) {
			userNameToGetUrl = getUniqueODUserFolder(ppciTokenElement.getUserName());
			logger.debug("device unique id : " + userNameToGetUrl);
		}
		PciAuthorizationTokenElement pciTokenElement = ppciTokenElement;
		final String pbFolderName = this.office365Dao.getOdbFolderName(1);
		String zallaViaFolderPath = "";
		zallaViaFolderPath = PCHelperConstant.getZallaviaLibraryUrl(pciTokenElement.getSharePointUrl(),
				pciTokenElement.getAccountId(), userNameToGetUrl, cloudStoragePath, pbFolderName);

		logger.debug(" latest PATH from onedrive ............ " + zallaViaFolderPath);
		HttpClient httpclient = null;
		int count = 0;
		String fileUrl = zallaViaFolderPath + "/itemcount";
		HttpGet httpGet = new HttpGet(fileUrl);
		httpGet.addHeader("Authorization", BEARER + pciTokenElement.getAccessToken());
		HttpResponse result = null;
		try {
			String proxyUserName = PCHelperConstant.getProxyUserName();
			String password = PCHelperConstant.getProxyPassword();
			String host = PCHelperConstant.getProxyHost();
			int port = PCHelperConstant.getProxyPort();

			// With a full proxy configuration the GET goes through an Apache client with proxy
			// credentials and 5-second connect, pool and socket timeouts. Otherwise it goes
			// through the SSL client from HttpClientUtil.
			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host) && port > 0) {
				logger.debug(" #$##$@$ using proxy .getCountOfFilesInFolder.." + fileUrl);
				final CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
				final HttpHost proxy = new HttpHost(host, port);
				final int timeout = 5;
				final RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
						.setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).setProxy(proxy)
						.build();
				httpGet.setConfig(config);
				result = httpclient.execute(httpGet);
			} else {

				logger.debug(" #$##$@$ without proxy .getCountOfFilesInFolder.." + fileUrl);
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			}

			int statusCode = result.getStatusLine().getStatusCode();
			// 401 loads the stored MSG tokens, keeps the original user name on the rebuilt element
			// and calls the method again; that recursive result is returned directly.
			if (statusCode == 401) {
				logger.debug(" token expired ........... retry count .....");
				if (pciTokenElement != null) {
					String userNameTemp = pciTokenElement.getUserName();
					MSGTokens msgTokens = this.pciAuthorizationTokensDao.getMSGTokens(1);
					pciTokenElement = getMSGTokenElement(msgTokens, null);
					pciTokenElement.setUserName(userNameTemp);
					return getCountOfFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID, isSync);
				}
			}
			if (statusCode != 200) {
				logger.error(" path doesnot exists ......... " + statusCode);
				return count;
			}
			logger.debug(" status code ................ " + statusCode);
			String json = EntityUtils.toString(result.getEntity());
			JSONObject jsonObject = new JSONObject(json);
			// A missing d yields an empty string, whose parse throws and ends in the catch with 0.
			// A missing ItemCount fails the same way in parseInt.
			String itemCount = jsonObject.optString("d");
			if (itemCount != null) {
				jsonObject = new JSONObject(new String(itemCount));
				itemCount = jsonObject.optString("ItemCount");
				count = Integer.parseInt(itemCount);
			}

			logger.debug(" item count ................ " + itemCount);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Getting Count of Files In Folder :" + e.getMessage());
			return count;
		} finally {
			httpGet.releaseConnection();
		}
		return count;
	}

	/**
	 * Copies the stored MSG token fields into a new element; null tokens give an empty element.
	 * When a user is given, the account id becomes the ODB login id, or the e-mail id when that is
	 * empty, and the user name is set. getCountOfFilesInFolder passes no user and sets the name
	 * itself.
	 */
	private PciAuthorizationTokenElement getMSGTokenElement(MSGTokens msgTokens,
			com.zallavia.pcbd.domain.User user) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		if (msgTokens == null)
			return tokenElement;
		tokenElement.setAccessToken(msgTokens.getAccessToken());
		tokenElement.setClientId(msgTokens.getClientId());
		tokenElement.setClientSecret(msgTokens.getClientSecret());
		tokenElement.setRedirectUri(msgTokens.getRedirectUri());
		tokenElement.setRefreshToken(msgTokens.getRefreshToken());
		tokenElement.setAccountId(msgTokens.getAccountId());
		tokenElement.setSharePointUrl(msgTokens.getSharePointUrl());
		tokenElement.setCloudName(msgTokens.getCloudName());
		if (user != null) {
			if (StringUtils.isEmpty(user.getOdbLoginId()))
				tokenElement.setAccountId(user.getEmailId());
			else
				tokenElement.setAccountId(user.getOdbLoginId());
			tokenElement.setUserName(user.getUserName());
		}
		return tokenElement;
	}


	/**
	 * Deletes an item by name. The id comes from a drive-wide search on the name, taking the first
	 * hit on the first page, and the item is then deleted by id. deleteStatus is set only for 204,
	 * and an empty id returns the element untouched. Because the search covers the whole drive,
	 * the first hit is taken whatever folder it sits in.
	 */
	@Override
	public FileStatusElement deleteFileFromODB(String fileName, String cloudStoragePath, String deviceUUID,
			String driveId) {
		String fileNameTemp = fileName;
		FileStatusElement fileStatusElement = new FileStatusElement();
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}
		logger.debug("..........before calling getFileId........" + fileNameTemp);
		GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();
		final String fileId = getFileId(graphClient, driveId, fileNameTemp);
		if (StringUtils.isEmpty(fileId)) {
			logger.debug("File not found on any path so return false ");
			return fileStatusElement;
		}

		int responseCode = deleteFile(driveId, fileId);
		logger.debug("...response code after delete...." + responseCode);
		if (responseCode == 204) {
			logger.debug("....chunk deleted....." + fileNameTemp);
			fileStatusElement.setDeleteStatus(true);
		}
		return fileStatusElement;
	}

	/**
	 * Sends DELETE /drives/{driveId}/items/{fileId} through the shared Graph OkHttp client and
	 * returns the HTTP code, or 0 when the call throws. Graph answers 204 on a successful delete,
	 * which is what deleteFileFromODB tests for.
	 */
	private static int deleteFile(String driveId, String fileId) {

		String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/items/" + fileId;
		logger.debug("...delete url...." + fileUrl);

		int responseCode = 0;
		try {

			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
			Request request = new Request.Builder().url(fileUrl).delete().build();
			Call call = okHttpClient.newCall(request);
			Response result = call.execute();
			responseCode = result.code();
			result.close();
			logger.debug("...deleted usinggraph...." + responseCode);

		} catch (GraphServiceException e) {
			logger.error("GraphServiceException...." + e.getMessage());
			if (e.getResponseCode() == 429) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					return deleteFile(driveId, fileId);
				} catch (InterruptedException f) {
				}
			}
		} catch (Exception e) {
			logger.error("graph exception to delete:", e.getMessage());
		}
		return responseCode;
	}

	/**
	 * Returns the id of the first item on the first page of a drive search for fileName, or an
	 * empty string. A 429 from Graph waits 90 seconds and searches again through a recursive call;
	 * an interrupt during the wait returns the empty id.
	 */
	private static String getFileId(GraphServiceClient<Request> graphClient, String driveId, String fileName) {
		String fileId = "";
		try {

			final DriveSearchParameterSet searchset = new DriveSearchParameterSet();
			searchset.q = fileName;
			final DriveSearchCollectionPage search = ((DriveSearchCollectionRequest) graphClient.drives(driveId)
					.search(searchset).buildRequest()).get();
			final Iterator<DriveItem> iterator = search.getCurrentPage().iterator();
			if (iterator.hasNext()) {
				final DriveItem driveItem = iterator.next();
				logger.debug(driveItem.id + ".. found search file." + driveItem.name);
				fileId = driveItem.id;
			}
		} catch (GraphServiceException e) {
			logger.error("GraphServiceException...." + e.getMessage());
			if (e.getResponseCode() == 429) {
				logger.debug("..sleep for 90 sec...");
				try {
					Thread.sleep(90000);
					return getFileId(graphClient, driveId, fileName);
				} catch (InterruptedException f) {
				}
			}

		} catch (Exception e) {
			logger.error("graph exception to get id:", e);

		}
		return fileId;
	}

	/**
	 * Finds an item id by its full path under the drive root, user folder then chunk path then
	 * name, using the same folder rule as write. On a 404 it falls back to a drive-wide name
	 * search, which can return the marker strings 404 or 401 instead of an id. Other Graph errors
	 * give an empty string, and other exceptions are not caught here.
	 */
	public String getItemIdForPathToDeleteLatest(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
			String chunkFilePath, String deviceUUID, String driveId, boolean isSync) {
		String itemId = "";
		logger.debug(" file delete from ODB latest ");
		try {
			String userNameInPath = "";
			if (!StringUtils.isEmpty(deviceUUID) && !isSync) {
				userNameInPath = getUniqueODUserFolder(deviceUUID);
				logger.debug("....device unique id ....... " + userNameInPath);
			} else if (!StringUtils.isEmpty(authorizationTokenElement.getUserName()) && isSync) {
				userNameInPath = getUniqueODUserFolder(authorizationTokenElement.getUserName());
				logger.debug("device unique id : " + userNameInPath);
			}

			String modifiedPath = chunkFilePath;
			String filePath = userNameInPath + "/" + modifiedPath + "/" + fileName;
			logger.debug(driveId + "...deletefilepath .... " + filePath);
			GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();
			DriveItem item = (DriveItem) graphClient.customRequest("/drives/" + driveId + "/root:/" + filePath, DriveItem.class)
					.buildRequest().get();
			if (item != null) {
				itemId = item.id;
			}
			logger.debug("...deletefilepath itemid .... " + itemId);
		} catch (GraphServiceException e) {
			logger.error("... failed graph exception ... " + e.getResponseCode());
			if (e.getResponseCode() == 404) {
				itemId = searchFileItemInOneDrive(fileName, driveId);
				logger.debug("...got file after search ..." + itemId);
			}
		}
		return itemId;

	}

	/**
	 * Searches the whole drive for fileName and returns the id of the last item on the first
	 * result page, so with several matches the last one listed wins. It returns 404 when the SDK
	 * gives no page, 401 on a Graph 401, and an empty string when nothing matched or another error
	 * occurred. Callers must tell these markers apart from real ids.
	 */
	protected String searchFileItemInOneDrive(String fileName, String driveId) {
		String fileItemId = "";
		try {
			GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();
			final DriveSearchParameterSet searchset = new DriveSearchParameterSet();
			searchset.q = fileName;
			logger.debug("...filesearch......" + fileName + "....driveid..." + driveId);
			final DriveSearchCollectionPage search = ((DriveSearchCollectionRequest) graphClient.drives(driveId)
					.search(searchset).buildRequest()).get();
			if (search == null) {
				logger.debug("search not found.....");
				return "404";
			}
			for (final DriveItem driveItem : search.getCurrentPage()) {
				logger.debug(driveItem.id + "..itemid and name....." + driveItem.name);
				fileItemId = driveItem.id;
			}
		} catch (GraphServiceException e) {
			logger.error("GraphServiceException", e);
			if (e.getResponseCode() == 401) {
				fileItemId = "401";
			}
		} catch (Exception e) {
			logger.error("graph exception to get id:", e);
		}
		logger.debug("search result exis:" + fileItemId);
		return fileItemId;
	}

	/**
	 * Looks up the item id of a chunk in ODB, retrying on failures.
	 */
	public String getItemIdForPathToDelete(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
			String chunkFilePath, String deviceUUID, String driveId, boolean isSync) {
		// Each pass GETs the item metadata at the user folder, modifiedPath and name with the
		// current token, and returns the item's id on a 200. Up to eight passes are made. A 401
		// waits a minute and reloads the token, a 404 moves to a neighbouring numeric folder
		// without waiting, and other codes and exceptions wait with a doubling backoff. After
		// eight failed passes the method returns null.
		logger.debug(" file delete from ODB");
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID) && !isSync) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		} else if (!StringUtils.isEmpty(authorizationTokenElement.getUserName()) && isSync) {
			userNameInPath = getUniqueODUserFolder(authorizationTokenElement.getUserName());
			logger.debug("device unique id : " + userNameInPath);
		}
		HttpGet httpGet = null;
		boolean retry;
		String downloadurl = "";
		String graphBaseUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/root:/";
		String pathVal = userNameInPath + "/" + chunkFilePath + "/" + fileName;
		logger.debug("..... graph path ...." + pathVal);
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		// Flags for the 404 probing order; each flag is set once, so each probe below is tried at
		// most once per call.
		boolean incrementPath = false;
		boolean decrementPath = false;
		boolean newPathCheck = false;

		boolean oldStylePath = false;
		boolean customOldStylePath = false;

		boolean increOldStylePath = false;
		boolean decreOldStylePath = false;

		int retryCount = 0;
		int sleepMultiplier = 1;
		// Backoff for non-404 failures is 5, 10, 20 and so on seconds. A 404 sets it to 0, after
		// which later waits stay 0 because doubling 0 gives 0.
		long sleepTime = 5000 * sleepMultiplier;
		String modifiedPath = chunkFilePath;
		do {
			retry = false;
			HttpResponse result = null;
			HttpClient httpclient = null;
			httpGet = null;

			try {

				// The URL is rebuilt each pass from modifiedPath, which the 404 branches move.
				downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;

				logger.debug(downloadurl + "......download path........." + retryCount);
				httpGet = new HttpGet(downloadurl);
				httpGet.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());

				if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
					httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
					logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
				}
				if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
						&& port > 0) {
					logger.debug(" using proxy ...");
					final CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(new AuthScope(host, port),
							new UsernamePasswordCredentials(proxyUserName, password));
					httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
					final HttpHost proxy = new HttpHost(host, port);
					final RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
					httpGet.setConfig(config);
					result = httpclient.execute(httpGet);
				} else {
					logger.debug(" without proxy ...");
					httpclient = HttpClientUtil.getSSlConnection();
					result = httpclient.execute(httpGet);
				}
				int responseCode = result.getStatusLine().getStatusCode();

				logger.debug(">>>>>>>>>>>>>>>>>Retry Response status code: " + responseCode);
				// A 200 returns the id field of the item JSON at once, or an empty string if the
				// field is missing.
				if (responseCode == 200) {
					logger.debug("File found so return id is " + downloadurl);
					String json = EntityUtils.toString(result.getEntity());
					JSONObject jsonObject = new JSONObject(json);
					String id = jsonObject.optString("id");
					logger.debug("...objectid .... " + id);
					return id;
				} else if (responseCode == 401) {
					retry = true;
					retryCount++;
					logger.error(" ... token expired so try after 1 min ... ");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException f) {
					}
					authorizationTokenElementTemp = this.office365Dao.getMSGTokenElement(1,
							authorizationTokenElementTemp.getUserName());
				} else if (responseCode != 200) {
					retry = true;
					retryCount++;
					if (responseCode != 404) {
						sleepTime = sleepForGivenTime(sleepTime);
					} else
						sleepTime = 0;

					logger.debug(
							"..retry attempt for response code ...." + responseCode + "...." + retryCount + "....."
									+ authorizationTokenElementTemp.getEmailId());
					logger.debug("..retry url ...." + downloadurl);
					int path;
					// 404 probing, with chunkFilePath parsed as an integer N and R as the
					// configured retry offset. After N, the passes try N+1, N+R (only when R > 0),
					// N-1, N+1 again, the same path again, N+R again (R > 0) and N-1 again. For
					// example, N = 100 and R = 50 give 100, 101, 150, 99, 101, 101, 150, 99 over
					// the eight passes. A non-numeric chunkFilePath throws here and is handled as
					// an exception with a backoff sleep.
					if (responseCode == 404) {
						if (!increOldStylePath) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								path = Integer.parseInt(cloudPath);
								cloudPath = (path + 1) + "";
							}
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							modifiedPath = cloudPath;
							logger.debug("...increOldStylePath..." + modifiedPath);
							increOldStylePath = true;

						} else if (!newPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								path = Integer.parseInt(cloudPath);
								path = path + PCHelperConstant.getRetryOdbFolderValue();
								cloudPath = path + "";
							}
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							newPathCheck = true;
							modifiedPath = cloudPath;
							logger.debug("...newPathCheck ..." + modifiedPath);
						} else if (!decrementPath) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								path = Integer.parseInt(cloudPath);

								cloudPath = (path - 1) + "";
							}
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							decrementPath = true;
							modifiedPath = cloudPath;
							logger.debug("...decre new path..." + modifiedPath);
						} else if (!incrementPath) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								path = Integer.parseInt(cloudPath);
								cloudPath = (path + 1) + "";
							}

							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							modifiedPath = cloudPath;
							logger.debug("...incre new path..." + modifiedPath);
							incrementPath = true;
						} else if (!oldStylePath) {
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							oldStylePath = true;
							logger.debug("...oldStylePath restore ...");
						} else if (!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								path = Integer.parseInt(cloudPath);
								path = path + PCHelperConstant.getRetryOdbFolderValue();
								cloudPath = path + "";
							}
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							customOldStylePath = true;
							modifiedPath = cloudPath;
							logger.debug("...customOldStylePath retryodbValue ..." + modifiedPath);
						} else if (!decreOldStylePath) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								path = Integer.parseInt(cloudPath);
								path = path - 1;
								cloudPath = path + "";
							}
							downloadurl = graphBaseUrl + userNameInPath + "/" + modifiedPath + "/" + fileName;
							decreOldStylePath = true;
							modifiedPath = cloudPath;
							logger.debug("...decreOldStylePath..." + modifiedPath);
						}
					}
				}
			} catch (Exception e) {
				retry = true;
				retryCount++;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
			} finally {
				httpGet.releaseConnection();
			}

		} while (retry && retryCount < 8);
		// Reached only after all eight passes fail; callers get null here, unlike the empty
		// strings or marker values of the other lookups.
		return null;

	}


	/**
	 * Walks a folder tree through verbose-JSON REST answers, starting at folderUrl. Each subfolder
	 * listed under d.Folders.results is keyed by its Files deferred URI, recorded once in
	 * foldersMap with its ItemCount, and then visited recursively. A folder holding more items
	 * than the configured limit adds a line with the account id, the path and the count to
	 * response, and the builder's text is returned.
	 */
	@Override
	public String checkOdbFolders(PciAuthorizationTokenElement authorizationTokenElement, String folderUrl,
			Map<String, Long> foldersMap, StringBuilder response) {
		logger.debug(".folderUrl.." + folderUrl);
		PciAuthorizationTokenElement pciTokenElement = authorizationTokenElement;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		HttpClient httpclient = null;
		HttpResponse result = null;
		HttpGet httpGet = new HttpGet(folderUrl);
		try {
			httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
			httpGet.addHeader("Accept", "application/json;odata=verbose");
			httpGet.addHeader("Content-Type", "*/*");
			if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
				httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
				logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
			}
			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
					&& port > 0) {
				logger.debug(" using proxy ...");
				final CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
				final HttpHost proxy = new HttpHost(host, port);
				final RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
				httpGet.setConfig(config);
				result = httpclient.execute(httpGet);
			} else {
				logger.debug(" without proxy ...");
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			}

			int statusCode = result.getStatusLine().getStatusCode();
			logger.debug("..........." + statusCode);
			// On 401 the method waits a minute, reloads the token and walks the same URL again;
			// that call's findings land in the shared map and builder. This call then carries on
			// with its 401 status, which skips the parse below.
			if (statusCode == 401) {
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					Thread.sleep(60000);
				} catch (InterruptedException f) {
				}
				pciTokenElement = this.office365Dao.getMSGTokenElement(1, pciTokenElement.getUserName());
				checkOdbFolders(pciTokenElement, folderUrl, foldersMap, response);
			}
			if (statusCode == 200) {
				logger.debug("  path doesnot exists ......... " + statusCode);
				String json = EntityUtils.toString(result.getEntity());
				logger.debug(json);
				JSONObject jsonObject = new JSONObject(json);
				String itemCount = jsonObject.optString("d");
				if (itemCount != null) {
					jsonObject = new JSONObject(new String(itemCount));
					String folders = jsonObject.optString("Folders");
					if (StringUtils.isNotEmpty(folders)) {
						String reslut = new JSONObject(new String(folders)).get("results").toString();
						JSONArray jsonArray = new JSONArray(new String(reslut));
						// foldersMap also serves as the visited set: a URI already present is
						// neither counted again nor descended into, which stops revisits.
						for (Object jsonObj : jsonArray) {
							JSONObject folderJson = (JSONObject) jsonObj;
							JSONObject files = folderJson.getJSONObject("Files");
							JSONObject __deferred = files.getJSONObject("__deferred");
							String folderName = __deferred.getString("uri").toString();
							if (!foldersMap.containsKey(folderName)) {
								foldersMap.put(folderName, folderJson.getLong("ItemCount"));
								logger.debug("....." + "Path "
										+ folderName.substring(folderName.lastIndexOf("("), folderName.lastIndexOf(")"))
										+ " count " + folderJson.getLong("ItemCount") + "\n");

								// A configured limit of 0 means 4500.
								int countOfFiles = PCHelperConstant.getCountOfODBFiles();
								if (countOfFiles == 0)
									countOfFiles = 4500;
								logger.debug("checking odb folders " + countOfFiles);
								if (folderJson.getLong("ItemCount") > countOfFiles) {
									// The path reported is the text from the last '(' up to, but
									// not including, the last ')' of the deferred URI.
									String path = folderName.substring(folderName.lastIndexOf("("),
											folderName.lastIndexOf(")"));
									response.append(authorizationTokenElement.getAccountId() + " Path " + path
											+ " count " + folderJson.getLong("ItemCount") + "\n");
								}
								logger.debug(folderName);

								// The child URL is the deferred Files URI with Files replaced by a
								// query that expands the subfolders; replace changes every
								// occurrence of Files in the URI.
								checkOdbFolders(pciTokenElement,
										folderName.replace("Files", "?$select=StorageMetrics&$expand=Folders"),
										foldersMap, response);
							}
						}
					}
				}

			}
		} catch (Exception e) {
			// Any error, including a missing Files or __deferred object, stops only this level;
			// entries already added stay in the map and the builder.
			logger.trace("" + e);
			logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
		} finally {
			httpGet.releaseConnection();
		}
		return response.toString();
	}

	/**
	 * The library counts as present whenever driveId is non-empty, and only then are the user and
	 * storage folders created. The result is false for an empty drive id and otherwise the result
	 * of creating the folders.
	 */
	public boolean createLibraryIfNotExistsUsingGraph(String driveId, String userNameFold, String folderPath) {

		logger.debug(" URL for  createLibraryIfNotExistsUsingGraph ........... ");

		boolean isLibraryExists = isLibraryExistsUsingGraph(driveId);
		logger.debug(isLibraryExists + "  .....isLibraryExistsUsingGraph URL ........... ");
		if (!isLibraryExists) {
			return false;
		} else {
			return createFolderInsideLibraryUsingGraph(driveId, userNameFold, folderPath);
		}

	}

	/**
	 * Creates the user folder under the drive root if missing, then the given
	 * folder inside it.
	 */
	private boolean createFolderInsideLibraryUsingGraph(String driveId, String userNameFold, String folderPath) {
		// Any Graph error in the lookup counts as absence, so the user folder is created under the
		// root and read back to get its id. The storage folder is then posted as a child of it.
		// success is true only when every call completes without a GraphServiceException; other
		// exception types are not caught here.
		boolean success = false;
		try {
			GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();
			DriveItem driveItemParent = null;
			try {
				driveItemParent = (DriveItem) graphClient
						.customRequest("/drives/" + driveId + "/root:/" + userNameFold, DriveItem.class).buildRequest()
						.get();
			} catch (GraphServiceException e) {

			}
			if (driveItemParent == null) {

				DriveItem driveItem = new DriveItem();
				driveItem.name = userNameFold;
				Folder folder = new Folder();
				driveItem.folder = folder;
				final DriveItem createdFolder = ((DriveItemCollectionRequest) graphClient.drives(driveId).root()
						.children().buildRequest()).post(driveItem);
				driveItemParent = (DriveItem) graphClient
						.customRequest("/drives/" + driveId + "/root:/" + userNameFold, DriveItem.class).buildRequest()
						.get();
			}

			DriveItem driveItem = new DriveItem();
			driveItem.name = folderPath;
			Folder folder = new Folder();
			driveItem.folder = folder;
			final DriveItem createdFolder = ((DriveItemCollectionRequest) graphClient.drives(driveId)
					.items(driveItemParent.id).children().buildRequest()).post(driveItem);
			success = true;
		} catch (GraphServiceException ee) {
			logger.error("....error trying to create folder ..." + ee.getMessage());
		}
		return success;
	}


	/**
	 * Makes no network call; a non-empty driveId is the whole test.
	 */
	private boolean isLibraryExistsUsingGraph(String driveId) {
		boolean success = false;
		if (!StringUtils.isEmpty(driveId)) {
			success = true;
		}
		return success;
	}


	/**
	 * Uploads a file to cloudStoragePath/name in a user's drive, looking up the drive from
	 * accountId by mail when no drive id is given. The SIEM and C2C flags pick the client family.
	 * With a full proxy configuration every file goes up in one PUT; otherwise files above
	 * 4,000,000 bytes use uploadGraph with replace behaviour. 200 and 201 clear the 429 counter
	 * and the user's blacklist record. This method does not check the in-memory blacklist before
	 * uploading, but its failures still add the user to it.
	 */
	@Override
	public FileStatusElement uploadToOneDriveUsingGraph(PciAuthorizationTokenElement pciTokenElement, File file,
			String uploadingFileName, String accountId, String userName, String cloudStoragePath, String driveId,
			boolean encodeFileName, boolean isSIEMClient, boolean c2cRestore) {

		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		FileStatusElement element = new FileStatusElement();
		String userNameToGetUrl = userName;
		int cloudId = 1;
		boolean uploadSuccess = false;
		if (StringUtils.isEmpty(driveId)) {
			// The drive lookup can take 90 extra seconds on a first 401. When no drive is found,
			// status false is returned without an upload.
			Drive driveForUser = getDriveForUser(1, accountId, isSIEMClient, c2cRestore);
			if (driveForUser == null) {
				element.setUploadStatus(Boolean.valueOf(false));
				return element;
			}
			driveId = driveForUser.id;

		}
		String encodedFileName = "";
		HttpClient httpclient = null;
		if (encodeFileName) {
			try {
				// URLEncoder does form encoding, so a space becomes '+' and is then turned into
				// %20, while a literal plus is already %2B. For example, 'a b+c.txt' becomes
				// 'a%20b%2Bc.txt'.
				encodedFileName = URLEncoder.encode(uploadingFileName, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {

			}
		} else {
			encodedFileName = uploadingFileName;

		}

		String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/root:/" + cloudStoragePath + "/"
				+ encodedFileName + ":/content";
		logger.debug(file.length() + "...graph url>>>>>>>>>>>" + fileUrl);
		logger.debug(userName + "..check THROTTLE_DECOR..............." + driveId);
		Response result = null;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean isProxyEnabled = false;
		int responseCode = 0;
		try {
			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
					&& port > 0) {
				isProxyEnabled = true;
				OkHttpClient okHttpClient = null;

				if (isSIEMClient) {
					okHttpClient = Graph.getInstance().getSIEMOkHttpClient();
				} else if (c2cRestore) {
					okHttpClient = C2CGraphClient.getInstance().getOkHttpClient();
				} else {
					okHttpClient = Graph.getInstance().getOkHttpClient();
				}

				// The proxy route PUTs the whole file in one request, whatever its size.
				RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
				Request request = new Request.Builder().url(fileUrl).put(body).build();
				Call call = okHttpClient.newCall(request);
				Response response = call.execute();
				responseCode = response.code();
				logger.debug("...less than 4 mb with proxy success...." + responseCode);
				response.close();
			} else {
				logger.debug(driveId + " filelengths  ss...." + file.length());

				if (file.length() > 4000000L) {

					try {
						responseCode = uploadGraph(accountId, file, cloudStoragePath, encodedFileName, driveId,
								isSIEMClient, c2cRestore);
					} catch (GraphServiceException e) {
						// A Graph error from uploadGraph waits a minute and reloads the user's
						// token element before one more call; a second Graph error goes to the
						// outer Graph catch.
						logger.error(".... exception......" + e.getMessage());
						try {
							Thread.sleep(60000);
						} catch (InterruptedException f) {
						}
						pciTokenElementTemp = this.office365Dao.getMSGTokenElement(1,
								pciTokenElementTemp.getUserName());
						final String accessToken = pciTokenElementTemp.getAccessToken();
						responseCode = uploadGraph(accountId, file, cloudStoragePath, encodedFileName, driveId,
								isSIEMClient, c2cRestore);
					}
				} else {
					OkHttpClient okHttpClient = null;

					if (isSIEMClient) {
						okHttpClient = Graph.getInstance().getSIEMOkHttpClient();
					} else if (c2cRestore) {
						okHttpClient = C2CGraphClient.getInstance().getOkHttpClient();
					} else {
						okHttpClient = Graph.getInstance().getOkHttpClient();
					}

					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);
					Response response = call.execute();
					responseCode = response.code();
					response.close();
				}
			}
			logger.debug("... success...." + responseCode);

			if (responseCode == 200 || responseCode == 201) {
				remove429Count();
				uploadSuccess = true;
				this.utilService.deleteBlackListUserByUserName(cloudId, userName);
			}

		} catch (Error ee) {
			logger.error("... error found trying to upload ... " + ee.getMessage());
		} catch (GraphServiceException ee) {
			uploadSuccess = false;
			logger.error("......graph exception ..." + ee.getMessage());
		} catch (Exception e) {
			uploadSuccess = false;
			logger.trace("" + e);
			logger.error("Exception While Writting :" + e.getMessage());
		}
		if (!uploadSuccess)
			logger.debug("Response code...:" + responseCode + " for the userName..." + userName);
		// As in write, failures other than 429, 503 and 409 add the lower-cased user to the
		// in-memory blacklist for 30 minutes.
		if (!uploadSuccess && responseCode != 429 && responseCode != 503 && responseCode != 409) {
			Set<String> blackUsersList = new HashSet<String>();
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				blackUsersList = (Set<String>) obj;
			}
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......marking user as blacklisted ..code..." + responseCode);
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 1800000L);

		}
		element.setUploadStatus(Boolean.valueOf(uploadSuccess));
		element.setUploadStatuscode(responseCode);

		return element;
	}

	/**
	 * Large-file upload into a SharePoint site's default drive. The session is created at
	 * path/encodedFileName with conflict behaviour fail, and the file is sent in 3,276,800-byte
	 * slices. It returns 201 on completion and 500 on I/O errors. Graph errors, 409 included,
	 * propagate to uploadToSPUsingGraph, which maps a 409 to success and a 404 to a site lookup.
	 */
	public static int uploadToSiteGraph(String emailId, File file, String path, String encodedFileName, String siteId) {
		int responseCode = 500;
		InputStream inputStream = null;
		try {
			GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();
			SiteRequestBuilder pbdrive1 = graphClient.sites(siteId);
			PBDriveItemUploadableProperties driveItemUploadableProperties = new PBDriveItemUploadableProperties();
			inputStream = new FileInputStream(file);
			int fileSize = inputStream.available();
			IProgressCallback callback = new IProgressCallback() {
				@Override
				public void progress(final long current, final long max) {
					logger.debug(String.format("Uploaded %d bytes of %d total bytes", new Object[] {
							Long.valueOf(current), Long.valueOf(max)
					}));
				}
			};
			AdditionalDataManager additionalDataManager = driveItemUploadableProperties.additionalDataManager();
			additionalDataManager.put("@microsoft.graph.conflictBehavior", new JsonPrimitive("fail"));
			logger.debug(path + "...graph api file upload started fail if conflict happens... " + encodedFileName);
			DriveItemCreateUploadSessionParameterSet createUploadSessionParameterSet = new DriveItemCreateUploadSessionParameterSet();
			createUploadSessionParameterSet.item = driveItemUploadableProperties;
			UploadSession uploadSession = pbdrive1.drive().root()
					.itemWithPath(path + "/" + encodedFileName)
					.createUploadSession(createUploadSessionParameterSet).buildRequest(new Option[0])
					.post();
			LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<DriveItem>(uploadSession,
					graphClient, inputStream, fileSize, DriveItem.class);

			largeFileUploadTask.upload(3276800, null, callback);
			logger.debug("graph api file upload ended ... ");
			responseCode = 201;
		} catch (IOException e) {
			logger.error(".... exception......" + e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return responseCode;
	}


	/**
	 * Uploads a file to cloudStoragePath in a SharePoint site's drive; the driveId argument is
	 * used as the site id in the /sites/{id}/drive URLs. A 404 is taken to mean the site id is
	 * stale: the site is found again by matching userName against site names, the new id is stored
	 * through UtilService, and the upload repeats with it. A 409 from either route counts as
	 * success.
	 */
	@Override
	public FileStatusElement uploadToSPUsingGraph(PciAuthorizationTokenElement pciTokenElement, File file,
			String uploadingFileName, String accountId, String userName, String cloudStoragePath, String driveId) {

		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		FileStatusElement element = new FileStatusElement();
		String userNameToGetUrl = userName;
		int cloudId = 1;
		boolean uploadSuccess = false;
		// With no id given, the id from the user's drive lookup is placed in the site URLs below.
		if (StringUtils.isEmpty(driveId)) {
			Drive driveForUser = getDriveForUser(1, accountId, false, false);
			driveId = driveForUser.id;

		}
		String encodedFileName = "";
		HttpClient httpclient = null;
		try {
			encodedFileName = URLEncoder.encode(uploadingFileName, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {

		}

		String fileUrl = "https://graph.microsoft.com/v1.0/sites/" + driveId + "/drive" + "/root:/" + cloudStoragePath
				+ "/"
				+ encodedFileName + ":/content";
		logger.debug(file.length() + "...graph url>>>>>>>>>>>" + fileUrl);
		logger.debug(userName + "..check THROTTLE_DECOR..............." + driveId);
		Response result = null;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean isProxyEnabled = false;
		int responseCode = 0;
		try {
			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
					&& port > 0) {
				isProxyEnabled = true;
				OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();

				RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
				Request request = new Request.Builder().url(fileUrl).put(body).build();
				Call call = okHttpClient.newCall(request);
				Response response = call.execute();
				responseCode = response.code();
				logger.debug("...less than 4 mb with proxy success...." + responseCode);
				response.close();
			} else {
				logger.debug(driveId + " filelengths  ss...." + file.length());

				if (file.length() > 4000000L) {

					try {
						responseCode = uploadToSiteGraph(accountId, file, cloudStoragePath, encodedFileName, driveId);
					} catch (GraphServiceException e) {
						logger.error(".... exception......" + e.getMessage());

						// On the large route the Graph code decides the next step. A 404 triggers
						// a site lookup and one more upload, and a 409 counts as 200. Anything
						// else waits a minute, reloads the token element and uploads once more.
						responseCode = e.getResponseCode();
						if (responseCode == 404) {
							logger.debug(".....username site id....." + userName);
							driveId = getSitedId(userName);
							if (driveId != null) {
								this.utilService.updateSiteId(cloudId, userName, driveId);
								responseCode = uploadToSiteGraph(accountId, file, cloudStoragePath, encodedFileName,
										driveId);
							}
						} else if (e.getResponseCode() == 409) {
							responseCode = 200;
						}

						else {
							try {
								Thread.sleep(60000);
							} catch (InterruptedException f) {
							}
							pciTokenElementTemp = this.office365Dao.getMSGTokenElement(1,
									pciTokenElementTemp.getUserName());
							final String accessToken = pciTokenElementTemp.getAccessToken();
							responseCode = uploadToSiteGraph(accountId, file, cloudStoragePath, encodedFileName,
									driveId);
						}

					}
				} else {
					OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();

					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);
					Response response = call.execute();
					responseCode = response.code();
					response.close();
				}
			}
			// A 409 from the PUT route is turned into 201, so it counts as success too.
			if (responseCode == 409) {
				responseCode = 201;
			}
			// A 404 that is still left, whether from the PUT or after the large-route handling,
			// triggers the site lookup and restarts the whole method with the new id. getSitedId
			// returns an empty string when no site matches.
			if (responseCode == 404) {
				logger.debug(".....username site id....." + userName);
				driveId = getSitedId(userName);
				if (driveId != null) {
					this.utilService.updateSiteId(cloudId, userName, driveId);
					return uploadToSPUsingGraph(pciTokenElementTemp, file, uploadingFileName, accountId, userName,
							cloudStoragePath, driveId);
				}

			}
			logger.debug("... success...." + responseCode);

			if (responseCode == 200 || responseCode == 201) {
				remove429Count();
				uploadSuccess = true;
				this.utilService.deleteBlackListUserByUserName(cloudId, userName);
			}

		} catch (Error ee) {
			logger.error("... error found trying to upload ... " + ee.getMessage());
		} catch (GraphServiceException ee) {
			uploadSuccess = false;
			logger.error("......graph exception ..." + ee.getMessage());
		} catch (Exception e) {
			uploadSuccess = false;
			logger.trace("" + e);
			logger.error("Exception While Writting :" + e.getMessage());
		}
		if (!uploadSuccess)
			logger.debug("Response code...:" + responseCode + " for the userName..." + userName);
		if (!uploadSuccess && responseCode != 429 && responseCode != 503 && responseCode != 409) {
			Set<String> blackUsersList = new HashSet<String>();
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				blackUsersList = (Set<String>) obj;
			}
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......marking user as blacklisted ..code..." + responseCode);
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 1800000L);

		}
		element.setUploadStatus(Boolean.valueOf(uploadSuccess));
		element.setUploadStatuscode(responseCode);

		return element;
	}

	/**
	 * Pages through all sites and returns the id of the one whose name matches.
	 */
	private String getSitedId(String siteName) {
		// Only sites whose webUrl contains sites/ and whose name equals siteName exactly are
		// matched, and a later match on the same page overwrites an earlier one. The next page is
		// fetched before the loop test, so a match still costs one more page request when further
		// pages exist. An empty string comes back when no page matches.
		String siteId = "";
		Graph graph = Graph.getInstance();
		GraphServiceClient<Request> graphClient = graph.getGraphClient();
		SiteCollectionPage siteCollectionPage = ((SiteCollectionRequest) graphClient.sites()
				.buildRequest(new Option[0])).get();
		List<Site> currentPageVal = null;
		SiteCollectionRequestBuilder nextPage = siteCollectionPage.getNextPage();
		do {
			currentPageVal = siteCollectionPage.getCurrentPage();
			for (final Site site : siteCollectionPage.getCurrentPage()) {
				if (site.webUrl.contains("sites/") && siteName.equals(site.name)) {
					logger.debug(site.name + "....insidennn..." + site.displayName + "...s" + site.description);
					siteId = site.id;
					logger.debug(site.webUrl + "..foundsite..." + siteId);
				}
			}
			nextPage = siteCollectionPage.getNextPage();
			if (nextPage != null) {
				siteCollectionPage = ((SiteCollectionRequest) nextPage.buildRequest(new Option[0])).get();
			}
		} while (StringUtils.isEmpty(siteId) && currentPageVal.size() > 0 && nextPage != null
				&& siteCollectionPage != null && nextPage != null);
		return siteId;
	}


	/**
	 * Deletes the whole device folder under the root of the drive named by the chunk's drive id;
	 * the folder name is derived from the chunk's device id. A missing item or a 404 counts as
	 * already deleted and returns true, while other Graph and client errors return false. The
	 * folder is read by path, read again by id for logging, then deleted by path.
	 */
	@Override
	public boolean deleteUserFolderInsidePBData(ChunkDetail chunkDetail) {
		boolean isUserDataDeleted = false;
		GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();
		String path = "";
		try {
			if (!StringUtils.isEmpty(chunkDetail.getDeviceUUID())) {
				path = getUniqueODUserFolder(chunkDetail.getDeviceUUID());
				logger.debug("....device unique id ....... " + path);
			}
			final String pbFolderItemId = chunkDetail.getDriveId();
			DriveItem item = (DriveItem) graphClient.customRequest("/drives/" + pbFolderItemId + "/root:/" + path,
					DriveItem.class).buildRequest().get();
			if (item == null) {
				logger.debug("...user data doesn't exists...." + chunkDetail.getUserName());
				return true;
			}
			logger.debug(item.folder + "....item.,..." + item.name);
			logger.debug("...folder..count..." + item.folder.childCount);
			final DriveItem userFold = graphClient.drives(pbFolderItemId).items(item.id).buildRequest().get();
			logger.debug(userFold.id + "...fold...." + userFold.folder.childCount);
			graphClient.customRequest("/drives/" + pbFolderItemId + "/root:/" + path, DriveItem.class).buildRequest()
					.delete();
			isUserDataDeleted = true;
			logger.debug("...deleted...");
		}catch (GraphServiceException e) {
			if (e.getResponseCode() == 404) {
				isUserDataDeleted = true;
				logger.debug(chunkDetail.getUserName() + "...folder not found...." + path);
			}

			else
				logger.debug(chunkDetail.getUserName() + "...GraphServiceException...." + e);
		}catch (ClientException ee) {
			ee.printStackTrace();
			logger.debug("...client exception ...." + ee.getMessage());
		}catch (Exception e) {
			logger.debug("....graph exception to delete:" + e.getMessage());
		}
		logger.debug("...trying to delete user data ..." + isUserDataDeleted);
		return isUserDataDeleted;
	}

	/**
	 * Same flow as uploadFileToODB but through writeToSP, with the user name passed in directly
	 * and storagePooldestination handed on as the site name. The returned element again carries
	 * only the status code and the encoded name, which is emptied on failure.
	 */
	@Override
	public FileStatusElement uploadFileToSP(String driveId,File encryptedFile,String userStoragepath,
			String deviceUUID,String gateWayName,String uploadingFileName,
			FileStatusElement fileStatusElement,GraphServiceClient<Request> graphClient,
			OkHttpClient okHttpClient,String storagePooldestination,String userName) {

		String encodedFileName = "";
		FileStatusElement element=new FileStatusElement();

		logger.debug("...inside uploade...");
		String pbFolderName = this.office365Dao.getOdbFolderName(1);
		if (StringUtils.isEmpty(pbFolderName)) {
			pbFolderName = "PB";
		}
		logger.debug("%^%^%^%^%^%^%^ AFTER...." + uploadingFileName);
		encodedFileName = convertStringTOBase64(uploadingFileName).replaceAll("/", "_");
		FileStatusElement writeElement = writeToSP(driveId,encryptedFile, userName, userStoragepath, encodedFileName,
				pbFolderName, deviceUUID, gateWayName, fileStatusElement, graphClient, okHttpClient,storagePooldestination);
		boolean uploadSuccess = writeElement.isUploadStatus();
		element.setUploadStatuscode(writeElement.getUploadStatuscode());
		if (!uploadSuccess)
			encodedFileName = "";
		element.setEncodedFileName(encodedFileName);

		return element;

	}

	/**
	 * Large-file upload used by writeToSP and its retryWrite. It creates a session at
	 * userFolder/path/encodedFileName with conflict behaviour replace and sends slices of 327,680
	 * × 10 = 3,276,800 bytes. It returns 201 on completion, 409 when Graph still reports a
	 * conflict, and 500 on I/O errors. Other Graph errors are rethrown to the caller, which waits
	 * a minute and tries once more.
	 */
	public static int uploadPBGraph(File file,String userFolder, String path, String encodedFileName, String driveId) {
		int responseCode = 500;
		InputStream inputStream = null;
		GraphServiceClient<Request> graphClient = null;
		try {
			graphClient = OneDriveUtil.getGraphClient();
			DriveRequestBuilder pbdrive1 = graphClient.drives(driveId);
			PBDriveItemUploadableProperties driveItemUploadableProperties = new PBDriveItemUploadableProperties();
			inputStream = new FileInputStream(file);
			int fileSize = inputStream.available();
			IProgressCallback callback = new IProgressCallback() {
				@Override
				public void progress(final long current, final long max) {
					logger.debug(String.format("Uploaded %d bytes of %d total bytes", new Object[] {
							Long.valueOf(current), Long.valueOf(max)
					}));
				}
			};
			AdditionalDataManager additionalDataManager = driveItemUploadableProperties.additionalDataManager();
			additionalDataManager.put("@microsoft.graph.conflictBehavior", new JsonPrimitive("replace"));
			logger.debug(path + "...graph api file upload started fail if conflict happens... " + encodedFileName);
			DriveItemCreateUploadSessionParameterSet createUploadSessionParameterSet = new DriveItemCreateUploadSessionParameterSet();
			createUploadSessionParameterSet.item = driveItemUploadableProperties;
			UploadSession uploadSession = pbdrive1.root()
					.itemWithPath(userFolder+"/" +path + "/" + encodedFileName)
					.createUploadSession(createUploadSessionParameterSet).buildRequest(new Option[0])
					.post();
			LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<DriveItem>(uploadSession,
					graphClient, inputStream, fileSize, DriveItem.class);

			largeFileUploadTask.upload(327680*10, null, callback);
			logger.debug("graph api file upload ended ... ");
			responseCode = 201;
		}catch (GraphServiceException e) {
			graphClient=null;
			logger.error("Graph excecption:",e.getMessage());
			if (e.getResponseCode() == 409) {
				responseCode = 409;
				logger.error("inside conflict exception so return.");
			} else {
				throw e;
			}
		}catch (IOException e) {
			logger.error(".... exception......" + e.getMessage());
		}
		finally {
			graphClient=null;
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return responseCode;
	}

	/**
	 * Counterpart of write for these uploads. It has the same blacklist check, size-based route
	 * and status handling as write. A 401 retries without reloading a token, and no item id is
	 * read from the PUT response, so fileStatusElement gets at most the already-exists flag here.
	 */
	private FileStatusElement writeToSP(String driveId,File file,String userName,String cloudStoragePath,
			String encodedFileName,
			String pbFolderName,String deviceUUID,String gateWayName,
			FileStatusElement fileStatusElement,GraphServiceClient<Request> graphClient,
			OkHttpClient okHttpClient,String siteName) {



		FileStatusElement element=new FileStatusElement();
		String userNameToGetUrl=userName;
		int cloudId=1;
		boolean uploadSuccess=false;
		// Without a device id the raw user name stays as the folder name, unlike write, which
		// leaves the folder empty in that case.
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameToGetUrl=getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... "+userNameToGetUrl);
		}
		if(StringUtils.isEmpty(driveId)) {
			element.setUploadStatus(false);
			return element;
		}
		String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/root:/"+userNameToGetUrl +"/" +cloudStoragePath + "/"
				+ encodedFileName + ":/content";
		logger.debug(file.length()+"...graph url>>>>>>>>>>>" + fileUrl);
		logger.debug("..check THROTTLE_DECOR..............." +driveId+"...use.."+userNameToGetUrl+"..path.." 
				+cloudStoragePath+"..enc.."+encodedFileName);
		CloseableHttpResponse closeableHttpResponse=null;
		CloseableHttpClient httpclient = null;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean isProxyEnabled=false;
		int responseCode=0;
		try {
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				Set<String> blackUsersList = (Set<String>) obj;
				if (blackUsersList.contains(StringUtils.lowerCase(userName))) {
					logger.debug("...user is blacklisted.... " + userName);
					element.setUploadStatus(Boolean.valueOf(false));
					element.setUploadStatuscode(555);
					return element;
				}
			}
			if(!StringUtils.isEmpty(driveId)) {
				// As in write, both branches of this test run the same upload steps; the large
				// route calls uploadPBGraph once more after a minute if it throws a Graph error.
				if(!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host) && port>0) {
				
				httpclient = HttpClients.createDefault();	
				logger.debug(" filelengths ...." + file.length());
				if (file.length() > 4000000L) {
					try {
						responseCode = uploadPBGraph(file, userNameToGetUrl,cloudStoragePath, encodedFileName, driveId);
					} catch (GraphServiceException e) {
						logger.error(".... exception......" + e.getMessage());
						try {
							Thread.sleep(60000);
						} catch (InterruptedException f) {
						}
						responseCode = uploadPBGraph(file, userNameToGetUrl,cloudStoragePath, encodedFileName, driveId);
					}
					logger.debug("... large fileuploaded usinggraph...." + responseCode);
				}else {
					logger.debug("..uploading small file... ");
					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);
					Response result = call.execute();
					responseCode = result.code();
					logger.debug("...fileuploaded usinggraph...." + responseCode);
					result.close();
				}
			} else {
				httpclient = HttpClients.createDefault();
				logger.debug(" filelengths ...." + file.length());
				if (file.length() > 4000000L) {
					try {
						responseCode = uploadPBGraph(file, userNameToGetUrl,cloudStoragePath, encodedFileName, driveId);
					} catch (GraphServiceException e) {
						logger.error(".... exception......" + e.getMessage());
						try {
							Thread.sleep(60000);
						} catch (InterruptedException f) {
						}
						responseCode = uploadPBGraph(file, userNameToGetUrl,cloudStoragePath, encodedFileName, driveId);
					}
					logger.debug("... large fileuploaded usinggraph...." + responseCode);
				}else {
					logger.debug("..uploading small file... ");
					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);
					Response result = call.execute();
					responseCode = result.code();
					logger.debug("...fileuploaded usinggraph...." + responseCode);
					result.close();
				}
			}
		}else {
			logger.error("..driveid is empty.... so return 403");
			responseCode=403;
		}
		String pathTobeCreated = cloudStoragePath;
		if (!StringUtils.isEmpty(userNameToGetUrl)) {
			pathTobeCreated = userNameToGetUrl + "/" + cloudStoragePath;
		}
		// Only 200 and 201 count as success here. A 409 from uploadPBGraph or from the PUT goes
		// through the generic branch below to retryWrite.
		if (responseCode != 200 && responseCode != 201) {
			// A 401 waits a minute and retries with the same clients; no token element is reloaded
			// on this path.
			if (responseCode == 401) {
				uploadSuccess = false;
				logger.error(" ... token expired so try after 1 min ... ");
				try {
					Thread.sleep(60000);
				} catch (InterruptedException f) {
				}
				uploadSuccess = retryWrite(file, userNameToGetUrl, cloudStoragePath, encodedFileName, pbFolderName,
						isProxyEnabled, gateWayName, fileStatusElement, userName, driveId, graphClient, okHttpClient);
			} else {
				BlackListUser blackListUserObj=this.utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName, gateWayName);
				if (responseCode == 403) {
					try {
						logger.debug("%%%%%%%%%%%%%%%%%%%%%%%%%%%INSIDE403..................." + pathTobeCreated);
						boolean success = createLibraryIfNotExistsUsingGraph(driveId, userNameToGetUrl,
								cloudStoragePath);
						uploadSuccess = false;
						if (success) {
							uploadSuccess = retryWrite(file, userNameToGetUrl, cloudStoragePath, encodedFileName,
									pbFolderName, isProxyEnabled, gateWayName, fileStatusElement, userName, driveId,graphClient, okHttpClient);
						} else {
							this.utilService.updateUserBackupTargetStatus(cloudId, userName, 403);
							String userBlockedForWrite = "403_" + userName;
							obj = MemoryStore.get(userBlockedForWrite);
							if (obj == null) {
								MemoryStore.add(userBlockedForWrite, userName, 1800000L);
								if (blackListUserObj == null) {
									BlackListUser blackListUser = new BlackListUser();
									blackListUser.setResponseCode("403");
									blackListUser.setUserName(userName);
									blackListUser.setLocalHost(PCHelperConstant.getComponentName());
									this.utilService.saveBlackListUser(cloudId, blackListUser);
								}
							}
						}
					} catch (Exception e) {
						logger.error("..responseCode 403..... " + e.getMessage());
						logger.error("..responseCode 403..... " + e);
					}
				} else if (responseCode == 404) {
					logger.debug("...before calling createLibraryIfNotExistsUsingGraph... " + pathTobeCreated);
					boolean success = createLibraryIfNotExistsUsingGraph(driveId, userNameToGetUrl,
							cloudStoragePath);
					// A failed folder creation is tried once more right away, without a token
					// reload, and only a second failure records the 404.
					if (!success) {
							success = createLibraryIfNotExistsUsingGraph(driveId, userNameToGetUrl, cloudStoragePath);
							if (success) {
								uploadSuccess = retryWrite(file, userNameToGetUrl, cloudStoragePath, encodedFileName,
										pbFolderName, isProxyEnabled, gateWayName, fileStatusElement, userName,
										driveId,graphClient, okHttpClient);
							} else {
								this.utilService.updateUserBackupTargetStatus(cloudId, userName, 404);
								logger.debug(" user not mapped .... " + userName);
								uploadSuccess = false;
								String userBlockedForWrite = "404_" + userName;
								obj = MemoryStore.get(userBlockedForWrite);
								if (obj == null) {
									MemoryStore.add(userBlockedForWrite, userName, 1800000L);
									if (blackListUserObj == null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("404");
										blackListUser.setUserName(userName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										this.utilService.saveBlackListUser(cloudId, blackListUser);
									} else if (!blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
										this.utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName,"404");
									}
								} else if (blackListUserObj != null
										&& !blackListUserObj.getResponseCode().equalsIgnoreCase("404")) {
									this.utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName, "404");

								}
							}
					} else {
						logger.debug("...why failed ..." + responseCode);
						uploadSuccess = false;
						uploadSuccess = retryWrite(file, userNameToGetUrl, cloudStoragePath, encodedFileName,
								pbFolderName, isProxyEnabled, gateWayName, fileStatusElement, userName, driveId,graphClient,
								okHttpClient);
					}
				} else if (responseCode == 400) {
					String chunkPath = userNameToGetUrl + "/" + cloudStoragePath;
					uploadSuccess = checkIfFileAlreadyExists(userNameToGetUrl, chunkPath, encodedFileName,
							pbFolderName, proxyUserName, password, host, port, driveId);
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);
				} else if (responseCode != 200 || responseCode != 201) {
					logger.debug("... why failed ..." + responseCode);
					if (responseCode == 429) {
						try {
							String value="";
							try {
								Object countOf429 = MemoryStore.get(COUNT_429);
								logger.debug("....429 get count "+countOf429);
								if (countOf429 != null) {
									int count = ((Integer) countOf429).intValue();
									count++;
									logger.debug("....429 adding count "+count);
									MemoryStore.add(COUNT_429, count++, 1800000L);
								} else {
									logger.debug("....429 user ading count 1");
									MemoryStore.add(COUNT_429, 1, 1800000L);
								}
							}catch (Exception e) {
								logger.trace("" + e);
								logger.error("Exception While adding in 429 count :" + e.getMessage());
							}
							value = closeableHttpResponse.getFirstHeader("Retry-After").getValue();
							logger.debug("*****************429head**************************"+value);
							long waitTime = Long.parseLong(value);
							long addn429wait=PCHelperConstant.getAddn429WaitMultiplier();
							long millis = addn429wait*waitTime * 1000;
							closeResponse(closeableHttpResponse);
							closeHttpClient(httpclient);
							logger.debug("...Sleeping for " + waitTime + "..milli..."+millis+"....for userName..." + userName);
							logger.debug("...PB429User..."+userName+"...resp code..."+responseCode+"..odbwait.."+waitTime+"..pbwait.."+addn429wait+"..millis to wait.."+millis);
							sleepForGivenTime(millis);
							logger.debug("...sleep completed........for userName..." + userName);
						} catch (Exception e) {
							logger.trace("" + e);
							logger.error("Exception While Writting :" + e.getMessage());
						}

					}
					uploadSuccess = false;
					uploadSuccess = retryWrite(file, userNameToGetUrl, cloudStoragePath, encodedFileName, pbFolderName,
							isProxyEnabled, gateWayName, fileStatusElement, userName, driveId,graphClient, okHttpClient);
				} 
			}
		}else {
			// Success clears the 429 counter and the user's blacklist record, and a 200 also flags
			// the chunk as already present.
			logger.debug("..graph success writing..." + responseCode);
			remove429Count();
			uploadSuccess = true;
			if (responseCode == 200) {
				fileStatusElement.setChunkAlreadyExist(uploadSuccess);
			}
			this.utilService.deleteBlackListUserByUserName(cloudId, userName);
		}
	} catch (GraphServiceException ee) {
		uploadSuccess = false;
		logger.error("......graph exception ..." + ee.getMessage());
	} catch (Exception e) {
		uploadSuccess = false;
		logger.trace("" + e);
		logger.error("Exception While Writting :" + e.getMessage());
		uploadSuccess = retryWrite(file, userNameToGetUrl, cloudStoragePath, encodedFileName, pbFolderName,
				isProxyEnabled, gateWayName, fileStatusElement, userName, driveId, graphClient , okHttpClient);
	} finally {
		closeResponse(closeableHttpResponse);
		closeHttpClient(httpclient);
	}

	if (!uploadSuccess)
		logger.debug("Response code...:" + responseCode + " for the userName..." + userName);
	// Same in-memory blacklisting as write, based on the first attempt's code.
	if (!uploadSuccess && responseCode != 429 && responseCode != 503 &&responseCode!=409) {
		Set<String> blackUsersList = new HashSet<String>();
		Object obj = MemoryStore.get(BLACK_LIST_USERS);
		if (obj != null) {
			blackUsersList = (Set<String>) obj;
		}
		blackUsersList.add(userName.toLowerCase());
		logger.debug("......marking user as blacklisted ..code..." + responseCode);
		MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 1800000L);

	}
	element.setUploadStatus(uploadSuccess);
	element.setUploadStatuscode(responseCode);
	return element;
}
	/**
	 * Retry loop for writeToSP, with the same code handling as the other retryWrite. 401 and
	 * exceptions count one pass each, up to three; 429 sleeps its Retry-After once and stops; 403
	 * and 404 record the user and stop; 400 checks for an existing chunk; any other code stops as
	 * a failure. Large files go through uploadPBGraph, with one more call after a minute on a
	 * Graph error, and no item id is read on success.
	 */
	private boolean retryWrite(File file, String encodedFolderPath,
			String cloudStoragePath,String encodedFileName,
			String pbFolderName,boolean proxyEnabled,String gateWayName,
			FileStatusElement fileStatusElement,String retryUserName,String driveId,GraphServiceClient<Request> graphClient,OkHttpClient okHttpClient) {
		boolean retry;
		int retryCount = 0;
		int sleepMultiplier = 1;
		int cloudId=1;
		long sleepTime = 60000 * sleepMultiplier;

		Response response=null;
		boolean uploadSuccess=false;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		do {
			retry = false;
			uploadSuccess=true;
			try {
				String fileUrl = "https://graph.microsoft.com/v1.0/drives/" + driveId + "/root:/"+encodedFolderPath +"/"+cloudStoragePath+"/"
						+ encodedFileName + ":/content";
				logger.debug("..RETRY THROTTLE_DECOR..............." );
				int responseCode=0;
		
				if (!proxyEnabled) {
					if (file.length() > 4000000L) {
						try {
							// uploadPBGraph answers 409 for a conflict, and in this loop that code
							// reaches the generic branch and stops the loop as a failure.
							responseCode = uploadPBGraph(file, encodedFolderPath,cloudStoragePath, encodedFileName, driveId);
						} catch (GraphServiceException e) {
							logger.error(".... exception......" + e.getMessage());
							try {
								Thread.sleep(60000);
							} catch (InterruptedException f) {
							}
							responseCode = uploadPBGraph(file, encodedFolderPath,cloudStoragePath, encodedFileName, driveId);
						}

					} else {
						RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
						Request request = new Request.Builder().url(fileUrl).put(body).build();
						Call call = okHttpClient.newCall(request);
						response = call.execute();
						responseCode = response.code();

					}
				} else {
					RequestBody body = RequestBody.create(FileUtils.readFileToByteArray(file));
					Request request = new Request.Builder().url(fileUrl).put(body).build();
					Call call = okHttpClient.newCall(request);
					response = call.execute();
					responseCode = response.code();
					logger.debug("...less than 4 mb with proxy success...." + responseCode);
				}
				logger.debug("Response status code: " + responseCode);
				if (responseCode == 401) {
					logger.error(" ... token expired so try after 1 min ... ");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException f) {
					}
					uploadSuccess=false;
					retry = true;
					retryCount++;
				} else if (responseCode == 429) {
			
					uploadSuccess = false;
					retry = true;
					retryCount = 3;
					try {
						String value = "";
						Headers headers =null;
						// Only the PUT route sets response, and uploadPBGraph never returns 429,
						// so the header is read from a PUT response here.
						headers = response.headers();
						value = headers.get("Retry-After");
						logger.debug("*****************429head**************************"+value);
						long waitTime = Long.parseLong(value);
						String userBlockedForWrite = "429_" + retryUserName;

						Object obj = MemoryStore.get(userBlockedForWrite);
						if (obj == null) {
							MemoryStore.add(userBlockedForWrite, retryUserName, waitTime * 1000);
							if(this.utilService.getBlackListUserbyNameAndLocalHost(cloudId,retryUserName,gateWayName)==null) {
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("429");
								blackListUser.setUserName(retryUserName);
								blackListUser.setLocalHost(gateWayName);
								blackListUser.setWaitTime(waitTime);
								this.utilService.saveBlackListUser(cloudId,blackListUser);
							}
						} 
						long millis = waitTime * 1000;
					
						logger.debug("...Sleeping for " + waitTime + "..milli..."+millis+"....for userName..." + retryUserName);
				
						sleepForGivenTime(millis);
					}catch (Exception e) {
						logger.debug("Exception while retry....."+e.getMessage());
						logger.debug("Exception while retry....."+e);
					}
					
				}
				else if (responseCode == 403) {
					String userBlockedForWrite = "403_" + retryUserName;
					this.utilService.updateUserBackupTargetStatus(cloudId, retryUserName, 403);
					Object obj = MemoryStore.get(userBlockedForWrite);
					if (obj == null) {
						MemoryStore.add(userBlockedForWrite, retryUserName, 1800000L);
						if(this.utilService.getBlackListUserbyNameAndLocalHost(cloudId,retryUserName,gateWayName)==null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("403");
							blackListUser.setUserName(retryUserName);
							blackListUser.setLocalHost(gateWayName);
							this.utilService.saveBlackListUser(cloudId,blackListUser);
						}
					}
					uploadSuccess = false;
				} else if (responseCode == 404) {
					String userBlockedForWrite = "404_" + retryUserName;
					this.utilService.updateUserBackupTargetStatus(cloudId, retryUserName, 404);
					Object obj = MemoryStore.get(userBlockedForWrite);
					if (obj == null) {
						MemoryStore.add(userBlockedForWrite, retryUserName, 1800000L);
						if(this.utilService.getBlackListUserbyNameAndLocalHost(cloudId,retryUserName,gateWayName)==null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("404");
							blackListUser.setUserName(retryUserName);
							blackListUser.setLocalHost(PCHelperConstant.getComponentName());
							this.utilService.saveBlackListUser(cloudId,blackListUser);
						}
					}
					uploadSuccess = false;
				}else if (responseCode == 400) {
						
					String chunkPath=encodedFolderPath+"/" +cloudStoragePath;
										uploadSuccess=checkIfFileAlreadyExists(encodedFolderPath, chunkPath, encodedFileName, pbFolderName,
											proxyUserName, password, host, port, driveId);
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);
				} else if (responseCode!=200 || responseCode!=201 ) {
					
					// 503 with Retry-After records a guard key and a blacklist record for the
					// advertised wait, but does not sleep.
					if(responseCode == 503) {
						if(response!=null && response.headers().get("Retry-After")!=null) {
							String value ="";
							Headers headers =null;
							headers = response.headers();
							value = headers.get("Retry-After");
							try {
								logger.debug("*****************503 head**************************"+value);
								long waitTime = Long.parseLong(value);
								String userBlockedForWrite = "503_" + retryUserName;
								Object obj = MemoryStore.get(userBlockedForWrite);
								if (obj == null) {
									MemoryStore.add(userBlockedForWrite, retryUserName, waitTime * 1000);
									if(this.utilService.getBlackListUserbyNameAndLocalHost(cloudId,retryUserName,gateWayName)==null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("503");
										blackListUser.setUserName(retryUserName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										this.utilService.saveBlackListUser(cloudId,blackListUser);
									}
								} 
							}catch (Exception e) {
								logger.debug("Exception while retry....."+e.getMessage());
								logger.debug("Exception while retry....."+e);
							}
							logger.debug("......retry for 503...... "+value);
						}else {
							logger.debug("result is null and status code is 503....");
						}
						
					}
					uploadSuccess=false;
					retry = true;
					retryCount=3;
				}
				// 200 or 201 deletes the user's blacklist record; no item id is read in this
				// overload.
				if (responseCode==200 || responseCode==201  ) {
					uploadSuccess=true;
					this.utilService.deleteBlackListUserByUserName(cloudId, retryUserName);
				}
			}
			catch (UnknownHostException e) {
				logger.error("unknown host exception .... " + e.getMessage());
				logger.error("unknown host exception .... " + e);
				uploadSuccess = false;
				retry = true;
				retryCount = 2;
			}catch (SocketException e) {
				logger.error("....SocketException exception .... " + e.getMessage());
				logger.error("....SocketException exception .... " + e);
				uploadSuccess = false;
				retry = true;
				retryCount = 2;
			}
			catch (Exception e) {
				uploadSuccess =  false;
				retry = true;
				retryCount++;
				// Wait 1 minute, double the wait time each retry
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retrying Writting :" + e.getMessage());
			}
		} while (retry && retryCount < 3);

		return uploadSuccess;
	}
}
