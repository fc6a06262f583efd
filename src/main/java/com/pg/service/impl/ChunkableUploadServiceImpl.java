/*
 * Writes uploaded data to local chunk files, optionally teeing the same bytes into an index file
 * that holds the whole file. The backup and sync paths each stage one named chunk through stage,
 * and the sync path then reports the first listed chunk still absent. The portal path reads a
 * whole upload through cutIntoChunks, names its pieces by md5 and deletes the consumed upload.
 * Every chunk is written first to a hidden, randomly named file in its target folder and moved
 * onto its final name afterwards, so a name appears only once its data is fully written.
 * cancelSyncFileUpload removes what the sync paths staged.
 */
package com.pg.service.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ChunkableUploadService;

@Service("ChunkableUploadService")
public class ChunkableUploadServiceImpl implements ChunkableUploadService {

	private static final Logger logger = LogManager.getLogger(ChunkableUploadServiceImpl.class);

	private static final String CHUNK = "chunk";
	/**
	 * Returned by getNextMissingChunk once every listed chunk is on disk.
	 */
	private static final String NO_MORE_CHUNKS = "-1";
	private static final String SYNC_UPLOAD = "/sync-upload/";
	// the upload engine's chunk size when a user has no backup policy (BackupPolicy.fileChunkableSize, 4 MB)
	private static final long PORTAL_CHUNK_SIZE = 4L * 1024 * 1024;
	/**
	 * Upper bound on one read in copy.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;
	/**
	 * Captures the digits between part and the following dot: part000000002.ab12 yields 000000002.
	 */
	private static final Pattern PART_NAME = Pattern.compile("^part(\\d+)\\..+");

