/*
 * Drives the performanceManager bean of the shared TestServer through the life of a sample:
 * updateSnap merges samples into per-mo snapshots, derives KPIs, stores rows in
 * SYSM_RD_PERFORMANCE and publishes PerformanceEvents on the performance topic. Other tests cover
 * refusal of expired, duplicate and future samples, store-period aggregation, record fetches with
 * limits and callbacks, forbidden types that silence events, snapshots surviving a restart through
 * files, and test samples kept apart from live state. All tests share the database and bean state,
 * so each takes its times from TestServer.nextTime to keep samples in order.
 */
package com.ai.toptea.sysm.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.toptea.sysm.auc.User;
import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.context.Context;
import com.ai.toptea.sysm.count.CountManager;
import com.ai.toptea.sysm.event.Listener;
import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.event.TopicEventCenter;
import com.ai.toptea.sysm.exception.BaseException;
import com.ai.toptea.sysm.exception.CallbackException;
import com.ai.toptea.sysm.msg.MessageCenter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * The jobs of the default manager, as the started context joins it.
 */
public class BatchPerformanceManagerTest {

	private static PerformanceManager pm() throws Exception {
		return TestServer.bean("performanceManager", PerformanceManager.class);
	}

	/**
	 * Builds a one-row keyless sample (key -1) covering one minute from time; names are its KPI
	 * columns and values its single row.
	 */
	static Performance sample(String moId, long time, String[] names, Object... values) {
		Performance p = new Performance(moId, names, -1, time, new Object[][] { values });
		p.setEndTime(time + 60000);
		return p;
	}

	/**
	 * Reads a KPI by column name from the first snapshot row; getCell gives null when the snapshot
	 * has no rows.
	 */
	static Object value(PerformanceInfo snap, String name) {
		return snap.getTable().getCell(0, snap.getTable().indexOfHead(name));
	}

	@Test
	public void sampleIsMergedStoredAndPublished() throws Exception {
		// The listener stays registered and also sees later tests' events, so only the first and
		// last events are checked, not the count.
		final List<PerformanceEvent> events = new ArrayList<PerformanceEvent>();
		TestServer.bean("eventCenter", TopicEventCenter.class).addListener("performance", new Listener() {
			public String getId() {
				return "test";
			}

			public void onEvent(EventObject event) {
				events.add((PerformanceEvent) event);
			}

			public boolean accepts(EventObject event) {
				return event instanceof PerformanceEvent;
			}
		});
		long t = TestServer.nextTime();
		// Samples at the same time merge into one snapshot row; the third, again cpu at t, is a
		// duplicate and the test expects it not to replace 5.
		pm().updateSnap(sample("host1", t, new String[] { "cpu" }, "5"));
		pm().updateSnap(sample("host1", t, new String[] { "mem", "mem_total" }, "200", "800"));
		pm().updateSnap(new Performance[] { sample("host1", t, new String[] { "cpu" }, "6"),
				sample("host2", TestServer.nextTime(), new String[] { "mem" }, "300") });

		PerformanceInfo snap = pm().fetchSnap("host1");
		assertEquals("5", value(snap, "cpu"));
		// mem_rate is derived from mem and mem_total: 200 / 800 = 0.25.
		assertEquals("0.25", value(snap, "mem_rate"));
		List<String[]> rows = TestServer.sql("select CPU, MEM, MEM_RATE from SYSM_RD_PERFORMANCE where mo_id='host1' and time=?",
				new Timestamp(t));
		// Both samples at t end up in one stored row holding cpu, mem and the derived rate.
		assertEquals(1, rows.size());
		assertEquals("5", rows.get(0)[0]);
		assertEquals("200", rows.get(0)[1]);
		assertEquals("0.25", rows.get(0)[2]);
		assertEquals("host1", events.get(0).getInfo()[0].getMoId());
		// getHead gives the column names per info; the first event carries only the cpu sample's
		// column.
		assertEquals("cpu", events.get(0).getHead()[0][0]);
		PerformanceEvent last = events.get(events.size() - 1);
		assertEquals("host2", last.getInfo()[0].getMoId());
		assertEquals("mem", last.getHead()[0][0]);
	}

	@Test
	public void expiredDuplicateAndFutureSamplesAreRefused() throws Exception {
		long t = TestServer.nextTime();
		// A second sample with the same time is ignored, so the snapshot keeps 1.
		pm().updateSnap(sample("host2", t, new String[] { "cpu" }, "1"));
		pm().updateSnap(sample("host2", t, new String[] { "cpu" }, "2"));
		assertEquals("1", value(pm().fetchSnap("host2"), "cpu"));
		try {
			// A sample thirty seconds before the last accepted time is expired and throws a
			// BaseException whose message has the prefix checked here.
			pm().updateSnap(sample("host2", t - 30000, new String[] { "cpu" }, "3"));
			fail("expired");
		} catch (BaseException e) {
			assertTrue(e.getMessage().startsWith("\u8fc7\u671f"));
		}
		try {
			// A time two days past the clock is refused, and the snapshot is left untouched.
			pm().updateSnap(sample("host2", System.currentTimeMillis() + 2 * 86400000L, new String[] { "cpu" }, "4"));
			fail("future");
		} catch (BaseException e) {
			assertEquals("1", value(pm().fetchSnap("host2"), "cpu"));
		}
		// The batch form with false does not throw for the expired sample, and the snapshot still
		// stays at 1.
		pm().updateSnap(new Performance[] { sample("host2", t - 30000, new String[] { "cpu" }, "3") }, false);
		assertEquals("1", value(pm().fetchSnap("host2"), "cpu"));
	}

