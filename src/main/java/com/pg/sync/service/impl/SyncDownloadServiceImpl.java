/*
 * Serves portal downloads of backed-up sync files and folders, and puts backed-up Office 365
 * mails, contacts, tasks and drive files back into a mailbox, OneDrive or SharePoint site.
 * Versions are looked up in MongoDB: syncArea picks the collection and owner, then latestVersions
 * or findSyncFile picks the versions. Each version's content is rebuilt by DownloadServiceImpl
 * into a fresh work directory, then streamed to the HTTP response, zipped, kept as a server file
 * or sent to Exchange, Graph or the drive. Most work directories are deleted once their content
 * has been used. Failures surface as ParacloudBackupException carrying an HTTP-style status code.
 */
package com.pg.sync.service.impl;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Contact;
import com.microsoft.graph.models.PhysicalAddress;
import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.controller.Graph;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.RestoreElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.OneDriveUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.CloudSupportService;
import com.pg.service.UtilService;
import com.pg.service.impl.DownloadServiceImpl;
import com.pg.sync.service.SyncDownloadService;
import com.zallavia.cloudbackup.OfficeRestoreService;
import com.zallavia.pcbd.dao.impl.BackUpImageDaoImpl;
import com.zallavia.pcbd.dao.impl.SyncBackUpImageDAOImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.User;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * The portal's sync downloads and the in-place restores of Office 365 items; DownloadServiceImpl rebuilds the
 * versions from their chunks (staged on this gateway, or encrypted in the storage target).
 */
@Service
public class SyncDownloadServiceImpl implements SyncDownloadService {

	private static final Logger logger = LogManager.getLogger(SyncDownloadServiceImpl.class);

	/**
	 * A version counts as deleted when its status equals this name in any letter case, or when it
	 * is not present.
	 */
	private static final String DELETED = PCHelperConstant.REVISION_STATUS.DELETED.toString();
	private static final String GRAPH_BETA = "https://graph.microsoft.com/beta";
	/**
	 * The only task properties copied from the backed-up JSON into the restore request; read-only
	 * or server-set properties in the backup never reach Graph.
	 */
	private static final List<String> TASK_FIELDS = Arrays.asList("subject", "body", "importance", "sensitivity",
			"status", "categories", "startDateTime", "dueDateTime", "completedDateTime", "reminderDateTime",
			"isReminderOn", "recurrence");
	// PR_MESSAGE_FLAGS set to "read": a message saved from MIME content is otherwise shown as a draft
	private static final int PR_MESSAGE_FLAGS = 0x0E07;
	private static final int MSGFLAG_READ = 1;

	@Autowired
	private UtilService utilService;

	@Autowired
	private CloudSupportService cloudSupportService;

	/**
	 * Rebuilds version content from its chunks and resolves mini clouds; every rebuild here goes
	 * through it.
	 */
	@Autowired
	private DownloadServiceImpl downloadService;

	/**
	 * Sync versions are queried directly; the collection name comes from syncArea, or from the
	 * caller's destCollection.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Zips a sync folder (or one file, the revision syncRevisionId when given) into a server file that the portal
	 * fetches next through get/fileAsStream; nothing is written to the response here, so that the caller can still
	 * add the file-download-path header.
	 */
	@Override
	public DownloadTO downloadZipSyncFileForPortal(DownloadFileTO fileTO, Cloud cloud, HttpServletResponse response,
			String browserType, boolean restoreDeletedFile, String syncRevisionId) {
		// Example: filePath "/docs/" and fileName "a" give "/docs/a".
		String path = childPath(fileTO.getFilePath(), fileTO.getFileName());
		// The zip gets a work directory of its own; on success that directory is kept for the
		// later fetch, so only the failure path below removes it.
		File zipFile = new File(newWorkDir(cloud), FilenameUtils.getName(fileTO.getFileName()) + ".zip");
		try {
			// folder false with no matching file still falls back to zipping everything under
			// path, because writeZip uses filesUnder whenever findSyncFile finds nothing.
			writeToFile(zipFile, out -> writeZip(cloud, fileTO.getUserName(), path, fileTO.isFolder(), syncRevisionId,
					restoreDeletedFile, out));
		} catch (RuntimeException e) {
			// ParacloudBackupException is unchecked, so this also catches the wrapped IOExceptions
			// from writeToFile and drops the whole work directory, not just the partial zip.
			FileUtils.deleteQuietly(zipFile.getParentFile());
			throw e;
		}
		DownloadTO downloadTO = downloadTO(zipFile, fileTO.getFilePath());
		// The mini cloud flag and name let the portal tell a shared mini cloud download from a
		// user's own sync folder.
		downloadTO.setPathInsideMC(isPathInsideMC(cloud.getCloudId(), path));
		if (downloadTO.isPathInsideMC()) {
			downloadTO.setMcName(getMCName(path));
		}
		return downloadTO;
	}

