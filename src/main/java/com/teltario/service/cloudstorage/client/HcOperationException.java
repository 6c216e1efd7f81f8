/*
 * Checked exception that carries a numeric error code beside its message; HcConnection and
 * WakeUpTask pass codes such as 206, 6005 and 6990 to listeners.
 */
package com.teltario.service.cloudstorage.client;

public class HcOperationException extends Exception {

	private int errorCode;

	public HcOperationException(int error, String message) {

		super(message);
		this.errorCode = error;
	}

	public HcOperationException(int error, String message, Throwable cause) {

		super(message, cause);
		this.errorCode = error;
	}

	public int getErrorCode() {

		return errorCode;
	}
}
