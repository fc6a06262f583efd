/*
 * Serves the gateway's settings through static getters backed by getValue, and builds the Graph
 * and SharePoint REST addresses used to reach files and folders. Typed getters convert the trimmed
 * text: unset numbers read as 0, and unset or unrecognised booleans read as false, while malformed
 * numbers raise IllegalStateException. The properties file is read once when the class loads and
 * never reloaded, whereas run-time values and system properties are consulted on every call. URL
 * builders normalise path pieces with joinPath and, for SharePoint, map the account id to a
 * personal site path.
 */
package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The gateway's settings. Each getter reads the key named like the getter without its get/is
 * prefix (getMSClientId() reads "MSClientId"): a value set at run time first, then a JVM system
 * property of that name, then application.properties from the class path. Per-cloud folder
 * settings carry a {cloudName} placeholder.
 */
public final class PCHelperConstant {

	/**
	 * Declared before fileProperties so that it is already set when loadFileProperties logs during
	 * class initialisation, because static fields initialise in text order.
	 */
	private static final Logger logger = LogManager.getLogger(PCHelperConstant.class);

	private static final String PROPERTIES_FILE = "application.properties";
	private static final String CLOUD_NAME_PLACEHOLDER = "{cloudName}";
	private static final String GRAPH_SERVICE_ROOT = "https://graph.microsoft.com/v1.0";

	/**
	 * Loaded once at class load. A missing or unreadable file leaves it empty rather than failing,
	 * so those keys fall back to empty values.
	 */
	private static final Properties fileProperties = loadFileProperties();
	/**
	 * ConcurrentHashMap throws on a null value, so the setter stores an empty string instead. That
	 * empty string still counts as set and hides any system property or file value for the same
	 * key.
	 */
	private static final Map<String, String> runtimeValues = new ConcurrentHashMap<>();

	public enum REVISION_STATUS {
		ADDED, MODIFIED, DELETED, RESTORED
	}

	public enum EVENTHUB_ACTION_STATUS {
		RESTORE_CREATED
	}

	private PCHelperConstant() {
	}

	private static Properties loadFileProperties() {
		Properties properties = new Properties();
		try (InputStream in = PCHelperConstant.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
			// getResourceAsStream returns null when the resource is absent; that case is logged,
			// not thrown.
			if (in == null) {
				logger.error(PROPERTIES_FILE + " not found on the class path, settings come from system properties only");
			} else {
				properties.load(in);
			}
		} catch (IOException e) {
			logger.error("Unable to read " + PROPERTIES_FILE + " : " + e.getMessage());
		}
		return properties;
	}

	private static String getValue(String key) {
		String value = runtimeValues.get(key);
		if (value == null) {
			value = System.getProperty(key);
		}
		if (value == null) {
			value = fileProperties.getProperty(key);
		}
		// A key missing everywhere gives an empty string, never null. Surrounding blanks are
		// trimmed, so " 8080 " reads as "8080".
		return value == null ? "" : value.trim();
	}

	private static int getIntValue(String key) {
		String value = getValue(key);
		// An unset key reads as 0, but text that is not an int, such as "10.5" or "abc", throws
		// IllegalStateException naming the key.
		if (value.isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalStateException("Setting " + key + " is not a whole number: " + value, e);
		}
	}

	private static long getLongValue(String key) {
		String value = getValue(key);
		if (value.isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new IllegalStateException("Setting " + key + " is not a whole number: " + value, e);
		}
	}

	private static double getDoubleValue(String key) {
		String value = getValue(key);
		if (value.isEmpty()) {
			return 0d;
		}
		try {
			// Accepts any Double.parseDouble form, such as "0.5" or "1e3"; an empty value reads as
			// 0.0.
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new IllegalStateException("Setting " + key + " is not a number: " + value, e);
		}
	}

	private static boolean getBooleanValue(String key) {
		// Only "true" in any letter case gives true; "yes", "1" and an unset key all give false.
		return Boolean.parseBoolean(getValue(key));
	}

