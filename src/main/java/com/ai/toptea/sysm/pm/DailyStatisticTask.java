/*
 * Builds daily records per managed object, and per key value when the type has one, from the
 * previous days' hourly rows. run queues the qualifying metadata types and tops up worker threads.
 * statistic picks a type's columns. dailyStatistic walks the days from a resume point down to
 * yesterday, folds each group's 24 hourly slots into one value per column and batch-inserts the
 * results. It then saves the last day done so the next run resumes after it. getStartDay and
 * getDefaultStartDay derive that point, capped at supplementalDay.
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
 * 按日统计任务线程类
 */
public class DailyStatisticTask extends StatisticTask {

	protected int supplementalDay = 30;// 最多30天
	protected Category logger = Category.getInstance(getClass());
	/**
	 * Integer.MAX_VALUE means the fallback start day has not been looked up in this run; run
	 * resets it and getDefaultStartDay caches it.
	 */
	protected int defaultStartDay = Integer.MAX_VALUE;

	/**
	 * 初始化
	 */
	public void init() {
	}

	/**
	 * 重置默认起始天数,并加入需要统计的类型
	 */
	public void run() {
		defaultStartDay = Integer.MAX_VALUE;
		statisticByDay();
	}

	/**
	 * 加入需要统计的类型到统计线程
	 */
	private void statisticByDay() {
		MetadataInfo[] metas = cm.findAllMetadata();

		// 统计每天
		for (int i = 0; i < metas.length; i++) {
			if ((metas[i].getStatistic() & 0x10) == 0
					|| metas[i].getPerfFields().length <= 0) {
				continue;
			}
			// The duplicate check and the add happen under the queue's lock, matching by type so a
			// queued type is not added twice.
			synchronized (statisticMetas) {
				boolean exists = false;
				Iterator iter = statisticMetas.iterator();
				while (iter.hasNext()) {
					MetadataInfo item = (MetadataInfo) iter.next();
					if (item.getType().equals(metas[i].getType())) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					statisticMetas.add(metas[i]);
					if (logger.isDebugEnabled()) {
						logger.debug("增加类型" + metas[i] + "到统计队列");
					}
				}
			}
		}

		// 启动线程
		while (threads.size() < maxThreadCount) {
			Thread t = new StatisticThread();
			threads.add(t);
			t.start();
		}
	}

	/**
	 * 统计指定的元数据
	 * @param meta 元数据
	 */
	protected void statistic(MetadataInfo meta) {
		if (logger.isDebugEnabled()) {
			logger.debug("统计类型" + meta);
		}

		List pfms = meta.getPerformances();
		List performances = new ArrayList();
		List statistics = new ArrayList();
		List statisticFieldNames = new ArrayList();

		// Plain columns count only under bit 0x10 and must be stored and statistic; the primary
		// key is excluded because it serves as the key field.
		if ((meta.getStatistic() & 0x10) != 0) {
			Iterator iter = pfms.iterator();
			while (iter.hasNext()) {
				PerformanceMetadata item = (PerformanceMetadata) iter.next();
				if (item.getName().equals(meta.getPrimaryKey()) || !item.isStore()
						|| !item.isStatistic()) {
					continue;
				}
				performances.add(item);
			}
		}
		Iterator iter = meta.getStatisticPerformances().iterator();
		while (iter.hasNext()) {
			StatisticMetadata item = (StatisticMetadata) iter.next();
			// Only mode 16 entries are used, and only when their performance is stored and
			// statistic; that performance's field name is what the hourly query selects.
			if (item.getMode() != 16) {
				continue;
			}
			PerformanceMetadata pfm = meta.getPerformance(item.getPerformanceName());
			if (pfm == null || !pfm.isStore() || !pfm.isStatistic()) {
				continue;
			}
			statistics.add(item);
			statisticFieldNames.add(pfm.getFieldName());
		}

		if (performances.size() + statistics.size() > 0) {

			String keyField = null;
			if (meta.isPrimaryKey()) {
				keyField = meta.getPerformance(meta.getPrimaryKey()).getFieldName();
			}

			dailyStatistic(performances, statistics, statisticFieldNames, meta.getType(),
					keyField);
		}
	}

