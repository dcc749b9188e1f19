/*
 * Declares storage for Performance data, a ranged fetch of PerformanceRow records by object and
 * names, and a per-cycle, per-type statistic state string.
 */
package com.ai.toptea.sysm.pm;

public interface PerformanceStoreManager {
	public void storePerformance(Performance data);

	public void storePerformance(Performance[] data);

	public PerformanceRow[] fetchPerformance(String moId, long from, long to,
			String[] names, int time) ;

	public void storeStatisticState(int cycle, String type, String state);

	public String getStatisticState(int cycle, String type);
}