	private static String getCloudPath(String key, String cloudName) {
		// Replaces every {cloudName} occurrence, so "/data/{cloudName}/up" with "c1" gives
		// "/data/c1/up". A null cloudName makes String.replace throw NullPointerException.
		return getValue(key).replace(CLOUD_NAME_PLACEHOLDER, cloudName);
	}

	public static String getPropertyFileValueForParacloudUrl() {
		return getValue("PropertyFileValueForParacloudUrl");
	}

	public static String getPropertyFileValueLoadBalancerIp() {
		return getValue("PropertyFileValueLoadBalancerIp");
	}

	public static String getComponentName() {
		return getValue("ComponentName");
	}

	public static String getPropertyFileValueGatewayname() {
		return getValue("PropertyFileValueGatewayname");
	}

	public static boolean isBrevityLogging() {
		return getBooleanValue("BrevityLogging");
	}

	public static String getPropertyFileValueParacloudMountPoint() {
		return getValue("PropertyFileValueParacloudMountPoint");
	}

	public static String getZallaviaFolderBasePath() {
		return getValue("ZallaviaFolderBasePath");
	}

	public static String getMntTempChunkPath() {
		return getValue("MntTempChunkPath");
	}

	/**
	 * The three per-cloud folder getters need a non-null cloudName. A setting without the
	 * placeholder comes back unchanged.
	 */
	public static String getPropertyFileValueDefaultUploadPath(String cloudName) {
		return getCloudPath("PropertyFileValueDefaultUploadPath", cloudName);
	}

	public static String getPropertyFileValueDefaultSyncUploadPath(String cloudName) {
		return getCloudPath("PropertyFileValueDefaultSyncUploadPath", cloudName);
	}

	public static String getPropertyFileSIEMPath(String cloudName) {
		return getCloudPath("PropertyFileSIEMPath", cloudName);
	}

	public static String getPropertyFileValueSyncUploadPath() {
		return getValue("PropertyFileValueSyncUploadPath");
	}

	public static String getPropertyFileValueEncryptionEnabled() {
		return getValue("PropertyFileValueEncryptionEnabled");
	}

	/**
	 * The only setting changed at run time. It takes priority over the system property and the
	 * file value for every later read, and null is stored as empty.
	 */
	public static void setPropertyFileValueEncryptionEnabled(String encryptionEnabled) {
		runtimeValues.put("PropertyFileValueEncryptionEnabled", encryptionEnabled == null ? "" : encryptionEnabled);
	}

	public static boolean getPropertyFileValueDeleteBkptblWhenChunksNotFound() {
		return getBooleanValue("PropertyFileValueDeleteBkptblWhenChunksNotFound");
	}

	public static boolean getPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv() {
		return getBooleanValue("PropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv");
	}

	public static boolean getPropertyFileValueLocalStorageEnabled() {
		return getBooleanValue("PropertyFileValueLocalStorageEnabled");
	}

	public static int getLocalStorageMaxFileCount() {
		return getIntValue("LocalStorageMaxFileCount");
	}

	public static boolean isGlobalCheckForLocalStorage() {
		return getBooleanValue("GlobalCheckForLocalStorage");
	}

	public static String getSearchExclusionExtName() {
		return getValue("SearchExclusionExtName");
	}

	public static int getSkipOverloadCount() {
		return getIntValue("SkipOverloadCount");
	}

	public static int getMaxRetryForChunkUpdate() {
		return getIntValue("MaxRetryForChunkUpdate");
	}

	public static double getNumOfHitsToDBForContentChunkCheck() {
		return getDoubleValue("NumOfHitsToDBForContentChunkCheck");
	}

	public static int getNumOfThreadsToUseForContentChunkFile() {
		return getIntValue("NumOfThreadsToUseForContentChunkFile");
	}

	public static int getThreadLimit() {
		return getIntValue("ThreadLimit");
	}

	public static int getPGOverloadLimit() {
		return getIntValue("PGOverloadLimit");
	}

	public static int getNumOfChunksToCheckPgOverloadLimit() {
		return getIntValue("NumOfChunksToCheckPgOverloadLimit");
	}

	/**
	 * Long settings use getLongValue, so values beyond the int range are accepted; an unset key
	 * reads as 0.
	 */
	public static long getPGOverLoadInactivityPeriod() {
		return getLongValue("PGOverLoadInactivityPeriod");
	}

