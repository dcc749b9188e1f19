package com.ai.toptea.sysm.cm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A managed object. Store period (seconds) and max store time of 0 fall back to the type's.
 */
public class MoInfo {

	private final String id;

	private final MetadataInfo type;

	private MoInfo owner;

	private final int storePeriod;

	private final int maxStoreTime;

	private final Map<String, String> attributes = new HashMap<String, String>();

	private final List<ConnectionInfo> connections = new ArrayList<ConnectionInfo>();

	public MoInfo(String id, MetadataInfo type, int storePeriod, int maxStoreTime) {
		this.id = id;
		this.type = type;
		this.storePeriod = storePeriod;
		this.maxStoreTime = maxStoreTime;
	}

	public String getId() {
		return id;
	}

	/**
	 * The same string as getId(): both serve as the MO's key.
	 */
	public String getDotId() {
		return id;
	}

	public MetadataInfo getType() {
		return type;
	}

	/**
	 * The parent MO, or null.
	 */
	public MoInfo getOwner() {
		return owner;
	}

	void setOwner(MoInfo owner) {
		this.owner = owner;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * The connections that have this MO at either end.
	 */
	public List getConnections() {
		return connections;
	}

	public int getStorePeriod() {
		return storePeriod;
	}

	public int getMaxStoreTime() {
		return maxStoreTime;
	}

	public String toString() {
		return "MoInfo[" + id + "," + type.getType() + "]";
	}
}
