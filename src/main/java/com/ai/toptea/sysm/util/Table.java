package com.ai.toptea.sysm.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A table of named columns. key is the index of the key column, or -1 for a table without one;
 * rows are addressed by the value in that column, and a keyless table by its first row.
 */
public class Table implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String[] head;

	private int key;

	private ArrayList<Object[]> rows = new ArrayList<Object[]>();

	public Table() {
		this(new String[0], -1);
	}

	public Table(String[] head, int key) {
		this.head = head;
		this.key = key;
	}

	public String[] getHead() {
		return head;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public Object[][] getValues() {
		return rows.toArray(new Object[rows.size()][]);
	}

	/**
	 * Each row is copied into a fresh Object[], so later writes never hit a caller's String[].
	 */
	public void setValues(Object[][] values) {
		rows.clear();
		for (Object[] value : values) {
			addLine(value);
		}
	}

	public int getRow() {
		return rows.size();
	}

	public Line getLine(int row) {
		return new Line(rows.get(row));
	}

	public void addLine(Object[] values) {
		rows.add(Arrays.copyOf(values, values.length, Object[].class));
	}

	public void addLine(Line line) {
		addLine(line.getValues());
	}

	public Object getCell(int row, int col) {
		return row < rows.size() ? rows.get(row)[col] : null;
	}

	public Object getCell(Object key, int col) {
		int row = indexOfKey(key);
		return row < 0 ? null : rows.get(row)[col];
	}

	/**
	 * A missing row is created, with its key column set to key.
	 */
	public void setCell(Object key, int col, Object value) {
		int row = indexOfKey(key);
		if (row < 0) {
			Object[] line = new Object[head.length];
			if (this.key >= 0) {
				line[this.key] = key;
			}
			rows.add(line);
			row = rows.size() - 1;
		}
		rows.get(row)[col] = value;
	}

	/**
	 * The row whose key column equals key; row 0 for a keyless table or a null key. -1 when absent.
	 */
	private int indexOfKey(Object key) {
		if (this.key < 0 || key == null) {
			return rows.isEmpty() ? -1 : 0;
		}
		for (int i = 0; i < rows.size(); i++) {
			if (key.equals(rows.get(i)[this.key])) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfHead(String name) {
		for (int i = 0; i < head.length; i++) {
			if (BeanUtil.equals(head[i], name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reshapes the table to newHead: values move with their column, new columns are null, and the
	 * key follows its column. Returns null when the head is already newHead, else the new position
	 * of each old column (-1 when dropped).
	 */
	public int[] standard(String[] newHead) {
		if (Arrays.equals(head, newHead)) {
			return null;
		}
		int[] index = new int[head.length];
		for (int i = 0; i < head.length; i++) {
			index[i] = -1;
			for (int j = 0; j < newHead.length; j++) {
				if (BeanUtil.equals(head[i], newHead[j])) {
					index[i] = j;
					break;
				}
			}
		}
		for (int r = 0; r < rows.size(); r++) {
			Object[] old = rows.get(r);
			Object[] line = new Object[newHead.length];
			for (int i = 0; i < index.length && i < old.length; i++) {
				if (index[i] >= 0) {
					line[index[i]] = old[i];
				}
			}
			rows.set(r, line);
		}
		key = key >= 0 && key < index.length ? index[key] : -1;
		head = newHead.clone();
		return index;
	}

	public void resetHead(String[] names) {
		head = names.clone();
	}

	/**
	 * Merges src, which has this table's columns, row by row on the key: bit 0x1 of mode appends
	 * rows not found here, bit 0x10 overwrites found ones. Null cells of src never overwrite.
	 */
	public void updateTable(Table src, int mode) {
		for (Object[] line : src.rows) {
			int row = indexOfKey(key < 0 ? null : line[key]);
			if (row < 0) {
				if ((mode & 0x1) != 0) {
					addLine(line);
				}
			} else if ((mode & 0x10) != 0) {
				Object[] target = rows.get(row);
				for (int i = 0; i < line.length && i < target.length; i++) {
					if (line[i] != null) {
						target[i] = line[i];
					}
				}
			}
			if (key < 0) {
				break;
			}
		}
	}

	/**
	 * Aggregates each of the first modes.length columns over all rows: 0 average, 1 maximum,
	 * 2 minimum, 3 sum, anything else the last value. Values that are not numbers take no part;
	 * a column without one gives its last value.
	 */
	public Object[] calculate(byte[] modes) {
		String[] result = new String[modes.length];
		for (int col = 0; col < modes.length; col++) {
			String last = null;
			double sum = 0, max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
			int count = 0;
			for (Object[] line : rows) {
				Object v = col < line.length ? line[col] : null;
				if (v == null || "".equals(v)) {
					continue;
				}
				last = v.toString();
				try {
					double d = Double.parseDouble(last);
					sum += d;
					max = Math.max(max, d);
					min = Math.min(min, d);
					count++;
				} catch (NumberFormatException e) {
					// not a number: only the last value can use it
				}
			}
			if (count == 0 || modes[col] < 0 || modes[col] > 3) {
				result[col] = last;
			} else {
				double[] values = { sum / count, max, min, sum };
				result[col] = String.valueOf(values[modes[col]]);
			}
		}
		return result;
	}

	/**
	 * The lines whose column named by each property equals its value.
	 */
	public Line[] getLinesByExpression(Properties p) {
		List<Line> lines = new ArrayList<Line>();
		for (Object[] line : rows) {
			boolean match = true;
			for (String name : p.stringPropertyNames()) {
				int col = indexOfHead(name);
				match &= col >= 0 && line[col] != null && p.getProperty(name).equals(line[col].toString());
			}
			if (match) {
				lines.add(new Line(line));
			}
		}
		return lines.toArray(new Line[lines.size()]);
	}

	public void clear() {
		rows.clear();
	}

	public Object clone() throws CloneNotSupportedException {
		Table t = (Table) super.clone();
		t.head = head.clone();
		t.rows = new ArrayList<Object[]>();
		for (Object[] line : rows) {
			t.rows.add(line.clone());
		}
		return t;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("{head=").append(Arrays.toString(head)).append(",key=").append(key);
		for (Object[] line : rows) {
			sb.append(",").append(Arrays.toString(line));
		}
		return sb.append("}").toString();
	}
}
