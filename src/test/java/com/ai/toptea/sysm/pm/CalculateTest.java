/*
 * Exercises the calculateManager bean and the calculation paths of the performanceManager. Rules
 * are created, changed, removed and reloaded from SYSM_CD_PERF_CALCULATE_RULE; process rules add
 * differences and rates as samples arrive; scheduled rules run through
 * AutoPerformanceCalculateTask; configured KPIs follow their inputs; owners gather their children;
 * and CalculateTable joins inputs per time window. Tests that write rules delete them afterwards
 * and refresh the cache, so later tests see no leftover rules.
 */
package com.ai.toptea.sysm.pm;

import static com.ai.toptea.sysm.pm.BatchPerformanceManagerTest.sample;
import static com.ai.toptea.sysm.pm.BatchPerformanceManagerTest.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.msg.MessageCenter;
import com.ai.toptea.sysm.pm.calc.AutoPerformanceCalculateTask;
import com.ai.toptea.sysm.pm.calc.PerformanceCalculateManager;
import com.ai.toptea.sysm.pm.calc.PerformanceCalculateManagerImpl;
import com.ai.toptea.sysm.pm.calc.PerformanceCalculateRule;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.Test;

/**
 * Calculation rules, the calculate and gather processes, and the table they rest on.
 */
public class CalculateTest {

	private static PerformanceManager pm() throws Exception {
		return TestServer.bean("performanceManager", PerformanceManager.class);
	}

	private static PerformanceCalculateManager calc() throws Exception {
		return TestServer.bean("calculateManager", PerformanceCalculateManager.class);
	}

	private static PerformanceCalculateRule rule(String perf, String expression, int mode, String period, int delay) {
		PerformanceCalculateRule rule = new PerformanceCalculateRule();
		rule.setMoType("host");
		rule.setPerf(perf);
		rule.setCalcExpression(expression);
		rule.setCalcMode(mode);
		rule.setCalcPeriod(period);
		rule.setDelayTime(delay);
		return rule;
	}

	@Test
	public void rulesAreKeptAndReloadedOnTheirTopic() throws Exception {
		TestServer.sql("delete from SYSM_CD_PERF_CALCULATE_RULE");
		// Create, modify and remove each take effect at once, so the reads right after them see
		// the change.
		calc().createPerformanceCalculateRule(rule("mem_free", "#minus('mem_total','mem')", 0, null, 0), "tester");
		assertEquals("#minus('mem_total','mem')", calc().getPerformanceCalculateRule("host", "mem_free").getCalcExpression());
		calc().modifyPerformanceCalculateRule(rule("mem_free", "#minus('mem','mem_total')", 0, null, 0), "tester");
		assertEquals("#minus('mem','mem_total')", calc().getPerformanceCalculateRuleByMoType("host").get(0).getCalcExpression());
		assertEquals(1, calc().getPerformanceCalculateRuleByCalcMode(0).size());
		calc().removePerformanceCalculateRule("host", "mem_free", "tester");
		assertNull(calc().getPerformanceCalculateRule("host", "mem_free"));

		// A row inserted straight into the table appears only after a refresh message on
		// MSG_TOPIC.
		TestServer.sql("insert into SYSM_CD_PERF_CALCULATE_RULE values('disk','usage','#minus(''used'',''free'')',0,null,0)");
		TestServer.bean("messageCenter", MessageCenter.class).publishMessage(PerformanceCalculateManagerImpl.MSG_TOPIC, "refresh", null);
		assertEquals(1, calc().getPerformanceCalculateRuleByMoType("disk").size());
		// Empties the table and reloads, so the shared cache holds no rules for later tests.
		TestServer.sql("delete from SYSM_CD_PERF_CALCULATE_RULE");
		((PerformanceCalculateManagerImpl) calc()).refreshCache();
	}

	@Test
	public void failedRuleChangesAreReportedAndKeepTheLoadedRules() throws Exception {
		PerformanceCalculateManagerImpl manager = new PerformanceCalculateManagerImpl();
		manager.setSource(TestServer.bean("dataSource", DataSource.class));
		try {
			assertEquals("usage", manager.createPerformanceCalculateRule(rule("usage", "#minus('used','free')", 0, null, 0), "tester").getPerf());
			// A second create for the same type and perf returns null.
			assertNull(manager.createPerformanceCalculateRule(rule("usage", "#minus('free','used')", 0, null, 0), "tester"));
			// A data source on port 1 cannot connect, so the refresh fails while the loaded rule
			// stays in the cache, and a modify returns null.
			BasicDataSource down = new BasicDataSource();
			down.setUrl("jdbc:mariadb://127.0.0.1:1/sysm");
			manager.setSource(down);
			manager.refreshCache();
			assertEquals("#minus('used','free')", manager.getPerformanceCalculateRule("host", "usage").getCalcExpression());
			assertNull(manager.modifyPerformanceCalculateRule(rule("usage", "#minus('free','used')", 0, null, 0), "tester"));
		} finally {
			TestServer.sql("delete from SYSM_CD_PERF_CALCULATE_RULE");
		}
	}

