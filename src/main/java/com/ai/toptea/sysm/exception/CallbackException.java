package com.ai.toptea.sysm.exception;

/**
 * Thrown by a callback to abort the loop that calls it.
 */
public class CallbackException extends BaseException {

	private static final long serialVersionUID = 1L;

	public CallbackException(String message) {
		super(message);
	}
}
