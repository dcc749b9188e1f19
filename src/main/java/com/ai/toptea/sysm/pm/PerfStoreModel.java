/*
 * A plain bean, filled through setters, that names which MO types keep their raw rows in which
 * suffixed performance table; it does no mapping itself.
 */
package com.ai.toptea.sysm.pm;

/**
 * Maps MO types (a ";"-separated list) to the raw table DEFAULT_TABLENAME + "_" + suffix.
 */
public class PerfStoreModel {

	public static final String DEFAULT_TABLENAME = "SYSM_RD_PERFORMANCE";

	/**
	 * Each field stays null until its setter runs, and no getter substitutes a default.
	 */
	private String id;

	private String model;

	/**
	 * The types are held as one unsplit string.
	 */
	private String types;

	private String suffix;

	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		this.types = types;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
