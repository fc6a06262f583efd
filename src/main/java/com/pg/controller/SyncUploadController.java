package com.pg.controller;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.zallavia.helper.clamavhelper.CheckClamAV;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.SyncBackUpImageDAO;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.dao.UserSyncOverViewDao;
import com.zallavia.pcbd.dao.impl.DeviceDaoImpl;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserSyncOverView;
import com.pg.dao.SyncFileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.SyncFileElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.ChunkableUploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncUploadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * this controller is responsible for recieving file chunks and file data  from portal and command line
 **/
@Controller
public class SyncUploadController extends BaseController {
    private static Logger logger = LogManager.getLogger(SyncUploadController.class);

    @Autowired private UploadService uploadService;
    @Autowired private UtilService utilService;
    @Autowired private ChunkableUploadService chunkableUploadService;
    @Autowired private SyncUploadService syncUploadService;
    /**
     * Used only to find the device name for the audit call made when an assembled multipart upload
     * is found infected.
     */
    @Autowired private DeviceDaoImpl deviceDaoImpl;
    /**
     * Holds the BackUpImage records of the portal path: duplicate lookup, folder records, version
     * counts and revision deletion.
     */
    @Autowired private SyncBackUpImageDAO syncBackUpImageDAO;
    @Autowired private UserDao userDao;
    @Autowired private UserSyncOverViewDao userSyncOverViewDao;
    /**
     * Stores the chunk details whose reference counts drop when an old version is pruned.
     */
    @Autowired private ExternalStorageBackupFileDao externalStorageBackupFileDao;
    /**
     * Supplies the mini cloud list that isPathInsideMC matches path segments against.
     */
    @Autowired private SyncFileDao syncFileDao;

    /**
     * Lets the DAO be supplied without field injection; isPathInsideMC reads whichever instance
     * was set last.
     */
    public void setSyncFileDao(SyncFileDao syncFileDao) {
        this.syncFileDao = syncFileDao;
    }

