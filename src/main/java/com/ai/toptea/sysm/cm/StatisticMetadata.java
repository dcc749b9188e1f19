package com.ai.toptea.sysm.cm;

/**
 * A statistic of a type. Mode 16 is daily, a weighted mean of the source performance's hours;
 * mode 256 is monthly, a weighted mean of a daily column; other modes aggregate monthly with the
 * source performance's store mode. method holds the weights.
 */
public class StatisticMetadata implements PerformanceStore {

	private final String name;

	private final String fieldName;

	private final int mode;

	private final String performanceName;

	private final String method;

	public StatisticMetadata(String name, String fieldName, int mode, String performanceName, String method) {
		this.name = name;
		this.fieldName = fieldName;
		this.mode = mode;
		this.performanceName = performanceName;
		this.method = method;
	}

	public String getName() {
		return name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getMode() {
		return mode;
	}

	public String getPerformanceName() {
		return performanceName;
	}

	public String getMethod() {
		return method;
	}
}
