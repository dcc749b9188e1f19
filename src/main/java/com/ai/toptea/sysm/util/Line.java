package com.ai.toptea.sysm.util;

import java.io.Serializable;

/**
 * One row of a Table. It reads and writes the table's own row array, so changes show in the table.
 */
public class Line implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object[] values;

	Line(Object[] values) {
		this.values = values;
	}

	public Object get(int col) {
		return values[col];
	}

	public void setValue(int col, Object value) {
		values[col] = value;
	}

	Object[] getValues() {
		return values;
	}
}
