package com.pg.helper.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Lower-case hex MD5 digests. Folder and chunk names are derived from them, so the output must not change.
 */
public final class MD5Generator {

	private MD5Generator() {
	}

	/**
	 * Hashes the UTF-8 bytes, so the digest of a name does not depend on the platform charset.
	 */
	public static String generateMD5OfString(String value) {
		return DigestUtils.md5Hex(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Streams the file rather than loading it whole; a failed read becomes UncheckedIOException
	 * naming the file.
	 */
	public static String generateMD5OfFile(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return DigestUtils.md5Hex(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to read " + file.getAbsolutePath() + " for its MD5", e);
		}
	}
}
