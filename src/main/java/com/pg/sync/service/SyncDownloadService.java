/*
 * Declares the contract for restoring and downloading backed-up data, and this interface holds no
 * implementation. All but the last two methods take a Cloud. Results reach the caller in one of
 * three ways: written to a caller-supplied HttpServletResponse, returned as a DownloadTO, boolean
 * or byte array, or produced only as side effects of a void call. No call order between the
 * methods is declared here.
 */
package com.pg.sync.service;

import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MailAttachment;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;

import javax.servlet.http.HttpServletResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface SyncDownloadService {

	/**
	 * Backup set ids, path ids, categories and versions each arrive as a single String, so their
	 * format is fixed by the implementation rather than by this signature.
	 */
	DownloadTO restoreFile(Cloud cloud, String userId, String deviceId, String itemId, String filefullPath, String backupSetIds,
			String pathIds, String categories, String versions, boolean isRestoreAll, boolean isExchangeRestore);

	/**
	 * Unlike restoreFile, this variant takes the servlet response, a time offset and a transaction
	 * id, and has no Exchange-restore flag.
	 */
	public DownloadTO restoreFileForPortal(Cloud cloud, String userId, String deviceId, String itemId, String filefullPath,
			String backupSetIds, String pathIds, String categories, String versions,
			boolean isRestoreAll, HttpServletResponse response, String timeOffset, String transId);

	/**
	 * Returns nothing, so any output goes through the given response; the time window comes as two
	 * longs alongside a map of String to Long timestamps.
	 */
	void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userId,HttpServletResponse response,int miniCloudId, long startTime, long endTime, Map<String, Long> synctimestamps, List<FileElement> pgFileNames);

	void downloadFileFromPGForPortal(Cloud cloud, HttpServletResponse response,FileInfo fileInfo, String bucketName,
			String fileGUId, String serverVersionNo, BackupFile backupFile);

	/**
	 * Reports its outcome as a boolean, whereas the PG counterpart above is void.
	 */
	boolean downloadFileFromCloudForPortal(Cloud cloud, String bucketName, String fileId, BackupFile backupFile,
			List<String> allVersions, String serverVersionNo, HttpServletResponse response, boolean deDuplication, boolean isDummy);

	/**
	 * Receives both a DownloadFileTO and a DownloadTO yet returns nothing, so any result reaches
	 * the caller through those objects or the response.
	 */
	void downloadFolderFromCloudForPortal(Cloud cloud, String userId, String folderId,
		    HttpServletResponse response, boolean isRestoreAll, DownloadFileTO fileTO, DownloadTO downloadTO);

	/**
	 * Mirrors restoreFileForPortal but takes a partition and timestamps where the file variant
	 * takes a device id and versions.
	 */
	public DownloadTO restoreFolderForPortal(Cloud cloud, String partition, String userId, String itemId,
			String folderFullPath, String backupSetIds, String pathIds, String categories, String timeStamps,
			boolean isRestoreAll, HttpServletResponse response, String timeOffset, String transId);

	public DownloadTO downloadZipSyncFileForPortal(DownloadFileTO fileTO, Cloud cloud, HttpServletResponse response, String userId, boolean zip, String timeOffset);

	/**
	 * The Graph and OkHttp clients are supplied by the caller rather than created per call.
	 */
	void downloadFileFromCloudForPortalForAttachment(Cloud cloud, String bucketName, String fileId, BackUpImage image,
			List<String> allVersions, String serverVersionNo, HttpServletResponse response, boolean deDuplication,
			MailAttachment attachment, GraphServiceClient<Request> graphClient, OkHttpClient httpClient);

	void inPlaceRestoreForExchangeFromCloud(Cloud cloud, String userId,String bucketName, BackupFile backupFile, String serverVersionNo, String timeOffset);

	/**
	 * This is the only method given a CompletionService of String and a transaction id, so work
	 * can be handed to a completion service the caller supplies.
	 */
	void inPlaceRestoreForOndriveFromCloud(Cloud cloud, BackupFile backupFile, String usetId, String bucketName,
			String fileName, boolean deDuplication, String serverVersionNo, CompletionService<String> cs, String transactionId);
	
	/**
	 * Returns the content as a byte array instead of writing it to a response.
	 */
	byte[] downloadFromCloudContactsPhotoForPortal(Cloud cloud, String bucketName, String fileId, BackUpImage image,
			List<String> allVersions, String serverVersionNo, boolean deDuplication, MailAttachment attachment,
			GraphServiceClient<Request> graphClient, OkHttpClient httpClient);

	void inPlaceRestoreForOndriveFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileInfo, String partition, String userId,
			String serverVersionNo, boolean deDuplication);
	
	void inPlaceRestoreForContactFromCloud(Cloud cloud, String userId, String bucketName, BackupFile backupFile,
			String serverVersionNo, String timeOffset);

	void inPlaceRestoreForTasksFromCloud(Cloud cloud, String userId, String bucketName, BackupFile backupFile,
			String serverVersionNo, String timeOffset, boolean deDuplication);

	void inPlaceRestoreForSPFromPg(Cloud cloud, BackupFile backupFile, FileInfo fileInfo, String partition, String userId,
			String serverVersionNo);

	/**
	 * The same signature is declared on SyncUploadService.
	 */
	boolean isPathInsideMC(int miniCloudId, String path);

	String getMCName(String filePath);

}
