/*
 * Unchecked exception carrying a response code beside its message; DownloadServiceImpl raises it
 * with 449 or 500.
 */
package com.pg.exception;

public class ParacloudBackupException extends RuntimeException {

	private final int responseCode;

	public ParacloudBackupException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

}
