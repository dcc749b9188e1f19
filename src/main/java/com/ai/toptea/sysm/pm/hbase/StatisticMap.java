/*
 * Hadoop mapper that turns each performance row into a key of its begin hour plus its primary-key
 * value and a value holding the requested metric texts. setup reads the metric names and the key
 * setting from the job configuration before any map call; the row-key decoder comes from the
 * application context once per class.
 */
package com.ai.toptea.sysm.pm.hbase;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class StatisticMap extends TableMapper<Text, TextArrayWritable> {
	/**
	 * Minutes and seconds are fixed at 00, so rows from the same hour share one time string.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
	
	private static HBasePerformanceStoreConfig config = (HBasePerformanceStoreConfig)
			com.ai.toptea.sysm.context.Context.getContext().getAttribute("sysm-hbasePerformanceStoreConfig");
	
	private Text keyOut = new Text();
	private TextArrayWritable valueOut = null;
	
	private String[] perfNames = null;
	private String[] perfKey = null;	// 目前只支持一个关键字的统计
	
	public void setup(Mapper.Context context) {
		perfNames = context.getConfiguration().getStrings("perfNames");
		perfKey = context.getConfiguration().getStrings("perfKey");
	}
	
	@Override
	public void map(ImmutableBytesWritable row, Result value, Mapper.Context context)
			throws IOException, InterruptedException {
		byte[] rowkey = value.getRow();
		// key：sdf时间 + "~" + 关键字
		String time = sdf.format(config.getBeginTimeFromRowKey(rowkey));
		String primaryValue = "";
		// Only the presence of perfKey matters; the key value itself is decoded from the row key.
		if (perfKey != null) {
			primaryValue = config.getPrimaryKey(rowkey);
			if (primaryValue == null) {
				primaryValue = "";
			}
		}
		
		// 性能
		String[] pfValue = new String[perfNames.length];
		for (int i = 0; i < perfNames.length; i++) {
			// A metric the row lacks yields a null entry.
			pfValue[i] = Bytes.toString(value.getValue(
					HBasePerformanceStoreConfig.COLUMN_FAMILY_VALUE,
					Bytes.toBytes(perfNames[i])));
		}
		
		// The key is the hour text, "~" and the key value, ending in "~" when there is no key.
		keyOut = new Text(time + "~" + primaryValue);
		valueOut = new TextArrayWritable(pfValue);
		context.write(keyOut, valueOut);
	}
	
	
}
