package com.ai.toptea.sysm.cm.method;

import com.ai.toptea.sysm.cm.PerformanceMethod;

/**
 * "PM.a,PM.b" gives a / b; nothing when either is not a number or b is 0.
 */
public class DivisionPerformanceMethod extends PerformanceMethod {

	private final String[] reference;

	public DivisionPerformanceMethod(String expression) {
		reference = expression.split(",");
		for (int i = 0; i < reference.length; i++) {
			reference[i] = reference[i].trim();
		}
	}

	public String[] getReference() {
		return reference;
	}

	public Object calculate(Object[] line) {
		Double dividend = toNumber(line[2]);
		Double divisor = toNumber(line[3]);
		if (dividend == null || divisor == null || divisor == 0) {
			return null;
		}
		return String.valueOf(dividend / divisor);
	}
}
