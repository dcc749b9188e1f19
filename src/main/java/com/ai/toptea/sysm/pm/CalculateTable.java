/*
 * Collects partial measurement rows, each identified by a time segment and a key, and hands a row
 * back once every data column is filled. put feeds value sets through _put. _put drops data older
 * than what is held, updates the matching row, or appends a new one. updateLine then copies the
 * named values in. When the row is complete, updateLine fills its "CM." columns from the
 * ConfigManager and removes it. addLine and removeLine keep the row count, the segment count and
 * lines consistent, and clearOld trims old segments after writes. put, clear, standard and the
 * setters synchronize on the instance.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.PerformanceMethod;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.StringUtil;
import com.ai.toptea.sysm.util.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Category;

/**
 * 使用该对象动态地计算统计表,注意:线程安全 
 */
public class CalculateTable {

	/**
	 * Limit on distinct time segments, not rows, that clearOld keeps; segments beyond it are
	 * dropped whatever their age.
	 */
	private static final int DEFAULT_MAX_ROW = 10;
	/**
	 * Number of newest segments clearOld never ages out; also the initial capacity of lines.
	 */
	private static final int DEFAULT_MAX_ACTIVE_ROW = 3;
	private static final long DEFAULT_MAX_TIMES = 300000;// 5分钟
	/**
	 * Shared empty result for calls where no row completes; addLine also stores it in "CM." cells
	 * as a non-null placeholder.
	 */
	private static final Object[][] EMPTY_LINES = new Object[0][];
	private int maxRow = DEFAULT_MAX_ROW;
	private int maxActiveRow = DEFAULT_MAX_ACTIVE_ROW;

	/**
	 * 清理时间间隔(毫秒)
	 */
	private long maxTimes = DEFAULT_MAX_TIMES;
	/**
	 * 第一列记录T时间,第二列记录键
	 */
	private Object[][] lines;
	private String[] head;
	/**
	 * lines的有效行数,即行数
	 */
	private int row = 0;
	/**
	 * lines中不同T的个数,即时间的段数
	 */
	private int times = 0;
	/**
	 * Millisecond time of the last value written into any row. Callers of _put compare it before
	 * and after to decide whether clearOld runs, and clearOld measures staleness against it rather
	 * than the clock.
	 */
	private long lastUpdateTime = 0;

	private static final Category logger = Category
			.getInstance(CalculateTable.class);

	/**
	 * 构造函数
	 * @param head 头部指标名称
	 */
	public CalculateTable(String[] head) {
		if (head.length < 1) {
			throw new IllegalArgumentException("head length < 3");
		}
		this.head = new String[head.length + 2];
		System.arraycopy(head, 0, this.head, 2, head.length);
		this.head[0] = "time";
		this.head[1] = "key";
		lines = new Object[maxActiveRow][];
	}

	/**
	 * 构造函数
	 * @param method 计算方法配置对象
	 */
	public CalculateTable(PerformanceMethod method) {
		this(method.getReference());
	}

	/**
	 * 返回计算结果数据
	 * @return 计算结果数据
	 */
	public Object[][] getLines() {
		// This is the live backing array: only the first getRow() entries are current, and later
		// slots can still hold removed or cleared rows.
		return lines;
	}

	/**
	 * 设置一组值,可能会触发计算
	 * @param cm 配置管理对象
	 * @param moId 被操作的管理对象的ID
	 * @param beginTime 起始时间
	 * @param endTime 结束时间
	 * @param key 键
	 * @param head 指标名称
	 * @param value 指标数据
	 * @param mode 存储模式
	 * @return 设置的值
	 */
	public synchronized Object[] put(ConfigManager cm, String moId,
			long beginTime, long endTime, Object key, String[] head,
			Object[] value, int mode) {
		long time = lastUpdateTime;
		Object[] obj = _put(cm, moId, beginTime, endTime, key, head, value,
				mode);
		// lastUpdateTime moves only when updateLine wrote at least one matching column, so
		// trimming follows real writes only.
		if (lastUpdateTime != time) {
			clearOld();
		}
		return obj;
	}

