/*
 * Base for a timer task that computes statistics from a shared queue of MetadataInfo entries using
 * a pool of worker threads. Each StatisticThread takes entries from the front of statisticMetas
 * and hands them to the subclass's statistic method, marking itself STATE_RUN meanwhile. A worker
 * removes itself from the threads list once the queue has stayed empty for maxIdle one-second
 * checks. addThread starts one more worker and raises maxThreadCount with it.
 */
package com.ai.toptea.sysm.pm;

import com.ai.toptea.sysm.cm.ConfigManager;
import com.ai.toptea.sysm.cm.MetadataInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import javax.sql.DataSource;

public abstract class StatisticTask extends TimerTask {
	public static final int STATE_WAIT = 0;

	public static final int STATE_RUN = 9;

	/**
	 * Returns the highest worker state, so STATE_RUN (9) if any worker is busy. It returns
	 * STATE_WAIT when there are no threads.
	 */
	public int getStatisticState() {
		int state = STATE_WAIT;
		synchronized (threads) {
			for (int i = 0; i < threads.size(); i++) {
				StatisticThread thread = (StatisticThread) threads.get(i);
				state = Math.max(state, thread.state);
			}
		}
		return state;
	}

	public int getActiveThreadCount() {
		return threads.size();
	}

	public int getMaxThreadCount() {
		return maxThreadCount;
	}

	public StatisticInfo[] getAllStatisticInfo() {
		StatisticInfo[] si = new StatisticInfo[statisticInfo.size()];
		statisticInfo.values().toArray(si);
		return si;
	}

	/**
	 * Copies the queue under its lock and reads the captions from the copy, so the lock is not
	 * held while the captions are built.
	 */
	public String[] getWaitingList() {
		Object[] metas;
		synchronized (statisticMetas) {
			metas = statisticMetas.toArray();
		}
		String[] list = new String[metas.length];
		for (int i = 0; i < list.length; i++) {
			list[i] = ((MetadataInfo) metas[i]).getCaption();
		}
		return list;
	}

	public void addThread() {
		Thread t = new StatisticThread();
		threads.add(t);
		t.start();
		maxThreadCount++;
	}

	/**
	 * Lowers only the count, never below 1; no running worker is stopped.
	 */
	public void decThread() {
		if (maxThreadCount > 1) {
			maxThreadCount--;
		}
	}

	protected abstract void statistic(MetadataInfo info);

	protected List statisticMetas = new ArrayList();

	protected List threads = Collections.synchronizedList(new ArrayList());

	protected int maxThreadCount = 1;

	protected int maxIdle = 30;

	protected Map statisticInfo = new HashMap();

	protected ConfigManager cm;

	protected DataSource source;

	public class StatisticThread extends Thread {
		protected int state = STATE_WAIT;

		protected String type = null;

		public void run() {
			while (true) {
				// Here i counts idle seconds and resets to 0 whenever work is found, so with
				// maxIdle 30 a worker stops waiting after about 30 straight empty checks.
				for (int i = 0; i < maxIdle; i++) {
					if (statisticMetas.isEmpty()) {
						state = STATE_WAIT;
						try {
							sleep(1000);
						} catch (InterruptedException e) {
						}
					} else {
						i = 0;
						while (!statisticMetas.isEmpty()) {
							MetadataInfo meta = null;
							// Re-checked under the lock because another worker may have emptied
							// the queue after the unlocked isEmpty; continue then goes back to the
							// while test.
							synchronized (statisticMetas) {
								if (statisticMetas.isEmpty())
									continue;
								meta = (MetadataInfo) statisticMetas.remove(0);
								type = meta.getType();
							}
							state = STATE_RUN;
							try {
								statistic(meta);
							} catch (RuntimeException e) {
								// Reported as an uncaught failure would be; the worker goes on.
								getUncaughtExceptionHandler().uncaughtException(this, e);
							}
							state = STATE_WAIT;
							type = null;
						}
					}
				}
				// Leaves the pool only if the queue is still empty after the idle run; otherwise
				// the idle count starts over.
				if (statisticMetas.isEmpty()) {
					threads.remove(this);
					break;
				} 
			}
		}
	}

	public List getStatisticMetas() {
		return statisticMetas;
	}

	public void setThreadCount(int threadCount) {
		if (threadCount >= 1) {
			this.maxThreadCount = threadCount;
		} else {
			// Rejects a count below 1.
			throw new IllegalArgumentException("\u7ebf\u7a0b\u6570\u4e0d\u80fd\u5c0f\u4e8e1");
		}
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}

	public List getThreads() {
		return threads;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public void setMaxThreadCount(int maxThreadCount) {
		this.maxThreadCount = maxThreadCount;
	}

	public int getMaxIdle() {
		return maxIdle;
	}
	
	public Map getStatisticInfo(){
		return this.statisticInfo;
	}

	static final class MoId_Key {
		String moId;

		String key;

		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (obj == null)
				return false;
			if (obj instanceof MoId_Key) {
				MoId_Key mk = (MoId_Key) obj;
				// Both fields must be non-null; equality and the summed hash use moId and key
				// together.
				return this.moId.equals(mk.moId) && this.key.equals(mk.key);
			} else {
				return false;
			}
		}

		public int hashCode() {
			return moId.hashCode() + key.hashCode();
		}
	}

}
