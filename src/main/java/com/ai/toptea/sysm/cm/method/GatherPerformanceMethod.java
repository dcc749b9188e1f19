package com.ai.toptea.sysm.cm.method;

import com.ai.toptea.sysm.cm.PerformanceMethod;

/**
 * Gathers performance of the child MOs of type into their owner with avg, sum, max or min.
 */
public class GatherPerformanceMethod extends PerformanceMethod {

	private final String type;

	private final String performance;

	private final String function;

	public GatherPerformanceMethod(String type, String performance, String function) {
		this.type = type;
		this.performance = performance;
		this.function = function;
	}

	public String getType() {
		return type;
	}

	public String getPerformance() {
		return performance;
	}

	public String[] getReference() {
		return new String[] { "PM." + performance };
	}

	/**
	 * @param line time, key, then each child's value
	 */
	public Object calculate(Object[] line) {
		double result = 0;
		int count = 0;
		for (int i = 2; i < line.length; i++) {
			Double d = toNumber(line[i]);
			if (d == null) {
				continue;
			}
			if (count == 0 || "sum".equals(function) || "avg".equals(function)) {
				result = count == 0 ? d : result + d;
			} else {
				result = "max".equals(function) ? Math.max(result, d) : Math.min(result, d);
			}
			count++;
		}
		if (count == 0) {
			return null;
		}
		return String.valueOf("avg".equals(function) ? result / count : result);
	}
}
