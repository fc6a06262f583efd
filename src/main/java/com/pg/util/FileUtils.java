/*
 * Static file helpers that write a byte array to a file and join chunk files into one file. Both
 * create any missing parent folders first. merge streams the chunks in list order into a single
 * output and wraps any I/O failure in an UncheckedIOException.
 */
package com.pg.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Creates the file or overwrites it, truncating any old content.
	 */
	public static void write(byte[] data, String path) throws IOException {
		Path target = new File(path).toPath();
		createParentFolder(target);
		Files.write(target, data);
	}

	/**
	 * Joins the chunk files named in chunkNames, in that order, from chunkFolder into destinationPath. A chunk
	 * name with more than one dot may carry a trailing id that the file on disk does not have.
	 */
	public static void merge(List<String> chunkNames, String chunkFolder, String destinationPath) {
		Path destination = new File(destinationPath).toPath();
		try {
			createParentFolder(destination);
			// The destination is opened once and truncated, and the chunks are appended in list
			// order. A missing chunk stops the merge and leaves a partial destination file.
			try (OutputStream out = Files.newOutputStream(destination)) {
				for (String chunkName : chunkNames) {
					// Null or empty names are skipped instead of failing.
					if (StringUtils.isEmpty(chunkName)) {
						continue;
					}
					Files.copy(getChunkFile(chunkFolder, chunkName).toPath(), out);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to merge chunks of " + chunkFolder + " into " + destinationPath, e);
		}
	}

	/**
	 * Tries the name as given, then without its last dot-suffix if it has two or more dots. So
	 * c1.part.7 falls back to c1.part, while c1.part has only one dot and gets no fallback.
	 */
	private static File getChunkFile(String chunkFolder, String chunkName) throws FileNotFoundException {
		File chunk = new File(chunkFolder, chunkName);
		if (!chunk.isFile() && StringUtils.countMatches(chunkName, ".") > 1) {
			chunk = new File(chunkFolder, chunkName.substring(0, chunkName.lastIndexOf('.')));
		}
		if (!chunk.isFile()) {
			throw new FileNotFoundException("Chunk " + chunkName + " not found in " + chunkFolder);
		}
		return chunk;
	}

	private static void createParentFolder(Path file) throws IOException {
		// The absolute path gives even a bare file name a parent, the working folder;
		// createDirectories does nothing for folders that already exist.
		Path parent = file.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
	}
}
