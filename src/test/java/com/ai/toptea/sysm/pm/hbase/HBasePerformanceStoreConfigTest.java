/*
 * Checks HBasePerformanceStoreConfig without a cluster. Row keys decode back into begin time, end
 * time and primary key, and for one MO a later time sorts before an earlier one. Keys for another
 * MO stay outside the scan bounds, and save mode 1 names tables by year.
 */
package com.ai.toptea.sysm.pm.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class HBasePerformanceStoreConfigTest {

	/**
	 * JUnit 4 makes a new instance for each test, so the save mode set in one test never reaches
	 * another.
	 */
	private final HBasePerformanceStoreConfig config = new HBasePerformanceStoreConfig();

	@Test
	public void rowKeysRoundTrip() {
		byte[] row = config.generateRowKey("disk1", 1000L, 2000L, "sda");
		assertEquals(1000L, config.getBeginTimeFromRowKey(row));
		assertEquals(2000L, config.getEndTimeFromRowKey(row));
		assertEquals("sda", config.getPrimaryKey(row));
		// A key built without a primary key decodes to null.
		assertNull(config.getPrimaryKey(config.generateRowKey("host1", 1000L, 2000L, null)));
	}

	@Test
	public void laterTimesSortFirstInsideTheScanBounds() {
		byte[] later = config.generateRowKey("host1", 5000L, 6000L, null);
		byte[] earlier = config.generateRowKey("host1", 1000L, 2000L, null);
		assertTrue(Bytes.compareTo(later, earlier) < 0);
		// host10's key sorts after all of host1's, even at a later time.
		assertTrue(Bytes.compareTo(config.generateRowKey("host10", 9000L, 9000L, null), earlier) > 0);

		// Start bound at 5000 and stop bound at 1000; the two flags differ only in the first
		// boolean.
		byte[] start = config.generateRowKey("host1", 5000L, -1, null, false, true);
		byte[] stop = config.generateRowKey("host1", 1000L, -1, null, true, true);
		assertTrue(Bytes.compareTo(start, later) <= 0);
		assertTrue(Bytes.compareTo(earlier, stop) < 0);
		// The stop bound still covers a row at 1000 whatever its primary key, and excludes one at
		// 999.
		assertTrue(Bytes.compareTo(config.generateRowKey("host1", 1000L, 2000L, "zz"), stop) < 0);
		assertTrue(Bytes.compareTo(config.generateRowKey("host1", 999L, 2000L, null), stop) > 0);
	}

	@Test
	public void saveModeChoosesTableByYear() {
		config.setSaveMode(1);
		String name = config.getHTableName(0L);
		// Either year is accepted because time 0 falls on the last day of 1969 in zones behind
		// UTC.
		assertTrue(name, name.endsWith("_1970") || name.endsWith("_1969"));
		config.setSaveMode(0);
		// In save mode 0 the name does not change with time.
		assertEquals(config.getHTableName(0L), config.getHTableName(System.currentTimeMillis()));
	}
}
