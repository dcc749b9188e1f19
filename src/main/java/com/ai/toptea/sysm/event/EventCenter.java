package com.ai.toptea.sysm.event;

public interface EventCenter {

	/**
	 * The listener gets every event, whatever its topic.
	 */
	void addListener(Listener listener);
}
