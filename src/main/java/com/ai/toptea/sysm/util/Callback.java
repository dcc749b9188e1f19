package com.ai.toptea.sysm.util;

/**
 * Receives one value at a time; throwing CallbackException aborts the caller's loop.
 */
public interface Callback {

	Object call(Object value);
}
