/*
 * Declares how per-device retry settings are stored and read, how they are turned into a Failsafe
 * RetryPolicy, and how OdbIdLookup records are saved and looked up.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;

import java.util.List;

import net.jodah.failsafe.RetryPolicy;

public interface RetryService {

	RetryPolicyTable getRetryPolicyTable(int customerId, String uniqueDeviceId);

	void saveRetryPolicy(int customerId, RetryPolicyTable retryPolicyTable);

	/**
	 * Converts a stored RetryPolicyTable into a Failsafe RetryPolicy that callers can hand to
	 * Failsafe.
	 */
	RetryPolicy valueOf(RetryPolicyTable retryPolicyTable);

	List<OdbIdLookup> getOdbIdsForLookup(int customerId, String customerUniqueName);

	String getuserNameFromOdbFolderName(int customerId, String odbFolderName);
	
	void saveOdbIdsForLookup(int customerId, OdbIdLookup odbIdsForLookup);

}
