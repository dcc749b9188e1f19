/*
 * Callback receiving PerformanceInfo entries, their header rows and a list of Performance objects.
 */
package com.ai.toptea.sysm.pm;

import java.util.List;

public interface PerformanceCallback {
	void call(PerformanceInfo[] info,String[][] header,List<Performance> p);
}