	@Test
	public void storePeriodAggregatesUntilThePeriodCloses() throws Exception {
		// Rounds up to the next 300000 ms boundary, host3's 300-second store period, so these
		// samples fall in one open window.
		long t = TestServer.nextTime() / 300000 * 300000 + 300000;
		pm().updateSnap(sample("host3", t, new String[] { "cpu", "mem" }, "2", "10"));
		// Clears whatever the first sample stored, so the check below sees only what the open
		// window writes.
		TestServer.sql("delete from SYSM_RD_PERFORMANCE where mo_id='host3'");
		pm().updateSnap(sample("host3", t + 60000, new String[] { "cpu", "mem" }, "4", "30"));
		// While the period is open, nothing is stored.
		assertEquals(0, TestServer.sql("select 1 from SYSM_RD_PERFORMANCE where mo_id='host3'").size());

		// The sample at t + 300000 closes the window, whose row is stored at time t: cpu is
		// averaged as (2 + 4) / 2 = 3.0, and mem takes the maximum of 10 and 30, giving 30.0.
		pm().updateSnap(sample("host3", t + 300000, new String[] { "cpu", "mem" }, "9", "5"));
		// Spins until nextTime passes the window, so later tests never reuse these times.
		while (TestServer.nextTime() <= t + 300000) {
			// later tests' samples come after these
		}
		List<String[]> rows = TestServer.sql("select time, CPU, MEM from SYSM_RD_PERFORMANCE where mo_id='host3'");
		assertEquals(1, rows.size());
		assertEquals(new Timestamp(t), Timestamp.valueOf(rows.get(0)[0]));
		assertEquals("3.0", rows.get(0)[1]);
		assertEquals("30.0", rows.get(0)[2]);

		// storePerformance flushes the window that the third sample opened, storing 9.0 at t +
		// 300000.
		pm().storePerformance(TestServer.bean("configManager", ConfigManager.class).findMoById("host3"), 300000);
		rows = TestServer.sql("select CPU from SYSM_RD_PERFORMANCE where mo_id='host3' and time=?", new Timestamp(t + 300000));
		assertEquals("9.0", rows.get(0)[0]);
	}

	@Test
	public void fetchesKeepTheLastRecordAndTheirLimits() throws Exception {
		TestServer.sql("delete from SYSM_RD_PERF_DAY where mo_id='linux1'");
		// One day back, truncated to whole seconds.
		long t = System.currentTimeMillis() / 1000 * 1000 - 86400000L;
		// MEM is inserted as an empty string, and the fetch is expected to return it as null.
		String insert = "insert into SYSM_RD_PERF_DAY(mo_id,time,endtime,day,CPU,MEM) values('linux1',?,?,1,?,'')";
		TestServer.sql(insert, new Timestamp(t), new Timestamp(t + 60000), "7");
		PerformanceInfo newest = pm().fetchPerformance(0, "linux1");
		assertEquals("7", newest.getTable().getCell(0, 0));
		assertNull(newest.getTable().getCell(0, 1));

		TestServer.sql(insert, new Timestamp(t + 60000), new Timestamp(t + 120000), "8");
		// The same range with the last argument set to 0 or to 1 gives two records or one.
		assertEquals(2, pm().fetchPerformance(0, "linux1", t - 1, t + 600000, 2, 0).length);
		assertEquals(1, pm().fetchPerformance(0, "linux1", t - 1, t + 600000, 2, 1).length);
		// With a limit of 1, the newest record, 8, is the one returned.
		assertEquals("8", pm().fetchPerformance(0, "linux1", 1)[0].getTable().getCell(0, 0));

		final List<PerformanceInfo> delivered = new ArrayList<PerformanceInfo>();
		try {
			// A callback that throws CallbackException stops the fetch after the first record, and
			// the exception reaches the caller.
			pm().fetchPerformance(0, "linux1", t - 1, t + 600000, 5, 0, value -> {
				delivered.add((PerformanceInfo) value);
				throw new CallbackException("enough");
			});
			fail("the callback aborts");
		} catch (CallbackException e) {
			assertEquals(1, delivered.size());
		}
	}

