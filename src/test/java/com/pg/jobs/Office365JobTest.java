package com.pg.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pg.ApplicationTestBase;
import com.pg.MicrosoftStandIn;
import com.pg.dao.impl.FileDaoImpl;
import com.pg.domain.DriveFileInfo;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;

import standin.M365StandIn;

/**
 * The Office 365 engines against the Microsoft 365 stand-in (stubs/m365-seed.json): the backup of the items a
 * discovery server queued (OneDrive and SharePoint files, mail, a contact, a task) with the portal's download of the
 * mail's attachment and the contact's photo, the restore of a OneDrive file,
 * a mail and a SharePoint file, and the OneDrive for Business storage target of an agent backup (refused without
 * the licence detail).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Office365JobTest extends ApplicationTestBase {

	/**
	 * Owner of the three devices used by the first and third tests; restore events and portal
	 * downloads name this user.
	 */
	private static final String USER = "h24-o365";
	private static final String MAIL = "alexw@contoso.com";
	private static final String SITE = "contoso.sharepoint.com,4f1c2b3a-7d6e-4a59-8c0b-1e2d3f4a5b6c,9a8b7c6d-5e4f-4321-a0b9-c8d7e6f5a4b3";
	// the seed's site the application is given no access to
	private static final String DENIED_SITE = "contoso.sharepoint.com,7b3e9d21-0c4f-4e8a-9b6d-2f1a3c5e7d90,1c2d3e4f-5a6b-4c7d-8e9f-0a1b2c3d4e5f";
	/**
	 * Owns only DENIED_SHAREPOINT; item sets this user on that device's items.
	 */
	private static final String DENIED_USER = "h24-o365-denied";
	private static final String ONEDRIVE = "h24-onedrive";
	private static final String OUTLOOK = "h24-outlook";
	private static final String SHAREPOINT = "h24-sharepoint";
	private static final String DENIED_SHAREPOINT = "h24-sharepoint-denied";
	/**
	 * Policy names set on both users, one per service type.
	 */
	private static final String ODB_POLICY = "h24-odb";
	private static final String EXCHANGE_POLICY = "h24-exchange";
	private static final String SP_POLICY = "h24-sp";
	/**
	 * Agent user and device used only by the OneDrive for Business target test.
	 */
	private static final String AGENT_USER = "h24-odb-agent";
	private static final String AGENT_DEVICE = "h24-odb-laptop";

	private M365StandIn m365;
	/**
	 * Null until graphToken fetches it; the per-class lifecycle keeps it for every test.
	 */
	private String graphToken;

	@BeforeAll
	void startMicrosoft365AndCreateTheTenantsRecords() throws Exception {
		m365 = MicrosoftStandIn.start();
		Map<String, String> settings = m365.programSettings();
		// the Graph paths and content search are cloud settings, not licence details
		mongoTemplate.updateFirst(Query.query(Criteria.where("cloudId").is(1)),
				new Update().set("graphApiEnabled", 1).set("contentSearchEnabled", 1), "cloud");
		useLocalStorage(mongoTemplate);
		// An existing EWSAppSetting is kept as it is.
		if (mongoTemplate.count(new Query(), EWSAppSetting.class) == 0) {
			EWSAppSetting ews = new EWSAppSetting();
			ews.setTenantId(settings.get("MSTenantId"));
			ews.setClientId(settings.get("MSClientId"));
			ews.setClientSecretKey(settings.get("MSClientSecret"));
			mongoTemplate.save(ews);
		}
		savePolicy(ODB_POLICY, "ODB");
		savePolicy(EXCHANGE_POLICY, "EXCHANGE");
		savePolicy(SP_POLICY, "Sharepoint");
		saveUser(USER, SITE);
		saveDevice(ONEDRIVE, USER, Device.TYPE.ONEDRIVE);
		saveDevice(OUTLOOK, USER, Device.TYPE.OUTLOOK);
		saveDevice(SHAREPOINT, USER, Device.TYPE.SHAREPOINT);
		saveUser(DENIED_USER, DENIED_SITE);
		saveDevice(DENIED_SHAREPOINT, DENIED_USER, Device.TYPE.SHAREPOINT);
	}

	@AfterAll
	void stopMicrosoft365() {
		m365.stop();
	}

	@Test
	@Order(1)
	void queuedItemsOfEachKindAreBackedUpAndMovedToTheStorageTarget() throws Exception {
		// Graph's id for MAIL; the drive lookups and the mailbox items use it.
		String userId = graph("/v1.0/users/" + MAIL).getString("id");
		String driveId = graph("/v1.0/users/" + userId + "/drive").getString("id");
		// Id of the site's Documents library, needed for the SharePoint item and for its Graph
		// lookup.
		String listId = listId(SITE);
		List<DriveFileInfo> items = new ArrayList<>();
		// Fresh batch ids: OneDrive and SharePoint items share odbBatch, while mail, contact and
		// task share mailBatch.
		String odbBatch = new ObjectId().toHexString();
		String mailBatch = new ObjectId().toHexString();
		for (String path : new String[] { "Documents/Reports/q1-summary.txt", "Photos/holiday-notes.txt" }) {
			JSONObject file = graph("/v1.0/drives/" + driveId + "/root:/" + path);
			// The file path is the folder part, e.g. "Documents/Reports/q1-summary.txt" gives
			// "Documents/Reports".
			DriveFileInfo item = item(DriveFileInfo.TYPE.ONEDRIVE, ONEDRIVE, odbBatch, file.getString("id"),
					file.getString("name"), path.substring(0, path.lastIndexOf('/')));
			item.setDriveId(driveId);
			items.add(item);
		}
		JSONObject spring = graph("/v1.0/sites/" + SITE + "/lists/" + listId + "/drive/root:/Campaigns/spring-plan.txt");
		// The stored path starts with the library name, unlike the Graph path the file was read
		// from.
		DriveFileInfo sharePointFile = item(DriveFileInfo.TYPE.SHAREPOINT, SHAREPOINT, odbBatch, spring.getString("id"),
				"spring-plan.txt", "Documents/Campaigns");
		sharePointFile.setSiteId(SITE);
		sharePointFile.setListId(listId);
		items.add(sharePointFile);
		// Each inbox message becomes a MAIL item named by its subject.
		for (Object message : graph("/v1.0/users/" + userId + "/mailFolders/inbox/messages").getJSONArray("value")) {
			items.add(mailboxItem(DriveFileInfo.TYPE.MAIL, mailBatch, (JSONObject) message, "subject", "Inbox", userId));
		}
		JSONObject contact = graph("/v1.0/users/" + userId + "/contacts").getJSONArray("value").getJSONObject(0);
		items.add(mailboxItem(DriveFileInfo.TYPE.CONTACT, mailBatch, contact, "displayName", "Contacts", userId));
		// Tasks are read from the beta endpoint; only the first one is queued, named by its
		// subject.
		JSONObject task = graph("/beta/users/" + userId + "/outlook/tasks").getJSONArray("value").getJSONObject(0);
		items.add(mailboxItem(DriveFileInfo.TYPE.TASK, mailBatch, task, "subject", "Tasks", userId));
		for (DriveFileInfo item : items) {
			// Items are routed by device: OUTLOOK items go to MAIL_ITEM_QUEUE, all others to
			// DRIVE_ITEM_QUEUE.
			boolean mailbox = item.getDeviceUUID().equals(OUTLOOK);
			mongoTemplate.insert(item, mailbox ? FileDaoImpl.MAIL_ITEM_QUEUE : FileDaoImpl.DRIVE_ITEM_QUEUE);
		}
		// The batch records carry the policy names and are saved after all items are queued.
		saveBatch(odbBatch, ODB_POLICY);
		saveBatch(mailBatch, EXCHANGE_POLICY);

		// Done when neither queue holds an item of either batch and both batch records are gone;
		// times out after 60 seconds.
		JobSetup.await(() -> mongoTemplate.count(itemsOf(odbBatch, mailBatch), FileDaoImpl.DRIVE_ITEM_QUEUE)
				+ mongoTemplate.count(itemsOf(odbBatch, mailBatch), FileDaoImpl.MAIL_ITEM_QUEUE) == 0
				&& mongoTemplate.count(Query.query(Criteria.where("_id").in(new ObjectId(odbBatch), new ObjectId(mailBatch))),
						ODBBackupBatch.class) == 0, "the queued items backed up");
		// version asserts that exactly one version exists per device and name.
		BackUpImage q1 = version(ONEDRIVE, "q1-summary.txt");
		BackUpImage notes = version(ONEDRIVE, "holiday-notes.txt");
		BackUpImage plan = version(SHAREPOINT, "spring-plan.txt");
		BackUpImage figures = version(OUTLOOK, "Quarterly figures");
		BackUpImage lunch = version(OUTLOOK, "Lunch on Friday?");
		BackUpImage megan = version(OUTLOOK, "Megan Bowen");
		// All six versions must reach CLOUD, be not busy and be off the fileInfo queue.
		JobSetup.awaitInCloud(mongoTemplate, q1.getId().toHexString(), notes.getId().toHexString(),
				plan.getId().toHexString(), figures.getId().toHexString(), lunch.getId().toHexString(),
				megan.getId().toHexString());
		// The stored size must equal the size Graph reports for the source file.
		assertEquals(graph("/v1.0/drives/" + driveId + "/root:/Documents/Reports/q1-summary.txt").getLong("size"),
				q1.getSizeInBytes());
		assertEquals(1, figures.getAttachments().size());
		assertEquals("+1 425 555 0109", megan.getContactMobile());
		// the task is read from Graph (beta) with the gateway's token: its version carries the subject
		version(OUTLOOK, task.getString("subject"));
		// Each file and mail version (the contact is not checked) must have exactly one
		// searchIndex entry pointing at it.
		for (BackUpImage image : new BackUpImage[] { q1, notes, plan, figures, lunch }) {
			assertEquals(1, mongoTemplate.count(Query.query(Criteria.where("consolidatedImageId").is(image.getId())),
					"searchIndex"), image.getFileName() + " has a search entry");
		}
		// the portal hands out the mail's attachment and the contact's photo from the storage target
		String attachmentId = figures.getAttachments().get(0).getId();
		ResponseEntity<byte[]> attachment = rest.getForEntity(URI.create(portalDownload("", figures, attachmentId)),
				byte[].class);
		assertEquals(200, attachment.getStatusCodeValue());
		// The portal's bytes must equal the attachment's raw content from Graph.
		assertArrayEquals(graphBytes("/v1.0/users/" + userId + "/messages/" + figures.getOdItemId() + "/attachments/"
				+ attachmentId + "/$value"), attachment.getBody());
		ResponseEntity<String> photo = rest.getForEntity(
				URI.create(portalDownload("photo/", megan, megan.getAttachments().get(0).getId())), String.class);
		assertEquals(200, photo.getStatusCodeValue());
		// The photo answer is JSON; binaryValue decodes the first element's Base64 text, which
		// must equal Graph's photo bytes.
		assertArrayEquals(graphBytes("/v1.0/users/" + userId + "/contacts/" + contact.getString("id") + "/photo/$value"),
				new ObjectMapper().readTree(photo.getBody()).elements().next().binaryValue());
	}

	// the service is refused the site (Graph answers 403): its user is put on the Office 365 black list
	@Test
	@Order(2)
	void aRefusedSiteBlacklistsItsUser() {
		// The item has no batch and names DENIED_SHAREPOINT, so item gives it DENIED_USER.
		DriveFileInfo item = item(DriveFileInfo.TYPE.SHAREPOINT, DENIED_SHAREPOINT, null, "01DENIEDITEM", "budget.txt",
				"Documents");
		item.setSiteId(DENIED_SITE);
		item.setListId("Documents");
		mongoTemplate.insert(item, FileDaoImpl.DRIVE_ITEM_QUEUE);
		// Waits only until the engine takes the item off the queue, whatever the outcome.
		JobSetup.await(() -> mongoTemplate.findById(item.getId(), Document.class, FileDaoImpl.DRIVE_ITEM_QUEUE) == null,
				"the refused item handled");
		// The refused user must have an entry in o365BlackListUser.
		Document blackListed = mongoTemplate.findOne(Query.query(Criteria.where("userName").is(DENIED_USER)),
				Document.class, "o365BlackListUser");
		assertNotNull(blackListed);
		assertEquals("pg1", blackListed.get("localHost"));
		// The item is kept under the same id in the failed drive items collection.
		assertNotNull(mongoTemplate.findById(item.getId(), Document.class, FileDaoImpl.FAILED_DRIVE_ITEMS));
	}

	/*
	 * A restore event of each device (through the portal's request) is taken by the restore engine: the OneDrive file
	 * and the SharePoint file into a "Restored" folder, the mail into a "Restored mail" folder of the mailbox (EWS).
	 */
	@Test
	@Order(3)
	void restoreEventsPutTheFilesAndTheMailBack() throws Exception {
		String userId = graph("/v1.0/users/" + MAIL).getString("id");
		String driveId = graph("/v1.0/users/" + userId + "/drive").getString("id");
		// Restores the first test's OneDrive version; awaitGraphBytes waits for the restored file,
		// and its content must match the source file.
		restore(ONEDRIVE, version(ONEDRIVE, "q1-summary.txt"), "Restored");
		assertArrayEquals(graphBytes("/v1.0/drives/" + driveId + "/root:/Documents/Reports/q1-summary.txt:/content"),
				awaitGraphBytes("/v1.0/drives/" + driveId + "/root:/Restored/q1-summary.txt:/content"));

		// Path prefix of the site's Documents library drive, used for both the source file and the
		// restored file.
		String siteDrive = "/v1.0/sites/" + SITE + "/lists/" + listId(SITE) + "/drive/root:/";
		restore(SHAREPOINT, version(SHAREPOINT, "spring-plan.txt"), "Restored");
		assertArrayEquals(graphBytes(siteDrive + "Campaigns/spring-plan.txt:/content"),
				awaitGraphBytes(siteDrive + "Restored/spring-plan.txt:/content"));

		restore(OUTLOOK, version(OUTLOOK, "Quarterly figures"), "Restored mail");
		String restoredFolder = null;
		// Searches up to 50 mail folders; if several are named "Restored mail", the last one wins.
		for (Object folder : graph("/v1.0/users/" + userId + "/mailFolders?$top=50").getJSONArray("value")) {
			if ("Restored mail".equals(((JSONObject) folder).getString("displayName"))) {
				restoredFolder = ((JSONObject) folder).getString("id");
			}
		}
		assertNotNull(restoredFolder, "the mailbox has the restore folder");
		JSONArray restored = graph("/v1.0/users/" + userId + "/mailFolders/" + restoredFolder + "/messages")
				.getJSONArray("value");
		// The restore folder must hold exactly one message.
		assertEquals(1, restored.length());
		String original = version(OUTLOOK, "Quarterly figures").getOdItemId();
		// Compares the MIME content of the source message and the restored one.
		assertArrayEquals(graphBytes("/v1.0/users/" + userId + "/messages/" + original + "/$value"),
				graphBytes("/v1.0/users/" + userId + "/messages/" + restored.getJSONObject(0).getString("id") + "/$value"));
	}

	/*
	 * The OneDrive for Business storage target, chosen by the gateway's storage mapping (data, not a licence detail):
	 * the upload engine makes its Graph client only under the "ODB Enabled" licence detail, so without it an agent's
	 * backup is not stored in OneDrive (nothing reaches the tenant) and stays queued for the next round; with the
	 * mapping gone it goes to the cloud's own target.
	 */
	@Test
	@Order(4)
	void oneDriveForBusinessTargetIsRefusedWithoutTheLicence() throws Exception {
		JobSetup.savePolicy(mongoTemplate, "h24-agent-policy", 0);
		JobSetup.saveUserAndDevice(mongoTemplate, AGENT_USER, AGENT_DEVICE, "h24-agent-policy", false);
		// the OneDrive owner of the tenant
		mongoTemplate.updateFirst(Query.query(Criteria.where("userName").is(AGENT_USER)), Update.update("emailId", MAIL),
				User.class);
		String batchId = JobSetup.saveBatch(mongoTemplate, AGENT_USER, AGENT_DEVICE);
		byte[] content = "A file the agent backs up to OneDrive for Business.\n".getBytes(StandardCharsets.UTF_8);
		Query cloud = Query.query(Criteria.where("cloudId").is(1));
		// Previous flag value, written back in finally (0 if it was absent).
		Object blukryptStorageEnabled = mongoTemplate.findOne(cloud, Document.class, "cloud").get("blukryptStorageEnabled");
		BluKryptStorageMapping mapping = new BluKryptStorageMapping();
		mapping.setODBEnabled(true);
		mongoTemplate.save(mapping);
		mongoTemplate.updateFirst(cloud, Update.update("blukryptStorageEnabled", 1), "cloud");
		// Declared outside the try so the wait after finally can use it; it is assigned only once,
		// which lets the lambdas capture it.
		String id;
		try {
			assertEquals(200, AgentRequests.upload(rest, AGENT_USER, AGENT_DEVICE, batchId, "/home/h24", "odb.txt", content)
					.getStatusCodeValue());
			// The version record exists right after the upload; its id is the key of the refusal
			// and of the later move.
			id = mongoTemplate.findOne(Query.query(Criteria.where("deviceUUID").is(AGENT_DEVICE).and("fileName")
					.is("odb.txt")), BackUpImage.class, "backUpImage").getId().toHexString();
			// The refusal appears as a failedFileInfo record with the version's id.
			JobSetup.await(() -> mongoTemplate.findById(id, Document.class, "failedFileInfo") != null,
					"the upload engine's refusal");
			// A null storage place means the version has not been stored anywhere yet.
			assertNull(mongoTemplate.findById(new ObjectId(id), BackUpImage.class, "backUpImage").getStoragePlace());
			String userId = graph("/v1.0/users/" + MAIL).getString("id");
			// the restore engine looks the PB library up (making it) for each restore: it holds nothing
			for (Object drive : graph("/v1.0/users/" + userId + "/drives").getJSONArray("value")) {
				// Only drives whose webUrl ends in /PB are checked, and each must have an empty
				// root.
				if (((JSONObject) drive).getString("webUrl").endsWith("/PB")) {
					assertEquals(0, graph("/v1.0/drives/" + ((JSONObject) drive).getString("id") + "/root/children")
							.getJSONArray("value").length());
				}
			}
		} finally {
			// Removes every mapping and restores the flag, so the queued version can go to the
			// cloud's own target.
			mongoTemplate.remove(new Query(), BluKryptStorageMapping.class);
			mongoTemplate.updateFirst(cloud, Update.update("blukryptStorageEnabled",
					blukryptStorageEnabled == null ? 0 : blukryptStorageEnabled), "cloud");
		}
		// With the mapping gone, the same version must now reach the cloud's own target.
		JobSetup.awaitInCloud(mongoTemplate, id);
	}

	// queues the restore of the version into the folder of the user's own OneDrive, site or mailbox; waits until done
	private void restore(String deviceUUID, BackUpImage version, String folder) {
		// The device is both source and destination, the folder is the destination path, and the
		// file element names the version by id as a file, not a folder.
		JSONObject event = new JSONObject().put("actionBy", USER).put("actionOnDeviceUUID", deviceUUID)
				.put("destinationDeviceUUID", deviceUUID).put("destinationPath", folder)
				.put("destinationUserIdForOneDriveRestore", USER).put("fileElement",
						new JSONObject().put("backupId", version.getId().toHexString()).put("folder", false));
		HttpHeaders json = new HttpHeaders();
		json.setContentType(MediaType.APPLICATION_JSON);
		assertEquals(200, rest.exchange("/versions/1/clouds/pg/restoreEvents/", HttpMethod.POST,
				new HttpEntity<>(event.toString(), json), String.class).getStatusCodeValue());
		// The restore batch is looked up in backupBatch by device and RESTORE job type.
		Query restoreBatch = Query.query(Criteria.where("deviceUUID").is(deviceUUID).and("jobType").is("RESTORE"));
		// Done when that batch is COMPLETED and no restore event is left for the device.
		JobSetup.await(() -> {
			Document batch = mongoTemplate.findOne(restoreBatch, Document.class, "backupBatch");
			return batch != null && "COMPLETED".equals(batch.get("status"))
					&& mongoTemplate.count(Query.query(Criteria.where("destinationDeviceUUID").is(deviceUUID)),
							"restoreEvents") == 0;
		}, "the restore of " + version.getFileName());
		Document batch = mongoTemplate.findOne(restoreBatch, Document.class, "backupBatch");
		// One of one file restored; the failure message prints the batch.
		assertEquals("1/1", batch.get("uploadedFiles"), batch.toJson());
		// The restore history record shares the batch's id.
		Document history = mongoTemplate.findById(batch.get("_id"), Document.class, "restoreHistory");
		assertNotNull(history, "restore history");
		assertEquals(folder, history.get("destFolder"));
		HttpHeaders progress = new HttpHeaders();
		// The progress request names the batch in a header, and 202 is the expected answer.
		progress.set("batchId", batch.getObjectId("_id").toHexString());
		assertEquals(202, rest.exchange("/versions/1/clouds/pg/restoreEventsProgress/" + deviceUUID, HttpMethod.GET,
				new HttpEntity<>(progress), String.class).getStatusCodeValue());
	}

	// ---- records

	private void savePolicy(String name, String type) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(name);
		policy.setType(type);
		policy.setMaxVersions(10);
		policy.setMaxFileSize("-1");
		policy.setContentIndexEnabled(true);
		mongoTemplate.save(policy);
	}

	private void saveUser(String userName, String siteId) {
		User user = new User();
		user.setUserName(userName);
		// Every user gets MAIL, so both users map to the same Graph mailbox and OneDrive; only the
		// site differs.
		user.setEmailId(MAIL);
		user.setOneDrivePolicyName(ODB_POLICY);
		user.setExchangePolicyName(EXCHANGE_POLICY);
		user.setSpPolicyName(SP_POLICY);
		user.setSiteId(siteId);
		user.setBackupTargetAssigned(true);
		mongoTemplate.save(user);
	}

	private void saveDevice(String deviceUUID, String userName, Device.TYPE type) {
		Device device = new Device();
		device.setDeviceUUID(deviceUUID);
		device.setDeviceName(deviceUUID);
		// The type name serves as both device type and OS type.
		device.setDeviceType(type.name());
		device.setOsType(type.name());
		device.setUserName(userName);
		mongoTemplate.save(device);
		// An empty backup overview is saved for each device.
		DeviceBackupOverView overview = new DeviceBackupOverView();
		overview.setDeviceUUID(deviceUUID);
		mongoTemplate.save(overview);
	}

	private void saveBatch(String id, String policyName) {
		// A raw document with only the id and policy name, written to ODBBackupBatch's collection
		// so its id matches the batchId the queued items carry.
		mongoTemplate.save(new Document("_id", new ObjectId(id)).append("policyName", policyName),
				mongoTemplate.getCollectionName(ODBBackupBatch.class));
	}

	private static DriveFileInfo item(DriveFileInfo.TYPE type, String deviceUUID, String batchId, String itemId,
			String fileName, String filePath) {
		DriveFileInfo item = new DriveFileInfo();
		item.setType(type.name());
		item.setDeviceUUID(deviceUUID);
		// Items of DENIED_SHAREPOINT belong to DENIED_USER, and all others to USER.
		item.setUserName(deviceUUID.equals(DENIED_SHAREPOINT) ? DENIED_USER : USER);
		item.setBatchId(batchId);
		item.setItemId(itemId);
		item.setFileName(fileName);
		item.setFilePath(filePath);
		return item;
	}

	private static DriveFileInfo mailboxItem(DriveFileInfo.TYPE type, String batchId, JSONObject graphItem,
			String nameField, String folder, String graphUserId) {
		// Mailbox items go to OUTLOOK, named by nameField, with the mail folder as path and the
		// Graph user id set.
		DriveFileInfo item = item(type, OUTLOOK, batchId, graphItem.getString("id"), graphItem.getString(nameField),
				folder);
		item.setGraphUserId(graphUserId);
		return item;
	}

	private static Query itemsOf(String... batchIds) {
		// The cast passes the array itself as the value list, so each id is one value.
		return Query.query(Criteria.where("batchId").in((Object[]) batchIds));
	}

	private static String portalDownload(String kind, BackUpImage version, String attachmentId) {
		// kind is "" for a mail attachment and "photo/" for a contact photo; USER is both the
		// owner and the login user.
		return "/cloud/pg/portal/download/files/" + kind + "?isSync=false&userName=" + PortalDownloadJobTest.encode(USER)
				+ "&loginUserName=" + PortalDownloadJobTest.encode(USER) + "&backupID=" + version.getId().toHexString()
				+ "&attachmentId=" + attachmentId;
	}

	private BackUpImage version(String deviceUUID, String fileName) {
		List<BackUpImage> versions = mongoTemplate.find(Query.query(Criteria.where("deviceUUID").is(deviceUUID)
				.and("fileName").is(fileName)), BackUpImage.class, "backUpImage");
		// Exactly one version must match; the file name is the failure message.
		assertEquals(1, versions.size(), fileName);
		return versions.get(0);
	}

	// ---- Microsoft Graph, as the discovery server and the checks read the stand-in

	private String listId(String siteId) throws IOException {
		// Picks the list whose display name is "Documents"; if there is none, the test fails.
		for (Object list : graph("/v1.0/sites/" + siteId + "/lists").getJSONArray("value")) {
			if ("Documents".equals(((JSONObject) list).getString("displayName"))) {
				return ((JSONObject) list).getString("id");
			}
		}
		throw new AssertionError("no Documents library");
	}

	private JSONObject graph(String path) throws IOException {
		return new JSONObject(new String(graphBytes(path), StandardCharsets.UTF_8));
	}

	// the restore engine's uploads finish in the background
	private byte[] awaitGraphBytes(String path) throws IOException {
		// Polls the response code until it is 200, wrapping IOException because BooleanSupplier
		// cannot throw it, then reads the body with a new request.
		JobSetup.await(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL("https://" + M365StandIn.GRAPH + path)
						.openConnection();
				connection.setRequestProperty("Authorization", "Bearer " + graphToken());
				return connection.getResponseCode() == 200;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}, path);
		return graphBytes(path);
	}

	private byte[] graphBytes(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("https://" + M365StandIn.GRAPH + path).openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + graphToken());
		// Asserts 200, with the path as the message, before reading the body.
		assertEquals(200, connection.getResponseCode(), path);
		try (InputStream in = connection.getInputStream()) {
			return readAll(in);
		}
	}

	private String graphToken() throws IOException {
		if (graphToken == null) {
			Map<String, String> settings = m365.programSettings();
			HttpURLConnection connection = (HttpURLConnection) new URL("https://" + M365StandIn.LOGIN + "/"
					+ settings.get("MSTenantId") + "/oauth2/v2.0/token").openConnection();
			// Enabling output makes HttpURLConnection send a POST carrying the form below.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				// The secret is URL-encoded; the scope is the Graph default scope, already
				// encoded.
				out.write(("grant_type=client_credentials&client_id=" + settings.get("MSClientId") + "&client_secret="
						+ URLEncoder.encode(settings.get("MSClientSecret"), "UTF-8")
						+ "&scope=https%3A%2F%2Fgraph.microsoft.com%2F.default").getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = connection.getInputStream()) {
				graphToken = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).getString("access_token");
			}
		}
		return graphToken;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// With a non-empty buffer, read blocks for at least one byte or answers -1 at the end of
		// the stream, so "> 0" stops only at the end.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
