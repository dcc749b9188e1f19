package com.ai.toptea.sysm.pm.hbase;

import java.util.Arrays;
import java.util.Calendar;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Where and how raw performance rows are kept in HBase. Save mode 1 keeps one table per year,
 * save mode 0 one table. A row key is the MO id, a 0 byte, the begin time inverted so that later
 * times sort first, the end time, then the key value (absent for keyless types).
 */
public class HBasePerformanceStoreConfig {

	public static final byte[] COLUMN_FAMILY_VALUE = Bytes.toBytes("v");

	private static final String TABLE_NAME = "sysm:pm_performance";

	private static final int TIMES_LENGTH = 2 * Bytes.SIZEOF_LONG;

	private String zookeeper = "127.0.0.1";

	private int port = 2181;

	private int saveMode = 1;

	public String getZookeeper() {
		return zookeeper;
	}

	public void setZookeeper(String zookeeper) {
		this.zookeeper = zookeeper;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getSaveMode() {
		return saveMode;
	}

	public void setSaveMode(int saveMode) {
		this.saveMode = saveMode;
	}

	/**
	 * The table that holds rows beginning at time.
	 */
	public String getHTableName(long time) {
		if (saveMode != 1) {
			return TABLE_NAME;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return TABLE_NAME + "_" + cal.get(Calendar.YEAR);
	}

	public byte[] generateRowKey(String moId, long beginTime, long endTime, Object keyValue) {
		byte[] row = Bytes.add(Bytes.toBytes(moId), new byte[1], Bytes.toBytes(Long.MAX_VALUE - beginTime));
		row = Bytes.add(row, Bytes.toBytes(endTime));
		return keyValue == null ? row : Bytes.add(row, Bytes.toBytes(keyValue.toString()));
	}

	/**
	 * A scan bound at time. With an end time of -1 only the MO and begin time are written;
	 * padToEnd then places the key after every row that begins at time. The key column name and
	 * bound flag do not change a bound, since the key value follows the times.
	 */
	public byte[] generateRowKey(String moId, long time, long endTime, String primaryKey, boolean padToEnd,
			boolean bound) {
		byte[] row = Bytes.add(Bytes.toBytes(moId), new byte[1], Bytes.toBytes(Long.MAX_VALUE - time));
		if (endTime != -1) {
			row = Bytes.add(row, Bytes.toBytes(endTime));
		}
		if (padToEnd) {
			byte[] pad = new byte[TIMES_LENGTH + 1];
			Arrays.fill(pad, (byte) 0xFF);
			row = Bytes.add(row, pad);
		}
		return row;
	}

	private static int timesOffset(byte[] rowkey) {
		for (int i = 0; i < rowkey.length; i++) {
			if (rowkey[i] == 0) {
				return i + 1;
			}
		}
		throw new IllegalArgumentException("not a performance row key: " + Bytes.toStringBinary(rowkey));
	}

	public long getBeginTimeFromRowKey(byte[] rowkey) {
		return Long.MAX_VALUE - Bytes.toLong(rowkey, timesOffset(rowkey));
	}

	public long getEndTimeFromRowKey(byte[] rowkey) {
		return Bytes.toLong(rowkey, timesOffset(rowkey) + Bytes.SIZEOF_LONG);
	}

	/**
	 * The key value in the row key, or null for a keyless row.
	 */
	public String getPrimaryKey(byte[] rowkey) {
		int offset = timesOffset(rowkey) + TIMES_LENGTH;
		return offset < rowkey.length ? Bytes.toString(rowkey, offset, rowkey.length - offset) : null;
	}
}
