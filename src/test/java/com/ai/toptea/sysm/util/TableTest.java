/*
 * Unit tests for Table, a grid of rows under a head of column names with an optional key column,
 * and for PerformanceInfo, which reorders per-column times along with its columns. Each test
 * builds tables through the helper and checks one behaviour: remapping columns to a new head,
 * merging by key under mode bits, cell access by key, per-column aggregation, and deep cloning.
 */
package com.ai.toptea.sysm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.toptea.sysm.pm.PerformanceInfo;

import org.junit.Test;

public class TableTest {

	/**
	 * A key of -1 means the table has no key column; setValues loads the given rows.
	 */
	private static Table table(String[] head, int key, Object[]... rows) {
		Table t = new Table(head, key);
		t.setValues(rows);
		return t;
	}

	@Test
	public void standardMovesValuesAndKeyAndLeavesTheOldHead() {
		String[] head = { "dev", "used", "free" };
		Table t = table(head, 0, new Object[] { "sda", "1", "2" });
		// A head equal to the current one returns null.
		assertNull(t.standard(new String[] { "dev", "used", "free" }));

		// Each new name maps to its old index, so free is 2, x is -1 and dev is 0; the unknown x
		// gets a null cell, and the key column dev moves from 0 to 2.
		int[] index = t.standard(new String[] { "free", "x", "dev" });

		assertArrayEquals(new int[] { 2, -1, 0 }, index);
		assertArrayEquals(new Object[] { "2", null, "sda" }, t.getValues()[0]);
		assertEquals(2, t.getKey());
		// The array passed to the constructor is left unchanged by the remapping.
		assertArrayEquals(new String[] { "dev", "used", "free" }, head);
		t.standard(new String[] { "free" });
		assertEquals(-1, t.getKey());
	}

	@Test
	public void performanceInfoMovesBothTimesWithItsColumns() {
		PerformanceInfo p = new PerformanceInfo("disk1", new String[] { "dev", "used" }, 0, new long[] { 1, 2 },
				new long[] { 3, 4 }, new Object[][] { { "sda", "5" } });
		// The times follow their columns: used was at 1, so it takes times 2 and 4, the new free
		// takes 0, and dev takes times 1 and 3.
		p.setNames(new String[] { "used", "free", "dev" });
		assertArrayEquals(new long[] { 2, 0, 1 }, p.getStartTimes());
		assertArrayEquals(new long[] { 4, 0, 3 }, p.getEndTimes());
	}

	@Test
	public void updateTableMergesByKeyWithModeBitsAndNeverWritesNulls() {
		Table t = table(new String[] { "dev", "used" }, 0, new Object[] { "sda", "1" });
		Table src = table(new String[] { "dev", "used" }, 0, new Object[] { "sda", null },
				new Object[] { "sdb", "5" });

		// Neither 0x10 nor 0x1 alone adds the sdb row or changes sda, and the null from src is not
		// written; only 0x11 adds sdb.
		t.updateTable(src, 0x10);
		assertEquals(1, t.getRow());
		assertEquals("1", t.getCell("sda", 1));

		t.updateTable(table(new String[] { "dev", "used" }, 0, new Object[] { "sda", "7" }), 0x1);
		assertEquals("1", t.getCell("sda", 1));

		t.updateTable(src, 0x11);
		assertEquals(2, t.getRow());
		assertEquals("5", t.getCell("sdb", 1));

		Table keyless = new Table(new String[] { "cpu", "mem" }, -1);
		// The value 273 is 0x111. Without a key, each merge fills the single row only where the
		// source cell is non-null.
		keyless.updateTable(table(new String[] { "cpu", "mem" }, -1, new Object[] { "3", null }), 273);
		keyless.updateTable(table(new String[] { "cpu", "mem" }, -1, new Object[] { null, "4" }), 273);
		assertArrayEquals(new Object[] { "3", "4" }, keyless.getValues()[0]);
	}

	@Test
	public void cellsAreAddressedByKeyAndMissingRowsCreated() {
		Table t = new Table(new String[] { "dev", "used" }, 0);
		assertNull(t.getCell("sda", 1));
		t.setCell("sda", 1, "9");
		assertArrayEquals(new Object[] { "sda", "9" }, t.getValues()[0]);

		Table keyless = new Table(new String[] { "cpu" }, -1);
		// In a keyless table a null key addresses row 0, so the second call overwrites instead of
		// adding a row.
		keyless.setCell(null, 0, "1");
		keyless.setCell(null, 0, "2");
		assertEquals(1, keyless.getRow());
		assertEquals("2", keyless.getCell(0, 0));

		// Changes made through the line returned by getLine show up in the table.
		keyless.getLine(0).setValue(0, "3");
		assertEquals("3", keyless.getCell(null, 0));
	}

	@Test
	public void calculateAggregatesByStoreMode() {
		Table t = new Table(new String[6], -1);
		t.setValues(new String[][] { { "2", "2", "2", "2", "2", "a" }, { null, null, null, null, null, null },
				{ "4", "4", "4", "4", "4", "b" }, { "9", "9", "9", "9", "", "" } });

		// The null row is skipped. Column 0 averages 2, 4 and 9 to 5.0, column 1 takes the max
		// 9.0, column 2 the min 2.0, and column 3 the sum 15.0.
		Object[] result = t.calculate(new byte[] { 0, 1, 2, 3, 4, 1 });

		assertArrayEquals(new Object[] { "5.0", "9.0", "2.0", "15.0", "4", "b" }, result);
	}

	@Test
	public void cloneIsDeep() throws Exception {
		Table t = table(new String[] { "cpu" }, -1, new Object[] { "1" });
		// Changes to the copy's cells and head leave the original untouched.
		Table copy = (Table) t.clone();
		copy.setCell(null, 0, "2");
		copy.resetHead(new String[] { "CPU" });
		assertEquals("1", t.getCell(0, 0));
		assertEquals("cpu", t.getHead()[0]);
	}
}