	public static boolean isReadPreferenceFromSecondary() {
		return getBooleanValue("ReadPreferenceFromSecondary");
	}

	public static int getChunkTotalBuckets() {
		return getIntValue("ChunkTotalBuckets");
	}

	public static boolean isChunkCollectionQueryRequired() {
		return getBooleanValue("ChunkCollectionQueryRequired");
	}

	public static String getProxyHost() {
		return getValue("ProxyHost");
	}

	public static int getProxyPort() {
		return getIntValue("ProxyPort");
	}

	public static String getProxyUserName() {
		return getValue("ProxyUserName");
	}

	public static String getProxyPassword() {
		return getValue("ProxyPassword");
	}

	public static boolean getPropertyFileValueSyncFtpEnabled() {
		return getBooleanValue("PropertyFileValueSyncFtpEnabled");
	}

	public static String getSyncFtpHostProperty() {
		return getValue("SyncFtpHostProperty");
	}

	public static String getSyncFtpUserProperty() {
		return getValue("SyncFtpUserProperty");
	}

	public static String getSyncFtpPwdProperty() {
		return getValue("SyncFtpPwdProperty");
	}

	public static String getClamAVHost() {
		return getValue("ClamAVHost");
	}

	public static int getClamAVPort() {
		return getIntValue("ClamAVPort");
	}

	public static String getMSClientId() {
		return getValue("MSClientId");
	}

	public static String getMSClientSecret() {
		return getValue("MSClientSecret");
	}

	public static String getMSTenantId() {
		return getValue("MSTenantId");
	}

	public static String getSIEMMSClientId() {
		return getValue("SIEMMSClientId");
	}

	public static String getSIEMMSClientSecret() {
		return getValue("SIEMMSClientSecret");
	}

	public static String getSIEMMSTenantId() {
		return getValue("SIEMMSTenantId");
	}

	public static String getC2CMSClientId() {
		return getValue("C2CMSClientId");
	}

	public static String getC2CMSClientSecret() {
		return getValue("C2CMSClientSecret");
	}

	public static String getC2CMSTenantId() {
		return getValue("C2CMSTenantId");
	}

	public static String getMSSharePointUrl() {
		return getValue("MSSharePointUrl");
	}

	public static String getOneDriveBackupType() {
		return getValue("OneDriveBackupType");
	}

	public static boolean isMuxedEnabled() {
		// True only when OneDriveBackupType equals MUX, ignoring case; an unset value gives false.
		return "MUX".equalsIgnoreCase(getOneDriveBackupType());
	}

	public static String getODBDecorationValue() {
		return getValue("ODBDecorationValue");
	}

	public static String getODBDownloadPriorityTimeStamp() {
		return getValue("ODBDownloadPriorityTimeStamp");
	}

	public static int getODBCallFrequency() {
		return getIntValue("ODBCallFrequency");
	}

	public static int getCountOfODBFiles() {
		return getIntValue("CountOfODBFiles");
	}

	public static int getRetryOdbFolderValue() {
		return getIntValue("RetryOdbFolderValue");
	}

	public static long getAddn429WaitMultiplier() {
		return getLongValue("Addn429WaitMultiplier");
	}

	public static String getGraphClientDownloadUrl(String driveId, String userFolder, String cloudStoragePath,
			String fileName) {
		// Path pieces are joined with joinPath, so stray slashes collapse. Drive "d1", folder
		// "/U/", path "a//b" and file "f.txt" give "/drives/d1/root:/U/a/b/f.txt:/content".
		// Nothing is percent-encoded here.
		return "/drives/" + driveId + "/root:/" + joinPath(userFolder, cloudStoragePath, fileName) + ":/content";
	}

	public static String getGraphLibraryDownloadUrl(String driveId, String userFolder, String cloudStoragePath,
			String fileName) {
		// Prefixes the same relative address with the fixed Graph root, for callers that need an
		// absolute URL.
		return GRAPH_SERVICE_ROOT + getGraphClientDownloadUrl(driveId, userFolder, cloudStoragePath, fileName);
	}

