/*
 * Tests PerformanceManagerImpl built by hand from the shared context's beans, with one static
 * manager shared by every test. The tests cover snapshots saved to a file and read back by a
 * second manager, back-filling old samples into the raw table, empty cells fetched as null,
 * merging samples with unitePerfs, and the forbidden-type table with its cache. Tests share the
 * manager and the database, so each test first deletes the rows for the MO it uses.
 */
package com.ai.toptea.sysm.pm;

import static com.ai.toptea.sysm.pm.BatchPerformanceManagerTest.sample;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.toptea.sysm.auc.User;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.context.Context;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.msg.MessageCenter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The manager chosen with sysm.pm.manager=PerformanceManagerImpl, joined to the context's
 * collaborators as sysm-pm.xml joins it (without a cache, so its own snapshots are seen).
 */
public class PerformanceManagerImplTest {

	/**
	 * Built once before any test, so snapshots written by one test stay visible to the others.
	 */
	private static PerformanceManagerImpl pm;

	@BeforeClass
	public static void join() throws Exception {
		pm = joined();
	}

	/** A manager that reads the snapshot files that pm writes. */
	private static PerformanceManagerImpl joined() throws Exception {
		PerformanceManagerImpl manager = new PerformanceManagerImpl();
		// Source, config manager and message center come from the shared context, but the event
		// center is a new TopicEventCenter of its own.
		manager.setSource(TestServer.bean("dataSource", DataSource.class));
		manager.setCm(TestServer.bean("configManager", ConfigManager.class));
		manager.setEventCenter(new TopicEventCenter());
		manager.setMessageCenter(TestServer.bean("messageCenter", MessageCenter.class));
		// These paths differ from the snap.dat and tempperf.dat that TestServer gives the context,
		// so this manager and the context's manager never write each other's files.
		manager.setSnapFileName("target/snapshots/impl-snap.dat");
		manager.setTempPerfFileName("target/snapshots/impl-tempperf.dat");
		// Loads whatever an earlier manager wrote to the same paths, which is what lets joined()
		// stand in for a restart.
		manager.readSnapFromFile();
		return manager;
	}

	@Test
	public void openAggregatesSurviveRestartAndAreStreamedBack() throws Exception {
		pm.updateSnap(sample("host3", TestServer.nextTime(), new String[] { "cpu" }, "6"));
		// Saving and then building a second manager from the same file is the restart: the second
		// manager must hold host3's open aggregate without ever having seen the sample.
		pm.writeSnaptoFile();
		PerformanceManagerImpl restarted = joined();
		// Clears host3's raw rows so that the only row fetched is the one the restarted manager
		// stores from its restored snapshot.
		TestServer.sql("delete from SYSM_RD_PERFORMANCE where mo_id='host3'");
		restarted.storePerformanceByMo("host3", 1000);
		List<Object> delivered = new ArrayList<Object>();
		// delivered::add collects each result the manager streams to the callback; the end bound
		// is one millisecond past now.
		restarted.fetchPerformance(0, "host3", 0, System.currentTimeMillis() + 1, 5, 0, delivered::add);
		assertEquals(1, delivered.size());
		// The sample's "6" comes back as "6.0", so the stored value goes through a numeric form.
		assertEquals("6.0", ((PerformanceInfo) delivered.get(0)).getTable().getCell(0, 0));
	}

	@Test
	public void backFillInsertsThenUpdatesAndLeavesTheSnapshot() throws Exception {
		// Ten days ago (864,000,000 ms earlier), cut to whole seconds so the Timestamp in the
		// where clauses matches the stored time.
		long t = (System.currentTimeMillis() - 10 * 86400000L) / 1000 * 1000;
		TestServer.sql("delete from SYSM_RD_PERFORMANCE where mo_id='host2' and time=?", new Timestamp(t));
		pm.bcSnap(sample("host2", t, new String[] { "cpu" }, "1"));
		// Same MO and time but another KPI, sent through the array overload.
		pm.bcSnap(new Performance[] { sample("host2", t, new String[] { "mem" }, "2") });

		List<String[]> rows = TestServer.sql("select CPU, MEM from SYSM_RD_PERFORMANCE where mo_id='host2' and time=?",
				new Timestamp(t));
		// One row holding both values shows that the second call updated the row the first call
		// inserted.
		assertEquals(1, rows.size());
		assertArrayEquals(new String[] { "1", "2" }, rows.get(0));
		// Back-filled samples leave host2's snapshot with no rows.
		assertEquals(0, pm.fetchSnap("host2").getTable().getRow());
	}

	@Test
	public void emptyCellsAreFetchedAsNull() throws Exception {
		long t = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
		TestServer.sql("delete from SYSM_RD_PERF_DAY where mo_id='linux1'");
		// MEM is stored as an empty string, and CPU spans one minute from t.
		TestServer.sql("insert into SYSM_RD_PERF_DAY(mo_id,time,endtime,day,CPU,MEM) values('linux1',?,?,1,'3','')",
				new Timestamp(t), new Timestamp(t + 60000));
		PerformanceInfo newest = pm.fetchPerformance(0, "linux1");
		assertEquals("3", newest.getTable().getCell(0, 0));
		// The empty MEM cell is fetched as null, not as "".
		assertNull(newest.getTable().getCell(0, 1));
		// Asked for a time two minutes after the row's start, the snapshot still gives that row's
		// CPU value.
		assertEquals("3", pm.fetchSnap("linux1", t + 120000).getTable().getCell(0, 0));
	}

	@Test
	public void unitePerfsMergesOneWindowAndOrdersFarApartTimes() {
		// A fixed instant, so the merge does not depend on the clock.
		long t = 1000000000000L;
		// Four inputs become three: host1 cpu and mem at t merge into one, host1 thirty days later
		// stays apart, and host2 stays apart.
		Performance[] united = pm.unitePerfs(new Performance[] { sample("host1", t, new String[] { "cpu" }, "1"),
				sample("host1", t + 30 * 86400000L, new String[] { "cpu" }, "2"),
				sample("host1", t, new String[] { "mem" }, "3"), sample("host2", t, new String[] { "cpu" }, "4") });
		assertEquals(3, united.length);
		assertEquals(t, united[0].getBeginTime());
		// Columns are found with indexOfHead because the merge fixes no column order.
		assertEquals("3", united[0].getTable().getCell(0, united[0].getTable().indexOfHead("mem")));
		assertEquals("1", united[0].getTable().getCell(0, united[0].getTable().indexOfHead("cpu")));
		assertEquals(t + 30 * 86400000L, united[1].getBeginTime());
	}

	@Test
	public void forbiddenTypeIsDeletedAndTheCacheFollows() throws Exception {
		// The context user is set before the forbidden-type calls run.
		Context.getContext().setAttributes(Map.of(Context.USER, new User("tester")));
		// An empty table lets the add report exactly one row.
		TestServer.sql("delete from SYSM_CD_FORBIDEN_TYPE");
		assertEquals(1, pm.addForbidenType("disk", ""));
		assertTrue(pm.getForbidenTypes().contains("disk"));
		assertEquals(1, pm.deleteForbidenType("disk"));
		// Both the per-type lookup and the list must drop the type after the delete.
		assertFalse(pm.getForbidenTypeByType("disk"));
		assertFalse(pm.getForbidenTypes().contains("disk"));
	}
}
