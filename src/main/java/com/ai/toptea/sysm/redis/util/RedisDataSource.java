package com.ai.toptea.sysm.redis.util;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Pooled connections to the Redis master (writes) and its slave (reads). Callers close what they
 * get, which hands it back to the pool.
 */
public class RedisDataSource {

	private String masterHost = "127.0.0.1";

	private int masterPort = 6379;

	private String slaveHost = "127.0.0.1";

	private int slavePort = 6379;

	private JedisPool master;

	private JedisPool slave;

	public void init() {
		master = new JedisPool(masterHost, masterPort);
		slave = new JedisPool(slaveHost, slavePort);
	}

	public void destroy() {
		master.close();
		slave.close();
	}

	public Jedis getJedisMaster() {
		return master.getResource();
	}

	public Jedis getJedisSlave() {
		return slave.getResource();
	}

	public void setMasterHost(String masterHost) {
		this.masterHost = masterHost;
	}

	public void setMasterPort(int masterPort) {
		this.masterPort = masterPort;
	}

	public void setSlaveHost(String slaveHost) {
		this.slaveHost = slaveHost;
	}

	public void setSlavePort(int slavePort) {
		this.slavePort = slavePort;
	}
}
