/*
 * Configures and runs one MapReduce job that scans one object's performance rows from HBase and
 * hands them to StatisticReduce, which writes the aggregates to the database. run copies each
 * metric's name, store mode and field name into parallel configuration arrays, builds a scan
 * bounded by row keys for the time range, and blocks until the job ends. setStoreConfig must be
 * called before run, because run reads the ZooKeeper address, port, row keys and table name from
 * it.
 */
package com.ai.toptea.sysm.pm.hbase;

import com.ai.toptea.sysm.cm.PerformanceMetadata;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;

public class StatisticTask {
    private HBasePerformanceStoreConfig storeConfig;

    private String moId;
    private long beginTime;
    private long endTime;
    private List<PerformanceMetadata> statisticPfms;

    private String[] perfKey = new String[2];

    public StatisticTask(String moId, long beginTime, long endTime,
                         List<PerformanceMetadata> statisticPfms,String[] perfKey) {
        this.moId = moId;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.statisticPfms = statisticPfms;
        this.perfKey = perfKey;
    }

    public void run()
            throws IOException, InterruptedException, ClassNotFoundException {
        // 生成配置
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.quorum", storeConfig.getZookeeper());
        conf.set("hbase.zookeeper.property.clientPort",
                String.valueOf(storeConfig.getPort()));

        // Index i in all three arrays describes the same metric; the reducer relies on this to
        // pair each store mode with its field name and value position.
        int size = statisticPfms.size();
        String[] perfNames = new String[size];
        String[] storeModes = new String[size];
        String[] fieldNames = new String[size];

        for (int i = 0; i < size; i++) {
            perfNames[i] = statisticPfms.get(i).getName();
            storeModes[i] = Byte.toString(statisticPfms.get(i).getStoreMode());
            fieldNames[i] = statisticPfms.get(i).getFieldName();
        }

        conf.set("moId", moId);
        conf.setStrings("perfNames", perfNames);
        conf.setStrings("storeModes", storeModes);
        conf.setStrings("fieldNames", fieldNames);
        conf.setStrings("perfKey", perfKey);

        // 生成作业
        Job job = Job.getInstance(conf, "HBase_statistic");
        job.setJarByClass(StatisticTask.class);

        // 生成扫描对象
        Scan scan = new Scan();
        // Fetches 500 rows per scanner round trip and keeps this one-off scan out of the region
        // server block cache.
        scan.setCaching(500);
        scan.setCacheBlocks(false);
        scan.addFamily(HBasePerformanceStoreConfig.COLUMN_FAMILY_VALUE);
        for (int i = 0; i < perfNames.length; i++) {
            scan.addColumn(HBasePerformanceStoreConfig.COLUMN_FAMILY_VALUE,
                    Bytes.toBytes(perfNames[i]));
        }
        // perfKey[0] goes into the row keys, while the reducer uses perfKey[1] as a column name.
        // The start key is built from endTime and the stop key from beginTime, and the table is
        // chosen from beginTime alone.
        scan.setStartRow(storeConfig
                .generateRowKey(moId, endTime, -1L, perfKey[0], false, true));
        scan.setStopRow(storeConfig
                .generateRowKey(moId, beginTime, -1L, perfKey[0], true, true));

        // 设定扫描与MAP类
        TableMapReduceUtil.initTableMapperJob(
                storeConfig.getHTableName(beginTime), scan,
                StatisticMap.class, Text.class, TextArrayWritable.class, job);
        job.setReducerClass(StatisticReduce.class);

        // 作业执行
        job.setNumReduceTasks(1);
        // With a single reduce task every key reaches one StatisticReduce, so all rows go through
        // one connection and one batch. Rows leave only through JDBC, so no job output is written.
        job.setOutputFormatClass(NullOutputFormat.class);

        // A failed or killed job becomes an IOException, so the caller cannot take it for success.
        if (!job.waitForCompletion(true)) {
            throw new IOException("error");
        }
    }

    public HBasePerformanceStoreConfig getStoreConfig() {
        return storeConfig;
    }

    public void setStoreConfig(HBasePerformanceStoreConfig storeConfig) {
        this.storeConfig = storeConfig;
    }
}