    private static final String USER_STORAGE_LIMIT_REACHED = " --- User Storage limit reached --- ";
    private static final String AFTER_INSERT_ENTRY_FOR_SYNC = "  After insertEntryForSync ...";
    private static final  String UNABLE_TO_GET_BACKUPID_FROM_EBMS = "Unable to get backupid from EBMS .. ";
    private static final String END_OF_ADD_SEARCH_INDEX = " End of Add search index ..........................";
    private static final String ERROR_WHILE_WRITE_CHUNK_FILES = "@@@@ Error while trying to write chunk files  ";
    private static final String END_OF_SAVE_TO_ONE_DRIVE = "End of save to one drive  ";
    /**
     * Device UUID stored for portal uploads and the audit label for uploads not made from the
     * command line; CMDLINE plays the same role for command-line uploads through the portal
     * endpoint.
     */
    private static final String PORTAL="Portal";
    private static final String CMDLINE="command line";
    /**
     * Name of the cloud customisable detail whose presence, compared ignoring case, turns on virus
     * scanning in isClamAVScanEnabled.
     */
    private static final String AV_SCAN_ENABLED = "AV Scan Enabled";
    /**
     * Compared with sizes in MB from getSizeinMb, so files above 4000 MB are uploaded without a
     * virus scan even when scanning is enabled.
     */
    private static final int FILE_SIZE_4GB = 4000;
    /**
     * Group given to directories newly created by the command-line upload endpoint.
     */
    private static final String ZALLAVIA_GROUP="zallavia";
    /**
     * Saves the "file" part of a multipart request unchanged under <mount
     * point><cloudName>/sync-upload/Portal/<Base64 user name><separator>, with the cloud and user
     * taken from headers rather than the URL. No record, chunking or quota check is involved. Any
     * exception, including a non-multipart request failing the cast or a missing file part, yields
     * status 400 and status false in the JSON view; success yields 202 and status true.
     */
    @RequestMapping(value="/cloud/{cloudName}/sync/cmd/new/upload/file/",method = RequestMethod.POST)
    public ModelAndView uploadFileCommandLine
                                (HttpServletRequest request,
                                HttpServletResponse httpResponse){
        logger.debug("@@@Inside sync file upload from cmd line....  ");
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("jsonview");
        try{
            String userName= request.getHeader("userName");
            String cloudName=request.getHeader("cloudName");
            // FilenameUtils.getName keeps only the last path segment, so a name with a separator
            // differs from it and is rejected; for example "a/b" gives "b" and throws, and ".." is
            // rejected explicitly. The exception is caught below and becomes 400. A null cloud
            // name passes this check.
            if(cloudName != null && (!cloudName.equals(FilenameUtils.getName(cloudName)) || "..".equals(cloudName))) {
                throw new IllegalArgumentException("invalid cloud name");
            }
            // The folder name is the Base64 text of the user name bytes in the platform default
            // charset; if encoding throws, for example on a null name, the helper returns the
            // input unchanged.
            userName=encodeBase64UTFString(userName);
            logger.debug("encoded userName={}",userName);
            MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
            MultipartFile file = multipartHttpServletRequest.getFile("file");
            logger.debug("file name to be uploaded in server={}",file.getOriginalFilename());
            String pathName = PCHelperConstant.getPropertyFileValueParacloudMountPoint()+cloudName+"/sync-upload/Portal/"+userName+GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
            logger.debug("pathName where file is being saved={}",pathName);
            File directory= new File(pathName);
            // Permissions and group are applied only when the directory did not exist, and only to
            // the leaf directory; parents created by mkdirs and directories that already existed
            // keep what they have.
            if(!directory.exists()) {
                directory.mkdirs();
                Path path=Paths.get(pathName);
                Files.setPosixFilePermissions(path, Files.getPosixFilePermissions(path));
                Files.setOwner(path, Files.getOwner(path));
                // The group is resolved by name through the default file system; if it cannot be
                // found the lookup throws and the request ends with 400 although the directory has
                // already been created.
                Files.getFileAttributeView(path, 
                        PosixFileAttributeView.class).setGroup(FileSystems.getDefault().getUserPrincipalLookupService()
                                .lookupPrincipalByGroupName(ZALLAVIA_GROUP));
                // The set below amounts to mode 775: owner and group read, write and execute,
                // others read and execute.
                Set<PosixFilePermission> permissions = new HashSet<>();
                permissions.add(PosixFilePermission.OWNER_READ);
                permissions.add(PosixFilePermission.OWNER_WRITE);
                permissions.add(PosixFilePermission.OWNER_EXECUTE);
                permissions.add(PosixFilePermission.GROUP_READ);
                permissions.add(PosixFilePermission.GROUP_WRITE);
                permissions.add(PosixFilePermission.GROUP_EXECUTE);
                permissions.add(PosixFilePermission.OTHERS_READ);
                permissions.add(PosixFilePermission.OTHERS_EXECUTE);
                Files.setPosixFilePermissions(path, permissions);
            }
            InputStream inputStream = file.getInputStream();
            // The whole part is read into memory before writing, so memory use grows with file
            // size.
            byte[] data = IOUtils.toByteArray(inputStream);
            // Only the last segment of the client's file name is used, so "x/../y.txt" is written
            // as y.txt inside pathName; a file of that name is truncated and overwritten because
            // the stream is not opened for append.
            FileOutputStream outputStream = new FileOutputStream(pathName+"/"+FilenameUtils.getName(file.getOriginalFilename()));
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
            httpResponse.setStatus(202);
            modelAndView.addObject("status", true);
            return modelAndView;
        }catch (Exception e) {
            logger.error("error while uploading a file to server from command line={}",e);
            httpResponse.setStatus(400);
            modelAndView.addObject("status", false);
            return modelAndView;
        }

    }
    /**
     * Handles a single-request upload whose metadata arrives as request parameters. It checks disk
     * space, decides whether the file is content-searchable, streams the part to
     * ChunkableUploadService as one chunk named by its MD5, creates a revision, and registers the
     * file info. Status is 507 when disk is short, 500 on any exception or when no file info could
     * be saved, otherwise 200.
     */
    @RequestMapping(value="/sync/upload/file/",method = RequestMethod.POST)
    public void uploadFileLatest
                     (HttpServletRequest request, HttpServletResponse httpResponse){
        logger.debug("@@@Inside sync file upload ....  ");
        try {
            BluKryptElement bluKryptElement = getBluKryptElementValues(request);
            logger.debug("@@@before calling check machine storage......");
            String fileSizeInString = request.getParameter("file-size");
            // checkMachineStorage treats a missing file-size as zero, so without it only a
            // completely full disk blocks the upload; a non-numeric value throws and yields 500.
            boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
            if(isMachineStorageReached){
                httpResponse.setStatus(507);
                logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
                return;
            }
            // This path always works against cloud id 1.
            int cloudId = 1;
            Cloud cloud = utilService.getCloud(cloudId);
            boolean isSearchEnabled = false;
            // Search indexing needs three things: the cloud flag equal to 1, content indexing
            // enabled in the user's sync policy, and checkForExtensions accepting the file name.
            if(cloud.getContentSearchEnabled()==1){
                SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
                boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),
                                                                syncPolicy.getSearchInclusionFilter(), syncPolicy.getSearchFilterType());
                if(syncPolicy.isContentIndexEnabled() && isFileAllowed){
                    isSearchEnabled = true;
                }
            }
            MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
            MultipartFile file = multipartHttpServletRequest.getFile("file");
            InputStream inputStream = file.getInputStream();
            String checkSum = request.getParameter("fileMD5");
            // The whole file is described as a single chunk whose name, checksum and only list
            // entry are all the client-supplied fileMD5.
            ChunkFileElement chunkFileElement = new ChunkFileElement();
            List<String> list = new ArrayList<>();
            list.add(checkSum);
            chunkFileElement.setFileChunks(list);
            chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
            chunkFileElement.setFileName(checkSum);
            chunkFileElement.setMd5checksum(checkSum);
            chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
            // fsPath embeds the current time, so it is computed once and reused for both indexPath
            // and the SearchIndex below to keep them pointing at the same location.
            String fsPath = getFsPath(checkSum);
            String indexPath = null;
            if(isSearchEnabled){
                indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName())+ "ZallaVia"
                        + GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
            }
            uploadFile(bluKryptElement, inputStream, chunkFileElement,indexPath,null);
            // 200 is set before the record is created; the steps below overwrite it with 500 on
            // failure.
            httpResponse.setStatus(200);
            if(CollectionUtils.isEmpty(list)){
                list.add(checkSum);
            }
            logger.debug("  Before insertEntryForSync ..."+bluKryptElement.getFilePath());
            boolean isfileInfected = false;
            // insertEntryForSync returns null when the service throws, and the getId call on the
            // next line then throws, so that case also ends in the outer catch with 500.
            FileRevision revision = insertEntryForSync(cloudId, request, bluKryptElement,isfileInfected);
            String syncRevisionId= revision.getId().toString();
            ConsolidatedImage consolidatedImage = revision.getConsolidatedImage();
            String consolidatedImageId = consolidatedImage.getId().toString();
            logger.debug(consolidatedImageId+ AFTER_INSERT_ENTRY_FOR_SYNC+syncRevisionId);
            if(syncRevisionId != null) {
                FileInfo fileInfo = getFileInfo(bluKryptElement, syncRevisionId, list);
                fileInfo.setSize(bluKryptElement.getFileSize());
                fileInfo.setMd5(checkSum);
                boolean uploadSuccess = uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),
                                                                            bluKryptElement.getGatewayName(), fileInfo);
                // A false save removes the revision and consolidated image created above before
                // answering 500.
                if (!uploadSuccess) {
                    uploadService.removeSyncFile(cloudId, syncRevisionId, consolidatedImageId);
                    logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
                    httpResponse.setStatus(500);
                } else {
                    httpResponse.setStatus(200);
                }
            }else{
                logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
                httpResponse.setStatus(500);
            }
            if(isSearchEnabled){
                // The index entry is tied to the consolidated image id and takes its mini cloud
                // flag from it.
                SearchIndex index = formSearchIndex(1, bluKryptElement, consolidatedImage.getId(),
                        consolidatedImage.isMiniCloud(), fsPath);
                utilService.addFileToTable(index, bluKryptElement.getCloudName());
                logger.debug(END_OF_ADD_SEARCH_INDEX);
            }
            closeInputStreamIfExists(request);
        }catch (Exception ex){
            httpResponse.setStatus(500);
            logger.error(ERROR_WHILE_WRITE_CHUNK_FILES+ex.getMessage());
            logger.trace(""+ex);
        }
        logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
    }
    /**
     * Decides whether a file's extension qualifies for content search. A null or empty filter list
     * allows every file. Otherwise the configured default exclusion list is checked first, then an
     * inclusion entry "all" allows everything. If no exclusion extensions were collected, or the
     * extension is among them, the file is allowed only when the inclusion set names it; otherwise
     * it is allowed. Example: with type "exclusion" and entry "exe,dll", "a.pdf" is allowed and
     * "a.exe" is not; with type "inclusion" and "pdf", "a.pdf" is allowed and "a.txt" is not.
     */
    private static boolean checkForExtensions(String fileName,
                                               List<InclusionFilter> inclusionFilters,String filterType) {
        
        logger.debug("..... check for ext&^&^&...."+fileName);
        boolean allow = false;

        if (CollectionUtils.isEmpty(inclusionFilters)) {
            return true;
        }
        HashSet<String> filterExclusionExtensions = new HashSet<String>();
        HashSet<String> filterInclusionExtensions = new HashSet<String>();
        
        HashSet<String> defaultFilterExclusionExtensions = new HashSet<String>();
        // Default exclusions come from configuration as a comma list; entries are lowercased but
        // not trimmed, so each must equal the extension apart from case.
        if(!StringUtils.isEmpty(PCHelperConstant.getSearchExclusionExtName())){
            String[] extensions = PCHelperConstant.getSearchExclusionExtName().split(",");
            for (String ext : extensions) {
                ext=ext.toLowerCase();
                logger.debug("....default exclusion ..."+ext);
                defaultFilterExclusionExtensions.add(ext);
            }
        }
        for (InclusionFilter inclusionFilter : inclusionFilters) {
            if(inclusionFilter==null){
                continue;
            }
            // Any filterType other than "exclusion", compared ignoring case, sends the filter's
            // extensions to the inclusion set. A null filterType with at least one non-null filter
            // throws here.
            if(filterType.equalsIgnoreCase("exclusion")){
                String[] extensions = inclusionFilter.getExtensionName().split(",");
                for (String ext : extensions) {
                    ext=ext.toLowerCase();
                    logger.debug("....filterExclusionExtensions  ..."+ext);
                    filterExclusionExtensions.add(ext);
                }
            }else{
                String[] extensions = inclusionFilter.getExtensionName().split(",");
                for (String ext : extensions) {
                    ext=ext.toLowerCase();
                    logger.debug("....filterInclusionExtensions  ..."+ext);
                    filterInclusionExtensions.add(ext);
                }
            }
        }
        
        // The default exclusion list overrides everything, including an "all" inclusion entry;
        // extensions are compared in lower case, so "Setup.EXE" yields "exe".
        if(defaultFilterExclusionExtensions.size() >0 &&  defaultFilterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))){
            logger.error("... ext added in default exclusion list...");
            return false;
        }
        boolean allowAllextensions = filterInclusionExtensions.contains("all");
        if (allowAllextensions) {
            logger.debug("... allowAllextensions...");
            return true;
        } else if (filterExclusionExtensions.size() <= 0
                || filterExclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {

            // filterType is the same for every filter, so only one set can be non-empty. Under
            // exclusion this branch is reached for excluded extensions, the inclusion set is empty
            // and they are refused; under inclusion the exclusion set is empty and the inclusion
            // set decides.
            if (filterInclusionExtensions.size() > 0
                    && filterInclusionExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
                logger.debug("... filterInclusionExtensions true...");
                allow = true;
            }
        } else {
            // Only reachable with a non-empty exclusion set that does not contain the extension.
            allow = true;
            logger.debug("... filterExclusionExtensions true...");
        }
        
        return allow;
    }

    /**
     * Thin pass-through used by every streaming path; callers pass a null indexPath when search is
     * off and a null batchId outside multipart batches.
     */
    private void uploadFile(BluKryptElement bluKryptElement, InputStream inputStream,
            ChunkFileElement chunkFileElement,String indexPath,String batchId){
        chunkableUploadService.uploadChunkableFileForSync(bluKryptElement,inputStream,
                chunkFileElement,indexPath,batchId);
    }

    /**
     * Portal variant: always passes true for the service's boolean flag plus the temp file path,
     * and returns the map of chunk names to checksums from which the caller derives the file
     * checksum.
     */
    private Map<String, String> uploadFileUsingPortal(String cloudName,BluKryptElement bluKryptElement, InputStream inputStream,
                                                   ChunkFileElement chunkFileElement, String indexPath,String fileTmpPath) throws InterruptedException {
        return chunkableUploadService.uploadChunkableFileForSyncPortal(cloudName,bluKryptElement, inputStream,
                chunkFileElement, true,indexPath,fileTmpPath);
    }

    /**
     * Returns nextChunkFileName unchanged when a backup id is present, otherwise whatever the
     * service reports as the next chunk. The chunk endpoint passes "-1", so a request carrying a
     * backupId skips the upload and gets back "-1", which the caller treats as the last chunk and
     * registers the file.
     */
    private String checkNWThrottleAndUploadFileForChunks(BluKryptElement bluKryptElement, InputStream inputStream, ChunkFileElement chunkFileElement, String backupId, String nextChunkFileName) throws InterruptedException {
        String nextChunkFileNameTemp;
        nextChunkFileNameTemp = nextChunkFileName;
        // the chunk is only uploaded while no backup id has been assigned
        if(StringUtils.isEmpty(backupId)){
            nextChunkFileNameTemp = chunkableUploadService.uploadChunkableFileForSync(bluKryptElement, inputStream, chunkFileElement, null, null);
        }
        return nextChunkFileNameTemp;
    }

    /**
     * Receives one chunk per request. The response header nextChunk names the chunk the client
     * should send next; when it is "-1" the same request also registers the whole file through
     * uploadFileExternalStorage, using the chunk list, MD5 and size parameters. Status is 507 when
     * disk is short, 500 on an exception and 200 otherwise.
     */
    @RequestMapping(value="/sync/upload/file/chunks/",method = RequestMethod.POST)
    public void uploadFileChunks(
                         HttpServletRequest request,
                         HttpServletResponse httpResponse){
        try {
            logger.debug("Entering uploadFileChunks ......  ");
            BluKryptElement bluKryptElement = getBluKryptElementValues(request);
            MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
            InputStream inputStream = null;
            // A failure to open the part is only logged; the stream stays null and is still handed
            // to the upload call.
            try {
                MultipartFile file = multipartHttpServletRequest.getFile("file");
                inputStream = file.getInputStream();
            }catch (IOException e) {
                logger.error("Error trying to get inpustream "+e.getMessage());
                logger.trace(""+e);
            }
            ChunkFileElement chunkFileElement = getChunkFileElementFromRequestHeader(request);
            String backupId = request.getParameter("backupId");
            //get file Name
            String originalFileName = request.getParameter("originalFileName");
            // The file name comes from the originalFileName parameter and replaces the name the
            // element was built with, even when that parameter is absent.
            bluKryptElement.setFileName(originalFileName);
            String nextChunkFileName = "-1";
            String fileSizeInString = request.getParameter("file-size");
            boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
            if(isMachineStorageReached){
                httpResponse.setStatus(507);
                logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
                return;
            }
            nextChunkFileName = checkNWThrottleAndUploadFileForChunks(bluKryptElement, inputStream,
                            chunkFileElement, backupId, nextChunkFileName);
            logger.debug(" NEXT CHUNK file name  ...."+nextChunkFileName);
            boolean isfileInfected = false;
            // "-1" marks that no further chunk is expected, either from the service or because a
            // backupId was supplied.
            if ("-1".equals(nextChunkFileName)) {
                uploadFileExternalStorage(request, httpResponse,isfileInfected);
            }
            httpResponse.setHeader("nextChunk",nextChunkFileName);
            httpResponse.setStatus(200);
            closeInputStreamIfExists(request);
        }catch (Exception ex){
            httpResponse.setStatus(500);
            logger.trace(""+ex);
            logger.error(ERROR_WHILE_WRITE_CHUNK_FILES+ex);
        }
        logger.debug("@@@@ End of Uploading all chunks file drive  ");
    }
    
    /**
     * Registers a fully uploaded file. It turns the comma list in fileChunkNames into the chunk
     * list, checks disk space (507) and the remote per-user quota (449), and creates a revision
     * for cloud id 1. It then saves file info carrying the chunk list and, when present, the
     * fileMD5 and file-size parameters. A false save removes the revision and its consolidated
     * image and sets 500; a missing fileChunkNames parameter throws and also yields 500.
     */
    public void uploadFileExternalStorage(
                      HttpServletRequest request,
                      HttpServletResponse httpResponse,boolean isfileInfected){
        logger.debug("Entering uploadFileChunks ......  ");
        try {
            BluKryptElement bluKryptElement = getBluKryptElementValues(request);
            String fileChunkNames = request.getParameter("fileChunkNames");
            // The Arrays.asList view is copied so the chunk list can be changed later.
            List<String> list = new ArrayList<>(Arrays.asList(fileChunkNames.split(",")));
            logger.debug("check machine storage info..........................");
            String fileSizeInString = request.getParameter("file-size");
            boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
            if(isMachineStorageReached){
                httpResponse.setStatus(507);
                logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
                return;
            }
            // The quota answer comes from a remote call; any failure there counts as limit not
            // reached.
            boolean isUserStorageLimitReached = checkIfUserStorageLimitReached(request,bluKryptElement.getCloudName(),bluKryptElement.getUserName());
            if(isUserStorageLimitReached){
                httpResponse.setStatus(449);
                logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
                return;
            }
            int cloudId = 1;
            FileRevision revision = insertEntryForSync(cloudId,request,bluKryptElement,isfileInfected);
            String newSyncId = revision.getId().toString();
            if(newSyncId != null) {
                FileInfo fileInfo = getFileInfo(bluKryptElement, newSyncId, list);
                String md5 = request.getParameter("fileMD5");
                if(!StringUtils.isEmpty(md5)){
                    fileInfo.setMd5(md5);
                }
                String sizeString = request.getParameter("file-size");
                if(!StringUtils.isEmpty(sizeString)){
                    // A non-numeric size throws NumberFormatException, which the catch turns into
                    // 500.
                    long fileSize = Long.parseLong(sizeString);
                    fileInfo.setSize(fileSize);
                }
                boolean uploadSuccess = uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),
                                                                            bluKryptElement.getGatewayName(),fileInfo);
                if (!uploadSuccess) {
                    uploadService.removeSyncFile(cloudId, newSyncId,revision.getConsolidatedImage().getId().toString());
                    logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
                    httpResponse.setStatus(500);
                } else {
                    httpResponse.setStatus(200);
                }
            }else{
                httpResponse.setStatus(500);
            }
            logger.debug("@@@@ End of upload files to one drive  ");
        }catch (Exception ex){
            httpResponse.setStatus(500);
            logger.trace(""+ex);
            logger.error(ERROR_WHILE_WRITE_CHUNK_FILES+ex.getMessage());
        }
    }

    /**
     * Returns true when the declared incoming size would use up the free space of the mount point,
     * that is when free space minus size is zero or less. Example: 10 GB free and a 10 GB file
     * give 0, so the upload is refused; a missing size counts as 0. File.getFreeSpace returns 0
     * for a path that names no partition, so a missing mount point reads as full. A non-numeric
     * size throws NumberFormatException to the caller.
     */
    private boolean checkMachineStorage(String fileSizeInString) {
        File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
        long incomingFileSize=0;
        if(!StringUtils.isEmpty(fileSizeInString)){
            incomingFileSize= Long.valueOf(fileSizeInString);
        }

        long availableSpaceInServer= file.getFreeSpace();
        logger.debug("Total space for this machine.."+file.getTotalSpace()
                +"FREE_SIZE"+file.getFreeSpace()
                +"incoming File Size:"+incomingFileSize);
        if(availableSpaceInServer - incomingFileSize <=0)  {
            logger.debug("Space in server is exceeded........");
            return true;
        }
        return false;
    }

    /**
     * Same rule as checkMachineStorage, with the size taken from the element; a size of 0 is
     * refused only when the disk has no free space at all.
     */
    private boolean checkMachineStorageForPortalSync(BluKryptElement bluKryptElement){
        File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
        long incomingFileSize= bluKryptElement.getFileSize();
        long availableSpaceInServer = file.getFreeSpace();
        logger.debug("Total space for this machine --- "+file.getTotalSpace()
                +" --- FREE_SIZE --- "+file.getFreeSpace()
                +" --- Incoming File Size : "+ incomingFileSize);
        if(availableSpaceInServer - incomingFileSize <=0)  {
            logger.debug("--- Space in server has exceeded ---");
            return true;
        }
        return false;
    }

    /**
     * Health check that always answers 200 without reading anything.
     */
    @RequestMapping(value="/sync/ping/",method = RequestMethod.GET)
    public void pingCloud(HttpServletRequest request,
                          HttpServletResponse response){
        logger.debug("Entering Privacy Gateway ping  ");
        response.setStatus(200);
    }

    /**
     * Deletes a backup file named by query parameters. A missing backupId, or a lookup that finds
     * nothing, returns 400 before any delete is attempted; service exceptions give 500.
     */
    @RequestMapping(value="/sync/delete/file",method = RequestMethod.GET)
    public void deleteFile(HttpServletRequest request,
                           HttpServletResponse response){
        logger.debug("Entering /sync/delete/file   ");
        try {
            String cloudName = request.getParameter("cloudName");
            String userName = request.getParameter("userName");
            String gatewayName = request.getParameter("gatewayName");
            String backupId = request.getParameter("backupId");
            if(StringUtils.isEmpty(backupId)){
                response.setStatus(400);
                return;
            }
            BackupFile backupFile = uploadService.getBackupFile(userName,cloudName,backupId,gatewayName);
            if(backupFile==null){
                response.setStatus(400);
                return;
            }
            uploadService.deleteBackupFile(userName,cloudName,backupId,gatewayName);
            response.setStatus(200);
        }catch (Exception e) {
            response.setStatus(500);
            logger.error("@@@@ Error while trying to delete files  "+e);
        }
    }


    /**
     * Asks ChunkableUploadService to cancel a portal upload, building the same single-chunk
     * element and index path an upload would have used. The device is forced to PORTAL and the OS
     * to Windows. Names containing forbidden characters give 406, a false result 507, an exception
     * 500, and success 200.
     */
    @RequestMapping(value="/cloud/{cloudName}/sync/portal/upload/cancel/",method = RequestMethod.POST)
    public void cancelFileLatest(
                          @PathVariable("cloudName") String cloudName,
                          HttpServletRequest request,
                          HttpServletResponse httpResponse){
        logger.debug("Inside portal/sync cancel file upload ....  " +request.getHeader("is-folder"));
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("jsonview");
        try {
            BluKryptElement bluKryptElement = getBluKryptElementValues(request);
            bluKryptElement.setDeviceUUID(PORTAL);
            bluKryptElement.setOsType("Windows");
            logger.debug("before canceling upload......");
            boolean isSpecialCharsInFileName = false;
            // Any of / * " : < > in the file name rejects the request; a null file name throws and
            // gives 500.
            for(Character c : "/*\":<>".toCharArray() ){
                if(bluKryptElement.getFileName().contains(c.toString())){
                    isSpecialCharsInFileName = true;
                    break;
                }
            }
            if(isSpecialCharsInFileName){
                logger.debug(" File name contains special characters .... ");
                httpResponse.setStatus(406);
                return;
            }
            String checkSum = request.getHeader("fileMD5");
            ChunkFileElement chunkFileElement = new ChunkFileElement();
            List<String> list = new ArrayList<>();
            list.add(checkSum);
            chunkFileElement.setFileChunks(list);
            chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
            chunkFileElement.setFileName(checkSum);
            chunkFileElement.setMd5checksum(checkSum);
            chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
            String fsPath = getFsPath(checkSum);
            bluKryptElement.setCloudName(cloudName);
            // Unlike the upload paths, the index path is always built here, whatever the search
            // settings.
            String indexPath = getPropertyFileValueZallaviaFolderBasePath(cloudName)+ "ZallaVia"
                                + GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
            boolean success = chunkableUploadService.cancelSyncFileUpload(cloudName,bluKryptElement, chunkFileElement,indexPath);
            if (success) {
                httpResponse.setStatus(200);
            } else {
                httpResponse.setStatus(507);
            }
        }catch (Exception ex){
            httpResponse.setStatus(500);
            logger.trace(""+ex);
            logger.error("@@@@ Error canceling file upload  "+ex.getMessage());
        }
        logger.debug("End of canceling file upload ");
    }



    /**
     * Builds a SyncFileElement from the headers of one multipart part and asks SyncUploadService
     * to create the revision. The modified header must hold a number: Long.valueOf runs outside
     * the try block, so a missing or bad value propagates to the caller. Any exception from the
     * service itself is logged and null is returned.
     */
    private FileRevision insertEntryForSync(int cloudId,Map<String,String> headerMap,
                                            BluKryptElement bluKryptElement,Cloud cloud,boolean isfileInfected){
        SyncFileElement syncFileElement = new SyncFileElement();
        syncFileElement.setFileName(headerMap.get("file-name"));
        syncFileElement.setMetaData(headerMap.get("meta-data"));
        syncFileElement.setFileCompletePath(headerMap.get("file-path"));
        String compressionStatus = headerMap.get("isCompressed");
        boolean isCompressed = false;
        // isCompressed stays false unless the header is present and equals "true" ignoring case.
        if(!StringUtils.isEmpty(compressionStatus)){
            isCompressed = Boolean.parseBoolean(compressionStatus);
        }
        // Boolean.valueOf turns a missing header into false, so absent is-exists and is-folder
        // headers describe a file that did not exist before.
        syncFileElement.setExists(Boolean.valueOf(headerMap.get("is-exists")));
        syncFileElement.setFolder(Boolean.valueOf(headerMap.get("is-folder")));
        syncFileElement.setMd5checksum(headerMap.get("fileMD5"));
        syncFileElement.setSize(headerMap.get("file-size"));
        String fileModifiedTimestamp = headerMap.get("modified");

        syncFileElement.setLastModifiedTimestamp(Long.valueOf(fileModifiedTimestamp));
        syncFileElement.setUserName(bluKryptElement.getUserName());
        syncFileElement.setGatewayName(bluKryptElement.getGatewayName());
        // Revisions from this path are always created with mini cloud id 0.
        int miniCloudId=0;
        String deviceUUID = headerMap.get("deviceUUID");
        FileRevision revision = null;
        try {
            revision = syncUploadService.insertSyncEntryForFile(cloudId, bluKryptElement.getCloudName(),cloud, syncFileElement
                                                                    , miniCloudId, deviceUUID,isCompressed,isfileInfected);
        }catch (Exception e) {
            logger.trace(""+e);
            logger.error("Exception While Inserting Entry For Sync :"+e.getMessage());
        }
        return revision;
    }
    
    /**
     * Request-parameter twin of the header-map overload. The same fields come from parameters,
     * compression is always false, the cloud is loaded here for the given id, and the gateway name
     * is not copied onto the element. A missing modified parameter throws to the caller; a service
     * failure returns null.
     */
    private FileRevision insertEntryForSync(int cloudId, HttpServletRequest request,
                                            BluKryptElement bluKryptElement,boolean isFileInfected){
        SyncFileElement syncFileElement = new SyncFileElement();
        syncFileElement.setFileName(request.getParameter("file-name"));
        syncFileElement.setMetaData(request.getParameter("meta-data"));
        syncFileElement.setFileCompletePath(request.getParameter("file-path"));
        syncFileElement.setExists(Boolean.valueOf(request.getParameter("is-exists")));
        syncFileElement.setFolder(Boolean.valueOf(request.getParameter("is-folder")));
        syncFileElement.setMd5checksum(request.getParameter("fileMD5"));
        syncFileElement.setSize(request.getParameter("file-size"));
        String fileModifiedTimestamp = request.getParameter("modified");
        syncFileElement.setLastModifiedTimestamp(Long.valueOf(fileModifiedTimestamp));
        syncFileElement.setUserName(bluKryptElement.getUserName());
        int miniCloudId=0;
        String deviceUUID = request.getParameter("deviceUUID");
        Cloud cloud = utilService.getCloud(cloudId);
        FileRevision revision = null;
        boolean isCompressed=false;
        try {
            revision = syncUploadService.insertSyncEntryForFile(cloudId,bluKryptElement.getCloudName(),  cloud, syncFileElement
                    , miniCloudId, deviceUUID,isCompressed,isFileInfected);
        }catch (Exception e) {
            logger.trace(""+e);
            logger.error("Exception While Inserting Entry For Sync ::"+e.getMessage());
        }
        return revision;
    }


    /**
     * Creates the BackUpImage for a portal upload and returns "<image id>-<isPathInsideMC>", or
     * "DEDUPED_FILE-<isPathInsideMC>" when a present record at the same place already has the same
     * MD5. Along the way it marks replaced files MODIFIED, restores deleted ancestor folders,
     * prunes old versions, and adds the file size to the user's storage. It also creates missing
     * ancestor folder records and touches the modified time of parent folders. The caller splits
     * the result on "-", which works because an ObjectId's hex text contains no dash.
     */
    private String insertEntryForSyncUsingHeaderVals(HttpServletRequest request,Cloud cloud,
                                                     String md5,BluKryptElement bluKryptElement,
                                                     String encodedFileName, String encodedFilePath,
                                                     boolean isFileInfected,User user,MiniCloud miniCloud){
        BackUpImage backUpImageNew = new BackUpImage();
        long currentTime = System.currentTimeMillis();

        String syncRevisionId= null;
        
        String status = PCHelperConstant.REVISION_STATUS.ADDED.toString();
        // Paths inside a mini cloud are matched with an empty user name, so those lookups are not
        // tied to the uploading user.
        boolean isPathInsideMC = isPathInsideMC(cloud.getCloudId(), bluKryptElement.getFileCompletePath());

        String userNameVal = bluKryptElement.getUserName();
        if(isPathInsideMC) {
          userNameVal = "";
        }
        // The zero string only appears in the debug log; the new image is stored with PORTAL as
        // its device UUID.
        String deviceUUID = request.getParameter("deviceUUID");
        if(PORTAL.equals(deviceUUID)){
            deviceUUID = "0000000000";
        }
        String parentFilePathTemp = bluKryptElement.getFileCompletePath();
        String devicePath = parentFilePathTemp;
        // Only one trailing slash is removed, so "/a/b/" becomes "/a/b"; the trimmed path is
        // written back to the element so every later lookup and updateModifiedTimeStamp see it.
        if(parentFilePathTemp.endsWith("/")){
            int lastIndex = parentFilePathTemp.lastIndexOf('/');
            devicePath = parentFilePathTemp.substring(0, lastIndex);
        }
            bluKryptElement.setFileCompletePath(devicePath);
        
        logger.debug(isPathInsideMC+"--- Complete path and filename --- "+ bluKryptElement.getFileCompletePath()+" --- "+bluKryptElement.getFileName());
        backUpImageNew.setFileName(bluKryptElement.getFileName());
        backUpImageNew.setDevicePath(devicePath);
        backUpImageNew.setPresent(true);
        backUpImageNew.setSizeInBytes(bluKryptElement.getFileSize());
        // Size in KB rounded up, so 1500 bytes give 2.
        backUpImageNew.setSize(getSizeInKb(bluKryptElement.getFileSize()));
        backUpImageNew.setCrawlStartTimestamp(currentTime);
        backUpImageNew.setLastServerModifiedTime(currentTime);
        backUpImageNew.setMd5Checksum(md5);
        backUpImageNew.setFolder(Boolean.parseBoolean(request.getParameter("is-folder")));
        logger.debug("--- Backup Image New Device UUID --- "+deviceUUID);
        backUpImageNew.setDeviceUUID(PORTAL);
        backUpImageNew.setFileInfected(isFileInfected);
        backUpImageNew.setGatewayName(bluKryptElement.getGatewayName());
        backUpImageNew.setSync(true);
        // Looks for an existing record with the same folder path and file name for this user or
        // mini cloud; the result decides between ADDED, MODIFIED and deduplication.
        BackUpImage backUpImage = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloud.getCloudId(),userNameVal,cloud.getCloudName(),
                bluKryptElement.getFileCompletePath(), bluKryptElement.getFileName(), user,miniCloud);

        double storageUtilized=0.0;
        if(backUpImage!= null){
            if(backUpImage.isPresent()) {
                if (backUpImage.getMd5Checksum().equalsIgnoreCase(backUpImageNew.getMd5Checksum())) {
                    // A duplicate returns before anything is saved or counted, so quota usage and
                    // folder timestamps stay unchanged; the caller answers 448.
                    return "DEDUPED_FILE-"+isPathInsideMC;
                } else {
                    // A record that exists but is not present keeps status ADDED, yet still goes
                    // through folder restore and versioning below.
                    status = PCHelperConstant.REVISION_STATUS.MODIFIED.toString();
                    logger.debug("--- BackUpFile already exists and is present, setting status to MODIFIED ---");
                }
            }
            // check for deleted folder.
            try {
                File file = new File(bluKryptElement.getFileCompletePath());

                BackUpImage folderImage = null;
                // The split pattern follows the server's separator; the four backslashes form a
                // regex matching a single backslash.
                String[] paths = bluKryptElement.getFileCompletePath().split(File.separator.equals("\\")?"\\\\":"/");
                String tempPath="";
                // The first non-empty segment only seeds tempPath; each later segment is looked up
                // as a child of the path built so far. For "/a/b/c" the split gives "", "a", "b",
                // "c": the empty part leaves tempPath empty, "a" becomes tempPath, then ("a","b")
                // and ("a/b","c") are checked. The top folder itself is never looked up, and the
                // built paths have no leading slash.
                for(String pathPart:paths) {
                    if (StringUtils.isEmpty(tempPath)) {
                        tempPath = pathPart;
                    } else {
                        folderImage = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolderLatest(cloud.getCloudId(),userNameVal,cloud.getCloudName(), tempPath, pathPart,user, miniCloud);
                        
                        if (folderImage != null && !folderImage.isPresent()) {
                            logger.debug("--- Folder exists but is deleted --- "+folderImage.isPresent());
                            syncBackUpImageDAO.updateDeletedFolder(cloud.getCloudId(),folderImage.getId(), user, miniCloud);
                        }
                        tempPath = tempPath + "/" + pathPart;
                    }
                    logger.debug("--- Current path --- " + tempPath);
                }
            }catch(Exception e){
                logger.error("--- Exception while trying to restore deleted folders --- "+e.getMessage());
            }
            
            backUpImageNew.setStatus(status);
            // Versioning runs only when a record already existed at this path.
            handleVersioning(cloud, backUpImageNew, bluKryptElement.getUserName(), userNameVal, user, miniCloud);
        }
        else {
          backUpImageNew.setStatus(status);
        }
        logger.debug("--- Updating storage for sync user --- "+user);
        // Every non-duplicate upload adds its full size in KB, rounded up, to the user's utilized
        // storage; with user null, as for mini cloud uploads, no accounting happens.
        long fileSizeInKB = (long) Math.ceil(bluKryptElement.getFileSize() / 1024.0);
        if(user != null){
            UserSyncOverView userSyncOverView =user.getUserSyncOverView();
            logger.debug("--- Updating storage for sync user --- "+userSyncOverView);
            if (userSyncOverView != null) {
                storageUtilized = userSyncOverView.getStorageUtilized();
                storageUtilized += fileSizeInKB;
            } else {
                // A user with no overview gets a new one starting at this file's size.
                userSyncOverView = new UserSyncOverView();
                storageUtilized = (double) fileSizeInKB;
            }
            userSyncOverView.setStorageUtilized(storageUtilized);
            userSyncOverViewDao.saveUserSyncOverViewToDB(cloud.getCloudId(), userSyncOverView);
        }
        backUpImageNew.setUserName(bluKryptElement.getUserName());
        File fileObj = new File(bluKryptElement.getFileCompletePath());

        // Checks whether the folder holding the file already has a record, by splitting its path
        // into parent and name; only when it does not are all ancestors walked and created.
        BackUpImage folderPath = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolder(cloud.getCloudId(),userNameVal,cloud.getCloudName(),
                fileObj.getParent(), fileObj.getName(),user, miniCloud );
        logger.debug("--- Parent and file name --- "+ fileObj.getParent()+" --- "+fileObj.getName());
        if (folderPath == null) {
            String[] paths = bluKryptElement.getFileCompletePath().split(File.separator.equals("\\")?"\\\\":"/");
            String tempPath="";
            for(String pathPart:paths){
                if(StringUtils.isEmpty(tempPath)){
                    tempPath = pathPart;
                }
                else {
                    // Same walk as the restore loop: for "/a/b/c" the pairs ("a","b") and
                    // ("a/b","c") are checked and created when missing.
                    folderPath = syncBackUpImageDAO.getExistingBackUpImageDBRecordByDevicePathForFolder(cloud.getCloudId(),userNameVal,
                            cloud.getCloudName(),tempPath,pathPart,user,miniCloud);
                    if(folderPath==null) {

                        BackUpImage folderImage = new BackUpImage();
                        // Folder records copy the new file image's properties, such as size, MD5,
                        // user and timestamps, then override the folder flag, path, name and
                        // status.
                        BeanUtils.copyProperties(backUpImageNew,folderImage);
                        folderImage.setFolder(true);
                        folderImage.setDevicePath(tempPath);
                        folderImage.setFileName(pathPart);
                        folderImage.setStatus(PCHelperConstant.REVISION_STATUS.ADDED.toString());
                        syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),folderImage,user,miniCloud);
                    }
                    tempPath = tempPath + "/" + pathPart;
                }
                logger.debug("--- Current path --- "+tempPath);
            }
        }

        // The image is saved before its id is read for the return value.
        syncBackUpImageDAO.saveToBackUpImageDB(cloud.getCloudId(),backUpImageNew,user,miniCloud);
        //update parent folder
        updateModifiedTimeStamp(cloud.getCloudId(), bluKryptElement.getUserName(), cloud.getCloudName(), bluKryptElement.getFileCompletePath(), currentTime,user, miniCloud, isPathInsideMC);

        return backUpImageNew.getId().toString()+"-"+isPathInsideMC;
    }
     
    /**
     * Removes the oldest versions of a file once the version limit of the user's sync policy is reached.
     */
    private void handleVersioning(Cloud cloud, BackUpImage backUpImage, String userName, 
        String userNameVal, User user, MiniCloud miniCloud) {
      logger.debug("--- Inside handle versioning for sync backup image ---");
      // A cloud versioning flag of 0 turns pruning off completely.
      if(cloud.getVersioningEnabled() == 0) {
        return;
      }

      int maxVersionsAllowed = 0;
      User userByName = userDao.getUserByName(cloud.getCloudId(), userName);
      // The limit comes from the sync policy named on the user found by the real user name, not
      // the blanked mini cloud name; no user or no policy leaves it at 0.
      if (userByName != null && !StringUtils.isEmpty(userByName.getSyncPolicyName())) {
        SyncPolicy syncPolicy = userDao.getSyncPolicyByPolicyName(cloud.getCloudId(), userByName.getSyncPolicyName());
        if(syncPolicy != null) {
          maxVersionsAllowed = syncPolicy.getMaxVersions();
        }
      }
      
      // 0 and -1 both mean unlimited versions.
      if((maxVersionsAllowed == 0) || (maxVersionsAllowed == -1)) {
        return;
      }
      
      long versionCount = syncBackUpImageDAO.getCountOfVersionsForFile(cloud.getCloudId(), backUpImage, user, miniCloud);
      
      // Pruning starts only once the count reaches the limit; with a limit of 3, two stored
      // versions return here and three go on.
      if(versionCount < maxVersionsAllowed) {
        return;
      }
      
      List<BackUpImage> backUpImagesList = syncBackUpImageDAO.
                                               getVersions(cloud.getCloudId(), cloud.getCloudName(), 
                                                           userNameVal, backUpImage.getFileName(), 
                                                           backUpImage.getDevicePath(), user, miniCloud);
      
      // Versions are visited oldest first by server modification time.
      List<BackUpImage> backUpImagesSorted= backUpImagesList.stream()
                                                            .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime))
                                                            .collect(Collectors.toList());
     
      for(BackUpImage sortedBackUpImage : backUpImagesSorted) {
        logger.debug("BackUpImage : "+sortedBackUpImage.getId() +" status : "+sortedBackUpImage.getStatus()
                            +" current number of versions : "+versionCount);
        // After the count has dropped below the limit, the loop goes on only through DELETED or
        // RESTORED versions and returns at the first version with any other status.
        if (maxVersionsAllowed > versionCount){
          if(maxVersionsAllowed != 0){
            if((sortedBackUpImage.getStatus().equalsIgnoreCase("DELETED")) || (sortedBackUpImage.getStatus().equalsIgnoreCase("RESTORED"))) {
              removeSyncBackUpImage(sortedBackUpImage, cloud.getCloudId(),cloud.getCloudName(),user,miniCloud);
            } else {
              return;
            }
          } else {
            return;
          }
        }
        
        // A busy version is left in place and does not lower the count, so the next older one is
        // considered instead.
        if(sortedBackUpImage.isBusy()) {
          logger.debug("BackUpImage is busy, will not delete : "+sortedBackUpImage.getId());
          continue;
        }
        
        // Versions marked DELETED or RESTORED are removed without lowering the count; any other
        // status lowers it by one and subtracts the size held by the backUpImage parameter from
        // the user's utilized storage.
        if((sortedBackUpImage.getStatus().equalsIgnoreCase("DELETED")) || (sortedBackUpImage.getStatus().equalsIgnoreCase("RESTORED"))) {
            removeSyncBackUpImage(sortedBackUpImage, cloud.getCloudId(),cloud.getCloudName(),user,miniCloud);
        } else {
          removeSyncBackUpImage(sortedBackUpImage, cloud.getCloudId(),cloud.getCloudName(),user,miniCloud);
          versionCount--;
          if(user != null){
            UserSyncOverView userSyncOverView =user.getUserSyncOverView();
            if(userSyncOverView != null) {
              double storageUtilized = userSyncOverView.getStorageUtilized();
              storageUtilized -=  backUpImage.getSize();
              userSyncOverView.setStorageUtilized(storageUtilized);
              userSyncOverViewDao.saveUserSyncOverViewToDB(cloud.getCloudId(), userSyncOverView);
            }
          }
        }  
      }
    }

    /**
     * Deletes the revision and decrements the reference count of its chunks.
     */
    private void removeSyncBackUpImage(BackUpImage backUpImage,int cloudId,String cloudName,User user,MiniCloud miniCloud) {
      // The revision record is deleted first; chunk reference counts are adjusted only for
      // versions whose status is neither DELETED nor RESTORED.
      syncBackUpImageDAO.deleteBackUpImageRevision(cloudId,backUpImage, user, miniCloud);
      if(!backUpImage.getStatus().equalsIgnoreCase("DELETED") && !backUpImage.getStatus().equalsIgnoreCase("RESTORED")){
        List<ChunkFile> chunkFiles = backUpImage.getChunkFiles();
        for (ChunkFile chunkFile : chunkFiles) {
            String dedupVal=getDedupValue(backUpImage.getUserName());
            ChunkDetail chunkDetail =null;
            // The chunk detail is found by user, dedup setting, chunk MD5 and the image's server
            // modification time; the last argument is false here and true in the second lookup,
            // which the log message describes as a case-insensitive user name search.
            chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(backUpImage.getUserName(), dedupVal, 
                    chunkFile.getMd5(), backUpImage.getLastServerModifiedTime(), chunkDetail,false);
            
            if(chunkDetail==null) {
                logger.debug("................chunk detail is empty for userName "+backUpImage.getUserName()
                                +" so search with userName case insesitive...........");
                chunkDetail = utilService.getChunkDetailByBkpImageUploadTimeAndChunkUploadedTime(backUpImage.getUserName(), dedupVal,
                        chunkFile.getMd5(), backUpImage.getLastServerModifiedTime(), chunkDetail,true);
            }
            
            if(chunkDetail!=null) {
              try{
                 // A concurrent change to the same chunk detail raises
                 // OptimisticLockingFailureException, handled below by re-reading and retrying.
                 chunkDetail.setRefCount(chunkDetail.getRefCount()-1);
                 externalStorageBackupFileDao.saveChunkDetail(cloudId,chunkDetail);
                 logger.debug("--- Chunk details updated successfully ---");
              }
              catch (OptimisticLockingFailureException e) {
                int count = 0;
                int maxRetries = PCHelperConstant.getMaxRetryForChunkUpdate();
                  // Each retry reloads the chunk detail by MD5 and user name and lowers its count.
                  // A successful retry falls through to the log lines and break; failures repeat
                  // until the failure count equals maxRetries, so with a limit of 3, three failed
                  // retries end the loop. The original exception is logged on either exit.
                  while(true) {
                    try {
                      logger.debug("--- Retry chunk detail update --- "+chunkFile.getMd5()+" --- Retry count ---"+count);
                      ChunkDetail chunkDetailRetry = externalStorageBackupFileDao.getChunkDetailForMd5AndUserName(cloudId, chunkDetail.getMd5(), chunkDetail.getUserName());
                      chunkDetailRetry.setRefCount(chunkDetailRetry.getRefCount()-1);
                      externalStorageBackupFileDao.saveChunkDetail(cloudId, chunkDetailRetry);
                    } catch (Exception ex) {
                      logger.error("--- Exception during retry chunk details update --- "+ex.getMessage());
                      logger.trace("--- Exception stack trace --- ",ex);
                      count = count + 1;
                      if(count != maxRetries){
                        continue;
                      }
                    }
                    logger.error("--- Exception while handling version for Image --- "+e.getMessage());
                    logger.trace("--- Exception stack trace --- ",e);
                    break;
                  }
              }
            }  
        }
      }
    }

    /**
     * Reads the dedup setting from the sync policy of the named user in cloud 1; an unknown user
     * gives null.
     */
    private String getDedupValue(String userName) {
        String dedupVal=null;
        User user = utilService.getUserInfoByName(1, userName);
        if(user!=null) {
            SyncPolicy syncPolicy = utilService.getSyncPolicy(1,
                     user.getSyncPolicyName());
            dedupVal=syncPolicy.getDedup();
        }
        logger.debug(" dedup value .... "+dedupVal);
        return dedupVal;
    }

    /**
     * Sets the modified time on every present parent folder of the given path.
     */
    private void updateModifiedTimeStamp(int cloudId,String userName,String cloudName,String tempPath,long time,User user, MiniCloud miniCloud, boolean isPathInsideMC) {
        // For mini cloud paths both the user name and the user are dropped, so lookups and saves
        // are not scoped to a user.
        if(isPathInsideMC) {
          userName = null;
          user = null;
        }
        String path=tempPath;
        // Walks upward one segment per pass: for "/a/b/c" it checks ("/a/b","c"), then ("/a","b"),
        // then ("","a"), then stops on the empty path. The walk also stops at the first entry that
        // is missing, not a folder or not present, and at a path with a single segment. The first
        // pass touches the given path itself as a folder.
        while(!path.isEmpty() && path !="") {
            String[] params = path.split("/");
            if(params.length>1){
                String fName = params[params.length -1];
                String fPath = path.substring(0,path.length() - (fName.length() +1));
                BackUpImage iFile = null;
                if(isPathInsideMC) {
                  iFile = syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId,null,cloudName, fPath, fName, null, miniCloud);
                } else {
                  iFile= syncBackUpImageDAO.getBackUpImageDBRecordByDevicePath(cloudId,userName,cloudName, fPath, fName, user, miniCloud);
                }

                if(iFile != null && iFile.isFolder() && iFile.isPresent()){
                    iFile.setLastServerModifiedTime(time);
                    syncBackUpImageDAO.saveToBackUpImageDB(cloudId, iFile,user, miniCloud);
                    path = fPath;
                }else{
                    break;
                }
            }else{
                break;
            }
        }
    }

    /**
     * Posts the request's token and file-size as form parts to the remote userStorage/limitReached
     * endpoint and reads the boolean from the response header isUserStorageLimitReached. A missing
     * header or any exception leaves the answer false. The client's connection manager is shut
     * down after every call.
     */
    private boolean checkIfUserStorageLimitReached(HttpServletRequest request,String cloudName,String userName) {
        logger.debug("checkIfUserStorageLimitReached for backup ..... ");
        HttpClient httpclient = HttpClientUtil.getSSlConnection();
        String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()+"/paracloud/cloud/" + cloudName
                + "/userStorage/limitReached/" + userName + "/";
        HttpPost httpPost = new HttpPost(url);
        boolean isUserStorageLimitReached = false;
        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            String fileSize = request.getParameter("file-size");
            entity.addPart("token", new StringBody(request.getParameter("token")));
            entity.addPart("file-size", new StringBody(fileSize));
            httpPost.setEntity(entity);
            HttpResponse response = httpclient.execute(httpPost);
            Header[] headerarr = response.getAllHeaders();
            for (Header header : headerarr) {
                if ("isUserStorageLimitReached".equals(header.getName())) {
                    logger.debug("Recieved isUserStorageLimitReached for file ..... " + header.getValue());
                    isUserStorageLimitReached = Boolean.parseBoolean(header.getValue());
                }
            }
        }catch (Exception e) {
            logger.trace(""+e);
            logger.error("Exception While Checking User Storage Limit :"+e.getMessage());
        }
        finally {

            httpPost.releaseConnection();
            httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
            httpclient.getConnectionManager().shutdown();
        }
        return isUserStorageLimitReached;
    }


    /**
     * Builds an active, present, non-folder sync entry stamped with the current time; callers pass
     * the same fsPath used for the upload's index path.
     */
    protected SearchIndex formSearchIndex(int cloudId, BluKryptElement bluKryptElement,
                                          ObjectId consId,boolean isFileUnderMC
                                         ,String fsPath){
        SearchIndex searchIndex = new SearchIndex();
        searchIndex.setCloudId(cloudId);
        searchIndex.setConsolidatedImageId(consId);
        searchIndex.setPresent(true);
        searchIndex.setSync(true);
        searchIndex.setCloudName(bluKryptElement.getCloudName());
        searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
        searchIndex.setFileName(bluKryptElement.getFileName());
        searchIndex.setFolder(false);
        searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
        searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
        searchIndex.setFsPath(fsPath);
        searchIndex.setMiniCloud(isFileUnderMC);
        searchIndex.setUserName(bluKryptElement.getUserName());
        searchIndex.setStatus("ACTIVE");
        return searchIndex;
    }

    /**
     * Builds "<day-month-year><separator><epoch millis><md5>" from the current time; nothing
     * separates the millis from the MD5, so millis 1000 and MD5 "abc" end in "1000abc". Each call
     * gives a new value, and a SimpleDateFormat is created per call because instances are not
     * thread-safe.
     */
    public static String getFsPath(String md5){
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
        Date date = new Date();
        String baseFolder = sdfDate.format(date)+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR+String.valueOf(date.getTime());
        String fileName = md5;
        return baseFolder+fileName;
    }

    /**
     * Base folder under which index paths are built: <mount point><cloud>/f/.
     */
    public static String getPropertyFileValueZallaviaFolderBasePath(String cloudName){
        return PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName
                + "/f/";
    }


    /**
     * Copies a stream into the given file in 4 KB blocks, creating the file first; errors are
     * logged and swallowed, and the input stream is left for the caller to close.
     */
    protected void tranferFileFromStream(InputStream inputStream,
                                         File intermediateFile) {
        byte[] b = new byte[4096];
        FileOutputStream outstream = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            intermediateFile.createNewFile();
            logger.debug(intermediateFile.length()+"  tranferFileFromStream  ................ "+ intermediateFile.getPath());

            outstream = new FileOutputStream(intermediateFile);
            int buff;
            while ((buff = inputStream.read(b)) != -1) {
                outstream.write(b, 0, buff);
                md.update(b, 0, buff);
            }
            outstream.close();
            logger.debug(intermediateFile.length()+" after  tranferFileFromStream  ................ ");
        }catch (Exception e) {
            logger.trace(""+e);
            logger.error("Exception While Transfering File From Stream :"+e.getMessage());
        }
    }
    
    /**
     * True when the second segment of the path equals, ignoring case, the name of any mini cloud
     * of the cloud; paths without a second segment are never inside one.
     */
    private boolean isPathInsideMC(int cloudId,String path) {
      String mcNameFromPath = getMCName(path);
      if(StringUtils.isEmpty(mcNameFromPath)) {
        return false;
      }
      List<MiniCloud> cloudElementList = syncFileDao.getAllMiniClouds(cloudId);
      boolean isPathInsideMC = false;
      for(MiniCloud miniCloudElement : cloudElementList) {
         if (mcNameFromPath.equalsIgnoreCase(miniCloudElement.getMiniCloudName())) {
           isPathInsideMC = true;
           break;
         }
      }
      return isPathInsideMC;
    } 

    /**
     * Returns the second "/"-separated segment: "/_mc_x/a" gives "_mc_x", and "a" gives "". Any
     * failure, such as a null path or "/" which splits into an empty array, is swallowed and
     * yields "".
     */
    private static String getMCName(String path) {
      String[] list ;
      String mcName = "";
      try {
        list = path.split("/");
        if(list != null && list.length == 1){
          return "";
        }
        mcName= list[1];
      } catch (Exception e) {
        //no need to do anything
      }
      return mcName;
    }
    
    /**
     * Parses the raw request body as a multipart stream with a fixed boundary, handling each part
     * in turn. Part headers become a map, and the cloud is loaded once. Each part is routed to the
     * scanning or non-scanning upload overload depending on the user's policy and the cloud's scan
     * setting. All parts share one list of ChunkFileElement objects, and the final status is
     * whatever the last handled part left.
     */
    @RequestMapping(value="/sync/upload/files/all",method = RequestMethod.POST)
    public void uploadMultiPartFiles(HttpServletRequest request,HttpServletResponse httpResponse)  {
     logger.debug("Start multipart file.........");
     // MultipartStream prefixes this token with CRLF and two dashes, so parts are separated by
     // that prefix followed by --PARABLUEOF.
     final String boundary = "--PARABLUEOF";
     final byte[] bryBytes = boundary.getBytes();
     // The servlet stream is wrapped in a 10 KB buffer and read with a 4 KB MultipartStream
     // buffer.
     InputStream in=null; 
     try {
      in =new BufferedInputStream(request.getInputStream(),10*1024);
      
      logger.debug("file stream ........."+in);
      boolean skipInfectedFile=false;
      boolean addAudit=true;
      List<ChunkFileElement> chunkFileElementList = new ArrayList<>();
      MultipartStream multipartStream = new MultipartStream(in, bryBytes, 4096);
      // skipPreamble returns false when the body holds no boundary at all; then no part is
      // processed and the status is never set here.
      boolean nextPart = multipartStream.skipPreamble();
      logger.debug(" nextpart ...... "+nextPart+"<<<<<<<<<");
      int i=1;
      boolean isSyncRecorded=false;
      Cloud cloud=null;

      while(nextPart) { 
        String header =  multipartStream.readHeaders();
        logger.debug(header+" header:"+i);
        Map<String, String> headerMap = parseHeader(header);
        if(!isSyncRecorded){
         isSyncRecorded=true;
        }
        // Each part starts from 500, so a part that ends early without setting a status reports
        // failure.
        httpResponse.setStatus(500);
        if(cloud==null){
         cloud = utilService.getCloud(1);  
        }
        BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
        SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(1,bluKryptElement.getUserName());
        // When scanning is required but the scanner is not reachable, the request stops with 500
        // and any remaining parts are left unread.
        if(syncPolicy.isEnableAVScan() && isClamAVScanEnabled(cloud) ){
         if(!CheckClamAV.isclamAVAvaiable() ){
          logger.debug("CheckClamAV s not running...");
          httpResponse.setStatus(500);
          return;
         }
        }
        if(syncPolicy.isEnableAVScan() && isClamAVScanEnabled(cloud)){
         upload(headerMap, multipartStream, httpResponse, i,cloud,skipInfectedFile,addAudit,chunkFileElementList);
        }
        else{
         upload(headerMap, multipartStream, httpResponse, i,cloud);
        }

        // readBoundary reports whether another part follows.
        nextPart = multipartStream.readBoundary();
        i++;
      }
     }catch (Exception e) {
      // An exception aborts all remaining parts; the status stays whatever was set before it.
      closeInputStreamIfExists(request);
      logger.trace(""+e);
      logger.error("Exception When Uploading Multipart Files :"+e.getMessage());
     }
     logger.debug("End multipart file.........");
    }
 
    /**
     * Handles one part when virus scanning applies. Parts come in three kinds chosen by headers:
     * normal files (the default), chunks (isAChunkFile true) and chunk-list parts (both flags
     * false). Each part is stored in the batch folder <sync upload
     * path><deviceUUID>/<backupBatchId>, and chunk parts stop there. A normal or chunk-list part
     * then assembles every stored part into a temp file and scans it. It then either discards all
     * of them as infected or uploads each stored part oldest first and records a revision.
     */
    private void upload(
        Map<String, String> headerMap,
        MultipartStream multipartStream,
        HttpServletResponse httpResponse,int uploadCount,Cloud cloud,boolean skipInfectedFile,boolean addAudit,List<ChunkFileElement> ChunkFileElementList){
      String syncRevisionId="";
      String consolidatedImageId="";
      int cloudId=1;
      try {
        BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
        String fileSizeInString = headerMap.get("file-size");
        String chunkFilechecksum = headerMap.get("chunkFileMD5");
        String chunkFileName = headerMap.get("chunkFileName");
        String batchId = headerMap.get("backupBatchId");
        String isChunkOfAFile = "false";
        String checkSum = headerMap.get("fileMD5");
        String isNormalFile ="true";
        // A part without these headers is treated as a normal, non-chunk file.
        if (headerMap.get("isAChunkFile") != null) {
          isChunkOfAFile = headerMap.get("isAChunkFile");
        }
        if (headerMap.get("isNormalFile") != null) {
          isNormalFile = headerMap.get("isNormalFile");
        }
        List<String> list= new ArrayList<>();
        logger.debug("@@@before calling check machine storage......"+checkSum);
        // Disk space is checked from the part's declared size before its body is read.
        boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
        if(isMachineStorageReached){
         httpResponse.setStatus(507);
         logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
         return;
        }
        String cloudName= bluKryptElement.getCloudName();
        String fileName= bluKryptElement.getFileName();
        
        logger.debug("$$$$$$before checking user storage$$$$$"+fileName);
       
        
        // file-size is parsed again here; a missing or non-numeric header throws and the part ends
        // with 500.
        double fileSizeInMb = getSizeinMb(Long.parseLong(headerMap.get("file-size")));
        
        logger.debug("$$$$$$ fileSizeInMb $$$$$$"+fileSizeInMb);
        
        // The quota is checked in MB; a reached limit answers 449 and sends a warning mail
        // carrying the user's sync storage limit.
        boolean isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(1, fileSizeInMb, bluKryptElement.getUserName(),cloudName);
        if(isUserStorageLimitReached){
         httpResponse.setStatus(449);
         sendWarningMail(headerMap,utilService.userSyncStorageLimit(cloudId, bluKryptElement.getUserName()));
         logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
         
         return;
        }
        
        File tempFilePath;
        // Normal files are stored under their file name, chunks and chunk lists under
        // chunkFileName.
        if(Boolean.parseBoolean(isNormalFile)) {
          tempFilePath= createFileInSyncPath(headerMap,cloudName,fileName);
        } else {
          tempFilePath= createFileInSyncPath(headerMap,cloudName,chunkFileName);
        }
        
        //temp file
        OutputStream restoreFileOutput = new FileOutputStream(tempFilePath);
        // The part body overwrites the stored file, since the stream is opened without append.
        multipartStream.readBodyData(restoreFileOutput);
        restoreFileOutput.flush();
        restoreFileOutput.close();
        
        ChunkFileElement chunkFileElement= new ChunkFileElement();
        list.add(checkSum);
        chunkFileElement.setFileChunks(list);
        chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
        chunkFileElement.setFileName(checkSum);
        chunkFileElement.setMd5checksum(checkSum);
        chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());

        boolean   isSearchEnabled=false;
        // Unlike the single-file and portal paths, no extension filter is applied here.
        if (cloud.getContentSearchEnabled() == 1) {
         SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
         if (syncPolicy.isContentIndexEnabled()) {
          isSearchEnabled = true;
         }
        }
       
        String fsPath = getFsPath(checkSum);
        String indexPath = null;
        if(isSearchEnabled){
         indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia"
           + GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
         logger.debug("index path"+indexPath);
        }
        boolean isfileInfected=false;

        // Every part, whatever its kind, adds its element to the shared list before any return;
        // with a chunkFileMD5 header the element carries the chunk file name used for matching
        // below.
        chunkFileElement= createChunkFileElement(bluKryptElement, chunkFilechecksum, chunkFileName,
           checkSum, list);
        ChunkFileElementList.add(chunkFileElement);

        
        if(CollectionUtils.isEmpty(list)){
         list.add(checkSum);
        }
        
        String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + headerMap.get("deviceUUID") + "/"+batchId;
        
        File uploadSyncPath = new File(deviceTempPath);

        // Chunk parts stop after storing, without setting a status.
        if(Boolean.parseBoolean(isChunkOfAFile)) {
          logger.debug("$$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
          return;
        }
        // A chunk-list part holds Base64 text of comma-separated chunk names, which replace the
        // list used for file info. The stored file is deleted when it is named chunkvalues, so it
        // is not uploaded as content.
        if (!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isNormalFile)) {
          list.clear();
          logger.debug("");
          StringWriter writer = new StringWriter();
          IOUtils.copy(new Base64InputStream(
              new FileInputStream(tempFilePath), false), writer);
          String chunkList = writer.toString();
          logger.debug("inside else ...." + chunkList);
          list = new ArrayList<>(Arrays.asList(chunkList.split(",")));
          logger.debug("inside else ...." + list);
          if (tempFilePath.getName().equals("chunkvalues")) {
            tempFilePath.delete();
          }
        }
        
        if(CollectionUtils.isEmpty(list)){
         list.add(checkSum);
        }
        
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The batch folder is listed before the temp file is written; createTempFile concatenates
        // the decoded content of every regular file in listing order into temp/<fileName>.
        File[] filesList=uploadSyncPath.listFiles();
        //create temp file
        File tempFolder= new File(uploadSyncPath.getAbsoluteFile()+"/temp");
        File tempFile =new File(tempFolder.getAbsolutePath()+"/"+fileName);  
        createTempFile(md, filesList, tempFolder, tempFile,Boolean.parseBoolean(isNormalFile));
        InputStream inputStream = new Base64InputStream(
           new FileInputStream(tempFile), false);
        byte[] temporary=IOUtils.toByteArray(inputStream);

        SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
        // Only the assembled file is scanned, and only when it is 4000 MB or less and both the
        // policy and the cloud enable scanning.
        if(fileSizeInMb<=FILE_SIZE_4GB && syncPolicy.isEnableAVScan() && isClamAVScanEnabled(cloud)){
         isfileInfected=CheckClamAV.isFileInfected(tempFile);
        }
        
        // An infected file is audited remotely with the device name. The temp file and every
        // stored part are then deleted, and the part answers 200 without creating a record. An
        // exception from the audit call skips this cleanup and ends in the outer handler with 500.
        if(isfileInfected){
         logger.error("......******fileInfected***********........."+fileName);
         Device device =deviceDaoImpl.getDeviceInfoByUUID(cloudId, cloudName, bluKryptElement.getDeviceUUID());
         addAuditHitsory(cloudName,bluKryptElement,device.getDeviceName());
         try{
          if(tempFile.exists()){
           tempFile.delete();
          }
          for (File file : filesList) {
           if (file.isFile() && file.exists()) {
            file.delete();
           }
          }
          httpResponse.setStatus(200);
          return;
         }
         catch (Exception e) {
          logger.error("......*****************.........");
          e.printStackTrace();
          return;
         }
        }
        
        // The assembled temp file is needed only for the scan and is removed either way.
        try{
         if(tempFile.exists()){
          tempFile.delete();
         }
        }
        catch (Exception e) {
         logger.error("......*****************.........");
         e.printStackTrace();
        }

        
        // Listed again so the removed temp file is gone, then sorted by modification time so parts
        // are uploaded in the order they were written; the temp directory is skipped as not a
        // regular file.
        filesList=uploadSyncPath.listFiles();
        filesList = sortBasedOnTime(filesList);
        logger.debug("........filesList......."+filesList.length);
        for (File file : filesList) {
           logger.debug("..inside filesList....."+file.getAbsolutePath());
           if (file.isFile()) {
            inputStream = new Base64InputStream(
              new FileInputStream(file), false);
            chunkFileElement=null;
            logger.debug("..inside ChunkFileElementList....."+ChunkFileElementList.size());
            // Because && binds tighter than ||, a normal file matches every element and ends with
            // the last one in the shared list; otherwise the last element whose file name equals
            // the stored file's name is used. With no match the upload receives null.
            for(ChunkFileElement ChunkFileElement:ChunkFileElementList){
             logger.debug("..inside ChunkFileElementList....."+ChunkFileElement.getFileName()+"...."+file.getName());
             if(ChunkFileElement.getFileName().equals(file.getName()) && !Boolean.parseBoolean(isNormalFile)
                     || Boolean.parseBoolean(isNormalFile)){
              logger.debug("inside match ......");
              chunkFileElement=ChunkFileElement;
             }
            }
            // Each stored part is decoded from Base64 while streaming and deleted once uploaded.
            uploadFile(bluKryptElement, inputStream, chunkFileElement, indexPath,batchId);
            try{
             if(file.exists()){
              logger.debug("delete file.............."+file.getAbsolutePath());
              inputStream.close();
              file.delete();
              
             }
            }
            catch (Exception e) {
             logger.error("......*****************.........");
             e.printStackTrace();
            }
            httpResponse.setStatus(200);
            logger.debug("inside else ...." + list);
            logger.debug("  Before insertEntryForSync ..."
              + bluKryptElement.getFilePath());
           }
        }
       
        // A record is created once per normal-file or chunk-list part, after all stored parts of
        // the batch have been uploaded.
        FileRevision revision = insertEntryForSync(cloudId, headerMap, bluKryptElement,cloud,isfileInfected);
        syncRevisionId= revision.getId().toString();
        ConsolidatedImage consolidatedImage = revision.getConsolidatedImage();
        consolidatedImageId = consolidatedImage.getId().toString();
        logger.debug(consolidatedImage.isFileInfected()+" isfileInfected..............."+isfileInfected);
        logger.debug(consolidatedImageId+ AFTER_INSERT_ENTRY_FOR_SYNC+syncRevisionId);
        if(syncRevisionId != null) {
          if(CollectionUtils.isEmpty(list)){
           list.add(checkSum);
          }
          // For a chunk-list part the file info carries the decoded chunk names; for a normal file
          // it carries only the file MD5.
          FileInfo fileInfo = getFileInfo(bluKryptElement, syncRevisionId, list);
          fileInfo.setSize(bluKryptElement.getFileSize());
          fileInfo.setMd5(checkSum);
          fileInfo.setBatchId(batchId);
          fileInfo.setCompressed(revision.isCompressed());
          boolean uploadSuccess = uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),
           bluKryptElement.getGatewayName(), fileInfo);
          // A false save removes the new revision and its consolidated image and answers 500.
          if (!uploadSuccess) {
           uploadService.removeSyncFile(cloudId, syncRevisionId, consolidatedImageId);
           logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
           httpResponse.setStatus(500);
          } else {
           httpResponse.setStatus(200);
          }
        }else{
         logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
         httpResponse.setStatus(500);
        }
        if(isSearchEnabled){
         SearchIndex index = formSearchIndex(1, bluKryptElement, consolidatedImage.getId(),
           consolidatedImage.isMiniCloud(), fsPath);
         utilService.addFileToTable(index, bluKryptElement.getCloudName());
         logger.debug(END_OF_ADD_SEARCH_INDEX);
        }
      }catch(UncategorizedJmsException jmsException){
        logger.error(" JMSException connection refused exception upload ....... " + syncRevisionId);
        logger.trace(""+ jmsException);
        utilService.deleteRevision(cloudId,syncRevisionId,consolidatedImageId);
        httpResponse.setStatus(500);
      }
      catch (Exception ex) {
         httpResponse.setStatus(500);
         logger.trace(""+ex);
         logger.error(ERROR_WHILE_WRITE_CHUNK_FILES+ex.getMessage());
         ex.printStackTrace();
      }
      logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
    }
    /**
     * Sorts the array in place by last-modified time, oldest first, and returns the same array;
     * Arrays.sort on objects is stable, so equal times keep listing order.
     */
    private File[] sortBasedOnTime(File[] filesList1) {
     Arrays.sort(filesList1, new Comparator<File>(){
         public int compare(File f1, File f2)
         {
             return Long.compare(f1.lastModified(), f2.lastModified());
         } });
     return filesList1;
    }
    /**
     * Handles one part when no virus scan applies. The body is stored, then decoded from Base64
     * while read. Normal files and chunks are streamed straight to ChunkableUploadService, while a
     * chunk-list part is read as comma-separated chunk names. Chunk parts then stop with 200;
     * normal and chunk-list parts create a revision and save file info, answering 500 when the
     * save fails.
     */
    private void upload(
      Map<String, String> headerMap,
      MultipartStream multipartStream,
      HttpServletResponse httpResponse,int uploadCount,Cloud cloud){
     String syncRevisionId="";
     String consolidatedImageId="";
     int cloudId=1;
     try {
      BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);
      String fileSizeInString = headerMap.get("file-size");
      String chunkFilechecksum = headerMap.get("chunkFileMD5");
      String chunkFileName = headerMap.get("chunkFileName");
      String batchId = headerMap.get("backupBatchId");
      String isChunkOfAFile = "false";
      String checkSum = headerMap.get("fileMD5");
      String isNormalFile ="true";
      if (headerMap.get("isAChunkFile") != null) {
       isChunkOfAFile = headerMap.get("isAChunkFile");
      }
      if (headerMap.get("isNormalFile") != null) {
       isNormalFile = headerMap.get("isNormalFile");
      }
      logger.debug("@@@before calling check machine storage......");
      boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
      if(isMachineStorageReached){
       httpResponse.setStatus(507);
       logger.error(bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
       return;
      }
      String cloudName= bluKryptElement.getCloudName();
      String fileName= bluKryptElement.getFileName();
      
      logger.debug("$$$$$$before checking user storage$$$$$");
      
      double fileSizeInMb = getSizeinMb(Long.parseLong(headerMap.get("file-size")));
      
      logger.debug("$$$$$$ fileSizeInMb $$$$$$"+fileSizeInMb);
      
      boolean isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(1, fileSizeInMb, bluKryptElement.getUserName(),cloudName);
      if(isUserStorageLimitReached){
       httpResponse.setStatus(449);
       sendWarningMail(headerMap,utilService.userSyncStorageLimit(cloudId, bluKryptElement.getUserName()));
       logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
       return;
      }
      
      // Every part of this overload, chunks included, uses the file name for its stored copy,
      // which is deleted after use.
      File tempFilePath= createFileInSyncPath(headerMap,cloudName,fileName);
      OutputStream restoreFileOutput = new FileOutputStream(tempFilePath);
      multipartStream.readBodyData(restoreFileOutput);
      restoreFileOutput.flush();
      restoreFileOutput.close();
      InputStream inputStream = new Base64InputStream(
         new FileInputStream(tempFilePath), false);
      ChunkFileElement chunkFileElement= new ChunkFileElement();
      List<String> list= new ArrayList<>();
      list.add(checkSum);
      chunkFileElement.setFileChunks(list);
      chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
      chunkFileElement.setFileName(checkSum);
      chunkFileElement.setMd5checksum(checkSum);
      chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());

      boolean   isSearchEnabled=false;
      if (cloud.getContentSearchEnabled() == 1) {
       SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
       if (syncPolicy.isContentIndexEnabled()) {
        isSearchEnabled = true;
       }
      }
     
      String fsPath = getFsPath(checkSum);
      String indexPath = null;
      if(isSearchEnabled){
       indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia"
         + GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
       logger.debug("index path"+indexPath);
      }
      // A chunk-list part is not uploaded; its decoded text becomes the chunk list recorded in the
      // file info.
      if (!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isNormalFile)) {
        list.clear();
        StringWriter writer = new StringWriter();
        IOUtils.copy(inputStream, writer);
        String chunkList = writer.toString();
        list = new ArrayList<>(Arrays.asList(chunkList.split(",")));
      } else {
        chunkFileElement= createChunkFileElement(bluKryptElement, chunkFilechecksum, chunkFileName,
          checkSum, list);
        uploadFile(bluKryptElement, inputStream, chunkFileElement, indexPath,batchId);
      }
      // The stored copy is deleted once the stream is closed.
      if(inputStream!=null){
       inputStream.close();
       if(tempFilePath.exists()){
        tempFilePath.delete();
       }
      }
      
      // 200 is set before record creation; chunk parts return with it, and the other kinds may
      // overwrite it below.
      httpResponse.setStatus(200);
      if(CollectionUtils.isEmpty(list)){
       list.add(checkSum);
      }
      logger.debug("  Before insertEntryForSync ..."+bluKryptElement.getFilePath());
      if(Boolean.parseBoolean(isChunkOfAFile)) {
        logger.debug("$$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
        return;
      }
      boolean isfileInfected=false;
      FileRevision revision = insertEntryForSync(cloudId, headerMap, bluKryptElement, cloud,isfileInfected);
      syncRevisionId= revision.getId().toString();
      ConsolidatedImage consolidatedImage = revision.getConsolidatedImage();
      consolidatedImageId = consolidatedImage.getId().toString();
      logger.debug(consolidatedImage.isFileInfected()+" isfileInfected..............."+isfileInfected);
      logger.debug(consolidatedImageId+ AFTER_INSERT_ENTRY_FOR_SYNC+syncRevisionId);
      if(syncRevisionId != null) {
       FileInfo fileInfo = getFileInfo(bluKryptElement, syncRevisionId, list);
       fileInfo.setSize(bluKryptElement.getFileSize());
       fileInfo.setMd5(checkSum);
       fileInfo.setBatchId(batchId);
       fileInfo.setCompressed(revision.isCompressed());
       boolean uploadSuccess = uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),
         bluKryptElement.getGatewayName(), fileInfo);
       if (!uploadSuccess) {
        uploadService.removeSyncFile(cloudId, syncRevisionId, consolidatedImageId);
        logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
        httpResponse.setStatus(500);
       } else {
        httpResponse.setStatus(200);
       }
      }else{
       logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
       httpResponse.setStatus(500);
      }
      if(isSearchEnabled){
       SearchIndex index = formSearchIndex(1, bluKryptElement, consolidatedImage.getId(),
         consolidatedImage.isMiniCloud(), fsPath);
       utilService.addFileToTable(index, bluKryptElement.getCloudName());
       logger.debug(END_OF_ADD_SEARCH_INDEX);
      }
     }catch(UncategorizedJmsException jmsException){
      logger.error(" JMSException connection refused exception upload ....... " + syncRevisionId);
      logger.trace(""+ jmsException);
      utilService.deleteRevision(cloudId,syncRevisionId,consolidatedImageId);
      httpResponse.setStatus(500);
     }
     catch (Exception ex) {
        httpResponse.setStatus(500);
        logger.trace(""+ex);
        logger.error(ERROR_WHILE_WRITE_CHUNK_FILES+ex.getMessage());
        ex.printStackTrace();
     } 
     logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
    }


   /**
    * Builds the assembled file by appending the decoded content of each regular file in filesList
    * to tempFile, after recreating tempFile empty. Parts of a non-normal file are Base64 text of
    * gzip data and are gunzipped as well. Every written byte also updates the given digest. An I/O
    * error deletes the temp file and moves on to the next input.
    */
   private void createTempFile(MessageDigest md, File[] filesList, File tempFolder,
     File tempFile, Boolean isNormalFile) throws IOException, FileNotFoundException{
    tempFolder.mkdirs();
    if(tempFile.exists()){
     tempFile.delete();
    }
    tempFile.createNewFile();
    for (File file : filesList) {
     if (file.isFile()) {
      logger.debug("..before write ....."+file.getAbsolutePath());
      InputStream gZIPInputStream = new Base64InputStream(new FileInputStream(file), false);
      FileOutputStream fileOutputStream = null;
      try{
       fileOutputStream = new FileOutputStream(tempFile, true);
       // The gzip layer sits inside the Base64 layer, so decoding must come first.
       if (!isNormalFile) {
        gZIPInputStream = new GZIPInputStream(gZIPInputStream);
       }
       int buff;
       byte[] b = new byte[4096];
       while ((buff = gZIPInputStream.read(b)) != -1) {
        fileOutputStream.write(b, 0, buff);
        md.update(b, 0, buff);
       }
       logger.debug("..after write ....."+file.getAbsolutePath());
      } 
      catch (FileNotFoundException e) {
       e.printStackTrace();
       logger.debug("Exception", e);
       tempFile.delete();
      }
      catch (IOException e) {
       e.printStackTrace();
       logger.debug("Exception", e);
       tempFile.delete();
      }
      catch (Exception e) {
       e.printStackTrace();
       logger.trace(""+e);
       logger.error("Exception While Transfering File From Stream :"+e.getMessage());
      }
      finally {
       IOUtils.closeQuietly(gZIPInputStream);
       fileOutputStream.close();
      }
     }
    }
   }
   /**
    * Runs CheckClamAV over an in-memory byte array and logs the verdict.
    */
   private static boolean scanFilecontent(byte[] temporary) {
    boolean ifFileInfected = CheckClamAV.isFileInfected(temporary);
    if(ifFileInfected){
     logger.debug("File is infected...");
    }else{
     logger.debug("File is  not infectedinfected...");
    }
    return ifFileInfected;
   }
   /**
    * Converts bytes to MB with two decimals, after first rounding up to whole KB. Example:
    * 1,572,864 bytes give 1536 KB and 1.5 MB; 1,000 bytes give 1 KB, about 0.00098 MB, formatted
    * to 0.00.
    */
   private double getSizeinMb(long size) {
    long filesizeInKB =  (long) Math.ceil(size / 1024.0);
       double m = ((filesizeInKB/1024.0));
       logger.debug("$$$$$$Size----$$$$$"+m);

       DecimalFormat dec = new DecimalFormat("0.00");
       return Double.parseDouble(dec.format(m)); 

   }

   /**
    * Rounds up to whole KB: 0 gives 0, 1024 gives 1, 1025 gives 2.
    */
   private long getSizeInKb(long size) {
        return (long) Math.ceil(size / 1024.0);
   }

   
   /**
    * A part is refused if it contains either kind of slash or equals ".."; null is not refused.
    */
   private static boolean isUnsafePathPart(String part) {
        return part != null && (part.contains("/") || part.contains("\\") || "..".equals(part));
   }

   /**
    * Returns the file for a part under <sync upload path><deviceUUID>/<backupBatchId>/<fileName>,
    * creating the folders and an empty file when missing. The device UUID, batch id and file name
    * are checked with isUnsafePathPart first, and any failure throws IOException. An existing file
    * is kept as it is; callers overwrite it when writing.
    */
   private File createFileInSyncPath(Map<String, String> headerMap,String cloudName,
                                        String fileName) throws IOException {
        if(isUnsafePathPart(headerMap.get("deviceUUID")) || isUnsafePathPart(headerMap.get("backupBatchId"))
                || isUnsafePathPart(fileName)) {
            throw new IOException("invalid path part");
        }
        
        String batchId = headerMap.get("backupBatchId");
        String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + headerMap.get("deviceUUID") + "/"+batchId;
        File uploadSyncPath = new File(deviceTempPath );
        //create folder if doesn't exist
        uploadSyncPath.mkdirs();
        
        //adding files inside deviceuuid/batchid folder
        String filePath = uploadSyncPath+"/"+fileName;
        logger.debug(" *******************"+filePath);
        File tempFilePath = new File(filePath);
        if(!tempFilePath.exists()){
         //creating a file
         tempFilePath.createNewFile();
        }
        return tempFilePath;
    }
   
   /**
    * Deletes each entry of the batch folder, not recursively, since File.delete does not remove a
    * non-empty directory; failures are logged.
    */
   private void cleanBackupBatchFolder(Map<String, String> headerMap,String cloudName){
    try {
     String batchId = headerMap.get("backupBatchId");
     String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + headerMap.get("deviceUUID") + "/"+batchId;
     File uploadSyncPath = new File(deviceTempPath);

     if (uploadSyncPath.exists()) {
      File[] filesList = uploadSyncPath.listFiles();
      for (File file : filesList) {
       file.delete();
      }
     }
    }
    catch (Exception e) {
     logger.error("error to delete old files ....",e);
     e.printStackTrace();
    }
   }


   /**
    * Builds the element for one part; the given list is filled with the file checksum when empty.
    * With a chunkFileMD5 value the checksum, path and name switch to the chunk's, so the element
    * can later be matched by chunk file name.
    */
   private ChunkFileElement createChunkFileElement(BluKryptElement bluKryptElement,
                                                   String chunkFilechecksum, String chunkFileName,
                                                   String checkSum, List<String> list) {
        ChunkFileElement chunkFileElement = new ChunkFileElement();
        if(CollectionUtils.isEmpty(list)){
         logger.debug("List is empty sooo adding md5checksum"+checkSum);
         list.add(checkSum);

        }
        chunkFileElement.setFileChunks(list);
        chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
        chunkFileElement.setFileName(checkSum);
        chunkFileElement.setMd5checksum(checkSum);
        chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
        if (!StringUtils.isEmpty(chunkFilechecksum)) {

            chunkFileElement.setMd5checksum(chunkFilechecksum);

            chunkFileElement.setFileChunks(list);
            chunkFileElement.setFileCompletePath(chunkFileName);
            chunkFileElement.setFileName(chunkFileName);
            chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
        }
        return chunkFileElement;
    }

    /**
     * A non-empty request parameter wins; otherwise the header of the same name is returned,
     * possibly null.
     */
    private static String getValue(HttpServletRequest request,String paramValue) {
        if(!StringUtils.isEmpty(request.getParameter(paramValue))){
            return request.getParameter(paramValue);
        }
        return request.getHeader(paramValue);
    }

    /**
     * Decodes Base64 text as UTF-8; the input comes back unchanged only if the charset were
     * unsupported, which the platform rules out for UTF-8.
     */
    protected String decodeBase64UTFString(String encodedString) {
        String decodedString = encodedString;
        try {
            decodedString = new String( Base64.decodeBase64(encodedString), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.trace(""+e);
            logger.error(""+e.getMessage());
            logger.debug("UnsupportedEncodingException", e);
        }
        return decodedString;
    }

    /**
     * Registers a file the portal already wrote to disk, named by fileTmpPath in the JSON body,
     * which must pass isInsideMountPoint (403 otherwise). File name and path arrive Base64-encoded
     * and are decoded. The request then passes disk (507), quota (449), mini cloud permission
     * (405), name (406) and scan (500 if the scanner is down, 451 if infected) checks. A clean
     * file is chunked, a BackUpImage is written and the file info saved. The element is returned
     * in the model with 200, or with 448 for a duplicate; early rejections return null.
     */
    @RequestMapping(value="/cloud/{cloudName}/sync/portal/new/upload/file/",method = RequestMethod.POST)
    public ModelAndView uploadPortalFileLatest
                                (@PathVariable("cloudName") String cloudName,
                                @RequestBody BluKryptElement bluKryptElement,
                                HttpServletRequest request, HttpServletResponse httpResponse){
        logger.debug("Inside new portal/sync file upload --- Is folder? ---  "+request.getHeader("is-folder"));
        String syncBackUpImageId="";
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("jsonview");
        int cloudId = 0;
        InputStream inputStream=null;
        Boolean isCmdLineExecution=false;
        User user = null;
        MiniCloud miniCloud = null;
        String encodedFileName=null;
        String encodedFilePath=null;
        String remoteAddre=null;
        try {
            logger.debug("--- BluKrypt Element --- "+bluKryptElement.toString());
            String fileTmpPath=bluKryptElement.getFileTmpPath();
            logger.debug("Portal upload get modified time --- "+bluKryptElement.getModified()+" --- "+"Inside portal/sync file upload path --- "+fileTmpPath);
            logger.debug("isCmdLineExecution={}",isCmdLineExecution);
            remoteAddre= request.getRemoteAddr();
            logger.debug("ip address={}",remoteAddre);
            // The command-line flag only changes the device label and the audit text.
            isCmdLineExecution=Boolean.parseBoolean(request.getHeader("isCmdLineExecution"));
            if(!isInsideMountPoint(new File(fileTmpPath))) {
                httpResponse.setStatus(403);
                return null;
            }
            File uploadedFile=new File(fileTmpPath);
            inputStream=new FileInputStream(fileTmpPath);
            logger.debug("Inside portal/sync after reading stream");
            Cloud cloud = utilService.getCloud(1);
            // versionsToKeep carries the cloud versioning flag as text; without a cloud, cloudId
            // stays 0.
            if(cloud != null){
              bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
              cloudId = cloud.getCloudId();
            }
            encodedFileName = bluKryptElement.getFileName();
            encodedFilePath = bluKryptElement.getFileCompletePath();
            if(StringUtils.isNotEmpty(encodedFileName)){
              logger.debug("Encoded file name --- "+encodedFileName);
              bluKryptElement.setFileName(decodeBase64UTFString(encodedFileName));
              logger.debug("Decoded file name --- "+bluKryptElement.getFileName());
            }
            if(StringUtils.isNotEmpty(encodedFilePath)){
              logger.debug("Encoded complete file path --- "+encodedFilePath);
              bluKryptElement.setFileCompletePath(decodeBase64UTFString(encodedFilePath));
              logger.debug("Decoded complete file path --- "+bluKryptElement.getFileCompletePath());
            }
            bluKryptElement.setFilePath(bluKryptElement.getFileCompletePath());
            logger.debug("BluKrypt Element file path before conditional check --- "+bluKryptElement.getFilePath());
            // One trailing slash is dropped from filePath, which the audits use, while
            // fileCompletePath keeps it until the record is built.
            if(!StringUtils.isEmpty(bluKryptElement.getFilePath()) && bluKryptElement.getFilePath().endsWith("/")){
              bluKryptElement.setFilePath(bluKryptElement.getFilePath().substring(0, bluKryptElement.getFilePath().length() - 1));
            }
            logger.debug("BluKrypt Element file path after modification --- "+bluKryptElement.getFilePath());
            String deviceUUID = getValue(request, "deviceUUID");
            String osType = getValue(request, "osType");
            logger.debug("--- Device UUID from header --- "+deviceUUID);
            // If deviceUUID or osType is absent from both parameters and headers, the device
            // becomes CMDLINE or PORTAL and the OS Windows.
            if(deviceUUID == null || osType == null) {
              if(isCmdLineExecution){
                bluKryptElement.setDeviceUUID(CMDLINE);
              }else{
                bluKryptElement.setDeviceUUID(PORTAL);
              }
              bluKryptElement.setOsType("Windows");
            } else {
               bluKryptElement.setDeviceUUID(deviceUUID);
               bluKryptElement.setOsType(osType);
            }
            logger.debug("--- Device UUID new --- "+bluKryptElement.getDeviceUUID());
            logger.debug("--- Before check for machine storage --- Gateway name --- "+bluKryptElement.getGatewayName());
            boolean isMachineStorageReached = checkMachineStorageForPortalSync(bluKryptElement);
            if (isMachineStorageReached) {
                httpResponse.setStatus(507);
                logger.error("--- UserName --- " + bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
                return null;
            }
            double fileSizeInMb = getSizeinMb(bluKryptElement.getFileSize());
            logger.debug("--- File Size in MB --- "+fileSizeInMb);
            boolean isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(1, fileSizeInMb, bluKryptElement.getUserName(), cloudName);
            if(isUserStorageLimitReached){
                httpResponse.setStatus(449);
                logger.error("--- UserName --- "+bluKryptElement.getUserName()+USER_STORAGE_LIMIT_REACHED);
                return null;
            }
            boolean fileUnderMC = false;
            logger.debug(request.getHeader("mcName")+"...fileUnderMC...."+request.getHeader("fileUnderMC"));
            // For mini cloud uploads only the mini cloud is resolved and user stays null, so no
            // per-user storage is counted; when no mini cloud comes back, the upload continues
            // with miniCloud null.
            if (request.getHeader("fileUnderMC") != null) {
              fileUnderMC = Boolean.parseBoolean(request.getHeader("fileUnderMC"));
            }
            if(fileUnderMC){
              if (request.getHeader("mcName") != null) {
                miniCloud = syncUploadService.getMiniCloudByName(cloudId,request.getHeader("mcName"));
                if(miniCloud != null && !miniCloud.isAllowUpload()) {
                  httpResponse.setStatus(405);
                  logger.error(bluKryptElement.getUserName()+"..minicloud upload limit reached...");
                  saveAuditHistory(bluKryptElement.getFileName(), bluKryptElement.getFileCompletePath(), bluKryptElement.getUserName(), cloud,isCmdLineExecution,remoteAddre);
                  return null;
                }
              }
            } else {
              user = userDao.getUserByName(cloudId,bluKryptElement.getUserName());
            }
            boolean isSpecialCharsInFileName = false;
            for(Character c : "/*\":<>".toCharArray() ){
                if(bluKryptElement.getFileName().contains(c.toString())){
                    isSpecialCharsInFileName = true;
                    break;
                }
            }
            if(isSpecialCharsInFileName){
                logger.debug("--- File name contains special characters ---");
                httpResponse.setStatus(406);
                return null;
            }
            // The checksum starts as a random UUID, used as chunk file name and in fsPath, and is
            // replaced after chunking.
            String checkSum = UUID.randomUUID().toString();
            ChunkFileElement chunkFileElement = new ChunkFileElement();
            List<String> list = new ArrayList<>();

            chunkFileElement.setFileChunks(list);
            chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
            chunkFileElement.setFileName(checkSum);
            chunkFileElement.setMd5checksum(checkSum);
            chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
            String fsPath = getFsPath(checkSum);
            bluKryptElement.setCloudName(cloudName);
            boolean   isSearchEnabled=false;
            SyncPolicy syncPolicy = syncUploadService.getSyncPolicyForUser(cloudId, bluKryptElement.getUserName());
            if (cloud!=null && cloud.getContentSearchEnabled() == 1) {
             boolean isFileAllowed = checkForExtensions(bluKryptElement.getFileName(),
                                                                   syncPolicy.getSearchInclusionFilter(), syncPolicy.getSearchFilterType());
             if(syncPolicy.isContentIndexEnabled() && isFileAllowed){
              isSearchEnabled = true;
             }
            }
            String indexPath = null;
            if(isSearchEnabled){
                indexPath = getPropertyFileValueZallaviaFolderBasePath(cloudName)+ "ZallaVia"
                        + GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fsPath;
            }
            
            boolean   isFileInfected=false;
            boolean   ifFileInfected=false;
            // The scan runs only on files of 4000 MB or less with scanning enabled in both the
            // policy and the cloud.
            if(fileSizeInMb<=FILE_SIZE_4GB && syncPolicy.isEnableAVScan() && isClamAVScanEnabled(cloud)){
             if (!CheckClamAV.isclamAVAvaiable()) {
              logger.debug("CheckClamAV s not running...");
              httpResponse.setStatus(500);
              return null;
             }
             ifFileInfected=CheckClamAV.isFileInfected(uploadedFile);
            }
            // An infected file is deleted and audited and no record is written, so isFileInfected
            // passed below is always false.
            if(ifFileInfected){
             httpResponse.setStatus(451);
             Path path = Paths.get(fileTmpPath);
             try {
              Files.deleteIfExists(path);
             } catch (IOException e) {
              e.printStackTrace();
             }
             if(isCmdLineExecution){
              addAuditHitsory(cloudName,bluKryptElement,CMDLINE+"("+remoteAddre+")");
             }else{
              addAuditHitsory(cloudName,bluKryptElement,"PORTAL");
             }
             return null;
            }
            Map<String,String> chunkNameAndChecksum= uploadFileUsingPortal(cloudName, bluKryptElement, inputStream, chunkFileElement, indexPath,fileTmpPath);
            if(chunkNameAndChecksum!=null && !chunkNameAndChecksum.isEmpty()){
              List<String> chunkList = new ArrayList<>(chunkNameAndChecksum.keySet());
              // With several chunks the checksum is the MD5 of the names joined by commas plus a
              // trailing comma, in the map's key order, such as "c1,c2,". One chunk gives its own
              // name, and an empty or null map keeps the UUID.
              if(chunkList.size() > 1){
                String chunks = StringUtils.join(chunkList, ',') + ",";
                checkSum = MD5Generator.generateMD5OfString(chunks);
              } else if(!chunkList.isEmpty()) {
                checkSum = chunkList.get(0);
              }
            }
            logger.debug("..............isFileInfected.............."+isFileInfected);
            httpResponse.setStatus(200);
            logger.debug(checkSum+ "  Before insertEntryForSync portal ..."+bluKryptElement.getFilePath());
            String insertResult = insertEntryForSyncUsingHeaderVals(request, cloud, checkSum, bluKryptElement, encodedFileName, encodedFilePath
                                                            ,isFileInfected, user,miniCloud);
            // "DEDUPED_FILE-false" splits into the marker and the flag; a saved image gives its id
            // and flag.
            String[] vals = insertResult.split("-");
            syncBackUpImageId = vals[0];
            boolean isFileUnderMC = Boolean.parseBoolean(vals[1]);
            
            // With several chunks each entry becomes "<chunk>.<image id>"; a single chunk is
            // listed by name alone.
            if(chunkNameAndChecksum.size() > 1){
              for(Map.Entry<String,String> entry:chunkNameAndChecksum.entrySet()) {
                logger.debug(entry.getKey()+" .........after chunk............ "+entry.getValue());
                list.add(entry.getKey()+"."+syncBackUpImageId);
              }
            }else{
              for(Map.Entry<String,String> entry:chunkNameAndChecksum.entrySet()) {
                logger.debug(entry.getKey()+" .........after chunk............ "+entry.getValue());
                list.add(entry.getKey());
              }
            }
            if(syncBackUpImageId != null) {
                logger.debug("--- Sync BackUpImage Id --- "+syncBackUpImageId);
                // A duplicate answers 448 with the element and saves no file info.
                if("DEDUPED_FILE".equalsIgnoreCase(syncBackUpImageId)){
                    modelAndView.addObject(bluKryptElement);
                    httpResponse.setStatus(448);
                }else {
                  logger.debug("--- Before save sync BackUpImage Id --- "+syncBackUpImageId);
                  FileInfo fileInfo = getFileInfo(bluKryptElement, syncBackUpImageId, list);
                  fileInfo.setMd5(checkSum);
                  fileInfo.setCompressed(false);
                  fileInfo.setSync(true);
                  logger.debug("--- File Info Id --- "+fileInfo.getId());
                  boolean uploadSuccess = uploadService.saveFileInfoForSync(cloudName,
                       bluKryptElement.getGatewayName(), fileInfo);
                  if (!uploadSuccess) {
                     logger.debug("--- Upload was not successful ---");
                     // A failed save removes the BackUpImage just created.
                     uploadService.removeSyncBackUpImage(cloudId,syncBackUpImageId);
                     logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
                     httpResponse.setStatus(500);
                   } else {
                     logger.debug("--- Inside else ---");
                     long fileSizeInKB = (long) Math.ceil(bluKryptElement.getFileSize() / 1024.0);
                     // Adds the size in KB, rounded up, to the cloud 1 sync overview; search
                     // indexing and the upload audit also happen only after a successful save.
                     utilService.saveSyncOverview(1,fileSizeInKB,0L,0L,0L);                    
                     modelAndView.addObject(bluKryptElement);
                     httpResponse.setStatus(200);
                     if(isSearchEnabled){
                      SearchIndex index = formSearchIndex(1, bluKryptElement, new ObjectId(syncBackUpImageId),
                         isFileUnderMC, fsPath);
                      utilService.addFileToTable(index, bluKryptElement.getCloudName());
                      logger.debug(END_OF_ADD_SEARCH_INDEX);
                     }
                     saveAuditHistoryFileUpload(cloud, bluKryptElement, miniCloud, isCmdLineExecution, remoteAddre);
                   }
                }
                // The header is set for both the duplicate and the saved case.
                httpResponse.setHeader("syncRevisionId",syncBackUpImageId);
                inputStream.close();
            }else{
                logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
                httpResponse.setStatus(500);
            }
            closeInputStreamIfExists(request);
            logger.debug(" End of close stream ..........................");
        }catch (Exception ex){
            logger.debug("--- Exception Stack Trace : ", ex);
            ex.printStackTrace();
            httpResponse.setStatus(500);
            logger.trace(""+ex);
            logger.error(ERROR_WHILE_WRITE_CHUNK_FILES+ex.getMessage());
        }
        finally{
          // Closes the stream on every exit; closing an already closed FileInputStream has no
          // effect.
          if(inputStream!=null){
            try {
              inputStream.close();
            } catch (IOException e) {
              logger.trace(" exception .. "+e);
              logger.error(".. error trying to close stream ..."+e.getMessage());
            }
          }
        }
        logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
        return modelAndView;
    }


  /**
   * Audits a portal upload refused by the mini cloud's allowUpload flag, as action type 107;
   * nothing is written without a user name.
   */
  private void saveAuditHistory(String fileName,String filePath,String loginUserName,Cloud cloud,boolean isCmdLineExecution,String remoteAddre) {
    if(!StringUtils.isEmpty(loginUserName)){
      AuditHistory auditHistory = new AuditHistory();
      StringBuilder action= new StringBuilder("uploaded a file but failed due to minicloud size limit reached");
      auditHistory.setAction(action.toString());
      auditHistory.setActionByUserName(loginUserName);
      auditHistory.setActionOnObject(" ("+filePath+fileName+") ");
      auditHistory.setTimestamp(System.currentTimeMillis());
      if(isCmdLineExecution){
        auditHistory.setActionUsingObject("command line("+remoteAddre+")");
      }else{
        auditHistory.setActionUsingObject(PORTAL);
      }
      auditHistory.setActionType(107);
      logger.debug("Action type"+auditHistory.getActionType());
      
      // The check starts at index 8 of filePath, so the path must have at least 8 characters. When
      // it matches, the mini cloud name is the second path segment minus its first four
      // characters, so "_mc_docs" gives "docs".
      if(filePath.substring(8).startsWith("_mc_")){
        auditHistory.setMiniCloud(true);
        auditHistory.setMcName(getMCName(filePath).substring(4));
        auditHistory.setActionOnObject(filePath+"/"+fileName+" inside minicloud "+getMCName(filePath).substring(4));
      }
      utilService.saveAudit(cloud.getCloudId(), auditHistory);
    }
  }

  /**
   * Audits a successful portal upload as action type 3, "uploaded", on <filePath>/<fileName>,
   * adding the mini cloud name without its leading _mc_ when the file is in one.
   */
  private void saveAuditHistoryFileUpload(Cloud cloud, BluKryptElement bluKryptElement, MiniCloud miniCloud,
    Boolean isCmdLineExecution, String remoteAddre) {
    AuditHistory auditHistory = new AuditHistory();
    String actionOnUser = bluKryptElement.getFilePath()+"/"+bluKryptElement.getFileName();
    if(miniCloud != null && !StringUtils.isEmpty(miniCloud.getMiniCloudName())){
      String mcName = miniCloud.getMiniCloudName();
      if(mcName.startsWith("_mc_")) {
        mcName = mcName.replaceFirst("_mc_", "");
      }
      actionOnUser = actionOnUser + " inside minicloud "+ mcName;
      auditHistory.setMiniCloud(true);
      auditHistory.setMcName(mcName);
    }
    auditHistory.setAction("uploaded");
    auditHistory.setActionByUserName(bluKryptElement.getUserName());
    auditHistory.setActionOnObject(actionOnUser);
    auditHistory.setTimestamp(System.currentTimeMillis());
    if(isCmdLineExecution){
      auditHistory.setActionUsingObject("command line("+remoteAddre+")");
    }else{
      auditHistory.setActionUsingObject(PORTAL);
    }    
    auditHistory.setFileCompletePath(bluKryptElement.getFileCompletePath());
    auditHistory.setActionType(3);
    utilService.saveAudit(cloud.getCloudId(), auditHistory);
  }

  /**
   * Posts a multipart form with a fixed action text, user, file name, path and device name to the
   * remote sync audit endpoint; the response is ignored and exceptions propagate to the caller.
   */
  private void addAuditHitsory(String cloudName,BluKryptElement bluKryptElement,String deviceName) throws UnsupportedEncodingException, IOException, ClientProtocolException {
     HttpClient httpclient = HttpClientUtil.getSSlConnection();
     String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()+"/paracloud/cloud/" + cloudName + "/sync/portal/upload/audit";
      
     logger.debug("INSIDEinsert for sync ..... "+ url );
      HttpPost httpPost = new HttpPost(url);
      MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
      entity.addPart("action", new StringBody("ABCD"));
      entity.addPart("userName", new StringBody(bluKryptElement.getUserName()));
      entity.addPart("fileName", new StringBody(bluKryptElement.getFileName()));
      entity.addPart("filePath", new StringBody(bluKryptElement.getFilePath()));
      entity.addPart("deviceName", new StringBody(deviceName));
      httpPost.setEntity(entity);
      logger.debug(bluKryptElement.getFileName()+"INSIDEinsert for sync ..... "+ url+"  ...encodedFileName.."+bluKryptElement.getFileCompletePath());
      logger.debug(bluKryptElement.getUserName()+"INSIDEinsert for sync .....   ...encodedFileName..");
      httpclient.execute(httpPost);
   }

    /**
     * Posts a JSON mail request to the remote mail endpoint, marked as an internal call and
     * addressed to admins, with the user's storage limit as the message text; IOExceptions are
     * logged and swallowed.
     */
    private void sendWarningMail(Map<String, String> headerMap,double userStorageQuata) {
        try {
            BluKryptElement bluKryptElement = getBluKryptElementValuesStr(headerMap);

            String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()+"/paracloud/cloud/" + bluKryptElement.getCloudName() + "/mail";
            HttpClient httpclient = HttpClientUtil.getSSlConnection();
            HttpPost httpPost = new HttpPost(url);
            //set headers
            httpPost.setHeader("Content-Type","application/json");
            httpPost.setHeader("isInternalCall","true");

            JSONObject emailDetails = new JSONObject();
            emailDetails.put("actionBy",bluKryptElement.getUserName());
            emailDetails.put("action","sync-limit-reached");
            emailDetails.put("actionOn",bluKryptElement.getUserName());
            emailDetails.put("customMailMessage",String.valueOf(userStorageQuata));
            emailDetails.put("toAdmins",true);

            StringEntity params=new StringEntity(emailDetails.toString());
            httpPost.setEntity(params);

            HttpResponse response = httpclient.execute(httpPost);
            logger.debug("Send mail result status code :",response);
        }catch (IOException e) {
            logger.trace(""+e);
            logger.error("Exception :",e.getMessage());
        }

    }

    /**
     * Encodes the string's bytes in the platform default charset; on any exception, such as a null
     * input, the input itself is returned.
     */
    protected String encodeBase64UTFString(String string) {
        String encodedString = string;
        try {
            encodedString = new String( Base64.encodeBase64String(string.getBytes()));
        } catch (Exception e) {
            logger.trace(""+e);
            logger.error(""+e.getMessage());
            logger.debug("UnsupportedEncodingException", e);
        }
        return encodedString;
    }

    /**
     * Scanning is on when any customisable detail is named "AV Scan Enabled", ignoring case. Null
     * entries are first removed from the list the cloud returns, so that list must be modifiable.
     */
    private boolean isClamAVScanEnabled(Cloud cl) {
     boolean isClamAVScanEnabled=false;
     List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
     list.removeAll(Collections.singleton(null));   
     if (!CollectionUtils.isEmpty(list)) {
      for(CloudCustomisableDetails cloudPluginDetails:list){
               if (cloudPluginDetails!= null && !StringUtils.isEmpty(cloudPluginDetails.getName()) && AV_SCAN_ENABLED.equalsIgnoreCase(cloudPluginDetails.getName())){
          isClamAVScanEnabled = true;
          break;
         }
      }
     }
     logger.debug("is ClamAV Scan Enabled...."+isClamAVScanEnabled);
     return isClamAVScanEnabled;
    }
    
    /**
     * Registers a read/write sample file already on disk, whose Base64 path arrives in the
     * file-path header. It answers 507 without a path, 417 once 50 samples are stored, and 403
     * when isInsideMountPoint rejects the path. Otherwise it stores the name, MD5 and time and
     * answers 200. The file is deleted in the finally block whenever the mount check passed,
     * whether recording succeeded or not.
     */
    @RequestMapping(value="versions/{versionNumber}/clouds/{cloudName}/rwsample/upload/file/"
                       ,method = RequestMethod.POST)
    public void uploadRWSampleFiles
    (@PathVariable("versionNumber") String versionNumber1,@PathVariable("cloudName") String cloudName,
      HttpServletRequest request,HttpServletResponse httpResponse){
      logger.debug("Inside /rwsample/upload/file/ ------  ");
      
      File file=null;
      try {
        String filePath = request.getHeader("file-path");
        // The stored sample count is read before any other check.
        long count=syncUploadService.getRWSampleFilesCount(1);
        if(StringUtils.isEmpty(filePath)) {
          httpResponse.setStatus(507);
          return ;
        }
        
        // 50 is the cap on stored sample records.
        if(count >= 50) {
          httpResponse.setStatus(417);
          return;
        }

        filePath = decodeBase64UTFString(filePath);
        if(!isInsideMountPoint(new File(filePath))) {
          httpResponse.setStatus(403);
          return;
        }
        file = new File(filePath);
        logger.debug("file  "+file.getAbsolutePath());
        String md5Checksum = MD5Generator.generateMD5OfFile(file);

        RwSampleFileInfo rwSampleFileInfo = new RwSampleFileInfo();
        rwSampleFileInfo.setFileName(file.getName());
        rwSampleFileInfo.setMd5Checksum(md5Checksum);
        rwSampleFileInfo.setTimestamp(System.currentTimeMillis());
        syncUploadService.saveRWSampleFile(1,rwSampleFileInfo);
        httpResponse.setStatus(200);
      } catch (Exception ex) {
        logger.debug("--- Exception Stack Trace : ", ex);
        ex.printStackTrace();
        httpResponse.setStatus(500);
        logger.trace(""+ex);
        logger.error(ERROR_WHILE_WRITE_CHUNK_FILES+ex.getMessage());
      } finally {
       if(file!=null && file.exists()){
           file.delete();
       }
      }
    }
}
