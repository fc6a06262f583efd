/*
 * Every public call opens its own socket through connect and closes it before returning, so no
 * connection or state is shared between calls. isclamAVAvaiable reports any failure as false. Both
 * isFileInfected overloads send their content through scan and rethrow any I/O failure as
 * UncheckedIOException. scan streams the content in CHUNK_SIZE pieces and then sorts the single
 * reply that readReply collects: the clean reply gives false, a reply ending in FOUND gives true,
 * and anything else throws.
 */
package com.zallavia.helper.clamavhelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.pg.helper.constant.PCHelperConstant;

/**
 * Talks to clamd (host and port from the settings) with its null-terminated commands: zPING for availability,
 * zINSTREAM (4-byte big-endian chunk lengths, a zero length at the end) for a scan. A scan that cannot be
 * completed throws rather than reporting the content clean.
 */
public final class CheckClamAV {

	private static final Logger logger = LogManager.getLogger(CheckClamAV.class);

	/**
	 * Connecting waits at most 5 s for both kinds of call. Once connected, a ping waits up to 10 s
	 * for each read. A scan waits up to 600000 ms (10 minutes), because clamd answers only after
	 * it has scanned everything it was sent.
	 */
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int PING_TIMEOUT_MS = 10000;
	private static final int SCAN_TIMEOUT_MS = 10 * 60 * 1000;
	/**
	 * A chunk carries at most 65536 bytes, so a 150 KB byte array (153600 bytes) goes out as
	 * chunks of 65536, 65536 and 22528 bytes.
	 */
	private static final int CHUNK_SIZE = 64 * 1024;
	/**
	 * Both replies are compared after readReply has trimmed them.
	 */
	private static final String CLEAN_REPLY = "stream: OK";
	private static final String INFECTED_SUFFIX = "FOUND";

	private CheckClamAV() {
	}

	public static boolean isclamAVAvaiable() {
		try (Socket socket = connect(PING_TIMEOUT_MS)) {
			socket.getOutputStream().write("zPING\0".getBytes(StandardCharsets.US_ASCII));
			socket.getOutputStream().flush();
			String reply = readReply(socket.getInputStream());
			// The reply has already lost its NUL and surrounding whitespace, so an exact match is
			// enough.
			if (!"PONG".equals(reply)) {
				logger.error("Unexpected ClamAV reply to PING: " + reply);
				return false;
			}
			return true;
		} catch (IOException e) {
			logger.error("ClamAV is not reachable at " + PCHelperConstant.getClamAVHost() + ":"
					+ PCHelperConstant.getClamAVPort() + " : " + e.getMessage());
			return false;
		}
	}

	public static boolean isFileInfected(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return scan(in, file.getAbsolutePath());
		} catch (IOException e) {
			// Callers get an unchecked exception rather than a verdict, including when clamd
			// cannot be reached.
			throw new UncheckedIOException("ClamAV scan of " + file.getAbsolutePath() + " failed", e);
		}
	}

	public static boolean isFileInfected(byte[] content) {
		try {
			// The description appears only in log lines and exception messages.
			return scan(new ByteArrayInputStream(content), content.length + " bytes");
		} catch (IOException e) {
			throw new UncheckedIOException("ClamAV scan of " + content.length + " bytes failed", e);
		}
	}

	private static boolean scan(InputStream content, String description) throws IOException {
		try (Socket socket = connect(SCAN_TIMEOUT_MS)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			String reply;
			try {
				out.write("zINSTREAM\0".getBytes(StandardCharsets.US_ASCII));
				byte[] buffer = new byte[CHUNK_SIZE];
				int read;
				while ((read = content.read(buffer)) != -1) {
					// A zero length written here would tell clamd that the stream has ended, so
					// empty reads are skipped rather than sent.
					if (read == 0) {
						continue;
					}
					// DataOutputStream.writeInt writes the length as 4 bytes, high byte first.
					out.writeInt(read);
					out.write(buffer, 0, read);
				}
				// This terminating zero length is sent even for empty content, which then gets
				// scanned as a zero-byte stream.
				out.writeInt(0);
				out.flush();
			} catch (IOException e) {
				// clamd closes the stream early on an error such as its size limit; its reply says why
				reply = readReply(socket.getInputStream());
				throw new IOException("ClamAV stopped reading " + description + ": " + reply, e);
			}
			// clamd sends exactly one reply for the whole stream, and it is read only after the
			// terminator has been flushed.
			reply = readReply(socket.getInputStream());
			if (CLEAN_REPLY.equals(reply)) {
				return false;
			}
			// Matches clamd's "stream: <signature> FOUND" form.
			if (reply.endsWith(INFECTED_SUFFIX)) {
				logger.error("ClamAV found malware in " + description + ": " + reply);
				return true;
			}
			// Error replies, such as a size-limit message, end up here and surface as an
			// IOException instead of a clean result.
			throw new IOException("ClamAV could not scan " + description + ": " + reply);
		}
	}

	private static Socket connect(int readTimeoutMs) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(PCHelperConstant.getClamAVHost(), PCHelperConstant.getClamAVPort()),
					CONNECT_TIMEOUT_MS);
			// SO_TIMEOUT bounds each blocking read in readReply, not the writes.
			socket.setSoTimeout(readTimeoutMs);
			return socket;
		} catch (IOException e) {
			// The caller's try-with-resources never receives a socket that failed to connect, so
			// it has to be closed here.
			socket.close();
			throw e;
		}
	}

	private static String readReply(InputStream in) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int b;
		// Reading stops at the NUL terminator of the z-commands or at end of stream; the NUL
		// itself is not kept.
		while ((b = in.read()) != -1 && b != 0) {
			reply.write(b);
		}
		return new String(reply.toByteArray(), StandardCharsets.US_ASCII).trim();
	}
}
