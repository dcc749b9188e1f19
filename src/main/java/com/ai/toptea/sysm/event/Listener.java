package com.ai.toptea.sysm.event;

import java.util.EventObject;

public interface Listener {

	String getId();

	/**
	 * Called only for events that accepts returned true for.
	 */
	void onEvent(EventObject event);

	boolean accepts(EventObject event);
}
