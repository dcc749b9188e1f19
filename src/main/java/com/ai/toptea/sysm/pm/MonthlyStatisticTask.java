/*
 * Builds monthly rows in SYSM_RD_MONTHLY_PERFORMANCE from the daily rows in
 * SYSM_RD_DAILY_PERFORMANCE. run queues each metadata type flagged for monthly statistics into the
 * shared statisticMetas queue and starts worker threads. statistic picks the columns for one type,
 * and monthStatistic works month by month, from the start month down to last month. For each
 * managed object, and its key if there is one, the daily values are laid out by day, reduced to
 * one value per column by getStatistic, and batch-inserted. The SYSM_RD_STATISTIC_STATE row then
 * records the month done.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.PerformanceMetadata;
import com.ai.toptea.sysm.cm.StatisticMetadata;
import com.ai.toptea.sysm.cm.StatisticMethod;
import com.ai.toptea.sysm.util.BeanUtil;
import com.ai.toptea.sysm.util.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * 月统计数据的计算      
 *
 */
public class MonthlyStatisticTask extends StatisticTask {

	/**
	 * Upper bound on the start month, that is, how many months back one run may recompute; the
	 * default 1 means only last month.
	 */
	protected int supplementalMonth = 1;

	protected Category logger = Category.getInstance(this.getClass());
	
	/**
	 * Start month for types without a state row, cached for one run. Integer.MAX_VALUE means not
	 * yet read, and run resets it so each run queries again.
	 */
	protected int defaultStartMonth = Integer.MAX_VALUE;
	
	public void init() {
	}
	
	public void run() {
		defaultStartMonth = Integer.MAX_VALUE;
		statisticByMonth();
	}

	private void statisticByMonth() {
		MetadataInfo[] metas = cm.findAllMetadata();
		for (int i = 0; i < metas.length; i++) {
			// Only types with the 0x10 bit of getStatistic set and at least one perf field are
			// queued.
			if ((metas[i].getStatistic() & 0x10) != 0
					&& metas[i].getPerfFields().length > 0) {
				// statisticMetas is shared with the worker threads, so the duplicate check by type
				// and the add happen under its lock; a type still queued from an earlier run is
				// not added twice.
				synchronized (statisticMetas) {
					// 如果已经存在不再加入队列
					Iterator iter = statisticMetas.iterator();
					MetadataInfo item = null;
					boolean found = false;
					while (iter.hasNext()) {
						item = (MetadataInfo) iter.next();
						if (item.getType().equals(metas[i].getType())) {
							found = true;
							break;
						}
					}
					if (!found) {
						statisticMetas.add(metas[i]);
					}
				}
			}
		}
		// Tops the thread list up to maxThreadCount; threads already in the list count, so
		// repeated runs do not grow it past that.
		while (threads.size() < maxThreadCount) {
			Thread t = new StatisticThread();
			threads.add(t);
			t.start();
		}
	}

