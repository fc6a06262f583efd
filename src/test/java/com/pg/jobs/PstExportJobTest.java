/*
 * Seeds one device and two backed-up mail items, exports both through the folderAsPst endpoint as
 * a single .pst, then downloads that file through fileAsStream and checks its contents. backUpMail
 * links each item's records by one shared id: a BackUpImage record, a FileInfo record naming a
 * single chunk by its MD5, and the chunk bytes written under the upload path. The returned id
 * serves as a syncRevisionId. The export answers with a file-download-path header, which the test
 * Base64url-encodes and passes back to fetch the bytes.
 */
package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.pg.ApplicationTestBase;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

/** PST export: folderAsPst packs backed-up mail items into a .pst file, which get/fileAsStream then hands over. */
class PstExportJobTest extends ApplicationTestBase {

	private static final String USER = "h19-pst";
	private static final String DEVICE = "h19-pst-mailbox";
	private static final String BATCH = "h19-pst-batch";
	private static final String FIRST = "Subject: First\nFrom: a@example.com\n\nHello from the first mail.\n";
	private static final String SECOND = "Subject: Second\nFrom: b@example.com\n\nAnd the second one.\n";

	@Test
	void selectedMailItemsComeBackInOnePstFile() throws Exception {
		Device device = new Device();
		device.setDeviceUUID(DEVICE);
		device.setDeviceName(DEVICE);
		device.setUserName(USER);
		mongoTemplate.save(device);
		// Each call returns the hex id shared by the image and its FileInfo record, and the export
		// request below selects items by that id.
		String first = backUpMail("Inbox", "first", FIRST);
		String second = backUpMail("Inbox/Projects", "second", SECOND);

		HttpHeaders headers = new HttpHeaders();
		headers.set("User-Agent", "Chrome");
		headers.set("pstName", "h19-mails");
		// Several revisions go in one syncRevisionId parameter, separated by commas.
		ResponseEntity<byte[]> export = rest.exchange("/cloud/pg/download/folderAsPst/?deviceUUID=" + DEVICE
				+ "&syncRevisionId=" + first + "," + second, HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
		assertEquals(200, export.getStatusCodeValue());
		String path = export.getHeaders().getFirst("file-download-path");
		assertTrue(path.endsWith("/h19-mails.pst"), path);

		// URL-safe Base64 without padding keeps "/", "+" and "=" out of the query string, so the
		// path survives as one parameter value.
		String encodedPath = Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
		ResponseEntity<byte[]> pst = rest.exchange("/cloud/pg/get/fileAsStream/?browser-type=Chrome&file-download-path="
				+ encodedPath,
				HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
		assertEquals(200, pst.getStatusCodeValue());
		// ISO-8859-1 maps every byte to exactly one char, so binary parts of the file decode
		// without replacement and the ASCII mail text stays searchable.
		String content = new String(pst.getBody(), StandardCharsets.ISO_8859_1);
		// The expected text is the mail's MIME content preceded by an X-Folder line giving the
		// folder passed to backUpMail.
		assertTrue(content.contains("X-Folder: Inbox\n" + FIRST), content);
		assertTrue(content.contains("X-Folder: Inbox/Projects\n" + SECOND), content);
	}

	// a mail version still queued on this PG: its MIME content staged as one chunk, as the Office 365 backup leaves it
	private String backUpMail(String folder, String name, String mime) throws Exception {
		byte[] content = mime.getBytes(StandardCharsets.UTF_8);
		// The MD5 of the content names both the FileInfo's only chunk and the chunk file on disk,
		// and the two must match.
		String md5 = DigestUtils.md5Hex(content);
		BackUpImage image = new BackUpImage();
		image.setId(new ObjectId());
		image.setFileName(name);
		image.setDevicePath(folder);
		image.setSubject(name);
		image.setDeviceUUID(DEVICE);
		image.setUserName(USER);
		image.setPresent(true);
		image.setSizeInBytes(content.length);
		// The image is saved under an explicit collection name, so it does not depend on the
		// default name derived from the class.
		mongoTemplate.save(image, "backUpImage");
		FileInfo fileInfo = new FileInfo();
		// Reusing the image's id links the FileInfo record to the BackUpImage record.
		fileInfo.setId(image.getId().toHexString());
		fileInfo.setFileName(name);
		fileInfo.setFilePath(folder);
		fileInfo.setDeviceUUID(DEVICE);
		fileInfo.setUserName(USER);
		fileInfo.setBatchId(BATCH);
		fileInfo.setChunkFiles(Collections.singletonList(md5));
		// out of the upload engine's rounds, so that the chunk stays staged
		fileInfo.setProcessedPgList(Collections.singletonList(PCHelperConstant.getPropertyFileValueGatewayname()));
		mongoTemplate.save(fileInfo, "fileInfo");
		// The chunk lands at <pg upload path><device>/<batch>/chunk/<md5>, the same device, batch
		// and MD5 recorded in the FileInfo above.
		FileUtils.writeByteArrayToFile(new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath("pg") + DEVICE + "/"
				+ BATCH + "/chunk/" + md5), content);
		return fileInfo.getId();
	}
}
