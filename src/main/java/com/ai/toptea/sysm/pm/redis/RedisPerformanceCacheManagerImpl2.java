/*
 * Caches performance snapshots in Redis in two layouts. Keyed snapshots are serialized whole under
 * "pm:snapml:" plus the object id. Keyless snapshots go into a hash under "pm:snapsl:" with one
 * field per KPI. Writes go through saveSnapToRedis on a master pipeline. Reads use a slave
 * connection and rebuild a keyless snapshot from the hash in the KPI order of the object's type in
 * configManager. fetchSnap picks the layout from the type's isPrimaryKey flag, while writes pick
 * it from the table key, so the two must agree for a read to find what was written.
 * redisDataSource and configManager are set through setters before use.
 */
package com.ai.toptea.sysm.pm.redis;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.cm.PerformanceMetadata;
import com.ai.toptea.sysm.pm.PerformanceCacheManager;
import com.ai.toptea.sysm.pm.PerformanceInfo;
import com.ai.toptea.sysm.redis.util.RedisDataSource;
import com.ai.toptea.sysm.util.SerializeUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 多行数据整体序列化存储，单行数据按指标分别存入hash
 */

public class RedisPerformanceCacheManagerImpl2 implements PerformanceCacheManager {


	private static final String PMSNAP_KEY_MULTILINE = "pm:snapml:";
	private static final String PMSNAP_KEY_SINGLELINE = "pm:snapsl:";

	private Log logger = LogFactory.getLog(this.getClass());
	private RedisDataSource redisDataSource;
	private ConfigManager configManager;


	@Override
	public PerformanceInfo fetchSnap(String moId) {
		// An object or type that configManager does not know gives null without touching Redis.
		MoInfo mo = configManager.findMoById(moId);
		if(mo==null||mo.getType()==null){
			return null;
		}
		PerformanceInfo snap = null;
		Jedis jedis = null; 
		try{
			long time = System.currentTimeMillis();
			jedis = redisDataSource.getJedisSlave();
			if(mo.getType().isPrimaryKey()){//多行检索
				byte[] byteSnap = jedis.get((PMSNAP_KEY_MULTILINE+moId).getBytes());
				if(byteSnap!=null){
					snap =(PerformanceInfo) SerializeUtil.deserialize(byteSnap);
				}
			}else{//单行检索
				Map<byte[],byte[]> map = jedis.hgetAll((PMSNAP_KEY_SINGLELINE+moId).getBytes());
				// A missing hash comes back from Redis as empty, which still builds a snapshot
				// with null values and zero times.
				if(map!=null){
					List lpm = mo.getType().getPerformances();
					// Column order follows the type's KPI metadata, not the hash's field order.
					String[] head = new String[lpm.size()];
					for (int i = 0; i < lpm.size(); i++) {
						PerformanceMetadata item = (PerformanceMetadata) lpm.get(i);
						head[i]=item.getName();
					}
					long[] startTimes = new long[head.length];
					long[] endTimes = new long[head.length];
					Object[][] values = new Object[1][head.length];
					for(byte[] pb:map.keySet()){
						// Each field holds {start time, end time, value} as written by
						// saveSnapToRedis. Fields whose names are not among the type's KPIs are
						// ignored.
						Object[] objs= (Object[]) SerializeUtil.deserialize(map.get(pb));
						int index = getPerfIndex(new String(pb), head);
						if(index!=-1){
							values[0][index]=objs[2];
							startTimes[index]=(long) objs[0];
							endTimes[index]=(long) objs[1];
						}
					}
					// Example: type KPIs {cpu, mem} with a hash holding only cpu give values {{v,
					// null}}, start times {t, 0} and end times {e, 0}.
					snap = new PerformanceInfo(moId, head, -1, startTimes, endTimes, values);
				}
			}
			if(logger.isDebugEnabled()){
				logger.debug("fetchSnapFromRedis [moId]: "+moId+", [time]:"+(System.currentTimeMillis()-time)+", [snap]:"+snap);
			}
		}catch(Exception e){
			logger.error("fetchSnap from redis error, moId="+moId, e);
		}finally {
			if(jedis!=null){
				jedis.close();
			}
		}
		return snap;
	}

	@Override
	public void updateSnap(PerformanceInfo[] snaps,String[][] heads) {
		Jedis jedis = null;
		try{
			jedis = redisDataSource.getJedisMaster();
			Pipeline pl = jedis.pipelined();
			for(int i=0;i<snaps.length;i++){
				saveSnapToRedis(snaps[i], heads[i],pl);
			}
			pl.sync();
			if(logger.isDebugEnabled()){
				logger.debug("updateSnaps [snaps]:"+snaps);
			}
		}catch(Exception e){
			logger.error("updateSnap to redis error", e);
		}	finally {
			if(jedis!=null){
				jedis.close();
			}
		}
	}

	public RedisDataSource getRedisDataSource() {
		return redisDataSource;
	}

	public void setRedisDataSource(RedisDataSource redisDataSource) {
		this.redisDataSource = redisDataSource;
	}

	@Override
	public void updateSnap(PerformanceInfo snap,String[] head) {
		Jedis jedis = null;
		try{
			jedis = redisDataSource.getJedisMaster();
			Pipeline pl = jedis.pipelined();
			// Uses a pipeline even for one snapshot because saveSnapToRedis queues on one. A
			// keyless snapshot may queue several HSETs.
			saveSnapToRedis(snap, head, pl);
			pl.sync();
			if(logger.isDebugEnabled()){
				logger.debug("updateSnap [snap]:"+snap);
			}
		}catch(Exception e){
			logger.error("updateSnap to redis error", e);
		}	finally {
			if(jedis!=null){
				jedis.close();
			}
		}
	}

	/**
	 * For keyless data only row 0 is saved, one hash field per name present in both head and the
	 * snapshot's head. Other fields keep their old values. Example: head {cpu, mem} with a
	 * snapshot holding only cpu writes cpu, and mem stays as before. Empty values write nothing.
	 * Test snapshots are not saved.
	 */
	private void saveSnapToRedis(PerformanceInfo snap,String[] head,Pipeline pl) throws Exception{
		if(snap.isTest())return;
		int key = snap.getTable().getKey();
		String[] perfs = snap.getTable().getHead();
		long[] startTimes =snap.getStartTimes(); 
		long[] endTimes =snap.getEndTimes(); 
		// Key -1 marks keyless data; it gets the per-KPI hash layout.
		if(key==-1){
			Object[][] values = snap.getTable().getValues();
			if(values.length==0)return;
			for (int i = 0; i < head.length; i++) {
				int index = getPerfIndex(head[i], perfs);
				if(index!=-1){
					// Field values use the {start, end, value} layout that fetchSnap reads back by
					// position.
					pl.hset((PMSNAP_KEY_SINGLELINE+snap.getMoId()).getBytes(), head[i].getBytes(), SerializeUtil.serialize(new Object[]{startTimes[index],endTimes[index],values[0][index]}));
				}
			}
		}else{
			// Any other key stores the whole snapshot, replacing the previous one, and head is not
			// used.
			pl.set((PMSNAP_KEY_MULTILINE+snap.getMoId()).getBytes(), SerializeUtil.serialize(snap));
		}
	}

	/**
	 * Returns the index of the first exact match, or -1 when there is none or head is null or
	 * empty.
	 */
	private int getPerfIndex(String perf,String[] head){
		if(head==null||head.length == 0)return -1;
		for (int i = 0; i < head.length; i++) {
			if(perf.equals(head[i]))return i;
		}
		return -1;
	}
	
	public ConfigManager getConfigManager() {
		return configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

}
