/*
 * Stores performance samples of managed objects in HBase and reads them back by time range. A
 * write resolves each sample's object through configManager, builds one Put per value row using
 * the row key from storeConfig, groups the Puts by the table storeConfig names for the begin time,
 * and sends each group as one batch. A read splits the range into per-table sub-ranges with
 * parseTime, scans each table and merges the rows until the requested count is reached.
 * setStoreConfig must come before init, and init before any other call, because init creates the
 * shared connection.
 */
package com.ai.toptea.sysm.pm.hbase;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.pm.Performance;
import com.ai.toptea.sysm.pm.PerformanceRow;
import com.ai.toptea.sysm.pm.PerformanceStoreManager;
import com.ai.toptea.sysm.util.Log4jInitializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class HBasePerformanceStoreManagerImpl implements PerformanceStoreManager
{
	private Log logger = LogFactory.getLog(this.getClass());
	
	/**
	 * Per-thread cache of Table handles keyed by table name, used by the write and statistic-state
	 * paths; it is created lazily by _getHTable, so each thread gets its own handles.
	 */
	private static ThreadLocal<Map<String, Table>> threadLocalHTable = new ThreadLocal<Map<String, Table>>();
	
	/**
	 * Rows fetched per scanner round trip in the single-table fetchPerformance.
	 */
	private int scannerCaching = 500;
	private Connection connection;
	private ConfigManager configManager;
	private HBasePerformanceStoreConfig storeConfig;	

	/**
	 * Points the HBase client at the ZooKeeper quorum and client port from storeConfig; on failure
	 * the error is only logged and connection stays null.
	 */
	public void init() {		
		Configuration conf = HBaseConfiguration.create();

		conf.set("hbase.zookeeper.quorum", storeConfig.getZookeeper());
		conf.set("hbase.zookeeper.property.clientPort", String.valueOf(storeConfig.getPort()));
		
		try {
			connection = ConnectionFactory.createConnection(conf);
        } catch (Exception e) {
        	logger.error("创建HConnection失败：" + e.getMessage(), e);
        }
	}

	public void destroy() {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				logger.error("关闭HConnection失败：" + e.getMessage(), e);
			}
		}
	}

	/**
	 * On the first call in a thread, creates and registers that thread's map. On the first use of
	 * a name in that thread, makes sure the HBase table exists and caches the handle; later calls
	 * with the same name reuse it.
	 */
	private Table _getHTable(String name) throws IOException {
		Map<String, Table> tableMap = threadLocalHTable.get();
		if (tableMap == null) {
			tableMap = new HashMap<String, Table>();
			threadLocalHTable.set(tableMap);
		}

		Table table = tableMap.get(name);
		if (table == null) {
			table = _createHTableIfNotExists(name);
			tableMap.put(name, table);
		}

		return table;
	}
	
	/**
	 * A missing table is created with the single column family COLUMN_FAMILY_VALUE; admin is
	 * closed in finally, so it is released even when the existence check or the creation throws.
	 */
	private Table _createHTableIfNotExists(String name) throws IOException {
		TableName tableName = TableName.valueOf(name);
		
		Admin admin = connection.getAdmin();
		try {
			if (!admin.tableExists(tableName)) {
				logger.debug("create HTable:" + tableName);
				HTableDescriptor tableDesc = new HTableDescriptor(tableName);
				tableDesc.addFamily(new HColumnDescriptor (HBasePerformanceStoreConfig.COLUMN_FAMILY_VALUE));
				admin.createTable(tableDesc);			
			}
		} finally {
			admin.close();
		}
		return connection.getTable(TableName.valueOf(name));
	}

	/**
	 * Dates become epoch milliseconds as decimal text, and any other value its toString text, so
	 * every cell is stored as string bytes.
	 */
	private String _formatValue(Object v) {
		if (v instanceof Date) {
			return "" + ((Date) v).getTime();
		}

		return v.toString();
	}
	
	/**
	 * Null, and any value whose text is empty, count as invalid.
	 */
	private boolean _isValidValue(Object v) {
		return v != null && v.toString().length() != 0;
	}
	
	/**
	 * Exact, case-sensitive match on the column names; the first match wins and -1 means no column
	 * has that name.
	 */
	private int _getIndexOfPrimaryKey(String[] head, String primaryKey) {
		for (int i = 0; i < head.length; i++) {
			if (head[i].equals(primaryKey)) {
				return i;
			}
		}
		return -1;
	}

	// <tableName, puts>
	private void _storeToHBase(Map<String, List<Put>> putMap) {
		// Declared outside the loop so the catch block can log which table failed; each table's
		// batch has its own try, so one failing table is logged and the rest are still written.
		Table table = null;
		String tableName = null;
		
		Iterator<String> iter = putMap.keySet().iterator();
		while (iter.hasNext()) {
			try {
				tableName = iter.next();
				table = _getHTable(tableName);
				table.put(putMap.get(tableName));
			} catch (Exception e) {
				logger.error("_storeToHBase失败, [tableName]:" + tableName + ", [msg]:" + e.getMessage(), e);
			}
		}
	}
	
	private void _addToPutMap(Map<String, List<Put>> putMap, Put put, long time) {
		// The table is chosen from the time, so Puts whose begin times fall in different periods
		// end up in separate batches.
		String tableName = storeConfig.getHTableName(time);
		
		List<Put> putList = putMap.get(tableName);
		if (putList == null) {
			putList = new ArrayList<Put>();
			putMap.put(tableName, putList);
		}
		
		putList.add(put);
	}

	private void _storePerformance(Performance perf, Map<String, List<Put>> putMap, MoInfo[] moes) {
		MoInfo mo = null;
		// The batch path passes the objects already looked up and searches them linearly by id;
		// the single path looks the object up itself.
		if (moes != null) {
			for (int i = 0; i < moes.length; i++) {
				if (moes[i].getId().equals(perf.getMoId())) {
					mo = moes[i];
					break;
				}
			}
		} else {
			mo = configManager.findMoById(perf.getMoId());
		}

		if (mo == null) {
			logger.error("mo not found, [moId]:" + perf.getMoId());
			return;
		}

		String[] head = perf.getNames();		
		Object[][] values = perf.getValues();
		
		MetadataInfo meta = mo.getType();
		String primaryKey = meta.getPrimaryKey();
		int primaryKeyIndex = -1;
		// Without a primary key, or when its name is not among the sample's columns,
		// primaryKeyIndex stays -1 and the row key carries no key value.
		if (primaryKey != null && primaryKey.length() > 0) {
			primaryKeyIndex = _getIndexOfPrimaryKey(head, primaryKey);
		}
		
		// Without a key column the rows of one sample would share the same row key, so a sample
		// with, say, 3 rows is dropped entirely; 0 or 1 row still passes.
		if (primaryKeyIndex == -1 && values.length > 1) {
			logger.error("多行性能找不到关键字, [moId]:" + perf.getMoId() + ", [perf]:" + perf);
			return;
		}

		for (int i = 0; i < values.length; i++) {
			// Only this row is skipped when its key cell is empty; the sample's other rows are
			// still stored.
			if (primaryKeyIndex != -1 && !_isValidValue(values[i][primaryKeyIndex])) {
				logger.error("多行性能关键字为空, [moId]:" + perf.getMoId());
				continue;
			}

			byte[] rowkey = storeConfig.generateRowKey(perf.getMoId(), perf.getBeginTime(),
					perf.getEndTime(), primaryKeyIndex == -1 ? null : values[i][primaryKeyIndex]);
			
			Put put = new Put(rowkey);
			for (int j = 0; j < values[i].length; j++) {
				Object v = values[i][j];
				// Empty cells get no column at all, so a later fetch leaves that position of the
				// PerformanceRow unset.
				if (v == null || v.toString().length() == 0) {
					continue;
				}
								
				put.addColumn(HBasePerformanceStoreConfig.COLUMN_FAMILY_VALUE,
						Bytes.toBytes(head[j]), Bytes.toBytes(_formatValue(v)));
			}
			// A row whose cells were all empty produces no write.
			if (!put.isEmpty()) {
				// Tables are chosen by begin time, so readers must look for a row in the table for
				// its begin time.
				_addToPutMap(putMap, put, perf.getBeginTime());
			}
		}
	}
	
	/**
	 * 保存性能
	 */
	public void storePerformance(Performance perf) {
		// Looks up the single object through configManager and writes only if at least one Put was
		// built.
		Map<String, List<Put>> putMap = new HashMap<String, List<Put>>();
		_storePerformance(perf, putMap, null);

		if (putMap.size() > 0) {
			_storeToHBase(putMap);
		}
	}

	/**
	 * Looks up all objects in one configManager call and shares one putMap across the samples, so
	 * Puts for the same table go out in one batch; a sample whose object is not found is logged
	 * and skipped.
	 */
	public void storePerformance(Performance[] perfs) {
		List<String> moIdList = new ArrayList<String>();
		for (int i = 0; i < perfs.length; i++) {
			moIdList.add(perfs[i].getMoId());
		}

		String[] moIds = new String[moIdList.size()];
		moIdList.toArray(moIds);

		MoInfo[] moes = configManager.findMoesByIds(moIds);

		Map<String, List<Put>> putMap = new HashMap<String, List<Put>>();
		for (int i = 0; i < perfs.length; i++) {
			_storePerformance(perfs[i], putMap, moes);
		}

		if (putMap.size() > 0) {
			_storeToHBase(putMap);
		}
	}

	/**
	 * 保存统计状态
	 */
	public void storeStatisticState(int statisticType, String type, String date) {
		try {
			Table table = _getHTable("sysm:pm_statistic");

			// Row key is the type code, a colon and the type, e.g. 1 and "cpu" give "1:cpu",
			// encoded with the platform default charset.
			byte[] rowkey = String.format("%s:%s", statisticType, type).getBytes();
			// Clears any earlier cells of the row before the new date is written.
			table.delete(new Delete(rowkey));
			
			Put put = new Put(rowkey);
			// The date goes into the value family under a null qualifier, which getStatisticState
			// reads back the same way.
			put.addColumn(HBasePerformanceStoreConfig.COLUMN_FAMILY_VALUE, null, date.getBytes());
			table.put(put);		
		} catch (IOException e) {
			logger.error(new StringBuffer("保存统计状态失败，statisticType=").append(statisticType).append("，type=")
				.append(type).append("，date=").append(date).toString(), e);
		}
	}

	/**
	 * 获取统计状态日期
	 */
	public String getStatisticState(int statisticType, String type) {
		try {
			Table table = _getHTable("sysm:pm_statistic");

			byte[] rowkey = String.format("%s:%s", statisticType, type).getBytes();
			
			Get get = new Get(rowkey);
			Result result = table.get(get);
			// When the row does not exist getValue yields null and the method returns null, the
			// same as on an I/O error.
			return Bytes.toString(result.getValue(HBasePerformanceStoreConfig.COLUMN_FAMILY_VALUE, null));
		} catch (IOException e) {
			logger.error(new StringBuffer("查询统计状态失败，statisticType=").append(statisticType).append("，type=")
				.append(type).toString(), e);
		}
		return null;
	}
	
	/**
	 * Renders an array as {a,b,c} for debug logging.
	 */
	private String _toString(String[] s) {
		StringBuffer buf = new StringBuffer("{");
		for (int i = 0; i < s.length; i++) {
			if (i > 0) {
				buf.append(",");
			}
			buf.append(s[i]);
		}
		buf.append("}");

		return buf.toString();
	}	

	/*
	 * 按年把查询时间段拆分到各表：<表名, {开始时间, 结束时间}>
	 */
    private Map<String,long[]>parseTime(long beginTime,long endTime){
    	// With save mode 1 the range is cut at calendar-year boundaries, latest year first: begin
    	// in year Y and end in Y+2 give end's table [start of Y+2, end], Y+1's table [start of
    	// Y+1, start of Y+2 minus 1 ms] and begin's table [begin, start of Y+1 minus 1 ms]. With
    	// mode 0 there is one entry, and with any other mode the map is empty, so the fetch
    	// returns no rows.
    	Map<String,long[]> yearTo=new LinkedHashMap<String, long[]>();
    	//简单判断:主要参考年
    	Calendar beginCal=Calendar.getInstance();
    	beginCal.setTime(new Date(beginTime));
    	Calendar endCal=Calendar.getInstance();
    	endCal.setTime(new Date(endTime));
    	if(storeConfig.getSaveMode()==1){
    		//按年保存
    		int beginYear=beginCal.get(Calendar.YEAR);
    		int endYear=endCal.get(Calendar.YEAR);
    		long[] range=null;
    		if(endYear>beginYear){
    			range=new long[]{getFirstMilliSecOfYear(endYear),endTime};
    			yearTo.put(storeConfig.getHTableName(endTime), range);
    			while(--endYear>beginYear){
    				long yearStart=getFirstMilliSecOfYear(endYear);
    				range=new long[]{yearStart,getFirstMilliSecOfYear(endYear+1)-1};
    				yearTo.put(storeConfig.getHTableName(yearStart), range);
    			}
    			range=new long[]{beginTime,getFirstMilliSecOfYear(beginYear+1)-1};
    			yearTo.put(storeConfig.getHTableName(beginTime),range);
    		}else{
    			range=new long[]{beginTime,endTime};
    			yearTo.put(storeConfig.getHTableName(beginTime),range);
    		}
    	}else if(storeConfig.getSaveMode()==0){
    		//全部保存
    		yearTo.put(storeConfig.getHTableName(beginTime), new long[]{beginTime,endTime});
    	}
    	return yearTo;
    }
    
    /**
     * Midnight on January 1 of the year in the default time zone, the same zone Calendar uses in
     * parseTime; -1 if parsing fails.
     */
    private long getFirstMilliSecOfYear(int year){
    	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	try{
    		Date date=sdf.parse(year+"-01-01 00:00:00");
    		return date.getTime();
    	}catch (ParseException e) {
			logger.error("[error]:"+e.getMessage(), e);
		}
    	return -1;
    }

	public PerformanceRow[] fetchPerformance(String moId, long beginTime,
			long endTime, String[] perfNames,int length) {
		// Defaults to newest-first.
		return fetchPerformance(moId, beginTime, endTime, perfNames, length, true);
	}

    public PerformanceRow[] fetchPerformance(String moId, long beginTime, long endTime, String[] perfNames,
    		int length, boolean desc)
    {
    	Map<String,long[]>map=parseTime(beginTime, endTime);
    	List<PerformanceRow> pfrList=new ArrayList<PerformanceRow>();
    	int count=0;
    	PerformanceRow[] result;
    	// parseTime lists the latest year first; an ascending fetch starts from the earliest.
    	List<String> tableNames=new ArrayList<String>(map.keySet());
    	if(!desc){
    		Collections.reverse(tableNames);
    	}
    	for(String tableName:tableNames){
    		long[] time=map.get(tableName);
    		// Asks each table only for the rows still missing: with length 100, if the first table
    		// returns 60, the next is asked for 40; a length of 0 or less becomes -1, meaning no
    		// limit.
    		int fetchLength=length>0?length-count:-1;
    		PerformanceRow[] pfr=fetchPerformance(moId, tableName,
    				time[0],time[1], perfNames,fetchLength, desc);
    		// The single-table fetch returns null when nothing was found or the scan failed; such
    		// tables are skipped.
    		if(pfr==null||pfr.length==0){
    			continue;
    		}
    		for(int i=0;i<pfr.length;i++){
    			pfrList.add(pfr[i]);
    			// Returns as soon as the total reaches length, because a page filter may return
    			// more rows than asked for.
    			if(length>0&& ++count>=length){
    				result=new PerformanceRow[pfrList.size()];
		    		pfrList.toArray(result);
		    		return result;
    			}
    		}
    	}
    	result=new PerformanceRow[pfrList.size()];
    	pfrList.toArray(result);
    	return result;
    }
    
    /**
     * Scans one table for one object between beginTime and endTime. It opens and closes its own
     * Table instead of using the thread cache, and returns null when the object is unknown, no
     * rows match or the scan fails (the error is only logged).
     */
    public PerformanceRow[] fetchPerformance(String moId, String tableName,long beginTime, long endTime, String[] perfNames, int length, boolean desc)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("fetchPerformance [moId]:" + moId + ", [beginTime]:" + beginTime + ", [endTime]:" + endTime + ", [perfNames]:" + _toString(perfNames) + ", [length]:" + length);
        }
        
        MoInfo mo = configManager.findMoById(moId);
        if (mo == null) {
            logger.error("mo not found, [moId]:" + moId);
            return null;
        }
        
        MetadataInfo meta = mo.getType();
        String primaryKey = meta.getPrimaryKey();
        
        List<PerformanceRow> list = null;
        Table table = null;
        ResultScanner scanner = null;
        
        try{
        	long time = System.currentTimeMillis();
        	
        	table = connection.getTable(TableName.valueOf(tableName));   
        	logger.debug("tableName = " + tableName);
        	//准备性能名的字节码
        	byte[][] perfNameBytes = new byte[perfNames.length][];
        	for (int i = 0; i < perfNames.length; i++)
        	{
        		perfNameBytes[i] = Bytes.toBytes(perfNames[i]);
        	}
        	
        	Scan scan = new Scan();
        	scan.addFamily(HBasePerformanceStoreConfig.COLUMN_FAMILY_VALUE);
        	
        	//只取出哪几列值
        	for (int i = 0; i < perfNames.length; i++)
        	{
        		scan.addColumn(HBasePerformanceStoreConfig.COLUMN_FAMILY_VALUE, perfNameBytes[i]);
        	}
        	
        	//设置起始行和结束行
        	if(desc){
    			//降序
    			scan.setStartRow(storeConfig.generateRowKey(moId, endTime, -1, primaryKey, false, true));
            	scan.setStopRow(storeConfig.generateRowKey(moId, beginTime, -1, primaryKey, true, true));
    		}else{
    			//升序
    			scan.setStartRow(storeConfig.generateRowKey(moId, beginTime, -1, primaryKey, false, true));
            	scan.setStopRow(storeConfig.generateRowKey(moId, endTime, -1, primaryKey, true, true));
    		}
            
            scan.setCaching(scannerCaching);
            // length==-1表示没有限制
            if (length != -1)
            {            
                // PageFilter applies per region server, so more than length rows can still come
                // back; the multi-table fetchPerformance trims the excess.
                scan.setFilter(new PageFilter(length));
            }        
            
            scanner = table.getScanner(scan);
            
            byte[] rowkey = null;
            PerformanceRow pr = null;
            
            for (Result rs : scanner)
            {            
                rowkey = rs.getRow();            
                
                // Begin and end times are decoded from the row key; a column the row lacks leaves
                // its position in pr unset.
                pr = new PerformanceRow(storeConfig.getBeginTimeFromRowKey(rowkey), storeConfig.getEndTimeFromRowKey(rowkey), perfNames.length);
                for (int i = 0; i < perfNames.length; i++)
                {
                    if (rs.containsColumn(HBasePerformanceStoreConfig.COLUMN_FAMILY_VALUE, perfNameBytes[i]))
                    {
                    	pr.setValue(i, Bytes.toString(rs.getValue(HBasePerformanceStoreConfig.COLUMN_FAMILY_VALUE, perfNameBytes[i])));
                    }
                }
                
                // The list is created only on the first result, so a scan with no rows leads to a
                // null return.
                if (list == null)
                {
                    list = new ArrayList<PerformanceRow>();
                }
                
                list.add(pr);
            }
            
    		if (logger.isDebugEnabled())
    		{
    			logger.debug("fetchPerformance耗时：" + (System.currentTimeMillis() - time) + ", 数量：" + (list != null ? list.size() : 0));
    		}
        }catch(Exception e){
        	logger.error("fetchPerformance失败：" + e.getMessage(), e);
        }finally{
        	// The scanner is closed before the table it was opened on.
        	if (scanner != null)
        	{
        		scanner.close();
        	}
        	if (table != null)
        	{
        		try
        		{
        			table.close();
        		}
        		catch (IOException e)
        		{
        			logger.error("关闭HTable失败：" + e.getMessage(), e);
        		}
        	}
        }
        
        if (list != null)
        {
            PerformanceRow[] prs = new PerformanceRow[list.size()];
            list.toArray(prs);
            return prs;
        }
        
        return null;
    }    

	/**
	 * Arguments: ZooKeeper host, ZooKeeper port, log4j file; absent ones come from the settings
	 * sysm.hbase.zookeeper, sysm.hbase.port and sysm.log4j.
	 */
	public static void main(String[] args) throws Exception {
		Log4jInitializer log4jInitializer = new Log4jInitializer();
		log4jInitializer.setDelayMillis(5000);
		log4jInitializer.setConfigFile(args.length > 2 ? args[2] : System.getProperty("sysm.log4j", "log4j.properties"));
		log4jInitializer.init();
		
		HBasePerformanceStoreManagerImpl psm = new HBasePerformanceStoreManagerImpl();
		HBasePerformanceStoreConfig config = new HBasePerformanceStoreConfig();
		config.setZookeeper(args.length > 0 ? args[0] : System.getProperty("sysm.hbase.zookeeper", "127.0.0.1"));
		config.setPort(Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("sysm.hbase.port", "2181")));
		
		psm.setStoreConfig(config);
		psm.init();
			
		
		psm.destroy();
	}

	public int getScannerCaching()
	{
		return scannerCaching;
	}

	public void setScannerCaching(int scannerCaching)
	{
		this.scannerCaching = scannerCaching;
	}

	public HBasePerformanceStoreConfig getStoreConfig()
	{
		return storeConfig;
	}

	public void setStoreConfig(HBasePerformanceStoreConfig storeConfig)
	{
		this.storeConfig = storeConfig;
	}

	public ConfigManager getConfigManager() {
		return configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}
}
