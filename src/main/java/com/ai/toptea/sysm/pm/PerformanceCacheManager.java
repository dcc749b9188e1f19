/*
 * Contract for reading cached PerformanceInfo snapshots by moId and updating them.
 */
package com.ai.toptea.sysm.pm;

public interface PerformanceCacheManager {

	PerformanceInfo fetchSnap(String moId);

	void updateSnap(PerformanceInfo[] info, String[][] head);
	
	void updateSnap(PerformanceInfo info,String[] head);

}