	/**
	 * 删除指定范围的数据(删除的times处于[from,to)之间)
	 * @param from 起始条数
	 * @param to 结束条数
	 * @return 删除的数据
	 */
	protected synchronized Object[][] removeTimes(int from, int to) {
		if (from >= times || from >= to) {
			return new Object[0][];
		}
		if (to > times) {
			to = times;
		}
		// f becomes the first row after the range (row if the range runs to the end), t the first
		// row of segment from, and j the segment of row i. Example: segments A,A,B,C in rows 0-3
		// with range [1,2) give t=2 and f=3, so only row 2 is removed and times drops from 3 to 2.
		int f = row, t = 0, j = 0;
		Time t0 = (Time) lines[0][0];
		for (int i = 1; i < row; i++) {
			Time t1 = (Time) lines[i][0];
			if (t0.beginTime != t1.beginTime || t0.endTime != t1.endTime) {
				t0 = t1;
				j++;
				if (j == to) {
					f = i;
					break;
				}
				if (j == from) {
					t = i;
				}
			}
		}
		Object[][] obj = new Object[f - t][];
		System.arraycopy(lines, t, obj, 0, obj.length);
		System.arraycopy(lines, f, lines, t, row - f);
		row = row - f + t;
		times = times - to + from;
		return obj;
	}

	/**
	 * 删除指定的行数据[from,lines.length)(从0开始计数)
	 * @param from 起始行
	 * @return 删除的数据
	 */
	protected synchronized Object[][] removeLine(int from) {
		return removeLine(from, row);
	}

	/**
	 * 删除指定的行数据[from,to)(从0开始计数)
	 * @param from 起始行
	 * @param to 结束行
	 * @return 删除的数据
	 */
	protected synchronized Object[][] removeLine(int from, int to) {
		if (from >= row || from >= to) {
			return new Object[0][];
		}
		if (to > row) {
			to = row;
		}
		Object[][] obj = new Object[to - from][];
		System.arraycopy(lines, from, obj, 0, obj.length);
		System.arraycopy(lines, to, lines, from, row - to);
		row = row - to + from;
		// Recounting by comparing adjacent rows works because rows stay ordered by time, so each
		// segment is contiguous.
		if (row <= 1) {
			times = row;
			return obj;
		}
		int j = 1;
		Time t0 = (Time) lines[0][0];
		for (int i = 1; i < row; i++) {
			Time t1 = (Time) lines[i][0];
			if (t0.beginTime != t1.beginTime || t0.endTime != t1.endTime) {
				j++;
				t0 = t1;
			}
		}
		times = j;
		return obj;
	}

	/**
	 * 设置一组值,可能会触发计算
	 * @param cm 配置管理对象
	 * @param moId 被操作的管理对象的ID
	 * @param perf 待设置的数据对象
	 * @param mode 存储模式
	 * @return 设置的值
	 */
	public synchronized Object[][] put(ConfigManager cm, String moId,
			Performance perf, int mode) {
		long time = lastUpdateTime;
		Table table = perf.getTable();
		String[] head = table.getHead();
		Object[][] values = table.getValues();
		int key = table.getKey();
		// A key index of -1 means no key column: only the first value row is used, stored under a
		// null key.
		if (key == -1) {
			if (values.length != 0) {
				Object[] line = _put(cm, moId, perf.getBeginTime(), perf
						.getEndTime(), null, head, values[0], mode);
				if (lastUpdateTime != time) {
					clearOld();
				}
				if (line != null) {
					return new Object[][] {
						line
					};
				}
			}
			return EMPTY_LINES;
		}
		List lineList = new ArrayList();
		for (int i = 0; i < values.length; i++) {
			Object[] line = _put(cm, moId, perf.getBeginTime(), perf
					.getEndTime(), values[i][key], head, values[i], mode);
			if (line != null) {
				lineList.add(line);
			}
		}
		if (lastUpdateTime != time) {
			clearOld();
		}
		if (lineList.size() == 0) {
			return EMPTY_LINES;
		}
		Object[][] lines = new Object[lineList.size()][];
		lineList.toArray(lines);
		return lines;
	}

	/**
	 * 清理规则:<br>
	 * 保持lines的行数小于maxRow.<br>
	 * 清理最近的活跃maxActiveRow行记录在lastUpdateTime-maxTime之后的行<br>
	 */
	private void clearOld() {
		if (times <= maxActiveRow) {
			return;
		}
		// Walks from the newest row back; j numbers segments from the newest (1), and rows in
		// segments past maxActiveRow are age-checked. A stale row sets f if unset and a fresh one
		// resets it, so only a fully stale oldest block [0,f) is cut. Example with maxActiveRow 3
		// and one-row segments A..E in rows 0-4: rows 0-1 go only if both A and B are older than
		// lastUpdateTime - maxTimes.
		Time t0 = (Time) lines[row - 1][0];
		boolean active = false;
		int f = 0, j = 1;
		for (int i = row - 2; i >= 0; i--) {
			Time t1 = (Time) lines[i][0];
			if (t1.beginTime != t0.beginTime || t1.endTime != t0.endTime) {
				j++;
				t0 = t1;
				if (j > maxActiveRow) {
					active = true;
				}
				// Passing maxRow segments cuts this segment and all older ones, unless a stale run
				// already set a later cut.
				if (j > maxRow) {
					f = (f == 0) ? i + 1 : f;
					break;
				}
			}
			if (active) {
				if (t1.updateTime < lastUpdateTime - maxTimes) {
					f = (f == 0) ? i + 1 : f;
				} else {
					f = 0;
				}
			}
		}
		// Rows [0,f) are dropped, the rest moved to the front and times recounted. With f at 0,
		// nothing moves.
		removeLine(0, f);
	}

