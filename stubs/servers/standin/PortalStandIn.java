// Stand-in for the paracloud portal (the product's management server, setting PropertyFileValueForParacloudUrl),
// the calls the PG server makes to it: GET /paracloud/cloud/{c}/pcitoken (the authorization token, JSON),
// POST .../load/encryptionKey/ (the cloud's salt key in the saltKey response header),
// POST .../userStorage/limitReached/{user}/ (isUserStorageLimitReached header: the sizes the PG asks for are
// counted against the user's storage limit), POST .../sync/portal/upload/audit and POST .../mail. Plain HTTP/1.1 on
// 127.0.0.1, one request a connection, on a socket of its own because the PG matches the response header names
// case-sensitively (com.sun.net.httpserver would send "Saltkey"); every call is kept in memory with its form
// fields or JSON body (received()).
// The token fields, the salt key and the users' storage limits come from a seed (a properties file):
//   saltKey=<the catalogue's key: the saltKey of the program's encryptionKey record>
//   pcitoken.<field>=<value>          (fields of PciAuthorizationTokenElement, e.g. pcitoken.accessToken)
//   storageLimit.<user>=<bytes>       (no entry: no limit)
// Run: java -cp <test class path> stubs/servers/standin/PortalStandIn.java [port] [seed file]
//      (defaults 8090 and stubs/portal-seed.properties)
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PortalStandIn {

	private static final Pattern CALL = Pattern.compile("/paracloud/cloud/([^/]+)/([^?]+)(\\?.*)?");
	private static final Pattern LIMIT_REACHED = Pattern.compile("userStorage/limitReached/([^/]+)/");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final ServerSocket server;
	private final Properties seed;
	private final Map<String, Long> storageUsed = new ConcurrentHashMap<>();
	private final List<Call> received = new CopyOnWriteArrayList<>();

	/** One call as the PG sent it: the path after /paracloud/cloud/{cloud}/, its headers (lower case) and fields. */
	public static final class Call {
		public final String method;
		public final String cloudName;
		public final String call;
		public final Map<String, String> headers;
		public final Map<String, String> fields;

		Call(String method, String cloudName, String call, Map<String, String> headers, Map<String, String> fields) {
			this.method = method;
			this.cloudName = cloudName;
			this.call = call;
			this.headers = headers;
			this.fields = fields;
		}
	}

	public PortalStandIn(int port, Properties seed) throws IOException {
		this.seed = seed;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "portal-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	/** The calls received so far, oldest first. */
	public List<Call> received() {
		return Collections.unmodifiableList(new ArrayList<>(received));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		Properties seed = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args.length > 1 ? args[1] : "stubs/portal-seed.properties"),
				StandardCharsets.UTF_8)) {
			seed.load(reader);
		}
		new PortalStandIn(port, seed);
		System.out.println("Paracloud portal stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread thread = new Thread(() -> serve(socket), "portal-stand-in-call");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket connection = socket; InputStream in = new BufferedInputStream(connection.getInputStream());
				OutputStream out = connection.getOutputStream()) {
			String[] requestLine = readLine(in).split(" ");
			Map<String, String> headers = new LinkedHashMap<>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			byte[] body = readBody(in, headers);
			Map<String, String> responseHeaders = new LinkedHashMap<>();
			byte[] responseBody = new byte[0];
			int status = 200;
			try {
				responseBody = answer(requestLine[0], requestLine[1], headers, body, responseHeaders);
				if (responseBody == null) {
					status = 404;
					responseBody = new byte[0];
				}
			} catch (RuntimeException e) {
				status = 400;
				responseBody = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
			}
			StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
			responseHeaders.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
			head.append("Content-Length: ").append(responseBody.length).append("\r\nConnection: close\r\n\r\n");
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			out.write(responseBody);
			out.flush();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	// the response body (headers go into responseHeaders), null when the call is not one the portal answers here
	private byte[] answer(String method, String target, Map<String, String> headers, byte[] body,
			Map<String, String> responseHeaders) throws IOException {
		Matcher path = CALL.matcher(target);
		String call = path.matches() ? path.group(2) : "";
		Matcher limitReached = LIMIT_REACHED.matcher(call);
		boolean token = "GET".equals(method) && call.equals("pcitoken");
		if (!token && !("POST".equals(method) && (call.equals("load/encryptionKey/") || limitReached.matches()
				|| call.equals("sync/portal/upload/audit") || call.equals("mail")))) {
			return null;
		}
		Map<String, String> fields = fields(headers.get("content-type"), body);
		received.add(new Call(method, path.group(1), call, headers, fields));
		if (token) {
			JSONObject element = new JSONObject();
			for (String name : seed.stringPropertyNames()) {
				if (name.startsWith("pcitoken.")) {
					element.put(name.substring("pcitoken.".length()), seed.getProperty(name));
				}
			}
			responseHeaders.put("Content-Type", "application/json");
			return element.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (call.equals("load/encryptionKey/")) {
			responseHeaders.put("saltKey", seed.getProperty("saltKey"));
		} else if (limitReached.matches()) {
			boolean reached = isLimitReached(URLDecoder.decode(limitReached.group(1), "UTF-8"),
					Long.parseLong(fields.getOrDefault("file-size", "0").trim()));
			responseHeaders.put("isUserStorageLimitReached", String.valueOf(reached));
		}
		return new byte[0];
	}

	// a size the PG asks about counts as used once it is allowed
	private synchronized boolean isLimitReached(String user, long fileSize) {
		String limit = seed.getProperty("storageLimit." + user);
		long used = storageUsed.getOrDefault(user, 0L);
		if (limit != null && used + fileSize > Long.parseLong(limit.trim())) {
			return true;
		}
		storageUsed.put(user, used + fileSize);
		return false;
	}

	// the form fields of a multipart body, or the top-level members of a JSON body
	private static Map<String, String> fields(String contentType, byte[] body) {
		Map<String, String> fields = new LinkedHashMap<>();
		String text = new String(body, StandardCharsets.UTF_8);
		Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (contentType != null && contentType.startsWith("multipart/") && boundary.find()) {
			for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
				int headEnd = part.indexOf("\r\n\r\n");
				Matcher name = FIELD_NAME.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
				if (name.find()) {
					String value = part.substring(headEnd + 4);
					fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
				}
			}
		} else if (text.trim().startsWith("{")) {
			JSONObject json = new JSONObject(text);
			for (String name : json.keySet()) {
				fields.put(name, String.valueOf(json.get(name)));
			}
		}
		return fields;
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
					size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
				body.write(readBytes(in, size));
				readLine(in);
			}
			readLine(in);
		} else if (headers.containsKey("content-length")) {
			body.write(readBytes(in, Integer.parseInt(headers.get("content-length"))));
		}
		return body.toByteArray();
	}

	private static byte[] readBytes(InputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		for (int read = 0; read < length;) {
			int n = in.read(bytes, read, length - read);
			if (n < 0) {
				throw new IOException("Request ended early");
			}
			read += n;
		}
		return bytes;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("Request ended early");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}
}
