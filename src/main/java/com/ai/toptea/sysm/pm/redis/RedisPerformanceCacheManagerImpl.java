/*
 * Caches each object's latest performance snapshot in Redis as one serialized value under
 * "pm:snap:" plus the object id. Reads use a slave connection and writes use a master connection,
 * both taken from the injected RedisDataSource, which must be set before any call. Every method
 * catches and logs its own errors and closes the connection in finally, so callers never see an
 * exception.
 */
package com.ai.toptea.sysm.pm.redis;

import com.ai.toptea.sysm.pm.PerformanceCacheManager;
import com.ai.toptea.sysm.pm.PerformanceInfo;
import com.ai.toptea.sysm.redis.util.RedisDataSource;
import com.ai.toptea.sysm.util.SerializeUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class RedisPerformanceCacheManagerImpl implements PerformanceCacheManager {
	
	
	/**
	 * Keys are this prefix plus the object id, converted with String.getBytes in the platform
	 * default charset.
	 */
	private static final String PMSNAP_KEY = "pm:snap:";
	
	private Log logger = LogFactory.getLog(this.getClass());
	private RedisDataSource redisDataSource;
	
	@Override
	public PerformanceInfo fetchSnap(String moId) {
		// Stays null when the key is missing and also when reading or deserializing fails.
		PerformanceInfo snap = null;
		Jedis jedis = null; 
		try{
			long time = System.currentTimeMillis();
			jedis = redisDataSource.getJedisSlave();
			byte[] byteSnap = jedis.get((PMSNAP_KEY+moId).getBytes());
			if(byteSnap!=null){
				snap =(PerformanceInfo) SerializeUtil.deserialize(byteSnap);
			}
			if(logger.isDebugEnabled()){
				logger.debug("fetchSnapFromRedis [moId]: "+moId+", [time]:"+(System.currentTimeMillis()-time));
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

	/**
	 * heads is ignored here, and test snapshots are not cached. All writes go through one pipeline
	 * and are sent by sync(). Failures are logged, not rethrown.
	 */
	@Override
	public void updateSnap(PerformanceInfo[] snaps,String[][] heads) {
		Jedis jedis = null;
		try{
			jedis = redisDataSource.getJedisMaster();
			Pipeline pl = jedis.pipelined();
			for(int i=0;i<snaps.length;i++){
				// A test snapshot is skipped, and the other snapshots in the batch are still
				// written.
				if(snaps[i].isTest())continue;
				String moId = snaps[i].getMoId();
				pl.set((PMSNAP_KEY+moId).getBytes(), SerializeUtil.serialize(snaps[i]));
			}
			// Sends all queued SETs in one round trip.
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

	/**
	 * head is ignored; the object's previous snapshot is overwritten whole. A test snapshot is not
	 * cached.
	 */
	@Override
	public void updateSnap(PerformanceInfo snap,String[] head) {
		Jedis jedis = null;
		try{
			// Checked before a connection is taken, so a test snapshot uses no connection, and
			// finally finds jedis null.
			if(snap.isTest())return;
			jedis = redisDataSource.getJedisMaster();
			jedis.set((PMSNAP_KEY+snap.getMoId()).getBytes(),SerializeUtil.serialize(snap));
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

}
