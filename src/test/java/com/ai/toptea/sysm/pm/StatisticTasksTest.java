/*
 * Runs the hourly, daily and monthly StatisticTask beans against rows inserted with MariaDB date
 * expressions. Each roll-up is run twice to show that a period is written only once. Further tests
 * cover thread-count control, a worker surviving a failed entry, StoreServer scheduling after an
 * MO update event, the partition cleanup, and the HBase hourly task. runAndWait starts a task and
 * polls until it has stayed idle, and the assertions follow.
 */
package com.ai.toptea.sysm.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MetadataInfo;
import com.ai.toptea.sysm.cm.MoInfo;
import com.ai.toptea.sysm.event.MapEvent;
import com.ai.toptea.sysm.event.TopicEventCenter;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The roll-ups and the partition cleanup, as the start schedules them on MariaDB.
 */
public class StatisticTasksTest {

	/**
	 * run() queues the work; this then polls every 300 ms, at most 600 times (three minutes),
	 * until three polls in a row see no queued metadata and STATE_WAIT. A single idle poll could
	 * fall between two entries. On timeout it returns quietly and the assertions report the
	 * failure.
	 */
	static void runAndWait(StatisticTask task) throws Exception {
		task.run();
		int idle = 0;
		for (int i = 0; i < 600 && idle < 3; i++) {
			Thread.sleep(300);
			// Any poll that sees queued work or a busy state resets the idle count to zero.
			idle = task.getStatisticMetas().isEmpty() && task.getStatisticState() == StatisticTask.STATE_WAIT ? idle + 1 : 0;
		}
	}

	/**
	 * Compares numerically, so the text form the database returns for a number does not matter.
	 */
	private static double number(List<String[]> rows, int col) {
		return Double.parseDouble(rows.get(0)[col]);
	}

	@Test
	public void hourlyRollsUpRawRowsByStoreModeOnce() throws Exception {
		TestServer.context();
		TestServer.sql("delete from SYSM_RD_HOURLY_PERFORMANCE");
		TestServer.sql("delete from SYSM_RD_STATISTIC_STATE");
		// The start of the hour five hours ago, as an SQL expression reused in the inserts and the
		// selects so both refer to the same hour.
		String hour = "DATE_FORMAT(NOW() - INTERVAL 5 HOUR, '%Y-%m-%d %H:00:00')";
		// Raw rows sit at minute offsets inside that hour, end one minute later, and fill the
		// month partition column.
		String raw = "insert into SYSM_RD_PERFORMANCE(mo_id,time,endtime,month,entry_time,CPU,MEM,MEM_TOTAL,DEV,USED) values(?,"
				+ hour + " + INTERVAL ? MINUTE," + hour + " + INTERVAL ? MINUTE, MONTH(" + hour + "),NOW(),?,?,?,?,?)";
		TestServer.sql(raw, "host1", 10, 11, "2", "10", "100", null, null);
		TestServer.sql(raw, "host1", 40, 41, "4", "30", "200", null, null);
		TestServer.sql(raw, "disk1", 10, 11, null, null, null, "sda", "5");
		TestServer.sql(raw, "disk1", 40, 41, null, null, null, "sda", "7");
		StatisticTask task = TestServer.bean("hourlyStatisticTask", StatisticTask.class);

		runAndWait(task);

		String select = "select CPU, MEM, MEM_TOTAL, DEV, USED from SYSM_RD_HOURLY_PERFORMANCE where mo_id=? and time=" + hour;
		List<String[]> host = TestServer.sql(select, "host1");
		assertEquals(1, host.size());
		// host1 CPU 2 and 4 average to 3, while MEM (10, 30) and MEM_TOTAL (100, 200) keep their
		// larger values 30 and 200; disk1 keeps DEV sda and USED 5 and 7 average to 6.
		assertEquals(3.0, number(host, 0), 0);
		assertEquals(30.0, number(host, 1), 0);
		assertEquals(200.0, number(host, 2), 0);
		List<String[]> disk = TestServer.sql(select, "disk1");
		assertEquals("sda", disk.get(0)[3]);
		assertEquals(6.0, number(disk, 4), 0);
		// A state row for type 1 and metadata host at or after the rolled hour records the
		// progress.
		assertEquals(1, TestServer.sql("select 1 from SYSM_RD_STATISTIC_STATE where statistic_type=1 and statistic_metadata='host'"
				+ " and statistic_date >= " + hour).size());

		// A second run finds that state and adds no second hourly row.
		runAndWait(task);
		assertEquals(1, TestServer.sql(select, "host1").size());
	}

