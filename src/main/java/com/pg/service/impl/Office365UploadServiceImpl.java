/*
 * Uploads encrypted chunk files to a remote document library over its REST interface with bearer
 * tokens, and decides each outcome from the HTTP status code. uploadFileToODB hashes the chunk
 * name and hands it to write, which posts once and then, by status, refreshes the token, creates
 * the target folder, checks for an existing copy or waits out throttling before passing the upload
 * to the retryWrite loop. Failures are recorded in shared MemoryStore entries (a set of blocked
 * user names, per-user code keys, a 429 counter) and in blacklist rows through utilService, and a
 * 200 removes the stored row. The remaining methods count items in a folder, find and delete a
 * stored chunk by probing neighbouring numbered folders, and walk a folder tree collecting item
 * counts. Apart from deleteEntryForBackup, each request uses a credentialed proxy client when
 * proxy user, password, host and a positive port are all configured, and HttpClientUtil's SSL
 * client otherwise.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.domain.BlackListUser;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.LocalFileSystemService;
import com.pg.service.Office365UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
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

public class Office365UploadServiceImpl implements Office365UploadService {

	private static Logger logger = LogManager.getLogger(Office365UploadServiceImpl.class);
	/**
	 * Assigned only through setFileDao and read by getThreadSize.
	 */
	private FileDao fileDao;
	/**
	 * Assigned only through setOffice365Dao; supplies folder names, token refreshes and folder
	 * creation to the upload, count and delete paths.
	 */
	private Office365Dao office365Dao;
	/**
	 * Injected by Spring and also assignable through setFileEncryptionService; both routes write
	 * the same field.
	 */
	@Autowired
	private FileEncryptionService fileEncryptionService;
	@Autowired
	private LocalFileSystemService localFileSystemService;
	/**
	 * Handles token persistence, backup-target status updates and the stored blacklist rows,
	 * always with cloud id 1 in this class.
	 */
	@Autowired
	private UtilService utilService;
	private static final String FOLDER_CREATION_FALSE_REFRESH_TOKEN = "Sucess for creating folder is false so refreshh the token";
	// Static variable for bearer
	private static final String BEARER = "Bearer ";
	
	/**
	 * Path segment placed between the configured base URL and the cloud name in
	 * deleteEntryForBackup.
	 */
	private static final String PARACLOUD_CLOUD_PATH = "/paracloud/cloud/";

	/**
	 * MemoryStore key for a Set of lower-cased user names that write refuses to upload for; write
	 * stores the set with a time argument of 1800000 ms, 30 minutes.
	 */
	private static final String BLACK_LIST_USERS = "BlackListUsers";
	/**
	 * MemoryStore key for an Integer counting 429 responses on write's first attempt;
	 * remove429Count deletes it after a 200.
	 */
	private static final String COUNT_429 = "CountOf429";

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Decodes Base64 text and reads the bytes as UTF-8, e.g. "aGk=" becomes "hi". Java requires
	 * every runtime to support UTF-8, so the catch branch, which would return the input unchanged,
	 * is not reached for this charset name.
	 */
	protected String decodeBase64UTFString(String encodedString) {

		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}

		return decodedString;
	}

	/**
	 * Returns a new element rather than the caller's fileStatusElement, which is passed on to
	 * write and may get its chunk-already-exists flag set there. The encoded name stays empty when
	 * the token element or access token is missing or when the upload fails, so callers can read
	 * an empty name as "not stored". Status code and login id are copied from write's result only
	 * when an upload was attempted.
	 */
	@Override
	public FileStatusElement uploadFileToODB(String accessToken, PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
			String cloudStoragePath,String deviceUUID, String gateWayName, String uploadingFileName,FileStatusElement fileStatusElement,
			boolean isChunkDeleteProcessStarted, boolean isSync) {
		String encodedFileName = "";
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		FileStatusElement element = new FileStatusElement();
		String accessTokenTemp = accessToken;
		 
		if (pciTokenElementTemp != null) {
			String userName = pciTokenElementTemp.getUserName();
			String accountId = pciTokenElementTemp.getAccountId();
			if (!StringUtils.isEmpty(accessTokenTemp)) {
				
				// The folder name comes from the DAO for cloud id 1 and falls back to "PB" when
				// empty; getCountOfFilesInFolder and getFilePathToDelete use the DAO value without
				// this fallback.
				String pbFolderName = office365Dao.getOdbFolderName(1);
				if (StringUtils.isEmpty(pbFolderName)) {
				    pbFolderName = "PB";
				}
				 
				logger.debug("%^%^%^%^%^%^%^ AFTER...." + uploadingFileName);
				// The remote name is the MD5 of the chunk name in Base64 with its padding cut off,
				// and "/" becomes "_" because the name is placed inside the request URL; a 16-byte
				// digest gives 24 Base64 characters, so 22 remain.
				encodedFileName = convertStringTOBase64(uploadingFileName).replaceAll("/", "_");
				
				
			       // The "_1" suffix gives this chunk a remote name distinct from its plain hashed
			       // name, e.g. 22 hash characters plus "_1" make 24.
			       if(isChunkDeleteProcessStarted) {
			            encodedFileName = encodedFileName+"_1"; 
			        }
				// uploadAdminAcc is passed as false, so write starts from an empty user folder
				// that only its device or sync rule can fill.
				FileStatusElement writeElement = write(pciTokenElementTemp.getSharePointUrl(), accessTokenTemp, encryptedFile, accountId, userName,
						pciTokenElementTemp, cloudStoragePath, encodedFileName, false,pbFolderName,deviceUUID ,gateWayName,fileStatusElement,isSync);
				boolean uploadSuccess = writeElement.isUploadStatus();
				element.setUploadStatuscode(writeElement.getUploadStatuscode());
				if(!StringUtils.isEmpty(writeElement.getOdbLoginId())) {
					logger.debug("..........."+writeElement.getOdbLoginId());
					element.setOdbLoginId(writeElement.getOdbLoginId());
				}
				// Blanking the name is the failure signal the caller gets alongside the status
				// code.
				if (!uploadSuccess) {
					encodedFileName = "";
				}
				element.setEncodedFileName(encodedFileName);
			}
		}

		return element;
	}

	/**
	 * Strips the last "_..." part before the extension: for "abc_12.enc" the text "_12" is
	 * removed, giving "abc.enc"; with no "." it cuts from the last "_" to the end. String.replace
	 * removes every occurrence of that text, so "a_1b_1.x" becomes "ab.x". When the last "." comes
	 * before the last "_", as in "a.b_c", substring throws, the catch logs it and the name comes
	 * back unchanged.
	 */
	private String getEncodedName(File encryptedFile) {
		
		String encryptedFileName = encryptedFile.getName();
		logger.debug("%^%^%^%^%^%^%^ BEFORE...." + encryptedFileName);
		try {
			if (encryptedFile.getName().contains("_")) {
				String charToRemove = "";
				if (encryptedFile.getName().contains(".")) {
					charToRemove = encryptedFile.getName().substring(encryptedFile.getName().lastIndexOf("_"),
							encryptedFile.getName().lastIndexOf("."));
				} else {
					charToRemove = encryptedFile.getName().substring(encryptedFile.getName().lastIndexOf("_"),
							encryptedFile.getName().length());
				}
				logger.debug("%^%^%^%^%^%^%^ REMOVING CHAR .... " + charToRemove);
				encryptedFileName = encryptedFileName.replace(charToRemove, "");
				
			}  

		} catch (Exception e) {
			logger.error("error in Encoding the chunk name " + encryptedFileName+e.getMessage());
			logger.trace(""+e);
		}
		return encryptedFileName;
	}

	// Folder name built from the first 8 bytes of the id's MD5 string, written in base 36
	private static String getUniqueODUserFolder(String uniqueId) {
		String convertedString = "";
		if (!StringUtils.isEmpty(uniqueId)) {
			String md5Val = MD5Generator.generateMD5OfString(uniqueId);
			// getBytes uses the platform charset and ByteBuffer reads big-endian, so the long can
			// be negative and the folder name then starts with "-". An empty id gives "", and the
			// same id always yields the same folder, which lets the upload, count and delete paths
			// meet in one place.
			Long l = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			convertedString = Long.toString(l, 36);
		}
		return convertedString;
	}

	/**
	 * Makes one upload attempt and reacts to its status: 401 refreshes and saves the token, 403
	 * and 404 try to create the folder path, 400 checks whether the file is already there, 429
	 * sleeps for Retry-After, and the resolved cases hand over to retryWrite. The returned element
	 * carries the login id, the success flag and the status code of this first attempt, not of any
	 * retry. A failure other than 429 or 503 adds the user to the in-memory blocked set.
	 */
	private FileStatusElement write(String sharePointURL, String token, File file, String accountId, String userName,
			PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath, String encodedFileName,
			boolean uploadAdminAcc,String pbFolderName,String deviceUUID,String gateWayName,FileStatusElement fileStatusElement,boolean isSync) {
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		FileStatusElement element=new FileStatusElement();
		String userNameToGetUrl = userName;
		String tokenTemp = token;
		int cloudId=1;
		boolean uploadSuccess = false;
		// uploadFileToODB passes false, so this clears the user part of the folder path before the
		// device or sync rule picks one.
		if (!uploadAdminAcc) {
			userNameToGetUrl = "";
		}
		 // A non-sync backup goes to a folder derived from deviceUUID and a sync to one derived
		 // from the user name; with neither present the folder part stays empty.
		 if(!StringUtils.isEmpty(deviceUUID) && !isSync) {
		 	userNameToGetUrl = getUniqueODUserFolder(deviceUUID); 
			logger.debug("....device unique id ....... " + userNameToGetUrl);
		 }else if(!StringUtils.isEmpty(userName ) && isSync) {
			 userNameToGetUrl = getUniqueODUserFolder(userName);
			  logger.debug("device unique id : " + userNameToGetUrl);
		 }
		// Set before any request so the login id is returned even when the blocked-user check
		// exits early.
		element.setOdbLoginId(accountId);
		String uploadurl = PCHelperConstant.getZallaviaLibraryUrl(sharePointURL, accountId, userNameToGetUrl, cloudStoragePath,pbFolderName);
	    // The encoded name goes into the quoted url parameter without further escaping, which is
	    // why "/" was replaced before this point.
	    String fileUrl = uploadurl + "/Files/add(overwrite=false,url='" + encodedFileName + "')";
		logger.debug(file.length() + "...url>>>>>>>>>>>" + fileUrl);
		HttpPost httpPost = new HttpPost(fileUrl);
		 
		// The body streams the encrypted file as it is, with a wildcard content type.
		httpPost.setEntity(new FileEntity(file, "*/*"));
		httpPost.addHeader("Authorization", BEARER + tokenTemp);
		httpPost.addHeader("Accept", "application/json;odata=verbose");
		// A configured decoration value is sent as the User-Agent header; with none configured the
		// client's default is sent.
		if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
			 httpPost.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
			 logger.debug("..add THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
		 }
		logger.debug("..check THROTTLE_DECOR...............");
		HttpResponse result = null;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		 boolean isProxyEnabled = false;
		 int responseCode=0;
		CloseableHttpClient proxyClient = null;
		try {
			// A user already in the blocked set gets no request; the element returns with status
			// false and no status code set, and the code after the try block is skipped, though
			// the finally block still runs.
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				Set<String> blackUsersList = (Set<String>) obj;
				if (blackUsersList.contains(StringUtils.lowerCase(userName))) {
					logger.debug("...user is blacklisted.... " + userName);
					element.setUploadStatus(false);
					return element;
				}
			}
			 
			// All four proxy settings are needed; one blank value sends the request directly
			// through HttpClientUtil.
			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
					&& port > 0) {
				isProxyEnabled = true;
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(proxyUserName, password));
				CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
				// Kept so the finally block can close this per-call client; the HttpClientUtil
				// client is not closed here.
				proxyClient = httpclient;

				HttpHost proxy = new HttpHost(host, port);
				int timeout = 10;
				// 10 s limits for connecting, leasing a pooled connection and waiting on the
				// socket; the direct path uses HttpClientUtil's own settings.
				RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
						.setConnectionRequestTimeout(timeout * 1000)
						.setSocketTimeout(timeout * 1000).setProxy(proxy).build();

				httpPost.setConfig(config);
				result = httpclient.execute(httpPost);
			} else {
				HttpClient httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpPost);
			}

			responseCode = result.getStatusLine().getStatusCode();
			logger.debug(result.getStatusLine().getReasonPhrase() + "...Response status code for user : "
					+ userNameToGetUrl + "....." + responseCode);
			// The folder path created on 403 or 404 includes the user folder when there is one,
			// e.g. "k3x/12" for user folder "k3x" and storage path "12".
			String pathTobeCreated = cloudStoragePath;
			if (!StringUtils.isEmpty(userNameToGetUrl)) {
				pathTobeCreated = userNameToGetUrl + "/"
						+ cloudStoragePath;
			}
			// On 401 the refreshed token is saved to the service-account record or to the user's
			// record before the retry, so later calls start from it; a null refresh leaves the
			// upload failed with no retry.
			if (responseCode == 401) {
				uploadSuccess = false;
				// 401
				pciTokenElementTemp = office365Dao.getAccessToken(pciTokenElementTemp);
				if (pciTokenElementTemp != null) {
					tokenTemp = pciTokenElementTemp.getAccessToken();
					if (pciTokenElementTemp.isServiceAcct()) {
						office365Dao.updatePciAuthorizationTokensForServiceAcct(1,
								pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getRefreshToken());
					} else {

						utilService.updatePciAuthorizationToken(pciTokenElementTemp, userName);
					}
					uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl,
							pciTokenElementTemp, cloudStoragePath, encodedFileName,pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName);
				}

			} else {
			    // Looked up once for every non-401 status and reused by the 403 and 404 branches
			    // to choose between saving a new blacklist row and updating the code of an
			    // existing one.
			    BlackListUser blackListUserObj= utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName, gateWayName); 
				// 403 is handled by trying to create the folder path with the element's stored
				// token; success leads to retryWrite, failure marks the user.
				if (responseCode == 403) {
					try {
						logger.debug(
								"%%%%%%%%%%%%%%%%%%%%%%%%%%%INSIDE403..................\n\tprivate void closeResponse(HttpResponse result) {\n\t\tif(result != null) {\n\t\t\ttry {\n\t\t\t\tresult.close();\n\t\t\t} catch (IOException e) {\n\t\t\t\tlogger.error(\"error in closing http client:\"+e.getMessage());\n\t\t\t}\n\t\t}\n\t}."
										+ pathTobeCreated);
						boolean success = office365Dao.createLibraryIfNotExists(pciTokenElementTemp.getSharePointUrl(),
								pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getAccountId(),pbFolderName,
								pathTobeCreated);
						uploadSuccess = false;
						if (success) {
							uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl,
									pciTokenElementTemp, cloudStoragePath, encodedFileName,pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName);
						} else {
							// The backup-target status is updated on each 403 failure here, but
							// the "403_" key, stored with 1800000 ms (30 minutes), limits saving a
							// blacklist row to once while the key is held, and only when no row
							// exists yet.
							utilService.updateUserBackupTargetStatus(cloudId, userName, 403);
							String userBlockedForWrite = "403_"+userName;
							obj = MemoryStore.get(userBlockedForWrite);
							if (obj == null) {
								MemoryStore.add(userBlockedForWrite, userName, 1800000l);
							if (blackListUserObj == null) {
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("403");
								blackListUser.setUserName(userName);
							    blackListUser.setLocalHost(PCHelperConstant.getComponentName());
								utilService.saveBlackListUser(cloudId, blackListUser);
							  }
							}
						}
					} catch (Exception e) {
						logger.error("..responseCode 403..... " + e.getMessage());
						logger.error("..responseCode 403..... " + e);
					}
				} else if (responseCode == 404) {
					logger.debug("...before calling createLibraryIfNotExists... " + pathTobeCreated);
					boolean success = office365Dao.createLibraryIfNotExists(pciTokenElementTemp.getSharePointUrl(),
							pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getAccountId(),pbFolderName,
							pathTobeCreated);
					// to verify if still user mapping exists or not.
					if (!success) {
						pciTokenElementTemp = office365Dao.getAccessToken(pciTokenElementTemp);
						if (pciTokenElementTemp != null) {
							tokenTemp = pciTokenElementTemp.getAccessToken();
							success = office365Dao.createLibraryIfNotExists(pciTokenElementTemp.getSharePointUrl(),
									pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getAccountId(),pbFolderName,
									pathTobeCreated);
							// After the retry the refreshed token is saved for the user; unlike
							// the 401 branch this does not check for a service account.
							if (success) {
								uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl,
										pciTokenElementTemp, cloudStoragePath, encodedFileName,pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName);
								// here update the access token.
								utilService.updatePciAuthorizationToken(pciTokenElementTemp, userName);
							} else {
								utilService.updateUserBackupTargetStatus(cloudId, userName,
										404);
								// user details not mapped.
								logger.debug(" user not mapped .... " + userName);
								uploadSuccess = false;
								
								String userBlockedForWrite = "404_"+userName;
								obj = MemoryStore.get(userBlockedForWrite);
								if (obj == null) {
									// blocking users for 30min if not 429.
									MemoryStore.add(userBlockedForWrite, userName, 1800000l);
									if (blackListUserObj == null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("404");
										blackListUser.setUserName(userName);
									    blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										utilService.saveBlackListUser(cloudId, blackListUser);
									} else {
										// An existing row with another code is switched to 404,
										// both when the key is new and when it is already held, so
										// the stored code follows the latest failure.
										if (!blackListUserObj.getResponseCode()
												.equalsIgnoreCase("404")) {
											utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName,
													"404");
										}
									}
								} else {
									if (blackListUserObj != null) {
										if (!blackListUserObj.getResponseCode()
												.equalsIgnoreCase("404")) {
											utilService.updateBlackListUserWithCode(cloudId, userName, gateWayName,
													"404");
										}
									}
								}
							}
						}
					} else {
						// Creation worked with the original token, so the upload is retried with
						// it unchanged.
						uploadSuccess = false;
						uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl,
								pciTokenElementTemp, cloudStoragePath, encodedFileName,pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName);
					}
				} else if (responseCode == 400) {
					
					// 400 is treated as a possible duplicate: if a GET of the same name in the
					// same folder returns 200, the upload counts as done and the caller's element
					// is flagged as already existing.
					String chunkPath=userNameToGetUrl+"/"+cloudStoragePath;
					 uploadSuccess =  checkIfFileAlreadyExists(chunkPath,encodedFileName, pbFolderName, pciTokenElementTemp, uploadSuccess, proxyUserName, password, host, port);
				     fileStatusElement.setChunkAlreadyExist(uploadSuccess);
					
				} else if (responseCode != 200) {
					// throttling error
					if (responseCode == 429) {
						try {
						    try {
						        Object countOf429 = MemoryStore.get(COUNT_429);
						        logger.debug("....429 get count "+countOf429);
						        if(countOf429!=null) {
						            int count = (int) countOf429+1;  
						            logger.debug("....429 adding count "+count);
						            MemoryStore.add(COUNT_429, count++, 1800000l);
						        }else {
						            logger.debug("....429 user ading count 1");
						            MemoryStore.add(COUNT_429, 1, 1800000l);
						        }
						         
						    }catch (Exception e) {
						        logger.trace(""+e);
						        logger.error("Exception While adding in 429 count :" + e.getMessage());
                            }
						    
							   // A missing Retry-After header or a non-numeric value throws, is
							   // caught and skips the sleep, so retryWrite starts at once. The
							   // wait scales the server's seconds by the configured multiplier:
							   // Retry-After 30 with multiplier 2 gives 30 * 2 * 1000 = 60000 ms.
							   String value = result.getFirstHeader("Retry-After").getValue();
							logger.debug("*****************429head**************************" + value);
							long waitTime = Long.parseLong(value);
							
								long addn429wait = PCHelperConstant.getAddn429WaitMultiplier();
								long millis = addn429wait*waitTime * 1000;
								logger.debug( "...Sleeping for " + waitTime + "..milli..." + millis + "....for userName..." + userName);
								logger.debug( "...PB429User..." + userName + "...resp code..." + responseCode + "..odbwait.." + waitTime + "..pbwait.." + addn429wait + "..millis to wait.." + millis);
							 
							sleepForGivenTime(millis);
							logger.debug("...sleep completed........for userName..." + userName);
						} catch(Exception e) {
							logger.trace(""+e);
						    logger.error("Exception While Writting :" + e.getMessage());
						}
					}
					// Every remaining non-200 code, including 429 after its sleep and 503, goes to
					// retryWrite.
					uploadSuccess = false;
					uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl,
							pciTokenElementTemp, cloudStoragePath, encodedFileName,pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName);
				}
			}

			// Only a 200 on this first attempt resets the 429 counter; a 200 inside retryWrite
			// removes the stored blacklist row but leaves the counter.
			if (responseCode == 200) {
			    remove429Count();
				uploadSuccess = true;
				// reset all counters
				// check if user is present in black list users and remove
				utilService.deleteBlackListUserByUserName(cloudId, userName);
			}
		} catch (Exception e) {
			uploadSuccess = false;
			logger.trace(""+e);
			logger.error("Exception While Writting :" + e.getMessage());
			uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl, pciTokenElementTemp,
					cloudStoragePath, encodedFileName,pbFolderName,isProxyEnabled,gateWayName,fileStatusElement,userName);
		} finally {
			// Runs after the early blocked-user return as well; closeQuietly accepts the null left
			// when no proxy client was built.
			httpPost.releaseConnection();
			IOUtils.closeQuietly(proxyClient);
		}
		if (!uploadSuccess) {
			logger.debug("Response code...:" + responseCode+ " for the userName..." + userName);
		}
		// responseCode still holds the first attempt's code, so a first 429 or 503 keeps the user
		// out of the blocked set even when retryWrite then fails with another code, while an
		// exception before any response leaves 0 and does add the user. The set is read, extended
		// with the lower-cased name and stored again with 1800000 ms.
		if(!uploadSuccess && responseCode!=429 && responseCode!=503) {
			Set<String> blackUsersList = new HashSet<String>();
			Object obj = MemoryStore.get(BLACK_LIST_USERS);
			if (obj != null) {
				blackUsersList = (Set<String>) obj;
			}
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......marking user as blacklisted ..code..." + responseCode);
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 1800000l);
		}
		element.setUploadStatus(uploadSuccess);
		element.setUploadStatuscode(responseCode);
		return element;
	}

    /**
     * Deletes the shared 429 counter when present; MemoryStore errors are logged and not thrown,
     * so they cannot turn a successful upload into a failure.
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
     * Sends a GET for the encoded name under the given folder path and returns true on 200; any
     * other status or an exception returns initialUploadSuccess unchanged. The user folder
     * argument is "" because both callers have already joined the user folder into
     * cloudStoragePath.
     */
    private boolean checkIfFileAlreadyExists(String cloudStoragePath, String encodedFileName, String pbFolderName,
			PciAuthorizationTokenElement pciTokenElementTemp, boolean initialUploadSuccess, String proxyUserName,
			String password, String host, int port) {
		boolean uploadSuccess = initialUploadSuccess;
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(pciTokenElementTemp.getSharePointUrl(),
				encodedFileName, pciTokenElementTemp.getAccountId(), "",cloudStoragePath, pbFolderName);
		HttpGet httpGet = new HttpGet(downloadurl);
		httpGet.addHeader("Authorization", BEARER + pciTokenElementTemp.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");
		try {
			HttpResponse result;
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
			int statusCode = result.getStatusLine().getStatusCode();
			logger.debug(" already exists check Response status code: " + statusCode);
			
			if (statusCode == 200) {
				uploadSuccess = true;
			}
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
		}
		return uploadSuccess;
	}

	/**
	 * Repeats the upload while retry is set and retryCount is below 3, and returns the success
	 * flag of the last pass. retryCount acts as a budget rather than a plain counter: 401 and
	 * unexpected exceptions add one, 429 and other non-200 codes set it to 3 so that pass is the
	 * last, UnknownHostException and SocketException set it to 2, and 403, 404, 400 and 200 leave
	 * retry false.
	 */
	private boolean retryWrite(String sharePointURL, String token, File file, String accountId,
			String encodedFolderPath, PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath,
			String encodedFileName,String pbFolderName,boolean proxyEnabled, String gateWayName, FileStatusElement fileStatusElement,String userName) {
		String tokenTemp = token;
		 int retryCount = 0;
		int sleepMultiplier =1;
		int cloudId=1;
		// Starting wait for the general exception branch: 60000 ms, then 120000 and 240000 as
		// sleepForGivenTime doubles it.
		long sleepTime = 60000 * sleepMultiplier;
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		HttpPost httpPost = null;
		boolean uploadSuccess = false;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort(); 
		boolean retry;
		
		do {
			retry = false;
			// Reset on each pass; each status branch then sets its own value, and the 400 branch
			// hands this value to checkIfFileAlreadyExists as its starting result.
			uploadSuccess = true;
			CloseableHttpClient proxyClient = null;
			try { 
				String uploadurl = PCHelperConstant.getZallaviaLibraryUrl(sharePointURL, accountId, encodedFolderPath,
						cloudStoragePath,pbFolderName);
				String fileUrl = uploadurl + "/Files/add(overwrite=false,url='" + encodedFileName + "')";
				httpPost = new HttpPost(fileUrl);
				httpPost.setEntity(new FileEntity(file, "*/*"));
				httpPost.addHeader("Authorization", BEARER + tokenTemp);
				httpPost.addHeader("Accept", "application/json;odata=verbose");
				if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
					 httpPost.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
					 logger.debug("..add retry THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
				 }
				logger.debug("..RETRY THROTTLE_DECOR...............");
				HttpResponse result;
				// proxyEnabled comes from write's check, while the proxy details are read again
				// from configuration here.
				if(!proxyEnabled) {
					HttpClient httpclient = HttpClientUtil.getSSlConnection();
					result = httpclient.execute(httpPost);
				}else {
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(proxyUserName, password));
					CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
					proxyClient = httpclient;
					HttpHost proxy = new HttpHost(host, port);
					 int timeout = 10;
					RequestConfig config = RequestConfig.custom()
							.setConnectTimeout(timeout * 1000)
							.setConnectionRequestTimeout(timeout * 1000)
							.setSocketTimeout(timeout * 1000)
							.setProxy(proxy)
							.build();
					httpPost.setConfig(config);
					result = httpclient.execute(httpPost);
				}
					
                int responseCode = result.getStatusLine().getStatusCode();
				
                
                logger.debug("Response status code: " + responseCode+"result message"+result.getStatusLine().getReasonPhrase());
			 							
				if (responseCode == 401) {
					pciTokenElementTemp = office365Dao.getAccessToken(pciTokenElementTemp);
					// A null refresh result throws on this line and goes to the general catch,
					// which counts the pass and sleeps before the next one.
					tokenTemp = pciTokenElementTemp.getAccessToken();
					if (pciTokenElementTemp.isServiceAcct()) {
						office365Dao.updatePciAuthorizationTokensForServiceAcct(1,
								pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getRefreshToken());
					} else {
						utilService.updatePciAuthorizationToken(pciTokenElementTemp,userName);
					}
					uploadSuccess = false;
					retry = true;
					retryCount++;
				} else if (responseCode == 429) {
					// 429
					uploadSuccess = false;
					retry = true;
					// Setting the count to 3 makes this the last pass; the thread still sleeps for
					// the Retry-After seconds without write's multiplier, e.g. 20 gives 20000 ms.
					retryCount = 3;
					try {
						String value = result.getFirstHeader("Retry-After").getValue();
						logger.debug("*****************429head**************************" + value);
						long waitTime = Long.parseLong(value);
						// add in memory , list of users who got
						// 429 and block for given time
						String userBlockedForWrite = "429_"+userName;
						Object obj = MemoryStore.get(userBlockedForWrite);
						if (obj == null) {
							MemoryStore.add(userBlockedForWrite, userName, waitTime * 1000);
						    if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName,
								gateWayName) == null) {
							   BlackListUser blackListUser = new BlackListUser();
							   blackListUser.setResponseCode("429");
							   blackListUser.setUserName(userName);
							   blackListUser.setLocalHost(gateWayName);
							   blackListUser.setWaitTime(waitTime);
							   utilService.saveBlackListUser(cloudId, blackListUser);
						     }
					     }
						 long millis = waitTime * 1000;
						 logger.debug("...Sleeping for " + waitTime + "..milli..." + millis + "....for userName..." + userName);
						 sleepForGivenTime(millis);
						
					} catch (Exception e) {
						logger.debug("Exception while retry....." + e.getMessage());
						logger.debug("Exception while retry....." + e);
					}

				} else if (responseCode == 403) {
					// 403 and 404 end the loop without a retry; both update the backup-target
					// status and, while their key is absent, save a blacklist row if none exists.
					utilService.updateUserBackupTargetStatus(cloudId, userName, 403);
					String userBlockedForWrite = "403_"+userName;
					Object obj = MemoryStore.get(userBlockedForWrite);
					if (obj == null) {
						MemoryStore.add(userBlockedForWrite, userName, 1800000l);
						if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName,
								gateWayName) == null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("403");
							blackListUser.setUserName(userName);
							blackListUser.setLocalHost(gateWayName);
							utilService.saveBlackListUser(cloudId, blackListUser);
						}
					}
					uploadSuccess = false;
				} else if (responseCode == 404) {
					String userBlockedForWrite = "404_"+userName;
					utilService.updateUserBackupTargetStatus(cloudId, userName,
							404);
					Object obj = MemoryStore.get(userBlockedForWrite);
					if (obj == null) {
						// blocking users for 30min if not 429.
						MemoryStore.add(userBlockedForWrite, userName, 1800000l);
						if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName,
								gateWayName) == null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("404");
							blackListUser.setUserName(userName);
							blackListUser.setLocalHost(PCHelperConstant.getComponentName());
							utilService.saveBlackListUser(cloudId, blackListUser);
						}
					}
					uploadSuccess = false;
				} else if (responseCode == 400) {
					
				    // Same folder join as in write: the user folder, a "/", then the storage path.
				    String chunkPath=encodedFolderPath+"/"+cloudStoragePath;
					uploadSuccess=checkIfFileAlreadyExists(chunkPath,encodedFileName, pbFolderName, pciTokenElementTemp, uploadSuccess, proxyUserName, password, host, port);
				    fileStatusElement.setChunkAlreadyExist(uploadSuccess);
					
				} else if (responseCode != 200) {
					// 503 with a numeric Retry-After stores a "503_" key with that lifetime and a
					// blacklist row if none exists, but the thread does not sleep; the count of 3
					// ends the loop after this pass.
					if (responseCode == 503) {
						if(result!=null && result.getFirstHeader("Retry-After")!=null) {
							String value = result.getFirstHeader("Retry-After").getValue();
							try {   
								logger.debug("*****************503 head**************************" + value);
								long waitTime = Long.parseLong(value);
								String userBlockedForWrite = "503"+"_"+userName;
								Object obj = MemoryStore.get(userBlockedForWrite);
								if (obj == null) {
									MemoryStore.add(userBlockedForWrite, userName, waitTime * 1000);
									if (utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName,
											gateWayName) == null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("503");
										blackListUser.setUserName(userName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										utilService.saveBlackListUser(cloudId, blackListUser);
									}
								}
							} catch (Exception e) {
								logger.debug("Exception while retry....." + e.getMessage());
								logger.debug("Exception while retry....." + e);
							}
							logger.debug("......retry for 503...... " + value);
						}else {
							logger.debug("result is null and status code is 503....");
						}
					}
					uploadSuccess = false;
					retry = true;
					retryCount = 3;
				}

				// Removes the stored blacklist row for the user; the in-memory blocked set and the
				// 429 counter are left as they are.
				if (responseCode == 200) {
					uploadSuccess = true;
					// check if user is present in black list users and remove
					utilService.deleteBlackListUserByUserName(cloudId, userName);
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
				uploadSuccess = false;
				retry = true;
				retryCount++;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace(""+e);
				logger.error("Exception While Retrying Writting :" + e.getMessage());
			} finally {

				// A new post and, behind a proxy, a new client are built on each pass, so both are
				// released here before the loop condition is checked.
				if (httpPost != null) {
					httpPost.releaseConnection();
				}
				IOUtils.closeQuietly(proxyClient);

			}
		} while (retry && retryCount < 3);

		return uploadSuccess;
	}

	/**
	 * Sleeps for the given milliseconds and returns twice that value for the next wait, e.g. 5000
	 * returns 10000, and 0 sleeps not at all and returns 0. If interrupted, the input is returned
	 * undoubled, and since Thread.sleep clears the interrupt flag when it throws, callers cannot
	 * see the interrupt afterwards.
	 */
	private long sleepForGivenTime(long sleepTime) {
		long sleepTimeTemp = sleepTime;
		try {
			logger.debug("SleepTime is" + sleepTimeTemp);
			Thread.sleep(sleepTimeTemp);
			int sleepMultiplier = 2;
			sleepTimeTemp = sleepTimeTemp * sleepMultiplier;
		} catch (InterruptedException e) {
			logger.error("Thread interupted error");
		}
		return sleepTimeTemp;
	}

	@Override
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		return office365Dao.getAccessToken(pciAuthorizationTokenElement);
	}

	@Override
	public long getThreadSize(String cloudName) {
		return fileDao.getThreadSize(cloudName);
	}

	public void setLocalFileSystemService(LocalFileSystemService localFileSystemService) {
		this.localFileSystemService = localFileSystemService;

	}

	/**
	 * Posts backupId and dedupedBkId as multipart fields to the configured base URL plus
	 * "/paracloud/cloud/", cloudName, "/externalbackup/", userName and "/delete/". It returns
	 * backupId whether the call succeeds, fails or throws, so the result does not report the
	 * outcome; the "isFileDeleted" header is only logged. The finally block shuts down the
	 * connection manager of the client obtained for this call.
	 */
	protected String deleteEntryForBackup(String backupId, String cloudName, String userName, String dedupedBkId) {
		logger.debug("Delete entry for backup ..... ");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_PATH+ cloudName
				+ "/externalbackup/" + userName + "/delete/";
		HttpPost httpPost = new HttpPost(url);
		HttpResponse response;
		try {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("backupId", new StringBody(backupId));
			entity.addPart("dedupedBkId", new StringBody(dedupedBkId));
			httpPost.setEntity(entity);
			response = httpclient.execute(httpPost);
			Header[] headerarr = response.getAllHeaders();
			for (Header header : headerarr) {
				if ("isFileDeleted".equals(header.getName())) {
					logger.debug("Deleted backup Id for file ..... " + header.getName());
				}
			}
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Deleting Entry For Backup :" + e.getMessage());
			return backupId;
		} finally {
			httpPost.releaseConnection();
			httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
			httpclient.getConnectionManager().shutdown();
		}

		return backupId;
	}

	/**
	 * DigestUtils.md5 hashes the UTF-8 bytes of the name into 16 bytes, which Base64 writes as 24
	 * characters ending in "=="; dropping the last two leaves 22. A null name gives null.
	 */
	private String convertStringTOBase64(String name) {
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
			logger.debug("ecncoded value for given string is " + base64EncodeString);
		}
		return base64EncodeString;
	}

	/**
	 * Reads the item count of the user's folder from its /itemcount endpoint and returns 0 for
	 * every failure, so 0 cannot be told apart from an empty folder. The user folder follows the
	 * same device-or-sync rule as write. A 401 waits 10 s, refreshes the token and calls this
	 * method again; a null refresh falls through to the non-200 branch and gives 0.
	 */
	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement ppciTokenElement, String cloudStoragePath, String deviceUUID, boolean isSync) {
		String userNameToGetUrl="";
		 if(!StringUtils.isEmpty(deviceUUID) && !isSync) {
		 	 userNameToGetUrl = getUniqueODUserFolder(deviceUUID); 
			 logger.debug("....device unique id ....... " + userNameToGetUrl);
		 }else if(!StringUtils.isEmpty(ppciTokenElement.getUserName()) && isSync) {
			 userNameToGetUrl = getUniqueODUserFolder(ppciTokenElement.getUserName());
			  logger.debug("device unique id : " + userNameToGetUrl);
		 }
        PciAuthorizationTokenElement pciTokenElement = ppciTokenElement;
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String zallaViaFolderPath = PCHelperConstant.getZallaviaLibraryUrl(pciTokenElement.getSharePointUrl(), pciTokenElement.getAccountId(),userNameToGetUrl,cloudStoragePath,pbFolderName);
		logger.debug(" latest PATH from onedrive ............ " + zallaViaFolderPath);
		int count=0;
		String fileUrl = zallaViaFolderPath + "/itemcount";
		HttpGet httpGet = new HttpGet(fileUrl);
		httpGet.addHeader("Authorization", BEARER + pciTokenElement.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		HttpResponse result = null;
		try {
				
			    String  proxyUserName = PCHelperConstant.getProxyUserName(); 
				String password= PCHelperConstant.getProxyPassword();
				String host= PCHelperConstant.getProxyHost();
				int port= PCHelperConstant.getProxyPort();
			  	 
				if(!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password)
						  && !StringUtils.isEmpty(host) && port>0) {
					 logger.debug(" #$##$@$ using proxy .getCountOfFilesInFolder.."+fileUrl);
						CredentialsProvider credsProvider = new BasicCredentialsProvider();
						credsProvider.setCredentials( new AuthScope(host, port),new UsernamePasswordCredentials(proxyUserName, password));
						CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
						 
						HttpHost proxy = new HttpHost(host, port);
						// 5 s limits here, against 10 s in the upload and delete paths.
						int timeout = 5;
						RequestConfig config = RequestConfig.custom()
								.setConnectTimeout(timeout * 1000)
								.setConnectionRequestTimeout(timeout * 1000)
								.setSocketTimeout(timeout * 1000)
								.setProxy(proxy).build();
						
						httpGet.setConfig(config);
						result = httpclient.execute(httpGet);
						
					}
					else {
						logger.debug(" #$##$@$ without proxy .getCountOfFilesInFolder.."+fileUrl);
						HttpClient httpclient = HttpClientUtil.getSSlConnection();
						result = httpclient.execute(httpGet);
					}
				int statusCode = result.getStatusLine().getStatusCode();
				if (statusCode == 401) {
					logger.debug(" token expired ........... retry count .....");
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
					}
					pciTokenElement = office365Dao.getAccessToken(pciTokenElement);
					if (pciTokenElement != null) {
						return getCountOfFilesInFolder(pciTokenElement, cloudStoragePath,deviceUUID, isSync );
					}
				}
				   
				if (statusCode == 200) {
					logger.debug(" status code ................ " + statusCode);
					// Expects a body such as {"d":{"ItemCount":42}}, which yields 42: optString
					// returns the "d" object as text and it is parsed again. A missing "d" makes
					// optString return "", not null, so parsing "" throws and the catch leaves 0.
					String json = EntityUtils.toString(result.getEntity());
					JSONObject jsonObject = new JSONObject(json);
					String itemCount = jsonObject.optString("d");
					if (itemCount != null) {
						jsonObject = new JSONObject(new String(itemCount));
						itemCount = jsonObject.optString("ItemCount");
						count = Integer.parseInt(itemCount);
					}
					logger.debug(" item count ................ " + itemCount);
				} else {
					logger.error(" path doesnot exists ......... " + statusCode);
				}
			} catch (Exception e) {
				logger.trace(""+e);
				logger.error("Exception While Getting Count of Files In Folder :" + e.getMessage());
			} finally {
				httpGet.releaseConnection();
			}
		return count;
	}

	/**
	 * Finds the file with getFilePathToDelete, which may probe other folders, then sends a POST
	 * carrying X-HTTP-Method DELETE to the URL it found. deleteStatus is set true only on a 200; a
	 * file not found, another status or an exception returns the element without setting it. A 401
	 * refreshes the token and tries again, for at most two requests.
	 */
	@Override
	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement pciTokenElement, String fileName, String cloudStoragePath, String deviceUUID, boolean isSync) {
		 
		String fileNameTemp = fileName;
		FileStatusElement fileStatusElement = new FileStatusElement();
		PciAuthorizationTokenElement authorizationTokenElementTemp = pciTokenElement;
		 
		String userNameInPath="";
		 if(!StringUtils.isEmpty(deviceUUID) && !isSync) {
		 	userNameInPath = getUniqueODUserFolder(deviceUUID); 
			logger.debug("....device unique id ....... " + userNameInPath);
		 }else if(!StringUtils.isEmpty(pciTokenElement.getUserName()) && isSync) {
			 userNameInPath = getUniqueODUserFolder(pciTokenElement.getUserName());
			 logger.debug("device unique id : " + userNameInPath);
		 }
		 logger.debug(".................."+fileNameTemp);
 		String deleteurl=  getFilePathToDelete(pciTokenElement,fileNameTemp,cloudStoragePath,deviceUUID,isSync);
 		if(StringUtils.isEmpty(deleteurl)) {
 			logger.debug("File not found on any path so return false ");
 			return fileStatusElement;
 		}
        // The delete target is the located download URL with its final 7 characters removed, so it
        // depends on getLibraryDownloadUrl ending its URLs with a 7-character suffix.
        String deleteFileUrl =   deleteurl.substring(0, deleteurl.length() - 7);
		int retryCount = 0;
		boolean retry;
		do {
			retry = false;
			logger.debug(retryCount + "..retrycount...url>>>>>>>>>>>" +deleteFileUrl );
			HttpPost httpPost = new HttpPost(deleteFileUrl);
			httpPost.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());
			httpPost.addHeader("Accept", "application/json;odata=verbose");
			httpPost.addHeader("X-HTTP-Method", "DELETE");
			HttpResponse result = null;
			String proxyUserName = PCHelperConstant.getProxyUserName();
			String password = PCHelperConstant.getProxyPassword();

			String host = PCHelperConstant.getProxyHost();
			int port = PCHelperConstant.getProxyPort();

			try {
				result = executeRequest(httpPost, proxyUserName, password, host, port);
				int responseCode = result.getStatusLine().getStatusCode();
				logger.debug("Response Code.." + responseCode);
				if (responseCode == 200) {
					fileStatusElement.setDeleteStatus(true);
					return fileStatusElement;
				} else if (responseCode == 401) {
					logger.debug("inside get access token...");
					retry = true;
					retryCount++;
					// A null refresh result makes the next pass throw on getAccessToken, which the
					// catch turns into a plain return.
					authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElementTemp);
				}
				logger.debug("retry...." + retry + " count:" + retryCount);
			} catch (Exception e) {
				logger.error("error while trying to delete file...." + e.getMessage());
				logger.error("error while trying to delete file...." + e);
				return fileStatusElement;
			} finally {
				httpPost.releaseConnection();
			}
		} while (retry && retryCount < 2);
		return fileStatusElement;
	}

	/**
	 * Sends the post through a credentialed proxy client with 10 s limits when all four proxy
	 * settings are present, otherwise through HttpClientUtil; the caller handles the response and
	 * releases the post.
	 */
	private HttpResponse executeRequest(HttpPost httpPost, String proxyUserName, String password, String host, int port)
			throws IOException, ClientProtocolException {
		HttpResponse result;
		if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
				&& port > 0) {
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(proxyUserName, password));
			CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
			HttpHost proxy = new HttpHost(host, port);
			int timeout = 10;
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(timeout * 1000)
					.setConnectionRequestTimeout(timeout * 1000)
					.setSocketTimeout(timeout * 1000)
					.setProxy(proxy)
					.build();

			httpPost.setConfig(config);
			result = httpclient.execute(httpPost);
		} else {
			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			result = httpclient.execute(httpPost);
		}
		return result;
	}

	/**
	 * Returns the first download URL that answers 200, or null when the loop ends, after at most 8
	 * requests because each non-200 status and each exception adds one to retryCount. 401
	 * refreshes the token and codes other than 404 wait with a doubling delay, both on the same
	 * URL, while a 404 moves on to the next candidate folder without waiting.
	 */
	public String   getFilePathToDelete(PciAuthorizationTokenElement authorizationTokenElement, String fileName, String chunkFilePath,String deviceUUID, boolean isSync) {
		logger.debug("Retrying file delete form ODB");
		String pbFolderName = office365Dao.getOdbFolderName(1);
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		 
		String userNameInPath="";
		 if(!StringUtils.isEmpty(deviceUUID) && !isSync) {
		 	userNameInPath = getUniqueODUserFolder(deviceUUID); 
			logger.debug("....device unique id ....... " + userNameInPath);
		 }else if(!StringUtils.isEmpty(authorizationTokenElement.getUserName()) && isSync) {
			 userNameInPath = getUniqueODUserFolder(authorizationTokenElement.getUserName());
			 logger.debug("device unique id : " + userNameInPath);
		 }
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,
				authorizationTokenElementTemp.getAccountId(),userNameInPath,chunkFilePath,pbFolderName);
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();

		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean incrementPath = false;
		boolean decrementPath=false;
		boolean newPathCheck = false;
		boolean oldStylePath=false;
		boolean customOldStylePath=false;
		boolean increOldStylePath=false;
		boolean decreOldStylePath=false;
		int retryCount = 0;
		int sleepMultiplier =1;

		// The delay runs 5000, 10000, 20000 ms; once a 404 sets it to 0, doubling keeps it 0, so
		// later waits in this call are skipped.
		long sleepTime = 5000 * sleepMultiplier;
		boolean retry;
		do {
			retry=false;
			HttpGet httpGet =null;
			CloseableHttpClient proxyClient = null;
			 String modifiedPath = chunkFilePath;
			try {
				logger.debug(downloadurl + "......download path........." + retryCount);
				httpGet = new HttpGet(downloadurl);
				httpGet.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());
				httpGet.addHeader("Accept", "application/json;odata=verbose");
				httpGet.addHeader("Content-Type", "*/*");
				if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
					 httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
					 logger.debug("..add retry THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
				 }
				HttpResponse result;
				if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)
						&& port > 0) {
					logger.debug(" using proxy ...");
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(new AuthScope(host, port),
							new UsernamePasswordCredentials(proxyUserName, password));
					CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider)
							.build();
					proxyClient = httpclient;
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
				logger.debug(">>>>>>>>>>>>>>>>>Retry Response status code: "+responseCode);
				if(responseCode==200) {
					logger.debug("File found so return path is "+downloadurl);
					return downloadurl;
				}else if (responseCode == 401) {
					retry = true;
					retryCount++;
					sleepTime = sleepForGivenTime(sleepTime);
					authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElementTemp);
				}else if(responseCode!=200) {
					retry = true;
					retryCount++;
					if(responseCode!=404)
						sleepTime = sleepForGivenTime(sleepTime);
					else
						sleepTime=0L;
					logger.debug("..retry attempt for response code ...." +responseCode+"...."+ retryCount+"....."+authorizationTokenElementTemp.getEmailId());
					logger.debug("..retry url ...."+downloadurl);
					// on 404 try the neighbouring folder paths one after another
					if(responseCode==404) {
					  if(!increOldStylePath) {
						 
						 String cloudPath = chunkFilePath;
						 if(StringUtils.isNotEmpty(cloudPath)) {
							 // A non-empty storage path must be a decimal integer; otherwise
							 // parseInt throws, and the catch counts the attempt and waits before
							 // the same URL is requested again.
							 int path= Integer.parseInt(cloudPath);
							 path = path+1;
							 cloudPath=""+path;
						 }
						 downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(),"",cloudPath,pbFolderName);
						 modifiedPath = cloudPath;
						 logger.debug("...increOldStylePath..."+modifiedPath);
						 increOldStylePath=true;
                       
					  }else if(!newPathCheck  && (PCHelperConstant.getRetryOdbFolderValue()>0)) {
						 
						  String cloudPath = chunkFilePath;
							 if(StringUtils.isNotEmpty(cloudPath)) {
								 int path= Integer.parseInt(cloudPath);
								 path = path+PCHelperConstant.getRetryOdbFolderValue();
								 cloudPath=""+path;
							 }
						    downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(),userNameInPath,cloudPath,pbFolderName);
						    newPathCheck=true;
						    modifiedPath = cloudPath;
						    logger.debug("...newPathCheck ..."+modifiedPath);
					   }else if(!decrementPath) {
						 
						 String cloudPath = chunkFilePath;
						 if(StringUtils.isNotEmpty(cloudPath)) {
							 int path= Integer.parseInt(cloudPath);
							 path = path-1;
							 cloudPath=""+path;
						 }
						 downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(),userNameInPath,cloudPath,pbFolderName);
						 decrementPath = true;
						 modifiedPath = cloudPath;
						 logger.debug("...decre new path..."+modifiedPath);
					     
					   }
					  else if(!incrementPath) {
					     
						 String cloudPath = chunkFilePath;
						 if(StringUtils.isNotEmpty(cloudPath)) {
							 int path= Integer.parseInt(cloudPath);
							 path = path+1;
							 cloudPath=""+path;
						 }
						 downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(),userNameInPath,cloudPath,pbFolderName);
						 modifiedPath = cloudPath;
						 logger.debug("...incre new path..."+modifiedPath);
						 incrementPath = true;
						 
					   }else if(!oldStylePath) {
						 downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(),"",chunkFilePath,pbFolderName);
						    oldStylePath=true;
						    logger.debug("...oldStylePath restore ...");
					   }else if(!customOldStylePath  && (PCHelperConstant.getRetryOdbFolderValue()>0)) {
						 
						  String cloudPath = chunkFilePath;
							 if(StringUtils.isNotEmpty(cloudPath)) {
								 int path= Integer.parseInt(cloudPath);
								 path = path+PCHelperConstant.getRetryOdbFolderValue();
								 cloudPath=""+path;
							 }
						    downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(),"",cloudPath,pbFolderName);
						    customOldStylePath=true;
						    modifiedPath = cloudPath;
						    logger.debug("...customOldStylePath retryodbValue ..."+modifiedPath);
					   }else if(!decreOldStylePath) {
						 
						 String cloudPath = chunkFilePath;
						 if(StringUtils.isNotEmpty(cloudPath)) {
							 int path= Integer.parseInt(cloudPath);
							 path = path-1;
							 cloudPath=""+path;
						 }
						 downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(),"",cloudPath,pbFolderName);
						  decreOldStylePath = true;
						  modifiedPath = cloudPath;
						  logger.debug("...decreOldStylePath..."+modifiedPath);
					     
					   }
				    }
					
				}
			}catch (Exception e) {
				retry = true;
				retryCount++;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace(""+e);
				logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
			} finally {
				if (httpGet != null) {
					httpGet.releaseConnection();
				}
				IOUtils.closeQuietly(proxyClient);
			}
		} while (retry && retryCount<8);
		
		return null;
	}
	
	/**
	 * Walks a folder and its subfolders recursively: each subfolder's Files URI goes into
	 * foldersMap with its ItemCount, and a folder whose count exceeds the configured limit, or
	 * 4500 when that is 0, adds a line with the account id, path and count to response. foldersMap
	 * doubles as the visited set, so a URI already present is neither counted nor entered again.
	 * The shared builder collects lines from all levels and its full text is returned.
	 */
	@Override
	public String checkOdbFolders(PciAuthorizationTokenElement authorizationTokenElement, String folderUrl,Map<String, Long> foldersMap,StringBuilder response) {
		
		logger.debug(".folderUrl.."+folderUrl); 
		PciAuthorizationTokenElement pciTokenElement =  authorizationTokenElement;
		
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		HttpGet httpGet = new HttpGet(folderUrl);
		try {
				    httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
				    httpGet.addHeader("Accept", "application/json;odata=verbose");
				    httpGet.addHeader("Content-Type", "*/*");
				    if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
						 httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
						 logger.debug("..add retry THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
					 }
				    HttpResponse result = null;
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
					int statusCode = result.getStatusLine().getStatusCode();
					logger.debug("..........."+statusCode);
					// On 401 the walk restarts from the same URL with a refreshed token; as 401 is
					// not 200 nothing more happens at this level, and failures inside the nested
					// call are logged there and not thrown.
					if (statusCode == 401) {
						pciTokenElement = office365Dao.getAccessToken(pciTokenElement);
						checkOdbFolders(pciTokenElement,folderUrl,foldersMap,response);
					}
					if (statusCode == 200) {
						logger.debug( "  path doesnot exists ......... " + statusCode);
						String json = EntityUtils.toString(result.getEntity());
						logger.debug(json);
						JSONObject jsonObject = new JSONObject(json);
						// optString returns the nested "d" object as text, which is parsed again;
						// a body without "d" gives "" and the parse throws into the catch.
						String itemCount = jsonObject.optString("d");
						if (itemCount != null) {
							jsonObject = new JSONObject(new String(itemCount));
							String folders = jsonObject.optString("Folders");
							// Subfolders sit under d.Folders.results; each entry's
							// Files.__deferred.uri is both the map key and the next URL to visit.
							if(StringUtils.isNotEmpty(folders)) {
							String reslut = new JSONObject(new String(folders)).get("results").toString();
							JSONArray jsonArray = new JSONArray(new String(reslut));
							for (Object jsonObj : jsonArray) {
								JSONObject folderJson = (JSONObject) jsonObj;
							    JSONObject files = folderJson.getJSONObject("Files");
							    JSONObject __deferred = files.getJSONObject("__deferred");
							    String folderName = __deferred.getString("uri").toString();
							    if(!foldersMap.containsKey(folderName)) {
							    	foldersMap.put(folderName,folderJson.getLong("ItemCount"));
							    	
						    	    logger.debug(".....Path "+folderName.substring(folderName.lastIndexOf("("), folderName.lastIndexOf(")"))+" count "+folderJson.getLong("ItemCount") + "\n");
						    	    int countOfFiles= PCHelperConstant.getCountOfODBFiles();
									if(countOfFiles==0) {
										countOfFiles=4500;
									}
									logger.debug("checking odb folders "+countOfFiles);
							    	if(folderJson.getLong("ItemCount")>countOfFiles) {
							    		// The reported path runs from the last "(" up to but not
							    		// including the last ")", e.g. "x/Folder('a/12')/Files"
							    		// gives "('a/12'".
							    		String path=folderName.substring(folderName.lastIndexOf("("), folderName.lastIndexOf(")"));
							    		response.append(authorizationTokenElement.getAccountId()+" Path "+path+" count "+folderJson.getLong("ItemCount") + "\n");
							    	}
								    logger.debug(folderName);
								    // String.replace swaps every "Files" in the URI for a query
								    // asking for storage metrics and expanded subfolders, e.g.
								    // "x/Files" becomes
								    // "x/?$select=StorageMetrics&$expand=Folders".
								    checkOdbFolders(pciTokenElement,folderName.replace("Files", "?$select=StorageMetrics&$expand=Folders"),foldersMap,response);
							    }
							 }
							}
						}
					}
				} catch (Exception e) {
					logger.trace(""+e);
					logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
				}finally {
					httpGet.releaseConnection();
				}
		return response.toString();
	}
}