	@Override
	public boolean isPathInsideMC(int cloudId, String path) {
		// The path is inside a mini cloud exactly when DownloadServiceImpl maps it to one.
		return downloadService.getMiniCloudForPath(cloudId, path) != null;
	}

	// a mini cloud is the first folder of a sync path ("/_mc_team/..."), its name keeps the _mc_ prefix
	@Override
	public String getMCName(String path) {
		// Example: "/_mc_team/x" splits into "", "_mc_team", "x" and gives "_mc_team"; a null or
		// empty path gives one part and so "".
		String[] parts = StringUtils.defaultString(path).split("/");
		return parts.length < 2 ? "" : parts[1];
	}

	/** Saves the backed-up MIME content of a mail into the mailbox folder with the given EWS folder id. */
	@Override
	public void inPlaceRestoreForExchangeFromCloud(Cloud cloud, String userName, String mailUserName,
			BackupFile backupFile, String folderId, String destCollection) {
		File workDir = newWorkDir(cloud);
		try {
			// The mail's MIME content is rebuilt into a temporary file; the finally block removes
			// it whatever happens.
			File mime = restoreToFile(cloud, backupFile, false, null, new File(workDir, "content"));
			ExchangeService service = OfficeRestoreService.getAuthenticatedService(
					OfficeRestoreService.getEWSAccesToken(utilService.getEwsAppSettingDetail(cloud.getCloudId())),
					mailUserName);
			EmailMessage message = new EmailMessage(service);
			// The whole MIME file is read into memory, because EWS takes MIME content as a byte
			// array.
			message.setMimeContent(new MimeContent(StandardCharsets.UTF_8.name(), FileUtils.readFileToByteArray(mime)));
			message.setExtendedProperty(new ExtendedPropertyDefinition(PR_MESSAGE_FLAGS, MapiPropertyType.Integer),
					MSGFLAG_READ);
			// With no folder id the mail goes to the Inbox of mailUserName's mailbox; otherwise it
			// goes to the EWS folder with that id.
			message.save(StringUtils.isEmpty(folderId) ? new FolderId(WellKnownFolderName.Inbox, new Mailbox(mailUserName))
					: new FolderId(folderId));
			logger.debug(userName + " mail " + backupFile.getId() + " restored to " + mailUserName);
		} catch (ParacloudBackupException e) {
			// Rethrown as it is, so a 507 from a failed rebuild keeps its code instead of being
			// wrapped as a 500 below.
			throw e;
		} catch (Exception e) {
			throw failure("Mail " + backupFile.getId() + " could not be restored to " + mailUserName, e);
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
	}

	/**
	 * Puts a backed-up contact back: over the original (odItemId) while it is still in the mailbox, else as a new
	 * contact. The contact's fields are kept on its version; its backed-up content holds only its type name.
	 */
	@Override
	public void inPlaceRestoreForContactFromCloud(Cloud cloud, String userName, String mailUserName,
			BackupFile backupFile, String destCollection, String odItemId) {
		// The contact's fields are read from its version document, not from rebuilt content; an
		// empty destCollection means the default backup collection.
		BackUpImage image = mongoTemplate.findById(new ObjectId(backupFile.getId()), BackUpImage.class,
				StringUtils.defaultIfEmpty(destCollection, BackUpImageDaoImpl.DEFAULT_COLLECTION));
		if (image == null) {
			throw new ParacloudBackupException("No backed-up contact " + backupFile.getId(), 404);
		}
		// Only the display name, mobile phone and home address are restored; other contact
		// properties are not set on the request.
		Contact contact = new Contact();
		contact.displayName = image.getFileName();
		contact.mobilePhone = image.getContactMobile();
		contact.homeAddress = new PhysicalAddress();
		contact.homeAddress.street = image.getContactAddrStreet();
		contact.homeAddress.city = image.getContactAddrCity();
		contact.homeAddress.state = image.getContactAddrState();
		contact.homeAddress.countryOrRegion = image.getContactAddrCountry();
		contact.homeAddress.postalCode = image.getContactAddrPostalCode();
		GraphServiceClient<Request> graphClient = OneDriveUtil.getGraphClient();
		if (graphClient == null) {
			throw new ParacloudBackupException("Microsoft Graph client is not configured", 500);
		}
		// PATCH replaces the listed fields on the original contact and returns early, so the debug
		// line below is reached only when a new contact is created.
		if (StringUtils.isNotEmpty(odItemId)) {
			try {
				graphClient.users(mailUserName).contacts(odItemId).buildRequest().patch(contact);
				return;
			} catch (GraphServiceException e) {
				// Only "not found" (the original was removed from the mailbox) falls through to
				// creating a new contact; any other Graph error stops the restore.
				if (e.getResponseCode() != 404) {
					throw e;
				}
			}
		}
		graphClient.users(mailUserName).contacts().buildRequest().post(contact);
		logger.debug(userName + " contact " + backupFile.getId() + " restored to " + mailUserName);
	}

	/**
	 * Puts a backed-up task (its Graph beta JSON) back: over the original while it is in the same mailbox, else as
	 * a new task.
	 */
	@Override
	public void inPlaceRestoreForTasksFromCloud(Cloud cloud, String userName, String mailUserName,
			BackupFile backupFile, String destCollection, String odItemId, boolean differentDest) {
		File workDir = newWorkDir(cloud);
		try {
			// The task's backed-up content is its Graph JSON, rebuilt into a temporary file that
			// is then parsed.
			JSONObject backedUp = new JSONObject(FileUtils.readFileToString(
					restoreToFile(cloud, backupFile, false, null, new File(workDir, "content")), StandardCharsets.UTF_8));
			JSONObject task = new JSONObject();
			// Absent and JSON-null fields are left out, so a PATCH leaves those properties on the
			// existing task unchanged.
			for (String field : TASK_FIELDS) {
				if (backedUp.has(field) && !backedUp.isNull(field)) {
					task.put(field, backedUp.get(field));
				}
			}
			String tasksUrl = GRAPH_BETA + "/users/" + mailUserName + "/outlook/tasks";
			// An original is only updated when restoring into the same mailbox; with differentDest
			// the task is always created anew.
			if (!differentDest && StringUtils.isNotEmpty(odItemId)) {
				int code = sendToGraph("PATCH", tasksUrl + "/" + odItemId, task);
				// Status 404 means the original task is gone, so the code falls through to POST;
				// any other code is checked and ends the restore.
				if (code != 404) {
					checkGraphResponse(code, backupFile);
					return;
				}
			}
			// Any status from 300 up is raised by checkGraphResponse with that status as the
			// exception's code.
			checkGraphResponse(sendToGraph("POST", tasksUrl, task), backupFile);
			logger.debug(userName + " task " + backupFile.getId() + " restored to " + mailUserName);
		} catch (IOException e) {
			throw failure("Task " + backupFile.getId() + " could not be restored to " + mailUserName, e);
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
	}

	@Override
	public void inPlaceRestoreForSPFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileInfo, String path,
			String destUserName, String siteId) {
		restoreToDrive(cloud, backupFile, path, destUserName, siteId, true, false, null);
	}

	/**
	 * Restores a file to a SharePoint site (destinationType "SP", destination id = site id) or a OneDrive (drive
	 * id). With an upload pool the restore runs there, as the caller waits on the pool at the end of its batch.
	 */
	@Override
	public void inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile, String path,
			String destUserName, String destinationId, boolean c2cRestore, String destinationType,
			CompletionService<String> uploadPool, String sourceDriveId) {
		// the caller reads the source drive id back from dedupBackupId for its next file
		if (StringUtils.isNotEmpty(sourceDriveId)) {
			backupFile.setDedupBackupId(sourceDriveId);
		}
		// The destination type is matched in any letter case; anything other than "SP" means a
		// OneDrive drive id.
		boolean sharePoint = "SP".equalsIgnoreCase(destinationType);
		Runnable restore = () -> {
			try {
				restoreToDrive(cloud, backupFile, path, destUserName, destinationId, sharePoint, c2cRestore,
						sourceDriveId);
			} catch (RuntimeException e) {
				logger.error("Restore of " + backupFile.getId() + " to " + destUserName + " failed", e);
				// Rethrown after logging: run directly, the caller gets it; run on the pool, it
				// fails the task's Future, which the caller sees on taking it.
				throw e;
			}
		};
		if (uploadPool == null) {
			restore.run();
		} else {
			// The pool's result for a successful task is the backup file id, so the caller can
			// match completions to files.
			uploadPool.submit(restore, backupFile.getId());
		}
	}

