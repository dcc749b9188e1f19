/*
 * Holds the final values of one SYSM_CD_PERFORMANCE row, built by ConfigManager.init.
 */
package com.ai.toptea.sysm.cm;

/**
 * A performance of a type. Store modes: 0 avg, 1 max, 2 min, 3 sum, 4 last value, 5 not
 * aggregated hourly; store types 1 and 3 are numeric.
 */
public class PerformanceMetadata implements PerformanceStore {

	private final String name;

	private final String fieldName;

	private final byte storeMode;

	private final int storeType;

	/**
	 * Only performances with store true appear in MetadataInfo's getPerfNames, getPerfFields and
	 * getPerfModes.
	 */
	private final boolean store;

	private final boolean statistic;

	/**
	 * Null when CALC_METHOD was absent or unrecognised by createMethod; isCalculate reports
	 * exactly this.
	 */
	private final PerformanceMethod method;

	public PerformanceMetadata(String name, String fieldName, byte storeMode, int storeType, boolean store,
			boolean statistic, PerformanceMethod method) {
		this.name = name;
		this.fieldName = fieldName;
		this.storeMode = storeMode;
		this.storeType = storeType;
		this.store = store;
		this.statistic = statistic;
		this.method = method;
	}

	public String getName() {
		return name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public byte getStoreMode() {
		return storeMode;
	}

	public int getStoreType() {
		return storeType;
	}

	public boolean isStore() {
		return store;
	}

	public boolean isStatistic() {
		return statistic;
	}

	public boolean isCalculate() {
		return method != null;
	}

	public PerformanceMethod getMethod() {
		return method;
	}
}
