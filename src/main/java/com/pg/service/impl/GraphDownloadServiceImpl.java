/*
 * Downloads stored files from a user's OneDrive "PB" document library as buffered streams, either
 * through the Graph SDK under Failsafe retry policies or through Apache HttpClient GET requests
 * with hand-written retry loops. The two priority entry points keep per-download state (account
 * id, drive id, URL, last result) in an Office365DownloadServiceImplData holder, and the retry
 * predicates change that holder between attempts. A 404 sets off fallbacks: other login ids
 * recorded for the user, the user's other devices, then a ladder of alternative folder paths.
 * Drive ids come from finding or creating the library whose URL ends in "PB", and Graph failures
 * come back as status-code strings such as "404".
 */
package com.pg.service.impl;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.ListInfo;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.User;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveCollectionPage;
import com.microsoft.graph.requests.DriveCollectionRequest;
import com.microsoft.graph.requests.DriveCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.SiteCollectionPage;
import com.microsoft.graph.requests.SiteCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.pg.controller.Graph;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.domain.ChunkFile;
import com.pg.element.FileDownloadElement;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.BaseException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.GraphDownloadService;
import com.pg.service.RetryService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.function.CheckedSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicStatusLine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered by Spring as the GraphDownloadService bean; apart from the injected collaborators it
 * keeps no fields, so each call holds its own state in locals and in a fresh holder object.
 */
@Service
public class GraphDownloadServiceImpl implements GraphDownloadService {

    private static Logger logger = LogManager.getLogger(GraphDownloadServiceImpl.class);

    /**
     * Size in bytes of the BufferedInputStream buffer wrapped around every successful download
     * stream; it sets only the buffering, not how much of the file is read.
     */
    private static final int BUFFER_CHUNK_SIZE = 1024;

    /**
     * Collaborators injected by Spring: office365Dao supplies folder names and refreshed tokens,
     * utilDao encryption keys and drive-id updates, deviceDao the user's devices, and retryService
     * the retry policies and login-id lookups.
     */
    @Autowired
    private Office365Dao office365Dao;
    
    @Autowired
    private UtilDao utilDao;
    
    @Autowired
    private DeviceDao deviceDao;

    @Autowired
    private RetryService retryService;

    /**
     * These setters let the two DAOs be supplied without field injection; utilDao and retryService
     * have no setter, so they can only be injected.
     */
    public void setOffice365Dao(Office365Dao office365Dao) {
        this.office365Dao = office365Dao;
    }

    public void setDeviceDao(DeviceDao deviceDao) {
        this.deviceDao = deviceDao;
    }

    /**
     * Prefix of the Authorization header value; the trailing space separates the scheme from the
     * access token appended to it.
     */
    private static final String BEARER = "Bearer ";

    /**
     * Returns the salt key of the encryption key the DAO finds for this cloud id and timestamp, or
     * an empty string when it finds none, so callers must treat "" as "no key" rather than expect
     * null.
     */
    public String getKeyForDecrypt(int cloudId, long timeStamp) {
        EncryptionKey encryptionKey;
        String encryptionKeyVal = "";
        // This method always passes an empty string as the DAO's third argument.
        encryptionKey = utilDao.getKeyForDecrypt(cloudId, timeStamp, "");
        if (encryptionKey != null) {
          encryptionKeyVal = encryptionKey.getSaltKey();
            logger.debug("Recieved salt key  for file ..... ");
        }
        return encryptionKeyVal;
    }
    
    /**
     * Fetches the client from Graph.getInstance() on every call instead of caching it here, so
     * isFolderExists uses whatever client Graph holds at that moment.
     */
    private GraphServiceClient<Request> getGraphClient() {
        Graph graph = Graph.getInstance();
        
        GraphServiceClient<Request> graphClient = graph.getGraphClient();
        
        return graphClient;

    }
    
    /**
     * True only when the last path segment of the drive's web URL equals "PB" ignoring case;
     * ".../Documents" gives false, ".../pb" gives true, and a trailing slash leaves an empty
     * segment and gives false.
     */
    private static boolean isPBDrive(String webUrl){
        boolean pbDrive = false;
        try{
            // lastIndexOf returns -1 when there is no slash, and -1 + 1 = 0 makes the whole URL
            // the segment; a null URL throws here and the catch turns it into false.
            String docLibraryName = webUrl.substring(webUrl.lastIndexOf("/")+1);
            if(!StringUtils.isEmpty(docLibraryName)){
                if(docLibraryName.equalsIgnoreCase("PB")){
                    pbDrive = true;                 
                }    
            }
        } catch(Exception e){
            logger.error(webUrl + "...unable to get drive .... "+e.getMessage());
            pbDrive = false;
        }
        
        return pbDrive;
    }
    
    /**
     * Resolves the id of the user's "PB" drive: finds the user id by mail, then by
     * userPrincipalName, lists that user's drives and keeps the one passing isPBDrive. If none
     * matches, it creates the library on the user's personal site and calls itself again. A Graph
     * error is not thrown but returned as its HTTP status code in text, so callers compare the
     * result with "404" and similar strings to tell failures from real ids.
     */
    public static String getPBFolderItemIdWithErrorCode(GraphServiceClient<Request> graphClient, String emailId) {
        String pbFolderItemId = "";
        try{
            List<com.microsoft.graph.options.Option> requestOptions = new ArrayList<Option>();
                    
            requestOptions.add(new QueryOption("$filter", "mail eq '" + StringUtils.replace(emailId, "'", "''") + "'"));
            // top(1) asks for a single user, so the loop below runs at most once and just copies
            // that user's id; with no match userId stays empty.
            UserCollectionPage iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
            
            String userId = "";
            for (User userObj : iUserCollectionPage.getCurrentPage()) {
                logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                userId = userObj.id;
            }
            logger.debug("..userid is not there..." + userId);
            // When no user carries this mail attribute, the same address is tried as the sign-in
            // name; userId stays empty only if both queries return nothing.
            if(StringUtils.isEmpty(userId)){
                requestOptions = new ArrayList<Option>();
                        
                requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + StringUtils.replace(emailId, "'", "''") + "'"));
                iUserCollectionPage = graphClient.users().buildRequest(requestOptions).top(1).get();
                
                for (User userObj : iUserCollectionPage.getCurrentPage()) {
                    logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                    userId = userObj.id;
                }
                
            }
            
            
            // The user's drives are listed and only the drives on the returned page are examined.
            UserRequestBuilder users = graphClient.users(userId);
            DriveCollectionRequestBuilder drives = users.drives();
            DriveCollectionRequest buildRequests = drives
                    .buildRequest();
            DriveCollectionPage driveCollectionPages = buildRequests
                    .get();

            // If several drives qualify, the last one on the page wins because the loop keeps
            // overwriting the id.
            for (Drive drive : driveCollectionPages.getCurrentPage()) {
                if (isPBDrive(drive.webUrl)) {
                    pbFolderItemId = drive.id;

                }
            }
            
