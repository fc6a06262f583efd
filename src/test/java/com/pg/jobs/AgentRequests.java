package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.MultipartStream;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The backup agent's and the sync client's requests as the tests send them: "--PARABLUEOF" multipart bodies (a part
 * per file or chunk: a header block, then the bytes in Base64), the sync client's form, and the restore stream read
 * back.
 */
public final class AgentRequests {

	/**
	 * The delimiter line exactly as written, so it already holds the "--" that goes before the
	 * boundary "--PARABLUEOF". MultipartStream adds that prefix itself, which is why restoredFiles
	 * drops the first two characters.
	 */
	public static final String BOUNDARY = "----PARABLUEOF";

	private AgentRequests() {
	}

	/** The part headers of a file the agent backs up in one piece. */
	public static Map<String, String> fileHeaders(String userName, String deviceUUID, String batchId, String path,
			String fileName, byte[] content) {
		// file-size and fileMD5 are computed from the content, so the headers always agree with
		// the body. "modified" is fixed, so repeated uploads carry the same time.
		return pairs("deviceUUID", deviceUUID, "backupBatchId", batchId, "userName", userName, "cloudName", "pg",
				"gatewayName", "pg1", "restartId", "0", "osType", "Linux", "file-name", fileName, "file-path", path,
				"file-size", String.valueOf(content.length), "fileMD5", DigestUtils.md5Hex(content), "modified",
				"1700000000000", "is-exists", "true", "is-folder", "false", "isCompressed", "false");
	}

	/** The part headers of a file in the sync client's batch upload. */
	public static Map<String, String> syncFileHeaders(String userName, String deviceUUID, String batchId, String path,
			String fileName, byte[] content) {
		// "modified" is the current time, so two calls give different headers; a caller that needs
		// a fixed time replaces it.
		return pairs("cloudName", "pg", "userName", userName, "gatewayName", "pg1", "deviceUUID", deviceUUID,
				"file-name", fileName, "file-path", path, "file-size", String.valueOf(content.length), "fileMD5",
				DigestUtils.md5Hex(content), "meta-data", "x", "is-exists", "false", "is-folder", "false", "modified",
				String.valueOf(System.currentTimeMillis()), "backupBatchId", batchId);
	}

	/**
	 * Takes names and values alternately; an odd count throws ArrayIndexOutOfBoundsException on
	 * the last name. The LinkedHashMap keeps the header block in the given order, and a repeated
	 * name keeps its first place with the last value.
	 */
	public static Map<String, String> pairs(String... namesAndValues) {
		Map<String, String> pairs = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			pairs.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return pairs;
	}

	/** One part: CRLF and the boundary, the header block, a blank line, then the content in Base64. */
	public static String part(Map<String, String> headers, byte[] content) {
		// The leading CRLF ends the previous part's Base64 line, so parts can be joined without
		// separators. For the first part it leaves an empty preamble.
		StringBuilder part = new StringBuilder("\r\n").append(BOUNDARY).append("\r\n");
		headers.forEach((name, value) -> part.append(name).append(": ").append(value).append("\r\n"));
		// The basic encoder writes one line with no breaks; empty content leaves the part's body
		// empty.
		return part.append("\r\n").append(Base64.getEncoder().encodeToString(content)).toString();
	}

