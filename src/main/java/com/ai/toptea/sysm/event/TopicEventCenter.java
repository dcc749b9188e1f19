package com.ai.toptea.sysm.event;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Category;

/**
 * Delivers events in process, in the publisher's thread. A listener added with a topic gets that
 * topic's events, one added without a topic gets every event; each is asked accepts first.
 */
public class TopicEventCenter implements EventCenter {

	private static final Category logger = Category.getInstance(TopicEventCenter.class);

	private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();

	public void addListener(Listener listener) {
		addListener(null, listener);
	}

	public void addListener(String topic, Listener listener) {
		listeners.add(new Object[] { topic, listener });
	}

	/**
	 * @param flag false for test data, which stays on this node (there are no other nodes here)
	 */
	public void publishEvent(String topic, EventObject event, boolean flag) {
		for (Object[] entry : listeners) {
			Listener listener = (Listener) entry[1];
			if (entry[0] != null && !entry[0].equals(topic)) {
				continue;
			}
			try {
				if (listener.accepts(event)) {
					listener.onEvent(event);
				}
			} catch (RuntimeException e) {
				logger.error("listener " + listener.getId() + " failed on " + event, e);
			}
		}
	}
}
