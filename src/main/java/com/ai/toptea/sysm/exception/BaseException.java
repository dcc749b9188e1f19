/*
 * An unchecked exception with only a message; CallbackException extends it.
 */
package com.ai.toptea.sysm.exception;

public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}
}
