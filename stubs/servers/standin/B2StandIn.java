// Stand-in for Backblaze B2's native API (v2), the calls jclouds b2 2.5.0 and BackBlazeUtil make:
// b2_authorize_account, b2_create_bucket, b2_list_buckets, b2_get_upload_url and the upload, b2_list_file_names,
// b2_delete_file_version, download by name, and the large-file calls (b2_start_large_file,
// b2_get_upload_part_url and the part upload, b2_finish_large_file, b2_cancel_large_file). Plain HTTP on
// 127.0.0.1, any key id and key are accepted (the key id is the account id), what is uploaded is kept in memory.
// The program reaches it with the JVM system property b2.endpoint=http://127.0.0.1:PORT/. apiUrl and
// downloadUrl are answered without a port because jclouds adds the endpoint's port to them.
// Run: java -cp <test class path> stubs/servers/standin/B2StandIn.java [port]   (default 8091)
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class B2StandIn {

	private static final String API = "/b2api/v2/";
	/**
	 * Real B2 answers 5000000 bytes as absoluteMinimumPartSize and 100000000 as
	 * recommendedPartSize; this stub uses 5 MiB (5242880) and 100 MiB. A last-but-one part between
	 * those two sizes is therefore rejected here but accepted by B2.
	 */
	private static final long MIN_PART_SIZE = 5L * 1024 * 1024;

	private final HttpServer server;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();
	private final Map<String, LargeFile> largeFiles = new ConcurrentHashMap<>();

	static final class Bucket {
		final String id = UUID.randomUUID().toString().replace("-", "");
		final String accountId;
		final String name;
		final String type;
		// the versions of each file name, the newest last
		final TreeMap<String, List<StoredFile>> files = new TreeMap<>();

		StoredFile latest(String name) {
			List<StoredFile> versions = files.get(name);
			return versions == null ? null : versions.get(versions.size() - 1);
		}

		void add(StoredFile file) {
			files.computeIfAbsent(file.name, name -> new ArrayList<>()).add(file);
		}

		Bucket(String accountId, String name, String type) {
			this.accountId = accountId;
			this.name = name;
			this.type = type;
		}
	}

	static final class StoredFile {
		final String id = "4_z" + UUID.randomUUID().toString().replace("-", "");
		final String name;
		final byte[] data;
		final String sha1;
		final String contentType;
		final Map<String, String> info;
		final long uploadTimestamp = System.currentTimeMillis();

		StoredFile(String name, byte[] data, String sha1, String contentType, Map<String, String> info) {
			this.name = name;
			this.data = data;
			this.sha1 = sha1;
			this.contentType = contentType;
			this.info = info;
		}
	}

	static final class LargeFile {
		final String id = "4_z" + UUID.randomUUID().toString().replace("-", "");
		final Bucket bucket;
		final String name;
		final String contentType;
		final Map<String, String> info;
		final Map<Integer, byte[]> parts = new ConcurrentHashMap<>();

		LargeFile(Bucket bucket, String name, String contentType, Map<String, String> info) {
			this.bucket = bucket;
			this.name = name;
			this.contentType = contentType;
			this.info = info;
		}
	}

	static final class B2Error extends Exception {
		final int status;
		final String code;

		B2Error(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	public B2StandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "b2-stand-in");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The files of a bucket by name with the bytes of their newest version, empty when the bucket does not exist. */
	public Map<String, byte[]> files(String bucketName) {
		Map<String, byte[]> result = new TreeMap<>();
		for (Bucket bucket : buckets.values()) {
			if (bucket.name.equals(bucketName)) {
				synchronized (bucket) {
					for (String name : bucket.files.keySet()) {
						result.put(name, bucket.latest(name).data);
					}
				}
			}
		}
		return result;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		new B2StandIn(port);
		System.out.println("Backblaze B2 stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			String path = exchange.getRequestURI().getRawPath();
			if (path.equals(API + "b2_authorize_account")) {
				authorize(exchange);
				return;
			}
			// Downloads here need a valid token too, unlike B2, where files of an allPublic bucket
			// download without one. A Range header is ignored, so the whole file is always sent.
			String token = exchange.getRequestHeaders().getFirst("Authorization");
			if (token == null || !tokens.contains(token)) {
				throw new B2Error(401, "bad_auth_token", "Invalid authorization token");
			}
			if (path.startsWith("/file/")) {
				download(exchange, path.substring("/file/".length()));
			} else if (path.startsWith(API + "b2_upload_file/")) {
				sendJson(exchange, 200, upload(exchange, path.substring((API + "b2_upload_file/").length()), body));
			} else if (path.startsWith(API + "b2_upload_part/")) {
				sendJson(exchange, 200, uploadPart(exchange, path.substring((API + "b2_upload_part/").length()), body));
			} else if (path.startsWith(API)) {
				JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
				sendJson(exchange, 200, call(exchange, path.substring(API.length()), request));
			} else {
				throw new B2Error(404, "not_found", "No such call " + path);
			}
		} catch (B2Error e) {
			sendJson(exchange, e.status, new JSONObject().put("status", e.status).put("code", e.code).put("message", e.getMessage()));
		} catch (RuntimeException e) {
			sendJson(exchange, 400, new JSONObject().put("status", 400).put("code", "bad_request").put("message", String.valueOf(e.getMessage())));
		}
	}

	private void authorize(HttpExchange exchange) throws IOException, B2Error {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			throw new B2Error(401, "unauthorized", "Basic authorization with the key id and key is required");
		}
		String keyId = new String(Base64.getDecoder().decode(header.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
		keyId = keyId.substring(0, Math.max(keyId.indexOf(':'), 0));
		if (keyId.isEmpty()) {
			throw new B2Error(401, "unauthorized", "No key id");
		}
		String token = "4_" + UUID.randomUUID();
		// Tokens here never expire, unlike B2, whose account tokens last at most 24 hours and then
		// get expired_auth_token.
		tokens.add(token);
		String base = "http://" + host(exchange);
		sendJson(exchange, 200, new JSONObject().put("accountId", keyId).put("authorizationToken", token)
				.put("apiUrl", base).put("downloadUrl", base)
				.put("absoluteMinimumPartSize", MIN_PART_SIZE).put("recommendedPartSize", 100L * 1024 * 1024));
	}

	private JSONObject call(HttpExchange exchange, String name, JSONObject request) throws B2Error {
		switch (name) {
		case "b2_create_bucket": {
			String bucketName = request.getString("bucketName");
			synchronized (buckets) {
				for (Bucket bucket : buckets.values()) {
					if (bucket.name.equals(bucketName)) {
						throw new B2Error(400, "duplicate_bucket_name", "Bucket name is already in use.");
					}
				}
				// B2's bucket-name rules, such as 6 to 50 characters, are not checked here, and
				// bucketType defaults to allPrivate where B2 requires it. The accountId in the
				// request is stored without comparing it to the token's account.
				Bucket bucket = new Bucket(request.getString("accountId"), bucketName, request.optString("bucketType", "allPrivate"));
				buckets.put(bucket.id, bucket);
				return bucketJson(bucket);
			}
		}
		case "b2_list_buckets": {
			JSONArray list = new JSONArray();
			for (Bucket bucket : buckets.values()) {
				// accountId is optional here, while B2 requires it for b2_list_buckets.
				if (bucket.accountId.equals(request.optString("accountId", bucket.accountId))
						&& bucket.name.equals(request.optString("bucketName", bucket.name))) {
					list.put(bucketJson(bucket));
				}
			}
			return new JSONObject().put("buckets", list);
		}
		case "b2_get_upload_url": {
			Bucket bucket = bucket(request.getString("bucketId"));
			// The upload token handed back is the caller's account token, whereas B2 issues a
			// separate token with each upload URL.
			return new JSONObject().put("bucketId", bucket.id).put("authorizationToken", exchange.getRequestHeaders().getFirst("Authorization"))
					.put("uploadUrl", "http://" + host(exchange) + ":" + port() + API + "b2_upload_file/" + bucket.id);
		}
		case "b2_list_file_names":
			return listFileNames(bucket(request.getString("bucketId")), request);
		case "b2_delete_file_version": {
			String fileName = request.getString("fileName");
			String fileId = request.getString("fileId");
			for (Bucket bucket : buckets.values()) {
				synchronized (bucket) {
					List<StoredFile> versions = bucket.files.getOrDefault(fileName, new ArrayList<StoredFile>());
					if (versions.removeIf(file -> file.id.equals(fileId))) {
						if (versions.isEmpty()) {
							bucket.files.remove(fileName);
						}
						return new JSONObject().put("fileName", fileName).put("fileId", fileId);
					}
				}
			}
			throw new B2Error(400, "file_not_present", "File not present: " + fileName + " " + fileId);
		}
		case "b2_start_large_file": {
			Bucket bucket = bucket(request.getString("bucketId"));
			// contentType defaults to b2/x-auto where B2 requires it. That value is then kept
			// literally, instead of being resolved from the file name's extension as B2 does.
			LargeFile file = new LargeFile(bucket, request.getString("fileName"), request.optString("contentType", "b2/x-auto"),
					info(request.optJSONObject("fileInfo")));
			largeFiles.put(file.id, file);
			return new JSONObject().put("action", "start").put("accountId", bucket.accountId).put("bucketId", bucket.id)
					.put("contentType", file.contentType).put("fileId", file.id).put("fileInfo", new JSONObject(file.info))
					.put("fileName", file.name).put("uploadTimestamp", System.currentTimeMillis());
		}
		case "b2_get_upload_part_url": {
			LargeFile file = largeFile(request.getString("fileId"));
			return new JSONObject().put("fileId", file.id).put("authorizationToken", exchange.getRequestHeaders().getFirst("Authorization"))
					.put("uploadUrl", "http://" + host(exchange) + ":" + port() + API + "b2_upload_part/" + file.id);
		}
		case "b2_finish_large_file":
			return finishLargeFile(largeFile(request.getString("fileId")), request.getJSONArray("partSha1Array"));
		case "b2_cancel_large_file": {
			LargeFile file = largeFiles.remove(request.getString("fileId"));
			if (file == null) {
				throw new B2Error(400, "bad_request", "No such large file: " + request.getString("fileId"));
			}
			return new JSONObject().put("accountId", file.bucket.accountId).put("bucketId", file.bucket.id)
					.put("fileId", file.id).put("fileName", file.name);
		}
		default:
			throw new B2Error(404, "not_found", "No such call " + name);
		}
	}

	private JSONObject upload(HttpExchange exchange, String bucketId, byte[] body) throws B2Error {
		Bucket bucket = bucket(bucketId);
		String name = decode(required(exchange, "X-Bz-File-Name"));
		String sha1 = checkSha1(required(exchange, "X-Bz-Content-Sha1"), body);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> info = new TreeMap<>();
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			if (header.getKey().toLowerCase().startsWith("x-bz-info-")) {
				info.put(header.getKey().substring("x-bz-info-".length()), decode(header.getValue().get(0)));
			}
		}
		// A missing Content-Type becomes application/octet-stream here, where B2 rejects the
		// upload. A b2/x-auto type is stored as sent rather than resolved.
		StoredFile file = new StoredFile(name, body, sha1, contentType == null ? "application/octet-stream" : contentType, info);
		synchronized (bucket) {
			bucket.add(file);
		}
		return fileJson(bucket, file);
	}

	private JSONObject uploadPart(HttpExchange exchange, String fileId, byte[] body) throws B2Error {
		LargeFile file = largeFile(fileId);
		int partNumber = Integer.parseInt(required(exchange, "X-Bz-Part-Number"));
		if (partNumber < 1 || partNumber > 10000) {
			throw new B2Error(400, "bad_request", "Part number out of range: " + partNumber);
		}
		String sha1 = checkSha1(required(exchange, "X-Bz-Content-Sha1"), body);
		file.parts.put(partNumber, body);
		return new JSONObject().put("fileId", file.id).put("partNumber", partNumber).put("contentLength", body.length).put("contentSha1", sha1);
	}

	private JSONObject finishLargeFile(LargeFile file, JSONArray partSha1s) throws B2Error {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// A single part passes here, while B2 requires at least two parts for a large file. An
		// empty partSha1Array with no uploaded parts also passes and yields an empty file.
		for (int i = 0; i < partSha1s.length(); i++) {
			byte[] part = file.parts.get(i + 1);
			if (part == null || !sha1(part).equals(partSha1s.getString(i))) {
				throw new B2Error(400, "bad_request", "Part " + (i + 1) + " is missing or its SHA1 does not match");
			}
			if (i < partSha1s.length() - 1 && part.length < MIN_PART_SIZE) {
				throw new B2Error(400, "bad_request", "Part " + (i + 1) + " is smaller than " + MIN_PART_SIZE + " bytes");
			}
			data.write(part, 0, part.length);
		}
		if (file.parts.size() != partSha1s.length()) {
			throw new B2Error(400, "bad_request", "The parts uploaded and the parts listed differ");
		}
		largeFiles.remove(file.id);
		// The finished file gets a new fileId here, while B2 keeps the fileId returned by
		// b2_start_large_file. That start id therefore cannot be used afterwards to delete or find
		// the result.
		StoredFile stored = new StoredFile(file.name, data.toByteArray(), "none", file.contentType, file.info);
		synchronized (file.bucket) {
			file.bucket.add(stored);
		}
		return fileJson(file.bucket, stored);
	}

	private JSONObject listFileNames(Bucket bucket, JSONObject request) {
		String start = request.optString("startFileName", "");
		String prefix = request.optString("prefix", "");
		String delimiter = request.optString("delimiter", "");
		// A maxFileCount of 0 returns no files and the first name as nextFileName here, while B2
		// treats 0 as its default of 100. Nothing is capped at B2's maximum of 10000.
		int max = request.optInt("maxFileCount", 100);
		JSONArray files = new JSONArray();
		Set<String> folders = new HashSet<>();
		String next = null;
		synchronized (bucket) {
			for (String name : bucket.files.tailMap(start, true).keySet()) {
				StoredFile file = bucket.latest(name);
				if (!file.name.startsWith(prefix)) {
					continue;
				}
				int cut = delimiter.isEmpty() ? -1 : file.name.indexOf(delimiter, prefix.length());
				if (cut >= 0 && !folders.add(file.name.substring(0, cut + delimiter.length()))) {
					continue;
				}
				if (files.length() == max) {
					next = file.name;
					break;
				}
				if (cut >= 0) {
					files.put(new JSONObject().put("action", "folder").put("accountId", bucket.accountId).put("bucketId", bucket.id)
							.put("fileName", file.name.substring(0, cut + delimiter.length())).put("contentLength", 0).put("uploadTimestamp", 0));
				} else {
					files.put(fileJson(bucket, file));
				}
			}
		}
		return new JSONObject().put("files", files).put("nextFileName", next == null ? JSONObject.NULL : next);
	}

	private void download(HttpExchange exchange, String rawPath) throws IOException, B2Error {
		int slash = rawPath.indexOf('/');
		if (slash < 0) {
			throw new B2Error(400, "bad_request", "No file name");
		}
		String bucketName = decode(rawPath.substring(0, slash));
		String fileName = decode(rawPath.substring(slash + 1));
		StoredFile file = null;
		for (Bucket bucket : buckets.values()) {
			if (bucket.name.equals(bucketName)) {
				synchronized (bucket) {
					file = bucket.latest(fileName);
				}
			}
		}
		if (file == null) {
			throw new B2Error(404, "not_found", "File with such name does not exist: " + fileName);
		}
		exchange.getResponseHeaders().set("Content-Type", file.contentType);
		exchange.getResponseHeaders().set("X-Bz-File-Id", file.id);
		exchange.getResponseHeaders().set("X-Bz-File-Name", encode(file.name));
		exchange.getResponseHeaders().set("X-Bz-Content-Sha1", file.sha1);
		exchange.getResponseHeaders().set("X-Bz-Upload-Timestamp", Long.toString(file.uploadTimestamp));
		for (Map.Entry<String, String> info : file.info.entrySet()) {
			exchange.getResponseHeaders().set("X-Bz-Info-" + info.getKey(), encode(info.getValue()));
		}
		send(exchange, 200, file.data);
	}

	private Bucket bucket(String bucketId) throws B2Error {
		Bucket bucket = buckets.get(bucketId);
		if (bucket == null) {
			throw new B2Error(400, "bad_bucket_id", "Invalid bucketId: " + bucketId);
		}
		return bucket;
	}

	private LargeFile largeFile(String fileId) throws B2Error {
		LargeFile file = largeFiles.get(fileId);
		if (file == null) {
			throw new B2Error(400, "bad_request", "No such large file: " + fileId);
		}
		return file;
	}

	private static JSONObject bucketJson(Bucket bucket) {
		return new JSONObject().put("accountId", bucket.accountId).put("bucketId", bucket.id).put("bucketName", bucket.name)
				.put("bucketType", bucket.type);
	}

	private static JSONObject fileJson(Bucket bucket, StoredFile file) {
		return new JSONObject().put("action", "upload").put("accountId", bucket.accountId).put("bucketId", bucket.id)
				.put("fileId", file.id).put("fileName", file.name).put("contentLength", file.data.length).put("contentSha1", file.sha1)
				.put("contentType", file.contentType).put("fileInfo", new JSONObject(file.info)).put("uploadTimestamp", file.uploadTimestamp);
	}

	private static Map<String, String> info(JSONObject json) {
		Map<String, String> info = new TreeMap<>();
		if (json != null) {
			for (String key : json.keySet()) {
				info.put(key, json.getString(key));
			}
		}
		return info;
	}

	private static String checkSha1(String given, byte[] body) throws B2Error {
		String sha1 = sha1(body);
		if (!"do_not_verify".equals(given) && !given.startsWith("unverified:") && !given.equalsIgnoreCase(sha1)) {
			throw new B2Error(400, "bad_request", "Sha1 did not match data received");
		}
		return sha1;
	}

	private static String required(HttpExchange exchange, String header) throws B2Error {
		String value = exchange.getRequestHeaders().getFirst(header);
		if (value == null) {
			throw new B2Error(400, "bad_request", "Missing header " + header);
		}
		return value;
	}

	// the host the client called, without a port
	private static String host(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			return "127.0.0.1";
		}
		return host.startsWith("[") ? host.substring(0, host.indexOf(']') + 1) : host.replaceFirst(":\\d+$", "");
	}

	private static String sha1(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("%2F", "/");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