	@Test
	public void dailyRollsUpHoursWithWeightedStatistics() throws Exception {
		TestServer.context();
		TestServer.sql("delete from SYSM_RD_DAILY_PERFORMANCE");
		// Only type 2 state is cleared, so hourly progress is kept.
		TestServer.sql("delete from SYSM_RD_STATISTIC_STATE where statistic_type=2");
		// Midnight two days ago; the hourly rows go at hours 1 and 2 of that day.
		String day = "(CURDATE() - INTERVAL 2 DAY)";
		String hourly = "insert into SYSM_RD_HOURLY_PERFORMANCE(mo_id,time,month,CPU,MEM) values('host1'," + day
				+ " + INTERVAL ? HOUR, MONTH(" + day + "),?,?)";
		TestServer.sql(hourly, 1, "2", "10");
		TestServer.sql(hourly, 2, "4", "30");
		StatisticTask task = TestServer.bean("dailyStatisticTask", StatisticTask.class);

		runAndWait(task);

		String select = "select CPU, MEM, CPU_DAY from SYSM_RD_DAILY_PERFORMANCE where mo_id='host1' and time=" + day;
		List<String[]> rows = TestServer.sql(select);
		assertEquals(1, rows.size());
		// CPU 2 and 4 give 3, MEM 10 and 30 give 30, and CPU_DAY is 3.
		assertEquals(3.0, number(rows, 0), 0);
		assertEquals(30.0, number(rows, 1), 0);
		assertEquals(3.0, number(rows, 2), 0);
		runAndWait(task);
		assertEquals(1, TestServer.sql(select).size());
		assertEquals(1, TestServer.sql("select 1 from SYSM_RD_STATISTIC_STATE where statistic_type=2 and statistic_metadata='host'").size());
	}

	@Test
	public void monthlyRollsUpDaysAndDailyStatistics() throws Exception {
		TestServer.context();
		TestServer.sql("delete from SYSM_RD_MONTHLY_PERFORMANCE");
		TestServer.sql("delete from SYSM_RD_STATISTIC_STATE where statistic_type=3");
		// The first day of the previous month: on the 17th, going back DAY-1 = 16 days reaches the
		// 1st, and one more month back gives the 1st of last month.
		String month = "(CURDATE() - INTERVAL DAY(CURDATE()) - 1 DAY - INTERVAL 1 MONTH)";
		String daily = "insert into SYSM_RD_DAILY_PERFORMANCE(mo_id,time,CPU,MEM,CPU_DAY) values('host1'," + month
				+ " + INTERVAL ? DAY,?,?,?)";
		// Removes host1's days in that month, so only the two inserted days (the 5th and 6th) are
		// rolled up.
		TestServer.sql("delete from SYSM_RD_DAILY_PERFORMANCE where mo_id='host1' and time >= " + month + " and time < "
				+ month + " + INTERVAL 1 MONTH");
		TestServer.sql(daily, 4, "2", "10", "1");
		TestServer.sql(daily, 5, "4", "30", "3");
		StatisticTask task = TestServer.bean("monthlyStatisticTask", StatisticTask.class);

		runAndWait(task);

		String select = "select CPU, MEM, CPU_MONTH, CPU_DAY from SYSM_RD_MONTHLY_PERFORMANCE where mo_id='host1' and time=" + month;
		List<String[]> rows = TestServer.sql(select);
		assertEquals(1, rows.size());
		assertEquals(3.0, number(rows, 0), 0);
		assertEquals(30.0, number(rows, 1), 0);
		// CPU 2 and 4 give 3, MEM gives 30, and the daily statistic CPU_DAY 1 and 3 gives 2 both
		// as CPU_MONTH and as CPU_DAY.
		assertEquals(2.0, number(rows, 2), 0);
		assertEquals(2.0, number(rows, 3), 0);
		runAndWait(task);
		assertEquals(1, TestServer.sql(select).size());
	}

