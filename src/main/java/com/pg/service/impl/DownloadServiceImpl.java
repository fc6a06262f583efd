/*
 * Serves restores and downloads of backed-up and synced versions to three kinds of caller. The
 * agent gets a paged multipart stream from restoreToAgent. The portal gets one file in the
 * response, or a zip or PST built on disk and fetched later. External storage gets a file rebuilt
 * on disk. Version lookups go through a Catalogue (a backup device, or a sync user or mini cloud),
 * and getLatestVersion, getChildren and collectChildren apply a "before" time and the
 * restoreDeleted flag. Content is rebuilt by readChunks, which hands each plain chunk in order to
 * a ChunkConsumer: appender writes the whole file, while sendToAgent's consumer writes one part
 * per chunk. Rebuilds run in a UUID work folder that is removed in a finally block.
 */
package com.pg.service.impl;

import com.microsoft.graph.requests.GraphServiceClient;
import com.pg.controller.Graph;
import com.pg.dao.FileDao;
import com.pg.dao.SyncFileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.odb.util.OneDriveUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.pst.PstWriter;
import com.pg.service.CloudSupportService;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.impl.SyncBackUpImageDAOImpl;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MailAttachment;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Restores backed-up and synced files. A version's content is rebuilt from its chunks: from the staging folder
 * while the version is still queued on this PG (FileInfo, chunks plain), else from the storage target (the chunk
 * records of BackUpImage.chunkFiles, each encrypted with the key of its product and its uploader's name), and
 * gunzipped chunk by chunk when the client sent it compressed.
 */
@Service
public class DownloadServiceImpl implements DownloadService {

	private static final Logger logger = LogManager.getLogger(DownloadServiceImpl.class);

	/**
	 * Written before the headers of every part by writePart; the closing marker that ends the
	 * stream uses the same text, so the two must change together.
	 */
	private static final String BOUNDARY = "----PARABLUEOF";
	private static final String CRLF = "\r\n";
	/**
	 * SYNC and BACKUP choose which product key CloudReader.read asks for; SYNC_PRODUCT is
	 * compared, ignoring case, with a chunk record's product type.
	 */
	private static final String SYNC = "sync";
	private static final String BACKUP = "backup";
	private static final String SYNC_PRODUCT = "SYNC";
	// the base folder of the synced files (no record of its own); "ROOT" is the parent path of top-level backup folders
	private static final String SYNC_ROOT = "ZallaVia";
	private static final String ROOT = "ROOT";
	// sync chunks sit in this folder of an S3/B2 bucket, backup chunks in a folder named after their user
	private static final String SYNC_STORAGE_FOLDER = "zallavia";
	/**
	 * Dedup value of a policy under which chunks are looked up across users; CloudReader.read
	 * falls back to it when the user's own dedup value finds no record.
	 */
	private static final String GLOBAL_DEDUP = "GLOBAL";
	/**
	 * Appended by getDisplayName to a non-folder whose subject is set, so a mail item named x is
	 * sent, downloaded or zipped as x.eml.
	 */
	private static final String MAIL_EXTENSION = ".eml";
	/**
	 * Page size restoreToAgent uses when the caller passes a pageSize of 0 or less.
	 */
	private static final int FILES_PER_PAGE = 100;

	@Autowired
	private UtilService utilService;

	@Autowired
	private CloudSupportService cloudSupportService;

	@Autowired
	private FileEncryptionService fileEncryptionService;

	@Autowired
	private BackUpImageDao backUpImageDao;

	@Autowired
	private SyncBackUpImageDAO syncBackUpImageDAO;

	@Autowired
	private FileDao fileDao;

	@Autowired
	private SyncFileDao syncFileDao;

	/**
	 * Used directly only by getSyncChildren, which queries the sync collection named by
	 * SyncBackUpImageDAOImpl.collectionName.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	/** Where versions are recorded: a backup device's collection, or a sync user's or mini cloud's. */
	private static final class Catalogue {
		/**
		 * A backup catalogue has device set and both user and miniCloud null. A sync catalogue has
		 * device null, and its user is looked up only when miniCloud is null, so the user may
		 * still be null for an unknown name.
		 */
		private final Device device;
		private final User user;
		private final MiniCloud miniCloud;
		/**
		 * The name versions are matched by in sync queries outside a mini cloud; toBackupFile also
		 * falls back to it when an image carries no user name.
		 */
		private final String userName;

		private Catalogue(Device device, User user, MiniCloud miniCloud, String userName) {
			this.device = device;
			this.user = user;
			this.miniCloud = miniCloud;
			this.userName = userName;
		}

		/**
		 * Sync exactly when no device is set; backupCatalogue dereferences its device, so a null
		 * device fails there rather than producing a sync catalogue.
		 */
		private boolean isSync() {
			return device == null;
		}
	}

	/**
	 * Receives each plain chunk in file order, with its zero-based index and the total count. A
	 * thrown IOException aborts the rebuild. The file may be deleted once accept returns, so a
	 * consumer must finish with it inside accept.
	 */
	private interface ChunkConsumer {
		void accept(File chunk, int index, int count) throws IOException;
	}

	private static Catalogue backupCatalogue(Device device) {
		return new Catalogue(device, null, null, device.getUserName());
	}

	/**
	 * With a mini cloud, the records live in that mini cloud's collection and no user is fetched;
	 * otherwise the user record is fetched by name.
	 */
	private Catalogue syncCatalogue(int cloudId, String userName, MiniCloud miniCloud) {
		return new Catalogue(null, miniCloud == null ? utilService.getUserInfoByName(cloudId, userName) : null,
				miniCloud, userName);
	}

	// a synced path is inside the mini cloud named by its second segment, as the upload job reads it
	public MiniCloud getMiniCloudForPath(int cloudId, String path) {
		// Splitting "/Team/docs" gives "", "Team", "docs", so parts[1] is the first named segment;
		// a null path becomes "" and yields one part, hence null. Names are compared ignoring
		// case, and the first match in the DAO's order wins.
		String[] parts = StringUtils.defaultString(path).split("/");
		if (parts.length < 2) {
			return null;
		}
		for (MiniCloud miniCloud : syncFileDao.getAllMiniClouds(cloudId)) {
			if (parts[1].equalsIgnoreCase(miniCloud.getMiniCloudName())) {
				return miniCloud;
			}
		}
		return null;
	}

	private Catalogue getPortalCatalogue(int cloudId, DownloadFileTO downloadFileTO) {
		if (downloadFileTO.isSync()) {
			return syncCatalogue(cloudId, downloadFileTO.getUserName(),
					getMiniCloudForPath(cloudId, downloadFileTO.getFilePath()));
		}
		// An unknown or empty UUID gives null here; only an empty one starts the search of the
		// user's devices below.
		Device device = utilService.getDeviceForUUID(cloudId, downloadFileTO.getDeviceUUID());
		// the contact-photo request names the version and its user only: the user's device that holds it
		if (device == null && StringUtils.isEmpty(downloadFileTO.getDeviceUUID())) {
			// Devices are tried in the order returned, and the first whose catalogue holds the
			// backup id wins; a candidate that is null is passed on to getBackupImageFile as it
			// is.
			for (String deviceUUID : utilService.getAllDeviceByUserName(cloudId, downloadFileTO.getUserName())) {
				Device candidate = utilService.getDeviceForUUID(cloudId, deviceUUID);
				if (utilService.getBackupImageFile(cloudId, downloadFileTO.getBackupID(), candidate) != null) {
					device = candidate;
					break;
				}
			}
		}
		if (device == null) {
			// Reached for an unknown device UUID, and also for an empty one when none of the
			// user's devices holds the version.
			throw new ParacloudBackupException("Unknown device " + downloadFileTO.getDeviceUUID(), 449);
		}
		return backupCatalogue(device);
	}

	private BackUpImage getImage(int cloudId, Catalogue catalogue, String id) {
		return catalogue.isSync() ? utilService.getSyncBackUpImageFile(cloudId, id, catalogue.user, catalogue.miniCloud)
				: utilService.getBackupImageFile(cloudId, id, catalogue.device);
	}

	/**
	 * Mirrors getImage's dispatch, so an image read through a catalogue is written back through
	 * the same DAO.
	 */
	private void saveImage(int cloudId, Catalogue catalogue, BackUpImage image) {
		if (catalogue.isSync()) {
			syncBackUpImageDAO.saveToBackUpImageDB(cloudId, image, catalogue.user, catalogue.miniCloud);
		} else {
			backUpImageDao.saveImageToBackUp(cloudId, image, catalogue.device);
		}
	}

	/**
	 * Two ways a version counts as deleted: its present flag is false, or its status equals the
	 * DELETED revision status ignoring case. A null status with present true is not deleted.
	 */
	private static boolean isDeleted(BackUpImage image) {
		return !image.isPresent()
				|| PCHelperConstant.REVISION_STATUS.DELETED.toString().equalsIgnoreCase(image.getStatus());
	}

	// versions of one file, newest first
	private List<BackUpImage> getVersions(int cloudId, String cloudName, Catalogue catalogue, String devicePath,
			String fileName) {
		// Outside a mini cloud the user name narrows the query; inside one, null is passed
		// instead, matching getSyncChildren, which also drops the userName criterion there.
		if (catalogue.isSync()) {
			return syncBackUpImageDAO.getVersions(cloudId, cloudName, catalogue.miniCloud == null ? catalogue.userName
					: null, fileName, devicePath, catalogue.user, catalogue.miniCloud);
		}
		return backUpImageDao.getVersionsBeforeInsert(cloudId, cloudName, fileName, devicePath, catalogue.device);
	}

	/**
	 * The newest version saved at or before {@code before} (0: no limit). A file whose newest version is deleted
	 * is not there, unless restoreDeleted asks for its newest version that is not deleted.
	 */
	private BackUpImage getLatestVersion(int cloudId, String cloudName, Catalogue catalogue, String devicePath,
			String fileName, long before, boolean restoreDeleted) {
		// Relies on getVersions being newest first. Example: v3 at 300 deleted, v2 at 200, v1 at
		// 100. With before 0, v3 is met first and null is returned unless restoreDeleted is set,
		// which gives v2. With before 250, v3 is skipped as too new and v2 is returned.
		for (BackUpImage version : getVersions(cloudId, cloudName, catalogue, devicePath, fileName)) {
			if (before > 0 && version.getLastServerModifiedTime() > before) {
				continue;
			}
			if (!isDeleted(version)) {
				return version;
			}
			if (!restoreDeleted) {
				return null;
			}
		}
		return null;
	}

	// the devicePath the children of a folder record carry
	private static String getChildPath(BackUpImage folder) {
		// An empty parent gives the bare name, a top-level folder (parent ROOT) gives the
		// separator plus its name, and a nested one gives its parent, the separator and its name;
		// this is the devicePath under which its children are stored.
		if (StringUtils.isEmpty(folder.getDevicePath())) {
			return folder.getFileName();
		}
		if (ROOT.equals(folder.getDevicePath())) {
			return GeneralHelperConstant.CLOUD_PATH_SEPARATOR + folder.getFileName();
		}
		return folder.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + folder.getFileName();
	}

	/** The children of a folder (empty path: the base folders), each by its version as of {@code before}. */
	private List<BackUpImage> getChildren(int cloudId, String cloudName, Catalogue catalogue, String folderPath,
			long before, boolean restoreDeleted) {
		List<BackUpImage> children;
		if (!catalogue.isSync()) {
			// A backup catalogue has four DAO queries: base folders or a folder's children, each
			// with or without the time limit, which is passed as a string. Only the folder queries
			// take restoreDeleted.
			if (StringUtils.isEmpty(folderPath)) {
				children = before > 0 ? backUpImageDao.getBaseChildrenByDeviceandTimeStamp(cloudId, cloudName,
						catalogue.device, String.valueOf(before))
						: backUpImageDao.getBaseChildrenByDevice(cloudId, cloudName, catalogue.device, true);
			} else {
				children = before > 0 ? backUpImageDao.getRestBackupFilesForGivenPathfromBackupImage(cloudId, cloudName,
						folderPath, catalogue.device, true, String.valueOf(before), restoreDeleted)
						: backUpImageDao.getChildrenByFolderForAgent(cloudId, cloudName, folderPath, catalogue.device,
								true, restoreDeleted);
			}
		} else {
			// Sync keeps no base-folder records, so an empty path lists the children of SYNC_ROOT.
			children = getSyncChildren(catalogue, StringUtils.isEmpty(folderPath) ? SYNC_ROOT : folderPath, before,
					restoreDeleted);
		}
		// Copied before sorting so the DAO's list is left as it was. String natural order is
		// case-sensitive, so "B" comes before "a", and null names come first. This gives
		// restoreToAgent the same order on every page call.
		List<BackUpImage> sorted = new ArrayList<>(children);
		sorted.sort(Comparator.comparing(BackUpImage::getFileName, Comparator.nullsFirst(Comparator.naturalOrder())));
		return sorted;
	}

	private List<BackUpImage> getSyncChildren(Catalogue catalogue, String folderPath, long before,
			boolean restoreDeleted) {
		// Records are read newest first, so the first one met for a name is its latest. Example:
		// b.txt deleted at 300 and saved at 200. The deleted record is noted but not kept, and the
		// older one is kept only with restoreDeleted; without it, a deleted newest version means
		// the file is gone.
		Criteria criteria = Criteria.where("devicePath").is(folderPath);
		// Outside a mini cloud, the records are also filtered by userName; inside one, a record of
		// any user qualifies.
		if (catalogue.miniCloud == null) {
			criteria.and("userName").is(catalogue.userName);
		}
		if (before > 0) {
			// lte counts a record saved exactly at before, as getLatestVersion does, since it
			// skips only times greater than before.
			criteria.and("lastServerModifiedTime").lte(before);
		}
		Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		Map<String, BackUpImage> children = new LinkedHashMap<>();
		Set<String> deleted = new HashSet<>();
		for (BackUpImage image : mongoTemplate.find(query, BackUpImage.class,
				SyncBackUpImageDAOImpl.collectionName(catalogue.user, catalogue.miniCloud))) {
			String name = image.getFileName();
			if (children.containsKey(name)) {
				continue;
			}
			if (isDeleted(image)) {
				deleted.add(name);
			} else if (restoreDeleted || !deleted.contains(name)) {
				children.put(name, image);
			}
		}
		return new ArrayList<>(children.values());
	}

	private void collectChildren(int cloudId, String cloudName, Catalogue catalogue, String folderPath, long before,
			boolean restoreDeleted, boolean recursive, List<BackUpImage> images) {
		// Depth first and pre-order: a folder is appended before its contents, so restoreToAgent
		// and writeArchive meet it first. The same before and restoreDeleted apply at every depth.
		for (BackUpImage child : getChildren(cloudId, cloudName, catalogue, folderPath, before, restoreDeleted)) {
			images.add(child);
			if (recursive && child.isFolder()) {
				collectChildren(cloudId, cloudName, catalogue, getChildPath(child), before, restoreDeleted, true, images);
			}
		}
	}

	/**
	 * What one restore element asks for: a version by id, a file or folder by path and name, the contents of a
	 * folder (devicePath only) or of the whole device; folders come with what is inside them.
	 */
	private List<BackUpImage> getImagesToRestore(int cloudId, String cloudName, Catalogue catalogue,
			RestoreElement element, long before, boolean restoreDeleted, boolean recursive) {
		List<BackUpImage> images = new ArrayList<>();
		BackUpImage image;
		// Precedence is backupId, then fileName, then devicePath alone; an empty devicePath lists
		// the base folders. Example: devicePath "/Users" with no file name gives the contents of
		// "/Users", at every depth when recursive is set.
		if (!StringUtils.isEmpty(element.getBackupId())) {
			// A version asked for by id is taken even if it is deleted or newer than before;
			// neither check applies on this branch.
			image = getImage(cloudId, catalogue, element.getBackupId());
		} else if (!StringUtils.isEmpty(element.getFileName())) {
			image = getLatestVersion(cloudId, cloudName, catalogue, element.getDevicePath(), element.getFileName(),
					before, restoreDeleted);
		} else {
			collectChildren(cloudId, cloudName, catalogue, element.getDevicePath(), before, restoreDeleted, recursive,
					images);
			return images;
		}
		// A missing version or file gives an empty list, not an error. A folder is followed by its
		// children, all of its descendants only when recursive is set.
		if (image != null) {
			images.add(image);
			if (image.isFolder()) {
				collectChildren(cloudId, cloudName, catalogue, getChildPath(image), before, restoreDeleted, recursive,
						images);
			}
		}
		return images;
	}

	/**
	 * One file or folder version to send, with the catalogue it came from (for its user and sync
	 * flag) and the OneDrive choice of its element.
	 */
	private static final class RestoreItem {
		private final Catalogue catalogue;
		private final BackUpImage image;
		private final boolean toOnedrive;

		private RestoreItem(Catalogue catalogue, BackUpImage image, boolean toOnedrive) {
			this.catalogue = catalogue;
			this.image = image;
			this.toOnedrive = toOnedrive;
		}
	}

	@Override
	public long restoreFilesFromCloud(Cloud cloud, List<RestoreElement> restoreElements, String userName,
			HttpServletResponse response, int skipValue, long count, long downloadedCount,
			Map<String, Long> fileVersionMap, boolean isEncode, String serverModifiedTime) {
		// Recursive, one whole-file part per file, no deleted files, and backup catalogues only.
		return restoreToAgent(cloud, restoreElements, userName, response, skipValue, count, downloadedCount,
				fileVersionMap, true, isEncode, serverModifiedTime, false, false, false);
	}

	@Override
	public long restoreFilesFromCloudNew(Cloud cloud, List<RestoreElement> restoreElements, String userName,
			HttpServletResponse response, int skipValue, long count, long downloadedCount,
			Map<String, Long> fileVersionMap, String immediateFolderLevel, boolean isEncode, String serverModifiedTime,
			boolean restoreDeleted, boolean isSync) {
		// An immediateFolderLevel of "true" in any case limits folders to their immediate
		// children; any other value, null included, recurses. Parts go per chunk on this path.
		return restoreToAgent(cloud, restoreElements, userName, response, skipValue, count, downloadedCount,
				fileVersionMap, !Boolean.parseBoolean(immediateFolderLevel), isEncode, serverModifiedTime,
				restoreDeleted, isSync, true);
	}

	/**
	 * Writes one page (skipValue) of the files the elements ask for into the agent's multipart stream, one
	 * "--PARABLUEOF" part per file (byChunks: per chunk) with a Base64 body, as the agent uploads them. A request
	 * for one version (backupId) or a sync restore is sent in one go. Returns the running count of files sent, or
	 * -1 once there is nothing left. fileVersionMap keeps the versions already sent (backup id: modified time).
	 */
	private long restoreToAgent(Cloud cloud, List<RestoreElement> restoreElements, String userName,
			HttpServletResponse response, int page, long pageSize, long downloadedCount,
			Map<String, Long> fileVersionMap, boolean recursive, boolean isEncode, String serverModifiedTime,
			boolean restoreDeleted, boolean isSync, boolean byChunks) {
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();
		// A missing or non-numeric serverModifiedTime becomes 0, which means no time limit.
		long before = NumberUtils.toLong(serverModifiedTime, 0);
		List<RestoreItem> items = new ArrayList<>();
		// Sync restores are single-shot from the start; any element carrying a backupId makes the
		// whole request single-shot too.
		boolean singleShot = isSync;
		for (RestoreElement element : restoreElements) {
			Catalogue catalogue;
			if (isSync) {
				catalogue = syncCatalogue(cloudId, userName, getMiniCloudForPath(cloudId, element.getDevicePath()));
			} else {
				// An element naming an unknown device is logged and skipped, so the other elements
				// still restore.
				Device device = utilService.getDeviceForUUID(cloudId, element.getDeviceUUID());
				if (device == null) {
					logger.error("No device " + element.getDeviceUUID() + " to restore from");
					continue;
				}
				catalogue = backupCatalogue(device);
			}
			singleShot |= !StringUtils.isEmpty(element.getBackupId());
			for (BackUpImage image : getImagesToRestore(cloudId, cloudName, catalogue, element, before, restoreDeleted,
					recursive)) {
				// Folders and plain requests add the image picked. With downloadAllVersions, every
				// version of the file that is not deleted and not newer than before is added,
				// newest first, and the picked image goes in only as one of them.
				if (!element.isDownloadAllVersions() || image.isFolder()) {
					items.add(new RestoreItem(catalogue, image, element.isRestoreToOnedrive()));
					continue;
				}
				for (BackUpImage version : getVersions(cloudId, cloudName, catalogue, image.getDevicePath(),
						image.getFileName())) {
					if (!isDeleted(version) && (before <= 0 || version.getLastServerModifiedTime() <= before)) {
						items.add(new RestoreItem(catalogue, version, element.isRestoreToOnedrive()));
					}
				}
			}
		}
		// Example: pageSize 0 and page 2 give size 100 and items 200 to 299; with 250 items, to
		// becomes 250. Page 3 then gives from 300, which is at least to, so -1 is returned. A
		// single-shot request has from equal to to on any page after 0.
		int size = pageSize > 0 ? (int) pageSize : FILES_PER_PAGE;
		// a single-shot request goes whole in its first page
		int from = singleShot ? (page == 0 ? 0 : items.size()) : page * size;
		int to = singleShot ? items.size() : Math.min(items.size(), from + size);
		if (from >= to) {
			logger.debug(userName + " restore has nothing left after page " + page);
			return -1;
		}
		long sent = 0;
		try {
			OutputStream out = response.getOutputStream();
			for (RestoreItem item : items.subList(from, to)) {
				// fileVersionMap lives across page calls, so a version sent earlier, or listed
				// twice by two elements, is skipped and not counted. Only versions actually sent
				// are recorded.
				String versionId = item.image.getId().toString();
				if (fileVersionMap.containsKey(versionId)) {
					continue;
				}
				if (sendToAgent(cloud, item, userName, out, response, isEncode, byChunks)) {
					fileVersionMap.put(versionId, item.image.getLastServerModifiedTime());
					sent++;
				}
			}
		} catch (IOException e) {
			// Any write failure ends the page. Versions already recorded in fileVersionMap stay
			// recorded.
			throw new BlukryptClientAbortException("Restore stream of " + userName + " broken: " + e.getMessage(), e);
		}
		logger.debug(userName + " restore page " + page + " sent " + sent + " of " + (to - from));
		// A running total: the count carried in from earlier pages plus the files sent on this
		// one.
		return downloadedCount + sent;
	}

	private boolean sendToAgent(Cloud cloud, RestoreItem item, String userName, OutputStream out,
			HttpServletResponse response, boolean isEncode, boolean byChunks) throws IOException {
		BackUpImage image = item.image;
		// Built once per item. The chunk path copies them for each chunk so chunk fields do not
		// carry into the next part, while the OneDrive path adds its flag to this map.
		Map<String, String> headers = getPartHeaders(image, isEncode);
		// A folder goes as a header-only part with no body and counts as sent.
		if (image.isFolder()) {
			writePart(out, headers, null);
			return true;
		}
		// The 451 status is set but the item is not counted. A servlet response that earlier parts
		// have already committed ignores later status changes.
		if (image.isFileInfected()) {
			logger.error("Not restoring quarantined file " + image.getId());
			response.setStatus(451);
			return false;
		}
		boolean isSync = item.catalogue.isSync();
		// Each file gets its own work folder, removed in the finally below whatever the outcome.
		File workDir = createWorkDir(cloud.getCloudName());
		try {
			// Chunk parts stream each chunk as it is read, without rebuilding the file; a OneDrive
			// restore needs the whole file, so it takes the path below.
			if (byChunks && !item.toOnedrive) {
				return readChunks(cloud, toBackupFile(image, item.catalogue.userName), isSync, null, null, workDir,
						(chunk, index, count) -> {
							Map<String, String> chunkHeaders = new LinkedHashMap<>(headers);
							chunkHeaders.put("isAChunkFile", Boolean.TRUE.toString());
							// chunkFileName is one-based and zero-padded to nine digits, so index
							// 0 gives part000000001; chunk-index stays zero-based.
							chunkHeaders.put("chunkFileName", String.format("part%09d", index + 1));
							// Hashes the plain chunk, since consumeChunk hands over the gunzipped
							// file when the chunk was compressed.
							chunkHeaders.put("chunkFileMD5", MD5Generator.generateMD5OfFile(chunk));
							chunkHeaders.put("chunk-index", String.valueOf(index));
							chunkHeaders.put("total-chunks", String.valueOf(count));
							writePart(out, chunkHeaders, chunk);
						});
			}
			BackupFile backupFile = toBackupFile(image, item.catalogue.userName);
			// Rebuilt to "restore" inside the work folder, so the finally below removes it too.
			File file = rebuildFile(cloud, backupFile, isSync, null, null, new File(workDir, "restore"), workDir);
			if (file == null) {
				logger.error("Unable to rebuild " + image.getId() + " for restore of " + userName);
				return false;
			}
			// The upload happens before the part is written; the agent then gets only the headers,
			// marked restoreToOnedrive.
			if (item.toOnedrive) {
				cloudSupportService.uploadToOneDrive(cloud.getCloudId(), userName, file, backupFile, "", false, "",
						false);
				headers.put("restoreToOnedrive", Boolean.TRUE.toString());
				writePart(out, headers, null);
			} else {
				writePart(out, headers, file);
			}
			return true;
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
	}

	/**
	 * A folder never gets the mail extension, even when it has a subject.
	 */
	private static String getDisplayName(BackUpImage image) {
		return !image.isFolder() && !StringUtils.isEmpty(image.getSubject()) ? image.getFileName() + MAIL_EXTENSION
				: image.getFileName();
	}

	private static String encodeHeader(String value, boolean isEncode) {
		// Null becomes empty before encoding. With isEncode, "a.txt" is sent as YS50eHQ=, the
		// Base64 of its UTF-8 bytes, so names with any characters fit on one header line.
		String text = StringUtils.defaultString(value);
		return isEncode ? Base64.encodeBase64String(text.getBytes(StandardCharsets.UTF_8)) : text;
	}

	// the part headers carry the names the agent sends on upload
	private static Map<String, String> getPartHeaders(BackUpImage image, boolean isEncode) {
		// Insertion order is kept, so header-encoding, when present, comes first. Only file-name
		// and file-path are encoded; the other values are ids, numbers and flags.
		Map<String, String> headers = new LinkedHashMap<>();
		if (isEncode) {
			headers.put("header-encoding", "base64");
		}
		headers.put("file-name", encodeHeader(getDisplayName(image), isEncode));
		headers.put("file-path", encodeHeader(image.getDevicePath(), isEncode));
		headers.put("backupId", image.getId().toString());
		headers.put("deviceUUID", StringUtils.defaultString(image.getDeviceUUID()));
		headers.put("is-folder", String.valueOf(image.isFolder()));
		headers.put("file-size", String.valueOf(image.getSizeInBytes()));
		headers.put("fileMD5", StringUtils.defaultString(image.getMd5Checksum()));
		headers.put("modified", String.valueOf(image.getLastClientModifiedTime()));
		headers.put("lastServerModifiedTime", String.valueOf(image.getLastServerModifiedTime()));
		return headers;
	}

	// a part opens with CRLF and the boundary; the controller ends the stream with CRLF "----PARABLUEOF--"
	private static void writePart(OutputStream out, Map<String, String> headers, File body) throws IOException {
		// A part is CRLF, the boundary, CRLF, then one "name: value" line per header, a blank
		// line, and the body. Header text is written as UTF-8.
		StringBuilder head = new StringBuilder(CRLF).append(BOUNDARY).append(CRLF);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append(CRLF);
		}
		head.append(CRLF);
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		if (body != null) {
			// A line length of 0 makes the body one unbroken Base64 line. The close shield lets
			// closing the encoder flush its final padding without closing the response stream.
			try (OutputStream base64 = new Base64OutputStream(new CloseShieldOutputStream(out), true, 0, null)) {
				Files.copy(body.toPath(), base64);
			}
		}
		// Each part is pushed to the agent as soon as it is written.
		out.flush();
	}

	public static File createWorkDir(String cloudName) {
		File workDir = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName + "/restore/"
				+ UUID.randomUUID());
		// mkdirs also returns false for a folder that already exists; the random UUID makes that
		// unlikely, and failure is raised with code 500. The caller owns the folder and deletes
		// it.
		if (!workDir.mkdirs()) {
			throw new ParacloudBackupException("Unable to create restore folder " + workDir.getAbsolutePath(), 500);
		}
		return workDir;
	}

	public static BackupFile toBackupFile(BackUpImage image, String userName) {
		BackupFile backupFile = new BackupFile();
		backupFile.setId(image.getId().toString());
		backupFile.setBackupId(image.getId());
		backupFile.setFileName(image.getFileName());
		backupFile.setFilePath(image.getDevicePath());
		backupFile.setMd5(image.getMd5Checksum());
		backupFile.setDeviceUUID(image.getDeviceUUID());
		// The version's own user name wins; the catalogue's is used only when the image has none.
		backupFile.setUserName(StringUtils.defaultIfEmpty(image.getUserName(), userName));
		backupFile.setEwsId(image.getEwsId());
		backupFile.setSize(image.getSizeInBytes());
		backupFile.setLastServerModifiedTime(image.getLastServerModifiedTime());
		backupFile.setCompressed(image.isCompressed());
		List<ChunkFile> chunkFiles = new ArrayList<>();
		if (image.getChunkFiles() != null) {
			for (com.zallavia.pcbd.domain.ChunkFile chunkFileRef : image.getChunkFiles()) {
				ChunkFile chunkFile = new ChunkFile();
				// Copies properties by name into this service's ChunkFile type. A null list
				// becomes empty, which readChunks takes to mean the version is not on the storage
				// target.
				BeanUtils.copyProperties(chunkFileRef, chunkFile);
				chunkFiles.add(chunkFile);
			}
		}
		backupFile.setChunkFiles(chunkFiles);
		return backupFile;
	}

	/**
	 * Rebuilds a version given as a BackupFile (UtilService.getBackupFileForId) into outFile: from the storage
	 * target when it lists chunks, else from the staged chunks of the FileInfo queued under its id. driveId, when
	 * given, is the drive to read chunks from that record none (a OneDrive restore). Returns outFile, or null when a
	 * chunk could not be had.
	 */
	public File rebuildFile(Cloud cloud, BackupFile backupFile, boolean isSync, String driveId, File outFile) {
		// Public entry that owns a work folder for the call. No salt key is given, so the stored
		// product key is used.
		File workDir = createWorkDir(cloud.getCloudName());
		try {
			return rebuildFile(cloud, backupFile, isSync, null, driveId, outFile, workDir);
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
	}

	private File rebuildFile(Cloud cloud, BackupFile backupFile, boolean isSync, String saltKey, String driveId,
			File outFile, File workDir) {
		// On any failure, the stream is closed by try-with-resources first, then the partial
		// outFile is deleted and null returned.
		try (OutputStream out = openOutput(outFile)) {
			if (readChunks(cloud, backupFile, isSync, saltKey, driveId, workDir, appender(out))) {
				return outFile;
			}
		} catch (IOException e) {
			logger.error("Unable to rebuild " + backupFile.getId(), e);
		}
		FileUtils.deleteQuietly(outFile);
		return null;
	}

	private static OutputStream openOutput(File outFile) throws IOException {
		FileUtils.forceMkdirParent(outFile);
		return new FileOutputStream(outFile);
	}

	private static ChunkConsumer appender(OutputStream out) {
		return (chunk, index, count) -> Files.copy(chunk.toPath(), out);
	}

	private boolean readChunks(Cloud cloud, BackupFile backupFile, boolean isSync, String saltKey, String driveId,
			File workDir, ChunkConsumer consumer) throws IOException {
		// A version listing chunks is read from the storage target after its chunks are sorted;
		// one listing none is looked up as a queued FileInfo under the same id.
		if (backupFile.getChunkFiles() != null && !backupFile.getChunkFiles().isEmpty()) {
			List<ChunkFile> chunkFiles = new ArrayList<>(backupFile.getChunkFiles());
			sortChunks(chunkFiles);
			return readCloudChunks(new CloudReader(cloud, backupFile, isSync, saltKey, driveId, workDir), chunkFiles,
					backupFile.isCompressed(), workDir, consumer);
		}
		// The queued record is looked up by cloud name and version id.
		FileInfo fileInfo = fileDao.getFileFromPG(cloud.getCloudName(), backupFile.getId());
		if (fileInfo == null) {
			// an empty version has no chunks
			if (backupFile.getSize() == 0) {
				return true;
			}
			logger.error("Version " + backupFile.getId() + " is neither in the storage target nor queued on this PG");
			return false;
		}
		// Either flag marks the version compressed; consumeChunk still checks each chunk's gzip
		// header before gunzipping it.
		return readStagedChunks(cloud, fileInfo, fileInfo.isCompressed() || backupFile.isCompressed(), saltKey, driveId,
				workDir, consumer);
	}

	/**
	 * The upload job re-sorts a version's chunk list by upload time as it goes: part names carry their position,
	 * other chunks were uploaded one by one in file order (the sort is stable for ties).
	 */
	private static void sortChunks(List<ChunkFile> chunkFiles) {
		// Example: part10.cd and part3.ab sort as 3 then 10, by the number between "part" and the
		// first dot rather than as text; a non-numeric number counts as 0. If any name lacks the
		// prefix, every chunk sorts by upload time.
		if (chunkFiles.stream().allMatch(chunk -> StringUtils.startsWith(chunk.getFileName(), "part"))) {
			chunkFiles.sort(Comparator.comparingLong(
					chunk -> NumberUtils.toLong(StringUtils.substringBefore(chunk.getFileName().substring(4), "."))));
		} else {
			chunkFiles.sort(Comparator.comparingLong(ChunkFile::getUploadedTimeStamp));
		}
	}

	// staged chunks are plain (a clashing name was staged with a suffix); one already moved to the storage target
	// is read from there (FileInfo.uploadedChunks)
	private boolean readStagedChunks(Cloud cloud, FileInfo fileInfo, boolean compressed, String saltKey,
			String driveId, File workDir, ChunkConsumer consumer) throws IOException {
		// The folder is the cloud's upload path, then the device UUID, the batch id when there is
		// one, and "chunk", joined by the separator.
		String chunkFolder = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloud.getCloudName())
				+ fileInfo.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		if (!StringUtils.isEmpty(fileInfo.getBatchId())) {
			chunkFolder += fileInfo.getBatchId() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		}
		chunkFolder += "chunk" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		// Empty names are dropped, so the indexes and the count passed on refer only to the
		// remaining names.
		List<String> names = new ArrayList<>();
		for (String name : fileInfo.getChunkFiles()) {
			if (!StringUtils.isEmpty(name)) {
				names.add(name);
			}
		}
		// Built from the queued record for CloudReader. Its lastServerModifiedTime is
		// Long.MAX_VALUE, the time CloudReader passes when looking up chunk records.
		BackupFile backupFile = new BackupFile();
		backupFile.setId(fileInfo.getId());
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFilePath());
		backupFile.setDeviceUUID(fileInfo.getDeviceUUID());
		backupFile.setUserName(fileInfo.getUserName());
		backupFile.setLastServerModifiedTime(Long.MAX_VALUE);
		CloudReader reader = null;
		for (int index = 0; index < names.size(); index++) {
			String name = names.get(index);
			// A name with more than one dot loses its last suffix: part2.abc.123 is looked for as
			// part2.abc, while abc.123 and abc are looked for as they are.
			String stagedName = StringUtils.countMatches(name, ".") > 1 ? name.substring(0, name.lastIndexOf('.')) : name;
			File chunk = new File(chunkFolder + stagedName);
			// When the exact file is absent, the first file starting with that name is taken.
			// File.list gives no set order, and a missing folder gives null, which isEmpty
			// accepts.
			String[] suffixed = chunk.exists() ? null : new File(chunkFolder).list(new PrefixFileFilter(stagedName));
			if (!ArrayUtils.isEmpty(suffixed)) {
				chunk = new File(chunkFolder + suffixed[0]);
			}
			if (!chunk.exists()) {
				// A chunk already moved off is keyed by its name with dots turned to underscores,
				// so part2.abc is found under part2_abc.
				ChunkFile uploaded = fileInfo.getUploadedChunks() == null ? null
						: fileInfo.getUploadedChunks().get(name.replaceAll("\\.", "_"));
				if (uploaded == null) {
					logger.error("Chunk " + name + " of queued file " + fileInfo.getId() + " is missing");
					return false;
				}
				// Created only when needed, since its constructor does user, policy and Graph
				// client lookups, then reused for the remaining chunks.
				if (reader == null) {
					reader = new CloudReader(cloud, backupFile, fileInfo.isSync(), saltKey, driveId, workDir);
				}
				chunk = reader.read(uploaded, index);
				if (chunk == null) {
					return false;
				}
			}
			consumeChunk(chunk, compressed, index, names.size(), workDir, consumer);
		}
		return true;
	}

	private static boolean readCloudChunks(CloudReader reader, List<ChunkFile> chunkFiles, boolean compressed,
			File workDir, ChunkConsumer consumer) throws IOException {
		// Stops at the first chunk that cannot be read. Chunks already handed on stay written,
		// which is why rebuildFile deletes outFile on false.
		for (int index = 0; index < chunkFiles.size(); index++) {
			File chunk = reader.read(chunkFiles.get(index), index);
			if (chunk == null) {
				return false;
			}
			consumeChunk(chunk, compressed, index, chunkFiles.size(), workDir, consumer);
		}
		return true;
	}

	// a compressed client sends every chunk as a gzip stream of its own; temporary files of workDir go once used
	private static void consumeChunk(File chunk, boolean compressed, int index, int count, File workDir,
			ChunkConsumer consumer) throws IOException {
		File plain = chunk;
		// Gunzipped only when compressed is set and the first two bytes are the gzip magic 1f 8b,
		// so a plain chunk in a compressed version passes through unchanged.
		if (compressed && isGzip(chunk)) {
			plain = new File(workDir, "plain-" + index);
			try (InputStream in = new GZIPInputStream(new FileInputStream(chunk))) {
				FileUtils.copyInputStreamToFile(in, plain);
			}
		}
		try {
			consumer.accept(plain, index, count);
		} finally {
			// Only files directly inside workDir are removed: downloaded, decrypted and gunzipped
			// copies go, while a staged chunk in the upload folder stays.
			for (File file : new File[] { chunk, plain }) {
				if (workDir.equals(file.getParentFile())) {
					FileUtils.deleteQuietly(file);
				}
			}
		}
	}

	private static boolean isGzip(File file) throws IOException {
		// An empty or one-byte file gives false, since read returns -1 at the end.
		try (InputStream in = new FileInputStream(file)) {
			return in.read() == 0x1f && in.read() == 0x8b;
		}
	}

	/**
	 * Reads chunks of one version from the storage target: finds each chunk's record (deduplicated chunks are
	 * stored once, under the name, folder and user of their first upload), downloads it through
	 * CloudSupportService and decrypts it with the key of the product that uploaded it.
	 */
	private final class CloudReader {
		private final Cloud cloud;
		private final BackupFile backupFile;
		private final boolean isSync;
		private final String saltKey;
		private final String driveId;
		private final File workDir;
		private final String userName;
		/**
		 * userName and dedupValue come from the user record when one is found, else the version's
		 * user name is used with a null dedup value.
		 */
		private final String dedupValue;
		/**
		 * Set only when getBlukryptStorageEnabled is 1 or either licence is listed; otherwise both
		 * stay null and are passed as null to downloadFile.
		 */
		private GraphServiceClient<Request> graphClient;
		private OkHttpClient okHttpClient;

		private CloudReader(Cloud cloud, BackupFile backupFile, boolean isSync, String saltKey, String driveId,
				File workDir) {
			this.cloud = cloud;
			this.backupFile = backupFile;
			this.isSync = isSync;
			this.saltKey = saltKey;
			this.driveId = driveId;
			this.workDir = workDir;
			// Looked up in cloud 1, not in the restore's cloud.
			User user = utilService.getUserInfoByName(1, backupFile.getUserName());
			this.userName = user == null ? backupFile.getUserName() : user.getUserName();
			this.dedupValue = getDedupValue(user, isSync);
			if (cloud.getBlukryptStorageEnabled() == 1 || hasLicence(cloud, "ODB Enabled")
					|| hasLicence(cloud, "SharePoint Dest Enabled")) {
				try {
					graphClient = OneDriveUtil.getGraphClient();
					okHttpClient = Graph.getInstance().getOkHttpClient();
				} catch (RuntimeException e) {
					logger.error("Graph client unavailable for restore: " + e.getMessage());
				}
			}
		}

		private File read(ChunkFile chunkFile, int index) {
			// Without a stored md5, it is parsed from the chunk name, so part3.abc gives abc.
			String md5 = StringUtils.isEmpty(chunkFile.getMd5()) ? getMd5FromFileName(chunkFile.getFileName())
					: chunkFile.getMd5();
			// Three lookups in turn: with the user's dedup value, the same with the last flag
			// true, then with GLOBAL unless that was already the value.
			ChunkDetail chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(userName,
					dedupValue, md5, backupFile.getLastServerModifiedTime(), null, false);
			if (chunkDetail == null) {
				chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(userName, dedupValue,
						md5, backupFile.getLastServerModifiedTime(), null, true);
			}
			// a chunk deduplicated across users (under an earlier policy) is found by its md5 alone
			if (chunkDetail == null && !GLOBAL_DEDUP.equalsIgnoreCase(dedupValue)) {
				chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(userName, GLOBAL_DEDUP,
						md5, backupFile.getLastServerModifiedTime(), null, false);
			}
			// The record's product type, when set, decides the key and the storage folder, so a
			// backup version can hold a chunk first uploaded by sync; without one, the reader's
			// isSync is used.
			boolean chunkIsSync = chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getProductType())
					? SYNC_PRODUCT.equalsIgnoreCase(chunkDetail.getProductType()) : isSync;
			// With no record, the chunk entry's own location fields are used as they are, and the
			// owner is this reader's user.
			if (chunkDetail == null) {
				chunkDetail = new ChunkDetail();
				chunkDetail.setMd5(md5);
				chunkDetail.setUserName(userName);
				chunkDetail.setCloudChunkName(chunkFile.getFileName());
				chunkDetail.setEncodedName(chunkFile.getEncodedName());
				chunkDetail.setCloudStoragePath(chunkFile.getCloudStoragePath());
				chunkDetail.setFsPath(chunkFile.getfSPath());
				chunkDetail.setFileId(chunkFile.getFileId());
				chunkDetail.setDriveId(chunkFile.getDriveId());
				chunkDetail.setOdbLoginId(chunkFile.getOdbLoginId());
				chunkDetail.setDeviceUUID(backupFile.getDeviceUUID());
			}
			// A deduplicated chunk is downloaded from, and decrypted with, the name of the user
			// who first stored it.
			String owner = StringUtils.defaultIfEmpty(chunkDetail.getUserName(), userName);
			ChunkFile location = new ChunkFile();
			BeanUtils.copyProperties(chunkFile, location);
			// Record values win over the version's chunk entry field by field; an empty record
			// field keeps the chunk entry's value.
			location.setFileName(StringUtils.defaultIfEmpty(chunkDetail.getCloudChunkName(), chunkFile.getFileName()));
			location.setCloudStoragePath(StringUtils.defaultIfEmpty(chunkDetail.getCloudStoragePath(),
					chunkFile.getCloudStoragePath()));
			location.setfSPath(StringUtils.defaultIfEmpty(chunkDetail.getFsPath(), chunkFile.getfSPath()));
			location.setEncodedName(StringUtils.defaultIfEmpty(chunkDetail.getEncodedName(), chunkFile.getEncodedName()));
			FileStatusElement status = new FileStatusElement();
			File encrypted = new File(workDir, "encrypted-" + index);
			try (InputStream in = cloudSupportService.downloadFile(cloud, workDir.getPath(), location.getFileName(),
					owner, StringUtils.defaultIfEmpty(chunkDetail.getDeviceUUID(), backupFile.getDeviceUUID()), owner,
					location, chunkIsSync, backupFile, status, chunkIsSync ? SYNC_STORAGE_FOLDER : owner, chunkDetail,
					StringUtils.defaultIfEmpty(driveId, chunkDetail.getDriveId()), graphClient, okHttpClient)) {
				// Null means the chunk was not found; the status that downloadFile filled in is
				// logged.
				if (in == null) {
					logger.error("Chunk " + location.getFileName() + " of " + backupFile.getId()
							+ " not found in the storage target, status " + status.getUploadStatuscode());
					return null;
				}
				FileUtils.copyInputStreamToFile(in, encrypted);
				// A salt key given by the caller replaces the stored product key; only
				// restoreFileForExternalStorage passes one.
				String key = StringUtils.isEmpty(saltKey) ? utilService.getEncryptionKey(1, chunkIsSync ? SYNC : BACKUP)
						: saltKey;
				// Decrypts with the owner's name, matching the class comment's rule that a chunk
				// is encrypted with its uploader's name.
				return fileEncryptionService.decrypt(key, owner, encrypted, new File(workDir, "chunk-" + index));
			} catch (IOException | RuntimeException e) {
				logger.error("Unable to read chunk " + location.getFileName() + " of " + backupFile.getId(), e);
				return null;
			} finally {
				FileUtils.deleteQuietly(encrypted);
			}
		}
	}

	/**
	 * Sync users follow their sync policy and backup users their backup policy, both read from
	 * cloud 1; the result is null when the user or the policy is missing.
	 */
	private String getDedupValue(User user, boolean isSync) {
		if (user == null) {
			return null;
		}
		if (isSync) {
			SyncPolicy syncPolicy = utilService.getSyncPolicy(1, user.getSyncPolicyName());
			return syncPolicy == null ? null : syncPolicy.getDedup();
		}
		BackupPolicy backupPolicy = utilService.getBackupPolicy(1, user.getPolicyName());
		return backupPolicy == null ? null : backupPolicy.getDedup();
	}

	private static boolean hasLicence(Cloud cloud, String licence) {
		// Matches a customisable detail by name, ignoring case; a null list or null entries count
		// as absent.
		if (cloud.getCloudCustomisableDetails() == null) {
			return false;
		}
		for (CloudCustomisableDetails details : cloud.getCloudCustomisableDetails()) {
			if (details != null && licence.equalsIgnoreCase(details.getName())) {
				return true;
			}
		}
		return false;
	}

	// chunk names are "<md5>", "<md5>.<backupId>" or "part<n>.<md5>[.<backupId>]"
	private static String getMd5FromFileName(String fileName) {
		// Examples: abc gives abc; abc.5f1 gives abc; part2.abc gives abc; part2.abc.5f1 gives
		// abc.
		int dots = StringUtils.countMatches(fileName, ".");
		String md5;
		if (dots == 0) {
			md5 = fileName;
		} else if (dots == 1) {
			md5 = fileName.startsWith("part") ? fileName.substring(fileName.lastIndexOf('.') + 1)
					: fileName.substring(0, fileName.lastIndexOf('.'));
		} else {
			md5 = fileName.substring(fileName.indexOf('.') + 1, fileName.lastIndexOf('.'));
		}
		// A trailing underscore suffix is then cut, so abc_1 gives abc.
		return md5.contains("_") ? md5.substring(0, md5.lastIndexOf('_')) : md5;
	}

	/** Rebuilds a mail attachment (or contact photo), stored as chunks of its own, into outFile; null on failure. */
	public File rebuildAttachment(Cloud cloud, BackUpImage image, MailAttachment attachment, File outFile) {
		BackupFile backupFile = toBackupFile(image, image.getUserName());
		backupFile.setFileName(attachment.getName());
		// Chunks are taken in the order the attachment lists them, unsorted, and read as backup,
		// uncompressed, with the stored key.
		List<ChunkFile> chunkFiles = new ArrayList<>();
		for (String name : attachment.getChunkFiles()) {
			ChunkFile chunkFile = new ChunkFile();
			chunkFile.setFileName(name);
			chunkFile.setMd5(getMd5FromFileName(name));
			chunkFiles.add(chunkFile);
		}
		File workDir = createWorkDir(cloud.getCloudName());
		// outFile is not deleted on failure here; the callers shown put it inside a work folder
		// they delete.
		try (OutputStream out = openOutput(outFile)) {
			if (readCloudChunks(new CloudReader(cloud, backupFile, false, null, null, workDir), chunkFiles, false,
					workDir, appender(out))) {
				return outFile;
			}
		} catch (IOException e) {
			logger.error("Unable to rebuild attachment " + attachment.getId() + " of " + image.getId(), e);
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
		return null;
	}

	private static MailAttachment findAttachment(BackUpImage image, String attachmentId) {
		if (image.getAttachments() == null) {
			return null;
		}
		for (MailAttachment attachment : image.getAttachments()) {
			// With no id, the first attachment whose content type starts with "image" in any case
			// is taken; an attachment without chunk names is passed over.
			boolean wanted = StringUtils.isEmpty(attachmentId)
					? StringUtils.startsWithIgnoreCase(attachment.getContentType(), "image")
					: attachmentId.equals(attachment.getId());
			if (wanted && attachment.getChunkFiles() != null) {
				return attachment;
			}
		}
		return null;
	}

	private static void setDownloadHeaders(HttpServletResponse response, String fileName, String browserType,
			long length) throws IOException {
		// URLEncoder turns a space into "+", so "my file.txt" is sent as my+file.txt. Firefox is
		// checked before Chrome; Firefox gets the filename* form, Chrome a bare value, and others
		// a quoted one.
		String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.name());
		String agent = StringUtils.defaultString(browserType);
		if (agent.contains("Firefox")) {
			response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encodedFileName);
		} else if (agent.contains("Chrome")) {
			response.setHeader("Content-Disposition", "attachment; filename=" + encodedFileName);
		} else {
			response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFileName + "\"");
		}
		response.setContentType("application/octet-stream");
		// The length is set from the rebuilt file before any content is written.
		response.setHeader("Content-Length", String.valueOf(length));
	}

	/**
	 * Writes one version (or one of its mail attachments) into the response. A quarantined file is refused with
	 * 451 and size 0; a version that cannot be found or rebuilt raises ParacloudBackupException.
	 */
	@Override
	public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			HttpServletResponse response, String browserType) {
		int cloudId = cloud.getCloudId();
		// A sync request is matched to a mini cloud by its file path; a backup request by device
		// UUID, or by search when the UUID is empty.
		Catalogue catalogue = getPortalCatalogue(cloudId, downloadFileTO);
		BackUpImage image = getImage(cloudId, catalogue, downloadFileTO.getBackupID());
		// Folders are refused here; downloadBackupFolderForPortal builds a zip for them.
		if (image == null || image.isFolder()) {
			throw new ParacloudBackupException("No file " + downloadFileTO.getBackupID() + " to download", 449);
		}
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setFileName(image.getFileName());
		downloadTO.setFilePath(image.getDevicePath());
		if (catalogue.miniCloud != null) {
			downloadTO.setPathInsideMC(true);
			downloadTO.setMcName(catalogue.miniCloud.getMiniCloudName());
		}
		// The DownloadTO comes back with name and path but no size, and nothing is written to the
		// body.
		if (image.isFileInfected()) {
			logger.error("Download of quarantined file " + image.getId() + " refused");
			response.setStatus(451);
			return downloadTO;
		}
		File workDir = createWorkDir(cloud.getCloudName());
		try {
			String downloadName = getDisplayName(image);
			File file;
			// Without an attachment id the version itself is rebuilt; with one, only that
			// attachment is, under its own name.
			if (StringUtils.isEmpty(downloadFileTO.getAttachmentId())) {
				file = rebuildFile(cloud, toBackupFile(image, catalogue.userName), catalogue.isSync(), null,
						null, new File(workDir, "download"), workDir);
			} else {
				MailAttachment attachment = findAttachment(image, downloadFileTO.getAttachmentId());
				if (attachment == null) {
					throw new ParacloudBackupException("No attachment " + downloadFileTO.getAttachmentId(), 449);
				}
				downloadName = attachment.getName();
				file = rebuildAttachment(cloud, image, attachment, new File(workDir, "download"));
			}
			if (file == null) {
				throw new ParacloudBackupException("Unable to rebuild " + image.getId(), 449);
			}
			setDownloadHeaders(response, downloadName, browserType, file.length());
			// The rebuilt file sits in the work folder, so the finally below removes it once it
			// has been copied.
			Files.copy(file.toPath(), response.getOutputStream());
			response.getOutputStream().flush();
			downloadTO.setSize(file.length());
			return downloadTO;
		} catch (IOException e) {
			throw new ParacloudBackupException("Unable to send " + image.getId() + ": " + e.getMessage(), 449);
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
	}

	// a contact's photo: the attachment asked for, else its first image attachment
	@Override
	public byte[] downloadContactsPhotoForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			String userKey) {
		int cloudId = cloud.getCloudId();
		// A missing version and a missing attachment both end in "No photo"; with no attachment
		// id, the first image attachment is used. The photo is read whole into memory.
		BackUpImage image = getImage(cloudId, getPortalCatalogue(cloudId, downloadFileTO),
				downloadFileTO.getBackupID());
		MailAttachment photo = image == null ? null : findAttachment(image, downloadFileTO.getAttachmentId());
		if (photo == null) {
			throw new ParacloudBackupException("No photo for " + downloadFileTO.getBackupID(), 449);
		}
		File workDir = createWorkDir(cloud.getCloudName());
		try {
			File file = rebuildAttachment(cloud, image, photo, new File(workDir, "photo"));
			if (file == null) {
				throw new ParacloudBackupException("Unable to rebuild photo of " + image.getId(), 449);
			}
			return FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			throw new ParacloudBackupException("Unable to read photo of " + image.getId() + ": " + e.getMessage(), 449);
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
	}

	@Override
	public File getDecryptedFileForPortal(String userName, String userKey, String imageId, String domain,
			BufferedInputStream bufferedInputStream, String temp, String userPassword, ChunkFile chunkFile,
			int customerId, ChunkDetail chunkDetail) {
		// The stream is copied to <name>.encrypted in temp and decrypted into <name> beside it.
		// The encrypted copy is removed in every case, and the plain file is left for the caller.
		// The owner is the chunk record's user when a record is given.
		File encrypted = new File(temp, chunkFile.getFileName() + ".encrypted");
		try {
			FileUtils.copyInputStreamToFile(bufferedInputStream, encrypted);
			String owner = chunkDetail == null ? userName : chunkDetail.getUserName();
			return fileEncryptionService.decrypt(userKey, owner, encrypted, new File(temp, chunkFile.getFileName()));
		} catch (IOException e) {
			throw new ParacloudBackupException("Unable to read chunk " + chunkFile.getFileName(), 449);
		} finally {
			FileUtils.deleteQuietly(encrypted);
		}
	}

	// a path relative to the export's base: "ROOT" and the leading separator do not appear in the archive
	private static String getArchivePath(String devicePath) {
		// ROOT and null both give ""; any other path loses one leading separator.
		String path = ROOT.equals(devicePath) ? "" : StringUtils.defaultString(devicePath);
		return StringUtils.removeStart(path, GeneralHelperConstant.CLOUD_PATH_SEPARATOR);
	}

	/**
	 * Writes the versions into a zip at {@code archive}, their paths relative to basePath. Quarantined files and
	 * files that cannot be rebuilt are left out.
	 */
	private void writeArchive(Cloud cloud, Catalogue catalogue, List<BackUpImage> images, String basePath,
			File archive) throws IOException {
		// Each entry name is the image's path made relative to basePath, then its display name,
		// with a trailing separator for folders.
		String base = getArchivePath(basePath);
		FileUtils.forceMkdirParent(archive);
		File workDir = createWorkDir(cloud.getCloudName());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			Set<String> entries = new HashSet<>();
			for (BackUpImage image : images) {
				String folder = StringUtils.removeStart(StringUtils.removeStart(getArchivePath(image.getDevicePath()),
						base), GeneralHelperConstant.CLOUD_PATH_SEPARATOR);
				String entryName = (folder.isEmpty() ? "" : folder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR)
						+ getDisplayName(image) + (image.isFolder() ? GeneralHelperConstant.CLOUD_PATH_SEPARATOR : "");
				// ZipOutputStream rejects duplicate entry names, so only the first image of a name
				// is kept, for instance when restoreDeleted lists two versions of one file.
				if (image.isFileInfected() || !entries.add(entryName)) {
					continue;
				}
				if (image.isFolder()) {
					zip.putNextEntry(new ZipEntry(entryName));
					zip.closeEntry();
					continue;
				}
				// A file that cannot be rebuilt is logged by rebuildEntry and left out of the zip
				// without failing it.
				File file = rebuildEntry(cloud, catalogue, image, archive, workDir);
				if (file == null) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(entryName));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
				// Deleted at once, so the work folder holds one rebuilt file at a time.
				FileUtils.deleteQuietly(file);
			}
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
	}

	/** Writes the mail items' MIME content into a PST at {@code pst}, each in its folder; as writeArchive. */
	private void writePst(Cloud cloud, Catalogue catalogue, List<BackUpImage> images, File pst) throws IOException {
		FileUtils.forceMkdirParent(pst);
		File workDir = createWorkDir(cloud.getCloudName());
		Set<ObjectId> added = new HashSet<>();
		try (PstWriter writer = new PstWriter(pst)) {
			for (BackUpImage image : images) {
				// Deduplicates by version id rather than by name, unlike writeArchive.
				if (image.isFolder() || image.isFileInfected() || !added.add(image.getId())) {
					continue;
				}
				File file = rebuildEntry(cloud, catalogue, image, pst, workDir);
				if (file == null) {
					continue;
				}
				try (InputStream in = new FileInputStream(file)) {
					// Each item goes into the folder named by its relative device path.
					writer.addItem(getArchivePath(image.getDevicePath()), in);
				}
				FileUtils.deleteQuietly(file);
			}
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
	}

	private File rebuildEntry(Cloud cloud, Catalogue catalogue, BackUpImage image, File archive, File workDir) {
		// Every entry reuses the name "entry" in the work folder; writeArchive and writePst delete
		// it after copying, before the next one is rebuilt.
		File file = rebuildFile(cloud, toBackupFile(image, catalogue.userName), catalogue.isSync(), null, null,
				new File(workDir, "entry"), workDir);
		if (file == null) {
			logger.error("Left " + image.getId() + " out of " + archive.getName() + ": it could not be rebuilt");
		}
		return file;
	}

	private static File createDownloadFile(String cloudName, String fileName) {
		// FilenameUtils.getName keeps only the last name segment, so a/b.zip gives b.zip; the UUID
		// folder is created later, by forceMkdirParent or openOutput.
		return new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName + "/download/"
				+ UUID.randomUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + FilenameUtils.getName(fileName));
	}

	/**
	 * Builds a zip of a folder (by id, else by path and name) on the PG: DownloadTO.path is the zip, which the
	 * portal fetches with get/fileAsStream (that deletes it). restoreDeleted also takes files deleted since.
	 */
	@Override
	public DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
			HttpServletResponse response, String browserType, boolean restoreDeleted) {
		int cloudId = cloud.getCloudId();
		Catalogue catalogue = getPortalCatalogue(cloudId, downloadFileTO);
		BackUpImage folder = getImage(cloudId, catalogue, downloadFileTO.getBackupID());
		List<BackUpImage> images = new ArrayList<>();
		String folderName;
		String basePath;
		// By id, the folder is the first entry and paths are relative to its parent, so the zip
		// opens with the folder's name. By path, only the contents are listed, but basePath is
		// still the parent, so entries still carry the folder name.
		if (folder != null) {
			folderName = folder.getFileName();
			basePath = folder.getDevicePath();
			images.add(folder);
			// A time of 0 takes the latest versions.
			collectChildren(cloudId, cloud.getCloudName(), catalogue, getChildPath(folder), 0, restoreDeleted, true,
					images);
		} else if (!StringUtils.isEmpty(downloadFileTO.getFileName())) {
			folderName = downloadFileTO.getFileName();
			basePath = downloadFileTO.getFilePath();
			String folderPath = StringUtils.isEmpty(basePath) ? folderName
					: basePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + folderName;
			collectChildren(cloudId, cloud.getCloudName(), catalogue, folderPath, 0, restoreDeleted, true, images);
		} else {
			throw new ParacloudBackupException("No folder " + downloadFileTO.getBackupID() + " to download", 449);
		}
		File archive = createDownloadFile(cloud.getCloudName(), folderName + ".zip");
		try {
			writeArchive(cloud, catalogue, images, basePath, archive);
		} catch (IOException e) {
			FileUtils.deleteQuietly(archive);
			throw new ParacloudBackupException("Unable to build " + archive.getName() + ": " + e.getMessage(), 449);
		}
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setPath(archive.getAbsolutePath());
		downloadTO.setSize(archive.length());
		downloadTO.setFileName(folderName);
		downloadTO.setFilePath(downloadFileTO.getFilePath());
		if (catalogue.miniCloud != null) {
			downloadTO.setPathInsideMC(true);
			downloadTO.setMcName(catalogue.miniCloud.getMiniCloudName());
		}
		return downloadTO;
	}

	/**
	 * Exports mails of a device as a PST at DownloadTO.path (fetched next with get/fileAsStream): the backup ids
	 * given (comma separated; folders with their contents), else the whole device.
	 */
	@Override
	public DownloadTO downloadPstBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
			HttpServletResponse response, String browserType, String pstBatchId, boolean restoreDeleted) {
		int cloudId = cloud.getCloudId();
		Device device = utilService.getDeviceForUUID(cloudId, downloadFileTO.getDeviceUUID());
		if (device == null) {
			throw new ParacloudBackupException("Unknown device " + downloadFileTO.getDeviceUUID(), 449);
		}
		Catalogue catalogue = backupCatalogue(device);
		List<BackUpImage> images = new ArrayList<>();
		// StringUtils.split drops empty tokens, so "a,,b" gives two ids; each id is trimmed, and
		// an id that is not found is skipped.
		for (String backupId : StringUtils.split(StringUtils.defaultString(downloadFileTO.getBackupID()), ",")) {
			BackUpImage image = getImage(cloudId, catalogue, backupId.trim());
			if (image != null) {
				images.add(image);
				if (image.isFolder()) {
					collectChildren(cloudId, cloud.getCloudName(), catalogue, getChildPath(image), 0, restoreDeleted,
							true, images);
				}
			}
		}
		// When no id yields a version, or none is given, the whole device is exported from its
		// base folders.
		if (images.isEmpty()) {
			collectChildren(cloudId, cloud.getCloudName(), catalogue, null, 0, restoreDeleted, true, images);
		}
		logger.debug("Mail export of batch " + pstBatchId + ": " + images.size() + " items of " + device.getDeviceUUID());
		// The PST is named after the requested file name, else after the device's user.
		File pst = createDownloadFile(cloud.getCloudName(),
				StringUtils.defaultIfEmpty(downloadFileTO.getFileName(), device.getUserName()) + ".pst");
		try {
			writePst(cloud, catalogue, images, pst);
		} catch (IOException e) {
			FileUtils.deleteQuietly(pst);
			throw new ParacloudBackupException("Unable to build " + pst.getName() + ": " + e.getMessage(), 449);
		}
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setPath(pst.getAbsolutePath());
		downloadTO.setSize(pst.length());
		downloadTO.setFileName(pst.getName());
		return downloadTO;
	}

	@Override
	public DownloadTO restoreFolderForPortal(Cloud dcloud, String domain, String userName, String versionNumber,
			String folderItem, String userKey, String backupSetName, String consumerKey, String restorePath,
			boolean compress, HttpServletResponse response, String userPassword) {
		DownloadFileTO downloadFileTO = new DownloadFileTO();
		downloadFileTO.setUserName(userName);
		// The domain is taken as the device UUID and folderItem as the folder's backup id; deleted
		// files are left out.
		downloadFileTO.setDeviceUUID(domain);
		downloadFileTO.setBackupID(folderItem);
		downloadFileTO.setFolder(true);
		return downloadBackupFolderForPortal(downloadFileTO, dcloud, response, userName, false);
	}

	/**
	 * Rebuilds a backed-up file onto the PG for an external storage (the latest version of folderPath/fileName,
	 * else the version backupId), decrypting with the salt key the portal gave. DownloadTO: path, size, md5.
	 */
	@Override
	public DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement pciAuthorizationTokenElement,
			String fileName, String folderPath, String saltKey, String deviceUUID, String backupId, String gatewayName,
			boolean downloadLatest) {
		// Works in cloud 1 whatever the token element says.
		Cloud cloud = utilService.getCloud(1);
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
		if (device == null) {
			throw new ParacloudBackupException("Unknown device " + deviceUUID, 449);
		}
		Catalogue catalogue = backupCatalogue(device);
		// With downloadLatest and a file name, the newest non-deleted version at folderPath is
		// taken; otherwise, or when there is none, backupId is looked up.
		BackUpImage image = downloadLatest && !StringUtils.isEmpty(fileName)
				? getLatestVersion(cloud.getCloudId(), cloud.getCloudName(), catalogue, folderPath, fileName, 0, false)
				: null;
		if (image == null) {
			image = getImage(cloud.getCloudId(), catalogue, backupId);
		}
		if (image == null || image.isFolder()) {
			throw new ParacloudBackupException("No file " + fileName + " to restore from " + deviceUUID, 449);
		}
		File workDir = createWorkDir(cloud.getCloudName());
		// outFile sits under the download folder and outlives the call; only the work folder is
		// removed.
		File outFile = createDownloadFile(cloud.getCloudName(), image.getFileName());
		try {
			if (rebuildFile(cloud, toBackupFile(image, catalogue.userName), false, saltKey, null, outFile,
					workDir) == null) {
				throw new ParacloudBackupException("Unable to rebuild " + image.getId(), 449);
			}
		} finally {
			FileUtils.deleteQuietly(workDir);
		}
		logger.debug(pciAuthorizationTokenElement.getUserName() + " restored " + image.getId() + " to "
				+ outFile.getAbsolutePath() + " for " + gatewayName);
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setPath(outFile.getAbsolutePath());
		downloadTO.setFileName(image.getFileName());
		downloadTO.setFilePath(image.getDevicePath());
		downloadTO.setSize(outFile.length());
		// The MD5 of the rebuilt plain file, not of any stored chunk.
		downloadTO.setMd5(MD5Generator.generateMD5OfFile(outFile));
		return downloadTO;
	}

	@Override
	public long countOfFilesToDownload(int customerId, RestoreElement restoreElement, String userKey) {
		// Counts the files a backup restore of this element would find: folders excluded,
		// recursive, no time limit, no deleted files, and versions from downloadAllVersions not
		// multiplied in. An unknown device gives 0.
		Device device = utilService.getDeviceForUUID(customerId, restoreElement.getDeviceUUID());
		if (device == null) {
			return 0;
		}
		return getImagesToRestore(customerId, utilService.getCloud(customerId).getCloudName(),
				backupCatalogue(device), restoreElement, 0, false, true).stream().filter(image -> !image.isFolder())
				.count();
	}

	// the version by id on one of the user's devices
	@Override
	public BackupFile getBackupFileForId(int cloudId, String userName, String backupId) {
		// Devices are tried in the order returned, and the first that yields the version wins;
		// null when none does.
		for (String deviceUUID : utilService.getAllDeviceByUserName(cloudId, userName)) {
			Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
			BackupFile backupFile = device == null ? null
					: utilService.getBackupFileForId(cloudId, userName, device, backupId);
			if (backupFile != null) {
				return backupFile;
			}
		}
		return null;
	}

	@Override
	public void getAllFolderChildrenByDevicePath(String userName, String deviceUUID, String path, Device device,
			int customerId, List<BackUpImage> listOfImages, boolean checkRangeFile) {
		// checkRangeFile is passed on as restoreDeleted.
		collectChildren(customerId, utilService.getCloud(customerId).getCloudName(), backupCatalogue(device), path, 0,
				checkRangeFile, true, listOfImages);
	}

	@Override
	public BackUpImage getBackupImageForId(int cloudId, Device device, String imageId) {
		return utilService.getBackupImageFile(cloudId, imageId, device);
	}

	@Override
	public List<BackUpImage> getBackupFilesForBasePath(int customerId, String basePath, String userName, Device device,
			String domain) {
		// domain is used as the cloud name.
		return getChildren(customerId, domain, backupCatalogue(device), basePath, 0, false);
	}

	@Override
	public List<BackUpImage> getBaseFoldersForDevice(int customerId, Device device) {
		return getChildren(customerId, utilService.getCloud(customerId).getCloudName(), backupCatalogue(device), null,
				0, false);
	}

	// the queued file of a version still on this PG
	@Override
	public FileInfo getFileFromPG(int cloudId, String userName, String backupId) {
		return fileDao.getFileFromPG(utilService.getCloud(cloudId).getCloudName(), backupId);
	}

	private static List<RestoreBackUpImage> toRestoreImages(List<BackUpImage> images) {
		List<RestoreBackUpImage> restoreImages = new ArrayList<>();
		for (BackUpImage image : images) {
			RestoreBackUpImage restoreImage = new RestoreBackUpImage();
			// Copies properties that share a name; any property RestoreBackUpImage lacks is
			// dropped.
			BeanUtils.copyProperties(image, restoreImage);
			restoreImages.add(restoreImage);
		}
		return restoreImages;
	}

	/** Appends everything under the folder path (files and folders, at any depth) to listOfImages. */
	@Override
	public void getAllFolderChildrenByDevicePathLatest(String cloudName, String userName, String path, Device device,
			int cloudId, List<RestoreBackUpImage> listOfImages, boolean restoreDeleted) {
		List<BackUpImage> images = new ArrayList<>();
		collectChildren(cloudId, cloudName, backupCatalogue(device), path, 0, restoreDeleted, true, images);
		listOfImages.addAll(toRestoreImages(images));
	}

	@Override
	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int cloudId, Device device) {
		return toRestoreImages(getBaseFoldersForDevice(cloudId, device));
	}

	@Override
	public List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int customerId, String customerUUID,
			String deviceUUID, Device device, String parentPath) {
		return toRestoreImages(getChildren(customerId, utilService.getCloud(customerId).getCloudName(),
				backupCatalogue(device), parentPath, 0, false));
	}

	@Override
	public void getLatestFolderListRecursive(int customerId, String userName, Device device, String path,
			long previousTimestamp, List<BackUpImage> listOfImages) {
		// previousTimestamp serves as the "before" limit, so 0 lists the latest versions.
		collectChildren(customerId, utilService.getCloud(customerId).getCloudName(), backupCatalogue(device), path,
				previousTimestamp, false, true, listOfImages);
	}

	/**
	 * After a portal download: the parent folders of the version (and the version, when it is the file's latest)
	 * are marked modified at {@code time}. A file inside a mini cloud is looked up in the mini cloud's records.
	 */
	@Override
	public void updateModifiedTimeForFileAndParentFolder(DownloadFileTO downloadFileTO, Cloud cloud, long time,
			String mcName, boolean pathInsideMC) {
		int cloudId = cloud.getCloudId();
		String cloudName = cloud.getCloudName();
		// For sync, the mini cloud comes from mcName when pathInsideMC is set, not from the path
		// as in getPortalCatalogue.
		Catalogue catalogue = downloadFileTO.isSync() ? syncCatalogue(cloudId, downloadFileTO.getUserName(),
				pathInsideMC ? syncFileDao.getMiniCloudByName(cloudId, mcName) : null)
				: getPortalCatalogue(cloudId, downloadFileTO);
		BackUpImage image = getImage(cloudId, catalogue, downloadFileTO.getBackupID());
		if (image == null) {
			return;
		}
		BackUpImage latest = getLatestVersion(cloudId, cloudName, catalogue, image.getDevicePath(), image.getFileName(),
				0, false);
		// Only the file's newest non-deleted version is stamped; downloading an older version
		// leaves the file alone, but its parent folders are still updated.
		if (latest != null && latest.getId().equals(image.getId())) {
			image.setLastServerModifiedTime(time);
			saveImage(cloudId, catalogue, image);
		}
		String path = image.getDevicePath();
		// Example: devicePath /a/b stamps b under /a, then a under ROOT, then stops at ROOT. A
		// path like a/b stamps b under a, then a under a null parent, and stops. The walk also
		// stops at the first parent that is missing or not a folder.
		while (!StringUtils.isEmpty(path) && !ROOT.equals(path)) {
			int slash = path.lastIndexOf('/');
			String folderName = path.substring(slash + 1);
			String parentPath = slash < 0 ? null : (slash == 0 ? ROOT : path.substring(0, slash));
			BackUpImage folder = getLatestVersion(cloudId, cloudName, catalogue, parentPath, folderName, 0, false);
			if (folder == null || !folder.isFolder()) {
				break;
			}
			folder.setLastServerModifiedTime(time);
			saveImage(cloudId, catalogue, folder);
			path = parentPath;
		}
	}
}