	@Override
	public void inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileInfo, String path,
			String destUserName, String driveId, boolean c2cRestore) {
		restoreToDrive(cloud, backupFile, path, destUserName, driveId, false, c2cRestore, null);
	}

	@Override
	public DownloadTO restoreFile(Cloud cloud, String userId, String deviceId, String itemId, String filefullPath,
			String backupSetIds, String pathIds, String categories, String versions, boolean isRestoreAll,
			boolean isExchangeRestore) {
		// The only inputs used are the path, and the item id taken as a revision id; without a
		// response the rebuilt file stays on the server and the DownloadTO points at it.
		return restoreSyncFile(cloud, userId, filefullPath, itemId, null);
	}

	@Override
	public DownloadTO restoreFileForPortal(Cloud cloud, String userId, String deviceId, String itemId,
			String filefullPath, String backupSetIds, String pathIds, String categories, String versions,
			boolean isRestoreAll, HttpServletResponse response, String timeOffset, String transId) {
		return restoreSyncFile(cloud, userId, filefullPath, itemId, response);
	}

	@Override
	public void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userId,
			HttpServletResponse response, int miniCloudId, long startTime, long endTime,
			Map<String, Long> synctimestamps, List<FileElement> pgFileNames) {
		// Without a file name, the device path itself is zipped; with one, the file or folder of
		// that name inside it.
		String path = StringUtils.isEmpty(restoreElement.getFileName()) ? restoreElement.getDevicePath()
				: childPath(restoreElement.getDevicePath(), restoreElement.getFileName());
		// The backup id is tried as a revision id first; when it names no file revision of this
		// path, the whole subtree is zipped.
		writeToResponse(response, FilenameUtils.getName(path) + ".zip",
				out -> writeZip(cloud, userId, path, false, restoreElement.getBackupId(), false, out));
	}

	@Override
	public void downloadFileFromPGForPortal(Cloud cloud, HttpServletResponse response, FileInfo fileInfo,
			String bucketName, String fileGUId, String serverVersionNo, BackupFile backupFile) {
		writeToResponse(response, backupFile.getFileName(),
				out -> writeVersion(cloud, backupFile, fileInfo.isSync(), out));
	}

	@Override
	public boolean downloadFileFromCloudForPortal(Cloud cloud, String bucketName, String fileId,
			BackupFile backupFile, List<String> allVersions, String serverVersionNo, HttpServletResponse response,
			boolean deDuplication, boolean isDummy) {
		// Any ParacloudBackupException, including a failed rebuild or write, is logged and turned
		// into false; other runtime exceptions still propagate.
		try {
			writeToResponse(response, backupFile.getFileName(), out -> writeVersion(cloud, backupFile, true, out));
			return true;
		} catch (ParacloudBackupException e) {
			logger.error(e.getMessage());
			return false;
		}
	}

	@Override
	public void downloadFolderFromCloudForPortal(Cloud cloud, String userId, String folderId,
			HttpServletResponse response, boolean isRestoreAll, DownloadFileTO fileTO, DownloadTO downloadTO) {
		String path = childPath(fileTO.getFilePath(), fileTO.getFileName());
		downloadTO.setFileName(fileTO.getFileName() + ".zip");
		downloadTO.setFilePath(fileTO.getFilePath());
		// The size reported is the count of zip bytes streamed to the response, known only once
		// writing ends.
		downloadTO.setSize(writeToResponse(response, downloadTO.getFileName(),
				out -> writeZip(cloud, userId, path, true, null, isRestoreAll, out)));
	}

	@Override
	public DownloadTO restoreFolderForPortal(Cloud cloud, String partition, String userId, String itemId,
			String folderFullPath, String backupSetIds, String pathIds, String categories, String timeStamps,
			boolean isRestoreAll, HttpServletResponse response, String timeOffset, String transId) {
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setFileName(FilenameUtils.getName(folderFullPath) + ".zip");
		downloadTO.setFilePath(folderFullPath);
		// isRestoreAll goes in as restoreDeletedFile, so files whose newest version is a deletion
		// are included by their last earlier version.
		downloadTO.setSize(writeToResponse(response, downloadTO.getFileName(),
				out -> writeZip(cloud, userId, folderFullPath, true, null, isRestoreAll, out)));
		return downloadTO;
	}

	@Override
	public void downloadFileFromCloudForPortalForAttachment(Cloud cloud, String bucketName, String fileId,
			BackUpImage image, List<String> allVersions, String serverVersionNo, HttpServletResponse response,
			boolean deDuplication, MailAttachment attachment, GraphServiceClient<Request> graphClient,
			OkHttpClient httpClient) {
		// The client arguments are not used here; the attachment is rebuilt from its own stored
		// chunks.
		writeToResponse(response, attachment.getName(),
				out -> writeAttachment(cloud, image, attachment, out));
	}

	@Override
	public byte[] downloadFromCloudContactsPhotoForPortal(Cloud cloud, String bucketName, String fileId,
			BackUpImage image, List<String> allVersions, String serverVersionNo, boolean deDuplication,
			MailAttachment attachment, GraphServiceClient<Request> graphClient, OkHttpClient httpClient) {
		// The photo is buffered whole in memory and returned as bytes instead of being streamed.
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		try {
			writeAttachment(cloud, image, attachment, photo);
		} catch (IOException e) {
			throw failure("Contact photo of " + image.getId() + " could not be read", e);
		}
		return photo.toByteArray();
	}

	// ---- sync versions

	/** The collection a sync path's versions are in, and the owner they are told apart by (none in a mini cloud). */
	private static final class SyncArea {

		/**
		 * Collection that holds the versions for this user or mini cloud.
		 */
		private final String collection;
		/**
		 * Owner filter for queries; null inside a mini cloud, where versions are shared and not
		 * filtered by user.
		 */
		private final String userName;

		private SyncArea(String collection, String userName) {
			this.collection = collection;
			this.userName = userName;
		}
	}

	/**
	 * The user is looked up only outside a mini cloud; if it is not found, the given name is still
	 * used as the owner filter.
	 */
	private SyncArea syncArea(int cloudId, String userName, String path) {
		MiniCloud miniCloud = downloadService.getMiniCloudForPath(cloudId, path);
		User user = miniCloud == null ? utilService.getUserInfoByName(cloudId, userName) : null;
		String owner = miniCloud != null ? null : user != null ? user.getUserName() : userName;
		return new SyncArea(SyncBackUpImageDAOImpl.collectionName(user, miniCloud), owner);
	}

	private static Query newestFirst(SyncArea area, Criteria criteria) {
		// This adds to the criteria passed in, so a caller's Criteria object gains the owner
		// condition as a side effect.
		if (area.userName != null) {
			criteria.and("userName").is(area.userName);
		}
		// Newest first by server modification time; latestVersions relies on this order to keep
		// only the first version per file.
		return new Query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
	}

	// folder entries keep their parent without the leading slash, file entries with it
	private static Criteria inFolder(String folderPath) {
		String folder = trimSlashes(folderPath);
		// Root entries may carry a null, empty or "/" device path; otherwise the pattern accepts
		// the folder with or without leading and trailing slash, e.g. "docs/a" matches "docs/a",
		// "/docs/a" and "/docs/a/".
		return folder.isEmpty() ? Criteria.where("devicePath").in(Arrays.asList(null, "", "/"))
				: Criteria.where("devicePath").regex("^/?" + Pattern.quote(folder) + "/?$");
	}

	/**
	 * Per file its newest version; a file whose newest version is a deletion is left out, or with
	 * restoreDeletedFile given by its newest version before the deletion.
	 */
	private List<BackUpImage> latestVersions(SyncArea area, Criteria criteria, boolean restoreDeletedFile) {
		// Keyed by folder and name; LinkedHashMap keeps the newest-first order of the query in the
		// result.
		Map<String, BackUpImage> latest = new LinkedHashMap<>();
		Set<String> deleted = new HashSet<>();
		Query query = newestFirst(area, criteria);
		for (BackUpImage version : mongoTemplate.find(query, BackUpImage.class, area.collection)) {
			// Example: device path "/docs/" and name "a.txt" give key "docs/a.txt", so slash
			// variants of one folder fall together.
			String key = trimSlashes(version.getDevicePath()) + "/" + version.getFileName();
			// Once a file has its newest kept version, older ones are skipped; after a deletion,
			// older versions are skipped too unless restoreDeletedFile lets the search go on to
			// the first present one.
			if (latest.containsKey(key) || (deleted.contains(key) && !restoreDeletedFile)) {
				continue;
			}
			// With restoreDeletedFile, a run of several deleted versions each lands here until a
			// present version is met.
			if (!version.isPresent() || DELETED.equalsIgnoreCase(version.getStatus())) {
				deleted.add(key);
			} else {
				latest.put(key, version);
			}
		}
		// Empty when nothing matches or every matching file ends in a deletion.
		return new ArrayList<>(latest.values());
	}

	private List<BackUpImage> filesUnder(SyncArea area, String path, boolean restoreDeletedFile) {
		Criteria criteria = Criteria.where("folder").is(false);
		String folder = trimSlashes(path);
		if (!folder.isEmpty()) {
			// The folder and everything below it: "docs" matches "/docs" and "docs/a/b" but not
			// "docs2", because the quoted name must be followed by "/" or the end.
			criteria.and("devicePath").regex("^/?" + Pattern.quote(folder) + "(/.*)?$");
		}
		return latestVersions(area, criteria, restoreDeletedFile);
	}

	private BackUpImage findSyncFile(SyncArea area, String path, String revisionId, boolean restoreDeletedFile) {
		// A revision id is honoured only when it is a valid ObjectId and names a version at this
		// same path and owner.
		if (ObjectId.isValid(revisionId)) {
			Criteria atPath = inFolder(parentOf(path)).and("fileName").is(FilenameUtils.getName(path)).and("_id")
					.is(new ObjectId(revisionId));
			BackUpImage revision = mongoTemplate.findOne(newestFirst(area, atPath), BackUpImage.class, area.collection);
			// A folder entry or a missing revision falls back to the newest version of the file
			// below.
			if (revision != null && !revision.isFolder()) {
				return revision;
			}
		}
		// One folder and one name give at most one key, so the list holds zero or one version.
		List<BackUpImage> latest = latestVersions(area,
				inFolder(parentOf(path)).and("fileName").is(FilenameUtils.getName(path)).and("folder").is(false),
				restoreDeletedFile);
		return latest.isEmpty() ? null : latest.get(0);
	}

	private DownloadTO restoreSyncFile(Cloud cloud, String userName, String path, String revisionId,
			HttpServletResponse response) {
		// Deleted files are never served here: restoreDeletedFile is false.
		BackUpImage image = findSyncFile(syncArea(cloud.getCloudId(), userName, path), path, revisionId, false);
		if (image == null) {
			throw new ParacloudBackupException("No backed-up file " + path, 404);
		}
		// The rebuilt file keeps the backed-up file's name inside a fresh work directory.
		File file = restoreToFile(cloud, DownloadServiceImpl.toBackupFile(image, userName), true, null,
				new File(newWorkDir(cloud), FilenameUtils.getName(image.getFileName())));
		DownloadTO downloadTO = downloadTO(file, image.getDevicePath());
		// Only when streaming is the work directory removed; the DownloadTO is built before that,
		// from the file as rebuilt.
		if (response != null) {
			writeToResponse(response, image.getFileName(), out -> FileUtils.copyFile(file, out));
			FileUtils.deleteQuietly(file.getParentFile());
		}
		return downloadTO;
	}

	/**
	 * A zip of the files under a sync folder (or of one file when path names a file and folder is false), named
	 * relative to the folder's parent.
	 */
	private void writeZip(Cloud cloud, String userName, String path, boolean folder, String revisionId,
			boolean restoreDeletedFile, OutputStream out) throws IOException {
		// Example: path "/a/b" with folder true zips every latest file whose device path is "a/b"
		// or lies below it.
		SyncArea area = syncArea(cloud.getCloudId(), userName, path);
		// A single file is sought only when folder is false; if none is found, files is filled
		// from the subtree instead.
		BackUpImage file = folder ? null : findSyncFile(area, path, revisionId, restoreDeletedFile);
		List<BackUpImage> files = file != null ? Collections.singletonList(file)
				: filesUnder(area, path, restoreDeletedFile);
		// Entry names are made relative to the parent of path, so the zip opens into a folder
		// named like the one downloaded.
		String base = trimSlashes(parentOf(path));
		ZipOutputStream zip = new ZipOutputStream(out);
		// An empty result is allowed only for a backed-up folder entry; then the zip holds just
		// that empty folder, otherwise the request fails with 404.
		if (files.isEmpty()) {
			Criteria folderEntry = inFolder(parentOf(path)).and("fileName").is(FilenameUtils.getName(path)).and("folder")
					.is(true);
			if (!mongoTemplate.exists(newestFirst(area, folderEntry), BackUpImage.class, area.collection)) {
				throw new ParacloudBackupException("Nothing backed up at " + path, 404);
			}
			// Example: "/a/b/" gives the directory entry "b/"; the trailing slash marks it as a
			// folder in the zip.
			zip.putNextEntry(new ZipEntry(FilenameUtils.getName(trimSlashes(path)) + "/"));
			zip.closeEntry();
		}
		for (BackUpImage image : files) {
			String parent = trimSlashes(image.getDevicePath());
			String name = parent.isEmpty() ? image.getFileName() : parent + "/" + image.getFileName();
			// Example: base "a", device path "/a/b/c", name "x.txt" give "a/b/c/x.txt" and the
			// entry "b/c/x.txt"; with an empty base the full name is used.
			zip.putNextEntry(new ZipEntry(!base.isEmpty() && name.startsWith(base + "/")
					? name.substring(base.length() + 1) : name));
			// Each file is rebuilt in its own work directory and copied into the open entry, so
			// only one rebuilt file exists on disk at a time.
			writeVersion(cloud, DownloadServiceImpl.toBackupFile(image, userName), true, zip);
			zip.closeEntry();
		}
		// finish completes the zip without closing out, which belongs to the caller's file or to
		// the servlet response.
		zip.finish();
	}

	// ---- rebuilding a version from its chunks

	private interface ContentWriter {
		/**
		 * Writes content to out and leaves closing it to the caller; writeToFile and
		 * writeToResponse each supply the stream.
		 */
		void write(OutputStream out) throws IOException;
	}

	private void restoreToDrive(Cloud cloud, BackupFile backupFile, String path, String destUserName,
			String destinationId, boolean sharePoint, boolean c2cRestore, String sourceDriveId) {
		File workDir = newWorkDir(cloud);
		try {
			// sourceDriveId is handed to the rebuild as its drive id; restores from this gateway
			// pass null.
			File file = restoreToFile(cloud, backupFile, false, sourceDriveId, new File(workDir, "content"));
			// the caller has already composed the destination folder: it is used as it is (the in-place form)
			if (sharePoint) {
				cloudSupportService.uploadToSP(cloud.getCloudId(), destUserName, file, backupFile, path, true,
						destinationId);
			} else {
				cloudSupportService.uploadToOneDrive(cloud.getCloudId(), destUserName, file, backupFile, path, true,
						destinationId, c2cRestore);
			}
			logger.debug(backupFile.getId() + " restored to " + (sharePoint ? "site " : "drive ") + destinationId
					+ " path " + path);
		} finally {
			// The rebuilt content is removed on success and failure alike, after the upload has
			// returned or thrown.
			FileUtils.deleteQuietly(workDir);
		}
	}

	// a version's content, from its chunks staged on this gateway or stored in the storage target
	private File restoreToFile(Cloud cloud, BackupFile backupFile, boolean sync, String driveId, File file) {
		// The rebuild's null result becomes an exception here, so callers of this method always
		// get a file.
		return rebuilt(downloadService.rebuildFile(cloud, backupFile, sync, driveId, file), backupFile.getId());
	}

	private static File rebuilt(File file, String id) {
		// 507 is the status used when a version's chunks cannot be put back together.
		if (file == null) {
			throw new ParacloudBackupException(id + " could not be rebuilt from its chunks", 507);
		}
		return file;
	}

	private void writeVersion(Cloud cloud, BackupFile backupFile, boolean sync, OutputStream out) throws IOException {
		writeRebuilt(cloud, file -> restoreToFile(cloud, backupFile, sync, null, file), out);
	}

	// an attachment (or contact photo) of a mail version is stored as chunks of its own
	private void writeAttachment(Cloud cloud, BackUpImage image, MailAttachment attachment, OutputStream out)
			throws IOException {
		// The attachment's chunks are found from the mail's version together with the attachment
		// record.
		writeRebuilt(cloud, file -> rebuilt(downloadService.rebuildAttachment(cloud, image, attachment, file),
				image.getId().toString()), out);
	}

	/**
	 * Rebuilds into a throwaway "content" file and copies it out; the directory is removed even
	 * when the rebuild or copy fails.
	 */
	private static void writeRebuilt(Cloud cloud, UnaryOperator<File> rebuild, OutputStream out) throws IOException {
		File workDir = newWorkDir(cloud);
		try {
			// The rebuild function may return a file other than the one asked for; the returned
			// file is the one copied.
			Files.copy(rebuild.apply(new File(workDir, "content")).toPath(), out);
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
	}

	// ---- files, responses and Graph calls

	private static File newWorkDir(Cloud cloud) {
		return DownloadServiceImpl.createWorkDir(cloud.getCloudName());
	}

	/**
	 * A partly written file is deleted on any failure, including runtime exceptions from the
	 * writer, which pass through unwrapped.
	 */
	private static File writeToFile(File file, ContentWriter writer) {
		boolean written = false;
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			writer.write(out);
			written = true;
		} catch (IOException e) {
			throw failure("Unable to write " + file, e);
		} finally {
			// written is set only after writer.write returns, so a failure inside the writer
			// always reaches this deletion.
			if (!written) {
				FileUtils.deleteQuietly(file);
			}
		}
		return file;
	}

	private static long writeToResponse(HttpServletResponse response, String fileName, ContentWriter writer) {
		try {
			response.setContentType("application/octet-stream");
			// Uses the RFC 5987 filename* form; URLEncoder turns spaces into "+", which is
			// replaced by "%20" so that browsers show the spaces again.
			response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
					+ URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()).replace("+", "%20"));
			// Counts every byte passed to the response so the size can be reported without knowing
			// it beforehand.
			CountingOutputStream out = new CountingOutputStream(response.getOutputStream());
			writer.write(out);
			// Flushes buffered bytes but leaves the servlet stream open for the container to
			// close.
			out.flush();
			return out.getByteCount();
		} catch (IOException e) {
			throw failure("Unable to send " + fileName, e);
		}
	}

	private static DownloadTO downloadTO(File file, String filePath) {
		DownloadTO downloadTO = new DownloadTO();
		// The absolute server path is what the portal uses to fetch the file afterwards.
		downloadTO.setPath(file.getAbsolutePath());
		downloadTO.setFileName(file.getName());
		downloadTO.setFilePath(filePath);
		downloadTO.setSize(file.length());
		return downloadTO;
	}

	private static int sendToGraph(String method, String url, JSONObject body) throws IOException {
		// Task requests use the OkHttp client held by the Graph singleton; without one the restore
		// fails with 500.
		OkHttpClient client = Graph.getInstance().getOkHttpClient();
		if (client == null) {
			throw new ParacloudBackupException("Microsoft Graph client is not configured", 500);
		}
		Request request = new Request.Builder().url(url)
				.method(method, RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
		// The response is closed straight away, since only its status code is needed.
		try (Response response = client.newCall(request).execute()) {
			return response.code();
		}
	}

	private static void checkGraphResponse(int code, BackupFile backupFile) {
		// Every status from 300 up counts as refused, redirects included, and the status becomes
		// the exception's code.
		if (code >= 300) {
			throw new ParacloudBackupException("Microsoft Graph refused " + backupFile.getId() + " (" + code + ")", code);
		}
	}

	private static ParacloudBackupException failure(String message, Exception e) {
		logger.error(message, e);
		// The cause is logged with its stack trace; only its message travels on, in a 500
		// exception.
		return new ParacloudBackupException(message + ": " + e.getMessage(), 500);
	}

	private static String childPath(String folderPath, String name) {
		// A null folder path counts as root, so ("", "f") and (null, "f") both give "/f".
		return StringUtils.removeEnd(StringUtils.defaultString(folderPath), "/") + "/" + name;
	}

	private static String parentOf(String path) {
		String trimmed = StringUtils.removeEnd(StringUtils.defaultString(path), "/");
		// Example: "/a/b/" gives "/a", while "/f" and "f" both give "" (root).
		return trimmed.contains("/") ? trimmed.substring(0, trimmed.lastIndexOf('/')) : "";
	}

	private static String trimSlashes(String path) {
		// Removes any number of leading and trailing slashes: "//a/b/" gives "a/b", and null gives
		// "".
		return StringUtils.strip(StringUtils.defaultString(path), "/");
	}
}
