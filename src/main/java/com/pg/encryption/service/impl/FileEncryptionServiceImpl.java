/*
 * Encrypts and decrypts whole files in one streaming pass, keyed by a salt key and a user name.
 * Each call derives a 64-byte key block with deriveKeys, and initCipher and initMac split that
 * block between them. Both directions feed the header and then the ciphertext to the MAC in the
 * same order, so decryption recomputes exactly the tag that encryption wrote. The target file is
 * written directly, and if a call fails before finishing, including on a tag mismatch, its finally
 * block deletes the partial target. I/O and crypto exceptions are wrapped in BaseException.
 */
package com.pg.encryption.service.impl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BaseException;

/*
 * File layout: 1 format byte, 16-byte random IV, AES-256/CTR ciphertext, HMAC-SHA256 tag over everything before it.
 * Keys: PBKDF2WithHmacSHA256(password = salt key, salt = "pg-file:" + lower-cased user name, 10000 iterations,
 * 512 bits); the first 256 bits are the AES key, the last 256 bits the HMAC key.
 */
@Service
public class FileEncryptionServiceImpl implements FileEncryptionService {

	private static final Logger logger = LogManager.getLogger(FileEncryptionServiceImpl.class);

	private static final byte FORMAT_VERSION = 1;
	/**
	 * One format byte plus the 16-byte IV. Together with the 32-byte tag, a valid file is at least
	 * 49 bytes; for example, a 100-byte input becomes 149 bytes.
	 */
	private static final int HEADER_LENGTH = 1 + 16;
	private static final int TAG_LENGTH = 32;
	private static final int KEY_LENGTH = 32;
	private static final int KDF_ITERATIONS = 10000;
	private static final String KDF_SALT_PREFIX = "pg-file:";
	private static final String CIPHER = "AES/CTR/NoPadding";
	private static final String MAC = "HmacSHA256";
	private static final int BUFFER_SIZE = 64 * 1024;
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public File encrypt(String saltKey, String userName, File inputFile, File encryptedFile) throws BaseException {
		// Points at the output only while that output may be incomplete; the finally block deletes
		// whatever it still points at.
		File written = null;
		try {
			byte[] keys = deriveKeys(saltKey, userName);
			byte[] header = new byte[HEADER_LENGTH];
			// All 17 header bytes are filled randomly, and then byte 0 is overwritten with the
			// format. That leaves bytes 1 to 16 as the IV that initCipher reads.
			RANDOM.nextBytes(header);
			header[0] = FORMAT_VERSION;
			Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, keys, header);
			Mac mac = initMac(keys);
			createParentFolder(encryptedFile);
			written = encryptedFile;
			try (InputStream in = new FileInputStream(inputFile);
					OutputStream out = new FileOutputStream(encryptedFile)) {
				// The header is written in clear but is also fed to the MAC, so a changed format
				// byte or IV fails the tag check on decryption.
				out.write(header);
				mac.update(header);
				byte[] buffer = new byte[BUFFER_SIZE];
				byte[] encrypted = new byte[BUFFER_SIZE];
				int read;
				while ((read = in.read(buffer)) != -1) {
					int length = cipher.update(buffer, 0, read, encrypted);
					out.write(encrypted, 0, length);
					mac.update(encrypted, 0, length);
				}
				byte[] last = cipher.doFinal();
				out.write(last);
				mac.update(last);
				out.write(mac.doFinal());
			}
			written = null;
			logger.debug("Encrypted " + inputFile.getAbsolutePath() + " into " + encryptedFile.getAbsolutePath());
			return encryptedFile;
		} catch (IOException | GeneralSecurityException e) {
			logger.error("Unable to encrypt " + inputFile.getAbsolutePath(), e);
			throw new BaseException("Unable to encrypt " + inputFile.getAbsolutePath() + ": " + e.getMessage());
		} finally {
			deleteQuietly(written);
		}
	}

	@Override
	public File decrypt(String saltKey, String userName, File encryptedFile, File outputFile) throws BaseException {
		// Ciphertext length is the file size minus the 17-byte header and the 32-byte tag. A
		// missing file reports length 0 and so gives a negative value, as does any file under 49
		// bytes. A 49-byte file is accepted and decrypts to an empty output.
		long cipherTextLength = encryptedFile.length() - HEADER_LENGTH - TAG_LENGTH;
		if (!encryptedFile.isFile() || cipherTextLength < 0) {
			throw new BaseException("Not an encrypted file: " + encryptedFile.getAbsolutePath());
		}
		File written = null;
		try (DataInputStream in = new DataInputStream(new FileInputStream(encryptedFile))) {
			byte[] header = new byte[HEADER_LENGTH];
			in.readFully(header);
			if (header[0] != FORMAT_VERSION) {
				throw new BaseException("Unknown encryption format " + header[0] + " in " + encryptedFile.getAbsolutePath());
			}
			byte[] keys = deriveKeys(saltKey, userName);
			Cipher cipher = initCipher(Cipher.DECRYPT_MODE, keys, header);
			Mac mac = initMac(keys);
			mac.update(header);
			createParentFolder(outputFile);
			written = outputFile;
			try (OutputStream out = new FileOutputStream(outputFile)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				byte[] decrypted = new byte[BUFFER_SIZE];
				long remaining = cipherTextLength;
				while (remaining > 0) {
					// Reads stop exactly at the tag, because no request exceeds remaining. The
					// cast to int cannot overflow, since the value is at most 65536.
					int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
					if (read < 0) {
						throw new IOException("Unexpected end of " + encryptedFile.getAbsolutePath());
					}
					mac.update(buffer, 0, read);
					int length = cipher.update(buffer, 0, read, decrypted);
					out.write(decrypted, 0, length);
					remaining -= read;
				}
				// Plaintext is written before the tag is checked. On a mismatch below, written is
				// still set, so the finally block deletes this output.
				out.write(cipher.doFinal());
			}
			byte[] tag = new byte[TAG_LENGTH];
			in.readFully(tag);
			if (!MessageDigest.isEqual(tag, mac.doFinal())) {
				throw new BaseException("Wrong key or damaged file: " + encryptedFile.getAbsolutePath());
			}
			written = null;
			logger.debug("Decrypted " + encryptedFile.getAbsolutePath() + " into " + outputFile.getAbsolutePath());
			return outputFile;
		} catch (IOException | GeneralSecurityException e) {
			logger.error("Unable to decrypt " + encryptedFile.getAbsolutePath(), e);
			throw new BaseException("Unable to decrypt " + encryptedFile.getAbsolutePath() + ": " + e.getMessage());
		} finally {
			deleteQuietly(written);
		}
	}

	private static byte[] deriveKeys(String saltKey, String userName) throws GeneralSecurityException {
		if (StringUtils.isEmpty(saltKey)) {
			throw new BaseException("No encryption key for user " + userName);
		}
		// The user name is lower-cased with Locale.ROOT and a null name becomes empty, so names
		// that differ only in case derive the same keys.
		byte[] kdfSalt = (KDF_SALT_PREFIX + StringUtils.defaultString(userName).toLowerCase(Locale.ROOT))
				.getBytes(StandardCharsets.UTF_8);
		// 2 * 32 * 8 = 512 bits, which gives a 64-byte array. Bytes 0 to 31 feed initCipher and
		// bytes 32 to 63 feed initMac.
		PBEKeySpec spec = new PBEKeySpec(saltKey.toCharArray(), kdfSalt, KDF_ITERATIONS, 2 * KEY_LENGTH * 8);
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} finally {
			spec.clearPassword();
		}
	}

	private static Cipher initCipher(int mode, byte[] keys, byte[] header) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(keys, 0, KEY_LENGTH, "AES"),
				new IvParameterSpec(Arrays.copyOfRange(header, 1, HEADER_LENGTH)));
		return cipher;
	}

	private static Mac initMac(byte[] keys) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(MAC);
		mac.init(new SecretKeySpec(keys, KEY_LENGTH, KEY_LENGTH, MAC));
		return mac;
	}

	private static void createParentFolder(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		// mkdirs can return false when another caller creates the folder at the same moment, so
		// the final isDirectory check accepts that case. A null parent means there is no folder to
		// make.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("Unable to create folder " + parent.getAbsolutePath());
		}
	}

	private static void deleteQuietly(File file) {
		if (file != null && file.exists() && !file.delete()) {
			logger.error("Unable to delete incomplete file " + file.getAbsolutePath());
		}
	}
}