	@Test
	public void processRulesAddDifferencesAndRates() throws Exception {
		// mem_free is mem_total minus mem: 800 - 200 = 600.0.
		calc().createPerformanceCalculateRule(rule("mem_free", "#minus('mem_total','mem')", 0, null, 0), "tester");
		// The worked values fit a counter that wraps at the second argument, with the rate taken
		// per minute: (4294967296 - 4294967000 + 304) / 2 min = 300, then (454 - 304) / 1.5 min =
		// 100.
		calc().createPerformanceCalculateRule(rule("in_rate", "#velocity('bytes_in','4294967296','M')", 0, null, 0), "tester");
		try {
			long t = TestServer.nextTime();
			pm().updateSnap(sample("host2", t, new String[] { "mem", "mem_total", "bytes_in" }, "200", "800", "4294967000"));
			assertEquals("600.0", value(pm().fetchSnap("host2"), "mem_free"));
			// The extra nextTime calls move the shared clock past the sample times used here.
			TestServer.nextTime();
			pm().updateSnap(sample("host2", t + 120000, new String[] { "bytes_in" }, "304"));
			assertEquals("300.0", value(pm().fetchSnap("host2"), "in_rate"));
			TestServer.nextTime();
			TestServer.nextTime();
			pm().updateSnap(sample("host2", t + 210000, new String[] { "bytes_in" }, "454"));
			assertEquals("100.0", value(pm().fetchSnap("host2"), "in_rate"));

			// a first sample finds no earlier value to take a rate from
			BatchPerformanceManagerImpl fresh = StorageTest.manager(null, "RDBMS");
			// A separate calculate manager wired to the fresh performance manager, so host3 has no
			// earlier bytes_in there and no in_rate is added.
			PerformanceCalculateManagerImpl rates = new PerformanceCalculateManagerImpl();
			rates.setSource(TestServer.bean("dataSource", DataSource.class));
			rates.setConfigManager(TestServer.bean("configManager", ConfigManager.class));
			rates.setPerformanceManager(fresh);
			rates.refreshCache();
			fresh.setCalculateManager(rates);
			fresh.updateSnap(sample("host3", TestServer.nextTime(), new String[] { "bytes_in" }, "5"));
			assertEquals("5", value(fresh.fetchSnap("host3"), "bytes_in"));
		} finally {
			TestServer.sql("delete from SYSM_CD_PERF_CALCULATE_RULE");
			((PerformanceCalculateManagerImpl) calc()).refreshCache();
		}
	}

	@Test
	public void scheduledRulesAverageConnectedMoes() throws Exception {
		long t = TestServer.nextTime();
		// host2 and host3 report cpu 10 and 30; both are connected to host1.
		pm().updateSnap(new Performance[] { sample("host2", t, new String[] { "cpu" }, "10"),
				sample("host3", t, new String[] { "cpu" }, "30") });
		AutoPerformanceCalculateTask task = TestServer.bean("autoPerformanceCalculateTask", AutoPerformanceCalculateTask.class);
		try {
			// Mode 2 with a cron that fires every second; the sleep lets a firing time pass before
			// task.run.
			calc().createPerformanceCalculateRule(rule("link_cpu", "#avg('link','cpu','weight')", 2, "* * * * * ?", 86400), "tester");
			Thread.sleep(1100);
			task.run();
			// With the weight argument the result leans toward one host, giving 25.0; without it
			// the plain mean is (10 + 30) / 2 = 20.0.
			assertEquals("25.0", value(pm().fetchSnap("host1"), "link_cpu"));

			calc().modifyPerformanceCalculateRule(rule("link_cpu", "#avg('link','cpu')", 2, "* * * * * ?", 86400), "tester");
			Thread.sleep(1100);
			task.run();
			assertEquals("20.0", value(pm().fetchSnap("host1"), "link_cpu"));
		} finally {
			TestServer.sql("delete from SYSM_CD_PERF_CALCULATE_RULE");
			((PerformanceCalculateManagerImpl) calc()).refreshCache();
		}
	}

