package com.ai.toptea.sysm.util;

public class BeanUtil {

	/**
	 * Closes every AutoCloseable argument in the given order; nulls are skipped and failures are
	 * ignored.
	 */
	public static void closeResource(Object... resources) {
		for (Object resource : resources) {
			if (resource instanceof AutoCloseable) {
				try {
					((AutoCloseable) resource).close();
				} catch (Exception e) {
					// nothing more can be done with a resource that fails to close
				}
			}
		}
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
