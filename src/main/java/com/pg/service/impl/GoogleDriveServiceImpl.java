/*
 * Stores, counts, reads and deletes chunk files in Google Drive, one user token at a time. Every
 * request goes through execute, which adds the bearer token and, on a 401, refreshes it once at
 * the OAuth token endpoint. The new token is written into every Mongo token record sharing the old
 * refresh token and into the caller's element. Uploads walk the folder path with resolveFolder,
 * creating missing folders under folderLock, then open a resumable session and PUT the whole file.
 * The public methods log failures and return null, 0 or false rather than throwing, and the shared
 * pooled HTTP client lives until close.
 */
package com.pg.service.impl;

import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.GoogleDriveService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Chunk files in Google Drive over the Drive REST API v3. A chunk is stored as
 * {parent folder}/{storage path}/{chunk name}, where the parent folder is the user's gdParentFolderId (the
 * Drive's root when empty) and the storage path is GoogleDriveUtil's folder number ("1", "1/2" ...); it is
 * then read and deleted by the Drive file id the upload returned or by its name.
 */
@Service
public class GoogleDriveServiceImpl implements GoogleDriveService {

	private static final Logger logger = LogManager.getLogger(GoogleDriveServiceImpl.class);

	private static final String FILES_URL = "https://www.googleapis.com/drive/v3/files";
	private static final String UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files";
	private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";
	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	private static final String ROOT_FOLDER = "root";
	/**
	 * Largest page listFiles asks for; counting follows nextPageToken across pages.
	 */
	private static final String PAGE_SIZE = "1000";
	/**
	 * 30 seconds to connect; the socket timeout of 10 minutes bounds each wait for data on an open
	 * connection.
	 */
	private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
	private static final int SOCKET_TIMEOUT_MS = 10 * 60 * 1000;

