/*
 * Tests the Redis snapshot caches, the HBase store, a batch manager that records raw samples in
 * HBase, and store models that send some types to their own raw table. manager() builds a new
 * BatchPerformanceManagerImpl on each call, so several calls act like separate processes that
 * share only the cache and the stores.
 */
package com.ai.toptea.sysm.pm;

import static com.ai.toptea.sysm.pm.BatchPerformanceManagerTest.sample;
import static com.ai.toptea.sysm.pm.BatchPerformanceManagerTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.state.OperationResult;
import com.ai.toptea.sysm.count.CountManager;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.pm.hbase.HBasePerformanceStoreConfig;
import com.ai.toptea.sysm.pm.hbase.HBasePerformanceStoreManagerImpl;
import com.ai.toptea.sysm.pm.redis.RedisPerformanceCacheManagerImpl;
import com.ai.toptea.sysm.pm.redis.RedisPerformanceCacheManagerImpl2;
import com.ai.toptea.sysm.redis.util.RedisDataSource;

import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * Snapshot caches, the HBase store and per-type store models, each joined as sysm-pm.xml joins it.
 */
public class StorageTest {

	/** A batch manager as the context builds it, with its own cache and stores. */
	static BatchPerformanceManagerImpl manager(PerformanceCacheManager cache, String recordDBs) throws Exception {
		BatchPerformanceManagerImpl pm = new BatchPerformanceManagerImpl();
		pm.setSource(TestServer.bean("dataSource", DataSource.class));
		pm.setCm(TestServer.bean("configManager", ConfigManager.class));
		pm.setEventCenter(new TopicEventCenter());
		pm.setCountManager(new CountManager());
		// May be null, as in the HBase recording test.
		pm.setCacheManager(cache);
		// The tests pass RDBMS or HBASE.
		pm.setRecordDBs(recordDBs);
		pm.setHbaseStoreManager(TestServer.bean("hbaseStoreManager", PerformanceStoreManager.class));
		pm.setPerfStoreModelManager(TestServer.bean("perfStoreModelManager", PerfStoreModelManager.class));
		// Snapshot files kept apart from the paths the other managers use.
		pm.setSnapFileName("target/snapshots/none.dat");
		pm.setTempPerfFileName("target/snapshots/none-temp.dat");
		pm.readSnapFromFile();
		return pm;
	}

	/** A fresh manager gets the live snapshots from each cache, and no test sample's values. */
	@Test
	public void eachCacheHandsSnapshotsToAFreshManager() throws Exception {
		RedisDataSource redis = TestServer.bean("redisDataSource", RedisDataSource.class);
		RedisPerformanceCacheManagerImpl whole = new RedisPerformanceCacheManagerImpl();
		whole.setRedisDataSource(redis);
		// The per-KPI cache also needs the config manager; the whole-snapshot cache does not.
		RedisPerformanceCacheManagerImpl2 perKpi = new RedisPerformanceCacheManagerImpl2();
		perKpi.setRedisDataSource(redis);
		perKpi.setConfigManager(TestServer.bean("configManager", ConfigManager.class));
		for (PerformanceCacheManager cache : new PerformanceCacheManager[] { whole, perKpi }) {
			// Emptying Redis before each cache keeps keys written by one cache from satisfying the
			// other.
			redis.getJedisMaster().flushAll();
			long t = TestServer.nextTime();
			// Three separate managers write linux1 cpu 3 with a disk1 row at t, then linux1 mem 4
			// a minute later, then a test-tagged cpu 77.
			manager(cache, "RDBMS").updateSnap(new Performance[] { sample("linux1", t, new String[] { "cpu" }, "3"),
					new Performance("disk1", new String[] { "dev", "free" }, 0, t, new Object[][] { { "sdc", "8" } }) });
			manager(cache, "RDBMS").updateSnap(sample("linux1", t + 60000, new String[] { "mem" }, "4"));
			Performance test = sample("linux1", t + 120000, new String[] { "cpu" }, "77");
			test.setTestId("T2");
			manager(cache, "RDBMS").updateSnap(new Performance[] { test });

			BatchPerformanceManagerImpl fresh = manager(cache, "RDBMS");
			PerformanceInfo linux = fresh.fetchSnap("linux1");
			// The cache class name is the failure message; cpu must be 3, so the tagged test value
			// 77 never reaches the shared snapshot.
			assertEquals(cache.getClass().getSimpleName(), "3", value(linux, "cpu"));
			assertEquals("4", value(linux, "mem"));
			// The mem column keeps its own start time, one minute after cpu's.
			assertEquals(t + 60000, linux.getStartTimes()[linux.getTable().indexOfHead("mem")]);
			PerformanceInfo disk = fresh.fetchSnap("disk1");
			// Disk rows are read by their key, sdc.
			assertEquals("8", disk.getTable().getCell("sdc", disk.getTable().indexOfHead("free")));
		}
	}