	/**
	 * Stages one backup chunk under <temp chunk path><device UUID><separator><batch id>, without
	 * the trailing chunk folder the sync paths use. I/O failures become UncheckedIOException,
	 * while an interruption propagates as InterruptedException.
	 */
	@Override
	public void uploadChunkableFileToBackUp(String cloudName, InputStream inputStream,
			ChunkFileElement chunkFileElement, String osType, boolean isSync, String indexPath, String batchId)
			throws InterruptedException {
		String folder = PCHelperConstant.getMntTempChunkPath() + chunkFileElement.getDeviceUUID()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		try {
			File target = resolveChunk(folder, chunkFileElement.getFileName());
			stage(inputStream, target, indexPath, isAppendToIndex(chunkFileElement));
			logger.debug("Staged " + target.getAbsolutePath() + " for " + cloudName + " (" + osType + ")");
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to stage chunk " + chunkFileElement.getFileName() + " in " + folder,
					e);
		}
	}

	/**
	 * Stages one sync chunk and returns the next chunk the client should send, or -1 when all
	 * listed chunks exist. The device UUID on the element wins over the chunk's.
	 */
	@Override
	public String uploadChunkableFileForSync(BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement chunkFileElement, String indexPath, String batchId) {
		// Checked before any path is built, since every later step reads the chunk element.
		if (chunkFileElement == null) {
			throw new IllegalArgumentException("No chunk matches the data sent for " + bluKryptElement.getFileName());
		}
		String folder = getSyncChunkFolder(bluKryptElement.getCloudName(), getDeviceUUID(bluKryptElement,
				chunkFileElement), batchId);
		try {
			File target = resolveChunk(folder, chunkFileElement.getFileName());
			stage(inputStream, target, indexPath, isAppendToIndex(chunkFileElement));
			String nextChunk = getNextMissingChunk(folder, chunkFileElement.getFileChunks());
			logger.debug("Staged " + target.getAbsolutePath() + ", next chunk " + nextChunk);
			return nextChunk;
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to stage chunk " + chunkFileElement.getFileName() + " in " + folder,
					e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while staging " + chunkFileElement.getFileName(), e);
		}
	}

	/**
	 * Cuts a whole upload into chunks in the device's chunk folder, with no batch segment. Returns
	 * chunk names mapped to their md5s, in chunk order.
	 */
	@Override
	public Map<String, String> uploadChunkableFileForSyncPortal(String cloudName, BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement chunkFileElement, boolean isSync, String indexPath,
			String fileTmpPath) throws InterruptedException {
		String folder = getSyncChunkFolder(cloudName, getDeviceUUID(bluKryptElement, chunkFileElement), null);
		try {
			Map<String, String> chunks = cutIntoChunks(inputStream, new File(folder), indexPath);
			logger.debug("Staged " + chunks.size() + " chunks of " + bluKryptElement.getFileName() + " in " + folder);
			// Runs only after every chunk is staged; a failure above leaves the uploaded temp file
			// in place.
			deleteConsumedUpload(cloudName, fileTmpPath);
			return chunks;
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to stage " + bluKryptElement.getFileName() + " in " + folder, e);
		}
	}

	/**
	 * Deletes each listed chunk and the index file, continuing past failures. Returns false if any
	 * name is not a plain name or any existing file cannot be deleted; files already absent count
	 * as removed.
	 */
	@Override
	public boolean cancelSyncFileUpload(String cloudName, BluKryptElement bluKryptElement,
			ChunkFileElement chunkFileElement, String indexPath) {
		String folder = getSyncChunkFolder(cloudName, getDeviceUUID(bluKryptElement, chunkFileElement), null);
		boolean removed = true;
		if (chunkFileElement.getFileChunks() != null) {
			for (String chunkName : chunkFileElement.getFileChunks()) {
				if (StringUtils.isEmpty(chunkName)) {
					continue;
				}
				// Names with path parts are refused so a listed name cannot reach outside the
				// chunk folder.
				if (!isPlainName(chunkName)) {
					logger.error("Not removing invalid chunk name " + chunkName);
					removed = false;
					continue;
				}
				removed &= delete(new File(folder, chunkName));
			}
		}
		if (!StringUtils.isEmpty(indexPath)) {
			removed &= delete(new File(indexPath));
		}
		logger.debug("Cancelled upload of " + bluKryptElement.getFileName() + " for " + bluKryptElement.getUserName()
				+ ": " + removed);
		return removed;
	}

	/**
	 * Builds <upload path><device UUID>[<separator><batch id>]<separator>chunk; an empty batch id
	 * drops the middle segment.
	 */
	private static String getSyncChunkFolder(String cloudName, String deviceUUID, String batchId) {
		String folder = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID;
		if (!StringUtils.isEmpty(batchId)) {
			folder = folder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		}
		return folder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
	}

	private static String getDeviceUUID(BluKryptElement bluKryptElement, ChunkFileElement chunkFileElement) {
		if (!StringUtils.isEmpty(bluKryptElement.getDeviceUUID())) {
			return bluKryptElement.getDeviceUUID();
		}
		return chunkFileElement.getDeviceUUID();
	}

	/**
	 * Walks the list in order and returns the first non-empty name with no regular file in folder;
	 * a null list gives -1.
	 */
	private static String getNextMissingChunk(String folder, List<String> chunkNames) {
		if (chunkNames != null) {
			for (String chunkName : chunkNames) {
				if (!StringUtils.isEmpty(chunkName) && !new File(folder, chunkName).isFile()) {
					return chunkName;
				}
			}
		}
		return NO_MORE_CHUNKS;
	}

	/*
	 * The index copy holds the whole file: the first chunk of a file replaces it, later chunks are appended. The
	 * position comes from the chunk list, else from a "partNNNNNNNNN." name.
	 */
	private static boolean isAppendToIndex(ChunkFileElement chunkFileElement) {
		List<String> chunkNames = chunkFileElement.getFileChunks();
		// Position 0 truncates the index, and an unknown position stays -1 and truncates too.
		// Example: part000000003.x parses to 3 and becomes position 2, so that chunk is appended.
		int position = chunkNames == null ? -1 : chunkNames.indexOf(chunkFileElement.getFileName());
		if (position < 0 && chunkFileElement.getFileName() != null) {
			Matcher matcher = PART_NAME.matcher(chunkFileElement.getFileName());
			if (matcher.matches()) {
				position = Integer.parseInt(matcher.group(1)) - 1;
			}
		}
		return position > 0;
	}

	/**
	 * Writes one chunk to a temporary file beside target while teeing into the index, then moves
	 * it over target, replacing any chunk of that name. The index is opened before copying, so
	 * with append off it is truncated first.
	 */
	private static void stage(InputStream inputStream, File target, String indexPath, boolean appendToIndex)
			throws IOException, InterruptedException {
		File folder = target.getParentFile();
		Files.createDirectories(folder.toPath());
		File incoming = newIncomingFile(folder);
		try (OutputStream index = openIndex(indexPath, appendToIndex)) {
			// A limit of Long.MAX_VALUE copies until the stream ends.
			copy(inputStream, incoming, index, Long.MAX_VALUE);
			Files.move(incoming.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} finally {
			// Removes the temporary file when the copy or move failed; after a successful move it
			// is already gone.
			Files.deleteIfExists(incoming.toPath());
		}
	}

	/*
	 * A file of one chunk is staged under its md5; a longer file as part000000001.<md5>, part000000002.<md5>, ...
	 * The map keeps the chunk order.
	 */
	private static Map<String, String> cutIntoChunks(InputStream inputStream, File folder, String indexPath)
			throws IOException, InterruptedException {
		Files.createDirectories(folder.toPath());
		// A one-byte pushback lets hasMoreData peek for the end without losing a byte.
		PushbackInputStream source = new PushbackInputStream(inputStream, 1);
		List<File> parts = new ArrayList<>();
		List<String> md5s = new ArrayList<>();
		try (OutputStream index = openIndex(indexPath, false)) {
			// The do-while means an empty stream still yields one empty chunk. A 10 MB stream
			// gives pieces of 4, 4 and 2 MB; a stream of exactly 4 MB gives one, because the peek
			// then finds the end.
			do {
				File part = newIncomingFile(folder);
				parts.add(part);
				md5s.add(copy(source, part, index, PORTAL_CHUNK_SIZE));
			} while (hasMoreData(source));
			// Renaming waits until the whole stream is read because choosing between the md5 name
			// and part names depends on the total count.
			Map<String, String> chunks = new LinkedHashMap<>();
			for (int i = 0; i < parts.size(); i++) {
				String chunkName = md5s.get(i);
				if (parts.size() > 1) {
					chunkName = String.format("part%09d.%s", i + 1, md5s.get(i));
				}
				Files.move(parts.get(i).toPath(), new File(folder, chunkName).toPath(),
						StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				chunks.put(chunkName, md5s.get(i));
			}
			return chunks;
		} finally {
			// Deletes pieces not yet renamed after a failure; renamed ones no longer exist under
			// these paths.
			for (File part : parts) {
				Files.deleteIfExists(part.toPath());
			}
		}
	}

	/**
	 * Reads one byte and pushes it back; false only at end of stream.
	 */
	private static boolean hasMoreData(PushbackInputStream source) throws IOException {
		int next = source.read();
		if (next < 0) {
			return false;
		}
		source.unread(next);
		return true;
	}

	/**
	 * Copies up to limit bytes from the stream into file and, when index is non-null, into index.
	 * Stops at the limit or the end of stream, whichever comes first, and returns the lowercase
	 * hex md5 of the bytes copied.
	 */
	private static String copy(InputStream inputStream, File file, OutputStream index, long limit)
			throws IOException, InterruptedException {
		MessageDigest md5 = DigestUtils.getMd5Digest();
		byte[] buffer = new byte[BUFFER_SIZE];
		long remaining = limit;
		try (OutputStream out = new FileOutputStream(file)) {
			while (remaining > 0) {
				// Thread.interrupted clears the flag while checking it, so the thrown
				// InterruptedException carries the interruption instead.
				if (Thread.interrupted()) {
					throw new InterruptedException("Interrupted while writing " + file.getAbsolutePath());
				}
				// Taking the minimum with the buffer length keeps the int cast in range.
				int read = inputStream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (read < 0) {
					break;
				}
				out.write(buffer, 0, read);
				md5.update(buffer, 0, read);
				if (index != null) {
					index.write(buffer, 0, read);
				}
				remaining -= read;
			}
		}
		return Hex.encodeHexString(md5.digest());
	}

	/**
	 * Returns null when no index is wanted; try-with-resources skips closing a null resource and
	 * copy skips index writes. With append off, an existing index is truncated.
	 */
	private static OutputStream openIndex(String indexPath, boolean append) throws IOException {
		if (StringUtils.isEmpty(indexPath)) {
			return null;
		}
		File indexFile = new File(indexPath);
		// getAbsoluteFile comes first so a bare relative name still has a parent folder to create.
		Files.createDirectories(indexFile.getAbsoluteFile().getParentFile().toPath());
		return new FileOutputStream(indexFile, append);
	}

	/**
	 * The random name sits in the target's own folder, so the later move is a rename within one
	 * directory, as ATOMIC_MOVE needs one file store.
	 */
	private static File newIncomingFile(File folder) {
		return new File(folder, ".incoming-" + UUID.randomUUID() + ".part");
	}

	/**
	 * Throws IOException for a name that is not a plain file name, which the callers turn into
	 * UncheckedIOException.
	 */
	private static File resolveChunk(String folder, String chunkName) throws IOException {
		if (!isPlainName(chunkName)) {
			throw new IOException("Invalid chunk name: " + chunkName);
		}
		return new File(folder, chunkName);
	}

	/**
	 * A plain name is its own last path element and is neither . nor ..; for example a/b reduces
	 * to b and is refused.
	 */
	private static boolean isPlainName(String name) {
		return !StringUtils.isEmpty(name) && name.equals(new File(name).getName()) && !".".equals(name)
				&& !"..".equals(name);
	}

	/**
	 * Deletes the consumed upload only when, after canonical resolution, it is a regular file
	 * inside <mount point><cloud name>/sync-upload/. The separator appended to the area keeps a
	 * sibling such as sync-upload-old from passing the prefix test.
	 */
	private static void deleteConsumedUpload(String cloudName, String fileTmpPath) throws IOException {
		if (StringUtils.isEmpty(fileTmpPath)) {
			return;
		}
		File uploaded = new File(fileTmpPath).getCanonicalFile();
		String uploadArea = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName
				+ SYNC_UPLOAD).getCanonicalPath() + File.separator;
		if (uploaded.isFile() && uploaded.getPath().startsWith(uploadArea)) {
			delete(uploaded);
		}
	}

	/**
	 * True when the file is gone afterwards, including when it never existed; false, with an error
	 * logged, when delete fails.
	 */
	private static boolean delete(File file) {
		if (file.exists() && !file.delete()) {
			logger.error("Unable to delete " + file.getAbsolutePath());
			return false;
		}
		return true;
	}
}
