/*
 * Refreshes and loads Office 365 OAuth tokens, and creates document libraries and folders on a
 * user's SharePoint personal site. Every HTTP exchange goes through send. It adds the bearer and
 * OData headers when given a token, applies the proxy from the settings, and returns status and
 * body as a Reply without throwing on error statuses. Stored tokens come from
 * PciAuthorizationTokensDao and MongoDB. createLibraryIfNotExists calls isFolderExists before each
 * POST, so repeated calls create only what is missing.
 */
package com.pg.dao.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.dao.PciAuthorizationTokensDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Office 365 tokens (stored as PciAuthorizationTokens, refreshed at Microsoft's sign-in service) and the
 * SharePoint REST calls on the user's personal site that the OneDrive upload and download paths make.
 */
@Repository
public class Office365DaoImpl implements Office365Dao {

	private static final Logger logger = LogManager.getLogger(Office365DaoImpl.class);

	private static final String SIGN_IN_URL = "https://login.microsoftonline.com/";
	/**
	 * Verbose OData is requested in Accept and sent as the Content-Type of the list creation;
	 * isFolderExists reads the "d" wrapper this format returns.
	 */
	private static final String ODATA_VERBOSE = "application/json;odata=verbose";
	/**
	 * The SharePoint list template id for a document library, sent as BaseTemplate.
	 */
	private static final int DOCUMENT_LIBRARY_TEMPLATE = 101;
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private UtilDao utilDao;

	@Autowired
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;

	/**
	 * Holds the status code and full body text of one exchange, so callers judge the status codes
	 * themselves.
	 */
	private static final class Reply {
		private final int status;
		private final String body;

		private Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	// the proxy settings apply as on the other SharePoint calls
	private static Reply send(HttpRequestBase request, String accessToken) throws IOException {
		// With no token, as on the sign-in POST, none of these headers are added, since the
		// refresh form carries its own credentials.
		if (accessToken != null) {
			request.setHeader("Authorization", "Bearer " + accessToken);
			request.setHeader("Accept", ODATA_VERBOSE);
			if (StringUtils.hasText(PCHelperConstant.getODBDecorationValue())) {
				request.setHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
			}
		}
		// Each call builds a fresh client, which try-with-resources closes once the body has been
		// read into a string.
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
		String proxyHost = PCHelperConstant.getProxyHost();
		int proxyPort = PCHelperConstant.getProxyPort();
		if (StringUtils.hasText(proxyHost) && proxyPort > 0) {
			builder.setProxy(new HttpHost(proxyHost, proxyPort));
			if (StringUtils.hasText(PCHelperConstant.getProxyUserName())) {
				BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), new UsernamePasswordCredentials(
						PCHelperConstant.getProxyUserName(), PCHelperConstant.getProxyPassword()));
				builder.setDefaultCredentialsProvider(credentialsProvider);
			}
		}
		try (CloseableHttpClient client = builder.build()) {
			HttpResponse response = client.execute(request);
			// A reply without an entity gets an empty body, so callers never see a null body.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			return new Reply(response.getStatusLine().getStatusCode(), body);
		}
	}

	private static boolean isCreated(Reply reply) {
		// Only 200 and 201 count as created; any other status, including 204, counts as failure.
		return reply.status == 200 || reply.status == 201;
	}

	private static String value(String own, String setting) {
		// For example, an element with an empty client id and a set MSClientId gives the setting;
		// blank text counts as empty.
		return StringUtils.hasText(own) ? own : setting;
	}

	/**
	 * A new access token for the element's refresh token (OAuth2 refresh grant); the element's other values are
	 * kept. Null when the sign-in service refuses it.
	 */
	@Override
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		// Without a refresh token there is nothing to post, so the method returns null before any
		// network request.
		if (pciAuthorizationTokenElement == null || !StringUtils.hasText(pciAuthorizationTokenElement.getRefreshToken())) {
			logger.error("no refresh token to renew the access token");
			return null;
		}
		try {
			List<NameValuePair> form = new ArrayList<>();
			form.add(new BasicNameValuePair("grant_type", "refresh_token"));
			form.add(new BasicNameValuePair("refresh_token", pciAuthorizationTokenElement.getRefreshToken()));
			form.add(new BasicNameValuePair("client_id",
					value(pciAuthorizationTokenElement.getClientId(), PCHelperConstant.getMSClientId())));
			form.add(new BasicNameValuePair("client_secret",
					value(pciAuthorizationTokenElement.getClientSecret(), PCHelperConstant.getMSClientSecret())));
			if (StringUtils.hasText(pciAuthorizationTokenElement.getRedirectUri())) {
				form.add(new BasicNameValuePair("redirect_uri", pciAuthorizationTokenElement.getRedirectUri()));
			}
			if (StringUtils.hasText(pciAuthorizationTokenElement.getSharePointUrl())) {
				URI sharePoint = URI.create(pciAuthorizationTokenElement.getSharePointUrl());
				form.add(new BasicNameValuePair("scope",
						sharePoint.getScheme() + "://" + sharePoint.getHost() + "/.default offline_access"));
			}
			// An empty MSTenantId posts to the common endpoint instead of a tenant.
			HttpPost post = new HttpPost(SIGN_IN_URL + value(PCHelperConstant.getMSTenantId(), "common")
					+ "/oauth2/v2.0/token");
			post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
			Reply reply = send(post, null);
			// Any status other than 200, or a 200 reply without access_token, counts as a refusal
			// and is logged with the reply.
			JsonNode token = reply.status == 200 ? MAPPER.readTree(reply.body) : null;
			if (token == null || !StringUtils.hasText(token.path("access_token").asText(null))) {
				logger.error("access token refresh refused for " + pciAuthorizationTokenElement.getUserName() + ": "
						+ reply.status + " " + reply.body);
				return null;
			}
			PciAuthorizationTokenElement refreshed = new PciAuthorizationTokenElement();
			// All readable properties of the input are copied, so values such as the SharePoint
			// URL carry over; the input object itself is not modified.
			BeanUtils.copyProperties(pciAuthorizationTokenElement, refreshed);
			refreshed.setAccessToken(token.path("access_token").asText());
			// The sign-in service may leave out a new refresh token, and then the old one is kept.
			if (StringUtils.hasText(token.path("refresh_token").asText(null))) {
				refreshed.setRefreshToken(token.path("refresh_token").asText());
			}
			return refreshed;
		} catch (IOException | RuntimeException e) {
			// Parse errors and a malformed SharePoint URL, which makes URI.create throw, also end
			// here as null.
			logger.error("unable to refresh the access token of " + pciAuthorizationTokenElement.getUserName(), e);
			return null;
		}
	}

	// the cloud's Graph token as it is stored now, for the given user's drive
	@Override
	public PciAuthorizationTokenElement getMSGTokenElement(int cloudId, String userName) {
		MSGTokens msgTokens = pciAuthorizationTokensDao.getMSGTokens(cloudId);
		if (msgTokens == null) {
			logger.error("no Graph token stored");
			return null;
		}
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		BeanUtils.copyProperties(msgTokens, tokenElement);
		User user = utilDao.getUserForName(cloudId, userName);
		if (user != null) {
			// The OneDrive login id wins over the e-mail address whenever it has text.
			tokenElement.setAccountId(StringUtils.hasText(user.getOdbLoginId()) ? user.getOdbLoginId() : user.getEmailId());
			tokenElement.setUserName(user.getUserName());
		} else {
			// An unknown user still gets the requested name, but no account id is set here.
			tokenElement.setUserName(userName);
		}
		return tokenElement;
	}

	@Override
	public void updatePciAuthorizationTokensForServiceAcct(int cloudId, String accessToken, String refreshToken) {
		Update update = new Update().set("accessToken", accessToken);
		// An empty refresh token leaves the stored one in place; the access token is replaced on
		// every call.
		if (StringUtils.hasText(refreshToken)) {
			update.set("refreshToken", refreshToken);
		}
		// findAndModify does not insert, so a missing service account record is only logged.
		if (mongoTemplate.findAndModify(UtilDaoImpl.serviceAccountTokenQuery(), update,
				PciAuthorizationTokens.class) == null) {
			logger.error("no service account token stored to update");
		}
	}

	// the name of the library that holds the backups in each OneDrive; empty: callers use "PB"
	@Override
	public String getOdbFolderName(int cloudId) {
		// The cloud is read as a raw document from the collection mapped to Cloud, so only
		// odbFolderName is needed. The result is null for an unknown cloud id or a missing field.
		Document cloud = mongoTemplate.findOne(new Query(Criteria.where("cloudId").is(cloudId)), Document.class,
				mongoTemplate.getCollectionName(Cloud.class));
		return cloud == null ? null : cloud.getString("odbFolderName");
	}

	/**
	 * Makes sure pbFolderName/path exists in the account's personal site: the document library, then each folder
	 * of the path. False when one cannot be created.
	 */
	@Override
	public boolean createLibraryIfNotExists(String sharePointUrl, String accessToken, String accountId,
			String pbFolderName, String path) {
		try {
			// The library is checked at its folder URL first, so an existing library is left
			// untouched.
			if (!isFolderExists(PCHelperConstant.getZallaviaLibraryUrlForFolderCheck(sharePointUrl, accountId,
					pbFolderName), accessToken)) {
				ObjectNode library = MAPPER.createObjectNode();
				library.putObject("__metadata").put("type", "SP.List");
				library.put("BaseTemplate", DOCUMENT_LIBRARY_TEMPLATE);
				library.put("Title", pbFolderName);
				HttpPost post = new HttpPost(PCHelperConstant.getPersonalSite(sharePointUrl, accountId) + "/_api/web/lists");
				post.setEntity(new StringEntity(library.toString(), ContentType.APPLICATION_JSON));
				post.setHeader("Content-Type", ODATA_VERBOSE);
				Reply reply = send(post, accessToken);
				if (!isCreated(reply)) {
					logger.error("library " + pbFolderName + " not created for " + accountId + ": " + reply.status);
					return false;
				}
			}
			String parent = pbFolderName;
			// For pbFolderName PB and path "a/b c", PB/a is checked and, if missing, added under
			// PB; then PB/a/b c is added under PB/a. Empty segments from leading, trailing or
			// double slashes are skipped, and a null path checks only the library.
			for (String name : path == null ? new String[0] : path.split("/")) {
				if (!StringUtils.hasText(name)) {
					continue;
				}
				String folder = parent + "/" + name;
				if (!isFolderExists(PCHelperConstant.getZallaviaLibraryUrlForFolderCheck(sharePointUrl, accountId, folder),
						accessToken)) {
					// Spaces become %20 and single quotes are doubled, because the name sits
					// inside a quoted OData string: it's becomes it''s.
					HttpPost post = new HttpPost(PCHelperConstant.getZallaviaLibraryUrlForFolderCheck(sharePointUrl,
							accountId, parent) + "/Folders/add('" + name.replace(" ", "%20").replace("'", "''") + "')");
					Reply reply = send(post, accessToken);
					if (!isCreated(reply)) {
						logger.error("folder " + folder + " not created for " + accountId + ": " + reply.status);
						return false;
					}
				}
				// The next segment goes under this one, whether it was just created or already
				// existed.
				parent = folder;
			}
			return true;
		} catch (IOException e) {
			// A network error stops the walk. Folders made before it remain, and a later call
			// skips them because each is checked first.
			logger.error("unable to create " + pbFolderName + "/" + path + " for " + accountId, e);
			return false;
		}
	}

	// SharePoint answers 404 for a missing folder, or 200 with Exists false
	@Override
	public boolean isFolderExists(String folderUrl, String accessToken) {
		try {
			Reply reply = send(new HttpGet(folderUrl), accessToken);
			if (reply.status != 200) {
				return false;
			}
			// A 200 reply whose body has no d.Exists counts as existing, since only the literal
			// false means missing. A body that is not JSON throws and ends as false below.
			return !"false".equals(MAPPER.readTree(reply.body).path("d").path("Exists").asText());
		} catch (IOException e) {
			// Any I/O error reads as missing, so createLibraryIfNotExists will then try to create
			// the folder.
			logger.error("unable to check folder " + folderUrl, e);
			return false;
		}
	}
}
