/*
 * Registers the setter-wired services and two utility singletons as container-owned beans, and
 * sets up the JSON view for the controllers. Each bean method takes its DAOs as parameters, which
 * Spring resolves by type, and hands them in through setters before returning. The two view beans
 * work as a pair: the translator names every view "jsonview", which is the name of the JSON view
 * bean.
 */
package com.pg;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.RequestToViewNameTranslator;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.dao.SyncFileDao;
import com.pg.odb.util.GoogleDriveUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.impl.BackupServiceImpl;
import com.pg.service.impl.CloudSupportServiceImpl;
import com.pg.service.impl.DeleteExternalStorageDataServiceImpl;
import com.pg.service.impl.GraphUploadServiceImpl;
import com.pg.service.impl.Office365UploadServiceImpl;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.DeleteExternalStorageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.dao.UserDao;

/**
 * Registers the classes that are wired by setters without a stereotype, and the hand-made
 * singletons whose fields are @Autowired, so that Spring fills them; and the JSON view.
 */
@Configuration
public class PGConfiguration {

	/**
	 * The bean name comes from the method name, jsonview, which is the same name the translator
	 * gives every handler that returns no view name.
	 */
	@Bean
	public View jsonview() {
		return new MappingJackson2JsonView();
	}

	/** A handler that returns a model without a view name renders it as JSON. */
	@Bean
	public RequestToViewNameTranslator viewNameTranslator() {
		// DispatcherServlet looks this bean up by the name viewNameTranslator, so the method name
		// matters; the lambda ignores the request, so every path maps to one view.
		return request -> "jsonview";
	}

	/** BackupServiceImpl is a @Service whose DAOs come by setters. */
	@Autowired
	public void wireBackupService(BackupServiceImpl backupService, BackUpImageDao backUpImageDao,
			ExternalStorageBackupFileDao externalStorageBackupFileDao, MSUtilDao msUtilDao, UserDao userDao) {
		// Runs once, when this configuration is created, after BackupServiceImpl and the four DAOs
		// exist; a missing DAO bean stops startup.
		backupService.setBackUpImageDao(backUpImageDao);
		backupService.setExternalStorageBackupFileDao(externalStorageBackupFileDao);
		backupService.setMsUtilDao(msUtilDao);
		backupService.setUserDao(userDao);
	}

	/**
	 * The object is made with new rather than found by scanning, so these setter calls are its
	 * only DAO wiring.
	 */
	@Bean
	public CloudSupportServiceImpl cloudSupportService(SyncFileDao syncFileDao) {
		CloudSupportServiceImpl cloudSupportService = new CloudSupportServiceImpl();
		cloudSupportService.setSyncFileDao(syncFileDao);
		return cloudSupportService;
	}

	/**
	 * Gets the same singleton FileDao and Office365Dao beans as the Office 365 upload service.
	 */
	@Bean
	public GraphUploadServiceImpl graphUploadService(FileDao fileDao, Office365Dao office365Dao) {
		GraphUploadServiceImpl graphUploadService = new GraphUploadServiceImpl();
		graphUploadService.setFileDao(fileDao);
		graphUploadService.setOffice365Dao(office365Dao);
		return graphUploadService;
	}

	@Bean
	public Office365UploadServiceImpl office365UploadService(FileDao fileDao, Office365Dao office365Dao) {
		Office365UploadServiceImpl office365UploadService = new Office365UploadServiceImpl();
		office365UploadService.setFileDao(fileDao);
		office365UploadService.setOffice365Dao(office365Dao);
		return office365UploadService;
	}

	/**
	 * Its ExternalStorageBackupFileDao is the same bean that is handed to BackupServiceImpl.
	 */
	@Bean
	public DeleteExternalStorageDataServiceImpl deleteExternalStorageDataService(
			ExternalStorageBackupFileDao externalStorageBackupFileDao, DeleteExternalStorageDao deleteExternalStorageDao) {
		DeleteExternalStorageDataServiceImpl deleteExternalStorageDataService = new DeleteExternalStorageDataServiceImpl();
		deleteExternalStorageDataService.setExternalStorageBackupFileDao(externalStorageBackupFileDao);
		deleteExternalStorageDataService.setDeleteExternalStorageDao(deleteExternalStorageDao);
		return deleteExternalStorageDataService;
	}

	/**
	 * The bean is the object that getInstance returns, not a new one, so the container's field
	 * injection lands on that object.
	 */
	@Bean
	public OneDriveUtil oneDriveUtil() {
		return OneDriveUtil.getInstance();
	}

	@Bean
	public GoogleDriveUtil googleDriveUtil() {
		// Registered as returned by getInstance, like OneDriveUtil.
		return GoogleDriveUtil.getInstance();
	}
}
