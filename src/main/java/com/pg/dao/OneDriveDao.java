/*
 * One lookup: an access token string for a token element.
 */
package com.pg.dao;

import com.pg.element.PciAuthorizationTokenElement;

public interface OneDriveDao {

	String getOneDriveAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);
}
