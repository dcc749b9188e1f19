/*
 * Sends one collector batch to the exported pmService through a Spring RMI proxy and checks the
 * context's performanceManager and the raw table. An unconfigured MO sits between two configured
 * ones, so the last sample proves processing went on past it.
 */
package com.ai.toptea.sysm.pm;

import static org.junit.Assert.assertEquals;

import com.ai.toptea.sysm.pm.rmi.IPmService;

import org.junit.Test;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/**
 * A collector's batch sent over RMI to pmService reaches the snapshots and the raw table; a sample
 * for an MO that is not configured is skipped without failing the rest.
 */
public class PmServiceTest {

	@Test
	public void batchOverRmiUpdatesSnapshotsAndStores() throws Exception {
		// Starting the context first sets sysm.rmi.port and exports the service that the proxy
		// connects to.
		TestServer.context();
		TestServer.sql("delete from SYSM_RD_PERFORMANCE where mo_id in ('host1','host2')");
		RmiProxyFactoryBean proxy = new RmiProxyFactoryBean();
		proxy.setServiceUrl("rmi://127.0.0.1:" + System.getProperty("sysm.rmi.port") + "/pmService");
		proxy.setServiceInterface(IPmService.class);
		// afterPropertiesSet builds the proxy; getObject is called only after it.
		proxy.afterPropertiesSet();
		long time = TestServer.nextTime();
		Performance p1 = new Performance("host1", new String[] { "cpu", "mem" }, -1, time, new Object[][] { { "10", "512" } });
		Performance p2 = new Performance("host2", new String[] { "cpu" }, -1, time, new Object[][] { { "30" } });
		Performance ghost = new Performance("ghost", new String[] { "cpu" }, -1, time, new Object[][] { { "50" } });

		((IPmService) proxy.getObject()).updateSnap(new Performance[] { p1, ghost, p2 });

		PerformanceManager pm = TestServer.bean("performanceManager", PerformanceManager.class);
		PerformanceInfo snap = pm.fetchSnap("host1");
		assertEquals("10", snap.getTable().getCell(0, snap.getTable().indexOfHead("cpu")));
		assertEquals("30", pm.fetchSnap("host2").getTable().getCell(0, 0));
		// MEM reaches the raw row at the sample's exact time, not just the snapshot.
		assertEquals("512", TestServer.sql("select MEM from SYSM_RD_PERFORMANCE where mo_id='host1' and time=?",
				new java.sql.Timestamp(time)).get(0)[0]);
		// Exactly one raw row for host2, since its rows were deleted before the call.
		assertEquals(1, TestServer.sql("select 1 from SYSM_RD_PERFORMANCE where mo_id='host2'").size());
	}
}
