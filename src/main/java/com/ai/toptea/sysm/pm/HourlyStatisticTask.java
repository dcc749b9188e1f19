/*
 * Computes hourly rollups of SYSM_RD_PERFORMANCE into SYSM_RD_HOURLY_PERFORMANCE per object type,
 * using Oracle date arithmetic with hours counted from today's midnight. run clears the cached
 * default start hour and adds to statisticMetas each type that has the hourly bit, performance
 * fields and objects, unless that type is already queued or held by a worker in threads. It then
 * starts StatisticThread workers up to maxThreadCount. statistic splits a type's performances into
 * aggregated and last-value fields and calls hourlyStatistic. For each pending hour,
 * hourlyStatistic merges the aggregate and last-value queries by object, batch-inserts the rows
 * and updates the type-1 state row in one transaction.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.PerformanceMetadata;
import com.ai.toptea.sysm.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

public class HourlyStatisticTask extends StatisticTask
{

    protected Category logger = Category.getInstance(this.getClass());

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized getHour.
     */
    private SimpleDateFormat df = new SimpleDateFormat("HH");
    /**
     * The oldest hour rolled up lies 24*supplementalDay hours before today's midnight;
     * setSupplementalDay keeps the value at 1 or more.
     */
    protected int supplementalDay = 3;
    /**
     * Integer.MAX_VALUE marks the default start hour as not yet computed in this run.
     */
    protected int defaultStartHour = Integer.MAX_VALUE;


    public void init()
    {
    }

    public void run()
    {
        // Resetting here makes the default start hour be read from the state table once per run
        // and then shared by all types of that run.
        defaultStartHour = Integer.MAX_VALUE;
        statisticByHour();
    }

    private void statisticByHour()
    {
        MetadataInfo metas[] = cm.findAllMetadata();
        for (int i = 0; i < metas.length; i++)
        {
            // bit 1 marks hourly statistics
            if ((metas[i].getStatistic() & 1) == 0)
                continue;
            if (metas[i].getPerfFields().length <= 0)
            {
                continue;
            }

            if (cm.findMoByType(metas[i].getType()).length == 0)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("类型" + metas[i] + "没有对应的对象");
                }
                continue;
            }

            synchronized (statisticMetas)
            {
                // skip types already queued or being processed by a thread
                boolean exists = false;
                Iterator iter = statisticMetas.iterator();
                while (iter.hasNext())
                {
                    MetadataInfo item = (MetadataInfo) iter.next();
                    if (item.getType().equals(metas[i].getType()))
                    {
                        exists = true;
                        break;
                    }
                }

                if (!exists)
                {
                    for (int j = 0; j < threads.size(); j++)
                    {
                        StatisticThread t =
                            (StatisticThread) threads.get(j);
                        if (metas[i].getType().equals(t.type))
                        {
                            exists = true;
                            break;
                        }
                    }
                }

                if (!exists)
                    statisticMetas.add(metas[i]);
            }
        }

        // Starts workers only until threads holds maxThreadCount entries; workers already in the
        // list count toward that limit.
        while (threads.size() < maxThreadCount)
        {
            Thread t = new StatisticThread();
            threads.add(t);
            t.start();
        }
    }

    protected void statistic(MetadataInfo meta)
    {
        // The end hour is exclusive. At 14:xx getHour returns 12, so the last hour rolled up is
        // 11, covering 11:00 to 12:00.
        int hour = getHour();
        logger.info("统计类型------" + meta);
        List pfms = meta.getPerformances();

        List aggregatedPms = new ArrayList();
        List lastValuePms = new ArrayList();
        Iterator iter = pfms.iterator();
        while (iter.hasNext())
        {
            PerformanceMetadata item = (PerformanceMetadata) iter.next();
            // The primary-key performance is a grouping column, not a value; fields not stored or
            // not marked for statistics are left out.
            if (item.getName().equals(meta.getPrimaryKey()) ||
                (!item.isStore() || !item.isStatistic()))
                continue;
            // store mode 4 takes the last value, store mode 5 is skipped
            if (item.getStoreMode() == 4)
            {
                lastValuePms.add(item);
            }
            else if (item.getStoreMode() != 5)
            {
                aggregatedPms.add(item);
            }
        }

        if ((aggregatedPms.size() + lastValuePms.size()) > 0)
        {
            String keyField = null;
            // keyField is the column of the primary-key performance; when it is set, rows are
            // grouped per object and key value instead of per object.
            if (meta.isPrimaryKey())
                keyField = meta.getPerformance(meta.getPrimaryKey()).getFieldName();
            hourlyStatistic(aggregatedPms, lastValuePms, meta.getType(), keyField, hour);
        }

    }

    /**
     * Synchronized because df is shared. At 00:xx and 01:xx the result is -2 and -1, which are
     * hours of the previous day relative to today's midnight.
     */
    protected synchronized int getHour()
    {
        Date date = new Date(System.currentTimeMillis());

        int now = Integer.parseInt(df.format(date));

        return now - 2;
    }

    /**
     * State dates are stored as today's midnight plus lastHour/24, so the query gives the last
     * written hour relative to today's midnight. A day later the same row reads 24 lower: 22
     * becomes -2, and the next start is -1. The start is held to at most 24*supplementalDay hours
     * back. When the last hour is already at or past end, the result end+1 makes the hour loop
     * empty.
     */
    protected int getStartHour(String type, int end, Connection con) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            ps = con.prepareStatement("select trunc((statistic_date-trunc(sysdate))*24) "+
                "from SYSM_RD_STATISTIC_STATE where statistic_type=1 and statistic_metadata=?");
            ps.setString(1, type);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                int last = rs.getInt(1);
                if (last < -24 * supplementalDay)
                    return -24 * supplementalDay;
                else if (last < end)
                    return last + 1;
                else
                    return end + 1;
            }
            else
            {
                return getDefaultStartHour(end, con);
            }
        }
        finally
        {
            BeanUtil.closeResource(ps);
        }
    }

    /**
     * Synchronized so concurrent callers share one computed defaultStartHour. It reads the latest
     * state date of any type, minus 24 hours, once per run.
     */
    protected synchronized int getDefaultStartHour(int end, Connection con) throws SQLException
    {
        if (defaultStartHour != Integer.MAX_VALUE)
            return defaultStartHour;

        PreparedStatement ps = null;
        try
        {
            ps = con.prepareStatement("select trunc((max(statistic_date) - trunc(sysdate))*24)-24 "+
                "from SYSM_RD_STATISTIC_STATE");
            ResultSet rs = ps.executeQuery();
            int last = 0;
            if (rs.next())
            {
                // When the state table is empty, max gives NULL and getInt returns 0. last is then
                // 0, so the start is hour 1 of today, or end+1 when end is 0 or less.
                last = rs.getInt(1);
                if (last < -24 * supplementalDay)
                {
                    defaultStartHour = -24 * supplementalDay;
                    return defaultStartHour;
                }
                else if (last < end)
                {
                    defaultStartHour = last + 1;
                    return defaultStartHour;
                }
            }

            // Reached when the latest state is at or past end, or no row came back; either way the
            // hour loop is empty.
            defaultStartHour = end + 1;
            return defaultStartHour;
        }
        finally
        {
            BeanUtil.closeResource(ps);
        }
    }

    /**
     * For each hour, the aggregate query fills the first aggregatedPms.size() slots and last-value
     * query i fills slot aggregatedPms.size()+i; rows of both are merged by key before one batch
     * insert.
     */
    protected void hourlyStatistic(List aggregatedPms,
                                   List lastValuePms,
                                   String type,
                                   String keyField,
                                   int endHour)
    {
        long startTime = System.currentTimeMillis();
        int statisticTimer = 0;
        String sql = getSQL(aggregatedPms, keyField);
        String lastSql[] = getLastSQL(lastValuePms, keyField);
        String insertSql = getInsertSQL(aggregatedPms, lastValuePms, keyField);
        logger.error("insertSql=" + insertSql);
        Connection con = null;
        PreparedStatement ps = null;
        // One slot per aggregated field, followed by one per last-value field; every array in map
        // has this length.
        int length = aggregatedPms.size() + lastValuePms.size();
        Map map = new HashMap();
        try
        {
            con = source.getConnection();
            // The hours and the state row are committed together.
            con.setAutoCommit(false);

            // Read through the same connection, inside the transaction opened above.
            int startHour = getStartHour(type, endHour, con);

            // Hours go upward, so lastHour ends as the latest hour that produced rows; MAX_VALUE
            // means none did.
            int lastHour = Integer.MAX_VALUE;

            int rsOffset, vOffset;

            logger.error("startHour:" + startHour + ", endHour:" + endHour);
            // Hours count from today's midnight: startHour -3 and endHour 12 cover 21:00 yesterday
            // up to 12:00 today.
            for (int hour = startHour; hour < endHour; hour++)
            {
                logger.info("统计周期======" + hour);
                map.clear();

                // This is the first value column of a query row, after mo_id or after mo_id and
                // key. It is set anew each hour because the insert step below shifts it by 2.
                if (keyField != null)
                    rsOffset = 3;
                else
                    rsOffset = 2;
                ResultSet rs;
                int i;

                // sql is null when there are no aggregated fields; lastSql is null when there are
                // no last-value fields.
                if (sql != null)
                {
                    if (ps != null)
                        ps.close();
                    ps = con.prepareStatement(sql);
                    ps.setString(1, type);
                    // The parameters are the hour start, the exclusive end hour+1, and the hour
                    // again for the month filter.
                    ps.setInt(2, hour);
                    ps.setInt(3, hour + 1);
                    ps.setInt(4, hour);
                    logger.error("sql=" + sql);
                    logger.error("type=" + type + ",hour=" + hour);
                    rs = ps.executeQuery();
                    while (rs.next())
                    {
                        // The aggregate query groups by object and key, so each key comes once and
                        // gets a fresh array.
                        String v[] = new String[length];
                        Object key = getKey(keyField, rs);

                        for (i = 0; i < aggregatedPms.size(); i++)
                        {
                            v[i] = rs.getString(i + rsOffset);
                        }

                        map.put(key, v);
                    }
                }

                if (lastSql != null)
                {
                    for (i = 0; i < lastSql.length; i++)
                    {
                        if (ps != null)
                            ps.close();
                        ps = con.prepareStatement(lastSql[i]);
                        ps.setString(1, type);
                        ps.setInt(2, hour);
                        ps.setInt(3, hour + 1);
                        ps.setInt(4, hour);
                        logger.error("lastSql[" + i + "]=" + lastSql[i]);
                        logger.error("type=" + type + ",hour=" + hour);
                        rs = ps.executeQuery();
                        while (rs.next())
                        {
                            Object key = getKey(keyField, rs);
                            String v[] =
                                (String[]) map.get(key);
                            // An object with a last value but no aggregate row gets an array whose
                            // aggregated slots stay null.
                            if (v == null)
                            {
                                v = new String[length];
                                map.put(key, v);
                            }

                            vOffset = aggregatedPms.size() + i;

                            // Each last-value query returns its one value right after mo_id and
                            // key, which is column rsOffset.
                            v[vOffset] = rs.getString(rsOffset);
                        }
                    }
                }

                if (!map.isEmpty())
                {
                    statisticTimer++;

                    lastHour = hour;
                    if (ps != null) ps.close();
                    ps = con.prepareStatement(insertSql);
                    // Turns the query column offset into the insert parameter index. Parameters 1
                    // to 3 are mo_id, time and month, and 4 is the key, so values start at 4
                    // without a key (2+2) and at 5 with one (3+2).
                    rsOffset += 2;

                    Iterator iter = map.entrySet().iterator();
                    while (iter.hasNext())
                    {
                        Map.Entry item = (Map.Entry) iter.next();
                        if (keyField != null)
                        {
                            MoId_Key mk = (MoId_Key) item.getKey();
                            ps.setString(1, mk.moId);
                            ps.setString(4, mk.key);
                        }
                        else
                        {
                            String moId = (String) item.getKey();
                            ps.setString(1, moId);
                        }
                        // The hour is bound twice, once for time and once for the month column.
                        ps.setInt(2, hour);
                        ps.setInt(3, hour);

                        String v[] =
                            (String[]) item.getValue();
                        for (i = 0; i < v.length; i++)
                        {
                            ps.setString(i + rsOffset, v[i]);
                        }

                        ps.addBatch();
                    }

                    ps.executeBatch();
                }
            }

            // The state row is replaced only when some hour produced rows, and in the same
            // transaction as those rows.
            if (lastHour != Integer.MAX_VALUE)
            {
                if (ps != null)
                    ps.close();
                ps = con.prepareStatement("delete from SYSM_RD_STATISTIC_STATE where statistic_type=1 and statistic_metadata=?");
                ps.setString(1, type);
                ps.executeUpdate();

                ps.close();
                // Stored as today's midnight plus lastHour/24, the form getStartHour reads back.
                ps = con.prepareStatement("insert into SYSM_RD_STATISTIC_STATE(statistic_type,statistic_metadata,statistic_date) values(1,?,trunc(sysdate)+?/24)");
                ps.setString(1, type);
                ps.setInt(2, lastHour);
                ps.executeUpdate();
            }
            con.commit();
        }
        catch (SQLException ex)
        {
            // A failure ends the remaining hours and rolls back the hours already written, as the
            // state row is written only after every hour succeeded.
            logger.error("statistic hourly performance error,type=" + type, ex);
            try
            {
                if (con != null)
                    con.rollback();
            }
            catch (SQLException e1)
            {
                logger.error("rollback fail", e1);
            }
        }
        finally
        {
            BeanUtil.closeResource(ps, con);
        }

        // Timing is recorded even after a failure; statisticTimer counts hours that produced rows,
        // including ones later rolled back.
        StatisticInfo si = (StatisticInfo) statisticInfo.get(type);
        if (si == null)
        {
            si = new StatisticInfo(type);
            statisticInfo.put(type, si);
        }

        si.addStatisticInfo(startTime,
                            System.currentTimeMillis() - startTime,
                            statisticTimer);
    }

    /**
     * Column order must match the value array: aggregatedPms values, then lastValuePms values.
     * month holds the two-digit month of the hour.
     */
    protected String getInsertSQL(List aggregatedPms, List lastValuePms, String keyField)
    {
        StringBuffer start =
            new StringBuffer("insert into SYSM_RD_HOURLY_PERFORMANCE(mo_id,time,month");
        // The hour parameter appears twice, for time and for month, so the key, when present, is
        // parameter 4.
        StringBuffer end = new StringBuffer(") values(?,trunc(sysdate) + ?/24,to_char(trunc(sysdate) + ?/24,'MM')");

        if (keyField != null)
        {
            start.append(',').append(keyField);
            end.append(",?");
        }

        Iterator iter = aggregatedPms.iterator();
        while (iter.hasNext())
        {
            PerformanceMetadata item = (PerformanceMetadata) iter.next();

            start.append(',').append(item.getFieldName());
            end.append(",?");
        }

        iter = lastValuePms.iterator();
        while (iter.hasNext())
        {
            PerformanceMetadata item = (PerformanceMetadata) iter.next();

            start.append(',').append(item.getFieldName());
            end.append(",?");
        }

        start.append(end).append(')');

        return start.toString();
    }

    /**
     * The key is mo_id from column 1, or a MoId_Key of mo_id and column 2 when keyField is set.
     * hourlyStatistic uses it to merge the rows of all queries of an hour.
     */
    protected Object getKey(String keyField, ResultSet rs) throws SQLException
    {
        Object key = null;
        if (keyField != null)
        {
            MoId_Key mk = new MoId_Key();
            mk.moId = rs.getString(1);
            mk.key = rs.getString(2);
            key = mk;
        }
        else
        {
            key = rs.getString(1);
        }
        return key;
    }

    /**
     * Returns null for an empty list; otherwise it builds one query per field in list order, each
     * taking type, hour, hour+1 and hour as parameters. The inner query groups by mo_id only, so
     * with a key column every row of the object at that latest time comes back.
     */
    protected String[] getLastSQL(List list, String keyField)
    {
        if (list.size() == 0) return null;
        String sqls[] = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            PerformanceMetadata item = (PerformanceMetadata) list.get(i);

            // latest non-null value of the field within the hour, per object
            StringBuffer sb =
                new StringBuffer("select /*+ INDEX(p0 IDX_SYSM_RD_PERFORMANCE_ID_TIME)*/ p0.mo_id,p0.");
            if (keyField != null)
                sb.append(keyField).append(",p0.");
            sb.append(item.getFieldName())
                .append(" from SYSM_RD_PERFORMANCE p0,(select /*+ USE_NL(p,m) LEADING(m) INDEX(p IDX_SYSM_RD_PERFORMANCE_ID_TIME)*/ p.mo_id,max(p.time) time from SYSM_RD_PERFORMANCE p ,SYSM_RD_MO m where m.type=? and p.mo_id = m.id and p.")
                .append(item.getFieldName())
                .append(" is not null and p.time >= trunc(sysdate) + ?/24 and p.time < trunc(sysdate) + ?/24 and p.month= to_char(trunc(sysdate)+?/24,'mm') group by mo_id) p1 where p0.mo_id = p1.mo_id and p0.time = p1.time");

            sqls[i] = sb.toString();
        }

        return sqls;
    }

    /**
     * Returns null for an empty list. Each field is wrapped in the function text
     * STATISTIC_STRING[storeMode], and the result is grouped by mo_id and key, giving one row per
     * object or per object and key. The column order matches the aggregated slots of the value
     * array.
     */
    protected String getSQL(List list, String keyField)
    {
        if (list.size() == 0) return null;

        StringBuffer sql =
            new StringBuffer("select /*+ INDEX(p IDX_SYSM_RD_PERFORMANCE_ID_TIME) USE_NL(p,m) LEADING(m) */ p.mo_id");
        if (keyField != null)
            sql.append(",p.").append(keyField);
        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
            PerformanceMetadata item = (PerformanceMetadata) iter.next();

            sql.append(',').append(StatisticString.STATISTIC_STRING[item.getStoreMode()])
                .append("(p.").append(item.getFieldName()).append(')');
        }
        sql.append(" from SYSM_RD_PERFORMANCE p ,SYSM_RD_MO m where m.type=? and p.mo_id = m.id and p.time >= trunc(sysdate) + ?/24 and p.time < trunc(sysdate) + ?/24 and p.month=to_char(trunc(sysdate)+?/24,'mm') group by p.mo_id");
        if (keyField != null)
            sql.append(",p.").append(keyField);

        return sql.toString();
    }

    public void setSupplementalDay(int supplementalDay)
    {
        // Values below 1 become 1; for example, 0 or -5 gives 1.
        this.supplementalDay = supplementalDay > 1 ? supplementalDay : 1;
    }

}
