/*
 * Contract for uploading content read from an InputStream and described by a ChunkFileElement. It
 * offers three variants, which return nothing, a String or a String-to-String map, plus a cancel
 * that reports a boolean. The two variants that declare InterruptedException make callers handle
 * or propagate thread interruption.
 */
package com.pg.service;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;

import java.io.InputStream;
import java.util.Map;

public interface ChunkableUploadService {

	void uploadChunkableFileToBackUp(String cloudName, InputStream inputStream, ChunkFileElement chunkFileElement,
			String osType, boolean isSync, String indexPath, String batchId) throws InterruptedException;

	String uploadChunkableFileForSync(BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement chunkFileElement, String indexPath, String batchId);

	Map<String, String> uploadChunkableFileForSyncPortal(String cloudName, BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement chunkFileElement, boolean isSync, String indexPath,
			String fileTmpPath) throws InterruptedException;

	boolean cancelSyncFileUpload(String cloudName, BluKryptElement bluKryptElement,
			ChunkFileElement chunkFileElement, String indexPath);
}
