/*
 * Rolls hourly rows of SYSM_RD_HOURLY_PERFORMANCE into daily rows of SYSM_RD_DAILY_PERFORMANCE for
 * one object type, using MySQL date functions. It works one day at a time, from a start day back
 * in time down to yesterday. getStartDay picks the first day from the type's type-2 row in
 * SYSM_RD_STATISTIC_STATE. Without that row it falls back to getDefaultStartDay, which reads the
 * daily table and caches its answer in defaultStartDay. For each day, dailyStatistic groups the
 * hours per object into a 24-by-field array, turns each array into one row through getStatistic,
 * and batch-inserts the rows; at the end it replaces the state row with the most recent day
 * written.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.cm.PerformanceMetadata;
import com.ai.toptea.sysm.cm.StatisticMetadata;
import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DailyStatisticTaskMySQL extends DailyStatisticTask
{
    protected void dailyStatistic(List performances,List statistics,List statisticFieldNames,String type,String keyField)
    {
        // startTime and statisticTimer feed the per-type StatisticInfo at the end; statisticTimer
        // counts the days that produced rows.
        long startTime = System.currentTimeMillis();
        int statisticTimer = 0;
        // There is one slot per hour for each performance field and each statistic. The select
        // reads as many value columns as statisticFieldNames holds, so statisticFieldNames must
        // match statistics in size for the reads and the insert placeholders to line up.
        int length = performances.size()+statistics.size();
        String sql = getSQL(performances,statisticFieldNames,keyField);
        String insertSql = getInsertSQL(performances,statistics,keyField);
        Connection con = null;
        PreparedStatement ps = null;
        Map map = new HashMap();
        Object lastKey = null;
        String[][] values = null;
        // This is the index of the first value column. Without a key the select returns mo_id,
        // hour, values, so values start at 3; with a key it returns mo_id, key, hour, values, so
        // they start at 4. The insert uses the same numbers, since its parameters are mo_id, day,
        // key when present, then values.
        int offset = keyField == null ? 3 : 4;
        try
        {
            con = source.getConnection();

            // day counts back from today: 1 is yesterday and 0 is today.
            int day = getStartDay(type,con);
            if(logger.isDebugEnabled())
                logger.debug("从"+day+"天前开始统计");
            int endDay = 0;
            int lastDay = Integer.MAX_VALUE;
            int i = 0;
            // The loop runs while day is above 0, so today is never rolled up, and a start day of
            // 0 or less writes nothing.
            for (;day > endDay;day--)
            {
                // map and lastKey hold one day only; clearing them keeps one day's objects from
                // merging into the next day's.
                map.clear();
                lastKey = null;
                logger.info("统计("+type+")的"+day+"天前的数据");

                if (ps != null) ps.close();
                ps = con.prepareStatement(sql);

                // For day 3 the bounds are CURDATE-3 inclusive and CURDATE-2 exclusive, so the
                // whole day three days ago, and the month filter uses that day's two-digit month.
                ps.setString(1,type);
                ps.setInt(2,day);
                ps.setInt(3,day-1);
                ps.setInt(4,day);

                ResultSet rs = ps.executeQuery();
                while(rs.next())
                {
                    // Rows come ordered by mo_id, key and time, so a change of key means the
                    // previous object is complete. Its array is condensed and stored, and a fresh
                    // 24-hour array starts.
                    Object key = getKey(rs,keyField != null );
                    // The hour is the '%H' text of the row time, 00 to 23, and serves as the row
                    // of the array; hours with no row stay null.
                    int hour = (keyField == null ? rs.getInt(2) : rs.getInt(3));
                    if (!key.equals(lastKey))
                    {
                        if (lastKey != null)
                            map.put(lastKey,getStatistic(values,performances,statistics));
                        lastKey = key;
                        values = new String[24][length];
                    }
                    for (i=0;i<length;i++)
                    {
                        values[hour][i] = rs.getString(offset+i);
                    }
                }

                // Flushes the last object, which no key change follows.
                if (lastKey != null) map.put(lastKey,getStatistic(values,performances,statistics));

                if (!map.isEmpty())
                {
                    statisticTimer++;

                    // Days go downward, so lastDay ends as the most recent day that produced rows.
                    lastDay = day;
                    ps.close();
                    ps = con.prepareStatement(insertSql);
                    Iterator iter = map.entrySet().iterator();
                    while(iter.hasNext())
                    {
                        Map.Entry item = (Map.Entry)iter.next();
                        if (keyField == null)
                        {
                            String moId = (String) item.getKey();
                            ps.setString(1,moId);
                        }
                        else
                        {
                            MoId_Key mk = (MoId_Key)item.getKey();
                            ps.setString(1,mk.moId);
                            ps.setString(3,mk.key);
                        }
                        ps.setInt(2,day);
                        String[] v = (String [])item.getValue();
                        for (i=0;i<v.length;i++)
                        {
                            ps.setString(offset+i,v[i]);
                        }
                        ps.addBatch();
                    }

                    ps.executeBatch();
                }
            }

            // The state row is replaced only when some day produced rows. It records the date
            // lastDay days ago; for example, lastDay 1 stores yesterday.
            if (lastDay != Integer.MAX_VALUE)
            {
                if (ps != null) ps.close();
                ps = con.prepareStatement("delete from SYSM_RD_STATISTIC_STATE where statistic_type=2 and statistic_metadata=?");
                ps.setString(1,type);
                ps.executeUpdate();

                ps.close();
                ps = con.prepareStatement("insert into SYSM_RD_STATISTIC_STATE(statistic_type,statistic_metadata,statistic_date) values(2,?,DATE_ADD(CURDATE(),INTERVAL -? DAY))");
                ps.setString(1,type);
                ps.setInt(2,lastDay);
                ps.executeUpdate();
            }
        }
        catch(SQLException ex)
        {
            // An SQL failure ends the remaining days and is logged with both statements; the
            // timing below is still recorded.
            logger.error("sql : "+sql+", insertSql : "+insertSql,ex);
        }
        finally
        {
            BeanUtil.closeResource(ps,con);
        }

        // The StatisticInfo for the type is created in statisticInfo on first use, then receives
        // this run's start, elapsed milliseconds and day count.
        StatisticInfo si = (StatisticInfo)statisticInfo.get(type);
        if (si == null)
        {
            si = new StatisticInfo(type);
            statisticInfo.put(type,si);
        }

        si.addStatisticInfo(startTime,System.currentTimeMillis()-startTime,statisticTimer);
    }

    /**
     * The select returns columns in this order: mo_id, optional key, hour, performance fields,
     * statistic fields, matching offset and length in dailyStatistic. Its parameters are type,
     * day, day-1 and day.
     */
    protected String getSQL(List performances,List statisticFieldNames,String keyField)
    {
        StringBuffer sql = new StringBuffer("select /*+ INDEX(p IDX_SYSM_RD_HOURLY_PERF)*/ p.mo_id");
        if (keyField != null) sql.append(",p.").append(keyField);
        sql.append(",DATE_FORMAT(p.time, '%H')");

        Iterator iter = performances.iterator();
        while(iter.hasNext())
        {
            PerformanceMetadata item = (PerformanceMetadata)iter.next();
            sql.append(",p.").append(item.getFieldName());
        }

        iter = statisticFieldNames.iterator();
        while(iter.hasNext())
        {
            String item = (String)iter.next();
            sql.append(",p.").append(item);
        }

        sql.append(" from SYSM_RD_HOURLY_PERFORMANCE p ,SYSM_RD_MO m where m.type=? and p.mo_id = m.id ");
        sql.append(" and p.time>=DATE_ADD(CURDATE(), INTERVAL -? DAY) ");
        sql.append(" and p.time<DATE_ADD(CURDATE(), INTERVAL -? DAY) ");
        sql.append(" and p.month=DATE_FORMAT(DATE_ADD(CURDATE(), INTERVAL -? DAY), '%m') ");
        // Ordering by object, key and time lets dailyStatistic group consecutive rows without
        // sorting them.
        sql.append(" order by p.mo_id ");
        if(keyField != null) sql.append(",p.").append(keyField);
        sql.append(",p.time");
        return sql.toString();
    }

    /**
     * Builds the column list and the placeholder list side by side, so each column gets one '?'.
     * time is set as CURDATE minus the day parameter, and the key column, when present, comes
     * third.
     */
    protected String getInsertSQL(List performances,List statistics,String keyField)
    {
        StringBuffer sb = new StringBuffer("insert into SYSM_RD_DAILY_PERFORMANCE(mo_id,time");
        StringBuffer end = new StringBuffer(") values(?,DATE_ADD(CURDATE(), INTERVAL -? DAY)");
        if (keyField != null)
        {
            sb.append(',').append(keyField);
            end.append(",?");
        }

        Iterator iter = performances.iterator();
        while(iter.hasNext())
        {
            PerformanceMetadata item = (PerformanceMetadata)iter.next();
            sb.append(',').append(item.getFieldName());
            end.append(",?");
        }

        iter = statistics.iterator();
        while(iter.hasNext())
        {
            StatisticMetadata item = (StatisticMetadata)iter.next();
            sb.append(',').append(item.getFieldName());
            end.append(",?");
        }

        sb.append(end).append(')');
        return sb.toString();
    }

    /**
     * Returns one less than the days since the stored state date, so the day after the last one
     * written comes next. For example, state written two days ago gives DATEDIFF 2 and start day
     * 1, which is yesterday. Results above supplementalDay are capped, and without a state row for
     * the type the default start day is used.
     */
    protected int getStartDay(String type,Connection con)
    throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            ps = con.prepareStatement("select DATEDIFF(CURDATE(), DATE_FORMAT(statistic_date, '%Y-%m-%d')) "+
                    "from SYSM_RD_STATISTIC_STATE where statistic_type=2 and statistic_metadata=?");
            ps.setString(1,type);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                int startDay = rs.getInt(1)-1;
                if (startDay > supplementalDay)
                    return supplementalDay;
                else
                    return startDay;
            }
            else
            {
                return getDefaultStartDay(con);
            }
        }
        finally
        {
            BeanUtil.closeResource(ps);
        }
    }

    protected int getDefaultStartDay(Connection con)
    throws SQLException
    {
        // The answer is cached in defaultStartDay; Integer.MAX_VALUE means it has not yet been
        // computed.
        if (defaultStartDay != Integer.MAX_VALUE) return defaultStartDay;

        PreparedStatement ps = null;
        try
        {
            // Reads the latest time of the daily table over all types. An aggregate without
            // grouping returns one row even on an empty table; max then gives NULL, getInt returns
            // 0, and startDay becomes -1.
            ps = con.prepareStatement("select DATEDIFF(CURDATE(), DATE_FORMAT(max(time), '%Y-%m-%d')) "+
                    "from SYSM_RD_DAILY_PERFORMANCE");
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                int startDay = rs.getInt(1)-1;
                // A start further back than supplementalDay and a negative start (latest row today
                // or later) both fall back to supplementalDay.
                if (startDay > supplementalDay || startDay < 0)
                {
                    defaultStartDay = supplementalDay;
                    return defaultStartDay;
                }
                else
                {
                    defaultStartDay = startDay;
                    return defaultStartDay;
                }
            }
            else
            {
                defaultStartDay = supplementalDay;
                return defaultStartDay;
            }
        }
        finally
        {
            BeanUtil.closeResource(ps);
        }
    }

}
