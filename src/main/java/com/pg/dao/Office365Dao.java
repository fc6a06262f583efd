/*
 * Office 365 token loading, refresh and storage for a cloud id, plus SharePoint library and folder
 * checks by URL and access token; Office365DaoImpl implements it.
 */
package com.pg.dao;

import com.pg.element.PciAuthorizationTokenElement;

public interface Office365Dao {

	PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);

	PciAuthorizationTokenElement getMSGTokenElement(int cloudId, String userName);

	void updatePciAuthorizationTokensForServiceAcct(int cloudId, String accessToken, String refreshToken);

	String getOdbFolderName(int cloudId);

	boolean createLibraryIfNotExists(String sharePointUrl, String accessToken, String accountId, String pbFolderName,
			String path);

	boolean isFolderExists(String folderUrl, String accessToken);
}
