/*
 * Null-safe string equality, and random UUIDs as 32 hex characters with the dashes removed.
 */
package com.ai.toptea.sysm.util;

import java.util.UUID;

public class StringUtil {

	public static boolean equals(String a, String b) {
		return BeanUtil.equals(a, b);
	}

	public static String createUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
