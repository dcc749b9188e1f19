/*
 * Checks the configuration that the configManager bean of the shared TestServer loads from the
 * sample tables: type metadata, performance and statistic definitions, managed objects with their
 * owners, connections and attributes, type inheritance, and the default weights of
 * StatisticMethod. Every test reads the same bean through cm(), so the assertions hold only for
 * those sample tables.
 */
package com.ai.toptea.sysm.cm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.toptea.sysm.cm.method.DivisionPerformanceMethod;
import com.ai.toptea.sysm.cm.method.GatherPerformanceMethod;
import com.ai.toptea.sysm.pm.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The configuration the service loads from the sample tables.
 */
public class ConfigManagerTest {

	private static ConfigManager cm() throws Exception {
		return TestServer.bean("configManager", ConfigManager.class);
	}

	@Test
	public void loadsTypesPerformancesStatisticsAndMoes() throws Exception {
		MetadataInfo host = cm().findMoById("host1").getType();
		assertFalse(host.isPrimaryKey());
		assertEquals(0x111, host.getStatistic());
		assertEquals("MEM", host.getPerfFields()[1]);
		assertEquals(host.getPerfNames().length, host.getPerfModes().length);
		assertEquals(1, host.getPerfModes()[1]);
		assertTrue(host.getPerformance("mem_rate").getMethod() instanceof DivisionPerformanceMethod);
		assertArrayEquals(new String[] { "PM.mem", "PM.mem_total" },
				host.getPerformance("mem_rate").getMethod().getReference());
		assertArrayEquals(new String[] { "PM.cpu", "CM.weight" }, host.getPerformance("load").getMethod().getReference());
		assertFalse(host.getPerformance("cpu").isCalculate());
		assertEquals(256, host.getStatisticMetadata("cpu_month").getMode());
		assertEquals("cpu_day", host.getStatisticMetadata("cpu_month").getPerformanceName());

		MetadataInfo disk = cm().findMoById("disk1").getType();
		assertTrue(disk.isPrimaryKey());
		assertEquals("dev", disk.getPrimaryKey());

		MoInfo host3 = cm().findMoById("host3");
		assertEquals(300, host3.getStorePeriod());
		assertNull(host3.getOwner());
		assertEquals("cluster1", cm().findMoById("host1").getOwner().getId());
		assertEquals("2", cm().getMoAttribute("host1", "weight"));
		assertEquals(2, cm().findMoById("host1").getConnections().size());
		assertEquals(1, cm().findMoById("linux1").getMaxStoreTime());
		GatherPerformanceMethod gather = (GatherPerformanceMethod) cm().findMoById("cluster1").getType()
				.getPerformance("cpu_avg").getMethod();
		assertEquals("host", gather.getType());
		// Null inputs take no part, so the average of 2 and 4 is 3.0 rather than 6 spread over
		// four slots.
		assertEquals("3.0", gather.calculate(new Object[] { null, null, "2", "4" }));
		assertNull(cm().findMoById("nothing"));
		// An unknown id is dropped rather than returned as null, so two ids give one result.
		assertEquals(1, cm().findMoesByIds(new String[] { "host1", "nothing" }).length);
	}

	@Test
	public void baseTypesReachDerivedTypes() throws Exception {
		assertTrue(cm().isBaseType("host", "linux"));
		assertTrue(cm().isBaseType("linux", "linux"));
		assertFalse(cm().isBaseType("linux", "host"));
		// findMoByType counts moes of exactly type host (3), while findMoByTypeExt also counts
		// those of derived types such as linux (4).
		assertEquals(3, cm().findMoByType("host").length);
		assertEquals(4, cm().findMoByTypeExt("host").length);
		List<String> children = new ArrayList<String>();
		for (MoInfo mo : cm().findMoByOwnerMo("cluster1", "host")) {
			children.add(mo.getId());
		}
		// The owner's children come back in the order host1, host2.
		assertEquals(List.of("host1", "host2"), children);
	}

	@Test
	public void statisticWeightsDefaultToOne() {
		// Blank and missing entries in the comma list default to 1: "2,,0.5" over 4 slots gives 2,
		// 1, 0.5, 1.
		assertArrayEquals(new float[] { 2, 1, 0.5f, 1 }, new StatisticMethod(4, "2,,0.5").getPowers(), 0);
		// A null list still gives one weight per slot.
		assertEquals(24, new StatisticMethod(24, null).getPowers().length);
	}
}
