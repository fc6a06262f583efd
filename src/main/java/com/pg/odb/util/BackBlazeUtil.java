/*
 * Uploads a local file to a Backblaze B2 bucket through the jclouds B2 multipart API.
 * uploadToBlackBlaze builds a context from the credentials and any proxy overrides, looks the
 * bucket id up by name and starts a large file. uploadParts then sends slices of the file in
 * order, each with its SHA-1 and up to three tries, and returns those SHA-1s for finishLargeFile.
 * A failure after the start cancels the large file and is rethrown, and the finally block closes
 * the context whenever one was built.
 */
package com.pg.odb.util;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteSource;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jclouds.ContextBuilder;
import org.jclouds.b2.B2Api;
import org.jclouds.b2.domain.Bucket;
import org.jclouds.b2.domain.GetUploadPartResponse;
import org.jclouds.b2.domain.MultipartUploadResponse;
import org.jclouds.b2.domain.UploadPartResponse;
import org.jclouds.b2.features.MultipartApi;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.io.Payload;
import org.jclouds.io.Payloads;
import org.springframework.util.StringUtils;

public class BackBlazeUtil {

	private static final Logger logger = LogManager.getLogger(BackBlazeUtil.class);

	private static final String PROVIDER = "b2";
	private static final String CONTENT_TYPE = "application/octet-stream";
	// B2's smallest part size (all parts but the last)
	private static final long MIN_PART_SIZE = 5L * 1024 * 1024;
	/**
	 * Because the part count is capped at 10000, files larger than 5 MiB × 10000 (about 48.8 GiB)
	 * get parts bigger than MIN_PART_SIZE.
	 */
	private static final int MAX_PART_COUNT = 10000;
	private static final int PART_ATTEMPTS = 3;

	/**
	 * Uploads the file as a B2 large file, named like the small-file path of
	 * CloudSupportServiceImpl.uploadToCloud names it. Throws when the upload fails.
	 */
	public void uploadToBlackBlaze(String identity, String passKey, String containerName, File file,
			String directoryName) throws IOException {
		String objectName = getObjectName(file, directoryName);
		BlobStoreContext context = null;
		try {
			context = ContextBuilder.newBuilder(PROVIDER).credentials(identity, passKey)
					.overrides(getProxyProperties()).buildView(BlobStoreContext.class);
			B2Api b2Api = context.unwrapApi(B2Api.class);
			String bucketId = getBucketId(b2Api, containerName);
			MultipartApi multipartApi = b2Api.getMultipartApi();
			MultipartUploadResponse largeFile = multipartApi.startLargeFile(bucketId, objectName, CONTENT_TYPE,
					ImmutableMap.<String, String>of());
			String fileId = largeFile.fileId();
			logger.debug("b2 large file started ..." + objectName + "...fileId..." + fileId + "...length..." + file.length());
			try {
				List<String> partSha1s = uploadParts(multipartApi, fileId, file);
				multipartApi.finishLargeFile(fileId, partSha1s);
			} catch (IOException | RuntimeException e) {
				logger.error(objectName + " ...b2 large file upload failed, cancelling ... " + e.getMessage());
				try {
					multipartApi.cancelLargeFile(fileId);
				} catch (RuntimeException ce) {
					logger.error(fileId + " ...b2 cancel large file failed ... " + ce.getMessage());
				}
				throw e;
			}
			logger.debug("b2 large file upload finished ..." + objectName + " in bucket ..." + containerName);
		} finally {
			if (context != null) {
				context.close();
			}
		}
	}