	/**
	 * 设置一组值,可能会触发计算
	 * @param cm 配置管理对象
	 * @param moId 被操作的管理对象的ID
	 * @param beginTime 起始时间
	 * @param endTime 结束时间
	 * @param key 键
	 * @param head 指标名称
	 * @param value 指标值
	 * @param mode 存储模式
	 * @return 设置的值
	 */
	private Object[] _put(ConfigManager cm, String moId, long beginTime,
			long endTime, Object key, String[] head, Object[] value, int mode) {
		// Rows stay ordered by (beginTime, endTime): a held row that starts later, or starts
		// together but ends later, means the incoming data is out of order and it is dropped with
		// a warning.
		for (int i = 0; i < row; i++) {
			Time time = (Time) lines[i][0];
			if (beginTime <= time.beginTime) {
				if (beginTime < time.beginTime) {
					logger.warn("中间数据,抛弃");
					return null;
				}
				if (endTime <= time.endTime) {
					if (endTime < time.endTime) {
						logger.warn("中间数据,抛弃");
						return null;
					}
					// Same segment and equal key: mode bit 0x10 permits updating the row;
					// otherwise the set is ignored.
					if (BeanUtil.equals(lines[i][1], key)) {
						if ((mode & 0x10) == 0) {
							return null;
						}
						return updateLine(cm, moId, i, head, value);
					}
				}
			}
		}
		// No matching row: mode bit 1 permits appending, and the scan above ensures the new row
		// never sorts before a held one.
		if ((mode & 1) == 0) {
			return null;
		}
		Time time = new Time();
		time.beginTime = beginTime;
		time.endTime = endTime;
		Object[] line = new Object[this.head.length];
		line[0] = time;
		line[1] = key;
		addLine(line);
		return updateLine(cm, moId, row - 1, head, value);
	}

	/**
	 * 增加一行.并设置该行的默认值.
	 * @param line 添加行
	 */
	private void addLine(Object[] line) {
		if (line.length != head.length) {
			throw new IllegalArgumentException("line size != head size:"
					+ line.length + " != " + head.length);
		}
		if (lines.length == row) {
			// Grows by half plus one, e.g. from 3 slots to 5.
			Object[][] newLines = new Object[row * 3 / 2 + 1][];
			System.arraycopy(lines, 0, newLines, 0, row);
			lines = newLines;
		}
		// The placeholder keeps "CM." cells from blocking the completeness check in updateLine
		// until real values are fetched.
		for (int i = 0; i < head.length; i++) {
			if (head[i] != null && head[i].startsWith("CM.")) {
				line[i] = EMPTY_LINES;
			}
		}
		lines[row] = line;
		row++;
		if (row == 1) {
			times = 1;
		} else {
			Time t0 = (Time) lines[row - 2][0];
			Time t1 = (Time) lines[row - 1][0];
			if (t0.beginTime != t1.beginTime || t0.endTime != t1.endTime) {
				times++;
			}
		}
	}

	/**
	 * 重新设置该对象,将进行一次初始化
	 */
	public synchronized void clear() {
		row = 0;
		times = 0;
	}

	/**
	 * 有选择的更新数据,该行填满后将其移出并返回(未填满则返回null)
	 * @param cm 配置管理对象
	 * @param moId 被操作的管理对象的ID
	 * @param line 被更新的行
	 * @param head 指标名称
	 * @param value 指标值
	 * @return 设置的值
	 */
	private Object[] updateLine(ConfigManager cm, String moId, int line,
			String[] head, Object[] value) {
		long currentTime = System.currentTimeMillis();
		boolean contain = false;
		for (int i = 0; i < head.length; i++) {
			String h = "PM." + head[i];
			for (int j = 0; j < this.head.length; j++) {
				if (StringUtil.equals(h, this.head[j])) {
					lines[line][j] = value[i];
					// The first matched column stamps both the row's Time and lastUpdateTime,
					// which put and clearOld depend on.
					if (!contain) {
						Time t = (Time) lines[line][0];
						t.updateTime = currentTime;
						lastUpdateTime = currentTime;
						contain = true;
					}
					break;
				}
			}
		}
		if (!contain) {
			return null;
		}
		// Any null data cell, including one written from a null value, leaves the row incomplete.
		for (int i = 2; i < lines[line].length; i++) {
			if (lines[line][i] == null) {
				return null;
			}
		}
		// Only a complete row gets its "CM." cells, looked up by the name without its prefix.
		for (int i = 2; i < lines[line].length; i++) {
			if (this.head[i].startsWith("CM.")) {
				lines[line][i] = cm.getMoAttribute(moId, this.head[i]
						.substring(3));
			}
		}
		Object[] result = lines[line];
		removeLine(line, line + 1);
		return result;
	}

