package com.ai.toptea.sysm.pm;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the service's own context once for all tests, against the local MariaDB and Redis that
 * scripts/services.sh starts and an in-process HBase mini cluster, with a free RMI port and
 * snapshot files in a scratch folder.
 */
public class TestServer {

	private static ClassPathXmlApplicationContext context;

	private static HBaseTestingUtility hbase;

	private static long clock = (System.currentTimeMillis() - 3 * 3600000L) / 300000 * 300000;

	/**
	 * Sample times for the shared MOs: each call a minute later, starting three hours ago, so no
	 * test's sample is refused as older than another's.
	 */
	public static synchronized long nextTime() {
		return clock += 60000;
	}

	public static synchronized ClassPathXmlApplicationContext context() throws Exception {
		if (context == null) {
			startHBase();
			File dir = new File("target/snapshots");
			dir.mkdirs();
			new File(dir, "snap.dat").delete();
			new File(dir, "tempperf.dat").delete();
			System.setProperty("sysm.pm.snapFile", new File(dir, "snap.dat").getPath());
			System.setProperty("sysm.pm.tempPerfFile", new File(dir, "tempperf.dat").getPath());
			try (ServerSocket socket = new ServerSocket(0)) {
				System.setProperty("sysm.rmi.port", String.valueOf(socket.getLocalPort()));
			}
			for (String task : new String[] { "hourly", "daily", "monthly", "remove", "calculate" }) {
				// the tests run the scheduled tasks themselves
				System.setProperty("sysm.task." + task + ".delay", "86400000");
			}
			context = new ClassPathXmlApplicationContext("sysm-pm.xml");
		}
		return context;
	}

	public static synchronized HBaseTestingUtility startHBase() throws Exception {
		if (hbase == null) {
			hbase = new HBaseTestingUtility();
			hbase.getConfiguration().setInt("hbase.master.info.port", -1);
			hbase.getConfiguration().setInt("hbase.regionserver.info.port", -1);
			hbase.getConfiguration().setBoolean("hbase.unsafe.stream.capability.enforce", false);
			hbase.startMiniZKCluster();
			hbase.startMiniHBaseCluster();
			hbase.getAdmin().createNamespace(NamespaceDescriptor.create("sysm").build());
			System.setProperty("sysm.hbase.port", String.valueOf(hbase.getZkCluster().getClientPort()));
		}
		return hbase;
	}

	public static <T> T bean(String name, Class<T> type) throws Exception {
		return context().getBean(name, type);
	}

	/**
	 * Runs sql with args; returns each row of a query as an array of strings, or nothing.
	 */
	public static List<String[]> sql(String sql, Object... args) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		try (Connection con = bean("dataSource", DataSource.class).getConnection();
				PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				while (rs.next()) {
					String[] row = new String[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++) {
						row[i] = rs.getString(i + 1);
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new SQLException(sql + ": " + e.getMessage(), e);
		}
		return rows;
	}
}