	private List<String> uploadParts(MultipartApi multipartApi, String fileId, File file) throws IOException {
		long length = file.length();
		// Ceiling division keeps the number of parts at or below MAX_PART_COUNT. A 100 MiB file
		// gives 10486 bytes, so the 5 MiB floor applies and it is sent as 20 parts. A 100 GiB file
		// (107374182400 bytes) gives parts of 10737419 bytes, 10000 of them.
		long partSize = Math.max(MIN_PART_SIZE, (length + MAX_PART_COUNT - 1) / MAX_PART_COUNT);
		// A slice opens a new stream on the file each time it is read, so one part can be read
		// once for its hash and again for each upload try.
		ByteSource source = com.google.common.io.Files.asByteSource(file);
		List<String> partSha1s = new ArrayList<>();
		GetUploadPartResponse uploadUrl = multipartApi.getUploadPartUrl(fileId);
		int partNumber = 1;
		// An empty file runs no iteration and returns an empty list.
		for (long offset = 0; offset < length; offset += partSize, partNumber++) {
			long size = Math.min(partSize, length - offset);
			ByteSource part = source.slice(offset, size);
			String sha1;
			try (InputStream in = part.openStream()) {
				sha1 = DigestUtils.sha1Hex(in);
			}
			// This loop ends either by break after a successful upload or by rethrowing the
			// failure of the third try.
			for (int attempt = 1;; attempt++) {
				try {
					// A new payload is built for each try, so a retry re-reads the slice instead
					// of resending a stream that is already consumed.
					UploadPartResponse response = multipartApi.uploadPart(uploadUrl, partNumber, sha1,
							getPartPayload(part, size));
					logger.debug(fileId + " ...b2 part uploaded ..." + response.partNumber() + "...size..." + response.contentLength());
					break;
				} catch (RuntimeException e) {
					if (attempt >= PART_ATTEMPTS) {
						throw e;
					}
					// B2 asks for a fresh upload url after a failed part upload
					logger.error(fileId + " ...b2 part " + partNumber + " failed, retrying ... " + e.getMessage());
					// The replacement URL is also used for all later parts.
					uploadUrl = multipartApi.getUploadPartUrl(fileId);
				}
			}
			// The hash is added only after its part is stored, so list position i holds the hash
			// of part i + 1.
			partSha1s.add(sha1);
		}
		return partSha1s;
	}

	private Payload getPartPayload(ByteSource part, long size) {
		Payload payload = Payloads.newByteSourcePayload(part);
		payload.getContentMetadata().setContentLength(size);
		payload.getContentMetadata().setContentType(CONTENT_TYPE);
		return payload;
	}

	/**
	 * Scans every bucket the account lists for an exact name match. A missing bucket throws before
	 * any large file is started, so there is nothing to cancel.
	 */
	private String getBucketId(B2Api b2Api, String containerName) throws IOException {
		for (Bucket bucket : b2Api.getBucketApi().listBuckets().buckets()) {
			if (bucket.bucketName().equals(containerName)) {
				return bucket.bucketId();
			}
		}
		throw new IOException("b2 bucket not found: " + containerName);
	}

	/**
	 * Removes the text from the last underscore up to the last dot, then prefixes directoryName:
	 * data_v2.bin in dir becomes dir/data.bin. replace removes every occurrence of that text, so
	 * a_x_x.bin becomes a.bin. For a name whose last underscore comes after its last dot, such as
	 * a.b_c, substring throws, the error is logged and the name is kept.
	 */
	private String getObjectName(File file, String directoryName) {
		String fileName = file.getName();
		if (fileName.contains("_") && fileName.contains(".")) {
			try {
				String unwantedChar = fileName.substring(fileName.lastIndexOf("_"), fileName.lastIndexOf("."));
				if (!StringUtils.isEmpty(unwantedChar)) {
					fileName = fileName.replace(unwantedChar, "");
				}
			} catch (StringIndexOutOfBoundsException e) {
				logger.error(fileName + " ....unwantedChar.... " + e.getMessage());
			}
		}
		if (!StringUtils.isEmpty(directoryName)) {
			fileName = directoryName + "/" + fileName;
		}
		return fileName;
	}

	/**
	 * Proxy host and port are set only when both are non-empty, and proxy credentials only when
	 * user name and password are both non-empty as well.
	 */
	private Properties getProxyProperties() {
		Properties properties = new Properties();
		if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && !StringUtils.isEmpty(PCHelperConstant.getProxyPort())) {
			properties.setProperty("jclouds.proxy-host", PCHelperConstant.getProxyHost());
			properties.setProperty("jclouds.proxy-port", PCHelperConstant.getProxyPort() + "");
			if (!StringUtils.isEmpty(PCHelperConstant.getProxyUserName()) && !StringUtils.isEmpty(PCHelperConstant.getProxyPassword())) {
				properties.setProperty("jclouds.proxy-user", PCHelperConstant.getProxyUserName());
				properties.setProperty("jclouds.proxy-password", PCHelperConstant.getProxyPassword());
			}
		}
		return properties;
	}
}