	/** The parts, then the closing boundary. */
	public static byte[] body(String... parts) {
		// Closing delimiter: CRLF, the delimiter line and "--". With no parts the body is only
		// this delimiter.
		return (String.join("", parts) + "\r\n" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
	}

	public static ResponseEntity<byte[]> post(TestRestTemplate rest, String url, byte[] body) {
		HttpHeaders headers = new HttpHeaders();
		// Sent as octet-stream rather than multipart/form-data, so the hand-built body goes out
		// byte for byte.
		headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
		return rest.exchange(url, HttpMethod.POST, new HttpEntity<>(body, headers), byte[].class);
	}

	/** The agent backs up one file in one piece. */
	public static ResponseEntity<byte[]> upload(TestRestTemplate rest, String userName, String deviceUUID,
			String batchId, String path, String fileName, byte[] content) {
		return post(rest, "/upload/files/all",
				body(part(fileHeaders(userName, deviceUUID, batchId, path, fileName, content), content)));
	}

	/** The agent restores one version of a file; answers the restore stream's files once it answered 200. */
	public static Map<String, byte[]> restore(TestRestTemplate rest, String deviceUUID, String path, String fileName,
			String backupId) throws IOException {
		// The restore takes its arguments as request headers; the same device is named as both
		// requester and source.
		ResponseEntity<byte[]> restore = rest.exchange("/download/files/", HttpMethod.GET,
				new HttpEntity<>(headers("deviceUUID", deviceUUID, "sourceDeviceUUID", deviceUUID, "cloudName", "pg",
						"devicePath", path, "fileName", fileName, "backupId", backupId)),
				byte[].class);
		// Checked before parsing, so a refused restore fails here on its status rather than inside
		// MultipartStream.
		assertEquals(200, restore.getStatusCodeValue());
		return restoredFiles(restore.getBody());
	}

	/** The restore stream's parts: file name (headers decoded when base64) to bytes. */
	public static Map<String, byte[]> restoredFiles(byte[] stream) throws IOException {
		// MultipartStream prefixes the boundary with "--" itself. 4096 is its buffer size, and
		// null means no progress notifier.
		MultipartStream multipart = new MultipartStream(new ByteArrayInputStream(stream),
				BOUNDARY.substring(2).getBytes(StandardCharsets.UTF_8), 4096, null);
		Map<String, byte[]> files = new HashMap<>();
		// False when no first delimiter is found; the map is then empty.
		boolean next = multipart.skipPreamble();
		while (next) {
			Map<String, String> headers = new HashMap<>();
			for (String line : multipart.readHeaders().split("\r\n")) {
				// Split at the first colon only, so values that contain colons stay whole; lines
				// without a colon are skipped.
				String[] pair = line.split(":", 2);
				if (pair.length == 2) {
					headers.put(pair[0].trim(), pair[1].trim());
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			multipart.readBodyData(body);
			String name = headers.get("file-name");
			if ("base64".equals(headers.get("header-encoding"))) {
				// The decoded bytes are read as UTF-8, the same encoding base64(String) uses.
				name = new String(Base64.getDecoder().decode(name), StandardCharsets.UTF_8);
			}
			// The MIME decoder skips line breaks inside the body, which the basic decoder would
			// reject. A repeated file name keeps the last part.
			files.put(name, Base64.getMimeDecoder().decode(body.toByteArray()));
			// Returns false after the closing delimiter, which ends the loop.
			next = multipart.readBoundary();
		}
		return files;
	}

	/** The sync client's form for one file (without the file itself). */
	public static MultiValueMap<String, Object> syncForm(String userName, String deviceUUID, String path,
			String fileName, long size, String md5) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("cloudName", "pg");
		form.add("userName", userName);
		form.add("gatewayName", "pg1");
		form.add("deviceUUID", deviceUUID);
		form.add("file-name", fileName);
		form.add("file-path", path);
		form.add("file-size", String.valueOf(size));
		form.add("fileMD5", md5);
		form.add("meta-data", "");
		form.add("is-exists", "false");
		form.add("is-folder", "false");
		form.add("modified", String.valueOf(System.currentTimeMillis()));
		return form;
	}

	/** The bytes as a multipart form's file of that name. */
	public static ByteArrayResource file(byte[] data, final String name) {
		// ByteArrayResource has no file name. Without one, Spring's form writer sends the bytes as
		// a plain field instead of a file part.
		return new ByteArrayResource(data) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	public static HttpHeaders headers(String... namesAndValues) {
		HttpHeaders headers = new HttpHeaders();
		// add rather than set, so a repeated name carries several values.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			headers.add(namesAndValues[i], namesAndValues[i + 1]);
		}
		return headers;
	}

	public static String base64(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}
}
