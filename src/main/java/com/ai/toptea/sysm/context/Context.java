package com.ai.toptea.sysm.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's shared attributes, one instance per process.
 */
public class Context {

	/** the signed-in operator, a com.ai.toptea.sysm.auc.User */
	public static final String USER = "sysm-user";

	private static final Context CONTEXT = new Context();

	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public static Context getContext() {
		return CONTEXT;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * Adds or replaces the given attributes; the others stay.
	 */
	public void setAttributes(Map<String, Object> attributes) {
		this.attributes.putAll(attributes);
	}
}
