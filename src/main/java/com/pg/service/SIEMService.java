/*
 * Declares the SIEM export operations: converting audit history to CEF, uploading a finished file
 * to one of three destinations, and tracking the last uploaded history id.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.SIEMCredentials;

public interface SIEMService {

	/**
	 * Takes the audit history as a String together with a long time value and returns the
	 * converted text as a String.
	 */
	String convertAuditHistoryToCEF(String zallaviaAuditHistoryString, long time);
	
	boolean uploadFileToCloud(SIEMCredentials siemCredentials, String fileOnDone);

	boolean uploadFileToODB(Cloud cloud, String fileOnDone, String destinFileName);

	boolean uploadFileToGoogleDrive(Cloud cloud, String fileOnDone);

	void updateLastUploadedTimestamp(long lastHistoryId);

	SIEMCredentials getSIEMCredentials();

}