	@Test
	public void threadCountIsControlled() throws Exception {
		// Uses the shared bean, so its thread count stays changed after this test.
		StatisticTask task = TestServer.bean("dailyStatisticTask", StatisticTask.class);
		int max = task.getMaxThreadCount();
		try {
			task.setThreadCount(0);
			fail("below 1");
		} catch (IllegalArgumentException e) {
			// A rejected count leaves the maximum as it was.
			assertEquals(max, task.getMaxThreadCount());
		}
		task.addThread();
		assertEquals(max + 1, task.getMaxThreadCount());
		task.decThread();
		task.decThread();
		// Two decThread calls after one addThread end at max-1, but never below 1.
		assertEquals(Math.max(1, max - 1), task.getMaxThreadCount());
		assertEquals(0, task.getWaitingList().length);
	}

	@Test
	public void aFailedEntryLeavesTheWorkerForTheNext() throws Exception {
		final List<String> done = new CopyOnWriteArrayList<String>();
		// Fails on the host entry and records any other type; run() does nothing, so only entries
		// queued by hand get processed.
		StatisticTask task = new StatisticTask() {
			protected void statistic(MetadataInfo meta) {
				if (meta.getType().equals("host")) {
					throw new IllegalStateException("failed entry");
				}
				done.add(meta.getType());
			}

			public void run() {
			}
		};
		task.setMaxIdle(1);
		for (MetadataInfo meta : TestServer.bean("configManager", ConfigManager.class).findAllMetadata()) {
			if (meta.getType().equals("host") || meta.getType().equals("disk")) {
				task.getStatisticMetas().add(meta);
			}
		}
		// Starts one worker, which takes the host and disk entries queued above.
		task.addThread();
		// Waits up to five seconds for a recorded type and a waiting state.
		for (int i = 0; i < 50 && (done.isEmpty() || task.getStatisticState() != StatisticTask.STATE_WAIT); i++) {
			Thread.sleep(100);
		}
		// disk alone is recorded, so host's exception did not stop the worker from going on to
		// disk, whichever came first.
		assertEquals(List.of("disk"), done);
		assertEquals(StatisticTask.STATE_WAIT, task.getStatisticState());
	}