	/**
	 * Sorts one type's columns into three lists whose order the select, the insert and
	 * getStatistic all share: stored performances (only when bit 0x100 is set), statistics that
	 * Table computes with their source performance's store mode, and mode-256 statistics averaged
	 * by getStatisticValue.
	 */
	protected void statistic(MetadataInfo meta) {
		List pfms = meta.getPerformances();
		List<PerformanceMetadata> performances = new ArrayList<PerformanceMetadata>(); // 采集+可存储+可统计的性能参数
		List<StatisticMetadata> calculatedStatistics = new ArrayList<StatisticMetadata>();
		// 计算模式
		byte[] modes = new byte[meta.getStatisticPerformances().size()];
		List<StatisticMetadata> dailyStatistics = new ArrayList<StatisticMetadata>(); // 依赖原始统计的
		List<String> statisticFieldNames = new ArrayList<String>();

		if ((meta.getStatistic() & 0x100) != 0) {
			// 取除了主键外的所有采集可存储可统计的性能
			Iterator iter = pfms.iterator();
			PerformanceMetadata item = null;
			while (iter.hasNext()) {
				item = (PerformanceMetadata) iter.next();
				// The primary key column is written separately as keyField, so it is not taken as
				// a value column.
				if (item.getName().equals(meta.getPrimaryKey())) {
					continue;
				}
				if (item.isStore() && item.isStatistic()) {
					performances.add(item);
				}
			}
		}
		// 统计指标
		Iterator iter = meta.getStatisticPerformances().iterator();
		StatisticMetadata item = null;
		while (iter.hasNext()) {
			item = (StatisticMetadata) iter.next();
			PerformanceMetadata perf = meta.getPerformance(item
					.getPerformanceName());
			if (perf != null) {
				// 原始性能参数为可存储和可统计的性能
				if (perf.isStore() && perf.isStatistic()) {
					// Mode 256 marks a statistic averaged over the month's daily values; any other
					// mode is computed by Table with the source performance's store mode.
					if (item.getMode() != 256) {
						// 新增性能参数，按照原始性能参数的统计机制统计周期统计
						calculatedStatistics.add(item);
						// 计算模式采用存储的计算模式
						modes[calculatedStatistics.size() - 1] = perf.getStoreMode();
					} else {
						// 放入需要从DB获取的队列中
						dailyStatistics.add(item);
						// The select reads the source performance's field, while getInsertSQL
						// writes the statistic's own field; the two lists stay parallel by index.
						statisticFieldNames.add(perf.getFieldName());
					}
				}
			} else if (item.getMode() == 256) {
				// 原始性能参数不存在时，取对应统计指标的字段
				StatisticMetadata stat = meta.getStatisticMetadata(item
						.getPerformanceName());
				// Without a source performance, the statistic is averaged only if the statistic
				// named by its performance name has mode bit 0x10 set, and that statistic's field
				// is read.
				if ((stat.getMode() & 0x10) != 0) {
					// 放入需要从DB获取的队列中
					dailyStatistics.add(item);
					statisticFieldNames.add(stat.getFieldName());
				}
			}
		}

		// Types with no columns at all are skipped, so no empty select or insert is built.
		if (performances.size() + calculatedStatistics.size() + dailyStatistics.size() > 0) {
			String keyField = null;
			if (meta.isPrimaryKey()) {
				keyField = meta.getPerformance(meta.getPrimaryKey())
						.getFieldName();
			}
			monthStatistic(performances, calculatedStatistics, modes, dailyStatistics,
					statisticFieldNames, meta.getType(), keyField);
		}
	}

