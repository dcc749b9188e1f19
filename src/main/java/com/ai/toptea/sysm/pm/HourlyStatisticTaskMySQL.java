/*
 * Builds hourly rows in SYSM_RD_HOURLY_PERFORMANCE from raw rows in SYSM_RD_PERFORMANCE using
 * MySQL SQL. Hours are whole-hour offsets from today's midnight (CURDATE()), so -1 is 23:00
 * yesterday and 2 is 02:00 today. getStartHour reads the last finished hour for a type from
 * SYSM_RD_STATISTIC_STATE, or falls back to getDefaultStartHour. hourlyStatistic then builds its
 * queries through getSQL, getLastSQL and getInsertSQL and runs them hour by hour on one
 * connection. It merges the aggregated and last-value results per key, inserts them in a batch,
 * and replaces the state row with the last hour that produced data.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.cm.PerformanceMetadata;
import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HourlyStatisticTaskMySQL extends HourlyStatisticTask
{

    /**
     * The query gives the stored hour as an offset from today's midnight. An offset older than
     * supplementalDay days is clamped; for example, with supplementalDay 3 the earliest start is
     * -72. Otherwise, if the offset is below end, the run resumes at the next hour, so a stored -5
     * with end 10 starts at -4.
     */
    @Override
    protected int getStartHour(final String type, final int end,
            final Connection con) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            ps = con.prepareStatement("select TIMESTAMPDIFF(HOUR, CURDATE(), statistic_date) from SYSM_RD_STATISTIC_STATE where statistic_type=1 and statistic_metadata=?");
            ps.setString(1, type);
            final ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                int last = rs.getInt(1);
                if (last < -24 * supplementalDay)
                {
                    return -24 * supplementalDay;
                }
                else if (last < end)
                {
                    return last + 1;
                }
            }
            else
            {
                // A type with no state row falls back to the start hour shared by all types.
                return getDefaultStartHour(end, con);
            }
        } finally
        {
            BeanUtil.closeResource(ps);
        }
        // Reached when the stored hour is at or past end; for example, a stored 10 with end 10
        // returns 11, so the hour loop in hourlyStatistic does not run at all.
        return end + 1;
    }

    @Override
    protected synchronized int getDefaultStartHour(final int end,
            final Connection con) throws SQLException
    {
        // Integer.MAX_VALUE marks the cache as unset; once it is set, the cached value is returned
        // for every later call, whatever end is passed, and the synchronized method computes it
        // only once.
        if (defaultStartHour != Integer.MAX_VALUE)
        {
            return defaultStartHour;
        }
        PreparedStatement ps = null;
        try
        {
            // Takes the newest state date of any type, moved back 24 hours, as an offset from
            // today's midnight.
            ps = con.prepareStatement("select TIMESTAMPDIFF(HOUR, CURDATE(), max(statistic_date)) - 24 from SYSM_RD_STATISTIC_STATE");
            final ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                int last = rs.getInt(1);
                if (last < -24 * supplementalDay)
                {
                    // The same clamping and resume rules as getStartHour apply, but the result is
                    // cached.
                    defaultStartHour = -24 * supplementalDay;
                    return defaultStartHour;
                }
                else if (last < end)
                {
                    defaultStartHour = last + 1;
                    return defaultStartHour;
                }
            }
        } finally
        {
            BeanUtil.closeResource(ps);
        }

        // The cache is set to end + 1 here too, so this value is also what later calls get.
        defaultStartHour = end + 1;
        return defaultStartHour;
    }

    /**
     * Handles each hour from startHour up to endHour, end excluded. Map values hold the aggregated
     * fields first, in aggregatedPms order, then one slot per last-value field. Keys are the MO id,
     * or a MoId_Key when keyField is set.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void hourlyStatistic(List aggregatedPms, List lastValuePms,
            final String type, final String keyField, final int endHour)
    {
        final long startTime = System.currentTimeMillis();
        int statisticTimer = 0;
        final String sql = getSQL(aggregatedPms, keyField);
        final String[] lastSql = getLastSQL(lastValuePms, keyField);
        final String insertSql = getInsertSQL(aggregatedPms, lastValuePms,
                keyField);
        Connection con = null;
        PreparedStatement ps = null;
        // Each value array has one slot per aggregated field followed by one per last-value field.
        final int length = aggregatedPms.size() + lastValuePms.size();
        final Map map = new HashMap();
        try
        {
            con = source.getConnection();
            // The hours and the state row are committed together.
            con.setAutoCommit(false);
            // The start hour is read on the same transactional connection that later rewrites the
            // state row.
            final int startHour = getStartHour(type, endHour, con);
            // Integer.MAX_VALUE means no hour has written any row yet.
            int lastHour = Integer.MAX_VALUE;
            for (int hour = startHour; hour < endHour; hour++)
            {
                logger.info("统计周期======" + hour);
                map.clear();
                int rsOffset;
                // Result column 1 is mo_id and, when keyField is set, column 2 is the key, so the
                // values start at column 3 or 2.
                if (keyField != null)
                {
                    rsOffset = 3;
                }
                else
                {
                    rsOffset = 2;
                }
                if (sql != null)
                {
                    if (ps != null)
                    {
                        ps.close();
                    }
                    ps = con.prepareStatement(sql);
                    // The parameters follow getSQL and getLastSQL in order: the type, the hour
                    // start, the exclusive hour end, and the hour used to match the month column.
                    ps.setString(1, type);
                    ps.setInt(2, hour);
                    ps.setInt(3, hour + 1);
                    ps.setInt(4, hour);
                    final ResultSet rs = ps.executeQuery();
                    while (rs.next())
                    {
                        final String[] v = new String[length];
                        Object key = getKey(keyField, rs);
                        for (int i = 0; i < aggregatedPms.size(); i++)
                        {
                            // Aggregated value i goes to slot i.
                            v[i] = rs.getString(i + rsOffset);
                        }
                        map.put(key, v);
                    }
                }
                if (lastSql != null)
                {
                    for (int i = 0; i < lastSql.length; i++)
                    {
                        if (ps != null)
                        {
                            ps.close();
                        }
                        ps = con.prepareStatement(lastSql[i]);
                        ps.setString(1, type);
                        ps.setInt(2, hour);
                        ps.setInt(3, hour + 1);
                        ps.setInt(4, hour);
                        final ResultSet rs = ps.executeQuery();
                        while (rs.next())
                        {
                            Object key = getKey(keyField, rs);
                            // Last-value results are merged into the same key; a key that only
                            // these queries return gets a new array whose aggregated slots stay
                            // null.
                            String[] v = (String[]) map.get(key);
                            if (v == null)
                            {
                                v = new String[length];
                                map.put(key, v);
                            }
                            // Last-value query i fills the slot after all aggregated slots; with 2
                            // aggregated fields, query 0 writes slot 2.
                            final int vOffset = aggregatedPms.size() + i;
                            v[vOffset] = rs.getString(rsOffset);
                        }
                    }
                }
                if (!map.isEmpty())
                {
                    // statisticTimer counts the hours that produced at least one row, and lastHour
                    // moves to the latest such hour.
                    statisticTimer++;
                    lastHour = hour;
                    if (ps != null)
                    {
                        ps.close();
                    }
                    ps = con.prepareStatement(insertSql);
                    // The insert uses parameters 1–3 for mo_id and the two hour values, plus 4 for
                    // the key when there is one, so the values start at 5 with a key or 4 without;
                    // for example, 2 aggregated and 1 last-value field with a key bind to 5, 6 and
                    // 7.
                    rsOffset += 2;
                    for (final Iterator iter = map.entrySet().iterator(); iter
                            .hasNext();)
                    {
                        final Map.Entry item = (Map.Entry) iter.next();
                        if (keyField != null)
                        {
                            // With keyField set, getKey must return a MoId_Key; the insert reads
                            // its moId and key from it.
                            final StatisticTask.MoId_Key key = (StatisticTask.MoId_Key) item
                                    .getKey();
                            ps.setString(1, key.moId);
                            ps.setString(4, key.key);
                        }
                        else
                        {
                            final String moId = (String) item.getKey();
                            ps.setString(1, moId);
                        }
                        // The same hour feeds both the time column and the month column.
                        ps.setInt(2, hour);
                        ps.setInt(3, hour);
                        final String[] v = (String[]) item.getValue();
                        for (int i = 0; i < v.length; i++)
                        {
                            ps.setString(rsOffset + i, v[i]);
                        }
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            // The state row moves only when some hour wrote rows; empty hours after lastHour are
            // processed again on the next run.
            if (lastHour != Integer.MAX_VALUE)
            {
                if (ps != null)
                {
                    ps.close();
                }
                // Deleting before inserting keeps a single state row per type.
                ps = con.prepareStatement("delete from SYSM_RD_STATISTIC_STATE where statistic_type=1 and statistic_metadata=?");
                ps.setString(1, type);
                ps.executeUpdate();
                ps.close();

                ps = con.prepareStatement("insert into SYSM_RD_STATISTIC_STATE(statistic_type,statistic_metadata,statistic_date) values(1,?,DATE_ADD(CURDATE(), INTERVAL ? HOUR))");
                ps.setString(1, type);
                ps.setInt(2, lastHour);
                ps.executeUpdate();
            }
            con.commit();
        } catch (SQLException ex)
        {
            // Any SQL error stops the remaining hours and rolls back the hours already written,
            // but the timing statistics below are still recorded.
            logger.error("statistic hourly performance error,type=" + type, ex);
            try
            {
                if (con != null)
                {
                    con.rollback();
                }
            } catch (SQLException e1)
            {
                logger.error("rollback fail", e1);
            }
        } finally
        {
            BeanUtil.closeResource(ps, con);
        }
        // The timing entry for a type is created the first time that type is processed.
        StatisticInfo si = (StatisticInfo) statisticInfo.get(type);
        if (si == null)
        {
            si = new StatisticInfo(type);
            statisticInfo.put(type, si);
        }
        si.addStatisticInfo(startTime, System.currentTimeMillis() - startTime,
                statisticTimer);
    }

    /**
     * Column order is mo_id, time, month, [key], aggregatedPms fields, then lastValuePms fields.
     * It must match the parameter order used in hourlyStatistic.
     */
    @Override
    protected String getInsertSQL(final List aggregatedPms, final List lastValuePms,
            final String keyField)
    {
        StringBuffer start = new StringBuffer(
                "insert into SYSM_RD_HOURLY_PERFORMANCE(mo_id,time,month");
        StringBuffer end = new StringBuffer(
                ") values(?,DATE_ADD(CURDATE(), INTERVAL ? HOUR),DATE_FORMAT(DATE_ADD(CURDATE(), INTERVAL ? HOUR),'%m')");

        if (keyField != null)
        {
            start.append(',').append(keyField);
            end.append(",?");
        }

        PerformanceMetadata item;
        // The loop body assigns item first, and the update clause then appends its column and
        // placeholder; for example, key k, aggregated field a and last-value field b give columns
        // mo_id,time,month,k,a,b and values ?,…,…,?,?,?.
        for (final Iterator iter = aggregatedPms.iterator(); iter.hasNext(); start
                .append(',').append(item.getFieldName()), end.append(",?"))
        {
            item = (PerformanceMetadata) iter.next();
        }

        // The same item variable is reused, so the last-value columns follow the aggregated ones
        // in list order.
        for (final Iterator iter1 = lastValuePms.iterator(); iter1.hasNext(); start
                .append(',').append(item.getFieldName()), end.append(",?"))
        {
            item = (PerformanceMetadata) iter1.next();
        }

        start.append(end).append(')');
        return start.toString();
    }

    @Override
    protected String[] getLastSQL(final List list, final String keyField)
    {
        // A null result makes hourlyStatistic skip the last-value step.
        if (list.size() == 0)
        {
            return null;
        }
        String[] sqls = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            final PerformanceMetadata item = (PerformanceMetadata) list.get(i);
            // One query per field: the subquery finds each MO's latest time in the hour at which
            // this field is not null, and the outer join returns that row's value.
            final StringBuffer sb = new StringBuffer(
                    "select /*+ INDEX(p0 IDX_SYSM_RD_PERFORMANCE_ID_TIME)*/ p0.mo_id,p0.");
            if (keyField != null)
            {
                sb.append(keyField).append(",p0.");
            }

            sb.append(item.getFieldName())
                    .append(
                            " from SYSM_RD_PERFORMANCE p0,"
                                    + "(select /*+ USE_NL(p,m) LEADING(m) INDEX(p IDX_SYSM_RD_PERFORMANCE_ID_TIME)*/ p.mo_id,max(p.time) time from SYSM_RD_PERFORMANCE p ,SYSM_RD_MO m where m.type=? and p.mo_id = m.id and p.")
                    .append(item.getFieldName())
                    .append(
                            " is not null and p.time >= DATE_ADD(CURDATE(),INTERVAL ? HOUR) and p.time < DATE_ADD(CURDATE(),INTERVAL ? HOUR) and p.month= DATE_FORMAT(DATE_ADD(CURDATE(),INTERVAL ? HOUR),'%m') group by mo_id) p1 where p0.mo_id = p1.mo_id and p0.time = p1.time");
            sqls[i] = sb.toString();
        }
        return sqls;
    }

    @Override
    protected String getSQL(final List list, final String keyField)
    {
        if (list.size() == 0)
        {
            return null;
        }
        final StringBuffer sql = new StringBuffer(
                "select /*+ INDEX(p IDX_SYSM_RD_PERFORMANCE_ID_TIME) USE_NL(p,m) LEADING(m) */ p.mo_id");
        if (keyField != null)
        {
            sql.append(",p.").append(keyField);
        }

        PerformanceMetadata item;
        // Each field is wrapped in the aggregate expression that STATISTIC_STRING holds at the
        // index of its store mode, giving a text such as STATISTIC_STRING[m](p.field).
        for (final Iterator iter = list.iterator(); iter.hasNext(); sql
                .append(',').append(
                        StatisticString.STATISTIC_STRING[item.getStoreMode()])
                .append("(p.").append(item.getFieldName()).append(')'))
        {
            item = (PerformanceMetadata) iter.next();
        }

        // Rows are limited to MOs of the type, the half-open hour range and the month of that
        // hour, and are grouped per MO.
        sql
                .append(
                        " from SYSM_RD_PERFORMANCE p ,SYSM_RD_MO m where m.type=? and p.mo_id = m.id and p.time >= DATE_ADD(CURDATE(),INTERVAL ? HOUR) and p.time < DATE_ADD(CURDATE(),INTERVAL ? HOUR) and p.month=DATE_FORMAT(DATE_ADD(CURDATE(),INTERVAL ? HOUR),'%m') group by p.mo_id");
        if (keyField != null)
        {
            // With a key field, each MO gives one row per key value, which matches the MoId_Key
            // map keys.
            sql.append(",p.").append(keyField);
        }

        return sql.toString();
    }
}