	@Test
	public void hbaseStoresAndFetchesAcrossYearsNewestFirst() throws Exception {
		PerformanceStoreManager hbase = TestServer.bean("hbaseStoreManager", PerformanceStoreManager.class);
		long now = System.currentTimeMillis() / 1000 * 1000;
		// 370 days is more than any year, so this sample lies in an earlier calendar year than
		// now.
		long lastYear = now - 370 * 86400000L;
		hbase.storePerformance(new Performance[] { sample("host2", lastYear, new String[] { "cpu", "mem" }, "1", ""),
				sample("host2", now - 7200000, new String[] { "cpu" }, "2") });
		hbase.storePerformance(sample("host2", now - 3600000, new String[] { "cpu" }, "3"));

		// Limit -1 returns all three rows, newest first: rows[0] is 3 from an hour ago and rows[2]
		// is last year's, whose empty mem is null.
		PerformanceRow[] rows = hbase.fetchPerformance("host2", lastYear - 1, now, new String[] { "cpu", "mem" }, -1);
		assertEquals(3, rows.length);
		assertEquals("3", rows[0].getValue(0));
		assertEquals(lastYear, rows[2].getBeginTime());
		assertNull(rows[2].getValue(1));
		// A limit of 2 cuts the same range to two rows.
		assertEquals(2, hbase.fetchPerformance("host2", lastYear - 1, now, new String[] { "cpu" }, 2).length);

		// Type 9 is an arbitrary type; the stored string is read back as it was.
		hbase.storeStatisticState(9, "state-test", "2026-01-01 10:00:00");
		assertEquals("2026-01-01 10:00:00", hbase.getStatisticState(9, "state-test"));

		// A second store on the same ZooKeeper port with save mode 0, destroyed in finally so its
		// connection closes.
		HBasePerformanceStoreConfig oneTable = new HBasePerformanceStoreConfig();
		oneTable.setPort(Integer.parseInt(System.getProperty("sysm.hbase.port")));
		oneTable.setSaveMode(0);
		HBasePerformanceStoreManagerImpl single = new HBasePerformanceStoreManagerImpl();
		single.setStoreConfig(oneTable);
		single.setConfigManager(TestServer.bean("configManager", ConfigManager.class));
		single.init();
		try {
			single.storePerformance(sample("host2", lastYear, new String[] { "cpu" }, "5"));
			// Value 5 comes first, so this one-table store does not see the rows stored above.
			assertEquals("5", single.fetchPerformance("host2", lastYear - 1, now, new String[] { "cpu" }, -1)[0].getValue(0));
		} finally {
			single.destroy();
		}
	}

	@Test
	public void batchManagerRecordsAndReadsRawSamplesInHBase() throws Exception {
		long t = TestServer.nextTime();
		// No cache, and raw samples recorded in HBASE.
		BatchPerformanceManagerImpl pm = manager(null, "HBASE");
		pm.updateSnap(new Performance("disk1", new String[] { "dev", "used", "free" }, 0, t,
				new Object[][] { { "sdx", "1", "3" }, { "sdy", "2", "2" } }));
		PerformanceInfo[] fetched = pm.fetchPerformance(0, "disk1", t - 1, t + 1);
		assertEquals(1, fetched.length);
		// Both disk rows, sdx and sdy, come back in one PerformanceInfo.
		assertEquals(2, fetched[0].getTable().getRow());
		assertEquals("sdx", fetched[0].getTable().getCell(0, 0));
		assertEquals("2", fetched[0].getTable().getCell("sdy", 1));
	}

	@Test
	public void storeModelsMapTypesToTheirOwnRawTable() throws Exception {
		PerfStoreModelManager models = TestServer.bean("perfStoreModelManager", PerfStoreModelManager.class);
		// The suffix table the model points at must exist before any disk sample is stored.
		TestServer.sql("create table if not exists SYSM_RD_PERFORMANCE_x like SYSM_RD_PERFORMANCE");
		// A null model and an unknown id both give status 0.
		assertEquals(0, models.create(null, "tester").getStatus());
		assertEquals(0, models.remove("unknown", "tester").getStatus());
		PerfStoreModel model = new PerfStoreModel();
		model.setModel("disks");
		model.setTypes("disk");
		model.setSuffix("x");
		assertEquals(0, models.create(model, "").getStatus());
		// Creation with a user gives status 1; on failure the assertion shows the returned
		// message.
		OperationResult created = models.create(model, "tester");
		assertEquals(created.getMessage(), 1, created.getStatus());
		try {
			assertEquals("SYSM_RD_PERFORMANCE_x", models.getTableNameByType("disk"));
			assertEquals(PerfStoreModel.DEFAULT_TABLENAME, models.getTableNameByType("host"));
			assertEquals("disks", models.getPerfStoreModelById(model.getId()).getModel());
			// Types are separated by ';', so after the modify cluster maps to the same table.
			model.setTypes("disk;cluster");
			assertEquals(1, models.modify(model, "tester").getStatus());
			assertEquals("SYSM_RD_PERFORMANCE_x", models.getTableNameByType("cluster"));
			assertEquals(1, models.getAllPerfStoreModels().size());

			long t = TestServer.nextTime();
			PerformanceManager pm = TestServer.bean("performanceManager", PerformanceManager.class);
			// The context's manager stores disk1 into SYSM_RD_PERFORMANCE_x because of the model.
			pm.updateSnap(new Performance("disk1", new String[] { "dev", "used" }, 0, t, new Object[][] { { "sdm", "4" } }));
			List<String[]> rows = TestServer.sql("select USED from SYSM_RD_PERFORMANCE_x where mo_id='disk1' and time=?", new Timestamp(t));
			assertEquals("4", rows.get(0)[0]);
			// Reads by time range and by latest count both use the model's table.
			assertEquals("4", pm.fetchPerformance(0, "disk1", t - 1, t + 1)[0].getTable().getCell("sdm", 1));
			assertEquals("4", pm.fetchPerformance(0, "disk1", 1)[0].getTable().getCell("sdm", 1));
		} finally {
			// Removed in finally so later tests see disk mapped to the default table again.
			assertEquals(1, models.remove(model.getId(), "tester").getStatus());
		}
		assertEquals(PerfStoreModel.DEFAULT_TABLENAME, models.getTableNameByType("disk"));
	}
}
