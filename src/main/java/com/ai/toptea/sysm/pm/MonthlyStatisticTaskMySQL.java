/*
 * Replaces the Oracle date expressions of MonthlyStatisticTask with MySQL ones, keeping its flow,
 * parameters and column order. The first day of the current month is written as
 * CURDATE()-DAY(CURDATE())+1, which DATE_ADD then shifts back by whole months.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.cm.PerformanceMetadata;
import com.ai.toptea.sysm.cm.StatisticMetadata;
import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Mysql 实现的月统计数据计算
 */
public class MonthlyStatisticTaskMySQL extends MonthlyStatisticTask {


	/**
	 * Records the first day of last month as this type's state date, as the parent does.
	 */
	protected String getInsertSql() {
		return "insert into SYSM_RD_STATISTIC_STATE(statistic_type,statistic_metadata,statistic_date) values(3,?,DATE_ADD(CURDATE()-DAY(CURDATE())+1,INTERVAL -1 MONTH))";
	}
	
	/**
	 * Binds mo_id and a time equal to the first day of the current month minus the given number of
	 * months.
	 */
	protected StringBuffer getEndSql() {
		return new StringBuffer(
				") values(?,DATE_ADD(CURDATE()-DAY(CURDATE())+1,INTERVAL -? MONTH)");
	}
	
	/**
	 * Uses the parent's column order and parameters (type, then the lower and upper month
	 * offsets). DATE_FORMAT(p.time,'%d') supplies the day of month used as the matrix row.
	 */
	protected String getSQL(List performances, List calculatedStatistics,
			List statisticFieldNames, String keyField) {
		StringBuffer sql = new StringBuffer(
				"select /*+ INDEX(p IDX_SYSM_RD_DAILY_PERF)*/ p.mo_id");
		if (keyField != null) {
			sql.append(",p.").append(keyField);
		}
		sql.append(",DATE_FORMAT(p.time,'%d')");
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
		sql.append(
				" from SYSM_RD_DAILY_PERFORMANCE p ,SYSM_RD_MO m where m.type=? and "
						+ "p.mo_id = m.id and p.time>=DATE_ADD(CURDATE()-DAY(CURDATE())+1,INTERVAL -? MONTH) and p.time<DATE_ADD(CURDATE()-DAY(CURDATE())+1,INTERVAL -? MONTH) order by p.mo_id");
		if (keyField != null) {
			sql.append(",p.").append(keyField);
		}
		sql.append(",p.time");
		return sql.toString();
	}
	
	/**
	 * TIMESTAMPDIFF counts whole elapsed months with the year included. A state date on the first
	 * of last month gives 1, and 1-1 = 0 means nothing to redo. The +12 wrap applies only when the
	 * state date lies in the future.
	 */
	protected int getStartMonth(String type, Connection con)
			throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = con
					.prepareStatement("select TIMESTAMPDIFF(MONTH, statistic_date, sysdate()) from SYSM_RD_STATISTIC_STATE where "
							+ "statistic_type=3 and statistic_metadata=? ");
			ps.setString(1, type);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				int startMonth = rs.getInt(1) - 1;
				if (startMonth < 0) {
					startMonth += 12;
				}
				if (startMonth > supplementalMonth) {
					return supplementalMonth;
				} else {
					return startMonth;
				}
			} else {
				return getDefaultStartMonth(con);
			}
		} finally {
			BeanUtil.closeResource(ps);
		}
	}
	
	/**
	 * Works like the parent but measures from the latest monthly time with TIMESTAMPDIFF; the
	 * result is cached per run in defaultStartMonth and capped at supplementalMonth.
	 */
	protected int getDefaultStartMonth(Connection con) throws SQLException{
		if (defaultStartMonth != Integer.MAX_VALUE){
			return defaultStartMonth;
		}
		PreparedStatement ps = null;
		try {
			ps = con
			.prepareStatement("select TIMESTAMPDIFF(MONTH, max(time), sysdate()) from SYSM_RD_MONTHLY_PERFORMANCE");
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
				supplementalMonth = 0;
				return 0;
			}
		}finally{
			BeanUtil.closeResource(ps);
		}
	}
}