	@Autowired
	private UtilService utilService;
	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * One pooled client serves all calls: up to 20 connections per route and 50 overall, honouring
	 * the JVM's networking system properties.
	 */
	private final CloseableHttpClient httpClient = HttpClientBuilder.create().useSystemProperties()
			.setMaxConnPerRoute(20).setMaxConnTotal(50)
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MS)
					.setSocketTimeout(SOCKET_TIMEOUT_MS).build())
			.build();

	/**
	 * Serialises the re-check and creation of a missing folder across this bean's threads.
	 */
	private final Object folderLock = new Object();

	/**
	 * Uploads file_content as systemAlias into the folder path folderName under the parent folder path.
	 * GoogleDriveUtil passes: filePath = access token, systemAlias = chunk name, userName = device UUID,
	 * path = the user's gdParentFolderId, recursive = sync. Returns the Drive file id, null on failure.
	 */
	@Override
	public String uploadFileToGD(String filePath, PciAuthorizationTokenElement pciAuthorizationTokenElement,
			File file_content, String folderName, String systemAlias, String userName, String path,
			boolean recursive) {
		// A non-empty filePath replaces the access token on the caller's element, so later calls
		// with that element use it too.
		if (StringUtils.isNotEmpty(filePath)) {
			pciAuthorizationTokenElement.setAccessToken(filePath);
		}
		try {
			// Creates any missing folders on the path; with an empty parent the path starts at the
			// Drive root.
			String folderId = resolveFolder(pciAuthorizationTokenElement, rootFolder(path), folderName, true);
			String sessionUrl = startResumableUpload(pciAuthorizationTokenElement, folderId, systemAlias,
					file_content.length());
			// The session URL takes the whole file in a single PUT; no partial ranges are sent.
			HttpPut put = new HttpPut(sessionUrl);
			put.setEntity(new FileEntity(file_content, ContentType.APPLICATION_OCTET_STREAM));
			try (CloseableHttpResponse response = execute(put, pciAuthorizationTokenElement)) {
				String body = readBody(response);
				int status = response.getStatusLine().getStatusCode();
				// 200 and 201 both mean the file was created. Any other status is thrown as
				// HttpResponseException and ends in the null return below.
				if (status != HttpStatus.SC_OK && status != HttpStatus.SC_CREATED) {
					throw new HttpResponseException(status, "upload of " + systemAlias + " failed: " + body);
				}
				// The session was opened with fields=id, so the body carries the new file's id.
				String fileId = new JSONObject(body).getString("id");
				logger.debug(userName + " uploaded " + systemAlias + " (sync " + recursive + ") to Google Drive folder "
						+ folderName + " as " + fileId);
				return fileId;
			}
		} catch (IOException | JSONException | URISyntaxException e) {
			logger.error("Google Drive upload of " + systemAlias + " to " + folderName + " failed", e);
			return null;
		}
	}

	/**
	 * The number of files in the folder path folderId under the parent folder fileName. GoogleDriveUtil
	 * passes: systemAlias = device UUID, path = user name, fileName = the user's gdParentFolderId (sometimes
	 * empty: then the user's is read), uplodaFile = sync. 0 when the folder does not exist yet or cannot be
	 * listed (GoogleDriveUtil then keeps its own count).
	 */
	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement pciAuthorizationTokenElement, String folderId,
			String systemAlias, String path, String fileName, boolean uplodaFile) {
		// An explicit parent id wins; the user's stored parent folder is read only when it is
		// empty and a user name is given.
		String parentFolderId = fileName;
		if (StringUtils.isEmpty(parentFolderId) && StringUtils.isNotEmpty(path)) {
			User user = utilService.getUserInfoByName(1, path);
			if (user != null) {
				parentFolderId = user.getGdParentFolderId();
			}
		}
		try {
			// Lookup only: with create off, a missing folder yields the 0 below rather than new
			// folders.
			String id = resolveFolder(pciAuthorizationTokenElement, rootFolder(parentFolderId), folderId, false);
			if (id == null) {
				return 0;
			}
			// Counts direct non-folder, non-trashed children only. Example: 2500 files returned as
			// pages of 1000, 1000 and 500 sum to 2500.
			String query = "'" + escape(id) + "' in parents and mimeType != '" + FOLDER_MIME_TYPE
					+ "' and trashed = false";
			int count = 0;
			String pageToken = null;
			do {
				JSONObject page = listFiles(pciAuthorizationTokenElement, query, pageToken);
				count += page.getJSONArray("files").length();
				pageToken = page.optString("nextPageToken", null);
			} while (StringUtils.isNotEmpty(pageToken));
			logger.debug(path + " has " + count + " files in Google Drive folder " + folderId + " (sync " + uplodaFile
					+ ", device " + systemAlias + ")");
			return count;
		} catch (IOException | JSONException | URISyntaxException e) {
			logger.error("counting files of Google Drive folder " + folderId + " for " + path + " failed", e);
			return 0;
		}
	}

	/**
	 * The content of the Drive file fileId; the caller closes it. binary is GoogleDriveUtil's
	 * isGDServiceAcctEnabled (the token then is the service account's). Null when it cannot be read.
	 */
	@Override
	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciAuthorizationTokenElement,
			String fileId, boolean binary) {
		CloseableHttpResponse response = null;
		try {
			// The id is resolved first by a name lookup; alt=media asks for the file's bytes
			// rather than its metadata.
			HttpGet get = new HttpGet(new URIBuilder(fileUrl(fileId(pciAuthorizationTokenElement, fileId)))
					.addParameter("alt", "media")
					.addParameter("supportsAllDrives", "true").build());
			response = execute(get, pciAuthorizationTokenElement);
			int status = response.getStatusLine().getStatusCode();
			// On success the response stays open, because the returned stream reads from its
			// entity.
			if (status == HttpStatus.SC_OK && response.getEntity() != null) {
				return new BufferedInputStream(response.getEntity().getContent());
			}
			// Any other status is logged with its body, and the response is closed before null is
			// returned.
			logger.error("Google Drive download of " + fileId + " (service account " + binary + ") failed: " + status
					+ " " + readBody(response));
			response.close();
		} catch (IOException | URISyntaxException e) {
			logger.error("Google Drive download of " + fileId + " failed", e);
			// response is still null when building the URI or sending failed.
			closeQuietly(response);
		}
		return null;
	}

	/**
	 * Deletes the Drive file idToRemove (a file that is already gone counts as deleted). recursive is
	 * GoogleDriveUtil's isGDServiceAcctEnabled.
	 */
	@Override
	public boolean deleteFromGD(PciAuthorizationTokenElement pciAuthorizationTokenElement, String idToRemove,
			boolean recursive) {
		try {
			// Resolves a name to an id first, as downloads do; supportsAllDrives lets files on
			// shared drives be addressed too.
			HttpDelete delete = new HttpDelete(new URIBuilder(fileUrl(fileId(pciAuthorizationTokenElement, idToRemove)))
					.addParameter("supportsAllDrives", "true").build());
			try (CloseableHttpResponse response = execute(delete, pciAuthorizationTokenElement)) {
				int status = response.getStatusLine().getStatusCode();
				// The body is read for every status, which also consumes the entity before the
				// response closes.
				String body = readBody(response);
				if (status == HttpStatus.SC_NO_CONTENT || status == HttpStatus.SC_OK) {
					return true;
				}
				if (status == HttpStatus.SC_NOT_FOUND) {
					logger.warn("Google Drive file " + idToRemove + " to delete does not exist");
					return true;
				}
				logger.error("Google Drive delete of " + idToRemove + " (service account " + recursive + ") failed: "
						+ status + " " + body);
			}
		} catch (IOException | URISyntaxException e) {
			logger.error("Google Drive delete of " + idToRemove + " failed", e);
		}
		return false;
	}

	/**
	 * Spring calls this when the bean is destroyed; requests after that fail on the closed client.
	 */
	@PreDestroy
	public void close() throws IOException {
		httpClient.close();
	}

	private static String rootFolder(String parentFolderId) {
		return StringUtils.isEmpty(parentFolderId) ? ROOT_FOLDER : parentFolderId;
	}

	/**
	 * The id of the folder at folderPath ("1/2") below parentId, creating missing folders when create is set;
	 * null when one is missing and create is not set.
	 */
	private String resolveFolder(PciAuthorizationTokenElement token, String parentId, String folderPath,
			boolean create) throws IOException, URISyntaxException {
		String currentId = parentId;
		// An empty path resolves to parentId itself.
		if (StringUtils.isEmpty(folderPath)) {
			return currentId;
		}
		for (String name : folderPath.split("/")) {
			// Empty segments are skipped, so 1//2 and /1/2 resolve like 1/2.
			if (name.isEmpty()) {
				continue;
			}
			String id = findFolder(token, currentId, name);
			if (id == null) {
				if (!create) {
					return null;
				}
				// Looked up again under the lock, so a thread that waited here finds the folder
				// another thread just created. Without the re-check it would make a second folder
				// with the same name, which Drive allows.
				synchronized (folderLock) {
					id = findFolder(token, currentId, name);
					if (id == null) {
						id = createFolder(token, currentId, name);
					}
				}
			}
			// Example: path 1/2 under root finds or makes 1 in root, then 2 inside 1, and returns
			// the id of 2.
			currentId = id;
		}
		return currentId;
	}

	/**
	 * The Drive file id of a chunk recorded by its Drive id or by its name: UploadServiceImpl records the id as the
	 * chunk's name under the "Google Drive Enabled" licence detail only, not when a BluKryptStorageMapping chose Google
	 * Drive.
	 */
	private String fileId(PciAuthorizationTokenElement token, String fileIdOrName)
			throws IOException, URISyntaxException {
		// Searches by name across all drives, not within any folder, and takes the first match;
		// with no match the argument itself is used as the id.
		String query = "name = '" + escape(fileIdOrName) + "' and mimeType != '" + FOLDER_MIME_TYPE
				+ "' and trashed = false";
		JSONArray files = listFiles(token, query, null).getJSONArray("files");
		return files.length() == 0 ? fileIdOrName : files.getJSONObject(0).getString("id");
	}

	private String findFolder(PciAuthorizationTokenElement token, String parentId, String name)
			throws IOException, URISyntaxException {
		// Only non-trashed folders directly under parentId match; returns the first match's id, or
		// null.
		String query = "name = '" + escape(name) + "' and '" + escape(parentId) + "' in parents and mimeType = '"
				+ FOLDER_MIME_TYPE + "' and trashed = false";
		JSONArray files = listFiles(token, query, null).getJSONArray("files");
		return files.length() == 0 ? null : files.getJSONObject(0).getString("id");
	}

	private String createFolder(PciAuthorizationTokenElement token, String parentId, String name)
			throws IOException, URISyntaxException {
		// Creates one folder under parentId and returns its id. Only 200 counts as success;
		// anything else throws HttpResponseException.
		JSONObject metadata = new JSONObject().put("name", name).put("mimeType", FOLDER_MIME_TYPE).put("parents",
				new JSONArray().put(parentId));
		HttpPost post = new HttpPost(new URIBuilder(FILES_URL).addParameter("fields", "id")
				.addParameter("supportsAllDrives", "true").build());
		post.setEntity(new StringEntity(metadata.toString(), ContentType.APPLICATION_JSON));
		try (CloseableHttpResponse response = execute(post, token)) {
			String body = readBody(response);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new HttpResponseException(status, "creating folder " + name + " failed: " + body);
			}
			String id = new JSONObject(body).getString("id");
			logger.debug("created Google Drive folder " + name + " in " + parentId + ": " + id);
			return id;
		}
	}

	private JSONObject listFiles(PciAuthorizationTokenElement token, String query, String pageToken)
			throws IOException, URISyntaxException {
		// Runs one page of a Drive query, asking only for ids and the next page token; a non-200
		// status throws HttpResponseException carrying the body.
		URIBuilder uri = new URIBuilder(FILES_URL).addParameter("q", query)
				.addParameter("fields", "nextPageToken,files(id)").addParameter("pageSize", PAGE_SIZE)
				.addParameter("supportsAllDrives", "true").addParameter("includeItemsFromAllDrives", "true");
		// Without a page token the first page is returned.
		if (StringUtils.isNotEmpty(pageToken)) {
			uri.addParameter("pageToken", pageToken);
		}
		try (CloseableHttpResponse response = execute(new HttpGet(uri.build()), token)) {
			String body = readBody(response);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new HttpResponseException(status, "listing Google Drive files failed: " + body);
			}
			return new JSONObject(body);
		}
	}

	/**
	 * Starts a resumable upload of a file named name into folderId; returns the session URL to PUT the content
	 * to.
	 */
	private String startResumableUpload(PciAuthorizationTokenElement token, String folderId, String name,
			long length) throws IOException, URISyntaxException {
		JSONObject metadata = new JSONObject().put("name", name).put("parents", new JSONArray().put(folderId));
		HttpPost post = new HttpPost(new URIBuilder(UPLOAD_URL).addParameter("uploadType", "resumable")
				.addParameter("fields", "id").addParameter("supportsAllDrives", "true").build());
		// These headers announce the type and length the later PUT will send.
		post.setHeader("X-Upload-Content-Type", ContentType.APPLICATION_OCTET_STREAM.getMimeType());
		post.setHeader("X-Upload-Content-Length", String.valueOf(length));
		post.setEntity(new StringEntity(metadata.toString(), ContentType.APPLICATION_JSON));
		try (CloseableHttpResponse response = execute(post, token)) {
			String body = readBody(response);
			int status = response.getStatusLine().getStatusCode();
			Header location = response.getFirstHeader(HttpHeaders.LOCATION);
			// The session URL arrives in the Location header, so a 200 without that header is also
			// a failure.
			if (status != HttpStatus.SC_OK || location == null) {
				throw new HttpResponseException(status, "starting upload of " + name + " failed: " + body);
			}
			return location.getValue();
		}
	}

	/**
	 * Sends the request with the access token; on 401 refreshes the token once and sends it again.
	 */
	private CloseableHttpResponse execute(HttpRequestBase request, PciAuthorizationTokenElement token)
			throws IOException {
		// An empty token is refreshed before the first send.
		if (StringUtils.isEmpty(token.getAccessToken())) {
			refreshAccessToken(token);
		}
		request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token.getAccessToken());
		CloseableHttpResponse response = httpClient.execute(request);
		// There is only one retry: the first response is closed, the same request is resent with
		// the new token, and a second 401 is returned as is. The caller owns and closes the
		// returned response.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED && refreshAccessToken(token)) {
			response.close();
			request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token.getAccessToken());
			response = httpClient.execute(request);
		}
		return response;
	}

	/**
	 * Gets a new access token for the refresh token and stores it in the token records that hold that refresh
	 * token.
	 */
	private boolean refreshAccessToken(PciAuthorizationTokenElement token) {
		String refreshToken = token.getRefreshToken();
		if (StringUtils.isEmpty(refreshToken)) {
			logger.error("no Google refresh token for " + token.getUserName());
			return false;
		}
		HttpPost post = new HttpPost(TOKEN_URL);
		// A refresh-token grant sent as a UTF-8 form with the element's client id and client
		// secret.
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("client_id", token.getClientId()),
				new BasicNameValuePair("client_secret", token.getClientSecret()),
				new BasicNameValuePair("refresh_token", refreshToken),
				new BasicNameValuePair("grant_type", "refresh_token")), StandardCharsets.UTF_8));
		// This call goes straight to the client rather than through execute, so it carries no
		// bearer token and cannot recurse.
		try (CloseableHttpResponse response = httpClient.execute(post)) {
			String body = readBody(response);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				logger.error("Google token refresh for " + token.getUserName() + " failed: " + status + " " + body);
				return false;
			}
			JSONObject json = new JSONObject(body);
			String accessToken = json.getString("access_token");
			// The response may omit a new refresh token, in which case the old one is kept.
			String newRefreshToken = json.optString("refresh_token", null);
			Update update = new Update().set("accessToken", accessToken);
			if (StringUtils.isNotEmpty(newRefreshToken)) {
				update.set("refreshToken", newRefreshToken);
				token.setRefreshToken(newRefreshToken);
			}
			// Matched on the old refresh token value, so each stored record holding it also gets
			// the new refresh token whenever one came back.
			mongoTemplate.updateMulti(new Query(Criteria.where("refreshToken").is(refreshToken)), update,
					PciAuthorizationTokens.class);
			// The caller's element is updated after the records are written; execute then reads
			// the new token from it.
			token.setAccessToken(accessToken);
			logger.debug("Google access token refreshed for " + token.getUserName());
			return true;
		} catch (IOException | JSONException e) {
			logger.error("Google token refresh for " + token.getUserName() + " failed", e);
			return false;
		}
	}

	private static String fileUrl(String fileId) throws UnsupportedEncodingException {
		// URL-encodes the id as a single path segment after the files endpoint.
		return FILES_URL + "/" + URLEncoder.encode(fileId, StandardCharsets.UTF_8.name());
	}

	private static String readBody(CloseableHttpResponse response) throws IOException {
		// Returns an empty body when the response has no entity; reading consumes the entity.
		return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
	}

	/** A literal inside a Drive query string. */
	private static String escape(String value) {
		// Backslashes are doubled before quotes are escaped, so the escaping backslashes are not
		// doubled again: it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static void closeQuietly(CloseableHttpResponse response) {
		// Closes a possibly null response, logging a close failure only at debug level.
		if (response != null) {
			try {
				response.close();
			} catch (IOException e) {
				logger.debug("closing response failed: " + e);
			}
		}
	}
}