	// 月统计
	private void monthStatistic(List performances, List calculatedStatistics,
			byte[] modes, List dailyStatistics, List statisticFieldNames,
			String type, String keyField) {

		long startTime = System.currentTimeMillis();
		int statisticTimer = 0;
		// 所有指标的长度
		int length = performances.size() + calculatedStatistics.size()
				+ dailyStatistics.size();

		String sql = getSQL(performances, calculatedStatistics, statisticFieldNames,
				keyField);
		String insertSql = getInsertSQL(performances, calculatedStatistics, dailyStatistics,
				keyField);
		Connection con = null;
		PreparedStatement ps = null;
		// key:moId
		Map map = new HashMap();
		Object lastKey = null;
		String[][] values = null;

		// Values start after mo_id, the optional key column and the day column: at column 3
		// without a key, at 4 with one. The insert uses the same index because its placeholders
		// are mo_id, time and the optional key.
		int offset = (keyField == null) ? 3 : 4;

		try {
			con = source.getConnection();
			// 统计的起始月份
			int month = getStartMonth(type, con);
			int endMonth = 0;
			int lastMonth = Integer.MAX_VALUE;
			logger.info("统计类型:" + type + ",上次为:" + endMonth);
			while (month > endMonth) {
				map.clear();
				lastKey = null;
				logger.info("统计" + month + "个月前的数据");
				if (ps != null) {
					ps.close();
				}
				// Parameters 2 and 3 bound the range from the first day of the current month minus
				// month months (inclusive) to the same day minus month-1 months (exclusive), which
				// is one whole calendar month.
				ps = con.prepareStatement(sql);
				ps.setString(1, type); // 设置type值
				ps.setInt(2, month);
				ps.setInt(3, month - 1);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					// Rows arrive ordered by mo_id, key and time, so each key's rows are
					// consecutive, and a change of key closes the previous group.
					Object key = getKey(rs, keyField != null);
					// The value in hour is the day of month (1 to 31) from the day column. It
					// indexes the 32-row matrix, so row 0 stays empty, and a second row on the
					// same day overwrites the first.
					int hour = (keyField == null) ? rs.getInt(2) : rs.getInt(3);
					if (!key.equals(lastKey)) {
						if (lastKey != null) {
							map.put(lastKey, getStatistic(values, performances,
									calculatedStatistics.size(), modes, dailyStatistics));
						}
						lastKey = key;
						// Each key gets a fresh matrix, so days without a row stay null and the
						// statistics skip them.
						values = new String[32][length];
					}
					for (int i = 0; i < length; i++) {
						values[hour][i] = rs.getString(offset + i);
					}
				}
				// Flushes the last group, since no key change follows it.
				if (lastKey != null) {
					map.put(lastKey, getStatistic(values, performances,
							calculatedStatistics.size(), modes, dailyStatistics));
				}
				// Only months with data count in statisticTimer and set lastMonth. The select
				// statement is closed before the insert is prepared into the same variable.
				if (!map.isEmpty()) {
					statisticTimer++;
					lastMonth = month;
					ps.close();
					ps = con.prepareStatement(insertSql);
					Iterator iter = map.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry item = (Map.Entry) iter.next();
						if (keyField == null) {
							String moId = (String) item.getKey();
							ps.setString(1, moId);
						} else {
							StatisticTask.MoId_Key mk = (StatisticTask.MoId_Key) item
									.getKey();
							ps.setString(1, mk.moId);
							ps.setString(3, mk.key);
						}

						// The time column becomes the first day of the processed month, through
						// the add_months(..., -?) in getEndSql.
						ps.setInt(2, month);
						String[] v = (String[]) item.getValue();
						for (int i = 0; i < v.length; i++) {
							// Values follow the insert column order: performances, then
							// calculatedStatistics, then dailyStatistics.
							ps.setString(offset + i, v[i]);
						}
						ps.addBatch();
					}
					ps.executeBatch();

				}
				month--;
			}
			// The state row is replaced only if some month inserted data. It then holds the first
			// day of last month, which getStartMonth later turns into a start of 0.
			if (lastMonth != Integer.MAX_VALUE) {
				// 更新状态
				if (ps != null) {
					ps.close();
				}
				ps = con
						.prepareStatement("delete from SYSM_RD_STATISTIC_STATE where statistic_type=3 and statistic_metadata=?");
				ps.setString(1, type);
				ps.executeUpdate();
				ps.close();
				ps = con.prepareStatement(getInsertSql());
				ps.setString(1, type);
				ps.executeUpdate();
			}
		} catch (SQLException ex) {
			// A failure stops the remaining months and the state update; the error is logged and
			// the timing is still recorded below.
			logger.error("sql:" + sql + ",insertSql" + insertSql, ex);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		// Timing is recorded for each type even when nothing was inserted; statisticTimer counts
		// only the months that were.
		StatisticInfo si = (StatisticInfo) statisticInfo.get(type);
		if (si == null) {
			si = new StatisticInfo(type);
			statisticInfo.put(type, si);
		}
		si.addStatisticInfo(startTime, System.currentTimeMillis() - startTime,
				statisticTimer);
	}
	

	protected String getInsertSql() {
		return "insert into SYSM_RD_STATISTIC_STATE(statistic_type,statistic_metadata,statistic_date) values(3,?,add_months(trunc(sysdate,'mm'),-1))";
	}

	// 插入语句，
	private String getInsertSQL(List performances, List calculatedStatistics,
			List dailyStatistics, String keyField) {
		// This column order must match getSQL's select order and the order of getStatistic's
		// result, because values are bound by position.
		StringBuffer sb = new StringBuffer(
				"insert into SYSM_RD_MONTHLY_PERFORMANCE(mo_id,time");
		StringBuffer end = getEndSql();
		if (keyField != null) {
			sb.append(',').append(keyField);
			end.append(",?");
		}

		Iterator iter = performances.iterator();
		PerformanceMetadata item = null;
		while (iter.hasNext()) {
			item = (PerformanceMetadata) iter.next();
			sb.append(',').append(item.getFieldName());
			end.append(",?");
		}
		Iterator iter1 = calculatedStatistics.iterator();
		StatisticMetadata stat = null;
		while (iter1.hasNext()) {
			stat = (StatisticMetadata) iter1.next();
			sb.append(',').append(stat.getFieldName());
			end.append(",?");
		}
		Iterator iter2 = dailyStatistics.iterator();
		while (iter2.hasNext()) {
			stat = (StatisticMetadata) iter2.next();
			sb.append(',').append(stat.getFieldName());
			end.append(",?");
		}
		sb.append(end).append(')');
		return sb.toString();
	}

	/**
	 * Finishes the insert with mo_id and a time placeholder computing the first day of the current
	 * month minus the given months.
	 */
	protected StringBuffer getEndSql(){
		return new StringBuffer(
				") values(?,add_months(to_date(to_char(sysdate,'mm'),'mm'),-?)");
	}
	
	// 计算统计，返回的是新增的列
	private String[] getStatistic(String[][] values, List performances,
			int calculatedStatisticsLength, byte[] modes, List dailyStatistics) {
		// The result holds one value per column: Table.calculate fills those for performances and
		// calculated statistics, and getStatisticValue fills the averaged ones placed after them.
		String[] v = new String[performances.size() + calculatedStatisticsLength
				+ dailyStatistics.size()];

		// The Table gets a head of v.length null names, keyIndex -1, and the 32-by-length day
		// matrix.
		Table table = new Table(new String[v.length], -1);
		table.setValues(values);
		// One calculation mode per calculated column: the store modes of performances first, then
		// the modes collected for calculatedStatistics.
		byte[] mode = new byte[performances.size() + calculatedStatisticsLength];
		for (int i = 0; i < performances.size(); i++) {
			PerformanceMetadata pfm = (PerformanceMetadata) performances.get(i);
			mode[i] = pfm.getStoreMode();
		}
		System.arraycopy(modes, 0, mode, performances.size(), calculatedStatisticsLength);
		Object[] v1 = table.calculate(mode);
		// Only the first mode.length results are kept; the loop below fills the later slots.
		System.arraycopy(v1, 0, v, 0, mode.length);
		for (int i = 0; i < dailyStatistics.size(); i++) {
			StatisticMetadata stat = (StatisticMetadata) dailyStatistics.get(i);
			// dailyStatistics columns come last in both the select and the insert, so one index
			// serves both values and the result.
			int pos = mode.length + i;
			v[pos] = getStatisticValue(values, pos, stat);
		}
		return v;
	}

	private String getStatisticValue(String[][] values, int pos,
			StatisticMetadata stat) {
		// powers is indexed by row, so it needs at least values.length (32) entries.
		StatisticMethod method = new StatisticMethod(32, stat.getMethod());
		float[] powers = method.getPowers();
		float sumPower = 0;
		float sum = 0;
		// Weighted mean: for example, weights 1 on days 1 and 2 with values "2" and "4" give
		// (2+4)/(1+1) = 3.0. Null or unparseable values add to neither the sum nor the weight.
		for (int i = 0; i < values.length; i++) {
			String value = values[i][pos];
			if (value != null) {
				try {
					float v = Float.parseFloat(value);
					sum += powers[i] * v;
					sumPower += powers[i];
				} catch (NumberFormatException e) {
				}
			}
		}
		// If no value carried weight, the column gets an empty string instead of a number.
		if (Math.abs(sumPower) > 0) {
			return String.valueOf(sum / sumPower);
		} else {
			return "";
		}
	}

	/**
	 * The grouping key is the mo_id string alone, or a MoId_Key of mo_id and the key column when
	 * the type has a primary key.
	 */
	private Object getKey(ResultSet rs, boolean key) throws SQLException {
		if (key) {
			StatisticTask.MoId_Key mk = new StatisticTask.MoId_Key();
			mk.moId = rs.getString(1);
			mk.key = rs.getString(2);
			return mk;
		} else {
			return rs.getString(1);
		}
	}

	/**
	 * Parameter 1 is the type; parameters 2 and 3 are the month offsets for the lower and upper
	 * bounds. to_date(to_char(sysdate,'mm'),'mm') is the first day of the current month.
	 */
	protected String getSQL(List performances, List calculatedStatistics,
			List statisticFieldNames, String keyField) {
		StringBuffer sql = new StringBuffer(
				"select /*+ INDEX(p IDX_SYSM_RD_DAILY_PERF)*/ p.mo_id");
		if (keyField != null) {
			sql.append(",p.").append(keyField);
		}
		sql.append(",to_char(p.time,'dd')");
		Iterator iter = performances.iterator();
		PerformanceMetadata item = null;
		while (iter.hasNext()) {
			item = (PerformanceMetadata) iter.next();
			sql.append(",p.").append(item.getFieldName());
		}
		Iterator iter1 = calculatedStatistics.iterator();
		StatisticMetadata stat = null;
		while (iter1.hasNext()) {
			stat = (StatisticMetadata) iter1.next();
			sql.append(",p.").append(stat.getFieldName());
		}
		iter1 = statisticFieldNames.iterator();
		while (iter1.hasNext()) {
			// 保留属性默认是字符串
			String fieldName = (String) iter1.next();
			sql.append(",p.").append(fieldName);
		}
		// Ordering by mo_id, key and time is what lets monthStatistic group rows by consecutive
		// key.
		sql.append(
				" from SYSM_RD_DAILY_PERFORMANCE p ,SYSM_RD_MO m where m.type=? and "
						+ "p.mo_id = m.id and p.time>=add_months(to_date(to_char(sysdate,'mm'),'mm'),-?) and p.time<add_months(to_date(to_char(sysdate,'mm'),'mm'),-?) order by p.mo_id");
		if (keyField != null) {
			sql.append(",p.").append(keyField);
		}
		sql.append(",p.time");
		return sql.toString();
	}

	/**
	 * Compares the month numbers of now and of the recorded state date, then subtracts 1 because
	 * that date is the last month already done. For example, now month 5 and state month 3 give
	 * 5-3-1 = 1, so last month is redone. Now month 1 and state month 11 give -11, which wraps by
	 * 12 to 1.
	 */
	protected int getStartMonth(String type, Connection con)
			throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = con
					.prepareStatement("select to_char(sysdate,'mm')-to_char(statistic_date,'mm') from SYSM_RD_STATISTIC_STATE where "
							+ "statistic_type=3 and statistic_metadata=? ");
			ps.setString(1, type);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				int startMonth = rs.getInt(1) - 1;
				if (startMonth < 0) {
					startMonth += 12;
				}
				// Never goes further back than supplementalMonth.
				if (startMonth > supplementalMonth) {
					return supplementalMonth;
				} else {
					return startMonth;
				}
			} else {
				// With no state row for this type, the shared default is used.
				return getDefaultStartMonth(con);
			}
		} finally {
			BeanUtil.closeResource(ps);
		}
	}
	
	/**
	 * Uses the same arithmetic against the latest time in the monthly table, and the first result
	 * in a run is cached. With an empty table max(time) is NULL and getInt reads it as 0, giving
	 * -1 and then 11, which is capped to supplementalMonth.
	 */
	protected int getDefaultStartMonth(Connection con) throws SQLException{
		if (defaultStartMonth != Integer.MAX_VALUE){
			return defaultStartMonth;
		}
		PreparedStatement ps = null;
		try {
			ps = con
			.prepareStatement("select to_char(sysdate,'mm') - to_char(max(time),'mm') from SYSM_RD_MONTHLY_PERFORMANCE");
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				int startMonth = rs.getInt(1) - 1;
				if (startMonth < 0) {
					startMonth += 12;
				}
				if (startMonth > supplementalMonth) {
					defaultStartMonth = supplementalMonth;
					return supplementalMonth;
				} else {
					defaultStartMonth = startMonth;
					return startMonth;
				}
			} else {
				// Also sets supplementalMonth to 0, which caps every later start month of this
				// object at 0.
				supplementalMonth = 0;
				return 0;
			}
		}finally{
			BeanUtil.closeResource(ps);
		}
	}

	/*
	 * 设置补录多少个月的系统缺失数据       
	 */
	public void setSupplementalMonth(int supplementalDay) {
		// Bounds how many past months one run recomputes, through the caps in getStartMonth and
		// getDefaultStartMonth.
		this.supplementalMonth = supplementalDay;
	}
}
