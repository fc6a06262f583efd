// Stand-in for Microsoft 365 as the program calls it: one HTTPS server on 127.0.0.1:443 (where the hosts file of
// -Djdk.net.hosts.file maps graph.microsoft.com) answering by the Host header for
//   login.microsoftonline.com  the sign-in service: client-credential grants of azure-identity/MSAL (v2.0 endpoint,
//                              with MSAL's instance discovery) and of adal4j (v1 endpoint), refresh-token grants;
//   graph.microsoft.com        Microsoft Graph v1.0 and beta as the code calls it: users, OneDrive and SharePoint
//                              drives and items (by path and by id, folders, small upload, upload sessions, download,
//                              delete, search), sites and lists, mail folders and their deltas, messages with
//                              attachments and MIME content, contacts and photos, translateExchangeIds, Outlook tasks;
//   outlook.office365.com      EWS (FindFolder, CreateFolder, CreateItem with MIME content);
//   the seed's sharePointUrl   SharePoint REST of the personal sites: GetFolderByServerRelativeUrl of a library
//   host (contoso-my...)       folder with its subfolders and their ItemCount (odata=verbose);
// and, on the same server, Google Drive as GoogleDriveServiceImpl calls it:
//   oauth2.googleapis.com      Google's token service (refresh-token grant);
//   www.googleapis.com         Drive v3 files: list by query, folder creation, resumable upload, download, delete.
// State is kept in memory: what is uploaded or created can be read, listed and deleted again. The Microsoft 365
// tenant (applications, users with their OneDrive, mailbox, contacts and tasks, SharePoint sites) and the Google
// clients and accounts with their Drive are seeded from a JSON file (default stubs/m365-seed.json). Clients reach it
// through stubs/hosts (-Djdk.net.hosts.file) and trust it through the truststore that stubs/make-certs.sh makes
// beside the keystore used here.
// Run: java -cp <test class path> stubs/servers/standin/M365StandIn.java [seed.json] [keystore.p12]
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class M365StandIn {

	public static final String LOGIN = "login.microsoftonline.com";
	public static final String GRAPH = "graph.microsoft.com";
	public static final String OUTLOOK = "outlook.office365.com";
	public static final String GOOGLE_OAUTH = "oauth2.googleapis.com";
	public static final String GOOGLE_APIS = "www.googleapis.com";
	public static final String KEYSTORE_PASSWORD = "changeit";

	private static final String GRAPH_AUDIENCE = "https://" + GRAPH;
	private static final String OUTLOOK_AUDIENCE = "https://" + OUTLOOK;
	private static final long TOKEN_SECONDS = 3599;
	private static final String UPLOAD_SESSION_PATH = "/uploadSession/";
	private static final String ROOT_PATH = "root:";
	private static final Pattern SEARCH = Pattern.compile("search\\(q='((?:[^']|'')*)'\\)");
	private static final Pattern FILTER = Pattern.compile("\\s*(\\w+)\\s+eq\\s+'((?:[^']|'')*)'\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
	private static final String INVALID_NAME_CHARS = "\"*:<>?/\\|";
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String TYPES_NS = "http://schemas.microsoft.com/exchange/services/2006/types";
	private static final String MESSAGES_NS = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final int PR_MESSAGE_FLAGS = 0x0E07;
	private static final int MSGFLAG_READ = 1;

	private final String tenantId;
	private final String sharePointUrl;
	private final Map<String, String> clientSecrets = new LinkedHashMap<>();
	// seeded refresh tokens, good for any client of the tenant (issued ones are signed, as access tokens are)
	private final Set<String> refreshTokens = new HashSet<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Site> sites = new LinkedHashMap<>();
	private final Map<String, Drive> drives = new LinkedHashMap<>();
	private final Map<String, UploadSession> uploadSessions = new HashMap<>();
	private final Map<String, String> googleClients = new LinkedHashMap<>();
	private final Map<String, GoogleAccount> googleAccounts = new LinkedHashMap<>();
	private final Map<String, GoogleUpload> googleUploads = new HashMap<>();
	private long changeCounter;
	private HttpsServer server;
	private ExecutorService executor;

	public static void main(String[] args) throws Exception {
		File seed = new File(args.length > 0 ? args[0] : "stubs/m365-seed.json");
		File keystore = new File(args.length > 1 ? args[1] : "target/certs/standin-keystore.p12");
		M365StandIn standIn = start(seed, keystore);
		System.out.println("Microsoft 365 and Google stand-in on " + standIn.server.getAddress()
				+ ", the program's settings for it: " + standIn.programSettings());
		Thread.currentThread().join();
	}

	/** Seeds a stand-in from the JSON file and serves it on 127.0.0.1:443 with the key in the PKCS12 keystore. */
	public static M365StandIn start(File seed, File keystore) throws Exception {
		M365StandIn standIn = new M365StandIn(
				new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
		standIn.listen(keystore);
		return standIn;
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	/** The program's settings that point it at this tenant's first application. */
	public Map<String, String> programSettings() {
		Map<String, String> settings = new LinkedHashMap<>();
		Map.Entry<String, String> application = clientSecrets.entrySet().iterator().next();
		settings.put("MSTenantId", tenantId);
		settings.put("MSClientId", application.getKey());
		settings.put("MSClientSecret", application.getValue());
		settings.put("MSSharePointUrl", sharePointUrl);
		return settings;
	}

	private M365StandIn(JSONObject seed) {
		tenantId = seed.getString("tenantId");
		sharePointUrl = seed.getString("sharePointUrl").replaceAll("/+$", "");
		for (Object application : seed.getJSONArray("applications")) {
			JSONObject app = (JSONObject) application;
			clientSecrets.put(app.getString("clientId"), app.getString("clientSecret"));
		}
		for (Object token : seed.optJSONArray("refreshTokens", new JSONArray())) {
			refreshTokens.add((String) token);
		}
		for (Object user : seed.optJSONArray("users", new JSONArray())) {
			seedUser((JSONObject) user);
		}
		for (Object site : seed.optJSONArray("sites", new JSONArray())) {
			seedSite((JSONObject) site);
		}
		JSONObject google = seed.optJSONObject("google", new JSONObject());
		for (Object client : google.optJSONArray("clients", new JSONArray())) {
			JSONObject c = (JSONObject) client;
			googleClients.put(c.getString("clientId"), c.getString("clientSecret"));
		}
		for (Object account : google.optJSONArray("accounts", new JSONArray())) {
			seedGoogleAccount((JSONObject) account);
		}
	}

	private void listen(File keystore) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		// where the hosts file maps the hosts (127.0.0.1 in stubs/hosts)
		InetAddress address = InetAddress.getByName(System.getProperty("jdk.net.hosts.file") == null ? "127.0.0.1" : GRAPH);
		server = HttpsServer.create(new InetSocketAddress(address, 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "m365-stand-in");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.start();
	}

	// ---- HTTP

	private static final class Req {
		final String method;
		final String host;
		final String path;
		final String rawPath;
		final Map<String, String> query;
		final HttpExchange exchange;
		final byte[] body;
		String itemPath;

		Req(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			URI uri = exchange.getRequestURI();
			path = uri.getPath();
			rawPath = uri.getRawPath();
			query = parseForm(uri.getRawQuery());
			body = readAll(exchange.getRequestBody());
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		JSONObject json() {
			String text = new String(body, StandardCharsets.UTF_8).trim();
			return text.isEmpty() ? new JSONObject() : new JSONObject(text);
		}
	}

	private static final class Reply {
		final int status;
		final String contentType;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Reply json(int status, JSONObject json) {
			return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Reply empty(int status) {
			return new Reply(status, null, null);
		}
	}

	// a Graph error answer: {"error":{"code","message"}}
	private static final class GraphFail extends RuntimeException {
		final int status;
		final String code;

		GraphFail(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Req req = new Req(exchange);
			synchronized (this) {
				reply = route(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.json(500, graphError("generalException", String.valueOf(e)));
		}
		try {
			for (Map.Entry<String, String> header : reply.headers.entrySet()) {
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			}
			if (reply.body == null || reply.status == 204) {
				exchange.sendResponseHeaders(reply.status, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", reply.contentType);
				exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply.body);
				}
			}
		} finally {
			exchange.close();
		}
	}

	private Reply route(Req req) {
		switch (req.host) {
		case LOGIN:
			return login(req);
		case GRAPH:
			try {
				return graph(req);
			} catch (GraphFail fail) {
				return Reply.json(fail.status, graphError(fail.code, fail.getMessage()));
			}
		case OUTLOOK:
			return ews(req);
		case GOOGLE_OAUTH:
			return googleToken(req);
		case GOOGLE_APIS:
			try {
				return googleDrive(req);
			} catch (GoogleFail fail) {
				return Reply.json(fail.status, new JSONObject().put("error", new JSONObject().put("code", fail.status)
						.put("message", fail.getMessage()).put("errors", new JSONArray().put(new JSONObject()
								.put("domain", "global").put("reason", fail.reason).put("message", fail.getMessage())))));
			}
		default:
			if (req.host.equals(URI.create(sharePointUrl).getHost())) {
				return sharePoint(req);
			}
			return new Reply(404, "text/plain", ("No stand-in for host " + req.host).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- sign-in service

	private Reply login(Req req) {
		String[] s = segments(req.path);
		if (s.length >= 3 && "discovery".equals(s[s.length - 2]) && "instance".equals(s[s.length - 1])) {
			return instanceDiscovery(req);
		}
		if (s.length >= 3 && req.path.endsWith("/.well-known/openid-configuration")) {
			return openIdConfiguration(s[0]);
		}
		if ("POST".equals(req.method) && s.length == 4 && "oauth2".equals(s[1]) && "v2.0".equals(s[2])
				&& "token".equals(s[3])) {
			return token(req, s[0], true);
		}
		if ("POST".equals(req.method) && s.length == 3 && "oauth2".equals(s[1]) && "token".equals(s[2])) {
			return token(req, s[0], false);
		}
		return oauthError(404, "invalid_request", "AADSTS90027: No such endpoint: " + req.method + " " + req.path);
	}

	private Reply instanceDiscovery(Req req) {
		String endpoint = req.query.get("authorization_endpoint");
		String tenant = endpoint == null ? tenantId : segments(URI.create(endpoint).getPath())[0];
		JSONObject metadata = new JSONObject().put("preferred_network", LOGIN).put("preferred_cache", "login.windows.net")
				.put("aliases", new JSONArray().put(LOGIN).put("login.windows.net").put("login.microsoft.com")
						.put("sts.windows.net"));
		return Reply.json(200, new JSONObject()
				.put("tenant_discovery_endpoint", "https://" + LOGIN + "/" + tenant + "/v2.0/.well-known/openid-configuration")
				.put("api-version", "1.1").put("metadata", new JSONArray().put(metadata)));
	}

	private Reply openIdConfiguration(String tenant) {
		if (!isTenant(tenant, true)) {
			return oauthError(400, "invalid_tenant", "AADSTS90002: Tenant '" + tenant + "' not found.");
		}
		String base = "https://" + LOGIN + "/" + tenant;
		return Reply.json(200, new JSONObject().put("token_endpoint", base + "/oauth2/v2.0/token")
				.put("authorization_endpoint", base + "/oauth2/v2.0/authorize")
				.put("device_authorization_endpoint", base + "/oauth2/v2.0/devicecode")
				.put("end_session_endpoint", base + "/oauth2/v2.0/logout")
				.put("issuer", "https://" + LOGIN + "/" + tenantId + "/v2.0")
				.put("jwks_uri", "https://" + LOGIN + "/" + tenant + "/discovery/v2.0/keys")
				.put("token_endpoint_auth_methods_supported",
						new JSONArray().put("client_secret_post").put("client_secret_basic"))
				.put("response_types_supported", new JSONArray().put("code").put("id_token").put("code id_token"))
				.put("scopes_supported", new JSONArray().put("openid").put("profile").put("email").put("offline_access"))
				.put("subject_types_supported", new JSONArray().put("pairwise"))
				.put("id_token_signing_alg_values_supported", new JSONArray().put("RS256"))
				.put("cloud_instance_name", "microsoftonline.com"));
	}

	private boolean isTenant(String tenant, boolean allowCommon) {
		return tenantId.equalsIgnoreCase(tenant)
				|| (allowCommon && ("common".equals(tenant) || "organizations".equals(tenant)));
	}

	private Reply token(Req req, String tenant, boolean v2) {
		Map<String, String> form = parseForm(new String(req.body, StandardCharsets.UTF_8));
		String clientId = form.get("client_id");
		String secret = form.get("client_secret");
		String basic = req.header("Authorization");
		if (basic != null && basic.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8)
					.split(":", 2);
			clientId = decode(pair[0]);
			secret = pair.length > 1 ? decode(pair[1]) : null;
		}
		String grant = form.get("grant_type");
		if (!isTenant(tenant, "refresh_token".equals(grant))) {
			return oauthError(400, "invalid_request", "AADSTS90002: Tenant '" + tenant + "' not found.");
		}
		if (clientId == null || !clientSecrets.containsKey(clientId)) {
			return oauthError(400, "unauthorized_client",
					"AADSTS700016: Application with identifier '" + clientId + "' was not found in the directory.");
		}
		// Only a client secret is checked, from the form or from Basic auth. A certificate
		// credential (client_assertion with the jwt-bearer assertion type) is ignored here, so
		// such a client gets invalid_client, where Entra ID accepts it.
		if (!clientSecrets.get(clientId).equals(secret)) {
			return oauthError(401, "invalid_client", "AADSTS7000215: Invalid client secret provided.");
		}
		String scope = form.get("scope");
		boolean withRefreshToken;
		if ("client_credentials".equals(grant)) {
			withRefreshToken = false;
		} else if ("refresh_token".equals(grant)) {
			String refreshToken = String.valueOf(form.get("refresh_token"));
			JSONObject claims = verify(refreshToken, "rt");
			if (!refreshTokens.contains(refreshToken) && (claims == null || !clientId.equals(claims.getString("cid")))) {
				return oauthError(400, "invalid_grant", "AADSTS70000: The provided refresh token is invalid or expired.");
			}
			withRefreshToken = true;
		} else {
			// Only client_credentials and refresh_token are served. Authorization-code, password,
			// device-code and on-behalf-of grants get unsupported_grant_type here, though Entra ID
			// accepts them.
			return oauthError(400, "unsupported_grant_type", "AADSTS70003: The grant type '" + grant + "' is not supported.");
		}
		String audience = v2 ? audienceOfScope(scope) : form.get("resource");
		if (audience == null && withRefreshToken && v2) {
			audience = GRAPH_AUDIENCE;
		}
		if (audience == null) {
			return oauthError(400, v2 ? "invalid_scope" : "invalid_resource",
					"AADSTS70011: The provided value for the input parameter 'scope' or 'resource' is not valid.");
		}
		long now = System.currentTimeMillis();
		String accessToken = sign("at", clientId, audience, now + TOKEN_SECONDS * 1000);
		JSONObject answer = new JSONObject().put("token_type", "Bearer").put("access_token", accessToken);
		if (v2) {
			answer.put("expires_in", TOKEN_SECONDS).put("ext_expires_in", TOKEN_SECONDS).put("scope",
					scope == null ? audience + "/.default" : scope);
		} else {
			answer.put("expires_in", String.valueOf(TOKEN_SECONDS)).put("ext_expires_in", String.valueOf(TOKEN_SECONDS))
					.put("expires_on", String.valueOf(now / 1000 + TOKEN_SECONDS))
					.put("not_before", String.valueOf(now / 1000)).put("resource", audience);
		}
		if (withRefreshToken) {
			answer.put("refresh_token", sign("rt", clientId, audience, now + 90 * 24 * 3600 * 1000L));
		}
		return Reply.json(200, answer);
	}

	// "https://graph.microsoft.com/.default offline_access" -> "https://graph.microsoft.com"
	private static String audienceOfScope(String scope) {
		if (scope == null) {
			return null;
		}
		for (String part : scope.trim().split("\\s+")) {
			if (part.startsWith("https://")) {
				URI uri = URI.create(part);
				return uri.getScheme() + "://" + uri.getHost();
			}
		}
		return null;
	}

	private static Reply oauthError(int status, String error, String description) {
		return Reply.json(status, new JSONObject().put("error", error).put("error_description", description)
				.put("error_codes", new JSONArray().put(Integer.parseInt(description.replaceAll("^AADSTS(\\d+).*", "$1"))))
				.put("timestamp", iso(System.currentTimeMillis())).put("trace_id", UUID.randomUUID().toString())
				.put("correlation_id", UUID.randomUUID().toString()));
	}

	// tokens carry their claims, signed with the client's secret: a stand-in started again on the same seed takes
	// the tokens that clients still hold from an earlier one
	private String sign(String kind, String clientId, String audience, long expiresAt) {
		// The tokens have two dot-separated parts: base64url JSON claims, then an HMAC-SHA256 over
		// them keyed by the tenant id and the client secret. They are not the three-part RS256
		// JWTs that Entra ID issues, so a client that decodes the access token as a JWT cannot
		// read them.
		String claims = Base64.getUrlEncoder().withoutPadding().encodeToString(new JSONObject().put("kind", kind)
				.put("cid", clientId).put("aud", audience).put("exp", expiresAt).put("jti", randomId(9)).toString()
				.getBytes(StandardCharsets.UTF_8));
		return claims + "." + signature(claims, clientId);
	}

	private String signature(String claims, String clientId) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec((tenantId + ":" + secretOf(clientId)).getBytes(StandardCharsets.UTF_8),
					"HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(claims.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String secretOf(String clientId) {
		return clientSecrets.containsKey(clientId) ? clientSecrets.get(clientId) : googleClients.get(clientId);
	}

	// the token's claims when it is one of ours, of that kind and not expired; else null
	private JSONObject verify(String token, String kind) {
		int dot = token.indexOf('.');
		try {
			JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.substring(0, dot)),
					StandardCharsets.UTF_8));
			String clientId = claims.getString("cid");
			boolean valid = secretOf(clientId) != null && kind.equals(claims.getString("kind"))
					&& claims.getLong("exp") > System.currentTimeMillis()
					&& signature(token.substring(0, dot), clientId).equals(token.substring(dot + 1));
			return valid ? claims : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private boolean bearer(Req req, String audience) {
		String authorization = req.header("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			return false;
		}
		JSONObject claims = verify(authorization.substring(7).trim(), "at");
		return claims != null && audience.equals(claims.getString("aud"));
	}

	// ---- SharePoint REST: a folder of a personal site's document library, with its subfolders (odata=verbose)

	private static final Pattern SP_FOLDER = Pattern
			.compile("(/personal/[^/]+)/_api/web/GetFolderByServerRelativeUrl\\('(.*)'\\)/?", Pattern.CASE_INSENSITIVE);

	private Reply sharePoint(Req req) {
		if (!bearer(req, sharePointUrl)) {
			return spError(401, "-2147024891, System.UnauthorizedAccessException", "Access denied.");
		}
		Matcher m = SP_FOLDER.matcher(req.path);
		if (!m.matches() || !"GET".equals(req.method)) {
			return spError(m.matches() ? 405 : 404, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException",
					"Unsupported request " + req.method + " " + req.path);
		}
		String folderPath = m.group(2).replace("''", "'").replaceAll("/+$", "");
		for (Site site : sites.values()) {
			if (!site.webUrl.equalsIgnoreCase(sharePointUrl + m.group(1))) {
				continue;
			}
			for (SpList list : site.lists) {
				String libraryPath = list.drive == null ? null : URI.create(list.drive.webUrl).getPath();
				if (libraryPath != null && (folderPath.equalsIgnoreCase(libraryPath)
						|| folderPath.toLowerCase(Locale.ROOT).startsWith(libraryPath.toLowerCase(Locale.ROOT) + "/"))) {
					Item folder = list.drive.lookup(folderPath.substring(libraryPath.length()));
					if (folder == null || !folder.folder) {
						break;
					}
					JSONArray folders = new JSONArray();
					for (Item child : folder.children.values()) {
						if (child.folder) {
							folders.put(spFolderJson(m.group(1), folderPath + "/" + child.name, child));
						}
					}
					// The subfolders are always expanded inline. SharePoint REST in odata=verbose
					// returns Folders as a __deferred link unless the request asks for
					// $expand=Folders.
					JSONObject d = spFolderJson(m.group(1), folderPath, folder).put("Folders",
							new JSONObject().put("results", folders));
					return Reply.json(200, new JSONObject().put("d", d));
				}
			}
		}
		return spError(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
	}

	private JSONObject spFolderJson(String sitePath, String serverRelativeUrl, Item folder) {
		String api = sharePointUrl + sitePath + "/_api/Web/GetFolderByServerRelativeUrl('"
				+ serverRelativeUrl.replace("'", "''").replace(" ", "%20") + "')";
		return new JSONObject().put("__metadata", new JSONObject().put("id", api).put("uri", api).put("type", "SP.Folder"))
				.put("Files", new JSONObject().put("__deferred", new JSONObject().put("uri", api + "/Files")))
				.put("StorageMetrics", new JSONObject().put("__deferred", new JSONObject().put("uri", api + "/StorageMetrics")))
				.put("Name", folder.name).put("ServerRelativeUrl", serverRelativeUrl).put("ItemCount", folder.children.size())
				.put("TimeCreated", iso(folder.created)).put("TimeLastModified", iso(folder.modified));
	}

	private static Reply spError(int status, String code, String message) {
		return Reply.json(status, new JSONObject().put("error", new JSONObject().put("code", code)
				.put("message", new JSONObject().put("lang", "en-US").put("value", message))));
	}

	// ---- Microsoft Graph

	private Reply graph(Req req) {
		if (req.path.startsWith(UPLOAD_SESSION_PATH)) {
			return uploadSessionFragment(req, req.path.substring(UPLOAD_SESSION_PATH.length()));
		}
		boolean beta;
		String path;
		if (req.path.startsWith("/v1.0/")) {
			beta = false;
			path = req.path.substring(5);
		} else if (req.path.startsWith("/beta/")) {
			beta = true;
			path = req.path.substring(5);
		} else {
			throw new GraphFail(400, "BadRequest", "Invalid version: " + req.path);
		}
		// Only the token's signature, expiry and audience are checked. Graph would also check the
		// application's permissions (roles) and answer 403 without them; here every token for
		// Graph reaches every user, drive and mailbox.
		if (!bearer(req, GRAPH_AUDIENCE)) {
			throw new GraphFail(401, "InvalidAuthenticationToken",
					req.header("Authorization") == null ? "Access token is empty." : "Access token validation failure.");
		}
		List<String> s = new ArrayList<>();
		int root = path.indexOf("/" + ROOT_PATH);
		if (root >= 0) {
			int start = root + 1 + ROOT_PATH.length();
			int end = path.indexOf(':', start);
			req.itemPath = end < 0 ? path.substring(start) : path.substring(start, end);
			addSegments(s, path.substring(0, root));
			s.add(ROOT_PATH);
			addSegments(s, end < 0 ? "" : path.substring(end + 1));
		} else {
			addSegments(s, path);
		}
		// actions and functions come with or without their namespace
		for (int i = 0; i < s.size(); i++) {
			if (s.get(i).startsWith("microsoft.graph.")) {
				s.set(i, s.get(i).substring("microsoft.graph.".length()));
			}
		}
		if (s.isEmpty()) {
			throw new GraphFail(400, "BadRequest", "Invalid request");
		}
		switch (s.get(0)) {
		case "users":
			return users(req, s.subList(1, s.size()), beta);
		case "drives":
			if (s.size() < 2) {
				throw new GraphFail(400, "BadRequest", "Unsupported request: drives without an id");
			}
			return driveRoute(req, drive(s.get(1)), s.subList(2, s.size()));
		case "sites":
			return sites(req, s.subList(1, s.size()));
		default:
			throw new GraphFail(400, "BadRequest", "Resource not found for the segment '" + s.get(0) + "'.");
		}
	}

	private static JSONObject graphError(String code, String message) {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("innerError",
				new JSONObject().put("date", iso(System.currentTimeMillis())).put("request-id", UUID.randomUUID().toString())));
	}

	private static GraphFail notFound(String what) {
		return new GraphFail(404, "itemNotFound", "The resource could not be found: " + what);
	}

	private static GraphFail badMethod(Req req) {
		return new GraphFail(405, "BadRequest", "Unsupported method " + req.method + " for " + req.path);
	}

	// a page of a collection: $top and $skiptoken, with @odata.nextLink to the next page
	private static Reply page(Req req, List<JSONObject> all, int defaultTop) {
		int top = req.query.containsKey("$top") ? Integer.parseInt(req.query.get("$top")) : defaultTop;
		int skip = req.query.containsKey("$skiptoken") ? Integer.parseInt(req.query.get("$skiptoken")) : 0;
		JSONArray value = new JSONArray();
		for (int i = skip; i < Math.min(all.size(), skip + top); i++) {
			value.put(all.get(i));
		}
		JSONObject answer = new JSONObject().put("value", value);
		if (skip + top < all.size()) {
			Map<String, String> next = new LinkedHashMap<>(req.query);
			next.put("$skiptoken", String.valueOf(skip + top));
			answer.put("@odata.nextLink", "https://" + GRAPH + req.rawPath + "?" + formatForm(next));
		}
		return Reply.json(200, answer);
	}

	// ---- users

	private static final class User {
		String id;
		String displayName;
		String givenName;
		String surname;
		String mail;
		String userPrincipalName;
		Site personalSite;
		Drive oneDrive;
		MailFolder mailboxRoot;
		final Map<String, Contact> contacts = new LinkedHashMap<>();
		final Map<String, JSONObject> tasks = new LinkedHashMap<>();
	}

	private static final class Contact {
		JSONObject fields;
		byte[] photo;
		String photoType;
	}

	private void seedUser(JSONObject seed) {
		User user = new User();
		user.id = seed.optString("id", UUID.randomUUID().toString());
		user.displayName = seed.optString("displayName", null);
		user.givenName = seed.optString("givenName", null);
		user.surname = seed.optString("surname", null);
		user.mail = seed.optString("mail", null);
		user.userPrincipalName = seed.optString("userPrincipalName", user.mail);
		String myHost = URI.create(sharePointUrl).getHost();
		Site site = new Site();
		site.id = myHost + "," + UUID.randomUUID() + "," + UUID.randomUUID();
		site.name = user.displayName;
		site.displayName = user.displayName;
		site.webUrl = sharePointUrl + "/personal/"
				+ user.userPrincipalName.toLowerCase(Locale.ROOT).replace('@', '_').replace('.', '_');
		site.owner = user;
		sites.put(site.id, site);
		user.personalSite = site;
		user.oneDrive = addList(site, "Documents", null, "documentLibrary").drive;
		seedDrive(user.oneDrive, seed.optJSONObject("oneDrive"));
		user.mailboxRoot = new MailFolder(newOutlookId(), "Top of Information Store", "IPF.Note", null);
		seedMailFolders(user.mailboxRoot, seed.optJSONArray("mailFolders"));
		for (Object contact : seed.optJSONArray("contacts", new JSONArray())) {
			JSONObject fields = new JSONObject(contact.toString());
			JSONObject photo = (JSONObject) fields.remove("photo");
			Contact created = addContact(user, fields);
			if (photo != null) {
				created.photo = Base64.getDecoder().decode(photo.getString("base64"));
				created.photoType = photo.optString("contentType", "image/jpeg");
			}
		}
		for (Object task : seed.optJSONArray("tasks", new JSONArray())) {
			addTask(user, new JSONObject(task.toString()));
		}
		users.put(user.id, user);
	}

	private User user(String idOrName) {
		User user = users.get(idOrName);
		if (user != null) {
			return user;
		}
		for (User candidate : users.values()) {
			if (idOrName.equalsIgnoreCase(candidate.userPrincipalName) || idOrName.equalsIgnoreCase(candidate.mail)) {
				return candidate;
			}
		}
		throw new GraphFail(404, "Request_ResourceNotFound", "Resource '" + idOrName
				+ "' does not exist or one of its queried reference-property objects are not present.");
	}

	private static JSONObject userJson(User user) {
		return new JSONObject().put("id", user.id).put("displayName", user.displayName).put("givenName", user.givenName)
				.put("surname", user.surname).put("mail", user.mail).put("userPrincipalName", user.userPrincipalName)
				.put("businessPhones", new JSONArray());
	}

	private Reply users(Req req, List<String> s, boolean beta) {
		if (s.isEmpty()) {
			if (!"GET".equals(req.method)) {
				throw badMethod(req);
			}
			List<JSONObject> found = new ArrayList<>();
			for (User user : users.values()) {
				if (matchesFilter(userJson(user), req.query.get("$filter"))) {
					found.add(userJson(user));
				}
			}
			return page(req, found, 100);
		}
		User user = user(s.get(0));
		if (s.size() == 1) {
			if (!"GET".equals(req.method)) {
				throw badMethod(req);
			}
			return Reply.json(200, userJson(user));
		}
		List<String> rest = s.subList(2, s.size());
		switch (s.get(1)) {
		case "drive":
			return driveRoute(req, user.oneDrive, rest);
		case "drives":
			if (rest.isEmpty()) {
				return page(req, drivesJson(user.personalSite), 200);
			}
			Drive drive = drive(rest.get(0));
			if (drive.site != user.personalSite) {
				throw notFound("drive " + rest.get(0) + " of user " + user.id);
			}
			return driveRoute(req, drive, rest.subList(1, rest.size()));
		case "mailFolders":
			return mailFolders(req, user, rest);
		case "messages":
			return messages(req, user, rest);
		case "contacts":
			return contacts(req, user, rest);
		case "translateExchangeIds":
			if (!"POST".equals(req.method)) {
				throw badMethod(req);
			}
			return translateExchangeIds(req.json());
		case "outlook":
			if (beta && !rest.isEmpty() && "tasks".equals(rest.get(0))) {
				return tasks(req, user, rest.subList(1, rest.size()));
			}
			throw new GraphFail(400, "BadRequest", "Resource not found for the segment 'outlook'.");
		default:
			throw new GraphFail(400, "BadRequest", "Resource not found for the segment '" + s.get(1) + "'.");
		}
	}

	// "$filter=mail eq 'a@b.com'" (clauses joined by " or "), compared without case as Graph does
	private static boolean matchesFilter(JSONObject entity, String filter) {
		if (filter == null || filter.trim().isEmpty()) {
			return true;
		}
		// Only "eq" clauses joined by "or" are understood, and anything else gets 400
		// Request_UnsupportedQuery here. Graph also takes operators such as startswith and in on
		// users.
		for (String clause : filter.split("(?i)\\s+or\\s+")) {
			Matcher matcher = FILTER.matcher(clause);
			if (!matcher.matches()) {
				throw new GraphFail(400, "Request_UnsupportedQuery", "Unsupported query: " + filter);
			}
			String value = matcher.group(2).replace("''", "'");
			if (value.equalsIgnoreCase(entity.optString(matcher.group(1), null))) {
				return true;
			}
		}
		return false;
	}

	// ---- sites, lists and drives

	private static final class Site {
		String id;
		String name;
		String displayName;
		String webUrl;
		User owner;
		// the application has no access to the site (seed "accessDenied": Graph answers 403 for it and its drives)
		boolean accessDenied;
		final long created = System.currentTimeMillis();
		final List<SpList> lists = new ArrayList<>();
	}

	private static final class SpList {
		String id;
		String displayName;
		String description;
		String template;
		Site site;
		Drive drive;
		final long created = System.currentTimeMillis();
	}

	private static final class Drive {
		String id;
		String name;
		String driveType;
		String webUrl;
		Site site;
		Item root;
		final Map<String, Item> items = new HashMap<>();
		final long created = System.currentTimeMillis();

		Item lookup(String path) {
			Item item = root;
			for (String name : path.split("/")) {
				if (name.isEmpty()) {
					continue;
				}
				item = item.folder ? item.children.get(name.toLowerCase(Locale.ROOT)) : null;
				if (item == null) {
					return null;
				}
			}
			return item;
		}

		String pathOf(Item item) {
			return item.parent == null ? "" : pathOf(item.parent) + "/" + item.name;
		}
	}

	private static final class Item {
		String id;
		String name;
		Item parent;
		boolean folder;
		byte[] content;
		long created;
		long modified;
		final Map<String, Item> children = new LinkedHashMap<>();

		Item child(String name) {
			return children.get(name.toLowerCase(Locale.ROOT));
		}

		long size() {
			if (!folder) {
				return content.length;
			}
			long size = 0;
			for (Item child : children.values()) {
				size += child.size();
			}
			return size;
		}
	}

	private void seedSite(JSONObject seed) {
		Site site = new Site();
		site.id = seed.optString("id", URI.create(seed.getString("webUrl")).getHost() + "," + UUID.randomUUID() + ","
				+ UUID.randomUUID());
		site.name = seed.getString("name");
		site.displayName = seed.optString("displayName", site.name);
		site.webUrl = seed.getString("webUrl");
		site.accessDenied = seed.optBoolean("accessDenied", false);
		sites.put(site.id, site);
		for (Object library : seed.optJSONArray("libraries", new JSONArray())) {
			JSONObject lib = (JSONObject) library;
			SpList list = addList(site, lib.getString("displayName"), lib.optString("description", null),
					"documentLibrary");
			seedDrive(list.drive, lib);
		}
	}

	// a list of the site; a document library gets its drive, a personal site's "Documents" is its owner's OneDrive
	private SpList addList(Site site, String displayName, String description, String template) {
		SpList list = new SpList();
		list.id = UUID.randomUUID().toString();
		list.displayName = displayName;
		list.description = description;
		list.template = template;
		list.site = site;
		if ("documentLibrary".equals(template)) {
			Drive drive = new Drive();
			drive.id = "b!" + randomId(48);
			boolean oneDrive = site.owner != null && site.lists.isEmpty();
			drive.name = oneDrive ? "OneDrive" : displayName;
			drive.driveType = site.owner != null ? "business" : "documentLibrary";
			drive.webUrl = site.webUrl + "/" + encodePath(site.owner == null && "Documents".equals(displayName)
					? "Shared Documents" : displayName);
			drive.site = site;
			drive.root = new Item();
			drive.root.id = newItemId();
			drive.root.name = "root";
			drive.root.folder = true;
			drive.root.created = drive.created;
			drive.root.modified = drive.created;
			drive.items.put(drive.root.id, drive.root);
			drives.put(drive.id, drive);
			list.drive = drive;
		}
		site.lists.add(list);
		return list;
	}

	private void seedDrive(Drive drive, JSONObject seed) {
		if (seed == null) {
			return;
		}
		for (Object folder : seed.optJSONArray("folders", new JSONArray())) {
			folders(drive, (String) folder);
		}
		for (Object file : seed.optJSONArray("files", new JSONArray())) {
			JSONObject f = (JSONObject) file;
			String path = f.getString("path");
			int slash = path.lastIndexOf('/');
			putFile(drive, folders(drive, slash < 0 ? "" : path.substring(0, slash)), path.substring(slash + 1),
					content(f), "replace");
		}
	}

	private Drive drive(String id) {
		Drive drive = drives.get(id);
		if (drive == null) {
			throw notFound("drive " + id);
		}
		accessible(drive.site);
		return drive;
	}

	private Site site(String id) {
		// Sites are found only by their exact ids. Graph also resolves "root" and the
		// "{hostname}:/{server-relative path}" form, which end in 404 here.
		Site site = sites.get(id);
		if (site == null) {
			throw new GraphFail(404, "itemNotFound", "Requested site could not be found");
		}
		return accessible(site);
	}

	private static Site accessible(Site site) {
		if (site.accessDenied) {
			throw new GraphFail(403, "accessDenied", "Access denied");
		}
		return site;
	}

	private static JSONObject siteJson(Site site) {
		return new JSONObject().put("id", site.id).put("name", site.name).put("displayName", site.displayName)
				.put("webUrl", site.webUrl).put("createdDateTime", iso(site.created))
				.put("siteCollection", new JSONObject().put("hostname", URI.create(site.webUrl).getHost()));
	}

	private static JSONObject listJson(SpList list) {
		return new JSONObject().put("id", list.id).put("name", list.displayName.replace(" ", ""))
				.put("displayName", list.displayName).put("description", list.description)
				.put("createdDateTime", iso(list.created))
				.put("webUrl", list.drive != null ? list.drive.webUrl : list.site.webUrl + "/Lists/" + encodePath(list.displayName))
				.put("list", new JSONObject().put("template", list.template).put("hidden", false)
						.put("contentTypesEnabled", false));
	}

	private static JSONObject driveJson(Drive drive) {
		JSONObject owner = drive.site.owner != null
				? new JSONObject().put("user", new JSONObject().put("id", drive.site.owner.id)
						.put("displayName", drive.site.owner.displayName))
				: new JSONObject().put("group", new JSONObject().put("displayName", drive.site.displayName));
		long used = drive.root.size();
		// The quota is fixed at 1 TiB whatever the tenant. deleted is always 0, because deletes
		// bypass any recycle bin, and state is always normal.
		long total = 1024L * 1024 * 1024 * 1024;
		return new JSONObject().put("id", drive.id).put("name", drive.name).put("driveType", drive.driveType)
				.put("webUrl", drive.webUrl).put("createdDateTime", iso(drive.created)).put("owner", owner)
				.put("quota", new JSONObject().put("total", total).put("used", used).put("remaining", total - used)
						.put("deleted", 0).put("state", "normal"));
	}

	private static List<JSONObject> drivesJson(Site site) {
		List<JSONObject> drives = new ArrayList<>();
		for (SpList list : site.lists) {
			if (list.drive != null) {
				drives.add(driveJson(list.drive));
			}
		}
		return drives;
	}

	private Reply sites(Req req, List<String> s) {
		if (s.isEmpty()) {
			if (!"GET".equals(req.method)) {
				throw badMethod(req);
			}
			String search = req.query.get("search");
			List<JSONObject> found = new ArrayList<>();
			for (Site site : sites.values()) {
				if (search == null || search.equals("*")
						|| site.displayName.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
					found.add(siteJson(site));
				}
			}
			return page(req, found, 200);
		}
		Site site = site(s.get(0));
		if (s.size() == 1) {
			if (!"GET".equals(req.method)) {
				throw badMethod(req);
			}
			return Reply.json(200, siteJson(site));
		}
		List<String> rest = s.subList(2, s.size());
		switch (s.get(1)) {
		case "drive":
			for (SpList list : site.lists) {
				if (list.drive != null) {
					return driveRoute(req, list.drive, rest);
				}
			}
			throw notFound("drive of site " + site.id);
		case "drives":
			if (rest.isEmpty()) {
				return page(req, drivesJson(site), 200);
			}
			Drive drive = drive(rest.get(0));
			if (drive.site != site) {
				throw notFound("drive " + rest.get(0) + " of site " + site.id);
			}
			return driveRoute(req, drive, rest.subList(1, rest.size()));
		case "lists":
			return lists(req, site, rest);
		default:
			throw new GraphFail(400, "BadRequest", "Resource not found for the segment '" + s.get(1) + "'.");
		}
	}

	private Reply lists(Req req, Site site, List<String> s) {
		if (s.isEmpty()) {
			if ("GET".equals(req.method)) {
				List<JSONObject> lists = new ArrayList<>();
				for (SpList list : site.lists) {
					lists.add(listJson(list));
				}
				return page(req, lists, 200);
			}
			if (!"POST".equals(req.method)) {
				throw badMethod(req);
			}
			JSONObject body = req.json();
			String displayName = body.optString("displayName", "");
			if (displayName.isEmpty()) {
				throw new GraphFail(400, "invalidRequest", "A list needs a displayName.");
			}
			for (SpList list : site.lists) {
				if (list.displayName.equalsIgnoreCase(displayName)) {
					throw new GraphFail(409, "nameAlreadyExists", "A list, survey, discussion board, or document library with the specified title already exists in this Web site.");
				}
			}
			JSONObject info = body.optJSONObject("list");
			String template = info == null ? "genericList" : info.optString("template", "genericList");
			return Reply.json(201, listJson(addList(site, displayName, body.optString("description", null), template)));
		}
		SpList found = null;
		for (SpList list : site.lists) {
			if (list.id.equals(s.get(0)) || list.displayName.equalsIgnoreCase(s.get(0))) {
				found = list;
			}
		}
		if (found == null) {
			throw notFound("list " + s.get(0));
		}
		if (s.size() == 1) {
			if (!"GET".equals(req.method)) {
				throw badMethod(req);
			}
			return Reply.json(200, listJson(found));
		}
		if ("drive".equals(s.get(1)) && found.drive != null) {
			return driveRoute(req, found.drive, s.subList(2, s.size()));
		}
		throw new GraphFail(400, "BadRequest", "Resource not found for the segment '" + s.get(1) + "'.");
	}

	// ---- drive items

	private Reply driveRoute(Req req, Drive drive, List<String> s) {
		if (s.isEmpty()) {
			if (!"GET".equals(req.method)) {
				throw badMethod(req);
			}
			return Reply.json(200, driveJson(drive));
		}
		String first = s.get(0);
		Matcher search = SEARCH.matcher(first);
		if (search.matches()) {
			return search(req, drive, drive.root, search.group(1).replace("''", "'"));
		}
		if ("root".equals(first)) {
			return itemRoute(req, drive, drive.root, null, s.subList(1, s.size()));
		}
		if (ROOT_PATH.equals(first)) {
			return itemRoute(req, drive, drive.lookup(req.itemPath), req.itemPath, s.subList(1, s.size()));
		}
		if ("items".equals(first) && s.size() >= 2) {
			Item item = drive.items.get(s.get(1));
			if (item == null) {
				throw notFound("item " + s.get(1));
			}
			return itemRoute(req, drive, item, null, s.subList(2, s.size()));
		}
		throw new GraphFail(400, "BadRequest", "Resource not found for the segment '" + first + "'.");
	}

	// item: the addressed item, null when addressed by a path (itemPath) that does not exist
	private Reply itemRoute(Req req, Drive drive, Item item, String itemPath, List<String> s) {
		String what = itemPath != null ? "path " + itemPath : "item";
		if (s.isEmpty()) {
			if ("GET".equals(req.method)) {
				return Reply.json(200, itemJson(drive, existing(item, what)));
			}
			if ("DELETE".equals(req.method)) {
				delete(drive, existing(item, what));
				return Reply.empty(204);
			}
			// Only GET and DELETE are served on an item itself. PATCH, which Graph uses to rename
			// or move a driveItem, gets 405 here.
			throw badMethod(req);
		}
		String op = s.get(0);
		Matcher search = SEARCH.matcher(op);
		if (search.matches() && "GET".equals(req.method)) {
			return search(req, drive, existing(item, what), search.group(1).replace("''", "'"));
		}
		if ("content".equals(op) && s.size() == 1) {
			if ("GET".equals(req.method)) {
				Item file = existing(item, what);
				if (file.folder) {
					throw new GraphFail(400, "invalidRequest", "A folder has no content.");
				}
				return new Reply(200, mimeType(file.name), file.content);
			}
			if (!"PUT".equals(req.method)) {
				throw badMethod(req);
			}
			String conflict = req.query.getOrDefault("@microsoft.graph.conflictBehavior", "replace");
			if (item != null) {
				if (item.folder) {
					throw new GraphFail(409, "nameAlreadyExists", "A folder of that name exists.");
				}
				return putFile(drive, item.parent, item.name, req.body, conflict);
			}
			String[] parentAndName = splitPath(itemPath);
			return putFile(drive, folders(drive, parentAndName[0]), parentAndName[1], req.body, conflict);
		}
		if ("children".equals(op)) {
			Item folder = existing(item, what);
			if (!folder.folder) {
				throw new GraphFail(400, "invalidRequest", "The item is not a folder.");
			}
			if (s.size() == 1 && "GET".equals(req.method)) {
				List<JSONObject> children = new ArrayList<>();
				for (Item child : folder.children.values()) {
					children.add(itemJson(drive, child));
				}
				return page(req, children, 200);
			}
			if (s.size() == 1 && "POST".equals(req.method)) {
				return createFolder(drive, folder, req.json());
			}
			if (s.size() == 3 && "content".equals(s.get(2)) && "PUT".equals(req.method)) {
				return putFile(drive, folder, s.get(1), req.body,
						req.query.getOrDefault("@microsoft.graph.conflictBehavior", "replace"));
			}
			throw badMethod(req);
		}
		if ("createUploadSession".equals(op) && s.size() == 1) {
			if (!"POST".equals(req.method)) {
				throw badMethod(req);
			}
			JSONObject properties = req.json().optJSONObject("item");
			String conflict = properties == null ? "replace"
					: properties.optString("@microsoft.graph.conflictBehavior", "replace");
			String[] parentAndName = item != null ? new String[] { drive.pathOf(item.parent), item.name }
					: splitPath(itemPath);
			if (item != null && ("fail".equals(conflict) || item.folder)) {
				throw new GraphFail(409, "nameAlreadyExists", "The specified item name already exists.");
			}
			validName(parentAndName[1]);
			UploadSession session = new UploadSession();
			session.id = randomId(32);
			session.drive = drive;
			session.folderPath = parentAndName[0];
			session.name = parentAndName[1];
			session.conflict = conflict;
			session.expires = System.currentTimeMillis() + 3600 * 1000L;
			uploadSessions.put(session.id, session);
			// The uploadUrl points back at graph.microsoft.com/uploadSession/. Graph hands out
			// upload URLs on the drive's own storage host, so clients must use uploadUrl as given
			// and not build it.
			return Reply.json(200, new JSONObject().put("uploadUrl", "https://" + GRAPH + UPLOAD_SESSION_PATH + session.id)
					.put("expirationDateTime", iso(session.expires)).put("nextExpectedRanges", new JSONArray().put("0-")));
		}
		throw new GraphFail(400, "BadRequest", "Resource not found for the segment '" + op + "'.");
	}

	private static Item existing(Item item, String what) {
		if (item == null) {
			throw notFound(what);
		}
		return item;
	}

	private static String[] splitPath(String path) {
		String trimmed = path.replaceAll("^/+|/+$", "");
		int slash = trimmed.lastIndexOf('/');
		return new String[] { slash < 0 ? "" : trimmed.substring(0, slash), trimmed.substring(slash + 1) };
	}

	private static void validName(String name) {
		boolean valid = !name.trim().isEmpty() && !name.endsWith(".");
		for (char c : name.toCharArray()) {
			valid &= INVALID_NAME_CHARS.indexOf(c) < 0;
		}
		if (!valid) {
			throw new GraphFail(400, "invalidRequest", "The provided name contains invalid characters: " + name);
		}
	}

	// the folder at the path, made with its missing parents as an upload to a path does
	private Item folders(Drive drive, String path) {
		Item folder = drive.root;
		for (String name : path.split("/")) {
			if (name.isEmpty()) {
				continue;
			}
			Item child = folder.child(name);
			if (child == null) {
				validName(name);
				child = addItem(drive, folder, name, true, null);
			} else if (!child.folder) {
				throw new GraphFail(409, "nameAlreadyExists", "A file of that name is in the way: " + name);
			}
			folder = child;
		}
		return folder;
	}

	private static Item addItem(Drive drive, Item parent, String name, boolean folder, byte[] content) {
		Item item = new Item();
		item.id = newItemId();
		item.name = name;
		item.parent = parent;
		item.folder = folder;
		item.content = content;
		item.created = System.currentTimeMillis();
		item.modified = item.created;
		parent.children.put(name.toLowerCase(Locale.ROOT), item);
		parent.modified = item.created;
		drive.items.put(item.id, item);
		return item;
	}

	private static Reply putFile(Drive drive, Item folder, String name, byte[] content, String conflict) {
		validName(name);
		Item existing = folder.child(name);
		if (existing != null) {
			if (existing.folder || "fail".equals(conflict)) {
				throw new GraphFail(409, "nameAlreadyExists", "The specified item name already exists.");
			}
			if (!"rename".equals(conflict)) {
				existing.content = content;
				existing.modified = System.currentTimeMillis();
				return Reply.json(200, itemJson(drive, existing));
			}
			String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
			String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
			for (int i = 1; folder.child(name) != null; i++) {
				name = base + " " + i + extension;
			}
		}
		return Reply.json(201, itemJson(drive, addItem(drive, folder, name, false, content)));
	}

	private static Reply createFolder(Drive drive, Item parent, JSONObject body) {
		String name = body.optString("name", "");
		if (!body.has("folder")) {
			throw new GraphFail(400, "invalidRequest", "Only folders can be created this way.");
		}
		validName(name);
		String conflict = body.optString("@microsoft.graph.conflictBehavior", "fail");
		Item existing = parent.child(name);
		if (existing != null) {
			if ("replace".equals(conflict) && existing.folder) {
				return Reply.json(200, itemJson(drive, existing));
			}
			if (!"rename".equals(conflict)) {
				throw new GraphFail(409, "nameAlreadyExists", "The specified item name already exists.");
			}
			String base = name;
			for (int i = 1; parent.child(name) != null; i++) {
				name = base + " " + i;
			}
		}
		return Reply.json(201, itemJson(drive, addItem(drive, parent, name, true, null)));
	}

	private static void delete(Drive drive, Item item) {
		if (item.parent == null) {
			throw new GraphFail(403, "accessDenied", "The root of a drive cannot be deleted.");
		}
		// The item and its subtree are removed for good. OneDrive and SharePoint move a deleted
		// driveItem to the recycle bin, from where it can be restored.
		item.parent.children.remove(item.name.toLowerCase(Locale.ROOT));
		item.parent.modified = System.currentTimeMillis();
		forget(drive, item);
	}

	private static void forget(Drive drive, Item item) {
		drive.items.remove(item.id);
		for (Item child : item.children.values()) {
			forget(drive, child);
		}
	}

	private static Reply search(Req req, Drive drive, Item under, String query) {
		List<JSONObject> found = new ArrayList<>();
		collect(drive, under, query.toLowerCase(Locale.ROOT), found);
		return page(req, found, 200);
	}

	private static void collect(Drive drive, Item folder, String query, List<JSONObject> found) {
		for (Item child : folder.children.values()) {
			// A match is a case-insensitive substring of the item name only. Graph's drive search
			// also looks at file content and other metadata.
			if (child.name.toLowerCase(Locale.ROOT).contains(query)) {
				found.add(itemJson(drive, child));
			}
			if (child.folder) {
				collect(drive, child, query, found);
			}
		}
	}

	private static JSONObject itemJson(Drive drive, Item item) {
		String path = drive.pathOf(item);
		JSONObject parentReference = new JSONObject().put("driveId", drive.id).put("driveType", drive.driveType);
		if (item.parent != null) {
			parentReference.put("id", item.parent.id).put("path", "/drives/" + drive.id + "/root:" + drive.pathOf(item.parent));
		}
		// The eTag stays at version 1 even when putFile replaces the content, and no cTag is
		// given. Graph changes the eTag with each change and reports a cTag for content changes.
		JSONObject json = new JSONObject().put("id", item.id).put("name", item.name)
				.put("createdDateTime", iso(item.created)).put("lastModifiedDateTime", iso(item.modified))
				.put("webUrl", drive.webUrl + encodePath(path)).put("size", item.size())
				.put("eTag", "\"{" + item.id + "},1\"").put("parentReference", parentReference);
		if (item.folder) {
			json.put("folder", new JSONObject().put("childCount", item.children.size()));
			if (item.parent == null) {
				json.put("root", new JSONObject());
			}
		} else {
			json.put("file", new JSONObject().put("mimeType", mimeType(item.name)));
		}
		return json;
	}

	// ---- upload sessions (their uploadUrl needs no token, as SharePoint's does not)

	private static final class UploadSession {
		String id;
		Drive drive;
		String folderPath;
		String name;
		String conflict;
		long expires;
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
	}

	private Reply uploadSessionFragment(Req req, String id) {
		UploadSession session = uploadSessions.get(id);
		if (session == null || session.expires < System.currentTimeMillis()) {
			throw new GraphFail(404, "itemNotFound", "The upload session was not found or has expired.");
		}
		if ("DELETE".equals(req.method)) {
			uploadSessions.remove(id);
			return Reply.empty(204);
		}
		// Only PUT (a fragment) and DELETE (cancel) are served. A GET on the uploadUrl, which
		// Graph answers with the expirationDateTime and nextExpectedRanges of the session, gets
		// 405 here.
		if (!"PUT".equals(req.method)) {
			throw badMethod(req);
		}
		Matcher range = CONTENT_RANGE.matcher(String.valueOf(req.header("Content-Range")));
		if (!range.matches()) {
			throw new GraphFail(400, "invalidRequest", "Content-Range is missing or malformed.");
		}
		long from = Long.parseLong(range.group(1));
		long to = Long.parseLong(range.group(2));
		long total = Long.parseLong(range.group(3));
		if (from != session.received.size() || to < from || to >= total) {
			throw new GraphFail(416, "invalidRange", "The fragment does not start at the next expected byte "
					+ session.received.size() + ".");
		}
		if (req.body.length != to - from + 1) {
			throw new GraphFail(400, "invalidRequest", "The fragment's length does not match its Content-Range.");
		}
		session.received.write(req.body, 0, req.body.length);
		if (to + 1 < total) {
			return Reply.json(202, new JSONObject().put("expirationDateTime", iso(session.expires))
					.put("nextExpectedRanges", new JSONArray().put((to + 1) + "-")));
		}
		uploadSessions.remove(id);
		return putFile(session.drive, folders(session.drive, session.folderPath), session.name,
				session.received.toByteArray(), session.conflict);
	}

	// ---- mailboxes

	private static final class MailFolder {
		final String id;
		final String displayName;
		final String folderClass;
		final MailFolder parent;
		final List<MailFolder> children = new ArrayList<>();
		final Map<String, Message> messages = new LinkedHashMap<>();
		long changed;

		MailFolder(String id, String displayName, String folderClass, MailFolder parent) {
			this.id = id;
			this.displayName = displayName;
			this.folderClass = folderClass;
			this.parent = parent;
		}
	}

	private static final class Message {
		String id;
		MailFolder folder;
		String subject;
		JSONObject from;
		JSONArray to = new JSONArray();
		JSONArray cc = new JSONArray();
		JSONArray bcc = new JSONArray();
		String bodyType = "text";
		String body = "";
		long sent;
		long received;
		boolean read;
		byte[] mime;
		final List<Attachment> attachments = new ArrayList<>();
	}

	private static final class Attachment {
		String id;
		String name;
		String contentType;
		byte[] content;
	}

	private static final Map<String, String> WELL_KNOWN_FOLDERS = new HashMap<>();

	static {
		WELL_KNOWN_FOLDERS.put("inbox", "Inbox");
		WELL_KNOWN_FOLDERS.put("sentitems", "Sent Items");
		WELL_KNOWN_FOLDERS.put("drafts", "Drafts");
		WELL_KNOWN_FOLDERS.put("deleteditems", "Deleted Items");
		WELL_KNOWN_FOLDERS.put("junkemail", "Junk Email");
		WELL_KNOWN_FOLDERS.put("outbox", "Outbox");
		WELL_KNOWN_FOLDERS.put("archive", "Archive");
	}

	private void seedMailFolders(MailFolder parent, JSONArray seeds) {
		for (Object seed : seeds == null ? new JSONArray() : seeds) {
			JSONObject f = (JSONObject) seed;
			MailFolder folder = addMailFolder(parent, f.getString("displayName"), f.optString("folderClass", "IPF.Note"));
			for (Object message : f.optJSONArray("messages", new JSONArray())) {
				addMessage(folder, seedMessage((JSONObject) message));
			}
			seedMailFolders(folder, f.optJSONArray("childFolders"));
		}
	}

	private MailFolder addMailFolder(MailFolder parent, String displayName, String folderClass) {
		MailFolder folder = new MailFolder(newOutlookId(), displayName, folderClass, parent);
		folder.changed = ++changeCounter;
		parent.children.add(folder);
		parent.changed = ++changeCounter;
		return folder;
	}

	private void addMessage(MailFolder folder, Message message) {
		message.id = newOutlookId();
		message.folder = folder;
		for (Attachment attachment : message.attachments) {
			attachment.id = newOutlookId();
		}
		folder.messages.put(message.id, message);
		folder.changed = ++changeCounter;
	}

	private static Message seedMessage(JSONObject seed) {
		Message message = new Message();
		message.subject = seed.optString("subject", "");
		message.from = seed.optJSONObject("from");
		message.to = seed.optJSONArray("toRecipients", new JSONArray());
		message.cc = seed.optJSONArray("ccRecipients", new JSONArray());
		message.bcc = seed.optJSONArray("bccRecipients", new JSONArray());
		JSONObject body = seed.optJSONObject("body");
		if (body != null) {
			message.bodyType = body.optString("contentType", "text");
			message.body = body.optString("content", "");
		}
		message.sent = seed.has("sentDateTime") ? Instant.parse(seed.getString("sentDateTime")).toEpochMilli()
				: System.currentTimeMillis();
		message.received = seed.has("receivedDateTime") ? Instant.parse(seed.getString("receivedDateTime")).toEpochMilli()
				: message.sent;
		message.read = seed.optBoolean("isRead", false);
		for (Object attachment : seed.optJSONArray("attachments", new JSONArray())) {
			JSONObject a = (JSONObject) attachment;
			Attachment added = new Attachment();
			added.name = a.getString("name");
			added.contentType = a.optString("contentType", mimeType(added.name));
			added.content = content(a);
			message.attachments.add(added);
		}
		return message;
	}

	private MailFolder mailFolder(User user, String id) {
		String wellKnown = id.toLowerCase(Locale.ROOT);
		if ("msgfolderroot".equals(wellKnown) || user.mailboxRoot.id.equals(id)) {
			return user.mailboxRoot;
		}
		MailFolder folder = findFolder(user.mailboxRoot, id, WELL_KNOWN_FOLDERS.get(wellKnown));
		if (folder == null) {
			throw new GraphFail(404, "ErrorItemNotFound", "The specified object was not found in the store.");
		}
		return folder;
	}

	// by id, or (a well-known name) by its display name among the top folders
	private static MailFolder findFolder(MailFolder under, String id, String topName) {
		for (MailFolder child : under.children) {
			if (child.id.equals(id) || (topName != null && child.displayName.equalsIgnoreCase(topName))) {
				return child;
			}
			MailFolder found = topName != null ? null : findFolder(child, id, null);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void descendants(MailFolder folder, List<MailFolder> into) {
		for (MailFolder child : folder.children) {
			into.add(child);
			descendants(child, into);
		}
	}

	private static JSONObject folderJson(MailFolder folder) {
		int unread = 0;
		for (Message message : folder.messages.values()) {
			unread += message.read ? 0 : 1;
		}
		// The mailbox root has no parent here, so each call makes up a new random parentFolderId
		// for it. Graph returns the same id every time.
		return new JSONObject().put("id", folder.id).put("displayName", folder.displayName)
				.put("parentFolderId", folder.parent == null ? newOutlookId() : folder.parent.id)
				.put("childFolderCount", folder.children.size()).put("unreadItemCount", unread)
				.put("totalItemCount", folder.messages.size()).put("isHidden", false);
	}

	private Reply mailFolders(Req req, User user, List<String> s) {
		if (s.isEmpty() || (s.size() == 1 && "delta".equals(s.get(0)))) {
			return s.isEmpty() ? childFolders(req, user.mailboxRoot) : folderDelta(req, user.mailboxRoot);
		}
		MailFolder folder = mailFolder(user, s.get(0));
		if (s.size() == 1) {
			if (!"GET".equals(req.method)) {
				throw badMethod(req);
			}
			return Reply.json(200, folderJson(folder));
		}
		switch (s.get(1)) {
		case "childFolders":
			if (s.size() == 2) {
				return childFolders(req, folder);
			}
			if (s.size() == 3 && "delta".equals(s.get(2))) {
				return folderDelta(req, folder);
			}
			return mailFolders(req, user, s.subList(2, s.size()));
		case "messages":
			if (s.size() == 2 && "GET".equals(req.method)) {
				List<JSONObject> messages = new ArrayList<>();
				for (Message message : folder.messages.values()) {
					messages.add(messageJson(message));
				}
				return page(req, messages, 10);
			}
			return messages(req, user, s.subList(2, s.size()));
		default:
			throw new GraphFail(400, "BadRequest", "Resource not found for the segment '" + s.get(1) + "'.");
		}
	}

	private Reply childFolders(Req req, MailFolder folder) {
		if ("POST".equals(req.method)) {
			String displayName = req.json().optString("displayName", "");
			for (MailFolder child : folder.children) {
				if (child.displayName.equalsIgnoreCase(displayName)) {
					throw new GraphFail(409, "ErrorFolderExists", "A folder with the specified name already exists.");
				}
			}
			if (displayName.isEmpty()) {
				throw new GraphFail(400, "ErrorInvalidRequest", "A folder needs a displayName.");
			}
			return Reply.json(201, folderJson(addMailFolder(folder, displayName, "IPF.Note")));
		}
		if (!"GET".equals(req.method)) {
			throw badMethod(req);
		}
		List<JSONObject> children = new ArrayList<>();
		for (MailFolder child : folder.children) {
			children.add(folderJson(child));
		}
		return page(req, children, 10);
	}

	// all folders below, or with $deltatoken those changed since; one page ending in @odata.deltaLink
	private Reply folderDelta(Req req, MailFolder folder) {
		if (!"GET".equals(req.method)) {
			throw badMethod(req);
		}
		long since = req.query.containsKey("$deltatoken") ? Long.parseLong(req.query.get("$deltatoken")) : -1;
		List<MailFolder> all = new ArrayList<>();
		descendants(folder, all);
		JSONArray value = new JSONArray();
		for (MailFolder changed : all) {
			if (changed.changed > since) {
				value.put(folderJson(changed));
			}
		}
		return Reply.json(200, new JSONObject().put("value", value).put("@odata.deltaLink",
				"https://" + GRAPH + req.rawPath + "?$deltatoken=" + changeCounter));
	}

	private Message message(User user, String id) {
		List<MailFolder> folders = new ArrayList<>();
		descendants(user.mailboxRoot, folders);
		for (MailFolder folder : folders) {
			Message message = folder.messages.get(id);
			if (message != null) {
				return message;
			}
		}
		throw new GraphFail(404, "ErrorItemNotFound", "The specified object was not found in the store.");
	}

	private static JSONObject recipient(JSONObject address) {
		return new JSONObject().put("emailAddress", new JSONObject().put("name", address.optString("name", null))
				.put("address", address.optString("address", null)));
	}

	private static JSONArray recipients(JSONArray addresses) {
		JSONArray recipients = new JSONArray();
		for (Object address : addresses) {
			recipients.put(recipient((JSONObject) address));
		}
		return recipients;
	}

	private static JSONObject messageJson(Message message) {
		String preview = message.body.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		JSONObject json = new JSONObject().put("id", message.id).put("subject", message.subject)
				.put("createdDateTime", iso(message.received)).put("lastModifiedDateTime", iso(message.received))
				.put("receivedDateTime", iso(message.received)).put("sentDateTime", iso(message.sent))
				.put("hasAttachments", !message.attachments.isEmpty()).put("isRead", message.read)
				.put("isDraft", false).put("importance", "normal").put("parentFolderId", message.folder.id)
				.put("internetMessageId", "<" + message.id.substring(0, 16) + "@stand-in>")
				.put("bodyPreview", preview.length() > 255 ? preview.substring(0, 255) : preview)
				.put("body", new JSONObject().put("contentType", message.bodyType).put("content", message.body))
				.put("toRecipients", recipients(message.to)).put("ccRecipients", recipients(message.cc))
				.put("bccRecipients", recipients(message.bcc));
		if (message.from != null) {
			json.put("from", recipient(message.from)).put("sender", recipient(message.from));
		}
		return json;
	}

	private static JSONObject attachmentJson(Attachment attachment) {
		return new JSONObject().put("@odata.type", "#microsoft.graph.fileAttachment").put("id", attachment.id)
				.put("name", attachment.name).put("contentType", attachment.contentType)
				.put("size", attachment.content.length).put("isInline", false)
				.put("contentBytes", Base64.getEncoder().encodeToString(attachment.content));
	}

	private Reply messages(Req req, User user, List<String> s) {
		if (s.isEmpty()) {
			if (!"GET".equals(req.method)) {
				throw badMethod(req);
			}
			List<MailFolder> folders = new ArrayList<>();
			descendants(user.mailboxRoot, folders);
			List<JSONObject> messages = new ArrayList<>();
			for (MailFolder folder : folders) {
				for (Message message : folder.messages.values()) {
					messages.add(messageJson(message));
				}
			}
			return page(req, messages, 10);
		}
		Message message = message(user, s.get(0));
		if (s.size() == 1) {
			if ("GET".equals(req.method)) {
				return Reply.json(200, messageJson(message));
			}
			if ("DELETE".equals(req.method)) {
				message.folder.messages.remove(message.id);
				message.folder.changed = ++changeCounter;
				return Reply.empty(204);
			}
			throw badMethod(req);
		}
		if ("$value".equals(s.get(1)) && s.size() == 2 && "GET".equals(req.method)) {
			return new Reply(200, "message/rfc822", message.mime != null ? message.mime : mime(message));
		}
		if (!"attachments".equals(s.get(1)) || !"GET".equals(req.method)) {
			throw new GraphFail(400, "BadRequest", "Unsupported request " + req.method + " " + req.path);
		}
		if (s.size() == 2) {
			List<JSONObject> attachments = new ArrayList<>();
			for (Attachment attachment : message.attachments) {
				attachments.add(attachmentJson(attachment));
			}
			return page(req, attachments, 100);
		}
		Attachment found = null;
		for (Attachment attachment : message.attachments) {
			if (attachment.id.equals(s.get(2))) {
				found = attachment;
			}
		}
		if (found == null) {
			throw new GraphFail(404, "ErrorItemNotFound", "The specified object was not found in the store.");
		}
		if (s.size() == 3) {
			return Reply.json(200, attachmentJson(found));
		}
		if (s.size() == 4 && "$value".equals(s.get(3))) {
			return new Reply(200, found.contentType, found.content);
		}
		throw new GraphFail(400, "BadRequest", "Unsupported request " + req.method + " " + req.path);
	}

	// the message as RFC 822 text, for messages that did not come as MIME
	private static byte[] mime(Message message) {
		StringBuilder mime = new StringBuilder();
		if (message.from != null) {
			mime.append("From: ").append(address(message.from)).append("\r\n");
		}
		appendAddresses(mime, "To", message.to);
		appendAddresses(mime, "Cc", message.cc);
		mime.append("Subject: ").append(encodeWord(message.subject)).append("\r\n");
		mime.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
				ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.sent), ZoneOffset.UTC))).append("\r\n");
		mime.append("Message-ID: <").append(message.id, 0, 16).append("@stand-in>\r\n");
		mime.append("MIME-Version: 1.0\r\n");
		String bodyType = "html".equalsIgnoreCase(message.bodyType) ? "text/html" : "text/plain";
		String bodyPart = "Content-Type: " + bodyType + "; charset=\"utf-8\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
				+ Base64.getMimeEncoder().encodeToString(message.body.getBytes(StandardCharsets.UTF_8)) + "\r\n";
		if (message.attachments.isEmpty()) {
			mime.append(bodyPart);
		} else {
			String boundary = "_stand-in_" + message.id.substring(4, 20);
			mime.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
			mime.append("--").append(boundary).append("\r\n").append(bodyPart);
			for (Attachment attachment : message.attachments) {
				mime.append("--").append(boundary).append("\r\n");
				mime.append("Content-Type: ").append(attachment.contentType).append("; name=\"").append(attachment.name)
						.append("\"\r\n");
				mime.append("Content-Disposition: attachment; filename=\"").append(attachment.name).append("\"\r\n");
				mime.append("Content-Transfer-Encoding: base64\r\n\r\n");
				mime.append(Base64.getMimeEncoder().encodeToString(attachment.content)).append("\r\n");
			}
			mime.append("--").append(boundary).append("--\r\n");
		}
		return mime.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void appendAddresses(StringBuilder mime, String header, JSONArray addresses) {
		if (addresses.length() == 0) {
			return;
		}
		List<String> formatted = new ArrayList<>();
		for (Object address : addresses) {
			formatted.add(address((JSONObject) address));
		}
		mime.append(header).append(": ").append(String.join(", ", formatted)).append("\r\n");
	}

	private static String address(JSONObject address) {
		String name = address.optString("name", "");
		return name.isEmpty() ? address.optString("address") : "\"" + encodeWord(name) + "\" <" + address.optString("address") + ">";
	}

	private static String encodeWord(String text) {
		for (char c : text.toCharArray()) {
			if (c > 126) {
				return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
			}
		}
		return text;
	}

	// a message from RFC 822 text (EWS CreateItem with MimeContent): headers, body and attached parts
	private static Message parseMime(byte[] mime) {
		Message message = new Message();
		message.mime = mime;
		Map<String, String> headers = new HashMap<>();
		byte[] body = mimePart(mime, headers);
		message.subject = decodeWords(headers.getOrDefault("subject", ""));
		List<JSONObject> from = parseAddresses(headers.get("from"));
		message.from = from.isEmpty() ? null : from.get(0);
		message.to = new JSONArray(parseAddresses(headers.get("to")));
		message.cc = new JSONArray(parseAddresses(headers.get("cc")));
		try {
			message.sent = ZonedDateTime.parse(headers.getOrDefault("date", "").replaceAll("\\s*\\(.*\\)$", ""),
					DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			message.sent = System.currentTimeMillis();
		}
		message.received = message.sent;
		readParts(headers, body, message);
		return message;
	}

	// fills headers (lower-case names, unfolded) and answers the part's body
	private static byte[] mimePart(byte[] part, Map<String, String> headers) {
		String text = new String(part, StandardCharsets.ISO_8859_1);
		int end = text.indexOf("\r\n\r\n");
		int separator = 4;
		if (end < 0 || (text.indexOf("\n\n") >= 0 && text.indexOf("\n\n") < end)) {
			end = text.indexOf("\n\n");
			separator = 2;
		}
		String head = end < 0 ? text : text.substring(0, end);
		for (String line : head.replaceAll("\r?\n[ \t]+", " ").split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
		}
		return end < 0 ? new byte[0] : Arrays.copyOfRange(part, end + separator, part.length);
	}

	private static void readParts(Map<String, String> headers, byte[] body, Message message) {
		String contentType = headers.getOrDefault("content-type", "text/plain");
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(contentType);
		if (contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") && boundary.find()) {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String[] parts = text.split("(?:\r?\n|^)--" + Pattern.quote(boundary.group(1)) + "(?:--)?[ \t]*\r?\n?");
			for (int i = 1; i < parts.length; i++) {
				if (parts[i].trim().isEmpty()) {
					continue;
				}
				Map<String, String> partHeaders = new HashMap<>();
				byte[] partBody = mimePart(parts[i].getBytes(StandardCharsets.ISO_8859_1), partHeaders);
				readParts(partHeaders, partBody, message);
			}
			return;
		}
		byte[] decoded = decodeTransfer(headers.get("content-transfer-encoding"), body);
		String disposition = headers.getOrDefault("content-disposition", "");
		Matcher fileName = Pattern.compile("(?:filename|name)=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE)
				.matcher(disposition + ";" + contentType);
		boolean text = contentType.toLowerCase(Locale.ROOT).startsWith("text/");
		if (disposition.toLowerCase(Locale.ROOT).startsWith("attachment") || !text || !message.body.isEmpty()) {
			Attachment attachment = new Attachment();
			attachment.name = fileName.find() ? decodeWords(fileName.group(1)) : "attachment";
			attachment.contentType = contentType.split(";")[0].trim();
			attachment.content = decoded;
			message.attachments.add(attachment);
			return;
		}
		Matcher charset = Pattern.compile("charset=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(contentType);
		try {
			message.body = new String(decoded, charset.find() ? charset.group(1) : "UTF-8");
		} catch (UnsupportedEncodingException e) {
			message.body = new String(decoded, StandardCharsets.UTF_8);
		}
		message.bodyType = contentType.toLowerCase(Locale.ROOT).startsWith("text/html") ? "html" : "text";
	}

	private static byte[] decodeTransfer(String encoding, byte[] body) {
		String name = encoding == null ? "" : encoding.trim().toLowerCase(Locale.ROOT);
		if ("base64".equals(name)) {
			return Base64.getMimeDecoder().decode(body);
		}
		if ("quoted-printable".equals(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String text = new String(body, StandardCharsets.ISO_8859_1).replaceAll("=\r?\n", "");
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '=' && i + 2 < text.length()) {
					out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
					i += 2;
				} else {
					out.write(c);
				}
			}
			return out.toByteArray();
		}
		return body;
	}

	// RFC 2047 encoded words (=?charset?B|Q?text?=)
	private static String decodeWords(String text) {
		Matcher word = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=").matcher(text.replaceAll("\\?=\\s+=\\?", "?==?"));
		StringBuffer decoded = new StringBuffer();
		while (word.find()) {
			byte[] bytes = "B".equalsIgnoreCase(word.group(2)) ? Base64.getDecoder().decode(word.group(3))
					: decodeTransfer("quoted-printable", word.group(3).replace('_', ' ').getBytes(StandardCharsets.ISO_8859_1));
			try {
				word.appendReplacement(decoded, Matcher.quoteReplacement(new String(bytes, word.group(1))));
			} catch (UnsupportedEncodingException e) {
				word.appendReplacement(decoded, Matcher.quoteReplacement(new String(bytes, StandardCharsets.UTF_8)));
			}
		}
		word.appendTail(decoded);
		return decoded.toString();
	}

	// "Name" <a@b>, c@d
	private static List<JSONObject> parseAddresses(String header) {
		List<JSONObject> addresses = new ArrayList<>();
		if (header == null) {
			return addresses;
		}
		Matcher address = Pattern.compile("\\s*(?:\"?([^\"<,]*?)\"?\\s*<([^>]+)>|([^\\s,<>\"]+@[^\\s,<>\"]+))\\s*,?")
				.matcher(header);
		while (address.find()) {
			if (address.group(2) != null) {
				addresses.add(new JSONObject().put("name", decodeWords(address.group(1).trim())).put("address",
						address.group(2).trim()));
			} else if (address.group(3) != null) {
				addresses.add(new JSONObject().put("name", address.group(3)).put("address", address.group(3)));
			}
		}
		return addresses;
	}

	// REST ids use the URL-safe Base64 alphabet, EWS ids the standard one
	private static String toEwsId(String restId) {
		return restId.replace('-', '+').replace('_', '/');
	}

	private static String toRestId(String ewsId) {
		return ewsId.replace('+', '-').replace('/', '_');
	}

	private static Reply translateExchangeIds(JSONObject body) {
		String source = body.optString("sourceIdType", "restId");
		String target = body.optString("targetIdType", "restId");
		JSONArray value = new JSONArray();
		for (Object id : body.optJSONArray("inputIds", new JSONArray())) {
			String sourceId = (String) id;
			JSONObject result = new JSONObject().put("sourceId", sourceId);
			// Only restId and ewsId are converted. entryId, immutableEntryId and
			// restImmutableEntryId get errorDetails here, though Graph converts them.
			boolean known = ("restId".equals(source) || "ewsId".equals(source))
					&& ("restId".equals(target) || "ewsId".equals(target));
			if (known) {
				String restId = "ewsId".equals(source) ? toRestId(sourceId) : sourceId;
				result.put("targetId", "ewsId".equals(target) ? toEwsId(restId) : restId);
			} else {
				result.put("errorDetails", new JSONObject().put("code", "ErrorInvalidIdMalformed")
						.put("message", "Id conversion from " + source + " to " + target + " is not supported."));
			}
			value.put(result);
		}
		return Reply.json(200, new JSONObject().put("value", value));
	}

	// ---- contacts and tasks

	private static Contact addContact(User user, JSONObject fields) {
		Contact contact = new Contact();
		// Graph annotates contacts with their type (the program reads it)
		fields.put("@odata.type", "#microsoft.graph.contact");
		fields.put("id", newOutlookId());
		fields.put("createdDateTime", iso(System.currentTimeMillis()));
		fields.put("lastModifiedDateTime", iso(System.currentTimeMillis()));
		contact.fields = fields;
		user.contacts.put(fields.getString("id"), contact);
		return contact;
	}

	private Reply contacts(Req req, User user, List<String> s) {
		if (s.isEmpty()) {
			if ("POST".equals(req.method)) {
				return Reply.json(201, addContact(user, withoutAnnotations(req.json())).fields);
			}
			if (!"GET".equals(req.method)) {
				throw badMethod(req);
			}
			List<JSONObject> contacts = new ArrayList<>();
			for (Contact contact : user.contacts.values()) {
				contacts.add(contact.fields);
			}
			return page(req, contacts, 10);
		}
		Contact contact = user.contacts.get(s.get(0));
		if (contact == null) {
			throw new GraphFail(404, "ErrorItemNotFound", "The specified object was not found in the store.");
		}
		if (s.size() == 1) {
			switch (req.method) {
			case "GET":
				return Reply.json(200, contact.fields);
			case "PATCH":
				JSONObject changes = withoutAnnotations(req.json());
				for (String key : changes.keySet()) {
					if (!"id".equals(key)) {
						contact.fields.put(key, changes.get(key));
					}
				}
				contact.fields.put("lastModifiedDateTime", iso(System.currentTimeMillis()));
				return Reply.json(200, contact.fields);
			case "DELETE":
				user.contacts.remove(s.get(0));
				return Reply.empty(204);
			default:
				throw badMethod(req);
			}
		}
		if (!"photo".equals(s.get(1))) {
			throw new GraphFail(400, "BadRequest", "Resource not found for the segment '" + s.get(1) + "'.");
		}
		if (s.size() == 3 && "$value".equals(s.get(2)) && "PUT".equals(req.method)) {
			contact.photo = req.body;
			contact.photoType = req.header("Content-Type") == null ? "image/jpeg" : req.header("Content-Type");
			return Reply.empty(200);
		}
		if (contact.photo == null) {
			throw new GraphFail(404, "ErrorItemNotFound", "The photo wasn't found.");
		}
		if (s.size() == 2 && "GET".equals(req.method)) {
			JSONObject photo = new JSONObject().put("@odata.mediaContentType", contact.photoType);
			if (contact.photo.length > 24 && contact.photo[1] == 'P' && contact.photo[2] == 'N' && contact.photo[3] == 'G') {
				int width = readInt(contact.photo, 16);
				int height = readInt(contact.photo, 20);
				photo.put("id", width + "X" + height).put("width", width).put("height", height);
			} else {
				photo.put("id", "default");
			}
			return Reply.json(200, photo);
		}
		if (s.size() == 3 && "$value".equals(s.get(2)) && "GET".equals(req.method)) {
			return new Reply(200, contact.photoType, contact.photo);
		}
		throw badMethod(req);
	}

	private static JSONObject addTask(User user, JSONObject task) {
		task.put("id", newOutlookId());
		task.put("createdDateTime", iso(System.currentTimeMillis()));
		task.put("lastModifiedDateTime", iso(System.currentTimeMillis()));
		if (!task.has("status")) {
			task.put("status", "notStarted");
		}
		user.tasks.put(task.getString("id"), task);
		return task;
	}

	private Reply tasks(Req req, User user, List<String> s) {
		if (s.isEmpty()) {
			if ("POST".equals(req.method)) {
				return Reply.json(201, addTask(user, withoutAnnotations(req.json())));
			}
			if (!"GET".equals(req.method)) {
				throw badMethod(req);
			}
			return page(req, new ArrayList<>(user.tasks.values()), 10);
		}
		JSONObject task = user.tasks.get(s.get(0));
		if (task == null || s.size() > 1) {
			throw new GraphFail(404, "ErrorItemNotFound", "The specified object was not found in the store.");
		}
		switch (req.method) {
		case "GET":
			return Reply.json(200, task);
		case "PATCH":
			JSONObject changes = withoutAnnotations(req.json());
			for (String key : changes.keySet()) {
				if (!"id".equals(key)) {
					task.put(key, changes.get(key));
				}
			}
			task.put("lastModifiedDateTime", iso(System.currentTimeMillis()));
			return Reply.json(200, task);
		case "DELETE":
			user.tasks.remove(s.get(0));
			return Reply.empty(204);
		default:
			throw badMethod(req);
		}
	}

	private static JSONObject withoutAnnotations(JSONObject json) {
		for (String key : new ArrayList<>(json.keySet())) {
			if (key.startsWith("@odata.")) {
				json.remove(key);
			}
		}
		return json;
	}

	// ---- EWS

	private static final class EwsFail extends RuntimeException {
		final String code;

		EwsFail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private Reply ews(Req req) {
		if (!"/ews/exchange.asmx".equals(req.path.toLowerCase(Locale.ROOT))) {
			return new Reply(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
		}
		if (!"POST".equals(req.method)) {
			return new Reply(405, "text/plain", "Method Not Allowed".getBytes(StandardCharsets.UTF_8));
		}
		if (!bearer(req, OUTLOOK_AUDIENCE)) {
			Reply reply = Reply.empty(401);
			reply.headers.put("WWW-Authenticate", "Bearer client_id=\"00000002-0000-0ff1-ce00-000000000000\", "
					+ "trusted_issuers=\"00000001-0000-0000-c000-000000000000@*\", error=\"invalid_token\"");
			return reply;
		}
		Element operation;
		String impersonated;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(new String(req.body, StandardCharsets.UTF_8))));
			operation = firstChild(child(doc.getDocumentElement(), SOAP_NS, "Body"));
			Element header = child(doc.getDocumentElement(), SOAP_NS, "Header");
			Element principal = header == null ? null : descendant(header, TYPES_NS, "PrincipalName");
			Element smtp = header == null ? null : descendant(header, TYPES_NS, "SmtpAddress");
			impersonated = principal != null ? principal.getTextContent().trim()
					: smtp != null ? smtp.getTextContent().trim() : req.header("X-AnchorMailbox");
		} catch (Exception e) {
			return soapFault("ErrorSchemaValidation", "The request failed schema validation: " + e.getMessage());
		}
		if (operation == null) {
			return soapFault("ErrorInvalidRequest", "The request is invalid.");
		}
		String name = operation.getLocalName();
		StringBuilder messages = new StringBuilder();
		try {
			switch (name) {
			case "FindFolder":
				for (Element parent : children(child(operation, MESSAGES_NS, "ParentFolderIds"))) {
					messages.append(findFolder(operation, parent, impersonated));
				}
				break;
			case "CreateFolder":
				MailFolder parent = ewsFolder(firstChild(child(operation, MESSAGES_NS, "ParentFolderId")), impersonated);
				for (Element folder : children(child(operation, MESSAGES_NS, "Folders"))) {
					messages.append(createFolder(parent, folder));
				}
				break;
			case "CreateItem":
				Element saved = child(operation, MESSAGES_NS, "SavedItemFolderId");
				// MessageDisposition is never read, so every item is only saved and none is sent.
				// Without SavedItemFolderId, ewsFolder fails with ErrorInvalidIdEmpty, where EWS
				// saves the item to Drafts.
				MailFolder target = ewsFolder(saved == null ? null : firstChild(saved), impersonated);
				for (Element item : children(child(operation, MESSAGES_NS, "Items"))) {
					messages.append(createItem(target, item));
				}
				break;
			default:
				// Only FindFolder, CreateFolder and CreateItem are served. Every other EWS
				// operation, such as GetFolder or FindItem, gets an ErrorInvalidRequest fault
				// here.
				return soapFault("ErrorInvalidRequest", "The stand-in does not serve " + name + ".");
			}
		} catch (EwsFail fail) {
			// One failure throws away the response messages already built and answers a single
			// Error message. EWS returns one response message per requested folder or item and
			// keeps the successful ones.
			messages.setLength(0);
			messages.append(responseMessage(name, fail.code, fail.getMessage(), ""));
		}
		return ewsReply("<m:" + name + "Response xmlns:m=\"" + MESSAGES_NS + "\" xmlns:t=\"" + TYPES_NS
				+ "\"><m:ResponseMessages>" + messages + "</m:ResponseMessages></m:" + name + "Response>");
	}

	private static Reply ewsReply(String body) {
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP_NS + "\"><s:Header>"
				+ "<h:ServerVersionInfo MajorVersion=\"15\" MinorVersion=\"20\" MajorBuildNumber=\"7000\" MinorBuildNumber=\"0\""
				+ " Version=\"V2018_01_08\" xmlns:h=\"" + TYPES_NS + "\" xmlns=\"" + TYPES_NS + "\"/></s:Header><s:Body>"
				+ body + "</s:Body></s:Envelope>";
		return new Reply(200, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply soapFault(String code, String message) {
		String body = "<s:Fault><faultcode xmlns:a=\"" + TYPES_NS + "\">a:" + code + "</faultcode><faultstring xml:lang=\"en-US\">"
				+ xml(message) + "</faultstring><detail><e:ResponseCode xmlns:e=\"" + "http://schemas.microsoft.com/exchange/services/2006/errors"
				+ "\">" + code + "</e:ResponseCode><e:Message xmlns:e=\"http://schemas.microsoft.com/exchange/services/2006/errors\">"
				+ xml(message) + "</e:Message></detail></s:Fault>";
		Reply reply = ewsReply(body);
		return new Reply(500, reply.contentType, reply.body);
	}

	private static String responseMessage(String operation, String code, String error, String content) {
		boolean success = "NoError".equals(code);
		return "<m:" + operation + "ResponseMessage ResponseClass=\"" + (success ? "Success" : "Error") + "\">"
				+ (success ? "" : "<m:MessageText>" + xml(error) + "</m:MessageText>") + "<m:ResponseCode>" + code
				+ "</m:ResponseCode>" + (success ? "" : "<m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>") + content
				+ "</m:" + operation + "ResponseMessage>";
	}

	// the folder of a FolderId (EWS id) or DistinguishedFolderId (with its Mailbox, else the impersonated user's)
	private MailFolder ewsFolder(Element folderId, String impersonated) {
		if (folderId == null) {
			throw new EwsFail("ErrorInvalidIdEmpty", "The folder id is missing.");
		}
		String id = folderId.getAttribute("Id");
		if ("FolderId".equals(folderId.getLocalName())) {
			String restId = toRestId(id);
			for (User user : users.values()) {
				MailFolder folder = user.mailboxRoot.id.equals(restId) ? user.mailboxRoot
						: findFolder(user.mailboxRoot, restId, null);
				if (folder != null) {
					return folder;
				}
			}
			throw new EwsFail("ErrorItemNotFound", "The specified object was not found in the store.");
		}
		Element address = descendant(folderId, TYPES_NS, "EmailAddress");
		String mailbox = address != null ? address.getTextContent().trim() : impersonated;
		User owner = null;
		for (User user : users.values()) {
			if (mailbox != null && (mailbox.equalsIgnoreCase(user.mail) || mailbox.equalsIgnoreCase(user.userPrincipalName))) {
				owner = user;
			}
		}
		if (owner == null) {
			throw new EwsFail("ErrorNonExistentMailbox", "No mailbox with such guid or SMTP address: " + mailbox);
		}
		try {
			return mailFolder(owner, id);
		} catch (GraphFail e) {
			throw new EwsFail("ErrorFolderNotFound", "The specified folder could not be found in the store.");
		}
	}

	private String findFolder(Element operation, Element parentId, String impersonated) {
		MailFolder parent = ewsFolder(parentId, impersonated);
		List<MailFolder> found = new ArrayList<>();
		// Any traversal other than Deep is treated as Shallow, SoftDeleted included. Any
		// Restriction and the FolderShape are ignored, so every folder is listed with the same
		// fixed properties.
		if ("Deep".equalsIgnoreCase(operation.getAttribute("Traversal"))) {
			descendants(parent, found);
		} else {
			found.addAll(parent.children);
		}
		Element view = child(operation, MESSAGES_NS, "IndexedPageFolderView");
		int offset = view == null || view.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("Offset"));
		int max = view == null || view.getAttribute("MaxEntriesReturned").isEmpty() ? Integer.MAX_VALUE
				: Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
		int end = (int) Math.min(found.size(), (long) offset + max);
		StringBuilder folders = new StringBuilder();
		for (int i = offset; i < end; i++) {
			folders.append(folderXml(found.get(i)));
		}
		boolean last = end >= found.size();
		return responseMessage("FindFolder", "NoError", null, "<m:RootFolder" + (last ? "" : " IndexedPagingOffset=\"" + end + "\"")
				+ " TotalItemsInView=\"" + found.size() + "\" IncludesLastItemInRange=\"" + last + "\"><t:Folders>"
				+ folders + "</t:Folders></m:RootFolder>");
	}

	private static String folderXml(MailFolder folder) {
		String element = folder.folderClass.startsWith("IPF.Contact") ? "ContactsFolder"
				: folder.folderClass.startsWith("IPF.Appointment") ? "CalendarFolder"
						: folder.folderClass.startsWith("IPF.Task") ? "TasksFolder" : "Folder";
		int unread = 0;
		for (Message message : folder.messages.values()) {
			unread += message.read ? 0 : 1;
		}
		return "<t:" + element + ">" + idXml("FolderId", folder.id, folder.changed)
				+ (folder.parent == null ? "" : idXml("ParentFolderId", folder.parent.id, folder.parent.changed))
				+ "<t:FolderClass>" + xml(folder.folderClass) + "</t:FolderClass><t:DisplayName>" + xml(folder.displayName)
				+ "</t:DisplayName><t:TotalCount>" + folder.messages.size() + "</t:TotalCount><t:ChildFolderCount>"
				+ folder.children.size() + "</t:ChildFolderCount>"
				+ ("Folder".equals(element) ? "<t:UnreadCount>" + unread + "</t:UnreadCount>" : "") + "</t:" + element + ">";
	}

	private static String idXml(String element, String restId, long change) {
		return "<t:" + element + " Id=\"" + xml(toEwsId(restId)) + "\" ChangeKey=\""
				+ Base64.getEncoder().encodeToString(("ck" + change).getBytes(StandardCharsets.UTF_8)) + "\"/>";
	}

	private String createFolder(MailFolder parent, Element folder) {
		Element displayName = child(folder, TYPES_NS, "DisplayName");
		String name = displayName == null ? "" : displayName.getTextContent().trim();
		if (name.isEmpty()) {
			throw new EwsFail("ErrorInvalidPropertySet", "A folder needs a display name.");
		}
		for (MailFolder sibling : parent.children) {
			if (sibling.displayName.equalsIgnoreCase(name)) {
				throw new EwsFail("ErrorFolderExists", "A folder with the specified name already exists.");
			}
		}
		Element folderClass = child(folder, TYPES_NS, "FolderClass");
		// The element name of the folder (ContactsFolder, CalendarFolder, TasksFolder) is ignored,
		// and only a FolderClass child sets the class, else IPF.Note. EWS gives such folders their
		// own class, such as IPF.Contact, without one. The reply always uses t:Folder.
		MailFolder created = addMailFolder(parent, name, folderClass == null ? "IPF.Note" : folderClass.getTextContent().trim());
		return responseMessage("CreateFolder", "NoError", null,
				"<m:Folders><t:Folder>" + idXml("FolderId", created.id, created.changed) + "</t:Folder></m:Folders>");
	}

	private String createItem(MailFolder folder, Element item) {
		// Only t:Message items are kept. EWS CreateItem also creates contacts, calendar items and
		// tasks, which fail here with ErrorInvalidRequest.
		if (!"Message".equals(item.getLocalName())) {
			throw new EwsFail("ErrorInvalidRequest", "The stand-in keeps messages only, not " + item.getLocalName() + ".");
		}
		Element mimeContent = child(item, TYPES_NS, "MimeContent");
		Message message;
		if (mimeContent != null) {
			message = parseMime(Base64.getMimeDecoder().decode(mimeContent.getTextContent().trim()));
		} else {
			message = new Message();
			message.sent = System.currentTimeMillis();
			message.received = message.sent;
			Element subject = child(item, TYPES_NS, "Subject");
			message.subject = subject == null ? "" : subject.getTextContent();
			Element body = child(item, TYPES_NS, "Body");
			if (body != null) {
				message.body = body.getTextContent();
				message.bodyType = "HTML".equalsIgnoreCase(body.getAttribute("BodyType")) ? "html" : "text";
			}
		}
		for (Element property : children(item)) {
			Element uri = child(property, TYPES_NS, "ExtendedFieldURI");
			Element value = child(property, TYPES_NS, "Value");
			if ("ExtendedProperty".equals(property.getLocalName()) && uri != null && value != null
					&& !uri.getAttribute("PropertyTag").isEmpty()
					&& Integer.decode(uri.getAttribute("PropertyTag")) == PR_MESSAGE_FLAGS) {
				message.read = (Integer.parseInt(value.getTextContent().trim()) & MSGFLAG_READ) != 0;
			}
			if ("IsRead".equals(property.getLocalName())) {
				message.read = Boolean.parseBoolean(property.getTextContent().trim());
			}
		}
		addMessage(folder, message);
		return responseMessage("CreateItem", "NoError", null,
				"<m:Items><t:Message>" + idXml("ItemId", message.id, folder.changed) + "</t:Message></m:Items>");
	}

	private static Element child(Element parent, String namespace, String localName) {
		for (Element child : children(parent)) {
			if (namespace.equals(child.getNamespaceURI()) && localName.equals(child.getLocalName())) {
				return child;
			}
		}
		return null;
	}

	private static Element descendant(Element parent, String namespace, String localName) {
		NodeList found = parent.getElementsByTagNameNS(namespace, localName);
		return found.getLength() == 0 ? null : (Element) found.item(0);
	}

	private static Element firstChild(Element parent) {
		List<Element> children = children(parent);
		return children.isEmpty() ? null : children.get(0);
	}

	private static List<Element> children(Element parent) {
		if (parent == null) {
			return Collections.emptyList();
		}
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}

	// ---- Google Drive (v3) and Google's token service

	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	private static final String GOOGLE_STRING = "'((?:[^'\\\\]|\\\\.)*)'";
	private static final Pattern IN_PARENTS = Pattern.compile(GOOGLE_STRING + "\\s+in\\s+parents");
	private static final Pattern COMPARISON = Pattern.compile("(name|mimeType)\\s*(=|!=|contains)\\s*" + GOOGLE_STRING);
	private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");

	private static final class GoogleFail extends RuntimeException {
		final int status;
		final String reason;

		GoogleFail(int status, String reason, String message) {
			super(message);
			this.status = status;
			this.reason = reason;
		}
	}

	private static final class GoogleAccount {
		String email;
		String refreshToken;
		GoogleFile root;
		final Map<String, GoogleFile> files = new LinkedHashMap<>();
	}

	private static final class GoogleFile {
		String id;
		String name;
		String mimeType;
		final List<String> parents = new ArrayList<>();
		byte[] content;
		boolean trashed;
		long created;
		long modified;
	}

	private static final class GoogleUpload {
		GoogleAccount account;
		JSONObject metadata;
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
	}

	private void seedGoogleAccount(JSONObject seed) {
		GoogleAccount account = new GoogleAccount();
		account.email = seed.getString("email");
		account.refreshToken = seed.getString("refreshToken");
		account.root = addGoogleFile(account, "My Drive", FOLDER_MIME_TYPE, null, null);
		for (Object file : seed.optJSONArray("files", new JSONArray())) {
			JSONObject f = (JSONObject) file;
			String parent = account.root.id;
			String[] names = f.getString("path").split("/");
			for (int i = 0; i < names.length - 1; i++) {
				GoogleFile folder = null;
				for (GoogleFile candidate : account.files.values()) {
					if (candidate.parents.contains(parent) && candidate.name.equals(names[i])) {
						folder = candidate;
					}
				}
				parent = (folder != null ? folder : addGoogleFile(account, names[i], FOLDER_MIME_TYPE, parent, null)).id;
			}
			addGoogleFile(account, names[names.length - 1], mimeType(names[names.length - 1]), parent, content(f));
		}
		googleAccounts.put(account.email, account);
	}

	private static GoogleFile addGoogleFile(GoogleAccount account, String name, String mimeType, String parent,
			byte[] content) {
		GoogleFile file = new GoogleFile();
		file.id = "1" + randomId(24);
		file.name = name;
		file.mimeType = mimeType;
		if (parent != null) {
			file.parents.add(parent);
		}
		file.content = content;
		file.created = System.currentTimeMillis();
		file.modified = file.created;
		account.files.put(file.id, file);
		return file;
	}

	private Reply googleToken(Req req) {
		Map<String, String> form = parseForm(new String(req.body, StandardCharsets.UTF_8));
		if (!"POST".equals(req.method) || !"/token".equals(req.path)) {
			return Reply.json(404, new JSONObject().put("error", "not_found"));
		}
		String secret = googleClients.get(String.valueOf(form.get("client_id")));
		if (secret == null || !secret.equals(form.get("client_secret"))) {
			return Reply.json(401, new JSONObject().put("error", "invalid_client").put("error_description", "Unauthorized"));
		}
		// Only the refresh-token grant is served. Google's token service also takes authorization
		// codes and JWT-bearer assertions, which get unsupported_grant_type here.
		if (!"refresh_token".equals(form.get("grant_type"))) {
			return Reply.json(400, new JSONObject().put("error", "unsupported_grant_type")
					.put("error_description", "Invalid grant_type: " + form.get("grant_type")));
		}
		for (GoogleAccount account : googleAccounts.values()) {
			if (account.refreshToken.equals(form.get("refresh_token"))) {
				// The refresh token is matched against the accounts whatever client sends it, and
				// the scope is always full Drive. Google ties a refresh token to its client and
				// grants only the scopes the user consented to.
				return Reply.json(200, new JSONObject().put("token_type", "Bearer").put("expires_in", TOKEN_SECONDS)
						.put("scope", "https://www.googleapis.com/auth/drive")
						.put("access_token", sign("google-at", form.get("client_id"), account.email,
								System.currentTimeMillis() + TOKEN_SECONDS * 1000)));
			}
		}
		return Reply.json(400, new JSONObject().put("error", "invalid_grant")
				.put("error_description", "Token has been expired or revoked."));
	}

	private Reply googleDrive(Req req) {
		String authorization = String.valueOf(req.header("Authorization"));
		JSONObject claims = authorization.startsWith("Bearer ") ? verify(authorization.substring(7).trim(), "google-at")
				: null;
		GoogleAccount account = claims == null ? null : googleAccounts.get(claims.getString("aud"));
		if (account == null) {
			throw new GoogleFail(401, "authError", "Request had invalid authentication credentials.");
		}
		String[] s = segments(req.path);
		boolean upload = s.length == 4 && "upload".equals(s[0]) && "drive".equals(s[1]) && "v3".equals(s[2])
				&& "files".equals(s[3]);
		if (upload && "POST".equals(req.method) && "resumable".equals(req.query.get("uploadType"))) {
			GoogleUpload session = new GoogleUpload();
			session.account = account;
			session.metadata = req.json();
			String id = randomId(24);
			googleUploads.put(id, session);
			Reply reply = Reply.empty(200);
			reply.headers.put("Location", "https://" + GOOGLE_APIS + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
			return reply;
		}
		if (upload && "PUT".equals(req.method) && req.query.containsKey("upload_id")) {
			return googleUploadContent(req, account);
		}
		if (s.length < 3 || !"drive".equals(s[0]) || !"v3".equals(s[1]) || !"files".equals(s[2]) || s.length > 4) {
			throw new GoogleFail(404, "notFound", "Not Found: " + req.path);
		}
		if (s.length == 3) {
			if ("GET".equals(req.method)) {
				return googleList(req, account);
			}
			if ("POST".equals(req.method)) {
				JSONObject metadata = req.json();
				return Reply.json(200, googleFileJson(createGoogleFile(account, metadata,
						FOLDER_MIME_TYPE.equals(metadata.optString("mimeType")) ? null : new byte[0])));
			}
			throw new GoogleFail(405, "methodNotAllowed", "Method not allowed: " + req.method);
		}
		GoogleFile file = googleFile(account, s[3]);
		switch (req.method) {
		case "GET":
			if (!"media".equals(req.query.get("alt"))) {
				return Reply.json(200, googleFileJson(file));
			}
			if (file.content == null) {
				throw new GoogleFail(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
			}
			return new Reply(200, file.mimeType, file.content);
		case "DELETE":
			deleteGoogleFile(account, file);
			return Reply.empty(204);
		default:
			throw new GoogleFail(405, "methodNotAllowed", "Method not allowed: " + req.method);
		}
	}

	private static GoogleFile googleFile(GoogleAccount account, String id) {
		GoogleFile file = "root".equals(id) ? account.root : account.files.get(id);
		if (file == null) {
			throw new GoogleFail(404, "notFound", "File not found: " + id + ".");
		}
		return file;
	}

	private static GoogleFile createGoogleFile(GoogleAccount account, JSONObject metadata, byte[] content) {
		JSONArray parents = metadata.optJSONArray("parents", new JSONArray().put("root"));
		String parent = googleFile(account, parents.getString(0)).id;
		String name = metadata.optString("name", "Untitled");
		return addGoogleFile(account, name, metadata.optString("mimeType", content == null ? FOLDER_MIME_TYPE
				: mimeType(name)), parent, content);
	}

	private Reply googleUploadContent(Req req, GoogleAccount account) {
		GoogleUpload session = googleUploads.get(req.query.get("upload_id"));
		if (session == null || session.account != account) {
			throw new GoogleFail(404, "notFound", "No such upload session.");
		}
		session.received.write(req.body, 0, req.body.length);
		Matcher range = CONTENT_RANGE.matcher(String.valueOf(req.header("Content-Range")));
		if (range.matches() && Long.parseLong(range.group(2)) + 1 < Long.parseLong(range.group(3))) {
			Reply incomplete = Reply.empty(308);
			incomplete.headers.put("Range", "bytes=0-" + (session.received.size() - 1));
			return incomplete;
		}
		googleUploads.remove(req.query.get("upload_id"));
		return Reply.json(200, googleFileJson(createGoogleFile(account, session.metadata, session.received.toByteArray())));
	}

	private static void deleteGoogleFile(GoogleAccount account, GoogleFile file) {
		if (file == account.root) {
			throw new GoogleFail(403, "cannotDeleteRoot", "The root folder cannot be deleted.");
		}
		account.files.remove(file.id);
		for (GoogleFile child : new ArrayList<>(account.files.values())) {
			if (child.parents.contains(file.id)) {
				deleteGoogleFile(account, child);
			}
		}
	}

	// q: clauses joined by "and": 'id' in parents, name/mimeType =|!=|contains 'value', trashed = true|false
	private static Reply googleList(Req req, GoogleAccount account) {
		List<JSONObject> found = new ArrayList<>();
		String query = req.query.getOrDefault("q", "").trim();
		// Clauses are split only on "and" outside quotes. A q with "or", "not" or parentheses
		// matches none of the clause patterns and gets 400 here, though Drive accepts it.
		List<String> clauses = query.isEmpty() ? Collections.<String>emptyList()
				: Arrays.asList(query.split("\\s+and\\s+(?=(?:[^']*'[^']*')*[^']*$)"));
		for (GoogleFile file : account.files.values()) {
			boolean matches = file != account.root;
			for (String clause : clauses) {
				matches &= googleMatches(account, file, clause.trim());
			}
			if (matches) {
				found.add(googleFileJson(file));
			}
		}
		int pageSize = Math.min(1000, Integer.parseInt(req.query.getOrDefault("pageSize", "100")));
		int offset = Integer.parseInt(req.query.getOrDefault("pageToken", "0"));
		JSONArray files = new JSONArray();
		for (int i = offset; i < Math.min(found.size(), offset + pageSize); i++) {
			files.put(found.get(i));
		}
		JSONObject answer = new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", files);
		if (offset + pageSize < found.size()) {
			answer.put("nextPageToken", String.valueOf(offset + pageSize));
		}
		return Reply.json(200, answer);
	}

	private static boolean googleMatches(GoogleAccount account, GoogleFile file, String clause) {
		Matcher inParents = IN_PARENTS.matcher(clause);
		if (inParents.matches()) {
			String parent = unescapeGoogle(inParents.group(1));
			return file.parents.contains("root".equals(parent) ? account.root.id : parent);
		}
		Matcher comparison = COMPARISON.matcher(clause);
		if (comparison.matches()) {
			String actual = "name".equals(comparison.group(1)) ? file.name : file.mimeType;
			String value = unescapeGoogle(comparison.group(3));
			switch (comparison.group(2)) {
			case "=":
				return actual.equals(value);
			case "!=":
				return !actual.equals(value);
			default:
				// Here "contains" is a case-insensitive substring match for both name and
				// mimeType. For a name, Drive matches only prefixes.
				return actual.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
			}
		}
		Matcher trashed = TRASHED.matcher(clause);
		if (trashed.matches()) {
			return file.trashed == Boolean.parseBoolean(trashed.group(1));
		}
		throw new GoogleFail(400, "invalid", "Invalid Value: q " + clause);
	}

	private static String unescapeGoogle(String value) {
		return value.replaceAll("\\\\(.)", "$1");
	}

	private static JSONObject googleFileJson(GoogleFile file) {
		// The fields parameter is ignored and every file comes with all these properties. Without
		// fields, Drive v3 returns only kind, id, name and mimeType.
		JSONObject json = new JSONObject().put("kind", "drive#file").put("id", file.id).put("name", file.name)
				.put("mimeType", file.mimeType).put("parents", new JSONArray(file.parents)).put("trashed", file.trashed)
				.put("createdTime", iso(file.created)).put("modifiedTime", iso(file.modified));
		if (file.content != null) {
			json.put("size", String.valueOf(file.content.length));
		}
		return json;
	}

	// ---- helpers

	private static String xml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String iso(long millis) {
		return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis / 1000 * 1000));
	}

	private static String randomId(int bytes) {
		byte[] random = new byte[bytes];
		RANDOM.nextBytes(random);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
	}

	private static String newOutlookId() {
		return "AAMkAG" + randomId(60);
	}

	private static String newItemId() {
		return "01" + randomId(20).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "Z");
	}

	private static String mimeType(String name) {
		String type = URLConnection.guessContentTypeFromName(name);
		return type == null ? "application/octet-stream" : type;
	}

	private static byte[] content(JSONObject seed) {
		return seed.has("contentBase64") ? Base64.getDecoder().decode(seed.getString("contentBase64"))
				: seed.optString("content", "").getBytes(StandardCharsets.UTF_8);
	}

	private static int readInt(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8)
				| (bytes[offset + 3] & 0xff);
	}

	private static String encodePath(String path) {
		try {
			return URLEncoder.encode(path, "UTF-8").replace("+", "%20").replace("%2F", "/");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String[] segments(String path) {
		List<String> segments = new ArrayList<>();
		addSegments(segments, path);
		return segments.toArray(new String[0]);
	}

	private static void addSegments(List<String> into, String path) {
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				into.add(segment);
			}
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> values = new LinkedHashMap<>();
		if (form == null || form.isEmpty()) {
			return values;
		}
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals < 0) {
				values.put(decode(pair), "");
			} else {
				values.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
			}
		}
		return values;
	}

	private static String formatForm(Map<String, String> values) {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> value : values.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(encodePath(value.getKey())).append('=').append(encodePath(value.getValue()));
		}
		return form.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