	public static String getGraphLibraryDownloadUrlWithItemId(String driveId, String itemId) {
		return "/drives/" + driveId + "/items/" + itemId + "/content";
	}

	public static String getPersonalSite(String sharePointUrl, String accountId) {
		// Trailing slashes on the SharePoint URL are removed first, so the joined result has
		// exactly one slash before /personal. A null URL yields just the path.
		return trimTrailingSlash(sharePointUrl) + getPersonalSitePath(accountId);
	}

	public static String getLibraryDownloadUrl(String sharePointUrl, String fileName, String accountId,
			String userFolder, String cloudStoragePath, String pbFolderName) {
		// The file path is pbFolderName, userFolder, cloudStoragePath and fileName, in that order,
		// made server-relative and quoted inside the REST call; /$value asks for the file's raw
		// content.
		return getPersonalSite(sharePointUrl, accountId) + "/_api/web/GetFileByServerRelativeUrl('"
				+ getServerRelativePath(accountId, joinPath(pbFolderName, userFolder, cloudStoragePath, fileName))
				+ "')/$value";
	}

	public static String getZallaviaLibraryUrl(String sharePointUrl, String accountId, String userFolder,
			String cloudStoragePath, String pbFolderName) {
		// Joins the three folder parts here. The callee joins again, which leaves an already
		// joined path unchanged.
		return getZallaviaLibraryUrlForFolderCheck(sharePointUrl, accountId,
				joinPath(pbFolderName, userFolder, cloudStoragePath));
	}

	public static String getZallaviaLibraryUrlForFolderCheck(String sharePointUrl, String accountId,
			String folderPath) {
		return getPersonalSite(sharePointUrl, accountId) + "/_api/web/GetFolderByServerRelativeUrl('"
				+ getServerRelativePath(accountId, joinPath(folderPath)) + "')";
	}

	public static String getZallaviaLibrarySizeUrl(String sharePointUrl, String accountId, String pbFolderName) {
		return getZallaviaLibraryUrlForFolderCheck(sharePointUrl, accountId, pbFolderName)
				+ "/?$select=StorageMetrics&$expand=Folders";
	}

	private static String getPersonalSitePath(String accountId) {
		return "/personal/" + (accountId == null ? "" : accountId.toLowerCase().replace('@', '_').replace('.', '_'));
	}

	private static String getServerRelativePath(String accountId, String path) {
		// Spaces become %20 and each single quote is doubled, because the path sits inside a
		// quoted ('...') string in the REST call. For example, "My Docs/it's" becomes
		// "My%20Docs/it''s". No other character is encoded.
		return (getPersonalSitePath(accountId) + "/" + path).replace(" ", "%20").replace("'", "''");
	}

	private static String joinPath(String... parts) {
		StringBuilder path = new StringBuilder();
		// Null parts are skipped, and each part is split on slashes with empty segments dropped.
		// So ("/a/", null, "b//c") gives "a/b/c", with no leading or trailing slash, and all-null
		// or empty input gives an empty string.
		for (String part : parts) {
			if (part == null) {
				continue;
			}
			for (String segment : part.split("/")) {
				if (segment.isEmpty()) {
					continue;
				}
				if (path.length() > 0) {
					path.append('/');
				}
				path.append(segment);
			}
		}
		return path.toString();
	}

	private static String trimTrailingSlash(String url) {
		String value = url == null ? "" : url.trim();
		while (value.endsWith("/")) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}

	/**
	 * Interval settings are whole seconds read as long. An unset key gives 0, and what 0 means is
	 * left to the caller.
	 */
	public static long getStorageServiceIntervalSeconds() {
		return getLongValue("StorageServiceIntervalSeconds");
	}

	public static long getUploadEngineIntervalSeconds() {
		return getLongValue("UploadEngineIntervalSeconds");
	}

	public static long getChunkCleanupIntervalSeconds() {
		return getLongValue("ChunkCleanupIntervalSeconds");
	}

	public static long getSIEMExportIntervalSeconds() {
		return getLongValue("SIEMExportIntervalSeconds");
	}
}
