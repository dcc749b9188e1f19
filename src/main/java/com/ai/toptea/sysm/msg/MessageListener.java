package com.ai.toptea.sysm.msg;

public interface MessageListener {

	String getId();

	void onMessage(Object message);

	void onMessage(String key, Object message);

	boolean accept(Object message);

	boolean accept(String key, Object message);

	/**
	 * Reloads the state the messages keep in step.
	 */
	void refresh();
}