	/**
	 * 按照一定的条件统计指定的指标,并存储到数据库记录中
	 * @param performances 统计指标集合
	 * @param statistics 统计指标集合
	 * @param statisticFieldNames 统计指标集合
	 * @param type 指定的类型
	 * @param keyField 表示区分主键的详细指标
	 */
	protected void dailyStatistic(List performances, List statistics,
			List statisticFieldNames, String type, String keyField) {
		long startTime = System.currentTimeMillis();
		int statisticTimer = 0;// 统计次数

		int length = performances.size() + statistics.size();

		String sql = getSQL(performances, statisticFieldNames, keyField);
		String insertSql = getInsertSQL(performances, statistics, keyField);

		Connection con = null;
		PreparedStatement ps = null;

		Map map = new HashMap();// 等待批量更新的数据
		Object lastKey = null;// 上次查询记录时的主键
		String[][] values = null;

		int offset = (keyField == null) ? 3 : 4;

		try {
			con = source.getConnection();

			int day = getStartDay(type, con);
			if (logger.isDebugEnabled()) {
				logger.debug("从" + day + "天前开始统计");
			}
			int endDay = 0;

			int lastDay = Integer.MAX_VALUE;

			// day counts days before today, so day 1 is yesterday and today is never processed; a
			// start of 3 handles days 3, 2 and 1 in that order.
			for (; day > endDay; day--) {
				map.clear();
				lastKey = null;

				logger.info("统计(" + type + ")的" + day + "天前的数据");

				if (ps != null) {
					ps.close();
				}
				ps = con.prepareStatement(sql);
				// Parameters are the type, the calendar day from trunc(sysdate)-day up to
				// trunc(sysdate)-(day-1), and that day's month for p.month.
				ps.setString(1, type);
				ps.setInt(2, day);
				ps.setInt(3, day - 1);
				ps.setInt(4, day);

				ResultSet rs = ps.executeQuery();

				// Rows arrive ordered by mo_id, key field and time, so each group is contiguous; a
				// key change flushes the previous group's hour grid into map, and the last group
				// is flushed after the loop.
				while (rs.next()) {
					Object key = getKey(rs, keyField != null);
					// hh24 yields 0-23, which indexes the grid; a second row for the same hour
					// overwrites the first.
					int hour = (keyField == null) ? rs.getInt(2) : rs.getInt(3);
					if (!key.equals(lastKey)) {
						if (lastKey != null) {
							map.put(lastKey, getStatistic(values, performances, statistics));
						}
						lastKey = key;
						values = new String[24][length];
					}
					for (int i = 0; i < length; i++) {
						values[hour][i] = rs.getString(offset + i);
					}

				}

				if (lastKey != null) {
					map.put(lastKey, getStatistic(values, performances, statistics));
				}

				// key-MoId,keyField,day

				if (!map.isEmpty()) {
					// Only days that produced rows are counted and inserted; as day decreases,
					// lastDay ends as the most recent such day.
					statisticTimer++;
					lastDay = day;
					ps.close();
					ps = con.prepareStatement(insertSql);
					Iterator iter = map.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry item = (Map.Entry) iter.next();

						// Parameter order follows getInsertSQL: mo_id, the day offset, the key
						// value when there is a key field, then the computed values from offset
						// on.
						if (keyField == null) {
							String moId = (String) item.getKey();
							ps.setString(1, moId);
						} else {
							MoId_Key mk = (MoId_Key) item.getKey();
							ps.setString(1, mk.moId);
							ps.setString(3, mk.key);
						}

						ps.setInt(2, day);

						String[] fieldValues = (String[]) item.getValue();
						for (int i = 0; i < fieldValues.length; i++) {
							ps.setString(offset + i, fieldValues[i]);
						}

						ps.addBatch();
					}
					ps.executeBatch();
				}
			}

			// Progress is saved only if some day produced rows, replacing the type's state row
			// with the date trunc(sysdate)-lastDay.
			if (lastDay != Integer.MAX_VALUE) {
				if (ps != null) {
					ps.close();
				}
				ps = con
						.prepareStatement("delete from SYSM_RD_STATISTIC_STATE where statistic_type=2 and statistic_metadata=?");
				ps.setString(1, type);
				ps.executeUpdate();
				ps.close();

				ps = con
						.prepareStatement("insert into SYSM_RD_STATISTIC_STATE(statistic_type,statistic_metadata,statistic_date) values(2,?,trunc(sysdate)-?)");
				ps.setString(1, type);
				ps.setInt(2, lastDay);
				ps.executeUpdate();
			}
		} catch (SQLException ex) {
			// On failure the error is logged, and the timing below is still recorded with the days
			// counted so far.
			logger.error("sql:" + sql + ",insertSql" + insertSql, ex);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		StatisticInfo si = (StatisticInfo) statisticInfo.get(type);
		if (si == null) {
			si = new StatisticInfo(type);
			statisticInfo.put(type, si);
		}
		si.addStatisticInfo(startTime, System.currentTimeMillis() - startTime,
				statisticTimer);
	}

