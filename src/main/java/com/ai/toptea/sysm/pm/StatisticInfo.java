/*
 * Tracks timing for one statistic type: addStatisticInfo records the latest run's time, elapsed
 * timer and count, and adds the timer and count to running totals.
 */
package com.ai.toptea.sysm.pm;

public class StatisticInfo {
	private String type;

	private long lastStatisticTime;

	private long totalStatisticTimer = 0;

	private long lastStatisticTimer;

	private int totalStatisticCount = 0;

	private int lastStatisticCount;

	public StatisticInfo(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public long getLastStatisticTime() {
		return lastStatisticTime;
	}

	public long getLastStatisticTimer() {
		return lastStatisticTimer;
	}

	public int getLastStatisticCount() {
		return lastStatisticCount;
	}

	/**
	 * Uses integer division and returns 0 rather than throwing when the count is 0; a timer of
	 * 1000 over a count of 3 gives 333.
	 */
	public long getLastStatisticAvgTimer() {
		if (lastStatisticCount == 0)
			return 0;
		return lastStatisticTimer / lastStatisticCount;
	}

	public long getTotalStatisticTimer() {
		return totalStatisticTimer;
	}

	public int getTotalStatisticCount() {
		return totalStatisticCount;
	}

	public long getTotalStatisticAvgTimer() {
		if (totalStatisticCount == 0)
			return 0;
		return totalStatisticTimer / totalStatisticCount;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void addStatisticInfo(long lastStatisticTime,
			long lastStatisticTimer, int lastStatisticCount) {
		this.lastStatisticTime = lastStatisticTime;
		this.lastStatisticTimer = lastStatisticTimer;
		this.lastStatisticCount = lastStatisticCount;
		// Only these two fields accumulate; each call overwrites the last-run fields.
		this.totalStatisticTimer += lastStatisticTimer;
		this.totalStatisticCount += lastStatisticCount;
	}
}
