/*
 * Holds one SYSM_RD_CONNECTION row; ConfigManager.init adds this one object to the connection
 * lists of both of its end MOs.
 */
package com.ai.toptea.sysm.cm;

/**
 * A named connection between two MOs.
 */
public class ConnectionInfo {

	private final String name;

	private final String fromMoId;

	private final String toMoId;

	public ConnectionInfo(String name, String fromMoId, String toMoId) {
		this.name = name;
		this.fromMoId = fromMoId;
		this.toMoId = toMoId;
	}

	public String getName() {
		return name;
	}

	public String getFromMoId() {
		return fromMoId;
	}

	public String getToMoId() {
		return toMoId;
	}
}