            // After creating the library the method recurses to pick up the new drive; the
            // recursion ends once a "PB" drive is listed or a Graph call fails and its code is
            // returned.
            if (!StringUtils.isEmpty(pbFolderItemId)) {
                return pbFolderItemId;
            } else {
                logger.debug(".....trytocreate pb for email...." + emailId);
                createDriveInsideList(graphClient,emailId);
                return getPBFolderItemIdWithErrorCode(graphClient,emailId);
            }
        } catch (GraphServiceException e) {
            logger.debug(".....driveid error code ...." + e.getResponseCode());
            // The status code becomes the result as text, for example "404" from a 404 response,
            // which callers test as a sentinel distinct from a real drive id.
            pbFolderItemId = "" + e.getResponseCode();
            logger.error("error getting drive id for one" + " drive upload", e);
            return pbFolderItemId;

        }

    }
    
    /**
     * Creates a document library named "PB" on the user's personal site so that it shows up as one
     * of the user's drives. It pages through every site the client can list, matches each site's
     * web URL against the personal-site URL built from the configured SharePoint URL and the
     * email, then posts a new list with the documentLibrary template to the matched site. If no
     * site matches, siteId stays empty.
     */
    private static void createDriveInsideList( GraphServiceClient<Request> graphClient,
            String emailId){
        
        SiteCollectionPage siteCollectionPage = graphClient.sites().buildRequest()
                .get();
        String siteId = "";
        
        List<Site> currentPageVal = null;

        // Initial value only; the loop below reads the next-page builder again from each page it
        // processes.
        SiteCollectionRequestBuilder nextPage = siteCollectionPage.getNextPage();
        String url = PCHelperConstant.getMSSharePointUrl();
        // Expected personal-site address for this email, compared below with equalsIgnoreCase
        // against each site's web URL.
        url = PCHelperConstant.getPersonalSite(url, emailId);

        // walk through all site pages looking for the user's personal site
        do {

            // Paging continues while the page just read is non-empty and a next page exists, and
            // the next page is fetched inside the loop condition itself.
            currentPageVal = siteCollectionPage.getCurrentPage();
            nextPage = siteCollectionPage.getNextPage();
            // break leaves only this for loop; paging goes on afterwards, and siteId changes again
            // only if a later page holds another matching site.
            for (Site site : siteCollectionPage.getCurrentPage()) {

                if (!StringUtils.isEmpty(site.webUrl)) {
                    if (site.webUrl.equalsIgnoreCase(url)) {
                        siteId = site.id;
                        logger.debug(site.webUrl +"..foundsite..." + siteId);
                        break;
                    }
                }
            }

        } while (currentPageVal.size() > 0 && nextPage != null && (siteCollectionPage = nextPage.buildRequest().get()) != null
                && nextPage != null);



        // The site is read back only for the debug log of its name and URL.
        Site site = graphClient.sites(siteId).buildRequest().get();
        logger.debug("..before creating.." + site.name + "...." + site.webUrl);
        // Fully qualified because java.util.List is already imported; this is the Graph list
        // model, not a collection.
        com.microsoft.graph.models.List list = new com.microsoft.graph.models.List();
        list.displayName = "PB";
        list.description = "MY Description";
        ListInfo listInfo = new ListInfo();
        // A list with the documentLibrary template is exposed as a drive, which is what lets the
        // drive listing in the caller return it.
        listInfo.template = "documentLibrary";
        list.list = listInfo; 

        // The response of the post is not read; the caller finds the new library by listing the
        // user's drives again.
        graphClient.sites(siteId).lists().buildRequest().post(list);
    }

    /**
     * Downloads one file through the Graph client with Failsafe retries and returns a buffered
     * stream, or null when the fallbacks end without a 200. It resolves account, folder, drive id
     * and URL into the holder, then loops: each pass downloads under the retry policy; a 404
     * switches to the next untried login id from the lookup table, and once all are tried,
     * searches each login's drive for the file by name and retries with an item-id URL. Any
     * exception becomes a BaseException.
     */
    @Override
    public BufferedInputStream downloadFileFromOneDriveWithPriority1(PciAuthorizationTokenElement authorizationTokenElement,
            String fileName, ChunkFile chunkFile, String deviceUUID, String userName, String driveId, com.zallavia.pcbd.domain.User user,
            FileStatusElement fileStatusElement, GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient, boolean isSync) {

        logger.debug("--- downloadFileFromOneDriveWithPriority1 DeviceUUID --- " + deviceUUID);

        String fileNameTemp = fileName;
        PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
        BufferedInputStream bufferedInputStream = null;
        
        String proxyUserName = PCHelperConstant.getProxyUserName();
        String password = PCHelperConstant.getProxyPassword();
        String host = PCHelperConstant.getProxyHost();
        int port = PCHelperConstant.getProxyPort();
        // The holder gets the proxy settings and performs the Graph downloads; it keeps account
        // id, drive id, URL and the last result between attempts and passes.
        Office365DownloadServiceImplData downloadServiceImplData = new Office365DownloadServiceImplData(proxyUserName, password, host, port);
        
        // The driveId argument is replaced by the drive id already stored on fileStatusElement, so
        // the value the caller passes is not used.
        driveId = fileStatusElement.getDriveId();
        
        // The encoded name comes from the chunk's FS path; it becomes the last URL segment when
        // the old-way naming flag is set below.
        fileStatusElement.setEncodedFileName(chunkFile.getfSPath());
        logger.debug("....using new restore retries new....... driveId:::" +fileStatusElement.getDriveId());

        
        
       
        try{           
            // breakLoop ends the do-while, bucketSwitchDone marks that every lookup login id has
            // been tried by plain download, and the two tried lists keep the download phase and
            // the search phase from reusing an id.
            boolean breakLoop = true;   
            boolean bucketSwitchDone  = false;
            boolean userCurrentOdbLoginIdExists  = false;
            
            List<String> triedDeviceUUIDs = new ArrayList<String>();
            triedDeviceUUIDs.add(deviceUUID);
            
            List<String> triedOdbLookupIds = new ArrayList<String>();
            List<String> triedOdbLookupIdsForSearch = new ArrayList<String>();
            
            FileDownloadElement result = null;
            
            // Both policies are built from the same policy table row for cloud id 1, so downloads
            // and drive-id or search calls share whatever limits that row defines.
            RetryPolicyTable policyTable = retryService.getRetryPolicyTable(1, "");
            RetryPolicy<FileDownloadElement> retryPolicy =  retryService.valueOf(policyTable);

            downloadServiceImplData.setGraphClient(graphClient);    
            // A separate String-typed policy is needed because Failsafe policies are typed by
            // result; this one judges drive-id lookups and file searches.
            RetryPolicy<String> getDriveId =  retryService.valueOf(policyTable);
            logger.debug("..beforesetting accountid ..."+downloadServiceImplData.getAccountId());
            // Only registers handlers and calls nothing yet, so an empty account id is filled in
            // by the block below.
            setRetriesToGetDriveId(getDriveId, downloadServiceImplData, user);
            logger.debug("..aftersetting accountid ..."+downloadServiceImplData.getAccountId());
            // Account precedence is destination login id, then OneDrive login id, then email,
            // because each later non-empty check overwrites the earlier choice; email a@x with
            // login b@x and no destination gives b@x.
            if(StringUtils.isEmpty(downloadServiceImplData.getAccountId())){
                String emailId = user.getEmailId();
                if(!StringUtils.isEmpty(user.getOdbLoginId())){
                    emailId  = user.getOdbLoginId(); 
                }
                if(!StringUtils.isEmpty(user.getDestOdbLoginId())){
                    emailId  = user.getDestOdbLoginId(); 
                }
                downloadServiceImplData.setAccountId(emailId);
                downloadServiceImplData.setUserName(user.getUserName());
            }
            // Registers the download result rules; their 401 handler resets the account id to the
            // login id or email, which can replace the destination login id chosen above.
            setRetriesToExecuteDownload(downloadServiceImplData, retryPolicy, getDriveId, user,fileNameTemp, fileStatusElement);

            logger.debug("..aftersetting accountid2 ..."+downloadServiceImplData.getAccountId());

            String userNameInPath  = "";
            logger.debug(chunkFile.getDriveId() + "--- downloadFileFromOneDriveWithPriority1 DeviceUUID 1 --- " + deviceUUID);
            // Device restores use the hashed device UUID as the folder and sync restores use the
            // hashed user name; when the matching value is empty the folder segment stays "".
            if (!StringUtils.isEmpty(deviceUUID) && !isSync ) {
                userNameInPath = getUniqueODUserFolder(deviceUUID);
                logger.debug("....device unique id ....... " + userNameInPath);
            } else if(!StringUtils.isEmpty(userName) && isSync) {
                userNameInPath = getUniqueODUserFolder(userName);
                logger.debug("device unique id : " + userNameInPath);
            }
            // Migrated users keep files under the migrated folder in front of the hashed folder
            // and are read with the destination login id.
            if (!StringUtils.isEmpty(user.getMigratedFolderName())) {
                userNameInPath = user.getMigratedFolderName() + "/" + userNameInPath;
                downloadServiceImplData.setAccountId(user.getDestOdbLoginId());
                logger.debug(fileStatusElement.getDriveId() + "....migrated user.... " + userNameInPath);
            } 
            logger.debug(fileStatusElement.getDriveId() + "....afterchunkfiledriveid.... " + chunkFile.getDriveId());


            // First URL guess by file name; it is rebuilt below once the drive id is final.
            String downloadurl = PCHelperConstant.getGraphClientDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileNameTemp);
            downloadServiceImplData.setDeviceUUID(deviceUUID);
            
            // A missing stored drive id, or one holding the "404" error code, falls back to the
            // user's saved drive id and then to a fresh lookup; only a lookup result that is
            // non-empty and not "404" is saved to the user and the database.
            if (StringUtils.isEmpty(fileStatusElement.getDriveId()) || "404".equalsIgnoreCase(driveId)) {
                driveId = user.getOdbDriveid();
                fileStatusElement.setDriveId(driveId);
                logger.debug(downloadServiceImplData.getAccountId()+"...driveid is empty so assigning...:" + driveId);
                if (StringUtils.isEmpty(driveId)  || "404".equalsIgnoreCase(driveId)) {
                    // The lookup uses the account id resolved above, and its result is checked for
                    // empty and "404" before being saved.
                    driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(downloadServiceImplData.getAccountId());
                    
                    logger.debug("%%%%%%%%%%%%%%%%%%%%test%%%%%%%%%%%%%%%%%%"+driveId);
                    fileStatusElement.setDriveId(driveId);
                    if(!StringUtils.isEmpty(driveId) && !"404".equals(driveId)){
                        user.setOdbDriveid(driveId);
                        logger.debug(user.getOdbDriveid()+ "%%%%%%%%%%%%%^^^%%%%%%%%%%%%%%%%%%%%%%%%%" +user.getAzureUniqueId());
                        utilDao.updateAzureProperties(1, user.getUserName(), driveId);
                    }
                }
            }
            // The holder's drive id comes from fileStatusElement, which now carries either the
            // original id or the fallback set above.
            setDriveId(fileStatusElement.getDriveId(), downloadServiceImplData);
            // isCalculateEncodedNameOldWay picks the encoded FS-path name instead of the plain
            // file name as the last URL segment.
            if (fileStatusElement.isCalculateEncodedNameOldWay()) {
                downloadurl = PCHelperConstant.getGraphClientDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(),
                        fileStatusElement.getEncodedFileName());
            }   else {
                downloadurl = PCHelperConstant.getGraphClientDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileNameTemp);
                
            }
            logger.debug("...download under .... " +downloadurl);
            // A known file id takes precedence over path addressing: the URL targets the item by
            // id in the holder's drive, so folder and name no longer matter.
            if(StringUtils.isNotEmpty(chunkFile.getFileId())) {
                downloadurl = PCHelperConstant.getGraphLibraryDownloadUrlWithItemId(downloadServiceImplData.getDriveId(), chunkFile.getFileId());
            }
            logger.debug("...download under .... " +downloadurl);
            downloadServiceImplData.setDownloadUrl(downloadurl);
            
            // Login ids that may hold the user's files; the user's own login id is appended when
            // absent, so the fallback loop has at least one entry.
            List<OdbIdLookup> odbIdstoLookup = retryService.getOdbIdsForLookup(1,user.getUserName());
            for(OdbIdLookup odbId : odbIdstoLookup){
                // A null login id on the user never matches, so in that case the user is appended
                // with the email as login id.
                if(odbId.getOdbLoginId().equalsIgnoreCase(user.getOdbLoginId())){
                    userCurrentOdbLoginIdExists = true;
                    break;
                }
            }
            if(!userCurrentOdbLoginIdExists) {
                OdbIdLookup idLookup = new OdbIdLookup();                   
                idLookup.setEmailId(user.getEmailId());
                idLookup.setOdbDriveId(user.getOdbDriveid());
                idLookup.setUserName(user.getUserName());
                idLookup.setOdbLoginId((user.getOdbLoginId() == null) ? user.getEmailId() : user.getOdbLoginId());
                odbIdstoLookup.add(idLookup);
            }
            // Each pass runs the download under the retry policy; breakLoop starts true, and only
            // a 404 fallback that changed the account, drive or URL sets it false to force another
            // pass.
            do {
                logger.debug("before trying do: ");    
                // The holder is given the caller's Graph client again on each pass, and driveId is
                // re-read because the 404 branches may have replaced it.
                downloadServiceImplData.setGraphClient(graphClient);
                driveId = downloadServiceImplData.getDriveId(); 
                breakLoop = true;


                logger.debug("before executing fail safe: ");    
                // Failsafe's return value is discarded; the outcome is read back from the holder
                // on the next line.
                executeDownloadWithFailSafe(downloadServiceImplData, retryPolicy);
                logger.debug("after executing fail safe: ");                
                result = downloadServiceImplData.getFileDownloadElement();
                logger.debug("after executing fail safe: " + result);                

                // Only 200 and 404 are acted on; any other code left after the retries keeps the
                // stream null and breakLoop true, so the method returns null.
                int responseCode = result.getDownloadStatuscode();

                logger.debug("Retry Response status code: " + responseCode);

                if (responseCode == 200) {
                    InputStream inputStream = result.getInputStream();
                    bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
                    // The drive id that worked is written back to fileStatusElement, so the caller
                    // learns which drive held the file after a login switch.
                    fileStatusElement.setDriveId(driveId);
                } else if (responseCode == 404) {
                    // 404 handling has two phases: first a plain download under each untried
                    // lookup login id, then, once all have been tried, a search by file name in
                    // each login's drive.
                    logger.debug("inside response code 404 & drive id:"+driveId);
                    logger.debug(fileNameTemp + "...odb id look up size.." + odbIdstoLookup.size());
                    // Takes the first login id not yet tried, points the holder at it and forces
                    // another pass; breakLoop false with break makes the next pass download from
                    // that login's drive.
                    if (!bucketSwitchDone) {
                        for (OdbIdLookup odbIdLookup : odbIdstoLookup) {
                            if (triedOdbLookupIds.contains(odbIdLookup.getOdbLoginId())) {
                                logger.debug("....tried look up id size:"+triedOdbLookupIds.size());
                                // The flag is set only while scanning, when a tried id is met and
                                // the tried count equals the list size; with ids A and B, the
                                // first 404 tries A, the second tries B, and the third finds both
                                // tried and moves to the search phase in the same pass.
                                if(triedOdbLookupIds.size() == odbIdstoLookup.size()) {
                                   bucketSwitchDone  = true;
                                }
                                continue;
                            }
                            logger.debug(fileName + "...odb id look up new...." + odbIdLookup.getOdbLoginId());
                            triedOdbLookupIds.add(odbIdLookup.getOdbLoginId());
                            downloadServiceImplData.setAccountId(odbIdLookup.getOdbLoginId());
                            logger.debug(triedOdbLookupIds.size() + "..existing drivid .." + driveId);
                            // A lookup entry without a drive id gets one resolved and saved
                            // through retryService so later downloads reuse it; whatever string
                            // comes back, including an error code, is saved the same way.
                            if (org.apache.commons.lang3.StringUtils.isEmpty(odbIdLookup.getOdbDriveId())) {
                                driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(downloadServiceImplData.getAccountId());
                                odbIdLookup.setOdbDriveId(driveId);
                                retryService.saveOdbIdsForLookup(1, odbIdLookup);
                            } else {
                                driveId = odbIdLookup.getOdbDriveId();
                            }
                            logger.debug("..driveid new..." + driveId);
                            logger.debug(driveId + "...userdrivued..." + odbIdLookup.getOdbLoginId());
                            downloadServiceImplData.setDriveId(driveId);
                            // The file owner follows the login whose drive is now tried, so a
                            // later 200 reports that user.
                            fileStatusElement.setFileOwner(odbIdLookup.getUserName());
                            logger.debug(fileStatusElement.getFileOwner() + "file owner after odb look up new email drive id.."
                                    + downloadServiceImplData.getDriveId());
                            breakLoop = false;
                            break;
                        }
                    }  
                    // Search phase: runs in the same pass right after the first phase gives up and
                    // visits each login id at most once across passes.
                    if(bucketSwitchDone){
                        logger.debug(fileNameTemp + "...bucket switch done now search.." + odbIdstoLookup.size());
                        for (OdbIdLookup odbIdLookup : odbIdstoLookup) {
                            if (triedOdbLookupIdsForSearch.contains(odbIdLookup.getOdbLoginId())) {
                                continue;
                            }
                            triedOdbLookupIdsForSearch.add(odbIdLookup.getOdbLoginId());
                            downloadServiceImplData.setAccountId(odbIdLookup.getOdbLoginId());
                            logger.debug(odbIdLookup.getOdbDriveId() + "..existing drivid .." + driveId);
                            if (org.apache.commons.lang3.StringUtils.isEmpty(odbIdLookup.getOdbDriveId())) {
                                driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(downloadServiceImplData.getAccountId());
                                odbIdLookup.setOdbDriveId(driveId);
                                retryService.saveOdbIdsForLookup(1, odbIdLookup);
                            } else {
                                driveId = odbIdLookup.getOdbDriveId();
                            }
                            logger.debug("..driveid new..." + driveId);
                            logger.debug(driveId + "...userdrivued..." + odbIdLookup.getOdbLoginId());
                            downloadServiceImplData.setDriveId(driveId);
                            fileStatusElement.setFileOwner(odbIdLookup.getUserName());

                            // Once a file item id has been found under any login it stays on the
                            // holder, so later logins skip the search and reuse it.
                            if(StringUtils.isEmpty(downloadServiceImplData.getFileItemId())){
                                // This three-argument call resolves to the overload taking a
                                // RetryPolicy, so the search runs under the drive-id rules: a
                                // null, empty or "404" result is retried, and "401" waits 30
                                // seconds first.
                                getFileItemIdWithFailSafe(downloadServiceImplData, getDriveId, fileNameTemp);
                            }
                            logger.debug("...after searchfileitemid....."+downloadServiceImplData.getFileItemId());
                            if (StringUtils.isNotEmpty(downloadServiceImplData.getFileItemId())) {
                                try {

                                    // The found item is addressed by id in the current login's
                                    // drive, which bypasses the folder path that produced the 404.
                                    downloadServiceImplData.setDownloadUrl(
                                            PCHelperConstant.getGraphLibraryDownloadUrlWithItemId(downloadServiceImplData.getDriveId(),
                                                    downloadServiceImplData.getFileItemId()));

                                    // The owner is looked up from the holder's OneDrive folder
                                    // name; when that yields nothing, the user name on the lookup
                                    // entry is used instead.
                                    fileStatusElement
                                            .setFileOwner(retryService.getuserNameFromOdbFolderName(1, downloadServiceImplData.getOneDriveUniqueFolderName()));

                                    if (StringUtils.isEmpty(fileStatusElement.getFileOwner())) {
                                        fileStatusElement.setFileOwner(odbIdLookup.getUserName());
                                    }

                                    logger.debug("Search for file successfull so change the download url with item id:"
                                            + downloadServiceImplData.getDownloadUrl() + " &fileOwner:"
                                            + fileStatusElement.getFileOwner());

                                    // Leaves the search loop and forces another download pass with
                                    // the item-id URL.
                                    breakLoop = false;
                                    break;
                                } catch (Exception exception) {
                                    logger.error("exception......", exception);
                                }
                            }
                            logger.debug(breakLoop + "..download url..." + downloadServiceImplData.getDownloadUrl());
                            // Reached when this login's search found nothing; the for loop moves
                            // on to the next login, and because breakLoop is false the do-while
                            // runs one more download pass, after which a further 404 finds nothing
                            // left in either phase and ends the loop.
                            breakLoop = false;
                        }
                    }
                    logger.debug(breakLoop + "..download url..." + downloadServiceImplData.getDownloadUrl());
                }
            } while (!breakLoop);
           // Null when the final status was neither 200 nor a 404 that led to another pass.
           return bufferedInputStream;
        } catch (Exception e) {

            logger.trace("" + e);
            logger.error("Exception While Downloading File From One Drive :", e);
            // Every failure, including an exception that outlasts the retry policy, is logged with
            // its cause and replaced by a BaseException carrying a fixed message.
            throw new BaseException("exception retrycount reaches max try");

        }
        
    }

    

    

    /**
     * Registers the download rules on retryPolicy. The handleResultIf predicate decides from each
     * FileDownloadElement whether Failsafe tries again, and it also sleeps and edits the holder's
     * account before returning, so its waits add to any delay the policy itself defines.
     */
    private void setRetriesToExecuteDownload(Office365DownloadServiceImplData downloadServiceImplData, RetryPolicy<FileDownloadElement> retryPolicy,  
            RetryPolicy<String> getDriveId, com.zallavia.pcbd.domain.User user , String fileNameToSearch, FileStatusElement fileStatusElement ) {
        retryPolicy.onRetry(event -> {
            Throwable failure = event.getLastFailure();
            logger.debug("Connection error encountered {}", failure.getMessage(), failure);
            logger.debug("Retrying Count:", event.getAttemptCount());

        });
        // Returning true means retry: null, 401, 429, 503 and any other non-200 code retry, while
        // 404 and 200 stop and hand the element back to the caller.
        retryPolicy.handleResultIf(res -> {
            logger.debug("inside retry handleResultIf...........");
            if (res == null) {
                logger.debug("Result is null so retry...........");
                return true;
            }
            
            if (res instanceof FileDownloadElement) {
                FileDownloadElement response = (FileDownloadElement) res;
                int statusCode = response.getDownloadStatuscode();
                
                // A 401 is treated as an expired token: wait one minute, then point the holder
                // back at the user's login id, or at the email when the login id is empty, before
                // the next attempt.
                if(statusCode == 401 ) {
                    // 1 * 60 * 1000 = 60000 ms; the doubled value sleepForGivenTime returns is
                    // ignored here, so every 401 waits one minute.
                    long sleepTime = 1*60*1000;
                    sleepForGivenTime(sleepTime);
                    if(user != null){
                        if(StringUtils.isEmpty(user.getOdbLoginId())) {
                            downloadServiceImplData.setAccountId(user.getEmailId());
                        }
                        else {
                            downloadServiceImplData.setAccountId(user.getOdbLoginId());
                        }
                        downloadServiceImplData.setUserName(user.getUserName());
                    }
                    return true;
                    
                } 
                else if (statusCode == 429 || statusCode == 503 ) {
                    // Throttled and unavailable responses wait a fixed time: "3" parses to 3,
                    // times 1000 gives 3000 ms.
                    String value = "3";
                    logger.debug("inside retry.... response code:" + statusCode);
                    logger.debug("After getting the sleep value:" + value);
                    long waitTime = Long.parseLong(value);
                    long millis = waitTime * 1000L;
                    sleepForGivenTime(millis);
                    return true;
                }
                else if (statusCode == 404) {
                    // No retry, so Failsafe returns the element at once and the caller's own 404
                    // branch decides whether to change login, drive or URL.
                    logger.debug("...404 in graph so return...");
                    return false;
                }
                else if (statusCode != 200) {
                    // Any other status, such as 500, is retried without a wait from this
                    // predicate.
                    logger.debug("the status code is neither 200 nor 404 nor 429 401 503 so retry : " + statusCode);
                    return true;
                }
                
            }
            // Reached for 200, which accepts the element.
            return false;
        });
    }



    

    /**
     * Registers the rules that judge String results of drive-id lookups and file searches. Null,
     * empty and "404" results are retried without a wait from here; "401" waits 30 seconds and
     * points the holder at the user's destination login id, OneDrive login id or email, in that
     * precedence, before retrying. Any other string, such as a real id or "500", ends the retries.
     */
    private void setRetriesToGetDriveId(RetryPolicy<String> getDriveId, Office365DownloadServiceImplData downloadServiceImplData, com.zallavia.pcbd.domain.User user) {
        getDriveId.onRetry(event -> {
            Throwable failure = event.getLastFailure();
            logger.debug("Connection error encountered {}", failure.getMessage(), failure);
            logger.debug("Retrying Count:", event.getAttemptCount());

        });
        getDriveId.handleResultIf(res -> {
            logger.debug("inside retry handleResultIf...........");
            if (res == null) {
                logger.debug("Result is null so retry...........");
                return true;
            }

            if (res instanceof String) {
                // Error codes arrive as strings, so "404" is compared as text, and an empty string
                // counts as no id found.
                if (StringUtils.isEmpty(res) || res.equalsIgnoreCase("404")) {
                    logger.error("get drive id String is empty so retry true");
                    return true;
                } else if (res.equalsIgnoreCase("401")) {
                    logger.debug("401 case drive id inside fail safe:"+res);
                    try {
                        // 30000 ms; an interrupt is only logged and the account reset below still
                        // runs.
                        Thread.sleep(30000);
                    } catch (InterruptedException e1) {
                        logger.error("InterruptedException:"+e1);
                    }
                    // Same precedence as in the priority methods: a non-empty destination login id
                    // beats the login id, which beats the email.
                    if(user != null){
                        String emailId = user.getEmailId();
                        if(!StringUtils.isEmpty(user.getOdbLoginId())){
                            emailId  = user.getOdbLoginId(); 
                        }
                        if(!StringUtils.isEmpty(user.getDestOdbLoginId())){
                            emailId  = user.getDestOdbLoginId(); 
                        }   
                        downloadServiceImplData.setUserName(user.getUserName());
                        logger.debug("..setting accountid ..."+emailId);
                        downloadServiceImplData.setAccountId(emailId);
                    }
                    return true;
                }
            }
            // Any other string, including codes other than 401 and 404, stops the retries and
            // becomes the result.
            return false;
        });
    }

    /**
     * Runs the holder's Graph download under retryPolicy. The value Failsafe returns is dropped,
     * so callers read the outcome from the holder, and an exception that outlasts the policy
     * propagates to the caller's catch.
     */
    private void executeDownloadWithFailSafe(Office365DownloadServiceImplData downloadServiceImplData, RetryPolicy<FileDownloadElement> retryPolicy) {

        CheckedSupplier<FileDownloadElement> checkedSupplier = new CheckedSupplier<FileDownloadElement>() {
            @Override
            public FileDownloadElement get() throws Throwable {
                return downloadServiceImplData.executeDownloadUsingGraphClient();
            }
        };
        Failsafe.with(retryPolicy).get(checkedSupplier);

    }

    /**
     * Runs the holder's "PB" drive lookup under retryPolicy; the value found is not returned from
     * this method.
     */
    public void getDriveIdWithFailSafe(Office365DownloadServiceImplData downloadServiceImplData, RetryPolicy<String> retryPolicy) {

        CheckedSupplier<String> checkedSupplier = new CheckedSupplier<String>() {
            @Override
            public String get() throws Throwable {
                return downloadServiceImplData.getPBFolderItemId();
            }
        };
        Failsafe.with(retryPolicy).get(checkedSupplier);

    }

    private void getFileItemIdWithFailSafe(Office365DownloadServiceImplData downloadServiceImplData, String fileNameToSearch, String driveId) {

        CheckedSupplier<String> checkedSupplier = new CheckedSupplier<String>() {
            @Override
            public String get() throws Throwable {
                return downloadServiceImplData.searchFileItemInOneDrive(fileNameToSearch, driveId);
            }
        };

    }

    /**
     * Searches the file by name through the holder under retryPolicy; the id is not returned, and
     * the caller reads it afterwards through getFileItemId on the holder.
     */
    private void getFileItemIdWithFailSafe( Office365DownloadServiceImplData downloadServiceImplData, RetryPolicy<String> retryPolicy, String fileNameToSearch) {

        CheckedSupplier<String> checkedSupplier = new CheckedSupplier<String>() {
            @Override
            public String get() throws Throwable {
                return downloadServiceImplData.searchFileItemInOneDrive(fileNameToSearch);
            }
        };
        Failsafe.with(retryPolicy).get(checkedSupplier);

    }

    
    /**
     * Sets the holder's drive id and logs it; a null or error-code id is passed through unchanged.
     */
    private void setDriveId( String driveId,Office365DownloadServiceImplData downloadServiceImplData) {
        
        logger.debug("Setting the drive id..." + driveId);

        downloadServiceImplData.setDriveId(driveId);
    } 
 
    /**
     * Hands the token element to the holder as it is, without checking it.
     */
    private void setToken(PciAuthorizationTokenElement authorizationTokenElementTemp,Office365DownloadServiceImplData downloadServiceImplData) {
        
        logger.debug("Setting the msg auth token...");

        downloadServiceImplData.setToken(authorizationTokenElementTemp);
    }
    
    /**
     * Downloads one file with a plain HTTP GET on the Graph content URL in the user's "PB" drive
     * and returns a buffered stream. A 401 is retried once after a one-minute wait with a token
     * reloaded from the DAO; a 404 tries the user's other devices, then no device folder, then
     * retryDownloadFileFromOneDrive; other failures and exceptions go straight to
     * retryDownloadFileFromOneDrive, which may return null.
     */
    @Override
    public BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
            ChunkFile chunkFile, String deviceUUID, String userName, String driveId, com.zallavia.pcbd.domain.User user, GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient, boolean isSync) {

        String fileNameTemp = fileName;
        PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
        // Folder name for the SharePoint-style URL; the Graph URL built later is not given it.
        String pbFolderName = office365Dao.getOdbFolderName(1);

        String userNameInPath = "";
        // Same folder rule as the priority method: hashed device UUID for device restores, hashed
        // user name for sync restores, otherwise no folder segment.
        if (!StringUtils.isEmpty(deviceUUID) && !isSync ) {
            userNameInPath = getUniqueODUserFolder(deviceUUID);
            logger.debug("....device unique id ....... " + userNameInPath);
        }
        else if(!StringUtils.isEmpty(userName) && isSync) {
            userNameInPath = getUniqueODUserFolder(userName);
            logger.debug("device unique id : " + userNameInPath);
        } 

        String proxyUserName = PCHelperConstant.getProxyUserName();
        String password = PCHelperConstant.getProxyPassword();
        String host = PCHelperConstant.getProxyHost();
        int port = PCHelperConstant.getProxyPort();

        InputStream stream = null;
        HttpResponse result = null;
        // The SharePoint-style URL built here and in the branches below is replaced by the Graph
        // URL inside the try before any request is sent.
        String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),fileNameTemp,
        	    authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
        
        // For migrated users the account id on the caller's token element itself is changed to the
        // destination login id, so the drive lookup and the fallback helpers also use it.
        if (!StringUtils.isEmpty(user.getMigratedFolderName())) {
            userNameInPath = user.getMigratedFolderName() + "/" + userNameInPath;
            authorizationTokenElementTemp.setAccountId(user.getDestOdbLoginId());
            downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),fileNameTemp,
                    authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
            logger.debug("....migrated user.... " + userNameInPath);
        } else {
            downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),fileNameTemp,
                    authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
         }
        logger.debug(chunkFile.getFileName() + " .........old style...new path................." + downloadurl);

        BufferedInputStream bufferedInputStream = null;
        try {
            // An empty drive id is resolved here; a returned error code such as "404" is used as
            // the id unchanged.
            if (StringUtils.isEmpty(driveId)) {
                driveId = getPBFolderItemIdWithErrorCode(graphClient, authorizationTokenElementTemp.getAccountId());
                logger.debug("...driveid is empty so assigning...");
            }
            // The Graph content URL is built from the drive id, the folder (with any migrated
            // prefix), the chunk's cloud storage path and the file name.
            downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileNameTemp);
             logger.debug(" .........graph api new download url from helper................." + downloadurl);

            // executeDownload turns a GraphServiceException into a response with the same status,
            // so the code below sees failures as status codes.
            result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);

            String tokenUserName = authorizationTokenElementTemp.getUserName();

            // verify response is HTTP OK
            int responseCode = result.getStatusLine().getStatusCode();

            logger.debug(" Response status code: " + responseCode);

            // One token refresh: wait 60 s, reload the token for the user from the DAO and repeat
            // the same URL once; if the DAO returns null, the original element is restored and the
            // 401 falls through to the last else.
            if (responseCode == 401) {
                logger.debug("inside 401...");
                logger.error(" ... token expired so try after 1 min ... ");
                try {
                    Thread.sleep(1 * 60 * 1000);
                } catch (InterruptedException e) {

                }

                authorizationTokenElementTemp = office365Dao.getMSGTokenElement(1, authorizationTokenElement.getUserName());
                if (authorizationTokenElementTemp != null) {
                    result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);
                    responseCode = result.getStatusLine().getStatusCode();
                } else {
                    authorizationTokenElementTemp = authorizationTokenElement;
                }

            }
            // The entity's content stream is wrapped, not copied, so the caller reads the body
            // from the open response; closing it is left to the caller.
            if (responseCode == 200) {
                InputStream inputStream = result.getEntity().getContent();
                result.getEntity().getContentLength();
                bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
                logger.debug(tokenUserName + "download url : " + downloadurl);
            } else if (responseCode == 404) {
                logger.debug("Response code is 404");
                // Tries the hashed folder of each other device the user has; the first non-null
                // stream ends the search.
                List<Device> allDeviceByUserName = deviceDao.getAllDeviceByUserName(1, userName);
                for (Device device : allDeviceByUserName) {                          
                    if (device != null) {
                        // The current device is skipped; when deviceUUID is empty every device is
                        // skipped and the search goes straight to the attempt without a device
                        // folder.
                        if (StringUtils.isEmpty(deviceUUID) || device.getDeviceUUID().equalsIgnoreCase(deviceUUID)) { 
                            continue;
                        } 
                        logger.debug("Retry with other deviceUUID "+device.getDeviceUUID());
                        // This helper returns null on 404 so the loop moves on, while other
                        // failures inside it go to the slower retry loop.
                        bufferedInputStream = downloadFileFromOneDriveWithFailedCase(1, authorizationTokenElement, fileName, chunkFile,
                            device.getDeviceUUID(), graphClient, okHttpClient, isSync);
                        if(bufferedInputStream != null) {
                            break;
                        }
                    }
                }
                // Last two fallbacks: the path with an empty device UUID (no folder, or the hashed
                // user name when syncing), then the full retry loop for the original device.
                if(bufferedInputStream == null) {
                    logger.debug("After checking in all devices for user stream is null so check without deviceUUID");
                    bufferedInputStream = downloadFileFromOneDriveWithFailedCase(1, authorizationTokenElement, fileName, chunkFile,
                            "", graphClient, okHttpClient, isSync);
                    if (bufferedInputStream == null) {
                        logger.debug("After checking without deviceUUID stream is empty so call retryDownloadFileFromOneDrive");
                        bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp, chunkFile, deviceUUID,
                                graphClient, isSync);
                        return bufferedInputStream;
                    }
                    return bufferedInputStream;
                }
                else {
                    return bufferedInputStream;
                }
                    
            } else {
                // Any other status, including a second 401 after the refresh, goes to the retry
                // loop.
                bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp, chunkFile, deviceUUID, graphClient, isSync);
            }

        } catch (Exception e) {

            logger.trace("" + e);
            logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
            // Exceptions from the lookup or request also end in the retry loop, with the same
            // token element and device.
            bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp, chunkFile, deviceUUID, graphClient, isSync);

        }
        return bufferedInputStream;
    }

    /**
     * Sends one authenticated GET and returns the raw response. With a full proxy configuration it
     * builds a client with proxy credentials for that host and port; otherwise it uses the SSL
     * client from HttpClientUtil. IO errors propagate to the caller.
     */
    private HttpResponse executeDownload(String proxyUserName, String password, String host, int port, String downloadurl,
            PciAuthorizationTokenElement authorizationTokenElement) throws IOException, ClientProtocolException {
        HttpResponse result;
        try {
            HttpGet httpGet = new HttpGet(downloadurl);
            httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
            httpGet.addHeader("Accept", "application/json;odata=verbose");
            httpGet.addHeader("Content-Type", "*/*");
            // When a decoration value is configured it is sent as the User-Agent header.
            if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())){
                httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
                logger.debug("..add retry THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
            }

            // The proxy is used only when user name, password and host are all non-empty and the
            // port is positive; if any one is missing, the request goes out without a proxy.
            if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host) && port > 0) {
                logger.debug(" using proxy ....");
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(proxyUserName, password));
                CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();

                HttpHost proxy = new HttpHost(host, port);
                RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
                httpGet.setConfig(config);

                result = httpclient.execute(httpGet);
            } else {
                logger.debug(" without proxy ....");
                HttpClient httpclient = HttpClientUtil.getSSlConnection();
                result = httpclient.execute(httpGet);
            }
            logger.debug("...Inside execute..."+result.getStatusLine().getStatusCode());
        } catch(GraphServiceException e) {
            logger.error("... failed graph exception ... "+e.getResponseCode());
            // The synthetic response carries only the Graph status code and no entity; callers
            // read the entity only on 200.
            HttpResponseFactory factory = new DefaultHttpResponseFactory();
            result = factory.newHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, e.getResponseCode(), null), null);
        }
        return result;
    }

    /**
     * Single download attempt for one device folder, used by downloadFileFromOneDrive while
     * walking the user's devices. A 404 returns null so the caller can try the next device; 200
     * returns the stream; a 401 reloads the token after a minute and, if one is found, hands over
     * to retryDownloadFileFromOneDrive, otherwise returns null; other statuses and exceptions go
     * to that retry loop.
     */
    private BufferedInputStream downloadFileFromOneDriveWithFailedCase(int cloudId,
            PciAuthorizationTokenElement authorizationTokenElement, String fileName, ChunkFile chunkFile, String deviceUUID,
            GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient, boolean isSync) {
        
        String fileNameTemp = fileName;
        PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
        String pbFolderName = office365Dao.getOdbFolderName(1);
        String userNameInPath = "";
        // With an empty device UUID and no sync, the folder segment stays empty, which is how the
        // caller's last attempt reaches the path without a device folder.
        if (!StringUtils.isEmpty(deviceUUID) && !isSync ) {
            userNameInPath = getUniqueODUserFolder(deviceUUID);
            logger.debug("....device unique id ....... " + userNameInPath);
        }
        else if(!StringUtils.isEmpty(authorizationTokenElement.getUserName()) && isSync) {
            userNameInPath = getUniqueODUserFolder(authorizationTokenElement.getUserName());
            logger.debug("device unique id : " + userNameInPath);
        } 
        
        String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp,
                authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
        
        // The drive id is resolved afresh through OneDriveUtil for every device tried, using the
        // token element's account id.
        String driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(graphClient, authorizationTokenElementTemp.getAccountId());
        downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileNameTemp);
        logger.debug(chunkFile.getFileName() + " ............new path................." + downloadurl);
        BufferedInputStream bufferedInputStream = null;
        

        String proxyUserName = PCHelperConstant.getProxyUserName();
        String password = PCHelperConstant.getProxyPassword();
        String host = PCHelperConstant.getProxyHost();
        int port = PCHelperConstant.getProxyPort();

        HttpResponse result = null;
        try {

            // Runs outside Failsafe; the only retries are those of retryDownloadFileFromOneDrive
            // in the branches below.
            result = executeDownload(proxyUserName, password, host, port, downloadurl, authorizationTokenElementTemp);

            String tokenUserName = authorizationTokenElementTemp.getUserName();

            // verify response is HTTP OK
            int responseCode = result.getStatusLine().getStatusCode();

            logger.debug("Retry Response status code: " + responseCode);

            if (responseCode == 200) {
                InputStream inputStream = result.getEntity().getContent();
                result.getEntity().getContentLength();
                bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
                logger.debug(tokenUserName + "download url : " + downloadurl);
            } else if (responseCode == 401) {
                logger.debug("inside 401...");
                logger.error(" ... token expired so try after 1 min ... ");
                try {
                    Thread.sleep(1 * 60 * 1000);
                } catch (InterruptedException e) {

                }

                authorizationTokenElementTemp = office365Dao.getMSGTokenElement(1, authorizationTokenElement.getUserName());
                // The retry loop gets the refreshed token; when the DAO returns null nothing is
                // retried and the method returns null, as for a 404.
                if (authorizationTokenElementTemp != null)
                    bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp, chunkFile, deviceUUID,
                            graphClient, isSync);
            } else if (responseCode == 404) {
                logger.debug("404 in downloadFileFromOneDriveWithFailedCase for deviceUUID " +deviceUUID + " so return null");
                return null;
            } else {
                bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp, chunkFile, deviceUUID, graphClient,
                        isSync);
            }

        } catch (Exception e) {

            logger.trace("" + e);
            logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
            bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp, chunkFile, deviceUUID, graphClient,
                    isSync);

        }
        return bufferedInputStream;
    }

    /**
     * Hand-written retry loop for one file using plain GET requests; returns the first 200 stream
     * or null after the attempt limit. Each failure raises retryCount; a 401 waits and reloads the
     * token, other codes wait with doubling backoff, and a 404 instead moves the URL to the next
     * rung of a fixed ladder of alternative folder paths.
     */
    public BufferedInputStream retryDownloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
            ChunkFile chunkFile, String deviceUUID, GraphServiceClient<Request> graphClient, boolean isSync) {

        logger.debug("Retrying file download form ODB");
        String pbFolderName = office365Dao.getOdbFolderName(1);

        PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
        String userNameInPath = "";
        if (!StringUtils.isEmpty(deviceUUID) && !isSync) {
            userNameInPath = getUniqueODUserFolder(deviceUUID);
            logger.debug("....device unique id ....... " + userNameInPath);
        } else if (!StringUtils.isEmpty(authorizationTokenElement.getUserName()) && isSync) {
            userNameInPath = getUniqueODUserFolder(authorizationTokenElement.getUserName());
            logger.debug("device unique id : " + userNameInPath);
        }

        String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,
                authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);

        // The drive id resolved here serves every rung until the first 404 rung resolves it again,
        // after which the new value is used.
        String driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(graphClient, authorizationTokenElementTemp.getAccountId());
        downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileName);
        
        // Kept so the final rung can go back to this URL after every alternative has failed.
        String initialDownloadUrl = downloadurl;

        String proxyUserName = PCHelperConstant.getProxyUserName();
        String password = PCHelperConstant.getProxyPassword();
        String host = PCHelperConstant.getProxyHost();
        int port = PCHelperConstant.getProxyPort();

        BufferedInputStream bufferedInputStream = null;
        String originalPath = chunkFile.getCloudStoragePath();
        
        // One flag per ladder rung; on each 404 the first rung in the if-else chain whose flag is
        // false and whose condition holds runs, so the chain order is the search order.
        boolean incrementPath = false;
        boolean decrementPath = false;
        boolean newPathCheck = false;
        boolean newRetryPathCheck = false;
        boolean oldStylePath = false;
        boolean customOldStylePath = false;
        boolean increOldStylePath = false;
        boolean decreOldStylePath = false;
        boolean newPathCheckOnly = false;
        
        // maxRetryCount 9 allows nine attempts: each failure raises retryCount and the loop
        // continues only while it is below 9, so the ninth failure makes it 9 and ends the loop;
        // each probe folder found raises the limit by one.
        int retryCount = 0;
        int newRetryPath = 1;
        int maxRetryCount = 9;
        int sleepMultiplier = 1;
        // Starting backoff is 5 * 1000 * 1 = 5000 ms; sleepForGivenTime returns double what it
        // slept, so successive waits are 5 s, 10 s, 20 s and so on.
        long sleepTime = (5 * 1000) * sleepMultiplier;
        boolean retry = false;
        do {
            retry = false;
            HttpResponse result = null;
            HttpGet httpGet = null;

            String modifiedPath = chunkFile.getCloudStoragePath();

            try {
                logger.debug(downloadurl + "......download path........." + retryCount);
                httpGet = new HttpGet(downloadurl);
                httpGet.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());
                httpGet.addHeader("Accept", "application/json;odata=verbose");
                httpGet.addHeader("Content-Type", "*/*");
                if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())){
                    httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
                    logger.debug("..add retry THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
                }

                // Same proxy rule as executeDownload; with a proxy a new client is built for every
                // attempt.
                if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host) && port > 0) {

                    logger.debug(" using proxy ...");
                    CredentialsProvider credsProvider = new BasicCredentialsProvider();
                    credsProvider.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(proxyUserName, password));
                    CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();

                    HttpHost proxy = new HttpHost(host, port);
                    RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
                    httpGet.setConfig(config);

                    result = httpclient.execute(httpGet);
                } else {
                    logger.debug(" without proxy ...");
                    HttpClient httpclient = HttpClientUtil.getSSlConnection();
                    result = httpclient.execute(httpGet);
                }

                // verify response is HTTP OK
                int responseCode = result.getStatusLine().getStatusCode();

                logger.debug("Retry Response status code: " + responseCode);

                // Success ends the loop because retry stays false for this pass.
                if (responseCode == 200) {
                    InputStream inputStream = result.getEntity().getContent();
                    bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
                    logger.debug(originalPath + "...Retry download url : " + downloadurl);
                    if(!StringUtils.equals(originalPath, modifiedPath)) {
                        logger.debug("....path modified......");
                    }
                } else {
                    // The wait for a 401 is the current backoff plus a fixed minute, e.g. 5 s + 60
                    // s on the first 401, after which the token is reloaded for the original user
                    // name.
                    if (responseCode == 401) {
                        retry = true;
                        retryCount++;
                        sleepTime = sleepForGivenTime(sleepTime);
                        logger.debug("inside 401...");
                        logger.error(" ... token expired so try after 1 min ... ");
                        try {
                            Thread.sleep(1 * 60 * 1000);
                        } catch (InterruptedException e) {

                        }

                        authorizationTokenElementTemp = office365Dao.getMSGTokenElement(1, authorizationTokenElement.getUserName());
                    } else {
                        retry = true;
                        retryCount++;
                        // Non-404 failures back off and double; a 404 sets the backoff to zero,
                        // and since doubling zero stays zero, later non-404 waits in this call are
                        // zero as well.
                        if(responseCode != 404) {
                            sleepTime = sleepForGivenTime(sleepTime);
                        } else {
                            sleepTime = 0;
                        }
                        
                        logger.debug(
                                "..retry attempt for response code ...." + responseCode + "...." + retryCount + "....." + authorizationTokenElementTemp.getEmailId());
                        logger.debug("..retry url ...." + downloadurl);
                        
                        // on 404 try the alternative folder layouts one after another
                        if(responseCode == 404) {
                            // If every attempt answers 404 and the retry folder value is positive
                            // with no probe folder found, the nine attempts are: first URL,
                            // increment-old, fixed value, path+value, path+value again after the
                            // failed probe, path-1, path+1, old-style, custom old-style. With no
                            // positive value they are: first URL, increment-old, path-1, path+1,
                            // old-style, old-style minus one, then the first URL three times.
                            logger.debug("response code is 404 so sleep for 2 sec..");
                            // A 404 waits a fixed 2 seconds instead of the backoff; the doubled
                            // return value is ignored.
                            sleepForGivenTime(2*1000);
                            logger.debug("sleep for 2 sec completed..");
                            // First rung: stored path plus one with no device folder, under a
                            // freshly resolved drive id; path "7" becomes "8". A non-numeric path
                            // makes parseInt throw before the flag is set, which the catch counts
                            // as a failed attempt.
                            if(!increOldStylePath) {
                                String cloudPath = chunkFile.getCloudStoragePath();
                                if (StringUtils.isNotEmpty(cloudPath)) {
                                    // Every arithmetic rung needs the cloud storage path to be
                                    // numeric text; an empty path skips the arithmetic and is used
                                    // as it is.
                                    int path = Integer.parseInt(cloudPath);
                                    cloudPath = "" + (path + 1);
                                }
                                downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,
                                        authorizationTokenElementTemp.getAccountId(), "", cloudPath, pbFolderName);
                                // The drive id found here replaces the one from the top of the
                                // method for all later rungs.
                                driveId = getPBFolderItemIdWithErrorCode(graphClient, authorizationTokenElementTemp.getAccountId());
                                downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", cloudPath, fileName);
                                modifiedPath = cloudPath;
                                logger.debug("...increOldStylePath..." + modifiedPath);
                                increOldStylePath = true;
                            } else if(!newPathCheckOnly && PCHelperConstant.getRetryOdbFolderValue() > 0) {
                                String cloudPath = chunkFile.getCloudStoragePath();
                                cloudPath = "" + PCHelperConstant.getRetryOdbFolderValue();
                                
                                downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath, fileName);
                                newPathCheckOnly = true;
                                modifiedPath = cloudPath;
                                logger.debug("...newPathCheck ..." + modifiedPath);
                            } else if(!newPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {
                                String cloudPath = chunkFile.getCloudStoragePath();
                                if (StringUtils.isNotEmpty(cloudPath)) {
                                    int path = Integer.parseInt(cloudPath);
                                    cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
                                }
                                
                                downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath, fileName);
                                newPathCheck = true;
                                modifiedPath = cloudPath;
                                logger.debug("...newPathCheck ..." + modifiedPath);
                            } else if(!newRetryPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {
                                logger.debug("...Inside new logic...");
                                // Value 3 with newRetryPath 1 probes folder "4" first, then "5" on
                                // the next 404 if "4" existed.
                                int retryPath = PCHelperConstant.getRetryOdbFolderValue()+newRetryPath;
                                String cloudPath = ""+retryPath;
                                logger.debug("...retryPath..." + retryPath);
                                logger.debug("...downloadurl..." + downloadurl);
                                
                                String folderExistsPath = userNameInPath+"/"+retryPath;
                                boolean isFolderExists = isFolderExists(folderExistsPath, authorizationTokenElementTemp);
                                logger.debug(isFolderExists + "...isFolderExists..." + folderExistsPath);
                                if(isFolderExists) {
                                    downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath, fileName);
                                    modifiedPath = cloudPath;
                                    newRetryPath++;
                                    maxRetryCount = maxRetryCount + 1;
                                } else {
                                    newRetryPathCheck = true;
                                    logger.debug("...Folder not exists....");
                                }
                                logger.debug("...newPathCheck ..." + modifiedPath);
                            } else if(!decrementPath) {
                                
                                // Stored path minus one under the device folder; "7" gives "6".
                                String cloudPath = chunkFile.getCloudStoragePath();
                                if (StringUtils.isNotEmpty(cloudPath)) {
                                    int path = Integer.parseInt(cloudPath);
                                    cloudPath = "" + (path - 1);
                                }
                                downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath, fileName);
                                decrementPath = true;
                                modifiedPath = cloudPath;
                                logger.debug("...decre new path..." + modifiedPath);
                            } else if(!incrementPath) {
                                String cloudPath = chunkFile.getCloudStoragePath();
                                if (StringUtils.isNotEmpty(cloudPath)) {
                                    int path = Integer.parseInt(cloudPath);
                                    cloudPath = "" + (path + 1);
                                }
                                downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, userNameInPath, cloudPath, fileName);
                                modifiedPath = cloudPath;
                                logger.debug("...incre new path..." + modifiedPath);
                                incrementPath = true;
                            } else if(!oldStylePath){
                                downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", chunkFile.getCloudStoragePath(), fileName);
                                oldStylePath = true;
                                logger.debug("...oldStylePath restore ...");
                            } else if(!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue() > 0) {
                                String cloudPath = chunkFile.getCloudStoragePath();
                                if (StringUtils.isNotEmpty(cloudPath)) {
                                    int path = Integer.parseInt(cloudPath);
                                    cloudPath = "" + (path + PCHelperConstant.getRetryOdbFolderValue());
                                }
                                
                                downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", cloudPath, fileName);
                                customOldStylePath = true;
                                modifiedPath = cloudPath;
                                logger.debug("...customOldStylePath retryodbValue ..." + modifiedPath);
                            } else if(!decreOldStylePath){
                                String cloudPath = chunkFile.getCloudStoragePath();
                                if (StringUtils.isNotEmpty(cloudPath)) {
                                    int path = Integer.parseInt(cloudPath);
                                    cloudPath = "" + (path - 1);
                                }
                                
                                downloadurl = PCHelperConstant.getGraphLibraryDownloadUrl(driveId, "", cloudPath, fileName);
                                decreOldStylePath = true;
                                modifiedPath = cloudPath;
                                logger.debug("...decreOldStylePath..." + modifiedPath);
                            } else {
                                // Once every rung has been used, each further 404 retries the
                                // first URL until the attempt limit is reached.
                                logger.debug("file find in any where so attempt once in initial path");
                                downloadurl = initialDownloadUrl;
                                logger.debug("...initialDownloadUrl..." + initialDownloadUrl);
                            }   
                        }   
                    }

                }

            } catch (Exception e) {
                // Exceptions count as failed attempts with the doubling backoff but leave the URL
                // unchanged, so the same URL is tried again.
                retry = true;
                retryCount++;
                sleepTime = sleepForGivenTime(sleepTime);

                logger.trace("" + e);
                logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());

            }
        } while (retry && retryCount < maxRetryCount);

        // Null unless some attempt returned 200.
        return bufferedInputStream;
    }

    /**
     * Checks through Graph whether the path names a folder in the account's "PB" drive. The drive
     * id is looked up again on each call, and only a GraphServiceException, such as the error for
     * a path that does not exist, is turned into false; other exceptions reach the retry loop's
     * catch.
     */
    private boolean isFolderExists(String folderExistsPath, PciAuthorizationTokenElement authorizationTokenElementTemp) {
        
        boolean isFolderExists  = false;
        try{
            
            GraphServiceClient<Request> graphClient = getGraphClient();

            String driveId = getPBFolderItemIdWithErrorCode(graphClient, authorizationTokenElementTemp.getAccountId());
            // The drives/{id}/root:/{path} form addresses an item by its path below the drive
            // root.
            DriveItem driveItem = graphClient.customRequest("/drives/" +
                    driveId +"/root:/"+folderExistsPath, DriveItem.class).buildRequest().get();
            // An item that exists but is a file rather than a folder also gives false.
            if(driveItem != null && driveItem.folder != null) {
                isFolderExists = true;
            }
        } catch (GraphServiceException e) {
            logger.error("..unable to check if folder exists ..." + e.getMessage());
        }
        return isFolderExists;
    }

    /**
     * Turns a device UUID or user name into the folder name used in download URLs: the MD5 string
     * from MD5Generator is encoded with the platform default charset, its first eight bytes are
     * read as a big-endian long, and that long is printed in base 36. The value can be negative,
     * giving a leading minus sign; empty input gives "". The digest string must encode to at least
     * eight bytes, otherwise getLong throws.
     */
    private static String getUniqueODUserFolder(String uniqueId) {
        String convertedString = "";
        if (!StringUtils.isEmpty(uniqueId)) {
            String md5Val = MD5Generator.generateMD5OfString(uniqueId);
            Long l = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
            // Character.MAX_RADIX is 36, so the name uses digits and lower-case letters, and the
            // same input always yields the same folder, which lets the other methods rebuild the
            // path.
            convertedString = Long.toString(l, Character.MAX_RADIX);
        }
        return convertedString;
    }
    
    /**
     * Sleeps for the given milliseconds and returns twice that value for the caller's next
     * backoff; 5000 sleeps 5 s and returns 10000. When interrupted, the value is returned
     * undoubled and the interrupt is only logged.
     */
    private long sleepForGivenTime(long sleepTime) {
        long sleepTimeTemp = sleepTime;
        
        try {
            logger.debug("SleepTime is" + sleepTimeTemp);

          Thread.sleep(sleepTimeTemp);
          int sleepMultiplier = 2;
          sleepTimeTemp = sleepTimeTemp * sleepMultiplier;
      } catch (InterruptedException e1) {
          logger.error("Thread interupted error");
      }
        return sleepTimeTemp;
        
    }
    
    /**
     * SharePoint-entry variant of the Failsafe Graph download: same account, folder and drive-id
     * resolution as downloadFileFromOneDriveWithPriority1, but the folder comes only from the
     * device UUID, and a 404 walks the lookup login ids inside one pass, searching and downloading
     * again under each untried one. Returns the buffered stream or null; any exception becomes a
     * BaseException.
     */
    @Override
    public BufferedInputStream downloadFileFromSPWithPriority1(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
            ChunkFile chunkFile, String deviceUUID, String userName, String driveId, com.zallavia.pcbd.domain.User user, FileStatusElement fileStatusElement,
            GraphServiceClient<Request> graphClient, OkHttpClient okHttpClient) {
        String fileNameTemp = fileName;
        PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
        BufferedInputStream bufferedInputStream = null;
        
        String proxyUserName = PCHelperConstant.getProxyUserName();
        String password = PCHelperConstant.getProxyPassword();
        String host = PCHelperConstant.getProxyHost();
        int port = PCHelperConstant.getProxyPort();
        Office365DownloadServiceImplData downloadServiceImplData = new Office365DownloadServiceImplData(proxyUserName, password, host, port);
        
        // As in the other priority method, the driveId argument is replaced by the id stored on
        // fileStatusElement.
        driveId = fileStatusElement.getDriveId();
        
        fileStatusElement.setEncodedFileName(chunkFile.getfSPath());
        logger.debug("....using new restore retries new....downloadFileFromSPWithPriority1 ... driveId:::" +fileStatusElement.getDriveId());

        
        
       
        try{           
            boolean breakLoop = true;

            
            List<String> triedDeviceUUIDs = new ArrayList<String>();
            triedDeviceUUIDs.add(deviceUUID);
            
            List<String> triedOdbLookupIds = new ArrayList<String>();
            
            FileDownloadElement result = null;
            
            RetryPolicyTable policyTable = retryService.getRetryPolicyTable(1, "");
            RetryPolicy<FileDownloadElement> retryPolicy =  retryService.valueOf(policyTable);

            downloadServiceImplData.setGraphClient(graphClient);    
            RetryPolicy<String> getDriveId =  retryService.valueOf(policyTable);
            logger.debug("..beforesetting accountid ..."+downloadServiceImplData.getAccountId());
            setRetriesToGetDriveId(getDriveId, downloadServiceImplData, user);
            logger.debug("..aftersetting accountid ..."+downloadServiceImplData.getAccountId());
            if(StringUtils.isEmpty(downloadServiceImplData.getAccountId())){
                String emailId = user.getEmailId();
                if(!StringUtils.isEmpty(user.getOdbLoginId())){
                    emailId  = user.getOdbLoginId(); 
                }
                if(!StringUtils.isEmpty(user.getDestOdbLoginId())){
                    emailId  = user.getDestOdbLoginId(); 
                }
                downloadServiceImplData.setAccountId(emailId);
                downloadServiceImplData.setUserName(user.getUserName());
            }
            setRetriesToExecuteDownload(downloadServiceImplData, retryPolicy, getDriveId, user,fileNameTemp, fileStatusElement);

            logger.debug("..aftersetting accountid2 ..."+downloadServiceImplData.getAccountId());

            String pbFolderName = office365Dao.getOdbFolderName(1);
            String userNameInPath  = "";
            // No sync flag here: the hashed device UUID is the only folder source, and an empty
            // UUID leaves no folder segment.
            if (!StringUtils.isEmpty(deviceUUID)) {
                userNameInPath = getUniqueODUserFolder(deviceUUID);
                logger.debug(deviceUUID + "....device unique id ....... " + userNameInPath);
            }
            
            // These SharePoint-style URLs are replaced: the Graph URL chosen after the drive id is
            // resolved is the one stored in the holder.
            String downloadurl = PCHelperConstant.getLibraryDownloadUrl(PCHelperConstant.getMSSharePointUrl(),fileNameTemp,
                    downloadServiceImplData.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
            
            if (!StringUtils.isEmpty(user.getMigratedFolderName())) {
                userNameInPath = user.getMigratedFolderName() + "/" + userNameInPath;
                downloadServiceImplData.setAccountId(user.getDestOdbLoginId());
                downloadurl = PCHelperConstant.getLibraryDownloadUrl(PCHelperConstant.getMSSharePointUrl(),fileNameTemp, downloadServiceImplData.getAccountId(),
                        userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
                logger.debug("....migrated user.... " + userNameInPath);

            } else {
                downloadurl = PCHelperConstant.getLibraryDownloadUrl(PCHelperConstant.getMSSharePointUrl(),fileNameTemp, downloadServiceImplData.getAccountId(),
                        userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
                // In the non-migrated case the URL already switches to the Graph form, using the
                // drive id as it stood before any fallback.
                downloadurl = PCHelperConstant.getGraphClientDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileNameTemp);
            }
            downloadServiceImplData.setDeviceUUID(deviceUUID);
            
            // Same fallback as the other priority method: the user's saved drive id, then a fresh
            // lookup that is saved only when non-empty and not "404".
            if (StringUtils.isEmpty(fileStatusElement.getDriveId()) || "404".equalsIgnoreCase(driveId)) {
                driveId = user.getOdbDriveid();
                fileStatusElement.setDriveId(driveId);
                logger.debug(downloadServiceImplData.getAccountId()+"...driveid is empty so assigning...:" + driveId);
                if (StringUtils.isEmpty(driveId)  || "404".equalsIgnoreCase(driveId)) {
                    driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(downloadServiceImplData.getAccountId());
                    
                    logger.debug("%%%%%%%%%%%%%%%%%%%%test%%%%%%%%%%%%%%%%%%"+driveId);
                    fileStatusElement.setDriveId(driveId);
                    if(!StringUtils.isEmpty(driveId) && !"404".equals(driveId)){
                        user.setOdbDriveid(driveId);
                        logger.debug(user.getOdbDriveid()+ "%%%%%%%%%%%%%^^^%%%%%%%%%%%%%%%%%%%%%%%%%" +user.getAzureUniqueId());
                        utilDao.updateAzureProperties(1, user.getUserName(), driveId);
                    }
                }
            }
            setDriveId(fileStatusElement.getDriveId(), downloadServiceImplData);
            // This URL is the one used for the first download, whichever branch ran above.
            if (fileStatusElement.isCalculateEncodedNameOldWay()) {
                downloadurl = PCHelperConstant.getGraphClientDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(),
                        fileStatusElement.getEncodedFileName());
            }   else {
                downloadurl = PCHelperConstant.getGraphClientDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileNameTemp);
                
            }
            logger.debug("...download under .... " +downloadurl);
            downloadServiceImplData.setDownloadUrl(downloadurl);
            // breakLoop is never set false in this method, so the body runs once; repeated
            // attempts happen inside the 404 loop instead.
            do {
                downloadServiceImplData.setGraphClient(graphClient);
                driveId = downloadServiceImplData.getDriveId(); 
                breakLoop = true;
                executeDownloadWithFailSafe(downloadServiceImplData, retryPolicy);
                result = downloadServiceImplData.getFileDownloadElement();

                
                int responseCode = result.getDownloadStatuscode();

                logger.debug(" Response status code: " + responseCode);

                if (responseCode == 200) {
                    InputStream inputStream = result.getInputStream();
                    bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
                } else if (responseCode == 404) {
                    // The lookup list is read fresh here, and unlike the other priority method the
                    // user's own login id is not appended when absent.
                    List<com.zallavia.pcbd.domain.OdbIdLookup> odbIdstoLookup = retryService.getOdbIdsForLookup(1,user.getUserName());
                    logger.debug(fileNameTemp + "...odb od look up done.." + odbIdstoLookup.size());
                    for (com.zallavia.pcbd.domain.OdbIdLookup odbIdLookup : odbIdstoLookup) {
                        if (triedOdbLookupIds.contains(odbIdLookup.getOdbLoginId())){
                            continue;
                        }
                        logger.debug(fileName + "...odb id look up new...." + odbIdLookup.getOdbLoginId());
                        triedOdbLookupIds.add(odbIdLookup.getOdbLoginId());
                        downloadServiceImplData.setAccountId(odbIdLookup.getOdbLoginId());
                        logger.debug("..existing drivid .." + driveId);
                        // The drive id is looked up again for every login, even when the lookup
                        // entry already stores one.
                        driveId = OneDriveUtil.getPBFolderItemIdWithErrorCode(downloadServiceImplData.getAccountId());
                        logger.debug("..driveid new..." + driveId);
                        logger.debug(driveId + "...userdrivued..." + odbIdLookup.getOdbLoginId());
                        downloadServiceImplData.setDriveId(driveId);
                        fileStatusElement.setFileOwner(odbIdLookup.getUserName());
                        logger.debug(
                                fileStatusElement.getFileOwner() + "file owner after odb look up new email drive id.." + downloadServiceImplData.getDriveId());
                        // This four-argument call passes the new drive id explicitly and runs
                        // under the drive-id rules, so empty or "404" results are retried.
                        getFileItemIdWithFailSafe(downloadServiceImplData, getDriveId, fileNameTemp, driveId);
                        // The retry URL is path-based in the new login's drive, with the same
                        // folder, cloud path and plain file name.
                        downloadurl = PCHelperConstant.getGraphClientDownloadUrl(driveId, userNameInPath, chunkFile.getCloudStoragePath(), fileNameTemp);

                        logger.debug("...new download url..." + downloadurl);
                        downloadServiceImplData.setDownloadUrl(downloadurl);
                        // A full Failsafe download for this login; the handler's 401 branch may
                        // reset the account id to the original user.
                        executeDownloadWithFailSafe(downloadServiceImplData, retryPolicy);
                        result = downloadServiceImplData.getFileDownloadElement();

                        
                        
                        responseCode = result.getDownloadStatuscode();

                        logger.debug(" Response status code: " + responseCode);

                        // The loop does not stop on success: every remaining untried login is
                        // still tried, a later 200 replaces the stream, and a later failure keeps
                        // the earlier one.
                        if (responseCode == 200) {
                            InputStream inputStream = result.getInputStream();
                            bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
                        }
                        breakLoop = true;
                    }
                }
            } while (!breakLoop);
          // Null when the first download was not 200 and no login in the 404 loop returned 200, or
          // when the code was neither 200 nor 404.
          return bufferedInputStream;
        }catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception While Downloading File From One Drive :" , e);
            // As in the other priority method, failures are logged and replaced by a BaseException
            // with a fixed message.
            throw new BaseException("exception retrycount reaches max try");
        }
        
    }
    
    /**
     * Searches the file by name in the given drive through the holder under retryPolicy; like the
     * three-argument version, it does not return the value found.
     */
    private void getFileItemIdWithFailSafe(Office365DownloadServiceImplData downloadServiceImplData, RetryPolicy<String> retryPolicy, String fileNameToSearch, String driveId) {

        CheckedSupplier<String> checkedSupplier = new CheckedSupplier<String>() {
            @Override
            public String get() throws Throwable {
                return downloadServiceImplData.searchFileItemInOneDrive(fileNameToSearch, driveId);
            }
        };
        Failsafe.with(retryPolicy).get(checkedSupplier);

    }
}