	@Test
	public void calculatedKpisFollowTheirInputsKeylessAndKeyed() throws Exception {
		long t = TestServer.nextTime();
		pm().updateSnap(sample("host1", t, new String[] { "cpu" }, "7"));
		// load is built from PM.cpu and CM.weight; host1's weight of 2 gives 7 * 2 = 14.0.
		assertEquals("14.0", value(pm().fetchSnap("host1"), "load"));
		// mem and mem_total arrive in separate samples, and mem_rate appears once both are in: 100
		// / 400 = 0.25.
		pm().updateSnap(sample("host1", t, new String[] { "mem" }, "100"));
		pm().updateSnap(sample("host1", t, new String[] { "mem_total" }, "400"));
		assertEquals("0.25", value(pm().fetchSnap("host1"), "mem_rate"));

		Performance disk = new Performance("disk1", new String[] { "dev", "used", "free" }, 0, t,
				new Object[][] { { "sda", "30", "10" }, { "sdb", "1", "3" } });
		// Keyed on dev, usage is worked out per row, and the values fit used / (used + free) *
		// 100: sda 30 / 40 = 75.0, sdb 1 / 4 = 25.0.
		pm().updateSnap(disk);
		PerformanceInfo snap = pm().fetchSnap("disk1");
		int usage = snap.getTable().indexOfHead("usage");
		assertEquals("75.0", snap.getTable().getCell("sda", usage));
		assertEquals("25.0", snap.getTable().getCell("sdb", usage));
	}

	@Test
	public void gatherWaitsForEveryChildOfTheWindow() throws Exception {
		long t = TestServer.nextTime();
		pm().updateSnap(sample("host1", t, new String[] { "cpu" }, "2"));
		// cluster1 stores nothing for the window while one of its children is still missing.
		assertEquals(0, TestServer.sql("select 1 from SYSM_RD_PERFORMANCE where mo_id='cluster1' and time=?",
				new java.sql.Timestamp(t)).size());
		pm().updateSnap(sample("host2", t, new String[] { "cpu" }, "6"));
		PerformanceInfo owner = pm().fetchSnap("cluster1");
		// With both hosts in, cpu_avg is (2 + 6) / 2 = 4.0 and cpu_max is 6.0.
		assertEquals("4.0", value(owner, "cpu_avg"));
		assertEquals("6.0", value(owner, "cpu_max"));
	}

	@Test
	public void calculateTableCompletesRowsOnlyWhenEveryInputIsIn() throws Exception {
		ConfigManager cm = TestServer.bean("configManager", ConfigManager.class);
		CalculateTable table = new CalculateTable(new String[] { "PM.a", "PM.b", "CM.weight" });
		// Mode 0x10 without 0x1 does not open a new row, so nothing is kept.
		assertNull(table.put(cm, "host1", 1000, 2000, null, new String[] { "a" }, new Object[] { "1" }, 0x10));
		assertEquals(0, table.getRow());
		assertNull(table.put(cm, "host1", 1000, 2000, null, new String[] { "a" }, new Object[] { "1" }, 0x11));
		// A different window, 500 to 600, gets its own row.
		assertNull(table.put(cm, "host1", 500, 600, null, new String[] { "b" }, new Object[] { "9" }, 0x11));
		// The second input completes the window: the returned line holds a, b and host1's weight 2
		// from the configuration, x is ignored, and afterwards no row or window time is left, the
		// earlier open window included.
		Object[] line = table.put(cm, "host1", 1000, 2000, null, new String[] { "b", "x" }, new Object[] { "2", "0" }, 0x11);
		assertArrayEquals(new Object[] { null, "1", "2", "2" }, new Object[] { line[1], line[2], line[3], line[4] });
		assertEquals(0, table.getRow());
		assertEquals(0, table.getTimes());

		// standard returns null when the head is unchanged.
		assertNull(table.standard(new String[] { "PM.a", "PM.b", "CM.weight" }));
		table.put(cm, "host1", 3000, 4000, null, new String[] { "a" }, new Object[] { "5" }, 0x11);
		// Reordering the head moves a's value with its column, so 5 ends up at index 3.
		table.standard(new String[] { "PM.b", "PM.a", "CM.weight" });
		assertEquals("5", table.getLines()[0][3]);
	}

	@Test
	public void calculateTableKeepsAtMostMaxRowOpenWindows() throws Exception {
		ConfigManager cm = TestServer.bean("configManager", ConfigManager.class);
		CalculateTable table = new CalculateTable(new String[] { "PM.a", "PM.b" });
		// Opens eleven windows that carry only a, so none of them completes.
		for (int i = 1; i <= 11; i++) {
			table.put(cm, "host1", i * 1000, i * 1000 + 500, null, new String[] { "a" }, new Object[] { "1" }, 0x11);
		}
		// The short sleep moves the clock on before the Performance overload of put is called.
		Thread.sleep(2);
		table.put(cm, "host1", sample("host1", 12000, new String[] { "a" }, "1"), 0x11);
		// Both the open rows and their window times are trimmed to getMaxRow.
		assertEquals(table.getMaxRow(), table.getRow());
		assertEquals(table.getMaxRow(), table.getTimes());
	}
}
