/*
 * Runs the hourly statistic for one metadata type through HBase. statistic picks the performance
 * fields to aggregate, and hourlyStatistic runs one hbase StatisticTask for each MO of that type
 * over a single window. The window starts at the hour the store manager saved for this type, or at
 * the same hour one day earlier when nothing is saved, and ends at the current hour rounded down.
 * That end is then saved, so the next run starts where this one stopped. All instances share the
 * static formatter, and every use of it locks on it.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.cm.PerformanceMetadata;
import com.ai.toptea.sysm.context.Context;
import com.ai.toptea.sysm.pm.hbase.HBasePerformanceStoreConfig;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class HourlyStatisticTaskHBase extends HourlyStatisticTask
{

    /**
     * The pattern writes zero minutes and seconds, so formatting a time and parsing it back rounds
     * it down to the hour; SimpleDateFormat is not thread-safe, so every caller synchronizes on
     * this instance.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:00:00");

    private HBasePerformanceStoreConfig hbaseStoreConfig;

    private PerformanceStoreManager hbaseStoreManager;

    public HourlyStatisticTaskHBase()
    {
        // Both collaborators are looked up by attribute name, so they must be registered in the
        // Context before this task is built; a missing attribute leaves the field null.
        hbaseStoreConfig = (HBasePerformanceStoreConfig) Context.getContext()
                .getAttribute("sysm-hbasePerformanceStoreConfig");
        hbaseStoreManager = (PerformanceStoreManager) Context.getContext()
                .getAttribute("sysm-hbasePerformanceStoreManager");
    }

    @Override
    protected void statistic(final MetadataInfo meta)
    {
        logger.info("统计类型------" + meta.getType());
        final List pfms = meta.getPerformances();
        final List statisticPfms = new ArrayList();
        for (Iterator iter = pfms.iterator(); iter.hasNext();)
        {
            final PerformanceMetadata item = (PerformanceMetadata) iter.next();
            // 主键不参与统计
            if (!item.getName().equals(meta.getPrimaryKey()))
            {
                if (item.isStore() && item.isStatistic()
                        && item.getStoreMode() != 5)
                {
                    statisticPfms.add(item);
                }

            }
        }
        if (statisticPfms.size() > 0)
        {
            String pri = "";
            String keyField = "";
            // Without a primary key, both entries of perfKey stay empty strings.
            if (meta.isPrimaryKey())
            {
                pri = meta.getPrimaryKey();
                PerformanceMetadata perm = meta.getPerformance(pri);
                keyField = perm.getFieldName();
            }

            hourlyStatistic(statisticPfms, meta.getType(), new String[] { pri,
                    keyField });
        }
    }

    protected void hourlyStatistic(List<PerformanceMetadata> statisticPfms,
            String type, String[] perfKey)
    {
        long currentTime = System.currentTimeMillis();
        int statisticTimer = 0;
        long startTime = 0, endTime = 0;
        try
        {
            // If parsing fails, the error is only logged, the failed bound stays 0, and the run
            // continues with that window.
            startTime = _getStartTime(currentTime, type);
            endTime = _getEndTime(currentTime);
        }
        catch (ParseException e)
        {
            logger.error(e);
        }
        logger.debug("type:" + type + ", startTime:" + new Date(startTime)
                + ", endTime:" + new Date(endTime));

        // 对该类型的每个MO分别执行统计
        MoInfo moes[] = cm.findMoByType(type);
        for (MoInfo mo : moes)
        {
            // Each MO gets its own task, and an exception from one MO is logged without stopping
            // the rest; statisticTimer counts every MO tried, including failed ones.
            com.ai.toptea.sysm.pm.hbase.StatisticTask mr = new com.ai.toptea.sysm.pm.hbase.StatisticTask(
                    mo.getId(), startTime, endTime, statisticPfms, perfKey);
            mr.setStoreConfig(hbaseStoreConfig);
            try
            {
                mr.run();
            }
            catch (ClassNotFoundException e)
            {
                logger.error(e);
            }
            catch (IOException e)
            {
                logger.error(e);
            }
            catch (InterruptedException e)
            {
                logger.error(e);
            }
            statisticTimer++;
        }

        String endDate;
        synchronized (sdf)
        {
            endDate = sdf.format(new Date(endTime));
        }
        // The saved end hour is what _getStartTime reads on the next run, so a run at 14:35 covers
        // up to 14:00 and the next run starts at 14:00.
        hbaseStoreManager.storeStatisticState(1, type, endDate);
        StatisticInfo si = (StatisticInfo) statisticInfo.get(type);
        if (si == null)
        {
            si = new StatisticInfo(type);
            statisticInfo.put(type, si);
        }
        si.addStatisticInfo(currentTime, System.currentTimeMillis()
                - currentTime, statisticTimer);
    }

    // 上次统计状态的小时，没有则取前一天同一小时
    private long _getStartTime(long currentTime, String type)
            throws ParseException
    {
        String date = hbaseStoreManager.getStatisticState(1, type);
        synchronized (sdf)
        {
            if (date == null)
            {
                date = sdf.format(new Date(currentTime - 24 * 60 * 60 * 1000));
            }

            return sdf.parse(date).getTime();
        }
    }

    private long _getEndTime(long currentTime) throws ParseException
    {
        // Format and parse together round down to the hour, for example 14:35:20 becomes 14:00:00.
        synchronized (sdf)
        {
            String date = sdf.format(new Date(currentTime));
            return sdf.parse(date).getTime();
        }

    }
}
