/*
 * Shared helpers for controllers that handle file backups. They fetch an authorization token and a
 * salt key from a remote cloud service, and they turn servlet parameters, headers or parsed header
 * text into BluKryptElement, ChunkFileElement and FileInfo objects. They also list chunk
 * directories, convert clock times to milliseconds and check that a path lies under the mount
 * point. The only shared state is the static logger, and each remote call builds and tears down
 * its own HTTP client, so the helpers do not depend on call order. The one pairing is that
 * parseHeader yields a String map with the same keys getBluKryptElementValuesStr reads.
 */
package com.pg.controller;

import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public abstract class BaseController {

    private static Logger logger = LogManager.getLogger(BaseController.class);

    /**
     * Path segment placed between the configured base URL and the cloud name in both remote calls,
     * e.g. cloud "acme" gives base + "/paracloud/cloud/acme/...".
     */
    private static final String PARACLOUD_CLOUD = "/paracloud/cloud/";
    protected static final String XML_VIEW = "xmlview";
    protected static final String HTTP_ERROR_MESSAGE = "errorMessage";
    protected static final int BACKUP_USER = 0;
    protected static final int SYNC_USER = 1;
    protected static final String GZIP_VIEW = "xmlview";
    protected static final String JSON_VIEW = "jsonview";
    protected static final String APLLICATION_XML = "application/xml";

    /**
     * getInputStream is called twice, once to test and once to close. An IOException on close is
     * only logged at debug level, so callers never see it.
     */
    protected void closeInputStreamIfExists(HttpServletRequest request) {
        try {
            if (request.getInputStream() != null) {
                request.getInputStream().close();
            }
        } catch (IOException e) {
            logger.debug("Error trying to close inputstream .... ", e);
        }
    }

    /**
     * Sends a GET to base + "/paracloud/cloud/{cloudName}/pcitoken" with the user name as a
     * request header. The body is read as JSON through the single Jackson converter installed
     * below. The returned element then gets the caller's userName and cloudName stamped on it,
     * overriding whatever the server sent. With RestTemplate's default error handling, a 4xx or
     * 5xx reply throws before any of that runs.
     */
    protected PciAuthorizationTokenElement getPciAuthorizationTokenElement(String cloudName, String userName) {
        HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
        RestTemplate restTemplate = new RestTemplate(reqFactory);
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter();
        messageConverters.add(jsonConverter);
        restTemplate.setMessageConverters(messageConverters);
        HttpHeaders headers = new HttpHeaders();
        headers.add("userName", userName);
        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
        String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()+PARACLOUD_CLOUD + cloudName + "/pcitoken";
        ResponseEntity<PciAuthorizationTokenElement> result = restTemplate.exchange(url, HttpMethod.GET, entity,
                PciAuthorizationTokenElement.class);
        PciAuthorizationTokenElement pciAuthorizationTokenElement = result.getBody();
        pciAuthorizationTokenElement.setUserName(userName);
        pciAuthorizationTokenElement.setCloudName(cloudName);
        // The request factory is made per call, so it is destroyed here. A failure to destroy is
        // only logged, and the token element is still returned.
        try {
            reqFactory.destroy();
        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception While Getting Authorization Token Element :"+e.getMessage());
        }
        return pciAuthorizationTokenElement;
    }

    /**
     * Posts a multipart form whose only part is "token" to base +
     * "/paracloud/cloud/{cloudName}/load/encryptionKey/". It takes the key from the "saltKey"
     * response header and ignores the body. The header name must match exactly; if it repeats, the
     * last value wins. The result is null when the header is absent or when any exception occurs.
     */
    protected String getEncryptedKey(String token, String cloudName) {
        logger.debug("INSIDE getEncryptedKey ..... ");
        HttpClient httpclient = HttpClientUtil.getSSlConnection();
        String saltKey = null;
        String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()+PARACLOUD_CLOUD + cloudName + "/load/encryptionKey/";
        HttpPost httpPost = new HttpPost(url);
        HttpResponse response = null;
        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.addPart("token", new StringBody(token));
            httpPost.setEntity(entity);
            response = httpclient.execute(httpPost);
            Header[] headerarr = response.getAllHeaders();
            for (Header header : headerarr) {
                if ("saltKey".equals(header.getName())) {
                    saltKey = header.getValue();
                    logger.debug("Received salt key header ..... ");
                }
            }
        }catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception While Getting Encryption Key :" + e.getMessage());
        } finally {
            httpPost.releaseConnection();
            httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
            httpclient.getConnectionManager().shutdown();
        }
        return saltKey;
    }

    /**
     * Copies form parameters into a ChunkFileElement. fileChunkNames must be present because it is
     * split on commas without a null check. For example "c1,c2,c3" becomes a three-item mutable
     * list, and an empty string becomes a list holding one empty name.
     */
    protected ChunkFileElement getChunkFileElementFromRequestHeader(HttpServletRequest request){
        ChunkFileElement chunkFileElement = new ChunkFileElement();
        String deviceUUID = request.getParameter("deviceUUID");
        String fileChunkNames = request.getParameter("fileChunkNames");
        String fileName = request.getParameter("fileName");
        String fileCompletePath = request.getParameter("fileCompletePath");
        String checkSum = request.getParameter("checkSum");
        List<String> list = new ArrayList<String>(Arrays.asList(fileChunkNames.split(",")));
        chunkFileElement.setFileChunks(list);
        chunkFileElement.setFileCompletePath(fileCompletePath);
        chunkFileElement.setFileName(fileName);
        chunkFileElement.setMd5checksum(checkSum);
        chunkFileElement.setDeviceUUID(deviceUUID);
        return chunkFileElement;
    }

    /**
     * Returns the names of the entries in chunkPath, sorted by File ordering, which compares path
     * strings, so "chunk10" sorts before "chunk2". If the path is missing or is not a directory,
     * listFiles returns null and the method returns an empty list.
     */
    protected static List<String> getExistingChunkFileNames(String chunkPath) {
        List<String> namesList = new ArrayList<String>();
        File folder = new File(chunkPath);
        File[] listOfFiles = folder.listFiles();
        if(listOfFiles != null){
            Arrays.sort(listOfFiles);
            for (File file : listOfFiles) {
                namesList.add(file.getName());
            }
        }
        return namesList;
    }

    /**
     * Builds a separate FileInfo under a new name and path that reuses the source entry's chunks,
     * device, checksum, OS type and size, and tags it with the dedup backup id. The id and user
     * name of the source are not carried over.
     */
    protected FileInfo updateDedupifiedBackup(String fileName, String fileCompletePath, String dedupifiedBackupId, FileInfo fileInfo){
        FileInfo newFileInfo = new FileInfo();
        newFileInfo.setFileName(fileName);
        newFileInfo.setFilePath(fileCompletePath);
        newFileInfo.getChunkFiles().addAll(fileInfo.getChunkFiles());
        newFileInfo.setDeviceUUID(fileInfo.getDeviceUUID());
        newFileInfo.setMd5(fileInfo.getMd5());
        newFileInfo.setOsType(fileInfo.getOsType());
        newFileInfo.setSize(fileInfo.getSize());
        newFileInfo.setDedupBackupId(dedupifiedBackupId);
        return newFileInfo;
    }

    /**
     * Parses "HH:mm" in GMT, so the result is milliseconds since midnight on the epoch day. For
     * example "01:30" gives 5,400,000. Parsing is lenient by default, so "25:00" rolls over to
     * 90,000,000. Unparseable input returns null rather than throwing.
     */
    protected Long getmillisecondsForTime(String time){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = null;
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            logger.trace("" + e);
            logger.error("Exception While Getting Milliseconds For Time :" + e.getMessage());
            return null;
        }
        return date.getTime();
    }

    /**
     * Copies identity, path, OS, user and size from the element. The chunk names are copied into a
     * new list, so later changes to the caller's list do not reach the FileInfo.
     */
    protected FileInfo getFileInfo(BluKryptElement bluKryptElement,String backupId,List<String> list){
        FileInfo fileInfo = new FileInfo();
        fileInfo.setChunkFiles(new ArrayList<String>());
        fileInfo.setFileName(bluKryptElement.getFileName());
        fileInfo.setId(backupId);
        fileInfo.setFilePath(bluKryptElement.getFilePath());
        fileInfo.setDeviceUUID(bluKryptElement.getDeviceUUID());
        fileInfo.setOsType(bluKryptElement.getOsType());
        fileInfo.setUserName(bluKryptElement.getUserName());
        fileInfo.setSize(bluKryptElement.getFileSize());
        fileInfo.getChunkFiles().addAll(list);
        return fileInfo;
    }

    /**
     * Same as the element-based overload but built from loose values. Size is left unset here.
     */
    protected FileInfo getFileInfo(String fileName,String backupId,String sourceFilePath,String deviceUUID,String osType,List<String> list,String userName){
        FileInfo fileInfo = new FileInfo();
        fileInfo.setChunkFiles(new ArrayList<String>());
        fileInfo.setFileName(fileName);
        fileInfo.setId(backupId);
        fileInfo.setFilePath(sourceFilePath);
        fileInfo.setDeviceUUID(deviceUUID);
        fileInfo.setOsType(osType);
        fileInfo.setUserName(userName);
        fileInfo.getChunkFiles().addAll(list);
        return fileInfo;
    }

    /**
     * Each field comes from the request parameter, or from the header of the same name when the
     * parameter is empty. file-path fills both fileCompletePath and filePath.
     */
    protected BluKryptElement getBluKryptElementValues(HttpServletRequest request) {
        BluKryptElement bluKryptElement = new BluKryptElement();
        bluKryptElement.setCloudName(getValue(request, "cloudName"));
        bluKryptElement.setUserName(getValue(request, "userName"));
        String gatewayName = getValue(request, "gatewayName");
        String prevGatewayName = getValue(request, "prevGatewayName");
        // When both gateway names are given and differ, the previous one wins. For example
        // gatewayName "gw2" with prevGatewayName "gw1" stores "gw1".
        if (!StringUtils.isEmpty(gatewayName) && !StringUtils.isEmpty(prevGatewayName)
                && !gatewayName.equals(prevGatewayName)) {
            gatewayName = prevGatewayName;
        }
        // a configured load balancer address overrides any gateway sent by the client
        if(StringUtils.isNotEmpty(PCHelperConstant.getPropertyFileValueLoadBalancerIp())) {
            gatewayName = PCHelperConstant.getPropertyFileValueLoadBalancerIp().trim();
        }
        bluKryptElement.setGatewayName(gatewayName);
        bluKryptElement.setDeviceUUID(getValue(request, "deviceUUID"));
        bluKryptElement.setFileName(getValue(request, "file-name"));
        bluKryptElement.setFileCompletePath(getValue(request, "file-path"));
        bluKryptElement.setVersionsToKeep(getValue(request, "maxVersions"));
        String fileSize = getValue(request, "file-size");
        // The size is not trimmed here, so " 42" or any non-numeric text makes Long.valueOf throw
        // NumberFormatException. A missing or empty size becomes 0.
        bluKryptElement.setFileSize(StringUtils.isEmpty(fileSize) ? 0L : Long.valueOf(fileSize));
        bluKryptElement.setFilePath(getValue(request, "file-path"));
        bluKryptElement.setOsType(getValue(request, "osType"));
        return bluKryptElement;
    }

    /**
     * Same mapping as the request-based version, but from a map of objects. Each value is cast to
     * String, so a non-String value under a read key throws ClassCastException. This version also
     * copies the container fields.
     */
    protected BluKryptElement getBluKryptElementValues(Map<String, Object> headerMap) {
        BluKryptElement bluKryptElement = new BluKryptElement();
        bluKryptElement.setCloudName((String) headerMap.get("cloudName"));
        bluKryptElement.setUserName((String) headerMap.get("userName"));
        String gatewayName = (String) headerMap.get("gatewayName");
        String prevGatewayName = (String) headerMap.get("prevGatewayName");
        if (!StringUtils.isEmpty(gatewayName) && !StringUtils.isEmpty(prevGatewayName)
                && !gatewayName.equals(prevGatewayName)) {
            gatewayName = prevGatewayName;
        }
        if(StringUtils.isNotEmpty(PCHelperConstant.getPropertyFileValueLoadBalancerIp())) {
            gatewayName = PCHelperConstant.getPropertyFileValueLoadBalancerIp().trim();
        }
        bluKryptElement.setGatewayName(gatewayName);
        bluKryptElement.setDeviceUUID((String) headerMap.get("deviceUUID"));
        bluKryptElement.setFileName((String) headerMap.get("file-name"));
        bluKryptElement.setFileCompletePath((String) headerMap.get("file-path"));
        bluKryptElement.setVersionsToKeep((String) headerMap.get("maxVersions"));
        logger.debug(headerMap.get("deviceUUID") + " $$$$File size .......&&&&" + headerMap.get("file-size") + "^^");
        String size = (String) headerMap.get("file-size");
        // Trimming before Long.valueOf lets padded values such as " 42 " parse, while an empty or
        // absent size stores 0.
        if (!StringUtils.isEmpty(size)) {
            size = size.trim();
            logger.debug(" $$$$File size .after trim......&*" + size + "**");
            bluKryptElement.setFileSize(Long.valueOf(size));
        } else {
            bluKryptElement.setFileSize(0L);
        }
        bluKryptElement.setFilePath((String) headerMap.get("file-path"));
        bluKryptElement.setOsType((String) headerMap.get("osType"));
        // The container fields are only set when non-empty, so an absent key leaves whatever
        // default BluKryptElement has.
        if(!StringUtils.isEmpty((String) headerMap.get("containerName"))){
            bluKryptElement.setContainerName((String) headerMap.get("containerName"));
        }
        if(!StringUtils.isEmpty((String) headerMap.get("containerType"))){
            bluKryptElement.setContainerType((String) headerMap.get("containerType"));
        }
        return bluKryptElement;
    }
    
    /**
     * The String-map twin of the method above, fitting the output of parseHeader. It adds the
     * isSync flag.
     */
    protected BluKryptElement getBluKryptElementValuesStr(Map<String, String> headerMap) {
        BluKryptElement bluKryptElement = new BluKryptElement();
        bluKryptElement.setCloudName(headerMap.get("cloudName"));
        bluKryptElement.setUserName(headerMap.get("userName"));
        String gatewayName = headerMap.get("gatewayName");
        String prevGatewayName = headerMap.get("prevGatewayName");
        if (!StringUtils.isEmpty(gatewayName) && !StringUtils.isEmpty(prevGatewayName)
                && !gatewayName.equals(prevGatewayName)) {
            gatewayName = prevGatewayName;
        }
        if(StringUtils.isNotEmpty(PCHelperConstant.getPropertyFileValueLoadBalancerIp())) {
            gatewayName = PCHelperConstant.getPropertyFileValueLoadBalancerIp().trim();
        }
        bluKryptElement.setGatewayName(gatewayName);
        bluKryptElement.setDeviceUUID(headerMap.get("deviceUUID"));
        bluKryptElement.setFileName(headerMap.get("file-name"));
        bluKryptElement.setFileCompletePath(headerMap.get("file-path"));
        bluKryptElement.setVersionsToKeep(headerMap.get("maxVersions"));
        logger.debug(headerMap.get("deviceUUID") + " $$$$File size .......&&&&" + headerMap.get("file-size") + "^^");
        String size = headerMap.get("file-size");
        bluKryptElement.setFileSize(StringUtils.isEmpty(size) ? 0L : Long.valueOf(size.trim()));
        bluKryptElement.setFilePath(headerMap.get("file-path"));
        bluKryptElement.setOsType(headerMap.get("osType"));
        if(!StringUtils.isEmpty(headerMap.get("containerName"))){
            bluKryptElement.setContainerName(headerMap.get("containerName"));
        }
        if(!StringUtils.isEmpty(headerMap.get("containerType"))){
            bluKryptElement.setContainerType(headerMap.get("containerType"));
        }
        
        // Boolean.parseBoolean treats only a case-insensitive "true" as true, so "yes" stores
        // false. A missing key leaves the flag unset.
        if(!StringUtils.isEmpty(headerMap.get("isSync"))){
            bluKryptElement.setIsSync(Boolean.parseBoolean(headerMap.get("isSync")));
        }
        
        return bluKryptElement;
    }


    // request parameter first, header as fallback
    private static String getValue(HttpServletRequest request, String paramValue) {
        // An empty-string parameter counts as absent, so it falls through to the header.
        if (!StringUtils.isEmpty(request.getParameter(paramValue))) {
            return request.getParameter(paramValue);
        }
        return request.getHeader(paramValue);
    }


    /**
     * Turns raw "Name: value" lines into a map. Each line is split at its first colon only, so
     * "gatewayName: host:8080" yields the key gatewayName and the value "host:8080". Stray
     * carriage returns from CRLF text are removed, and both sides are trimmed. Lines without a
     * colon are skipped, a repeated key keeps its last value, and a null header throws.
     */
    protected static Map<String, String> parseHeader(String header) {
        Map<String, String> headerMap = new HashMap<String, String>();
        String[] headers = header.split("\n");
        logger.debug("Before Parse headers>>>>>>>>>>");
        for (String s : headers) {
            String[] keyValues = s.split(":", 2);
            if (keyValues.length > 1) {
                String key = keyValues[0].replaceAll("[\n\r]", "");
                String value = keyValues[1].replaceAll("[\n\r]", "");
                key = key.trim();
                value = value.trim();
                headerMap.put(key, value);
            }
        }
        return headerMap;
    }

    // a server path named in a request is read only inside the mount point
    public static boolean isInsideMountPoint(File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison. The appended
        // separator stops a sibling such as "/mnt/data2" from matching a mount point "/mnt/data".
        // It also makes the mount point itself return false.
        return file.getCanonicalPath().startsWith(
                new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint()).getCanonicalPath() + File.separator);
    }

    /**
     * Logs at debug level only when brevity logging is off, letting callers silence verbose
     * messages with one flag.
     */
    public static void printLogs(String log, boolean isBrevityLogging) {        
            if (!isBrevityLogging){
                logger.debug(log);
            }
    }
    

}
