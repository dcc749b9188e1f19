package com.ai.toptea.sysm.msg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Category;

/**
 * Delivers messages in process, in the publisher's thread, to every listener of the topic, the
 * publisher's own included. A keyed message goes to accept(key, msg) then onMessage(key, msg), a
 * keyless one to accept(msg) then onMessage(msg).
 */
public class MessageCenter {

	private static final Category logger = Category.getInstance(MessageCenter.class);

	private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();

	public void addMessageListener(String topic, MessageListener listener) {
		listeners.add(new Object[] { topic, listener });
	}

	public void publishMessage(String topic, String key, Object message) {
		for (Object[] entry : listeners) {
			MessageListener listener = (MessageListener) entry[1];
			if (!entry[0].equals(topic)) {
				continue;
			}
			try {
				if (key != null) {
					if (listener.accept(key, message)) {
						listener.onMessage(key, message);
					}
				} else if (listener.accept(message)) {
					listener.onMessage(message);
				}
			} catch (RuntimeException e) {
				logger.error("listener " + listener.getId() + " failed on " + topic + ":" + key, e);
			}
		}
	}
}
