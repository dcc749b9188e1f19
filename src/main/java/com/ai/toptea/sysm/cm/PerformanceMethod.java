package com.ai.toptea.sysm.cm;

/**
 * How a calculated performance is derived from other values.
 */
public abstract class PerformanceMethod {

	/**
	 * The input columns: "PM.<perf>" for a performance of the same MO, "CM.<attr>" for an MO
	 * attribute.
	 */
	public abstract String[] getReference();

	/**
	 * @param line time, key, then the values in getReference() order
	 */
	public abstract Object calculate(Object[] line);

	/**
	 * The number a value stands for, or null when it is not one.
	 */
	protected static Double toNumber(Object value) {
		try {
			return value == null ? null : Double.valueOf(value.toString());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
