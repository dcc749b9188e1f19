package com.ai.toptea.sysm.event;

import java.util.EventObject;
import java.util.Map;

/**
 * An event whose content is a map of named entries; "type" names the kind of event.
 */
public class MapEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Map map;

	public MapEvent(Object source, Map map) {
		super(source);
		this.map = map;
	}

	public Map getMap() {
		return map;
	}

	public Object get(Object key) {
		return map.get(key);
	}
}
