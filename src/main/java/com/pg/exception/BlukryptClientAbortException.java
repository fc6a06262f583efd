/*
 * Unchecked exception that keeps its message both in the superclass and in errMsg, together with a
 * cause.
 */
package com.pg.exception;

public class BlukryptClientAbortException extends RuntimeException {

	private final String errMsg;

	public BlukryptClientAbortException(String errMsg, Throwable cause) {
		super(errMsg, cause);
		this.errMsg = errMsg;
	}

	public String getErrMsg() {
		return errMsg;
	}

}