	@Test
	public void storePeriodChangeRunsOnceAndLeavesTheTimerFree() throws Exception {
		ConfigManager cm = TestServer.bean("configManager", ConfigManager.class);
		TopicEventCenter events = new TopicEventCenter();
		StoreServer server = new StoreServer();
		server.setCm(cm);
		server.setPm(new BatchPerformanceManagerImpl());
		server.setEventCenter(events);
		// init runs on the server's own event center before the event is published on it.
		server.init();
		MoInfo host3 = cm.findMoById("host3");
		// A cm updateMo event swaps host3's MoInfo for a changed copy.
		events.publishEvent("cm", new MapEvent(cm, Map.of("type", "updateMo", "oldMo", host3, "newMo",
				new MoInfo("host3", host3.getType(), 1, 0))), true);
		CountDownLatch ran = new CountDownLatch(1);
		// A task added after the event must still run within five seconds, first at now with a
		// one-day period.
		server.addTask(new TimerTask() {
			public void run() {
				ran.countDown();
			}
		}, new Date(), 86400000L);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void removeTruncatesTomorrowsDayAndNextMonthsPartitions() throws Exception {
		TestServer.context();
		// Each row gets time NOW() and the given partition value.
		String insert = "insert into %s(mo_id,time,%s) values('linux1',NOW(),%s)";
		String tomorrow = "DAY(CURDATE() + INTERVAL 1 DAY)";
		// The month number of the first day of next month.
		String nextMonth = "MONTH(CURDATE() - INTERVAL DAY(CURDATE()) - 1 DAY + INTERVAL 1 MONTH)";
		TestServer.sql(String.format(insert, "SYSM_RD_PERF_DAY", "day", tomorrow));
		TestServer.sql(String.format(insert, "SYSM_RD_PERFORMANCE", "month", nextMonth));
		TestServer.sql(String.format(insert, "SYSM_RD_HOURLY_PERFORMANCE", "month", nextMonth));
		// A current-month row that the cleanup must keep.
		TestServer.sql(String.format(insert, "SYSM_RD_PERFORMANCE", "month", "MONTH(CURDATE())"));

		TestServer.bean("removePerformanceTask", RemovePerformanceTask.class).run();

		assertEquals(0, TestServer.sql("select 1 from SYSM_RD_PERF_DAY where day=" + tomorrow).size());
		assertEquals(0, TestServer.sql("select 1 from SYSM_RD_PERFORMANCE where month=" + nextMonth).size());
		assertEquals(0, TestServer.sql("select 1 from SYSM_RD_HOURLY_PERFORMANCE where month=" + nextMonth).size());
		assertEquals(1, TestServer.sql("select 1 from SYSM_RD_PERFORMANCE where mo_id='linux1' and month=MONTH(CURDATE())").size());
	}

	@Test
	public void hbaseHourlyRollsUpStoredSamplesWithMapReduce() throws Exception {
		TestServer.context();
		// The start of the hour three hours ago.
		long hour = (System.currentTimeMillis() - 3 * 3600000L) / 3600000L * 3600000L;
		Timestamp start = new Timestamp(hour);
		PerformanceStoreManager hbase = TestServer.bean("hbaseStoreManager", PerformanceStoreManager.class);
		// host1 and disk1 each have samples at 10 and 40 minutes into the hour; disk1's last
		// sample, at 70 minutes (4,200,000 ms), falls into the next hour and has used only.
		hbase.storePerformance(new Performance[] {
				BatchPerformanceManagerTest.sample("host1", hour + 600000, new String[] { "cpu", "mem" }, "2", "10"),
				BatchPerformanceManagerTest.sample("host1", hour + 2400000, new String[] { "cpu", "mem" }, "4", "30"),
				new Performance("disk1", new String[] { "dev", "used" }, 0, hour + 600000, new Object[][] { { "sda", "5" } }),
				new Performance("disk1", new String[] { "dev", "used" }, 0, hour + 2400000, new Object[][] { { "sda", "7" } }),
				new Performance("disk1", new String[] { "used" }, -1, hour + 4200000, new Object[][] { { "9" } }) });
		Timestamp next = new Timestamp(hour + 3600000);
		// Clears both hours so only this run's rows are read back.
		TestServer.sql("delete from SYSM_RD_HOURLY_PERFORMANCE where time=? or time=?", start, next);
		// Built by hand with only a source and a config manager, not taken from the context.
		HourlyStatisticTaskHBase task = new HourlyStatisticTaskHBase();
		task.setSource(TestServer.bean("dataSource", javax.sql.DataSource.class));
		task.setCm(TestServer.bean("configManager", com.ai.toptea.sysm.cm.ConfigManager.class));

		runAndWait(task);

		String select = "select CPU, MEM, DEV, USED from SYSM_RD_HOURLY_PERFORMANCE where mo_id=? and time=?";
		List<String[]> host = TestServer.sql(select, "host1", start);
		assertEquals(1, host.size());
		assertEquals(3.0, number(host, 0), 0);
		assertEquals(30.0, number(host, 1), 0);
		List<String[]> disk = TestServer.sql(select, "disk1", start);
		assertEquals("sda", disk.get(0)[2]);
		// USED 5 and 7 average to 6, as in the relational hourly roll-up.
		assertEquals(6.0, number(disk, 3), 0);
		// The next hour holds the single later value unchanged.
		assertEquals("9", TestServer.sql(select, "disk1", next).get(0)[3]);
		// The HBase statistic state for type 1 and host is the current hour, in that format.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:00:00").format(new java.util.Date()),
				hbase.getStatisticState(1, "host"));

		runAndWait(task);
		assertEquals(1, TestServer.sql(select, "host1", start).size());
	}
}
