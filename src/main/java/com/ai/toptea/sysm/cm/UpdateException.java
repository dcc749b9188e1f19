/*
 * An unchecked exception that carries another throwable as its cause.
 */
package com.ai.toptea.sysm.cm;

public class UpdateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UpdateException(Throwable cause) {
		super(cause);
	}
}
