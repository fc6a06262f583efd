/*
 * Contract with three operations: an upload of a BackupElement for a Device that reports a
 * FileUploadDetailsElement, a listing of BackupElement children for a folder path and device, and
 * a boolean check run on a File.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.Device;
import com.pg.element.BackupElement;
import com.pg.element.FileUploadDetailsElement;

import java.io.File;
import java.util.List;

public interface BackupService {

	FileUploadDetailsElement uploadExternalFileToBackUp(int cloudId, String cloudName, BackupElement fileElement,
			Device device, String userUnderLegalHold, boolean isFullBackup, boolean isEncrypted);

	List<BackupElement> getChildrenForAgent(int cloudId, String cloudName, String folderPath, Device device,
			boolean isExternalStorage, String serverModifiedTime, boolean restoreDeletedFiles);

	boolean runRwDetectionScript(File inputFile);
}
