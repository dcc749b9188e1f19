package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.TimerTask;

import javax.sql.DataSource;

import org.apache.log4j.Category;


/**
 * Truncates the day partition for tomorrow's day of month, then the monthly and hourly partitions
 * for next month.
 */
public class RemovePerformanceTask extends TimerTask {
	private DataSource source;

	private Category logger = Category.getInstance(getClass());

	private static final String DAY_SQL = "alter table SYSM_RD_PERF_DAY truncate partition PAR_SYSM_RD_PERF_DAY_";

	private static final String MONTH_SQL = "alter table SYSM_RD_PERFORMANCE truncate partition PAR_SYSM_RD_PERFORMANCE_";

	private static final String HOURLY_SQL = "alter table SYSM_RD_HOURLY_PERFORMANCE truncate partition PAR_SYSM_RD_HOURLY_PERF_";

	public void run() {
		Connection con = null;
		PreparedStatement ps = null;
		String sql = null;
		try {
			con = source.getConnection();
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(System.currentTimeMillis());
			// The calendar is lenient, so day + 1 rolls over month ends. On 31 January, for
			// example, the result is 1 February and point is 1.
			gc.set(GregorianCalendar.DAY_OF_MONTH,
					gc.get(GregorianCalendar.DAY_OF_MONTH) + 1);
			int point = gc.get(GregorianCalendar.DAY_OF_MONTH);
			sql = DAY_SQL + point;
			ps = con.prepareStatement(sql);
			ps.executeQuery();
			ps.close();
			// This steps back to today, to its first day so that days 29-31 cannot roll over, and
			// then moves one month on. MONTH is zero-based, hence the + 1 that gives 1–12. On 15
			// March, for example, the day suffix is 16 and the month suffix is 4.
			gc.set(GregorianCalendar.DAY_OF_MONTH,
					gc.get(GregorianCalendar.DAY_OF_MONTH) - 1);
			gc.set(GregorianCalendar.DAY_OF_MONTH, 1);
			gc.set(GregorianCalendar.MONTH, gc.get(GregorianCalendar.MONTH) + 1);
			point = gc.get(GregorianCalendar.MONTH) + 1;
			sql = MONTH_SQL + point;
			ps = con.prepareStatement(sql);
			ps.executeQuery();
			ps.close();
			sql = HOURLY_SQL + point;
			ps = con.prepareStatement(sql);
			ps.executeQuery();
		} catch (SQLException e) {
			// sql names the statement that was running when the failure came. The statements after
			// it do not run.
			logger.error("\u6e05\u9664\u5386\u53f2\u6027\u80fd\u6570\u636e\u5728" + sql + "\u65f6\u51fa\u9519", e);
		} finally {
			// Closes the last statement and the connection. Earlier statements are closed inline.
			BeanUtil.closeResource(ps, con);
		}
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

}
