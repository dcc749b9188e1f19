package com.ai.toptea.sysm.cm.state;

/**
 * The outcome of an operation: status 1 for success, 0 for failure with a message and its cause.
 */
public class OperationResult {

	private final int status;

	private final String message;

	private final Throwable cause;

	public OperationResult(int status, String message, Throwable cause) {
		this.status = status;
		this.message = message;
		this.cause = cause;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String toString() {
		return status + ":" + message + (cause == null ? "" : " (" + cause + ")");
	}
}