	/**
	 * 统计指定的指标,插入
	 * @param performances 指标
	 * @param statistics 状态对象集
	 * @param keyField 主键字段名称
	 * @return 拼装好的SQL语句
	 */
	protected String getInsertSQL(List performances, List statistics, String keyField) {
		// Columns and placeholders grow together so their counts match; time is stored as
		// trunc(sysdate) minus the day bound to parameter 2.
		StringBuffer sb = new StringBuffer(
				"insert into SYSM_RD_DAILY_PERFORMANCE(mo_id,time");
		StringBuffer end = new StringBuffer(") values(?,trunc(sysdate) - ?");
		if (keyField != null) {
			sb.append(',').append(keyField);
			end.append(",?");
		}
		Iterator iter;
		iter = performances.iterator();
		while (iter.hasNext()) {
			PerformanceMetadata item = (PerformanceMetadata) iter.next();
			sb.append(',').append(item.getFieldName());
			end.append(",?");
		}
		iter = statistics.iterator();
		while (iter.hasNext()) {
			StatisticMetadata item = (StatisticMetadata) iter.next();
			sb.append(',').append(item.getFieldName());
			end.append(",?");
		}
		sb.append(end).append(')');

		return sb.toString();
	}

	/**
	 * 聚合小时数据
	 * @param values 原始的值
	 * @param performances 表格
	 * @param statistics 表格
	 * @return 统计后的值
	 */
	protected
			String[] getStatistic(String[][] values, List performances, List statistics) {
		String[] result = new String[performances.size() + statistics.size()];

		Table table = new Table(new String[result.length], -1);
		table.setValues(values);

		// calculate gets one store mode per performance column and only that many leading results
		// are kept; statistic columns follow and are computed below.
		byte[] storeModes = new byte[performances.size()];
		for (int i = 0; i < performances.size(); i++) {
			PerformanceMetadata pfm = (PerformanceMetadata) performances.get(i);
			storeModes[i] = pfm.getStoreMode();
		}

		Object[] calculated = table.calculate(storeModes);
		System.arraycopy(calculated, 0, result, 0, storeModes.length);

		for (int i = 0; i < statistics.size(); i++) {
			StatisticMetadata stat = (StatisticMetadata) statistics.get(i);
			int pos = storeModes.length + i;
			result[pos] = getStatisticValue(values, pos, stat);
		}

		return result;
	}

	/**
	 * 计算特殊算法结果
	 * @param values 原始值
	 * @param pos 数组位置
	 * @param stat 统计元数据
	 * @return 计算后值
	 */
	private String getStatisticValue(String[][] values, int pos, StatisticMetadata stat) {
		// Per-hour weights come from the statistic method for 24 slots, and the result is the
		// weighted mean over hours holding a number. Example: 10 at weight 1 and 20 at weight 3
		// give (10+60)/4 = 17.5.
		StatisticMethod method = new StatisticMethod(24, stat.getMethod());

		float[] powers = method.getPowers();

		float sumPower = 0;
		float sum = 0;

		for (int i = 0; i < values.length; i++) {
			String value = values[i][pos];
			if (null != value) {
				try {
					float f0 = Float.parseFloat(value);
					sum += powers[i] * f0;
					sumPower += powers[i];
				} catch (NumberFormatException ex) {
					// 非数值数据不参与计算
				}
			}
		}
		if (Math.abs(sumPower) > 0) {
			return String.valueOf(sum / sumPower);
		}
		return "";
	}