	/**
	 * 返回lines的头部数据
	 * @return 头部数据
	 */
	public String[] getHead() {
		return head;
	}

	/**
	 * @return 返回最大行数
	 */
	public int getMaxRow() {
		return maxRow;
	}

	/**
	 * @return 返回最大活跃行数
	 */
	public int getMaxActiveRow() {
		return maxActiveRow;
	}

	/**
	 * @return 返回lines的有效行数,即行数
	 */
	public int getRow() {
		return row;
	}

	/**
	 * @return 返回lines中不同T的个数,即时间的段数
	 */
	public int getTimes() {
		return times;
	}

	/**
	 * @return 返回最大T
	 */
	public long getMaxTimes() {
		return maxTimes;
	}

	/**
	 * 设置最大行数,最小要大等于最大活跃行数
	 * @param maxRow 最大行数
	 */
	public synchronized void setMaxRow(int maxRow) {
		if (maxRow < maxActiveRow) {
			throw new IllegalArgumentException("set max row:" + maxRow
					+ "> max active row:" + maxActiveRow);
		}
		this.maxRow = maxRow;
		clearOld();
	}

	/**
	 * 设置最大活跃行数,最小要大于0
	 * @param maxActiveRow 最大活跃行数
	 */
	public synchronized void setMaxActiveRow(int maxActiveRow) {
		if (maxActiveRow < 1) {
			throw new IllegalArgumentException("set max active row < 1:"
					+ maxActiveRow);
		}
		this.maxActiveRow = maxActiveRow;
		clearOld();
	}

	/**
	 * 设置清理间隔 ,若设置的相隔时间小于1分钟,则抛出参数错误异常
	 * @param maxTimes 清理间隔
	 */
	public synchronized void setMaxTimes(long maxTimes) {
		// The staleness window must be at least one minute; clearOld then applies the new window
		// at once.
		if (maxTimes < 60000L) {
			throw new IllegalArgumentException("maxTimes:" + maxTimes
					+ " < 60000ms");
		}
		this.maxTimes = maxTimes;
		clearOld();
	}

	/**
	 * 新的头部必须包含旧的头部
	 * @param head 要处理的头部
	 * @return 旧列在新头部中的位置,头部相同时返回null
	 */
	public synchronized int[] standard(String[] head) {
		// The names get "time" and "key" in front, as in the constructor.
		String[] names = head;
		head = new String[names.length + 2];
		System.arraycopy(names, 0, head, 2, names.length);
		head[0] = "time";
		head[1] = "key";
		if (Arrays.equals(this.head, head)) {
			this.head = head;
			return null;
		}
		// index[k] is the position in the new head of old column k+2, or -1 if the name is gone.
		// Example: old [time,key,a,b] with new names [b,c,a] gives [4,2].
		int[] index = new int[this.head.length - 2];
		for (int i = 2; i < this.head.length; i++) {
			index[i - 2] = -1;
			for (int j = 0; j < head.length; j++) {
				if (this.head[i].equals(head[j])) {
					index[i - 2] = j;
					break;
				}
			}
		}
		for (int i = 0; i < row; i++) {
			standard(names.length, index, i);
		}
		this.head = head;
		return index;
	}

	/**
	 * 重新转化这一行成指定的行
	 * @param length 要转化的长度
	 * @param newIndex 新的头部
	 * @param line 被转化的数据
	 */
	private void standard(int length, int[] newIndex, int line) {
		// Time and key stay in place, and each kept cell moves to its new position. Continuing the
		// example, [T,K,1,2] becomes [T,K,2,null,1], and the new column must be filled before the
		// row can complete.
		Object[] obj = new Object[length + 2];
		obj[0] = lines[line][0];
		obj[1] = lines[line][1];
		for (int i = 0; i < newIndex.length; i++) {
			if (newIndex[i] >= 0) {
				obj[newIndex[i]] = lines[line][i + 2];
			}
		}
		lines[line] = obj;

	}

	/**
	 * 时间段
	 */
	private static class Time {

		/** 起始时间 */
		long beginTime;

		/** 结束时间 */
		long endTime;

		/** 更新时间 */
		long updateTime;
	}
}
