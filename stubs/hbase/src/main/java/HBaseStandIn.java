import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.NamespaceDescriptor;

/**
 * Stand-in HBase server: starts HBase's own mini cluster (ZooKeeper, master, region server on the
 * local file system), creates the namespace "sysm", writes the ZooKeeper client port to the file
 * named by the first argument and waits until stopped.
 */
public class HBaseStandIn {

	public static void main(String[] args) throws Exception {
		HBaseTestingUtility hbase = new HBaseTestingUtility();
		hbase.getConfiguration().setInt("hbase.master.info.port", -1);
		hbase.getConfiguration().setInt("hbase.regionserver.info.port", -1);
		hbase.getConfiguration().setBoolean("hbase.unsafe.stream.capability.enforce", false);
		hbase.startMiniZKCluster();
		hbase.startMiniHBaseCluster();
		hbase.getAdmin().createNamespace(NamespaceDescriptor.create("sysm").build());
		String port = String.valueOf(hbase.getZkCluster().getClientPort());
		Files.write(Paths.get(args.length > 0 ? args[0] : "zk.port"), port.getBytes());
		System.out.println("HBase stand-in up, ZooKeeper on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
