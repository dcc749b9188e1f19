/*
 * Counts events by name in memory; a counter starts at 0 on its first increase.
 */
package com.ai.toptea.sysm.count;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named counters kept in memory.
 */
public class CountManager {

	private final Map<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();

	public void increase(String counterName) {
		increase(counterName, 1);
	}

	public void increase(String counterName, int delta) {
		// computeIfAbsent makes concurrent first increases share one AtomicLong.
		counters.computeIfAbsent(counterName, name -> new AtomicLong()).addAndGet(delta);
	}
}
