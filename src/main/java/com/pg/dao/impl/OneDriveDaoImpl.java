package com.pg.dao.impl;

import com.pg.dao.OneDriveDao;
import com.pg.dao.UtilDao;
import com.pg.element.PciAuthorizationTokenElement;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OneDriveDaoImpl implements OneDriveDao {

	private static final Logger logger = LogManager.getLogger(OneDriveDaoImpl.class);

	@Autowired
	private UtilDao utilDao;

	/**
	 * The access token stored for the element: the service account's, or the user's own (the service account's
	 * when the user has none). Null when no token is stored.
	 */
	@Override
	public String getOneDriveAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		PciAuthorizationTokens tokens = null;
		if (!pciAuthorizationTokenElement.isServiceAcct()) {
			tokens = utilDao.getPciAuthorizationTokensForUserName(1, pciAuthorizationTokenElement.getUserName());
		}
		if (tokens == null) {
			tokens = utilDao.getPciAuthorizationTokens(1);
		}
		if (tokens == null) {
			logger.error("no OneDrive token stored for " + pciAuthorizationTokenElement.getUserName());
			return null;
		}
		return tokens.getAccessToken();
	}
}