	@Test
	public void forbiddenTypesSuppressEvents() throws Exception {
		// The user in the context is what gets stored as OPER_USER.
		Context.getContext().setAttributes(Map.of(Context.USER, new User("tester")));
		TestServer.sql("delete from SYSM_CD_FORBIDEN_TYPE");
		// Each change reports one affected row; the update replaces the mo ids kept for linux.
		assertEquals(1, pm().addForbidenType("linux", "linux1"));
		assertTrue(pm().getForbidenTypeByType("linux"));
		assertEquals(1, pm().updateForbidenType("linux", "linux2"));
		assertEquals("linux2", pm().getAllForbidenTypes().get(0).getMoIds());
		assertEquals("tester", TestServer.sql("select OPER_USER from SYSM_CD_FORBIDEN_TYPE").get(0)[0]);

		final List<EventObject> events = new ArrayList<EventObject>();
		TestServer.bean("eventCenter", TopicEventCenter.class).addListener("performance", new Listener() {
			public String getId() {
				return "forbidden";
			}

			public void onEvent(EventObject event) {
				events.add(event);
			}

			public boolean accepts(EventObject event) {
				return true;
			}
		});
		// linux1 belongs to the forbidden type, so its sample raises no event on the performance
		// topic.
		pm().updateSnap(sample("linux1", TestServer.nextTime(), new String[] { "cpu" }, "1"));
		assertTrue(events.isEmpty());
		// A ruleEvent message naming linux lets events through again, so the next sample raises
		// exactly one.
		TestServer.bean("messageCenter", MessageCenter.class).publishMessage("ruleEvent", "ForbidenTypeInfo 2 linux", "linux");
		pm().updateSnap(sample("linux1", TestServer.nextTime(), new String[] { "cpu" }, "2"));
		assertEquals(1, events.size());
	}

	@Test
	public void snapshotsAndOpenAggregatesSurviveRestartAndRemoveMoDropsThem() throws Exception {
		long t = TestServer.nextTime();
		pm().updateSnap(sample("host3", t, new String[] { "cpu" }, "6"));
		// Writes the live snapshots to the snapshot file, which a fresh instance wired to the same
		// beans then reads back.
		TestServer.bean("performanceManager", BatchPerformanceManagerImpl.class).writeSnaptoFile();
		BatchPerformanceManagerImpl restarted = new BatchPerformanceManagerImpl();
		restarted.setSource(TestServer.bean("dataSource", DataSource.class));
		restarted.setCm(TestServer.bean("configManager", ConfigManager.class));
		TopicEventCenter events = new TopicEventCenter();
		restarted.setEventCenter(events);
		restarted.setRecordDBs("RDBMS");
		restarted.setCountManager(new CountManager());
		restarted.setSnapFileName(System.getProperty("sysm.pm.snapFile"));
		restarted.setTempPerfFileName(System.getProperty("sysm.pm.tempPerfFile"));
		restarted.readSnapFromFile();
		assertEquals("6", value(restarted.fetchSnap("host3"), "cpu"));

		TestServer.sql("delete from SYSM_RD_PERFORMANCE where mo_id='host3'");
		// Storing host3 by mo writes the open aggregate restored from file; its single cpu value
		// gives 6.0.
		restarted.storePerformanceByMo("host3", 1000);
		assertEquals("6.0", TestServer.sql("select CPU from SYSM_RD_PERFORMANCE where mo_id='host3'").get(0)[0]);

		// A removeMo event on the cm topic drops host3, after which fetchSnap returns an empty
		// table rather than null.
		events.publishEvent("cm", new MapEvent(restarted, Map.of("type", "removeMo", "moId", new String[] { "host3" })), true);
		assertEquals(0, restarted.fetchSnap("host3").getTable().getRow());
	}

	@Test
	public void testSamplesStayApartFromLiveState() throws Exception {
		long t = TestServer.nextTime();
		// Key 0 makes dev the row key, so rows are matched by device name.
		pm().updateSnap(new Performance("disk1", new String[] { "dev", "used" }, 0, t, new Object[][] { { "sda", "1" } }));
		Performance test = new Performance("disk1", new String[] { "dev", "used" }, 0, t + 60000,
				new Object[][] { { "sda", "2" }, { "sdt", "3" } });
		// With a test id set, the rows go to SYSM_TD_PERFORMANCE under that id.
		test.setTestId("T1");
		pm().updateSnap(test);

		List<String[]> rows = TestServer.sql("select DEV, USED from SYSM_TD_PERFORMANCE where test_id='T1' order by DEV");
		assertEquals(2, rows.size());
		assertEquals("3", rows.get(1)[1]);
		PerformanceInfo live = (PerformanceInfo) TestServer.bean("performanceManager", BatchPerformanceManagerImpl.class).getSnaps().get("disk1");
		// The live snapshot keeps sda at 1 and never gains the sdt row of the test sample.
		assertEquals("1", live.getTable().getCell("sda", 1));
		assertNull(live.getTable().getCell("sdt", 1));
		PerformanceInfo cached = pm().fetchSnap("disk1");
		assertEquals("1", cached.getTable().getCell("sda", cached.getTable().indexOfHead("used")));
		((BatchPerformanceManagerImpl) pm()).removeTestCache("T1");
		// After the test cache is removed and the snapshot cleaned, disk1 leaves getSnaps, yet a
		// fetch at a later time still yields sda at 1.
		pm().cleanSnap("disk1");
		assertNull(TestServer.bean("performanceManager", BatchPerformanceManagerImpl.class).getSnaps().get("disk1"));
		assertEquals("1", pm().fetchSnap("disk1", t + 120000).getTable().getCell("sda", 1));
	}
}