	/**
	 * 返回主键字段的值
	 * @param rs 结果集
	 * @param key 是否包含主键
	 * @return 主键
	 * @throws SQLException 异常
	 */
	protected Object getKey(ResultSet rs, boolean key) throws SQLException {
		// With a key field the group key pairs mo_id (column 1) with the key value (column 2);
		// otherwise it is mo_id alone.
		if (key) {
			MoId_Key mk = new MoId_Key();
			mk.moId = rs.getString(1);
			mk.key = rs.getString(2);
			return mk;
		}
		return rs.getString(1);

	}

	/**
	 * 获取统计SQL语句
	 * @param performances 指标
	 * @param statisticFieldNames 状态集合对象
	 * @param keyField 主键字段
	 * @return 统计SQL语句
	 */
	protected String getSQL(List performances, List statisticFieldNames, String keyField) {
		// Selected columns are mo_id, the optional key field, the hour, the performance fields,
		// then the statistic fields, which fixes the column numbers dailyStatistic reads.
		StringBuffer sql = new StringBuffer(
				"select /*+ INDEX(p IDX_SYSM_RD_HOURLY_PERF)*/ p.mo_id");

		if (keyField != null) {
			sql.append(",p.").append(keyField);
		}
		sql.append(",to_char(p.time,'hh24')");

		Iterator iter;
		iter = performances.iterator();
		while (iter.hasNext()) {
			PerformanceMetadata item = (PerformanceMetadata) iter.next();
			sql.append(",p.").append(item.getFieldName());
		}
		iter = statisticFieldNames.iterator();
		while (iter.hasNext()) {
			String item = (String) iter.next();
			sql.append(",p.").append(item);
		}

		sql.append(" from SYSM_RD_HOURLY_PERFORMANCE p "
				+ ",SYSM_RD_MO m where m.type=? and p.mo_id = m.id "
				+ "and p.time>=trunc(sysdate)-? and p.time<trunc(sysdate)-? "
				+ "and p.month=to_char(sysdate-?,'mm') order by p.mo_id");

		if (keyField != null) {
			sql.append(",p.").append(keyField);
		}
		sql.append(",p.time");
		return sql.toString();
	}

	/**
	 * 查询开始时间
	 * @param type 查询的类型
	 * @param con 数据库连接
	 * @return 操作的开始时间
	 * @throws SQLException 数据库异常
	 */
	protected int getStartDay(String type, Connection con) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = con
					.prepareStatement("select trunc(sysdate) - trunc(statistic_date) from SYSM_RD_STATISTIC_STATE where statistic_type=2 and statistic_metadata=?");
			ps.setString(1, type);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// The stored date is the last day done, so work resumes one day later. Example:
				// with yesterday done, today's difference is 1 and the start 0, so nothing runs;
				// tomorrow the difference is 2 and day 1 is processed.
				int startDay = rs.getInt(1) - 1;
				if (startDay > supplementalDay) {
					return supplementalDay;
				}
				return startDay;
			}
			return getDefaultStartDay(con);
		} finally {
			BeanUtil.closeResource(ps);
		}
	}

	/**
	 * 返回默认的起始天数,最多为最大补充天数
	 * @param con 数据库连接
	 * @return 默认的起始天数
	 * @throws SQLException 数据库异常
	 */
	protected int getDefaultStartDay(Connection con) throws SQLException {
		if (defaultStartDay != Integer.MAX_VALUE) {
			return defaultStartDay;
		}

		PreparedStatement ps = null;
		try {
			ps = con
					.prepareStatement("select trunc(sysdate) - trunc(max(time)) from SYSM_RD_DAILY_PERFORMANCE");
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// An empty table gives a null max, for which getInt returns 0; startDay is then -1
				// and, like any value outside 0 to supplementalDay, becomes supplementalDay.
				int startDay = rs.getInt(1) - 1;
				if (startDay <= supplementalDay && startDay >= 0) {
					defaultStartDay = startDay;
					return defaultStartDay;
				}
				defaultStartDay = supplementalDay;
				return supplementalDay;
			}
			defaultStartDay = supplementalDay;
			return supplementalDay;
		} finally {
			BeanUtil.closeResource(ps);
		}
	}

	/**
	 * 设置最大补充天数
	 * @param supplementalDay 最大补充天数.
	 */
	public void setSupplementalDay(int supplementalDay) {
		this.supplementalDay = supplementalDay;
	}
}
