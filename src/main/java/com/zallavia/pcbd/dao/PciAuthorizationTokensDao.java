/*
 * Fetches the MSGTokens record for one cloud id.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.MSGTokens;

public interface PciAuthorizationTokensDao {

	MSGTokens getMSGTokens(int cloudId);
}
